/*
 * Each form shows a short toast; forms without a context use the application instance, so they can
 * be called where no activity is at hand.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/**
 * Short toasts in every form the callers use. The forms without a context use the application's.
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    /**
     * All public forms come through here, so every toast has the same short duration.
     */
    private static void toast(Context context, String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String s) {
        toast(DemoApplication.getInstance(), s);
    }

    public static void show(String s) {
        toast(DemoApplication.getInstance(), s);
    }

    public static void showSuccess(String s) {
        toast(DemoApplication.getInstance(), s);
    }

    public static void showError(String s) {
        toast(DemoApplication.getInstance(), s);
    }

    public static void show(Activity activity, String s) {
        toast(activity, s);
    }
}
