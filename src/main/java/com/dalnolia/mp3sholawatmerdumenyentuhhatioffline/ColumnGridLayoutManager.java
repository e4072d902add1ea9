/*
 * A GridLayoutManager that, when attached to a RecyclerView, raises the column count so each
 * column's width stays close to the screen width divided by the requested count. If the view has
 * no width yet, a one-shot global layout listener recomputes once layout has run. The setSpanCount
 * override keeps columns equal to the current span count, and recomputation starts from that
 * value.
 */
package com.dalnolia.mp3sholawatmerdumenyentuhhatioffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columns;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly so the manager does not keep a detached RecyclerView alive; it is cleared
        // again on detach.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        this.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columns = spanCount;
    }

    // Picks the column count whose width is closest to the screen width split into defaultCount columns
    protected final int computeSpanCount(int defaultCount) {
        RecyclerView view = recyclerViewRef.get();
        if (view == null) return defaultCount;
        if (view.getWidth() == 0) {
            // A zero width means layout has not run yet, so the count is computed again from the
            // listener once the width is known.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new WidthLayoutListener(view));
            return defaultCount;
        }

        Context context = view.getContext();
        if (DisplayUtils.hasScreenWidth(context)) {
            final int viewWidth = view.getWidth();
            final int idealWidth = DisplayUtils.getScreenWidth(context) / defaultCount;
            int columns = defaultCount;
            int min = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;

            for (int i = 0; i < 9; i++) {
                final int computedCount = defaultCount + i;
                int newWidth = viewWidth / computedCount;
                int diff = Math.abs(newWidth - idealWidth);
                if (diff < min) {
                    min = diff;
                    columns = computedCount;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
            return columns;
        } else {
            return defaultCount;
        }
    }

    protected final class WidthLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public WidthLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            // Removing the listener first makes it run only once. Before JELLY_BEAN, only the
            // older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanCount(computeSpanCount(columns));
        }

    }
}
