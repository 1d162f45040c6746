package com.zenvizo.xtreamproiptv.player;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioTrack;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.shark.black.R;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Shared by the player tests: a silent WAV and a bounded run of the looper. */
public final class PlayerTests {
    public static byte[] wav(int seconds) {
        int rate = 8000, n = rate * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n);
        return b.array();
    }

    public static File wavFile(File dir, String name, int seconds) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), wav(seconds));
        return f;
    }

    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) ShadowLooper.idleMainLooper(50, MILLISECONDS);
    }

    /** Loading runs on real threads, so each step also leaves them a little real time. */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(done.getAsBoolean());
    }

    public static Player player(Activity a) {
        return ((PlayerView) a.findViewById(R.id.playerView)).getPlayer();
    }

    /**
     * Robolectric's AudioTrack takes a whole clip at once, so a playing clip can run to its end while
     * the activity is still being set up. Tests hold the audio before a player starts; paused()
     * pauses it and lets the audio go on the playback thread, once the pause has reached it.
     * It also counts every frame written as played, even while paused, so a paused player could hand
     * over its whole buffer and, with loading stopped at the player's 50 s buffer limit, starve in
     * BUFFERING. A track that is not playing therefore takes no audio.
     */
    @Implements(AudioTrack.class)
    public static class HeldAudioTrack extends ShadowAudioTrack {
        static volatile boolean held;
        @RealObject private AudioTrack track;

        private boolean takesNoAudio() {
            return held || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING;
        }

        @Implementation
        protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
            return takesNoAudio() ? 0 : super.native_write_native_bytes(data, position, size, format, blocking);
        }

        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            return takesNoAudio() ? 0 : super.native_write_byte(data, offset, size, format, blocking);
        }
    }

    public static void hold() {
        HeldAudioTrack.held = true;
    }

    public static <T extends Activity> T paused(T a) {
        assertTrue(player(a).getPlayWhenReady());
        player(a).setPlayWhenReady(false);
        ((ExoPlayer) player(a)).createMessage((type, payload) -> HeldAudioTrack.held = false).send();
        return a;
    }

    /** Seeks the started screen's player to ms, recreates the screen as a rotation does, and returns it ready. */
    public static <T extends Activity> T recreatedAt(ActivityController<T> c, long ms) {
        awaitReady(paused(c.get()));
        player(c.get()).seekTo(ms);
        idle(200);
        hold();
        c.recreate();
        T a = paused(c.get());
        awaitReady(a);
        idle(200);
        return a;
    }

    public static void awaitReady(Activity a) {
        idleUntil(() -> player(a) != null && player(a).getPlaybackState() == Player.STATE_READY);
    }

    public static void click(Activity a, int id, int times) {
        for (int i = 0; i < times; i++) a.findViewById(id).performClick();
    }
}
