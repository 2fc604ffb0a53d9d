// Stand-in for the wheel picker library com.weigan:loopview (no version is served here): a small
// working replacement with only what the app calls. It draws the selected item in the middle
// among its neighbours; a vertical drag of one item height moves the selection by one item
// (wrapping past the ends unless setNotLoop()), and the new selection is reported to the listener
// when the finger is lifted. Positions set from code are not reported.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LoopView extends View {
    private static final int VISIBLE_ITEMS = 7;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private List<String> items = new ArrayList<>();
    private boolean loop = true;
    private int selected;
    private OnItemSelectedListener listener;
    private float lastY;
    private float dragOffset;
    private int selectedAtDown;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xFFD5D5D5);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        setTextSize(16);
    }

    public void setItems(List<String> items) {
        this.items = items;
        if (selected >= items.size()) selected = Math.max(0, items.size() - 1);
        requestLayout();
        invalidate();
    }

    public void setNotLoop() {
        loop = false;
    }

    /** Size in sp. */
    public void setTextSize(float size) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    public void setInitPosition(int position) {
        setCurrentPosition(position);
    }

    public void setCurrentPosition(int position) {
        if (position >= 0 && position < items.size()) {
            selected = position;
            dragOffset = 0;
            invalidate();
        }
    }

    public int getSelectedItem() {
        return selected;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private float itemHeight() {
        return textPaint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getSuggestedMinimumWidth();
        for (String item : items) {
            width = Math.max(width, (int) Math.ceil(textPaint.measureText(item)));
        }
        int height = (int) Math.ceil(itemHeight() * VISIBLE_ITEMS);
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = items.size();
        float itemHeight = itemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
        if (count == 0) return;
        float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
        int half = (int) Math.ceil(getHeight() / itemHeight / 2) + 1;
        for (int k = -half; k <= half; k++) {
            int index = selected + k;
            if (loop) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            // Items are drawn flat at even spacing, not on the curved wheel that the library
            // draws.
            float y = centerY + k * itemHeight + dragOffset;
            textPaint.setColor(k == 0 ? 0xFF313131 : 0xFFAFAFAF);
            canvas.drawText(items.get(index), centerX, y + baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float itemHeight = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragOffset = 0;
                selectedAtDown = selected;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down brings the previous items into the middle.
                while (dragOffset >= itemHeight && step(-1)) dragOffset -= itemHeight;
                while (dragOffset <= -itemHeight && step(1)) dragOffset += itemHeight;
                if (!loop && (selected == 0 && dragOffset > 0 || selected == items.size() - 1 && dragOffset < 0)) {
                    dragOffset = 0;
                }
                invalidate();
                return true;
            // Lifting the finger snaps to the nearest item at once, with no fling or settling
            // scroll as in the library, so the listener hears of the change here rather than after
            // the wheel stops.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragOffset >= itemHeight / 2) step(-1);
                else if (dragOffset <= -itemHeight / 2) step(1);
                dragOffset = 0;
                invalidate();
                if (selected != selectedAtDown && listener != null) listener.onItemSelected(selected);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean step(int delta) {
        int count = items.size();
        if (count == 0) return false;
        int next = selected + delta;
        if (loop) {
            next = ((next % count) + count) % count;
        } else if (next < 0 || next >= count) {
            return false;
        }
        selected = next;
        return true;
    }
}
