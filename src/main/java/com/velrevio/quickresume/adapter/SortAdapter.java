/*
 * Binds each ZTBALLMODULE of a list to a sortitemlayout row and passes row taps and delete taps to
 * one OnSortActionListener. Built-in modules get a localized title and a fixed icon, found by the
 * module's name in R.array.itemName. DIY or unmatched modules show their stored name and a
 * drawable looked up by ZIMAGE. A row tap changes only the row's look and passes the new hidden
 * value on; storing it in the module is left to the listener.
 */
package com.velrevio.quickresume.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.entity.ZTBALLMODULE;

import java.util.Arrays;
import java.util.List;

/**
 * The modules of one resume in SortActivity: title, icon, hidden state, drag handle and delete.
 * A tap on a row toggles its hidden state; the delete icon opens the row's swipe menu.
 */
public class SortAdapter extends RecyclerView.Adapter<SortAdapter.SortViewHolder>
{
    /** Titles and icons of the built-in modules, in the order of R.array.itemName. */
    private static final int[] TITLES = {R.string.BasicInfo, R.string.Profile, R.string.JobObjective,
            R.string.Education, R.string.Experience, R.string.Skills, R.string.Languages,
            R.string.Awards, R.string.References, R.string.Interests};
    private static final int[] ICONS = {R.drawable.icon_basicinfo2x, R.drawable.icon_profile2x,
            R.drawable.icon_jobobjective2x, R.drawable.icon_education2x, R.drawable.icon_experience2x,
            R.drawable.icon_skills2x, R.drawable.icon_languages2x, R.drawable.icon_awards2x,
            R.drawable.icon_references2x, R.drawable.icon_interests2x};

    private final Context context;
    private final List<ZTBALLMODULE> modules;
    private final List<String> moduleNames;
    private OnSortActionListener sortActionListener;

    public interface OnSortActionListener
    {
        /** status is the new hidden state (1 hidden, 0 shown) for sortitem_flayout. */
        void onSortAction(View view, int position, int status);
    }

    public SortAdapter(Context context, List<ZTBALLMODULE> modules) {
        this.context = context;
        this.modules = modules;
        // These strings are resolved once, in the context's current locale. indexOf compares ZNAME
        // against them exactly, case included.
        moduleNames = Arrays.asList(context.getResources().getStringArray(R.array.itemName));
    }

    public void setOnSortActionListener(OnSortActionListener listener) {
        sortActionListener = listener;
    }

    @NonNull
    @Override
    public SortViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SortViewHolder(LayoutInflater.from(context).inflate(R.layout.sortitemlayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final SortViewHolder holder, int position) {
        ZTBALLMODULE module = modules.get(position);
        // Only modules with ZDIY 0 are matched by name. For example, a ZDIY 0 module whose ZNAME
        // equals the fourth name of R.array.itemName gets index 3, R.string.Education and
        // icon_education2x, while a DIY module with the same name keeps its own text. Because
        // index is used in both arrays, R.array.itemName may not list more names than they hold.
        int index = module.getZDIY() == 0 ? moduleNames.indexOf(module.getZNAME()) : -1;
        if (index >= 0) {
            holder.titleView.setText(TITLES[index]);
            holder.iconView.setImageResource(ICONS[index]);
        } else {
            holder.titleView.setText(module.getZNAME());
            // A null ZIMAGE gives 0, and getIdentifier also returns 0 for a name with no drawable.
            // setImageResource(0) leaves the icon empty, which also clears a recycled row's old
            // icon.
            int icon = module.getZIMAGE() == null ? 0
                    : context.getResources().getIdentifier(module.getZIMAGE(), "drawable", context.getPackageName());
            holder.iconView.setImageResource(icon);
        }
        showHidden(holder, module.getZHIDDEN());
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new value is the opposite of what the module holds now: 0 gives 1, and
                // anything else gives 0. The module itself is not changed here, so the listener
                // must store the value for the next tap and the next bind to see it.
                int status = modules.get(holder.getAdapterPosition()).getZHIDDEN() == 0 ? 1 : 0;
                showHidden(holder, status);
                if (sortActionListener != null) {
                    sortActionListener.onSortAction(view, holder.getAdapterPosition(), status);
                }
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortActionListener != null) {
                    // Delete always sends 0, the same status a row tap that shows a module sends.
                    // The listener can tell the two actions apart only by the view it receives.
                    sortActionListener.onSortAction(view, holder.getAdapterPosition(), 0);
                }
            }
        });
    }

    private void showHidden(SortViewHolder holder, int hidden) {
        // Only exactly 1 counts as hidden. INVISIBLE rather than GONE keeps the icon's space, so
        // the title does not shift when the state flips.
        holder.hideView.setVisibility(hidden == 1 ? View.VISIBLE : View.INVISIBLE);
        holder.titleView.setAlpha(hidden == 1 ? 0.4f : 1f);
    }

    @Override
    public int getItemCount() {
        return modules.size();
    }

    static class SortViewHolder extends RecyclerView.ViewHolder
    {
        final FrameLayout rowLayout;
        final TextView titleView;
        final ImageView iconView, hideView, deleteView;

        SortViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.sortitem_flayout);
            titleView = itemView.findViewById(R.id.sortitem_tv);
            iconView = itemView.findViewById(R.id.sortitem_iv);
            hideView = itemView.findViewById(R.id.hide_iv);
            deleteView = itemView.findViewById(R.id.delete_iv);
        }
    }
}
