/*
 * Small device and text helpers: TV detection by UI mode, tablet detection by screen size bucket,
 * HTML parsing across API levels, and formatting of the stored account expiry.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static app.data.SessionStore.sessionStore;

public final class AppUtils {
    private AppUtils() {
    }

    public static boolean isTvDevice(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isTablet(Context context) {
        // Masking isolates the size bucket, so large and xlarge screens both count as tablets.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Spanned fromHtml(String html) {
        // From Android N, fromHtml takes flags; the legacy mode keeps the older one-argument
        // parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * The account expiry the stored login holds (SessionStore: epoch seconds, as text),
     * as yyyy-MM-dd in local time; null when none is stored.
     */
    public static String getExpiryDate(Context context) {
        String seconds = sessionStore.getExpiryDate();
        if (seconds == null || seconds.isEmpty()) {
            return null;
        }
        // Seconds times 1000 gives milliseconds. Text that is not a number throws
        // NumberFormatException. Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(Long.parseLong(seconds) * 1000L));
    }
}
