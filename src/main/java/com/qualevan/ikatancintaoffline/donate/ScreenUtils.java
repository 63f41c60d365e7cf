package com.qualevan.ikatancintaoffline.donate;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * A tablet: the smallest screen width is 600 dp or more.
     */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The smallest screen width, in pixels.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
