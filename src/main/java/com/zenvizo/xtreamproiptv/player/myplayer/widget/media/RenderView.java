package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A view the player draws into. Aspect-ratio modes: 0 fit parent, 1 fill parent, 2 wrap content,
 * 3 match parent, 4 16:9 and 5 4:3 (both fitted into the parent).
 */
public interface RenderView {
    View getView();

    /** True when playback should wait until the surface has the video's pixel size. */
    boolean shouldWaitForResize();

    void setVideoSize(int width, int height);

    void setVideoSampleAspectRatio(int sarNum, int sarDen);

    void setVideoRotation(int degrees);

    void setAspectRatio(int mode);

    void addRenderCallback(RenderCallback callback);

    void removeRenderCallback(RenderCallback callback);

    interface RenderHolder {
        RenderView getRenderView();

        void bindToMediaPlayer(IMediaPlayer mp);
    }

    interface RenderCallback {
        void onSurfaceCreated(RenderHolder holder, int width, int height);

        void onSurfaceChanged(RenderHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(RenderHolder holder);
    }
}
