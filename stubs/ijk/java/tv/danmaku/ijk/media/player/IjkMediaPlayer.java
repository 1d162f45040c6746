// Stand-in for the IJK player library (not served by any registry): a plain player over the
// platform's android.media.MediaPlayer. Options are kept in a map, not applied; the sample aspect
// ratio is always 1/1; audio rendering start is reported on the first start after preparing.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int IJK_LOG_DEBUG = 3;
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    /** "RV32" as a little-endian FourCC. */
    public static final int SDL_FCC_RV32 = 0x32335652;
    private static final String[] TYPE_NAMES = {"unknown", "video", "audio", "timedtext", "subtitle", "metadata"};
    private static int logLevel;

    private final MediaPlayer player = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Options by "category:name". */
    private final Map<String, Object> options = new HashMap<>();
    private OnInfoListener infoListener;
    private boolean renderingReported;

    /**
     * The level is only stored in a static field that nothing here reads, whereas IJK passes it to
     * its native logger.
     */
    public static void native_setLogLevel(int level) {
        logLevel = level;
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        player.setDataSource(context, uri, headers);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    @Override
    public void setDataSource(IMediaDataSource source) {
        player.setDataSource(new MediaDataSource() {
            @Override
            public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
                return source.readAt(position, buffer, offset, size);
            }

            @Override
            public long getSize() throws IOException {
                return source.getSize();
            }

            @Override
            public void close() throws IOException {
                source.close();
            }
        });
    }

    @Override
    public void setAudioStreamType(int streamType) {
        player.setAudioStreamType(streamType);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
        if (!renderingReported && infoListener != null) {
            renderingReported = true;
            handler.post(() -> infoListener.onInfo(this, MEDIA_INFO_AUDIO_RENDERING_START, 0));
        }
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void stop() {
        // Stopping an unprepared or failed player is a no-op here, where the platform would throw.
        try {
            player.stop();
        } catch (IllegalStateException e) {
            Log.w("IjkMediaPlayer", "stop: " + e);
        }
    }

    @Override
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        player.reset();
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        player.release();
    }

    @Override
    public void seekTo(long msec) {
        player.seekTo((int) msec);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public int getVideoSarNum() {
        return 1;
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    // Track calls the platform refuses (no media yet, or a track it cannot switch) answer "none"
    // (null, -1) and change nothing.
    @Override
    public ITrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] tracks;
        try {
            tracks = player.getTrackInfo();
        } catch (RuntimeException e) {
            return null;
        }
        ITrackInfo[] result = new ITrackInfo[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            MediaPlayer.TrackInfo track = tracks[i];
            IjkMediaFormat format = new IjkMediaFormat(track.getFormat());
            result[i] = new ITrackInfo() {
                public int getTrackType() {
                    return track.getTrackType();
                }

                public IjkMediaFormat getFormat() {
                    return format;
                }

                public String getLanguage() {
                    return track.getLanguage();
                }

                public String getInfoInline() {
                    int type = track.getTrackType();
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    String name = type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : TYPE_NAMES[0];
                    return mime == null ? name : name + ", " + mime;
                }
            };
        }
        return result;
    }

    /** The index of the selected track of a type, -1 for none. */
    public int getSelectedTrack(int trackType) {
        try {
            return player.getSelectedTrack(trackType);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public void selectTrack(int index) {
        try {
            player.selectTrack(index);
        } catch (RuntimeException e) {
            Log.w("IjkMediaPlayer", "selectTrack " + index + ": " + e);
        }
    }

    public void deselectTrack(int index) {
        try {
            player.deselectTrack(index);
        } catch (RuntimeException e) {
            Log.w("IjkMediaPlayer", "deselectTrack " + index + ": " + e);
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener l) {
        player.setOnPreparedListener(l == null ? null : mp -> l.onPrepared(this));
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener l) {
        player.setOnCompletionListener(l == null ? null : mp -> l.onCompletion(this));
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        player.setOnBufferingUpdateListener(l == null ? null : (mp, percent) -> l.onBufferingUpdate(this, percent));
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        player.setOnSeekCompleteListener(l == null ? null : mp -> l.onSeekComplete(this));
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        player.setOnVideoSizeChangedListener(l == null ? null : (mp, w, h) -> l.onVideoSizeChanged(this, w, h, 1, 1));
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        player.setOnErrorListener(l == null ? null : (mp, what, extra) -> l.onError(this, what, extra));
    }

    @Override
    public void setOnInfoListener(OnInfoListener l) {
        infoListener = l;
        player.setOnInfoListener(l == null ? null : (mp, what, extra) -> l.onInfo(this, what, extra));
    }

    // An empty cue (no text) reaches the listener as null.
    @Override
    public void setOnTimedTextListener(OnTimedTextListener l) {
        player.setOnTimedTextListener(l == null ? null : (mp, t) ->
                l.onTimedText(this, t == null || t.getText() == null ? null : new IjkTimedText(t.getText())));
    }
}
