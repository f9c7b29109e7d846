/*
 * Draws a vertical index strip of '#' and A to Z at the view's right edge and turns touches on it
 * into letter-change callbacks. onMeasure splits the measured height into one slot per letter and
 * derives the strip width from it. dispatchTouchEvent maps each touch's y to a slot, stores it in
 * mChoose and toggles mShowBkg. onDraw reads those fields to paint the strip, a translucent
 * overlay and the large selected letter. While a finger is down the view remeasures to full screen
 * width so the overlay can sit in the middle; getAlpha gives callers the matching key for any
 * string.
 */
package com.synetix.joywok.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.regex.Pattern;

public class IndexerBar extends View {

    /** 索引条默认字体大小 */
    private static final int TEXT_SIZE = 15;

    /** #号 */
    private static final String HASH_MARK = "#";

    /**
     * Slot order on screen follows this array, so slot index c from a touch maps directly to
     * mIndexer[c]; it has 27 entries.
     */
    private String[] mIndexer = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    private int mBackgroundColor = 0x00FF00;

    /**
     * 当前被选中的字母索引，如果此值为-1，表示没有索引被选中
     */
    private int mChoose = -1;
    /**
     * 侧边栏画笔
     */
    private Paint mPaint = new Paint();

    private RectF mRect = new RectF();
     /**
      * True only between ACTION_DOWN and ACTION_UP; it switches both the measured width and
      * whether backgrounds are painted opaque or transparent.
      */
     boolean mShowBkg = false;

    /**
     * Both are set in onMeasure and read by onDraw, so drawing before the first measure pass uses
     * zero slot sizes.
     */
    private int mSingleHeight;
    private int mSingleWidth;

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

    /** 判断是不是字母的正则表达式 */
    private static final String PATTERN = "^[A-Za-z]+$";

    public IndexerBar(Context context) {
        super(context);
    }

    public IndexerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexerBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 绘制事件
     */
    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        final Canvas canvas = c;
        // 获取当前屏幕的大小
        final android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int wOff = 0;
        // 取屏幕宽高中较小的一边
        int displayHeight;
        if (dm.widthPixels > dm.heightPixels) {
            displayHeight = dm.heightPixels;
        } else {
            displayHeight = dm.widthPixels;
        }
        // Overlay box size and, halved, the selected letter's text size; on a 1080x1920 screen the
        // smaller side is 1080, giving 216 px.
        int textSize = displayHeight / 5;

        int size = textSize;
        int height = getHeight();
        int width = getWidth();

        if (mShowBkg) {
            // 绘制中间的提示框背景
            mPaint.setColor(0x60000000);
            mRect.top = height / 2 - size / 2;
            mRect.bottom = height / 2 + size / 2;
            mRect.left = width / 2 - size / 2;
            mRect.right = width / 2 + size / 2;
            canvas.drawRoundRect(mRect, 10, 10, mPaint);

            // 绘制右侧索引条背景
            mPaint.setColor(0x30000000);
            mRect.top = 0;
            mRect.bottom = height;
            mRect.left = width - mSingleWidth;
            mRect.right = width;
            canvas.drawRoundRect(mRect, 5, 5, mPaint);
            // Shifts each letter from the view's center to the strip's center: width/2 + (width -
            // mSingleWidth)/2 equals width - mSingleWidth/2, e.g. 1080/2 + (1080-30)/2 = 1065.
            wOff = (width - mSingleWidth) / 2;
        } else {
            // When not touched the same rectangles are drawn transparent, so layout and offsets
            // stay identical in both states.
            mPaint.setColor(Color.TRANSPARENT);
            mRect.top = height / 2 - size / 2;
            mRect.bottom = height / 2 + size / 2;
            mRect.left = width / 2 - size / 2;
            mRect.right = width / 2 + size / 2;
            canvas.drawRoundRect(mRect, 10, 10, mPaint);

            mPaint.setColor(Color.TRANSPARENT);
            mRect.top = 0;
            mRect.bottom = height;
            mRect.left = width - mSingleWidth;
            mRect.right = width;
            canvas.drawRoundRect(mRect, 5, 5, mPaint);
            wOff = (width - mSingleWidth) / 2;
        }

