package com.synetix.joywok.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.synetix.joywok.LoginActivity;

/**
 * Root layout that reports its size changes (e.g. the soft keyboard opening or closing).
 * Pages added on top of it overlay its content.
 */
public class ResizeLayout extends RelativeLayout {

    private LoginActivity.OnResizeListener mListener;

    public ResizeLayout(Context context) {
        super(context);
    }

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnResizeListener(LoginActivity.OnResizeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ( mListener != null ) {
            mListener.OnResize(w, h, oldw, oldh);
        }
    }
}
