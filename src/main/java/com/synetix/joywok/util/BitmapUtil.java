/*
 * Holds integer codes for how an image is cropped or scaled. The value -1 defers to the view's own
 * scale type, and the codes skip 3, so they are not a contiguous range.
 */
package com.synetix.joywok.util;

public class BitmapUtil {
    /**
     * 原图
     */
    public static final int IMAGE_CROP_ORIGINAL = 0;
    /**
     * 单张图
     */
    public static final int IMAGE_CROP_SINGLE = 1;
    /**
     * 裁切为正方形
     */
    public static final int IMAGE_CROP_SQUARE = 2;
    /**
     * 适用于view的scaleType，包括centerCrop|centerInside|fitCenter，
     * 如果你想要使用view的 可用该符号-1。
     */
    public static final int IMAGE_USE_VIEW_SCALE_TYPE = -1;
    /**
     * 自动适应，view靠哪边就靠哪边。
     */
    public static final int IMAGE_CROP_FIT =4;
    /**
     * 按比例缩放
     */
    public static final int IMAGE_CROP_SCALE =5;
}
