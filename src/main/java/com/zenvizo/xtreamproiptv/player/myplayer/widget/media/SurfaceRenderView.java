/*
 * A SurfaceView render view that sizes itself through a MeasureHelper and passes its SurfaceHolder
 * lifecycle on to registered RenderCallbacks. Each setter stores video size, sample aspect ratio,
 * rotation or aspect mode on the helper and calls requestLayout, so onMeasure recomputes the box.
 * Only setVideoSize also fixes the surface buffer to the video's pixels. A callback added while
 * the surface exists is told onSurfaceCreated at once. The holder binds a player by handing it
 * this view's SurfaceHolder.
 */
package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A SurfaceView render view. Its surface is sized to the video's pixels, so playback waits for
 * that resize; a rotation only turns the measured shape (the decoder turns the picture).
 */
public class SurfaceRenderView extends SurfaceView implements RenderView, SurfaceHolder.Callback {
    /**
     * Holds the video geometry and mode; its measure() returns the chosen width in [0] and height
     * in [1].
     */
    private final MeasureHelper measure = new MeasureHelper();
    private final List<RenderCallback> callbacks = new ArrayList<>();
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; addRenderCallback checks it to decide
     * whether a late callback gets onSurfaceCreated immediately.
     */
    private boolean created;
    /**
     * Last size from surfaceChanged; both stay 0 until the first change and keep their values
     * after the surface is destroyed.
     */
    private int surfaceWidth, surfaceHeight;
    private final RenderHolder holder = new RenderHolder() {
        public RenderView getRenderView() {
            return SurfaceRenderView.this;
        }

        public void bindToMediaPlayer(IMediaPlayer mp) {
            // A null player is ignored rather than bound.
            if (mp != null) {
                mp.setDisplay(getHolder());
            }
        }
    };

    public SurfaceRenderView(Context context) {
        super(context);
        // Without this registration no surface event would reach the callbacks.
        getHolder().addCallback(this);
    }

    public RenderHolder getSurfaceHolder() {
        return holder;
    }

    public View getView() {
        return this;
    }

    public boolean shouldWaitForResize() {
        return true;
    }

    public void setVideoSize(int width, int height) {
        measure.videoWidth = width;
        measure.videoHeight = height;
        // Fixes the buffer to the video's pixel size; the view's on-screen size still comes from
        // onMeasure, for example a 1280x720 buffer shown in a 1920x1080 box.
        getHolder().setFixedSize(width, height);
        requestLayout();
    }

    public void setVideoSampleAspectRatio(int sarNum, int sarDen) {
        measure.sarNum = sarNum;
        measure.sarDen = sarDen;
        requestLayout();
    }

    public void setVideoRotation(int degrees) {
        measure.rotation = degrees;
        requestLayout();
    }

    public void setAspectRatio(int mode) {
        measure.mode = mode;
        requestLayout();
    }

    public void addRenderCallback(RenderCallback callback) {
        callbacks.add(callback);
        // A callback added after creation but before any surfaceChanged is given 0x0.
        if (created) {
            callback.onSurfaceCreated(holder, surfaceWidth, surfaceHeight);
        }
    }

    public void removeRenderCallback(RenderCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] box = measure.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(box[0], box[1]);
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        created = true;
        // Iterates over a copy so a callback can add or remove callbacks during dispatch without a
        // ConcurrentModificationException.
        for (RenderCallback callback : new ArrayList<>(callbacks)) {
            // Size is reported as 0x0 here; the real size arrives through surfaceChanged.
            callback.onSurfaceCreated(holder, 0, 0);
        }
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        for (RenderCallback callback : new ArrayList<>(callbacks)) {
            callback.onSurfaceChanged(holder, format, width, height);
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared before dispatch, so a callback registered during destruction is not told the
        // surface exists.
        created = false;
        for (RenderCallback callback : new ArrayList<>(callbacks)) {
            callback.onSurfaceDestroyed(holder);
        }
    }
}
