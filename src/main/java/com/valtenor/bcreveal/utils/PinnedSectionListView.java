/*
 * After the normal children are drawn, paints a copy of the current section's header at the top.
 * The header is the nearest pinned-type row at or above the first visible position. An adapter
 * that is not a PinnedSectionAdapter gets nothing pinned. The header view is cached with its
 * position and rebuilt only when the section changes.
 */
package com.valtenor.bcreveal.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose adapter marks some row types as section headers; the header of the section at
 * the top stays drawn at the top while its rows scroll under it.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;

    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int findSectionPosition(int position) {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof PinnedSectionAdapter)) {
            return -1;
        }
        // Scans backwards from the position, clamped to the last row. With a first visible row of
        // 7 and headers at 0 and 5, the result is 5. The result is -1 when there is no header
        // above.
        for (int i = Math.min(position, adapter.getCount() - 1); i >= 0; i--) {
            if (((PinnedSectionAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int section = getChildCount() > 0 ? findSectionPosition(getFirstVisiblePosition()) : -1;
        // Nothing is pinned while the header row itself is first and its top is still inside the
        // list, since the real row already shows it.
        if (section < 0 || (section == getFirstVisiblePosition() && getChildAt(0).getTop() >= 0)) {
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            // Built with no convertView, so no recycled row of the list is reused for it.
            pinnedView = getAdapter().getView(section, null, this);
            pinnedPosition = section;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        pinnedView.draw(canvas);
        canvas.restore();
    }
}
