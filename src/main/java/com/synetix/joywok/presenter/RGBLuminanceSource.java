package com.synetix.joywok.presenter;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * zxing luminance source read from a Bitmap (QR code in a picture); hands the pixels on to
 * zxing's own RGBLuminanceSource.
 */
public class RGBLuminanceSource extends LuminanceSource {

    private final com.google.zxing.RGBLuminanceSource mSource;

    public RGBLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        mSource = new com.google.zxing.RGBLuminanceSource(w, h, pixels);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return mSource.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return mSource.getMatrix();
    }
}
