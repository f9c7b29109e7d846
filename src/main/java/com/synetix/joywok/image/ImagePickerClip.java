/*
 * Crops the picker's static bitmap to a square chosen by the user, then hands the result back to
 * ImagePickerActivity. ClipView keeps one Matrix that maps bitmap pixels to view coordinates;
 * onSizeChanged places the square frame and the starting fit, drags and pinches change the matrix,
 * and keepFrameCovered adjusts it after every change so the picture always fills the frame. crop()
 * inverts the matrix to find the bitmap pixels under the frame.
 */
package com.synetix.joywok.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.synetix.joywok.R;

/**
 * 头像裁剪: crops ImagePickerActivity.bitmap to a square. The picture is moved and pinch-zoomed
 * under a fixed square frame; OK puts the cropped square back into ImagePickerActivity.bitmap and
 * finishes the picker, cancel closes the clip view (or the picker when opened with "photo_path").
 */
public class ImagePickerClip extends Fragment {
    /**
     * Largest side of the returned crop in pixels; bigger crops are scaled down to this size.
     */
    private static final int MAX_OUTPUT = 640;
    private ClipView mClipView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_picker_clip, container, false);
        // A clickable root consumes touches that land outside the controls, so they do not reach
        // views underneath.
        view.setClickable(true);
        // Takes the picker's bitmap as it is at creation; a later change to the static field does
        // not reach this view.
        mClipView = new ClipView(getActivity(), ImagePickerActivity.bitmap);
        ((FrameLayout) view.findViewById(R.id.layout_clip)).addView(mClipView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePickerActivity activity = (ImagePickerActivity) getActivity();
                // Opened with a photo path, the clip screen is the whole picker, so cancel leaves
                // the activity; otherwise it only hides this view.
                if (ImagePickerActivity.photoPath != null) {
                    activity.finish();
                } else {
                    activity.closeClipView();
                }
            }
        });
        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap cropped = mClipView.crop();
                // No crop (no bitmap, empty frame or zero size) leaves the screen open.
                if (cropped == null) {
                    return;
                }
                ImagePickerActivity.bitmap = cropped;
                ((ImagePickerActivity) getActivity()).imageFinish();
            }
        });
        return view;
    }

    /** The picture with a square frame; it can be dragged and pinch-zoomed. */
    static class ClipView extends View {
        private final Bitmap mBitmap;
        /**
         * Maps bitmap pixels to view coordinates; drawing, gestures and crop all use it.
         */
        private final Matrix mMatrix = new Matrix();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mFrame = new RectF();
        private final ScaleGestureDetector mScaleDetector;
        private float mLastX, mLastY;
        /**
         * Makes only the first size change set the fit, so later resizes keep the user's zoom and
         * position while the frame is recomputed.
         */
        private boolean mInitialized = false;

        ClipView(Context context, Bitmap bitmap) {
            super(context);
            mBitmap = bitmap;
            mFramePaint.setStyle(Paint.Style.STROKE);
            mFramePaint.setColor(Color.WHITE);
            mFramePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
            mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                            detector.getFocusX(), detector.getFocusY());
                    keepFrameCovered();
                    invalidate();
                    return true;
                }
            });
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Frame side is 80% of the shorter view side; a 1000 x 1600 view gives side 800 and
            // frame (100, 400)-(900, 1200).
            float side = Math.min(w, h) * 0.8f;
            mFrame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
            if (mBitmap != null && !mInitialized) {
                // the frame starts filled by the picture's shorter side
                float scale = side / Math.min(mBitmap.getWidth(), mBitmap.getHeight());
                mMatrix.setScale(scale, scale);
                mMatrix.postTranslate(w / 2f - mBitmap.getWidth() * scale / 2, h / 2f - mBitmap.getHeight() * scale / 2);
                mInitialized = true;
            }
        }

        private RectF imageRect() {
            RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mMatrix.mapRect(r);
            return r;
        }

        /**
         * First scales the image up around the frame centre if it became smaller than the frame,
         * then shifts it so no edge of the frame shows background.
         */
        private void keepFrameCovered() {
            RectF r = imageRect();
            if (r.width() < mFrame.width() || r.height() < mFrame.height()) {
                // The larger ratio makes both sides at least as big as the frame; an image 700
                // wide under an 800 frame is scaled by about 1.14.
                float s = Math.max(mFrame.width() / r.width(), mFrame.height() / r.height());
                mMatrix.postScale(s, s, mFrame.centerX(), mFrame.centerY());
                r = imageRect();
            }
            float dx = 0, dy = 0;
            // Once the image is at least frame-sized, at most one of each pair of checks can be
            // true, so the later assignment never overrides a needed shift.
            if (r.left > mFrame.left) dx = mFrame.left - r.left;
            if (r.right < mFrame.right) dx = mFrame.right - r.right;
            if (r.top > mFrame.top) dy = mFrame.top - r.top;
            if (r.bottom < mFrame.bottom) dy = mFrame.bottom - r.bottom;
            mMatrix.postTranslate(dx, dy);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mBitmap == null) {
                return false;
            }
            // Every event goes to the scale detector first, so a pinch is seen even while the
            // switch handles panning.
            mScaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // When one finger of two lifts, the last position moves to the finger that
                    // remains, so the next pan does not jump.
                    mLastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                    mLastY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Panning only happens with one pointer and no active pinch; the last position
                    // is updated on every move regardless.
                    if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                        keepFrameCovered();
                        invalidate();
                    }
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
            }
            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, mMatrix, mPaint);
            }
            // darken outside the frame
            Path path = new Path();
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            // The inner rectangle runs the opposite way, so under the default fill rule the frame
            // becomes a hole in the shaded area.
            path.addRect(mFrame, Path.Direction.CCW);
            Paint shade = new Paint();
            // Black at about 60% opacity.
            shade.setColor(0x99000000);
            canvas.drawPath(path, shade);
            canvas.drawRect(mFrame, mFramePaint);
        }

        /** The part of the bitmap under the frame, at most MAX_OUTPUT pixels wide. */
        Bitmap crop() {
            if (mBitmap == null || mFrame.isEmpty()) {
                return null;
            }
            Matrix inverse = new Matrix();
            // The inverse maps view coordinates back to bitmap pixels; at scale 0.533 the 800 px
            // frame covers about 1500 bitmap pixels.
            mMatrix.invert(inverse);
            RectF src = new RectF(mFrame);
            inverse.mapRect(src);
            // The area is clamped to the bitmap; taking the smallest extent keeps the result
            // square.
            int left = Math.max(0, Math.round(src.left));
            int top = Math.max(0, Math.round(src.top));
            int size = Math.min(Math.round(src.width()),
                    Math.min(mBitmap.getWidth() - left, mBitmap.getHeight() - top));
            if (size <= 0) {
                return null;
            }
            Bitmap out = Bitmap.createBitmap(mBitmap, left, top, size, size);
            if (size > MAX_OUTPUT) {
                out = Bitmap.createScaledBitmap(out, MAX_OUTPUT, MAX_OUTPUT, true);
            }
            return out;
        }
    }
}
