package com.zenvizo.xtreamproiptv.player.myplayer.widget.media;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/** Track choice on an IJK player by absolute track index; other or no players have none. */
public final class TrackSelector {
    private TrackSelector() {
    }

    /** The selected track of a type (1 video, 2 audio, 3 timed text), -1 for none. */
    public static int getSelectedTrack(IMediaPlayer mp, int trackType) {
        return mp instanceof IjkMediaPlayer ? ((IjkMediaPlayer) mp).getSelectedTrack(trackType) : -1;
    }

    public static void selectTrack(IMediaPlayer mp, int index) {
        if (mp instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer) mp).selectTrack(index);
        }
    }

    public static void deselectTrack(IMediaPlayer mp, int index) {
        if (mp instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer) mp).deselectTrack(index);
        }
    }
}
