/*
 * A started service that cannot be bound, with a static slot holding one IMediaPlayer shared
 * across the process.
 */
package com.zenvizo.xtreamproiptv.player.myplayer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/** The running service that holds the player shared between player views. */
public class MediaPlayerService extends Service {
    /**
     * Because the field is static, the player outlives any single view or activity and holds
     * whatever was set last, or null.
     */
    private static IMediaPlayer mediaPlayer;

    public static void start(Context context) {
        context.startService(new Intent(context, MediaPlayerService.class));
    }

    public static IMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public static void setMediaPlayer(IMediaPlayer player) {
        mediaPlayer = player;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes any bind attempt fail, so the service is used only through start().
        return null;
    }
}
