package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.view.View;

/** The view grows a little while it has focus and shrinks back when focus leaves. */
public final class FocusAnimationListener implements View.OnFocusChangeListener {
    private final View view;

    public FocusAnimationListener(View view, Context context) {
        this.view = view;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        float scale = hasFocus ? 1.1f : 1f;
        view.animate().scaleX(scale).scaleY(scale).setDuration(150L).start();
    }
}
