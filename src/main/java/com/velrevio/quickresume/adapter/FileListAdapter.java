/*
 * Shows a Dropbox folder listing. setEntries stores a copy of the list and refreshes the view, and
 * each holder then decides in bind whether its entry is shown or collapsed to zero size. A tap on
 * a row sends a folder to onFolderClicked and a file to onFileClicked. Item ids come from the hash
 * of each entry's path.
 */
package com.velrevio.quickresume.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.utils.DateFormatUtils;
import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxEntry;
import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxFile;
import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxFolder;
import com.velrevio.quickresume.utils.DropboxUtil.core.v2.DropboxClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists Dropbox entries. Folders and names whose part after the last dot is "zip" are shown, and
 * other rows are collapsed.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {
    private final FileClickListener listener;
    private final DropboxClient client;
    private List<DropboxEntry> entries;
    private Context context;

    public FileListAdapter(DropboxClient client, FileClickListener aListener, Context context) {
        this.client = client;
        this.listener = aListener;
        this.context = context;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public FileViewHolder inflateHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View root = layoutInflater.inflate(R.layout.files_item, parent, false);
        return new FileViewHolder(root);
    }

    public void bindItem(FileViewHolder holder, int position) {
        holder.bind(entries.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Two entries whose paths have equal hashes get the same id.
        return entries.get(position).getPath().hashCode();
    }

    @Override
    public int getItemCount() {
        // Before the first setEntries call, entries is null and the list is empty.
        return entries == null ? 0 : entries.size();
    }

    public void setEntries(List<DropboxEntry> aEntries) {
        // Copying the list means later changes to the caller's list do not reach the adapter. Only
        // the next setEntries call replaces what is shown.
        entries = Collections.unmodifiableList(new ArrayList<>(aEntries));
        notifyDataSetChanged();
    }

    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private DropboxEntry entry;
        private TextView nameText;
        private TextView timeText;
        private View itemRoot;
        /**
         * Field initializers run after super(root), so itemView is already assigned here.
         * Inflating with the RecyclerView as parent is what makes these params
         * RecyclerView.LayoutParams.
         */
        RecyclerView.LayoutParams itemParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        /** The row's size from the layout, given back when a collapsed row is bound to a shown entry. */
        private final int itemWidth = itemParams.width;
        private final int itemHeight = itemParams.height;

        public FileViewHolder(View root) {
            super(root);
            itemRoot = root;

            nameText = root.findViewById(R.id.text);
            timeText = root.findViewById(R.id.timetext);

            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // An entry that is neither a folder nor a file does nothing when tapped.
            if (entry instanceof DropboxFolder) {
                listener.onFolderClicked((DropboxFolder) entry);
            } else if (entry instanceof DropboxFile) {
                listener.onFileClicked((DropboxFile) entry);
            }
        }

        public void bind(DropboxEntry aEntry) {
            entry = aEntry;
            // The text after the last dot is used. For example, "cv.backup.zip" gives "zip" and
            // is listed, while a name with no dot gives the whole name.
            String subtype = entry.getName().substring(entry.getName().lastIndexOf(".") + 1);
            // zip archives and folders (to open) are listed, other entries are collapsed
            if (subtype.equals("zip") || aEntry instanceof DropboxFolder) {
                // A recycled row may have been collapsed or may show another entry's time.
                itemRoot.setVisibility(View.VISIBLE);
                itemParams.width = itemWidth;
                itemParams.height = itemHeight;
                itemRoot.setLayoutParams(itemParams);
                nameText.setText(entry.getName());
                timeText.setText("");

                if (aEntry instanceof DropboxFile) {
                    // A formatter is built on every bind from the adapter's context. Only files
                    // get a time, so folders keep the empty text set above.
                    SimpleDateFormat dateTimeFormat = DateFormatUtils.dateTimeFormat(context);
                    timeText.setText(dateTimeFormat.format(((DropboxFile) aEntry).getModifiedTime()));
                }
            } else {
                itemRoot.setVisibility(View.GONE);
                // Zero size together with GONE leaves no gap where a hidden entry would sit.
                itemParams.height = 0;
                itemParams.width = 0;
                itemRoot.setLayoutParams(itemParams);
            }
        }
    }

    public interface FileClickListener {
        void onFileClicked(DropboxFile aFile);

        void onFolderClicked(DropboxFolder aFolder);
    }
}
