/*
 * Shows a settings-style list of Resumecontent items in three row kinds, all chosen by position.
 * Position 0 is a header with an editable field that shows editHint and reports each edit through
 * TextChangeListener. The last position is a footer showing ON or OFF from the item's enable
 * value. Rows in between show two icons and a name. getItemViewType picks the layout in
 * inflateHolder and bindItem picks the branch, and both depend only on position. Every row click
 * passes its item's activity class to the ItemClickListener.
 */
package com.velrevio.quickresume.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.entity.Resumecontent;
import com.velrevio.quickresume.utils.ScreenUtils;

import java.util.List;

public class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.CatalogViewHolder> {
    Context context;
    List<Resumecontent> items;
    ItemClickListener clickListener;
    TextChangeListener textListener;
    /**
     * Overwritten on every bind, so it holds only the most recently bound item.
     */
    Resumecontent currentItem;
    String editHint;
    CatalogViewHolder lastHolder;

    public CatalogAdapter(Context context, List<Resumecontent> items, String editHint) {
        this.context = context;
        this.items = items;
        this.editHint = editHint;
    }

    @NonNull
    @Override
    public CatalogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull CatalogViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public CatalogViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view;
        // View types come from getItemViewType: 0 is the header, 1 is the footer, and any other
        // value is a middle row.
        if (viewType == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.catalogrecyclerheader, parent, false);
            lastHolder = new CatalogViewHolder(view);
        } else if (viewType == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.catalogrecyclerfooter, parent, false);
            lastHolder = new CatalogViewHolder(view);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.catalogrecycleritem, parent, false);
            lastHolder = new CatalogViewHolder(view);
        }
        return lastHolder;
    }

    public void bindItem(CatalogViewHolder holder, final int position) {
        currentItem = items.get(position);
        if (position != 0 && position != items.size() - 1) {
            // The layout params of a recycled view keep whatever size they were last given, so
            // both branches set it. The arrow icon gets 15dp and any other icon gets 20dp.
            if (currentItem.getItemRightPng() == R.drawable.cell_arrows) {
                ViewGroup.LayoutParams mLayoutParams = holder.rightIcon.getLayoutParams();
                mLayoutParams.height = ScreenUtils.dpToPx(context, 15.0F);
                mLayoutParams.width = ScreenUtils.dpToPx(context, 15.0F);
                holder.rightIcon.setLayoutParams(mLayoutParams);
            } else {
                ViewGroup.LayoutParams mLayoutParams = holder.rightIcon.getLayoutParams();
                mLayoutParams.height = ScreenUtils.dpToPx(context, 20.0F);
                mLayoutParams.width = ScreenUtils.dpToPx(context, 20.0F);
                holder.rightIcon.setLayoutParams(mLayoutParams);
            }
            holder.leftIcon.setImageResource(currentItem.getItemPng());
            holder.leftText.setText(currentItem.getItemName());
            holder.rightIcon.setImageResource(currentItem.getItemRightPng());
        } else if (position == items.size() - 1) {
            holder.leftIcon.setImageResource(currentItem.getItemPng());
            holder.leftText.setText(currentItem.getItemName());
            // An enable value of 0 shows OFF, and any other value shows ON.
            if (currentItem.getEnable() == 0) {
                holder.rightText.setText(context.getString(R.string.OFF));
            } else {
                holder.rightText.setText(context.getString(R.string.ON));
            }
            holder.rightIcon.setImageResource(currentItem.getItemRightPng());
        } else {
            // The row's one watcher is detached while the text is set, so it does not report the
            // hint text itself, and a rebind never adds a second one.
            holder.editText.removeTextChangedListener(holder.textWatcher);
            holder.editText.setText(editHint);
            holder.editText.addTextChangedListener(holder.textWatcher);
        }


        // position is captured when the row is bound, so the click reports the item that was at
        // that index then. setOnItemClickListener must be called before a row is tapped, because
        // clickListener is called without a null check.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(items.get(position).getActivityClass(), view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Example with 5 items: position 0 gives 0 (header), position 4 gives 1 (footer), and
        // positions 1–3 give 2.
        if (position == 0) {
            return 0;
        } else if (position == items.size() - 1) {
            return 1;
        } else {
            return 2;
        }
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    class CatalogViewHolder extends RecyclerView.ViewHolder {
        TextView leftText, rightText;
        ImageView leftIcon, rightIcon;
        EditText editText;
        /**
         * Each holder owns exactly one watcher, so bindItem can remove it by reference before
         * adding it back.
         */
        ItemTextWatcher textWatcher = new ItemTextWatcher();

        public CatalogViewHolder(View itemView) {

            super(itemView);
            leftIcon = itemView.findViewById(R.id.itemleft_iv);
            leftText = itemView.findViewById(R.id.itemleft_tv);
            rightText = itemView.findViewById(R.id.itemright_tv);
            rightIcon = itemView.findViewById(R.id.itemright_iv);
            editText = itemView.findViewById(R.id.itemright_et);
        }
    }

    public interface ItemClickListener {
        void onItemClick(Class activityClass, View view, int position);

    }

    /**
     * No refresh is triggered here. The new hint appears the next time the header row is bound.
     */
    public void setHint(String hint) {
        this.editHint = hint;
    }

    class ItemTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Edits are dropped while no text listener is set.
            if (textListener != null) {
                textListener.onTextEdited(editable.toString());
            }
        }
    }

    public void setTextChangeListener(TextChangeListener listener) {
        this.textListener = listener;
    }

    public interface TextChangeListener {
        void onTextEdited(String text);
    }

}
