/*
 * Lists saved ZTBRESUME records, showing each resume's name, an optional photo and its creation
 * time. The delete and edit icons both call the same ResumeClickListener method, and the tapped
 * view tells the listener which icon was used. Holders are marked non-recyclable when bound, so
 * every row keeps its own views.
 */
package com.velrevio.quickresume.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.entity.ZTBRESUME;
import com.velrevio.quickresume.utils.DateFormatUtils;
import com.velrevio.quickresume.utils.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ResumeListAdapter extends RecyclerView.Adapter<ResumeListAdapter.ResumeViewHolder> {
    Context context;
    List<ZTBRESUME> resumes;
    ResumeClickListener clickListener;
    ResumeViewHolder lastHolder;
    SimpleDateFormat dateFormat;

    public ResumeListAdapter(Context context, List<ZTBRESUME> resumes) {
        this.context = context;
        this.resumes = resumes;
        dateFormat = DateFormatUtils.dateTimeNoSecondsFormat(context);
    }

    @NonNull
    @Override
    public ResumeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ResumeViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public ResumeViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.editresumeitem, parent, false);
        lastHolder = new ResumeViewHolder(view);
        return lastHolder;

    }

    public void bindItem(ResumeViewHolder holder, final int position) {
        // Since the holder is not reused, a resume without a photo cannot show an image left from
        // another row. The photo is only set when a name is present.
        holder.setIsRecyclable(false);
        holder.nameText.setText(resumes.get(position).getZRESUMENAME());
        // The photo is loaded from the stored name plus ".jpg" only when the name is neither null
        // nor empty.
        if (resumes.get(position).getZPHOTONAME() != null && !resumes.get(position).getZPHOTONAME().isEmpty()) {
            holder.photoView.setImageBitmap(ImageUtils.getInstance().loadScaledBitmap(context, resumes.get(position).getZPHOTONAME() + ".jpg"));
        }
        try {
            // The stored creation time is parsed with the Date(String) constructor. If that
            // throws, the raw stored string is shown instead.
            holder.timeText.setText(dateFormat.format(new Date(resumes.get(position).getZCREATTIME())));
        } catch (Exception e) {
            holder.timeText.setText(resumes.get(position).getZCREATTIME());
        }
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both icons report the same position, so the listener tells delete from edit by
                // the view it receives. setOnItemClickListener must be called before a tap,
                // because there is no null check.
                clickListener.onItemClick(view, position);
            }
        });
        holder.editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return resumes.size();
    }

    public void setOnItemClickListener(ResumeClickListener listener) {
        this.clickListener = listener;
    }

    class ResumeViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, timeText;
        ImageView photoView, deleteIcon, editIcon, sortIcon;


        public ResumeViewHolder(View itemView) {

            super(itemView);
            photoView = itemView.findViewById(R.id.resume_iv);
            nameText = itemView.findViewById(R.id.resumename_tv);
            timeText = itemView.findViewById(R.id.creattime_tv);
            deleteIcon = itemView.findViewById(R.id.delete_iv);
            editIcon = itemView.findViewById(R.id.editresume_iv);
            sortIcon = itemView.findViewById(R.id.sortresume_iv);
        }
    }

    public interface ResumeClickListener {
        void onItemClick(View view, int position);

    }
}
