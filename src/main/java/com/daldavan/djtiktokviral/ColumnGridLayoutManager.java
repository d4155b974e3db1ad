/*
 * Extends GridLayoutManager so that, when adaptive columns are enabled, the span count grows with
 * the view width, keeping tiles close to the width they would have at a reference width. The
 * search runs on attach, or after the first global layout if the view has no width yet. It starts
 * from the first span count ever applied, which is kept in columns.
 */
package com.daldavan.djtiktokviral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columns;
    /**
     * Starts empty, so computeSpanCount returns its default until the manager is attached; it is
     * cleared again on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>( null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context,columns);
    }

    protected final int computeSpanCount( int defaultSpanCount ) {
        final RecyclerView recycler = recyclerRef.get();
        if ( recycler == null ) {
            return defaultSpanCount;
        }
        if ( recycler.getWidth() == 0 ) {
            ViewTreeObserver observer = recycler.getViewTreeObserver();
            observer.addOnGlobalLayoutListener( new ColumnLayoutListener( recycler ) );
            return defaultSpanCount;
        }
        Context context = recycler.getContext();
        if ( LayoutPrefs.useAdaptiveColumns(context) ) {
            int viewWidth = recycler.getWidth();
            int referenceWidth = LayoutPrefs.getReferenceWidth(context);

            // Example: a reference width of 1080 with 3 columns gives a tile width of 360; a view
            // 1800 wide tries 3, 4, 5 and 6 columns, giving 600, 450, 360 and 300, with diffs of
            // 240, 90, 0 and 60, so 5 is returned. Only counts at or above the default are tried,
            // so a narrow view never drops below it.
            int tileWidth = referenceWidth / defaultSpanCount;
            int leastDiff = Integer.MAX_VALUE;
            int bestSpanCount = defaultSpanCount;
            int previousDiff = Integer.MAX_VALUE;
            // try up to 9 larger span counts, stopping once the tile width diverges again
            for (int i = 0; i < 9; i++) {
                int spanCount = defaultSpanCount + i;
                int gridWidth = viewWidth / spanCount;
                int diff = Math.abs( gridWidth - tileWidth );
                if ( diff < leastDiff ) {
                    leastDiff = diff;
                    bestSpanCount = spanCount;
                } else if ( diff > previousDiff ) {
                    return bestSpanCount;
                }
                previousDiff = diff;
            }
            return bestSpanCount;
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // The constructor's column count is the starting point for the search.
        int spanCount = computeSpanCount( columns );
        setSpanCount( spanCount );
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>( null );
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // columns keeps the first applied count, the constructor's, so each recomputation
        // starts from the count that the reference width is laid out for.
        if (columns == 0) {
            columns = spanCount;
        }
    }

    /**
     * Registered only when the view has no width yet, so the span search can run again once layout
     * has measured it.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recycler) {
            recyclerView = recycler;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself before recomputing, so it runs once for each registration.
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeGlobalOnLayoutListener(this);
            } else {
                observer.removeOnGlobalLayoutListener( this );
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int spanCount = computeSpanCount( columns );
            layoutManager.setSpanCount(spanCount);
        }
    }
}
