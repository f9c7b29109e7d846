/*
 * Forwards every onScrollChanged of the HorizontalScrollView to a single listener, passing itself
 * along with the new and old scroll offsets.
 */
package com.synetix.joywok.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that tells a listener about each scroll step.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrollChangeListener {
        void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    /**
     * Holds at most one listener. Setting a new one replaces the old, and null means none.
     */
    private OnScrollChangeListener mScrollListener;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        mScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first, so the base class has finished its own handling before the listener is
        // called.
        super.onScrollChanged(l, t, oldl, oldt);
        if ( mScrollListener != null ) {
            mScrollListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }
}
