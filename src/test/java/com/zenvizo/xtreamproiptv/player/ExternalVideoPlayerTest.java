/*
 * Tests ExternalVideoPlayerActivity as other apps open it, under Robolectric. A local HttpServer
 * on a free port serves a 60 s silent WAV for .wav paths and an empty WebVTT for .vtt. It serves a
 * live HLS playlist for .m3u8 and plain text for anything else. Tests start the screen with VIEW,
 * SEND or "timeshift" intents and check its title, rejected intents, retry counting, retrying an
 * ended live stream, controls and media keys, lifecycle pause, recreation, and the rebuild after
 * falling behind a live window. Players follow the PlayerTests order of hold, paused and
 * awaitReady.
 */
package com.zenvizo.xtreamproiptv.player;

import static com.zenvizo.xtreamproiptv.player.PlayerTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.shark.black.R;
import com.sun.net.httpserver.HttpServer;

import app.data.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeldAudioTrack.class)
public class ExternalVideoPlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        byte[] clip = wav(60);
        // Counts every .m3u8 request in a test. Only the first response lacks ENDLIST, so the
        // player first sees a live stream that then ends while still flagged live.
        AtomicInteger playlistLoads = new AtomicInteger();
        // Port 0 lets the system pick a free port; base below is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // A .m3u8 is a live playlist of two empty subtitle segments that ends on its first refresh.
            byte[] body = path.endsWith(".wav") ? clip : path.endsWith(".vtt") ? "WEBVTT\n".getBytes()
                    : path.endsWith(".m3u8") ? ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\ns0.vtt\n#EXTINF:2,\ns1.vtt\n"
                    + (playlistLoads.getAndIncrement() > 0 ? "#EXT-X-ENDLIST\n" : "")).getBytes() : "no media here".getBytes();
            // The declared length equals the body size, so clients get a complete, fixed-length
            // response.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges, so every test gets a new server.
        server.stop(0);
    }

    private static ExternalVideoPlayerActivity start(Intent i) {
        hold();
        return paused(Robolectric.buildActivity(ExternalVideoPlayerActivity.class, i).setup().get());
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
    }

    /**
     * Sends both the down and the up event, as a real press does. The key test relies on one pair
     * counting as a single action.
     */
    private static void key(ExternalVideoPlayerActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void sharedOrViewedStreamsPlay() throws Exception {
        ExternalVideoPlayerActivity a = start(view(base + "clip.wav"));
        awaitReady(a);
        String url = base + "clip.wav";
        assertEquals(url.substring(url.indexOf("/") + 1),
                ((TextView) a.findViewById(R.id.exo_title)).getText().toString());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri file = Uri.fromFile(wavFile(tmp.getRoot(), "s.wav", 2));
        awaitReady(start(new Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, file)));
        Intent timeshift = new Intent("timeshift").setType("video/*").putExtra("url", base + "t.wav");
        // Checks that the manifest routes the custom "timeshift" action to this activity; the
        // stream URL travels in the "url" extra.
        assertEquals(ExternalVideoPlayerActivity.class.getName(),
                a.getPackageManager().resolveActivity(timeshift, 0).activityInfo.name);
        awaitReady(start(timeshift));
    }

    @Test
    public void unsupportedIntentsSayFileNotSupportedAndClose() {
        // Rejected cases: VIEW with no data, EDIT, a text SEND, and a video SEND with no stream.
        Intent[] bad = {new Intent(Intent.ACTION_VIEW), new Intent(Intent.ACTION_EDIT).setType("video/*"),
                new Intent(Intent.ACTION_SEND).setType("text/plain"), new Intent(Intent.ACTION_SEND).setType("video/*")};
        for (Intent i : bad) {
            // Reset so each intent is judged only by the toast it caused.
            ShadowToast.reset();
            assertTrue(Robolectric.buildActivity(ExternalVideoPlayerActivity.class, i).setup().get().isFinishing());
            assertEquals("file not supported", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void failingLinkRetriesFiveTimesThenShowsError() {
        // The server answers 200 with plain text, so playback fails. No hold or paused is needed
        // because no audio ever plays.
        ExternalVideoPlayerActivity a = Robolectric.buildActivity(ExternalVideoPlayerActivity.class,
                view(base + "broken.mp4")).setup().get();
        // Each failure shows a toast counting up from "(1/5 )" to "(5/5 )", with that spacing,
        // before the status view shows the playback error message.
        for (int n = 1; n <= 5; n++) {
            String toast = "Playback error (" + n + "/5 )";
            idleUntil(() -> ShadowToast.showedToast(toast));
        }
        idleUntil(() -> a.findViewById(R.id.app_video_status).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.playback_error_message),
                ((TextView) a.findViewById(R.id.app_video_status_text)).getText().toString());
    }

    @Test
    public void endedLiveStreamIsRetried() {
        ExternalVideoPlayerActivity a = Robolectric.buildActivity(ExternalVideoPlayerActivity.class,
                view(base + "live.m3u8")).setup().get();
        // The second playlist load adds ENDLIST, so playback reaches ENDED while the window is
        // still live. Within 3100 ms of looper time, the first retry toast must follow.
        idleUntil(() -> player(a).getPlaybackState() == Player.STATE_ENDED);
        assertTrue(player(a).isCurrentWindowLive());
        idle(3100);
        assertTrue(ShadowToast.showedToast("Playback error (1/5 )"));
    }

    @Test
    public void seekAspectTrackButtonsAndMediaKeys() {
        ExternalVideoPlayerActivity a = start(view(base + "clip.wav"));
        awaitReady(a);
        Player p = player(a);
        long start = p.getCurrentPosition();
        // Three forwards and one rewind net +20 s, and the player reaches start + 20000 once the
        // overlay hides.
        click(a, R.id.exo_ffwdd, 3);
        assertEquals("+30s", ((TextView) a.findViewById(R.id.tv_seek_overlay)).getText().toString());
        click(a, R.id.exo_reww, 1);
        idle(1100);
        assertEquals(View.GONE, a.findViewById(R.id.ll_seek_overlay).getVisibility());
        idleUntil(() -> p.getCurrentPosition() == start + 20000);

        click(a, R.id.btn_aspect_ratio, 2);
        assertEquals("Fixed height", ((TextView) a.findViewById(R.id.app_aspect_ratio_text)).getText().toString());
        // Two clicks from the start give "Fixed height", and the choice is saved as index 2 in
        // AppSettings.Prefs.
        assertEquals(2, AppSettings.Prefs.getResizeModeIndex());

        click(a, R.id.btn_player_tracker, 1);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Audio", chooser.getListView().getAdapter().getItem(0));
        chooser.dismiss();

        // PLAY sets playWhenReady, while PAUSE and STOP both clear it.
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(p.getPlayWhenReady());
        key(a, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(p.getPlayWhenReady());
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY);
        key(a, KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(p.getPlayWhenReady());
    }

    @Test
    public void keyPressActsOnceAndPausedScreenStopsPlayback() {
        hold();
        ActivityController<ExternalVideoPlayerActivity> c =
                Robolectric.buildActivity(ExternalVideoPlayerActivity.class, view(base + "clip.wav")).setup();
        ExternalVideoPlayerActivity a = paused(c.get());
        awaitReady(a);
        Player p = player(a);
        PlayerView v = a.findViewById(R.id.playerView);
        // A one-element array lets the anonymous listener count changes.
        int[] changes = {0};
        p.addListener(new Player.EventListener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                changes[0]++;
            }
        });
        // Presses alternate with the controller hidden and shown. Four presses and exactly four
        // changes prove each down/up pair toggles once in both cases.
        for (boolean playing : new boolean[]{true, false, true, false}) {
            if (playing) v.hideController(); else v.showController();
            key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            assertEquals(playing, p.getPlayWhenReady());
        }
        assertEquals(4, changes[0]);
        v.showController();
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(p.getPlayWhenReady());
        v.showController();
        key(a, KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(p.getPlayWhenReady());

        p.setPlayWhenReady(true);
        v.showController();
        // Pausing the screen must stop playback, and resuming must restore it.
        c.pause();
        assertFalse(p.getPlayWhenReady());
        c.resume();
        assertTrue(p.getPlayWhenReady());
        c.pause().stop().destroy();
    }

    @Test
    public void recreatedPlayerKeepsItsPlaceAndFallingBehindTheLiveWindowRebuilds() {
        hold();
        ActivityController<ExternalVideoPlayerActivity> c =
                Robolectric.buildActivity(ExternalVideoPlayerActivity.class, view(base + "clip.wav")).setup();
        // After recreation at 20000 ms, the new player must report that same position.
        ExternalVideoPlayerActivity a = recreatedAt(c, 20000);
        assertEquals(20000, player(a).getCurrentPosition());

        Player failed = player(a);
        hold();
        ((ExoPlayer) failed).createMessage((type, payload) -> {
            throw ExoPlaybackException.createForSource(new BehindLiveWindowException());
        }).send();
        // Waits until the view holds a new Player instance, meaning the screen rebuilt the player
        // instead of keeping the failed one.
        idleUntil(() -> player(a) != failed);
        awaitReady(a);
        idle(200);
        // The rebuilt player starts again near the beginning, under 1000 ms, not at the old 20000
        // ms position.
        assertTrue(player(a).getCurrentPosition() < 1000);
        // paused also asserts that the rebuilt player was created with playWhenReady set.
        paused(a);
        c.pause().stop().destroy();
    }
}
