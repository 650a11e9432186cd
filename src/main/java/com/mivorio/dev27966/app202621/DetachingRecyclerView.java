/*
 * Changes only what a RecyclerView does on detach; the three constructors pass straight through to
 * the matching RecyclerView constructors.
 */
package com.mivorio.dev27966.app202621;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With true, swapAdapter removes and recycles the current item views; re-attaching then
        // shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
