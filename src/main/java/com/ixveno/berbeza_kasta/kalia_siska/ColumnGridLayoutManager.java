/*
 * Grid layout manager that, on large screens, raises the span count so each column on the
 * RecyclerView comes close to the screen width divided by the base span count. It keeps a weak
 * reference to the RecyclerView it is attached to and recalculates on attach. If the view has no
 * width yet, it defers the calculation with a one-shot global layout listener. The spanCount field
 * mirrors each value passed to setSpanCount.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once, then applies a span count
            // recomputed from the current spanCount.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected final int calculateSpanCount(final int spanCountArg) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCountArg;
        }
        // A width of 0 means the view has not been laid out yet.
        if (recyclerView.getWidth() == 0) {
            // Recalculate once the view has been laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCountArg;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            final int view_width = recyclerView.getWidth();
            final int display_width = DisplayUtils.getScreenWidth(context);
            // Example: screen 1200 and arg 3 give a target of 400; on a 2000-wide view, 3, 4 and 5
            // columns give 666, 500 and 400 (diffs 266, 100, 0), and 6 gives 333 (diff 67), which
            // is worse, so the loop stops and returns 5.
            final int target_column_width = display_width / spanCountArg;
            int diff_previous = Integer.MAX_VALUE;
            int min_diff = Integer.MAX_VALUE;
            int target_span = spanCountArg;
            // Tries at most nine counts, from spanCountArg to spanCountArg + 8, stopping at the
            // first one whose column width moves further from the target.
            for (int i = 0; i < 9; i++) {
                final int current_span_count = spanCountArg + i;
                final int current_column_width = view_width / current_span_count;
                final int current_diff = Math.abs(current_column_width - target_column_width);
                if (current_diff < min_diff) {
                    min_diff = current_diff;
                    target_span = current_span_count;
                } else if (current_diff > diff_previous) {
                    break;
                }
                diff_previous = current_diff;
            }
            return target_span;
        } else {
            return spanCountArg;
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
