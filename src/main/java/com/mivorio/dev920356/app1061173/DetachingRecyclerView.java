/*
 * A RecyclerView that drops its adapter each time it leaves a window; nothing here restores it
 * when the view is attached again.
 */
package com.mivorio.dev920356.app1061173;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Passing true also removes and recycles the item views currently shown.
    swapAdapter(null, true);
  }
}
