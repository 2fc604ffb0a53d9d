/*
 * Keeps an activity's root content view sized to the part of the window the soft keyboard leaves
 * visible. register() takes the first child of the content frame and adds a global layout listener
 * to it. On each layout pass, adjustHeight compares the window's visible height with the last one
 * handled and, when it changed, sets the view's height and requests a new layout.
 */
package com.velrevio.quickresume.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

//键盘响应优化工具类
public class ActivityKeyboardFixer
{
    /**
     * Each call makes a new fixer, kept by nothing but the activity's own views, so it goes with
     * the activity. register() still has to be called on the returned object.
     */
    public static ActivityKeyboardFixer create(Activity activity, int offset)
    {
        return new ActivityKeyboardFixer(activity,offset);
    }

    private Activity activity;
    private int offset;
    private View contentView;
    /**
     * Last visible height handled; it starts at 0, so the first layout pass always resizes.
     */
    private int usableHeight;
    private FrameLayout.LayoutParams contentParams;

    public ActivityKeyboardFixer(Activity activity, int offset) {
        this.activity = activity;
        this.offset = offset;
    }

    public void register()
    {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The content frame must already hold a child view, or contentView is null and the next
        // call fails.
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustHeight();
            }
        });

        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustHeight()
    {
        int visibleHeight = computeVisibleHeight();
        if(visibleHeight != usableHeight)
        {
            int allElementsHeight = contentView.getRootView().getHeight();
            int heightDiff = allElementsHeight - visibleHeight;
            // A loss of more than a quarter of the root height counts as the keyboard being up.
            // Example: root 2000 and visible 1200 give a diff of 800, which is more than 500, so
            // the height is 1200 + offset; visible 1900 gives 100 and the full 2000.
            if(heightDiff > (allElementsHeight / 4))
            {
                contentParams.height = allElementsHeight - heightDiff + offset;
            }
            else
            {
                contentParams.height = allElementsHeight;
            }

            // The new height in contentParams only takes effect after this layout request.
            contentView.requestLayout();

            usableHeight = visibleHeight;
        }
    }

    private int computeVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);

        return rect.bottom - rect.top;
    }
}
