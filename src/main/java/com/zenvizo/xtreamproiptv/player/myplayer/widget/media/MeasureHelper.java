package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import android.view.View;

/** The video's size, sample aspect ratio, rotation and aspect-ratio mode, and the size they give. */
final class MeasureHelper {
    int videoWidth, videoHeight, sarNum, sarDen, rotation, mode;

    /**
     * The on-screen box {width, height} for the video within the measure specs. The video's
     * display size is its width scaled by the sample aspect ratio, turned by a rotation of 90 or
     * 270. Fit modes (0, 2, 4, 5) fit that shape inside the box, fill parent (1) covers the box,
     * wrap content (2) first shrinks the box to the display size, match parent (3) takes the box.
     */
    int[] measure(int widthSpec, int heightSpec) {
        float dw = sarNum > 0 && sarDen > 0 ? videoWidth * (float) sarNum / sarDen : videoWidth;
        float dh = videoHeight;
        if (rotation % 180 != 0) {
            float t = dw;
            dw = dh;
            dh = t;
        }
        int w = View.getDefaultSize((int) dw, widthSpec);
        int h = View.getDefaultSize((int) dh, heightSpec);
        if (videoWidth > 0 && videoHeight > 0 && mode != 3) {
            float ratio = mode == 4 ? 16f / 9 : mode == 5 ? 4f / 3 : dw / dh;
            if (mode == 2) {
                w = Math.min(w, (int) dw);
                h = Math.min(h, (int) dh);
            }
            if (w > h * ratio == (mode == 1)) {
                h = (int) (w / ratio);
            } else {
                w = (int) (h * ratio);
            }
        }
        return new int[]{w, h};
    }
}
