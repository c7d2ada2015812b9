package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that can widen its span count to match the RecyclerView's actual width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerView;

    public ColumnGridLayoutManager(final Context context, final int n) {
        super(context, n);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Falls back to the requested count n when the view is gone or not yet measured; in the
     * unmeasured case it recomputes after the next layout.
     */
    protected final int computeSpanCount(int n) {
        final RecyclerView recyclerView = this.recyclerView.get();
        int n2;
        if (recyclerView == null) {
            n2 = n;
        }
        else if (recyclerView.getWidth() == 0) {
            n2 = n;
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        }
        else {
            final Context context = recyclerView.getContext();
            if (DisplayUtils.shouldFitColumns(context)) {
                final int width = recyclerView.getWidth();
                // Target column width: the screen width split into n columns.
                final int n3 = DisplayUtils.getScreenWidth(context) / n;
                // try up to 9 span counts from n upwards, keeping the one whose column width is closest to n3
                int best = n;
                int bestDiff = Integer.MAX_VALUE;
                int previousDiff = Integer.MAX_VALUE;
                for (int i = 0; i < 9; ++i) {
                    final int n6 = n + i;
                    // Worked example: width 1080, n 2, screen 720 gives a target of 360; spans 2,
                    // 3, 4 give widths 540, 360, 270, so 3 is chosen and the loop stops at 4.
                    final int abs = Math.abs(width / n6 - n3);
                    if (abs < bestDiff) {
                        best = n6;
                        bestDiff = abs;
                    }
                    else if (abs > previousDiff) {
                        break;
                    }
                    previousDiff = abs;
                }
                n2 = best;
            }
            else {
                recyclerView.getWidth();
                n2 = n;
            }
        }
        return n2;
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
    public void setSpanCount(final int n) {
        super.setSpanCount(n);
        // Keeps columnCount equal to the requested span count for later recomputation.
        this.columnCount = n;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final View view = this.recyclerView;
            // removeOnGlobalLayoutListener only exists from API 16, so older devices need the
            // deprecated method.
            if (Build.VERSION.SDK_INT < 16) {
                // Removed before recomputing, so the listener runs only once.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columnCount));
        }
    }
}