        for (int i = 0; i < mIndexer.length; i++) {
            // 居中绘制
            mPaint.setColor(0xff999999);
            mPaint.setTextSize(mSingleHeight * 8 / 10);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mPaint.setAntiAlias(true);
            float xPos = width / 2 - mPaint.measureText(mIndexer[i]) / 2 + wOff;
            // The baseline sits at the bottom of slot i, e.g. with 20 px slots '#' is drawn at y
            // 20 and 'A' at y 40.
            float yPos = mSingleHeight * i + mSingleHeight;
            canvas.drawText(mIndexer[i], xPos, yPos, mPaint);

            // The chosen letter is drawn a second time, large and white, inside the overlay; its
            // vertical offset uses half the glyph's measured width.
            if (i == mChoose) {
                mPaint.setTextSize(textSize / 2);
                mPaint.setColor(Color.WHITE);
                canvas.drawText(mIndexer[i], width / 2 - mPaint.measureText(mIndexer[i]) / 2, height / 2
                        + mPaint.measureText(mIndexer[i]) / 2, mPaint);
            }

            // Reset clears color, size, typeface and antialiasing, which is why every loop pass
            // sets them again, and it leaves the next onDraw starting from a plain paint.
            mPaint.reset();
        }

    }

    @Override
    protected void onMeasure(int wspec, int hspec) {
        super.onMeasure(wspec, hspec);
        // 获取当前屏幕的大小
        final android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        // 获取当前组件的高度
        final int mH = MeasureSpec.getSize(hspec);

        // 设置每个字母所占的高度
        mSingleHeight = mH / (mIndexer.length - 0);
        // 设置索引条组件的宽度
        mSingleWidth = (int) ((mSingleHeight) * 1.5);

        // Touching makes the view as wide as the screen so the centered overlay has room;
        // otherwise only the strip width is measured, and the layout params width is set to screen
        // width in both cases.
        if (mShowBkg) {
            getLayoutParams().width = dm.widthPixels;
            setMeasuredDimension(dm.widthPixels, mH);
        } else {
            getLayoutParams().width = dm.widthPixels;
            setMeasuredDimension(mSingleWidth, mH);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldChoose = mChoose;
        final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
        // Converts the touch's height fraction into a slot, e.g. y 270 in a 540 px view gives 13,
        // 'M'; touches below the view give c of 27 or more and are skipped by the range checks.
        final int c = (int) (y / getHeight() * mIndexer.length);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mShowBkg = true;
            // The listener fires only when the slot differs from the current choice, so pressing
            // the already chosen letter reports nothing.
            if (oldChoose != c && c >= 0 && c < mIndexer.length) {
                if (listener != null) {
                    listener.onTouchingLetterChanged(mIndexer[c]);
                }
                mChoose = c;
            }
            // requestLayout is needed here and on ACTION_UP because mShowBkg changes the measured
            // width, not just the drawing.
            requestLayout();
            invalidate();
            break;

        case MotionEvent.ACTION_MOVE:
            // Moving within one slot produces no callback or redraw; out-of-range slots leave
            // mChoose unchanged but still redraw.
            if (oldChoose != c) {
                if (c >= 0 && c < mIndexer.length) {
                    mChoose = c;
                    if (listener != null)
                        listener.onTouchingLetterChanged(mIndexer[c]);
                }
                invalidate();
            }
            break;

        case MotionEvent.ACTION_UP:
            mShowBkg = false;
            // Clearing mChoose removes the large letter; the next ACTION_DOWN then reports even
            // the same letter again.
            mChoose = -1;
            requestLayout();
            invalidate();
            break;
        }

        // Returning true for every action keeps the whole gesture routed to this view, so the
        // normal onTouchEvent path is never reached from here.
        return true;
    }

    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    /**
     * 向外公开的方法
     */
    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    /**
     * 接口
     *
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    /**
     * 获取字符串首字符的大写字母，不是字母时返回#
     */
    public static String getAlpha(String str) {
        // Examples: null or "  " return "#", " bob" returns "B", and "3x" returns "#" because only
        // ASCII letters match the pattern.
        String hashMark = HASH_MARK;
        // 判断是否为null，或者是空字符串
        if (str == null) {
            return hashMark;
        } else if (str.trim().length() == 0) {
            return hashMark;
        }

        // 获取首字符，并判断
        String key = str.trim().substring(0, 1);
        Pattern pn = Pattern.compile(PATTERN);
        if (pn.matcher(key).matches()) {
            hashMark = key.toUpperCase();
        }
        return hashMark;
    }
}
