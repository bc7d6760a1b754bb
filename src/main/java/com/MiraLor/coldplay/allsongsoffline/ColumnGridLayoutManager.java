package com.MiraLor.coldplay.allsongsoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Implementation of {@code GridLayoutManager} that automatically adjusts the number of column (spans) for
 * equal-height rows.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * The rough count last given to setSpanCount, which every recalculation starts from. A fitted
     * count goes to the superclass alone, so it never becomes the next rough count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int colCount)
    {
        super(context, colCount);
    }

    /**
     * Calculates the number of spans (columns) at runtime as a function of screen width.
     */
    protected final int calculateSpanCount(int rough)
    {
        RecyclerView rv = recyclerRef.get();
        int best = rough; // default to rough value

        if (rv != null)
        {
            if (rv.getWidth() != 0)
            {
                Context ctx = rv.getContext();

                if (ScreenUtils.isLandscape(ctx))
                {
                    int rvWidth = rv.getWidth();
                    // Portrait item width, e.g. a 1080 px portrait width with rough 3 gives 360.
                    int imageWidth = ScreenUtils.getPortraitScreenWidth(ctx) / rough;

                    // candidate span counts, from rough upwards
                    int[] spansArray = new int[9];
                    for (int i = 0; i < spansArray.length; ++i)
                        spansArray[i] = rough + i; // left to right

                    // Starting at the largest int guarantees the first candidate is taken as best.
                    int dimenDiffHeight = Integer.MAX_VALUE;
                    int prevHeightDiff = dimenDiffHeight;
                    int goodSpan = 0;

                    for (int i = 0; i < spansArray.length; ++i)
                    {
                        goodSpan = spansArray[i];
                        int heightDiff = Math.abs(rvWidth / goodSpan - imageWidth);

                        if (heightDiff < dimenDiffHeight)
                        {
                            best = goodSpan;
                            dimenDiffHeight = heightDiff;
                        }
                        else
                        {
                            // as soon as the difference grows again, the size of grid items is
                            // getting worse
                            if (heightDiff > prevHeightDiff)
                                break;
                        }
                        prevHeightDiff = heightDiff;
                    }
                }
            }
            else // RecyclerView has not yet been laid out
            {
                // Width is zero before layout; the listener recalculates once the view has a size.
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanLayoutListener(rv));
            }
        }

        return best;
    }
    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Starts from the stored rough count, so repeated attaches give the same fit.
        super.setSpanCount(calculateSpanCount(spanCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }
    @Override
    public void setSpanCount(int count)
    {
        super.setSpanCount(count);
        spanCount = count;
    }

    /**
     * One-shot listener: it removes itself before updating the span so the span change does not
     * retrigger it.
     */
    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView rv)
        {
            recyclerView = rv;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout()
        {
            // remove this layout listener as soon as it is notified
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
