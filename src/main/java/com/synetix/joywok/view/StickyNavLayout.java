package com.synetix.joywok.view;

import android.content.Context;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Vertical layout of three children: a header, a nav row (tabs) and the content (pager).
 * Scrolling up first moves the header out of sight, after which the nav row stays pinned at
 * the top and the content scrolls; scrolling down brings the header back once the content is
 * at its top. The content is as tall as this layout less the nav row, so while the header is
 * partly visible the content's bottom part (bottomInvisibleSize) is below the screen.
 */
public class StickyNavLayout extends LinearLayout implements NestedScrollingParent {

    public interface OnScrollingListener {
        void onScrollingChanged(int fromTop, int toTop, int bottomInvisibleSize);
    }

    private OnScrollingListener mScrollingListener;
    private int mTouchSlop;
    private float mLastY;
    private boolean mDragging;

    public StickyNavLayout(Context context) {
        super(context);
        init(context);
    }

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollingListener(OnScrollingListener listener) {
        mScrollingListener = listener;
    }

    private int headerHeight() {
        return getChildCount() > 0 ? getChildAt(0).getMeasuredHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if ( getChildCount() < 3 ) {
            return;
        }
        View nav = getChildAt(1);
        View content = getChildAt(2);
        int contentHeight = getMeasuredHeight() - nav.getMeasuredHeight();
        content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(0, contentHeight), MeasureSpec.EXACTLY));
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // stack the children; the content may reach below this layout's bottom
        int top = getPaddingTop();
        for ( int i = 0; i < getChildCount(); i++ ) {
            View child = getChildAt(i);
            if ( child.getVisibility() == GONE ) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            top += lp.topMargin;
            int left = getPaddingLeft() + lp.leftMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + lp.bottomMargin;
        }
        scrollTo(0, getScrollY());
        // the content's hidden bottom also changes with the header's height, not only on scrolling
        if ( mScrollingListener != null ) {
            mScrollingListener.onScrollingChanged(getScrollY(), getScrollY(), headerHeight() - getScrollY());
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        y = Math.max(0, Math.min(headerHeight(), y));
        super.scrollTo(x, y);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if ( mScrollingListener != null ) {
            mScrollingListener.onScrollingChanged(oldt, t, headerHeight() - t);
        }
    }

    // nested scrolling from the content (RecyclerView and the like)

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        boolean hideHeader = dy > 0 && getScrollY() < headerHeight();
        boolean showHeader = dy < 0 && getScrollY() > 0 && !target.canScrollVertically(-1);
        if ( hideHeader || showHeader ) {
            int before = getScrollY();
            scrollBy(0, dy);
            consumed[1] = getScrollY() - before;
        }
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return false;
    }

    // dragging on the header or nav row

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch ( ev.getActionMasked() ) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mLastY;
                boolean onHeader = getChildCount() > 2 && ev.getY() + getScrollY() < getChildAt(2).getTop();
                if ( onHeader && Math.abs(dy) > mTouchSlop ) {
                    mDragging = true;
                    mLastY = ev.getY();
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch ( event.getActionMasked() ) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mLastY;
                if ( !mDragging && Math.abs(dy) > mTouchSlop ) {
                    mDragging = true;
                }
                if ( mDragging ) {
                    scrollBy(0, (int) -dy);
                    mLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
