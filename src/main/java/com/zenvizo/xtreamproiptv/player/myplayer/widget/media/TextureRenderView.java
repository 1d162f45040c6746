/*
 * A TextureView render view that wraps each available SurfaceTexture in a Surface, hands that
 * Surface to the player on bind, and passes texture lifecycle events on to RenderCallbacks.
 * Geometry setters store values on a MeasureHelper and request a new layout. Rotation turns the
 * whole view with setRotation, and onMeasure swaps the box so the turned view fills it. The
 * surface field acts as the created flag: it is set when the texture becomes available and cleared
 * after the destroy callbacks run.
 */
package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/** A TextureView render view; rotation turns the view itself. */
public class TextureRenderView extends TextureView implements RenderView, TextureView.SurfaceTextureListener {
    private final MeasureHelper measure = new MeasureHelper();
    private final List<RenderCallback> callbacks = new ArrayList<>();
    /**
     * Non-null only from onSurfaceTextureAvailable until onSurfaceTextureDestroyed; a bind outside
     * that window passes null to the player.
     */
    private Surface surface;
    private int surfaceWidth, surfaceHeight;
    private final RenderHolder holder = new RenderHolder() {
        public RenderView getRenderView() {
            return TextureRenderView.this;
        }

        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp != null) {
                mp.setSurface(surface);
            }
        }
    };

    public TextureRenderView(Context context) {
        super(context);
        // Without this listener the Surface would never be built and no callback would fire.
        setSurfaceTextureListener(this);
    }

    public View getView() {
        return this;
    }

    public boolean shouldWaitForResize() {
        // No fixed buffer size is set from the video, so playback does not wait for a resize.
        return false;
    }

    public void setVideoSize(int width, int height) {
        measure.videoWidth = width;
        measure.videoHeight = height;
        requestLayout();
    }

    public void setVideoSampleAspectRatio(int sarNum, int sarDen) {
        measure.sarNum = sarNum;
        measure.sarDen = sarDen;
        requestLayout();
    }

    public void setVideoRotation(int degrees) {
        measure.rotation = degrees;
        // Turns the view about its pivot; the stored rotation makes onMeasure swap width and
        // height.
        setRotation(degrees);
        requestLayout();
    }

    public void setAspectRatio(int mode) {
        measure.mode = mode;
        requestLayout();
    }

    public void addRenderCallback(RenderCallback callback) {
        callbacks.add(callback);
        // A callback added after the texture exists gets onSurfaceCreated at once with the last
        // known size.
        if (surface != null) {
            callback.onSurfaceCreated(holder, surfaceWidth, surfaceHeight);
        }
    }

    public void removeRenderCallback(RenderCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A turned view lays out with width and height swapped, so it shows the box once turned.
        int[] box = measure.measure(widthMeasureSpec, heightMeasureSpec);
        // For a box of 1080x608 at rotation 90, the view measures 608x1080 and covers 1080x608
        // once turned; 0 and 180 keep the order, and -90 also swaps because -90 % 180 is -90.
        boolean turned = measure.rotation % 180 != 0;
        setMeasuredDimension(box[turned ? 1 : 0], box[turned ? 0 : 1]);
    }

    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // A new Surface is built for each new texture, so a player bound earlier must be bound
        // again.
        surface = new Surface(texture);
        surfaceWidth = width;
        surfaceHeight = height;
        for (RenderCallback callback : new ArrayList<>(callbacks)) {
            callback.onSurfaceCreated(holder, width, height);
        }
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        for (RenderCallback callback : new ArrayList<>(callbacks)) {
            // TextureView reports no pixel format, so 0 is passed.
            callback.onSurfaceChanged(holder, 0, width, height);
        }
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Callbacks run before the Surface is released, so they can detach the player while it is
        // still valid.
        for (RenderCallback callback : new ArrayList<>(callbacks)) {
            callback.onSurfaceDestroyed(holder);
        }
        surface.release();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    /**
     * No work is needed per frame.
     */
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
