/*
 * A ListView that also forwards touches to the SlideView of the row a gesture starts on. The row
 * is chosen on ACTION_DOWN, and every later event of that gesture goes to the same SlideView
 * before the list handles it as usual.
 */
package com.synetix.joywok.joymail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView for the mail list: hands each touch that starts on a row to that row's SlideView
 * (MailListActivity.MessageItem.slideView), so rows can be swiped for their actions.
 */
public class ListViewCompat extends ListView {
    /**
     * The row view receiving the current gesture; null when the gesture did not start on a
     * MessageItem row.
     */
    private SlideView mFocusedItemView;

    public ListViewCompat(Context context) {
        super(context);
    }

    public ListViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Cleared on each new gesture, so a touch that starts on empty space or a non-mail row
            // reaches no SlideView.
            mFocusedItemView = null;
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position != INVALID_POSITION) {
                Object item = getItemAtPosition(position);
                if (item instanceof MailListActivity.MessageItem) {
                    mFocusedItemView = ((MailListActivity.MessageItem) item).slideView;
                }
            }
        }
        if (mFocusedItemView != null) {
            mFocusedItemView.onRequireTouchEvent(event);
        }
        // The list still gets every event, so scrolling and item clicks keep working.
        return super.onTouchEvent(event);
    }
}
