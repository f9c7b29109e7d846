/*
 * Shows a drawable through an image matrix that combines a fit-to-view transform with user zoom
 * and pan. fitToView rebuilds the fit and resets zoom whenever the drawable or the view size
 * changes. Pinch and double tap go through zoomBy, drags through onScroll, and both end in
 * fixTranslation before the matrix is pushed to the view. mScale tracks zoom relative to the
 * fitted picture and stays between 1 and MAX_SCALE. It also decides whether drags pan and whether
 * the parent may take the touch stream.
 */
package com.synetix.joywok.thirdpart;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for viewing a picture: fitted to the view, zoomed by pinching or a double tap
 * (up to MAX_SCALE), moved by dragging while zoomed. A single tap is a click. While the picture
 * is not zoomed, horizontal swipes are left to the pager around it.
 */
public class TouchImageView extends ImageView {

    /**
     * Both limits are multiples of the fitted size, not of the drawable's pixel size, because
     * mScale is reset to 1 after each fit.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /**
     * mMatrix is the live drawable-to-view transform. mBaseMatrix holds only the fit and is used
     * solely to seed mMatrix in fitToView.
     */
    private final Matrix mMatrix = new Matrix();
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * Stays equal to the ratio of mMatrix to mBaseMatrix because zoomBy always scales uniformly
     * and updates both together.
     */
    private float mScale = 1f; // relative to the fitted picture
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Calls super directly so the view uses the image matrix; with any other scale type
        // setImageMatrix would have no visible effect.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is the change since the previous onScale, so successive events
                // multiply into mScale; zoomBy clamps the product.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is what makes GestureDetector go on delivering
                // scroll, tap and double-tap callbacks for the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap timeout, so the first tap of a double tap does
                // not also click.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles zoom. From any zoom above 1, the factor 1/mScale returns to the fit
                // (mScale 3 gives factor 1/3). Otherwise it zooms to 2x about the tap point.
                if ( mScale > 1f ) {
                    zoomBy(1f / mScale, e.getX(), e.getY());
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fitted scale drags are ignored so the parent can take the swipe.
                // distanceX is previous minus current position, so negating it moves the picture
                // with the finger.
                if ( mScale > 1f ) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    fixTranslation();
                    setImageMatrix(mMatrix);
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Every new drawable resets zoom and pan to the fitted view.
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change refits and drops the current zoom; before the first layout the size is 0
        // and fitting is skipped.
        fitToView();
    }

    // centre the picture, scaled to fit inside the view
    private void fitToView() {
        if ( mMatrix == null ) {
            return; // still inside ImageView's constructor
        }
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        mScale = 1f;
        mBaseMatrix.reset();
        // Any zero or negative size (no layout yet, or a drawable without intrinsic size) leaves
        // the base as identity, so the picture is drawn unscaled at the top left.
        if ( d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 ) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, vw, vh);
            // CENTER keeps the aspect ratio, scales the whole picture to fit and centres it. For
            // example, 2000x1000 in a 1000x1000 view scales by 0.5 and ends up 1000x500, shifted
            // 250 down.
            mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        mMatrix.set(mBaseMatrix);
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float fx, float fy) {
        // Clamp first, then recompute the factor so the matrix and mScale stay in step. With
        // mScale 3.5 and a pinch of 1.5, the target is 4 and the applied factor is 4/3.5 ≈ 1.14.
        float target = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        factor = target / mScale;
        mScale = target;
        // Scaling about the focus point keeps the spot under the fingers fixed before
        // fixTranslation corrects the edges.
        mMatrix.postScale(factor, factor, fx, fy);
        fixTranslation();
        setImageMatrix(mMatrix);
    }

    private RectF pictureRect() {
        Drawable d = getDrawable();
        if ( d == null ) {
            return null;
        }
        // Maps the drawable's bounds through the current matrix to get the picture's on-screen
        // rectangle, which fixTranslation and canScrollHorizontally both read.
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        return rect;
    }

    // keep the picture on screen: centred when smaller than the view, edges at the view's edges
    private void fixTranslation() {
        RectF rect = pictureRect();
        if ( rect == null ) {
            return;
        }
        float dx = 0, dy = 0;
        int vw = getWidth(), vh = getHeight();
        // Narrower than the view: centre it. In a 1000 wide view, an 800 wide picture at left 50
        // gets dx = 100 - 50 = 50. Wider: close any gap, so left 30 shifts by -30, and right 900
        // shifts by +100.
        if ( rect.width() <= vw ) {
            dx = (vw - rect.width()) / 2f - rect.left;
        } else if ( rect.left > 0 ) {
            dx = -rect.left;
        } else if ( rect.right < vw ) {
            dx = vw - rect.right;
        }
        if ( rect.height() <= vh ) {
            dy = (vh - rect.height()) / 2f - rect.top;
        } else if ( rect.top > 0 ) {
            dy = -rect.top;
        } else if ( rect.bottom < vh ) {
            dy = vh - rect.bottom;
        }
        // Only adjusts the matrix; the callers push it with setImageMatrix.
        mMatrix.postTranslate(dx, dy);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = pictureRect();
        // Not zoomed means no horizontal scrolling, so a surrounding pager gets the swipe.
        if ( rect == null || mScale <= 1f ) {
            return false;
        }
        // The 1 pixel tolerance stops float rounding at an edge from counting as room to scroll. A
        // negative direction asks about content off the left edge.
        return direction < 0 ? rect.left < -1 : rect.right > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch and a drag in the same gesture each get their
        // callbacks.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if ( getParent() != null ) {
            // Re-evaluated on each event: the parent may not intercept while the picture is zoomed
            // or more than one finger is down, so a pinch starting at the fitted scale is not
            // taken by the parent.
            getParent().requestDisallowInterceptTouchEvent(mScale > 1f || event.getPointerCount() > 1);
        }
        // Always consumes the event so the detectors receive the whole gesture from down to up.
        return true;
    }
}
