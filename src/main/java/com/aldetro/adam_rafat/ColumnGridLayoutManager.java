package com.aldetro.adam_rafat;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Automatically computes the span count based on the display size.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so this manager does not keep a detached RecyclerView alive. With no view,
     * calculateSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Has no initializer, so any value stored through setSpanCount while the superclass
     * constructor runs survives field initialization.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

    }

    /**
     * origSpanCount must be positive, because it divides the display width.
     */
    protected final int calculateSpanCount(int origSpanCount) {

         RecyclerView recycler = recyclerViewRef.get();

         if (recycler == null) {
             return origSpanCount;
         }

        if (recycler.getWidth() == 0) {

             // Not laid out yet: recompute the span count once layout is done.
             recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recycler));
             return origSpanCount;
         }

         Context context = recycler.getContext();

        if (ScreenUtils.isLargeScreen(context)) {

            int width = recycler.getWidth();
            int displayWidth = ScreenUtils.getScreenWidth(context);

            // The target column width comes from the count passed in. In onAttachedToWindow and
            // onGlobalLayout that is spanCount, the count last set from outside; the computed count
            // is applied through super.setSpanCount, so it never becomes the base of a later
            // computation.
            int viewWidth = displayWidth / origSpanCount;

            /* Try span counts upward from origSpanCount and keep the one whose column width is closest to viewWidth. */
            int minDiff = Integer.MAX_VALUE;
            int testSpan;

            int lastDiff = Integer.MAX_VALUE;
            int bestSpan = origSpanCount;
            // Tries at most nine counts, origSpanCount to origSpanCount+8, and stops once the
            // difference grows. Example: display 1200, count 3, target 400, width 1600. Span 3
            // gives a diff of 133, span 4 gives 0, span 5 gives 80 and stops the loop, so 4 is
            // returned.
            for (int i = 0; i < 9; i++) {
                testSpan = origSpanCount + i;
                int diff = Math.abs((width / testSpan) - viewWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    bestSpan = testSpan;
                }
                else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
            return bestSpan;
        }
        else {

            return origSpanCount;

        }

     }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    final protected class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from JELLY_BEAN; older versions only have
            // the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // The listener removes itself first, so each registration recomputes the span
                // count once.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.
                    setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
