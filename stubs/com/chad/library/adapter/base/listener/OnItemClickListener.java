// Stand-in for BaseRecyclerViewAdapterHelper (com.chad.library.adapter.base.listener): reports taps and long presses on the rows of a RecyclerView whose adapter is a BaseQuickAdapter.
package com.chad.library.adapter.base.listener;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

public abstract class OnItemClickListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector mGestureDetector;
    private RecyclerView mRecyclerView;

    public abstract void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position);

    public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if ( mGestureDetector == null || mRecyclerView != rv ) {
            mRecyclerView = rv;
            mGestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent ev) {
                    View child = mRecyclerView.findChildViewUnder(ev.getX(), ev.getY());
                    int position = positionOf(child);
                    if ( position != RecyclerView.NO_POSITION ) {
                        onSimpleItemClick((BaseQuickAdapter) mRecyclerView.getAdapter(), child, position);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent ev) {
                    View child = mRecyclerView.findChildViewUnder(ev.getX(), ev.getY());
                    int position = positionOf(child);
                    if ( position != RecyclerView.NO_POSITION ) {
                        onItemLongClick((BaseQuickAdapter) mRecyclerView.getAdapter(), child, position);
                    }
                }
            });
        }
        mGestureDetector.onTouchEvent(e);
        return false;
    }

    private int positionOf(View child) {
        if ( child == null || !(mRecyclerView.getAdapter() instanceof BaseQuickAdapter) ) {
            return RecyclerView.NO_POSITION;
        }
        // The position is the raw adapter position from getChildAdapterPosition, with no header
        // count subtracted, unlike the library, which reports the position within the data list.
        return mRecyclerView.getChildAdapterPosition(child);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
