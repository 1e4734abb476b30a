/*
 * A RecyclerView that changes only its behaviour on window detach; the three constructors forward
 * unchanged so it can be built in code or inflated from XML.
 */
package com.mivorio.dev677517.app697167;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    // Release the adapter when the view is detached from the window.
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views currently shown.
        swapAdapter(null, true);
    }
}
