package com.synetix.joywok.util;

import android.graphics.Bitmap;

/**
 * Blur for avatar backgrounds: three passes of a horizontal and vertical box blur, which comes
 * close to a gaussian blur.
 */
public class FastBlurUtil {

    /**
     * @param canReuseInBitmap when true the result is written into the given (mutable) bitmap
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        if ( sentBitmap == null ) {
            return null;
        }
        Bitmap bitmap;
        if ( canReuseInBitmap && sentBitmap.isMutable() ) {
            bitmap = sentBitmap;
        } else {
            Bitmap.Config config = sentBitmap.getConfig() != null ? sentBitmap.getConfig() : Bitmap.Config.ARGB_8888;
            bitmap = sentBitmap.copy(config, true);
        }
        if ( radius < 1 || bitmap == null ) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for ( int pass = 0; pass < 3; pass++ ) {
            boxBlur(pix, tmp, w, h, radius, true);
            boxBlur(tmp, pix, w, h, radius, false);
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // one box pass along rows (horizontal) or columns, from src into dst
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for ( int line = 0; line < lines; line++ ) {
            long sa = 0, sr = 0, sg = 0, sb = 0;
            int count = 0;
            // window [i - r, i + r], clamped to the line
            for ( int k = 0; k <= Math.min(r, len - 1); k++ ) {
                int p = src[index(line, k, w, horizontal)];
                sa += (p >>> 24); sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff;
                count++;
            }
            for ( int i = 0; i < len; i++ ) {
                dst[index(line, i, w, horizontal)] = ((int) (sa / count) << 24) | ((int) (sr / count) << 16)
                        | ((int) (sg / count) << 8) | (int) (sb / count);
                int out = i - r;
                if ( out >= 0 ) {
                    int p = src[index(line, out, w, horizontal)];
                    sa -= (p >>> 24); sr -= (p >> 16) & 0xff; sg -= (p >> 8) & 0xff; sb -= p & 0xff;
                    count--;
                }
                int in = i + r + 1;
                if ( in < len ) {
                    int p = src[index(line, in, w, horizontal)];
                    sa += (p >>> 24); sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff;
                    count++;
                }
            }
        }
    }

    private static int index(int line, int pos, int w, boolean horizontal) {
        return horizontal ? line * w + pos : pos * w + line;
    }
}
