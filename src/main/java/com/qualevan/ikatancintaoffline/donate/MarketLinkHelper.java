package com.qualevan.ikatancintaoffline.donate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Store links: which store this build is made for, and opening a link with its web fallback.
 */
public class MarketLinkHelper {
    /**
     * This build is made for Google Play.
     */
    static boolean amazonBuild = false;
    static boolean customStoreBuild = false;

    private static final Pattern APP_ID = Pattern.compile("(?:^|[?&])id=([^&]*)");

    public static boolean isAmazonBuild() {
        return amazonBuild;
    }

    public static boolean isCustomStoreBuild() {
        return customStoreBuild;
    }

    /**
     * The value of the link's id parameter, "" when it has none.
     */
    public static String extractAppId(String link) {
        Matcher matcher = APP_ID.matcher(link);
        return matcher.find() ? matcher.group(1) : "";
    }

    public static String getCustomStoreLink(Context context, String link) {
        String appId = extractAppId(link);
        return appId.length() > 0 ? "appmarket://details?id=" + appId : null;
    }

    /**
     * Opens uri, or webUrl when no activity takes uri.
     */
    public static void openLink(Context context, String uri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
