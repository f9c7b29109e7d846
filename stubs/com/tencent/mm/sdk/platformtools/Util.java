// Stand-in for the WeChat SDK (com.tencent.mm.sdk.platformtools): small helpers.
package com.tencent.mm.sdk.platformtools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Util {

    /** The bitmap as PNG bytes; recycles the bitmap afterwards when asked. */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if ( needRecycle ) {
            bmp.recycle();
        }
        return out.toByteArray();
    }

    public static List<String> stringsToList(String[] src) {
        if ( src == null || src.length == 0 ) {
            return null;
        }
        return new ArrayList<>(Arrays.asList(src));
    }
}
