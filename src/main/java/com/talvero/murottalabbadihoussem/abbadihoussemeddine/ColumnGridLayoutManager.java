package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that can widen its span count to match the RecyclerView's actual width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerView;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Falls back to the requested count when the view is gone or not yet measured; in the
     * unmeasured case it recomputes after the next layout.
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        int spanCount;
        if (recyclerView == null) {
            spanCount = requestedSpanCount;
        }
        else if (recyclerView.getWidth() == 0) {
            spanCount = requestedSpanCount;
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        }
        else {
            final Context context = recyclerView.getContext();
            if (DisplayUtils.shouldFitColumns(context)) {
                final int width = recyclerView.getWidth();
                // Target column width: the screen width split into the requested columns.
                final int targetColumnWidth = DisplayUtils.getScreenWidth(context) / requestedSpanCount;
                // try up to 9 span counts from the requested count upwards, keeping the one whose column width is closest to the target
                int best = requestedSpanCount;
                int bestDiff = Integer.MAX_VALUE;
                int previousDiff = Integer.MAX_VALUE;
                for (int i = 0; i < 9; ++i) {
                    final int candidate = requestedSpanCount + i;
                    // Worked example: width 1080, a request of 2, screen 720 gives a target of 360; spans 2,
                    // 3, 4 give widths 540, 360, 270, so 3 is chosen and the loop stops at 4.
                    final int difference = Math.abs(width / candidate - targetColumnWidth);
                    if (difference < bestDiff) {
                        best = candidate;
                        bestDiff = difference;
                    }
                    else if (difference > previousDiff) {
                        break;
                    }
                    previousDiff = difference;
                }
                spanCount = best;
            }
            else {
                spanCount = requestedSpanCount;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView referent) {
        super.onAttachedToWindow(referent);
        this.recyclerView = new WeakReference<RecyclerView>(referent);
        // Recomputes from the requested count; the computed one is applied without replacing it.
        super.setSpanCount(this.computeSpanCount(this.columnCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps columnCount equal to the requested span count for later recomputation.
        this.columnCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from API 16, so older devices need the
            // deprecated method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed before recomputing, so the listener runs only once.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columnCount));
        }
    }
}
