/*
 * Fills a ListView with title and subtitle pairs taken by index, and colours the selected row in
 * toolbarBlue while other rows use itemTextColor. Rows are reused through a holder kept in the
 * view's tag, and setSelectedPosition refreshes the list to move the highlight.
 */
package com.velrevio.quickresume.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrevio.quickresume.R;

import java.util.List;

public class LanguageAdapter extends BaseAdapter {
    Context context;
    List<String> titles;
    List<String> subtitles;
    /**
     * Defaults to 0, so the first row is highlighted until setSelectedPosition is called.
     */
    int selectedPosition;

    public LanguageAdapter(Context context, List<String> titles, List<String> subtitles) {
        this.context = context;
        this.titles = titles;
        this.subtitles = subtitles;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int i) {
        return titles.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LanguageAdapter.LanguageViewHolder holder;
        // A new view gets its holder stored as a tag. A recycled view gives its holder back, which
        // avoids repeated findViewById calls.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.languageitemlayout, null);
            holder = new LanguageAdapter.LanguageViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (LanguageAdapter.LanguageViewHolder) view.getTag();
        }
        if (selectedPosition == i) {
            holder.titleText.setTextColor(context.getResources().getColor(R.color.toolbarBlue));
            holder.subtitleText.setTextColor(context.getResources().getColor(R.color.toolbarBlue));
        } else {
            holder.titleText.setTextColor(context.getResources().getColor(R.color.itemTextColor));
            holder.subtitleText.setTextColor(context.getResources().getColor(R.color.itemTextColor));
        }

        holder.titleText.setText(titles.get(i));
        // The row count comes from titles, so subtitles must hold at least as many entries.
        holder.subtitleText.setText(subtitles.get(i));

        return view;
    }


    class LanguageViewHolder {
        TextView titleText, subtitleText;

        public LanguageViewHolder(View view) {
            titleText = view.findViewById(R.id.start_tv);
            subtitleText = view.findViewById(R.id.end_tv);
        }
    }
}
