/*
 * A wheel picker. onDraw paints up to seven rows around mSelected, shifted by mMoveLen, sizing and
 * fading each row by its distance from the centre. onTouchEvent adds finger motion to mMoveLen and
 * moves mSelected one row each time the offset passes half a row. On release, snapBack animates
 * the offset to zero and reports the selected entry. setData and setSelected change the list or
 * the position without reporting.
 */
package com.synetix.joywok.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.synetix.joywok.view.bean.Pickers;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker: the entries scroll under the finger; on release the nearest one snaps
 * into the middle and is reported as selected.
 */
public class PickerScrollView extends View {

    public interface onSelectListener {
        void onSelect(Pickers pickers);
    }

    /**
     * Five rows fit the view's height, so each row is height / 5.
     */
    private static final int VISIBLE_ROWS = 5;

    private final List<Pickers> mData = new ArrayList<>();
    private int mSelected = 0;
    // finger offset from the selected row, in pixels
    private float mMoveLen = 0;
    private float mLastY;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private onSelectListener mListener;
    private ValueAnimator mAnimator;

    public PickerScrollView(Context context) {
        super(context);
        init();
    }

    public PickerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSelectListener(onSelectListener listener) {
        mListener = listener;
    }

    public void setData(ArrayList<Pickers> data) {
        mData.clear();
        if ( data != null ) {
            mData.addAll(data);
        }
        // Keeps the position inside the new list. For example, position 8 with a new list of 5
        // becomes 4, and an empty list gives 0.
        mSelected = Math.min(mSelected, Math.max(0, mData.size() - 1));
        mMoveLen = 0;
        invalidate();
    }

    /** Shows the entry at position in the middle (without reporting it). */
    public void setSelected(int position) {
        if ( position < 0 || position >= mData.size() ) {
            return;
        }
        mSelected = position;
        mMoveLen = 0;
        invalidate();
    }

    private float rowHeight() {
        // Before layout the height is 0, so 1 is used to avoid a zero row height in the move
        // loops.
        return getHeight() > 0 ? getHeight() / (float) VISIBLE_ROWS : 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ( mData.isEmpty() ) {
            return;
        }
        float row = rowHeight();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Three rows each way, one more than the two visible on each side, so a row sliding in
        // from an edge is drawn too.
        int half = VISIBLE_ROWS / 2 + 1;
        for ( int i = -half; i <= half; i++ ) {
            int index = mSelected + i;
            if ( index < 0 || index >= mData.size() ) {
                continue;
            }
            float y = cy + i * row + mMoveLen;
            // closer to the middle: bigger and darker
            float scale = Math.max(0f, 1f - Math.abs(y - cy) / (cy == 0 ? 1 : cy));
            mPaint.setTextSize(row * (0.35f + 0.2f * scale));
            // Alpha from 80 to 255 in the top byte over the fixed grey 0x333333.
            mPaint.setColor(((int) (80 + 175 * scale) << 24) | 0x333333);
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            String text = mData.get(index).getShowConetnt();
            // Shifting by half of ascent + descent centres the text vertically on y.
            canvas.drawText(text == null ? "" : text, cx, y - (fm.ascent + fm.descent) / 2f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ( mData.isEmpty() ) {
            return super.onTouchEvent(event);
        }
        switch ( event.getActionMasked() ) {
            case MotionEvent.ACTION_DOWN:
                if ( mAnimator != null ) {
                    // Stops a running snap, so the finger takes over from whatever offset it had
                    // reached.
                    mAnimator.cancel();
                }
                mLastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mMoveLen += event.getY() - mLastY;
                mLastY = event.getY();
                float row = rowHeight();
                // move the selection by whole rows as the finger passes half a row
                while ( mMoveLen > row / 2 && mSelected > 0 ) {
                    mSelected--;
                    mMoveLen -= row;
                }
                while ( mMoveLen < -row / 2 && mSelected < mData.size() - 1 ) {
                    mSelected++;
                    mMoveLen += row;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                snapBack();
                break;
        }
        return true;
    }

    private void snapBack() {
        // Animates from the current offset to zero over 150 ms. Each frame writes mMoveLen and
        // redraws.
        mAnimator = ValueAnimator.ofFloat(mMoveLen, 0f);
        mAnimator.setDuration(150);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mMoveLen = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
        mMoveLen = 0;
        // The entry is reported on release, not when the animation ends. The guard covers an index
        // past the end of the list.
        if ( mListener != null && mSelected < mData.size() ) {
            mListener.onSelect(mData.get(mSelected));
        }
    }
}
