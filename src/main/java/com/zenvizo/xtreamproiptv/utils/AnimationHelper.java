/*
 * Builds a 400 ms horizontal shake that CycleInterpolator(4) swings back and forth four times.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/** The short sideways shake that marks a field in error. */
public final class AnimationHelper {
    private AnimationHelper() {
    }

    public static Animation createAnimation(Context context) {
        // 8 dp in pixels; at density 2 the offset is 16 px.
        float dx = 8f * context.getResources().getDisplayMetrics().density;
        Animation shake = new TranslateAnimation(0f, dx, 0f, 0f);
        shake.setDuration(400L);
        shake.setInterpolator(new CycleInterpolator(4f));
        return shake;
    }
}
