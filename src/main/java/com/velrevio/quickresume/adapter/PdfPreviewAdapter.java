/*
 * Shows a list of page bitmaps as full-width ImageView rows in a RecyclerView and reports taps to
 * one optional listener. The constructor chosen decides row height: with a resume list each row is
 * as tall as the list, and without one each row is as tall as its bitmap scaled to the width. Row
 * count and images come only from pages, and resumes is read only for that choice.
 */
package com.velrevio.quickresume.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velrevio.quickresume.entity.ZTBRESUME;

import java.util.List;

/**
 * Shows rendered PDF pages: on the main screen page 1 of each resume, one per screen width; in the
 * preview every page of one resume, full width.
 */
public class PdfPreviewAdapter extends RecyclerView.Adapter<PdfPreviewAdapter.PageViewHolder>
{
    private final Context context;
    /**
     * Held by reference, so a caller that changes this list must notify the adapter.
     */
    private final List<Bitmap> pages;
    private final List<ZTBRESUME> resumes;
    private OnItemClickListener clickListener;

    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }

    public PdfPreviewAdapter(Context context, List<Bitmap> pages, List<ZTBRESUME> resumes) {
        this.context = context;
        this.pages = pages;
        this.resumes = resumes;
    }

    public PdfPreviewAdapter(Context context, List<Bitmap> pages) {
        this(context, pages, null);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView pageView = new ImageView(context);
        pageView.setAdjustViewBounds(true);
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Under WRAP_CONTENT, adjustViewBounds gives the row the bitmap's aspect ratio: a 600x800
        // page in a 1080 px wide list is 1440 px tall.
        pageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                resumes != null ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
        return new PageViewHolder(pageView);
    }

    @Override
    public void onBindViewHolder(@NonNull final PageViewHolder holder, int position) {
        holder.pageView.setImageBitmap(pages.get(position));
        holder.pageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position is read at tap time rather than captured at bind, so it follows
                    // moves made without a rebind.
                    clickListener.onItemClick(view, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    static class PageViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView pageView;

        PageViewHolder(ImageView itemView) {
            super(itemView);
            pageView = itemView;
        }
    }
}
