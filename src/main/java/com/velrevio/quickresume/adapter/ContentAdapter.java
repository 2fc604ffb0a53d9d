/*
 * Displays ZTBPARENT records of one section in a single row layout. The type chosen at
 * construction decides which fields fill the top, bottom and right texts: 2 shows a plain string,
 * 3 a name and date, 6 a degree and school with a month-year range, 7 a position and company with
 * work time rewritten into display words, 8 a language name with a proficiency label, and 9 a
 * person and company. Sort mode swaps the arrow for a sort icon and removes row click handlers.
 * setSortMode refreshes the list so every row is bound again.
 */
package com.velrevio.quickresume.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.utils.DateFormatUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentViewHolder> {
    Context context;
    List<ZTBPARENT> items;
    ContentItemClickListener clickListener;
    ZTBPARENT currentItem;
    /**
     * Fixed for the adapter's lifetime. A value outside 2, 3, 6, 7, 8 and 9 sets no text and goes
     * straight to the click handling.
     */
    int type;
    SimpleDateFormat displayDateFormat;
    /**
     * displayDateFormat formats the full date for type 3, and dateFormat formats each end of the
     * type 6 range.
     */
    SimpleDateFormat dateFormat;
    String[] proficiencyCodes;
    List<String> proficiencyLabels;
    ContentViewHolder lastHolder;
    boolean sortMode;

    public ContentAdapter(Context context, List items, int type) {
        this.context = context;
        this.items = items;
        this.type = type;
        this.dateFormat = DateFormatUtils.monthYearFormat();
        this.displayDateFormat = DateFormatUtils.localizedDateFormat(context);
        // The proficiency lists are built only for type 8, which is the only case that reads them.
        // Code i pairs with label i, so the string array must have the same order as the six
        // labels added below.
        if (type == 8) {
            proficiencyCodes = context.getResources().getStringArray(R.array.proficiencyArray);
            proficiencyLabels = new ArrayList<>();
            proficiencyLabels.add(context.getString(R.string.Proficiency));
            proficiencyLabels.add(context.getString(R.string.Elementaryproficiency));
            proficiencyLabels.add(context.getString(R.string.Limitedworkingproficiency));
            proficiencyLabels.add(context.getString(R.string.Professionalworkingproficiency));
            proficiencyLabels.add(context.getString(R.string.Fullprofessionalproficiency));
            proficiencyLabels.add(context.getString(R.string.Nativeorbilingualproficiency));
        }
    }

    @NonNull
    @Override
    public ContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ContentViewHolder holder, int position) {

        bindItem(holder, position);
    }

    public ContentViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listcontentlayout, parent, false);
        lastHolder = new ContentViewHolder(view);
        return lastHolder;
    }

    public void bindItem(ContentViewHolder holder, final int position) {
        switch (type) {
            case 2:
                currentItem = items.get(position);
                // Type 2 rows hide the three-text layout and show only the parent text.
                holder.itemLayout.setVisibility(View.GONE);
                holder.parentText.setVisibility(View.VISIBLE);
                holder.parentText.setText(currentItem.getZSTRING());
                break;
            case 3:
                currentItem = items.get(position);

                holder.topText.setText(currentItem.getZNAME());
                // The raw ZDATE is shown first and then replaced by the formatted date. If parsing
                // throws, the raw string is set again.
                holder.bottomText.setText(currentItem.getZDATE());
                try {
                    holder.bottomText.setText(displayDateFormat.format(new Date(currentItem.getZDATE())));
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.bottomText.setText(currentItem.getZDATE());
                }
                holder.rightText.setVisibility(View.INVISIBLE);
                break;
            case 6:
                currentItem = items.get(position);
                holder.topText.setText(currentItem.getZDEGREE());
                holder.bottomText.setText(currentItem.getZSCHOOL());
                try {
                    // Both ends go through parseTime. If either one fails, the raw start and end
                    // strings are joined with " - " instead.
                    holder.rightText.setText(dateFormat.format(parseTime(currentItem.getZSTARTDATE())) + " - " + dateFormat.format(parseTime(currentItem.getZENDDATE())));
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.rightText.setText(currentItem.getZSTARTDATE() + " - " + currentItem.getZENDDATE());
                }
                break;
            case 7:
                currentItem = items.get(position);
                holder.topText.setText(currentItem.getZPOSITION());
                holder.bottomText.setText(currentItem.getZCOMPANY());
                // A null work time leaves the right text as it was.
                if (currentItem.getZWORKTIME() != null) {
                    String workTime = currentItem.getZWORKTIME();
                    // Stored unit words are replaced by their localized display strings. Plural
                    // forms are replaced before singular ones, so a singular string that is part
                    // of its plural cannot partly rewrite a plural word.
                    workTime = workTime.replace(context.getString(R.string.SaveYears), context.getString(R.string.years));
                    workTime = workTime.replace(context.getString(R.string.SaveYear), context.getString(R.string.year));
                    workTime = workTime.replace(context.getString(R.string.SaveMonths), context.getString(R.string.months));
                    workTime = workTime.replace(context.getString(R.string.SaveMonth), context.getString(R.string.month));
                    holder.rightText.setText(workTime);
                }
                break;
            case 8:
                currentItem = items.get(position);
                holder.topText.setText(currentItem.getZLANGUAGENAME());
                // The first matching code wins. If no code matches, the bottom text is left
                // unchanged.
                for (int i = 0; i < proficiencyCodes.length; i++) {
                    if (currentItem.getZPROFICIENCY().equals(proficiencyCodes[i])) {
                        holder.bottomText.setText(proficiencyLabels.get(i));
                        break;
                    }
                }
                holder.rightText.setVisibility(View.INVISIBLE);
                break;
            case 9:
                currentItem = items.get(position);
                holder.topText.setText(currentItem.getZPERSONNAME());
                holder.bottomText.setText(currentItem.getZCOMPANYNAME());
                holder.rightText.setVisibility(View.INVISIBLE);
                break;
        }

        // In sort mode the sort icon is shown and any earlier click handler is removed. Otherwise
        // a handler is attached only when a listener is set.
        if (clickListener != null && !sortMode) {
            holder.arrowIcon.setImageResource(R.drawable.cell_arrows);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured when the row is bound, so the callback receives the
                    // index that was current then.
                    clickListener.onItemClick(view, position);
                }
            });
        } else if (sortMode) {
            holder.arrowIcon.setImageResource(R.drawable.icon_sort2x);
            holder.itemView.setOnClickListener(null);
        }
    }

    /**
     * Appends " ,1" to the stored text and parses it with the Date(String) constructor, returning
     * epoch milliseconds. Text that Date cannot parse, including a null turned into "null ,1",
     * throws IllegalArgumentException, which the type 6 branch catches.
     */
    public long parseTime(String str) {
        str = str + " ," + "1";
        Date date = new Date(str);
        return date.getTime();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(ContentItemClickListener listener) {
        this.clickListener = listener;
    }

    public class ContentViewHolder extends RecyclerView.ViewHolder {
        TextView topText, bottomText, rightText, parentText;
        ImageView arrowIcon;
        RelativeLayout itemLayout;

        public ContentViewHolder(View itemView) {

            super(itemView);
            topText = itemView.findViewById(R.id.top_tv);
            bottomText = itemView.findViewById(R.id.bottom_tv);
            rightText = itemView.findViewById(R.id.right_tv);
            arrowIcon = itemView.findViewById(R.id.arrow_iv);
            parentText = itemView.findViewById(R.id.parent_tv);
            itemLayout = itemView.findViewById(R.id.item_rlayout);
        }
    }

    public interface ContentItemClickListener {
        void onItemClick(View view, int position);

    }

    /**
     * Refreshes the whole list so every visible row switches icon and click behaviour together.
     */
    public void setSortMode(boolean sortMode) {
        this.sortMode = sortMode;
        notifyDataSetChanged();
    }
}
