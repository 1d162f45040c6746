/*
 * Tests the local media list and its file player under Robolectric. The nested provider is
 * registered under the "media" authority and answers video queries with rows that setUp builds
 * from three silent 60 s WAV files. MainActivity lists these rows, and tapping one records the
 * intent it would start. The tests build FilePlayerActivity from that intent and check playlist
 * wrap, lifecycle pause, position kept across recreation, the saved-position prompt, seek and
 * aspect controls, and rejected extras. Each player follows the PlayerTests order: hold before it
 * is built, paused once it exists, then awaitReady.
 */
package com.zenvizo.xtreamproiptv.ndplayer;

import static com.zenvizo.xtreamproiptv.player.PlayerTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.shark.black.R;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;
import com.zenvizo.xtreamproiptv.ndplayer.player.FilePlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import media.player.app.feature.storage.DatabaseHelper;
import media.player.app.feature.util.singleton.AudioFilesSingleton;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeldAudioTrack.class)
public class LocalMediaTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Static because Robolectric, not the test, creates the provider instance. Each row is {id,
     * title, path}, and the list is cleared and refilled in every setUp.
     */
    static final List<Object[]> VIDEOS = new ArrayList<>();

    /** The device's media store: three videos, no audio. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // MatrixCursor.addRow throws when a row's length differs from the column count, so
            // queries must ask for exactly three columns in id, title, path order.
            MatrixCursor c = new MatrixCursor(p);
            // Only URIs whose path contains "video" get rows. Any other query, such as one for
            // audio, gets an empty cursor with the requested columns.
            if (u.getPath().contains("video")) VIDEOS.forEach(c::addRow);
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private MainActivity list;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        VIDEOS.clear();
        String[] titles = {"Alpha", "Beta", "Gamma"};
        for (int i = 0; i < 3; i++) {
            String path = wavFile(tmp.getRoot(), i + ".wav", 60).getPath();
            // Registers a 60000 ms duration with no preparation delay for each path, matching the
            // 60 s clip, so the MediaPlayer shadow can prepare these files.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
            // Ids start at 1, so Alpha is "1" and Beta is "2". These are the keys later checked in
            // DatabaseHelper.
            VIDEOS.add(new Object[]{String.valueOf(i + 1), titles[i], path});
        }
        Robolectric.setupContentProvider(Media.class, "media");
        list = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * The click only records the intent the list would start; no activity runs until a test builds
     * one from it.
     */
    private Intent tap(int position) {
        ListView lv = list.findViewById(android.R.id.list);
        lv.performItemClick(null, position, position);
        return shadowOf(list).getNextStartedActivity();
    }

    private static String title(FilePlayerActivity a) {
        return ((TextView) a.findViewById(R.id.exo_title)).getText().toString();
    }

    /**
     * hold keeps the 60 s clip from playing through while setup() runs; paused then stops the
     * player and releases the audio.
     */
    private static FilePlayerActivity open(Intent i) {
        hold();
        return paused(Robolectric.buildActivity(FilePlayerActivity.class, i).setup().get());
    }

    @Test
    public void tappedFilePlaysAndNextPreviousWrap() {
        List<ShadowMediaPlayer> sizeProbes = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from here on.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> sizeProbes.add(shadow));
        ListView lv = list.findViewById(android.R.id.list);
        assertEquals(3, lv.getCount());
        assertEquals("Alpha", lv.getItemAtPosition(0));
        FilePlayerActivity p = open(tap(1));
        awaitReady(p);
        assertEquals("Beta", title(p));
        assertEquals(View.GONE, p.findViewById(R.id.progressBar).getVisibility());
        // Next wraps from the last item to the first (Beta, Gamma, Alpha), and previous from Alpha
        // wraps back to Gamma.
        click(p, R.id.exo_nextt, 1);
        assertEquals("Gamma", title(p));
        click(p, R.id.exo_nextt, 1);
        assertEquals("Alpha", title(p));
        click(p, R.id.exo_prevv, 1);
        assertEquals("Gamma", title(p));
        // Four items were shown (Beta, Gamma, Alpha, Gamma) and four players were created. Each
        // one must end in END, the state release() leaves it in.
        assertEquals(4, sizeProbes.size());
        sizeProbes.forEach(probe -> assertEquals(ShadowMediaPlayer.State.END, probe.getState()));
    }

    @Test
    public void pausedScreenPausesTheVideoAndResumesIt() {
        hold();
        ActivityController<FilePlayerActivity> c = Robolectric.buildActivity(FilePlayerActivity.class, tap(1)).setup();
        FilePlayerActivity b = paused(c.get());
        awaitReady(b);
        player(b).setPlayWhenReady(true);
        ((PlayerView) b.findViewById(R.id.playerView)).showController();
        c.pause();
        assertFalse(player(b).getPlayWhenReady());
        c.resume();
        assertTrue(player(b).getPlayWhenReady());
        c.pause().stop().destroy();
    }

    @Test
    public void recreatedAudioPlayerKeepsItsPlace() throws Exception {
        // An audio model is put straight into AudioFilesSingleton and passed under the "model"
        // extra rather than reached through the list.
        FileModel song = new FileModel("9", "type_audio", "Song", wavFile(tmp.getRoot(), "song.wav", 60).getPath());
        AudioFilesSingleton.getInstance().getFileList().add(song);
        hold();
        ActivityController<FilePlayerActivity> c = Robolectric.buildActivity(FilePlayerActivity.class,
                new Intent(list, FilePlayerActivity.class).putExtra("model", song)).setup();
        // recreatedAt seeks to 20000 ms and recreates the screen as a rotation would. The new
        // player must start at that same position.
        assertEquals(20000, player(recreatedAt(c, 20000)).getCurrentPosition());
        c.pause().stop().destroy();
    }

    @Test
    public void leftVideoOffersResumeAndIsForgottenAtItsEnd() {
        Intent alpha = tap(0);
        hold();
        ActivityController<FilePlayerActivity> c = Robolectric.buildActivity(FilePlayerActivity.class, alpha).setup();
        paused(c.get());
        awaitReady(c.get());
        player(c.get()).seekTo(12000);
        idle(200);
        // Leaving the screen at 12000 ms must store that position under Alpha's id "1".
        c.pause().stop().destroy();
        DatabaseHelper db = new DatabaseHelper(list);
        assertEquals(12000, db.getPosition("1"));

        FilePlayerActivity p = Robolectric.buildActivity(FilePlayerActivity.class, alpha).setup().get();
        // Reopening Alpha now shows a choice dialog. Item 2 finishes the screen, and item 1
        // (asserted below as "Resume") continues from the stored position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(p.isFinishing());

        c = Robolectric.buildActivity(FilePlayerActivity.class, alpha).setup();
        FilePlayerActivity a = c.get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Resume", d.getListView().getAdapter().getItem(1));
        hold();
        shadowOf(d).clickOnItem(1);
        paused(a);
        awaitReady(a);
        // Choosing Resume must seek the fresh player to the stored 12000 ms.
        idleUntil(() -> player(a).getCurrentPosition() == 12000);
        player(a).setPlayWhenReady(true);
        // Once Alpha plays to its end, its saved entry is removed and the playlist moves on to
        // another title.
        idleUntil(() -> !db.containsItem("1"));
        assertNotEquals("Alpha", title(a));
        c.pause().stop().destroy(); // the playlist would otherwise go on playing into the next tests
    }

    @Test
    public void videoNeverStoredAndPlayedToItsEndIsNotStored() {
        hold();
        ActivityController<FilePlayerActivity> c = Robolectric.buildActivity(FilePlayerActivity.class, tap(1)).setup();
        FilePlayerActivity b = paused(c.get());
        awaitReady(b);
        // Seeks to 59000 of 60000 ms so only a second remains. A video that ends without ever
        // being stored must leave no entry for id "2".
        player(b).seekTo(59000);
        player(b).setPlayWhenReady(true);
        idleUntil(() -> !title(b).equals("Beta"));
        assertFalse(new DatabaseHelper(list).containsItem("2"));
        c.pause().stop().destroy();
    }

    @Test
    public void seekAspectRatioAndTrackButtons() {
        FilePlayerActivity p = open(tap(1));
        awaitReady(p);
        long start = player(p).getCurrentPosition();
        // Each press adds 10 s to the overlay: three forwards read "+30s", and two rewinds then
        // bring it to "+10s". After the overlay hides, the player ends up only the net 10000 ms
        // ahead.
        click(p, R.id.exo_ffwdd, 3);
        assertEquals("+30s", ((TextView) p.findViewById(R.id.tv_seek_overlay)).getText().toString());
        click(p, R.id.exo_reww, 2);
        assertEquals("+10s", ((TextView) p.findViewById(R.id.tv_seek_overlay)).getText().toString());
        idle(1100);
        assertEquals(View.GONE, p.findViewById(R.id.ll_seek_overlay).getVisibility());
        idleUntil(() -> player(p).getCurrentPosition() == start + 10000);

        TextView label = p.findViewById(R.id.app_aspect_ratio_text);
        click(p, R.id.btn_aspect_ratio, 1);
        assertEquals("Fixed width", label.getText().toString());
        // Resize mode 1 is the player view's fixed-width mode. Five clicks from the start bring
        // the label back to "Fit", so the modes cycle.
        assertEquals(1, ((PlayerView) p.findViewById(R.id.playerView)).getResizeMode());
        click(p, R.id.btn_aspect_ratio, 4);
        assertEquals("Fit", label.getText().toString());
        click(p, R.id.btn_aspect_ratio, 2);
        FilePlayerActivity q = open(tap(2));
        // On the new screen q, one click reads "Fill" rather than "Fixed width", which shows the
        // mode reached on p carries over to the next screen.
        click(q, R.id.btn_aspect_ratio, 1);
        assertEquals("Fill", ((TextView) q.findViewById(R.id.app_aspect_ratio_text)).getText().toString());

        click(p, R.id.btn_player_tracker, 1);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Audio", chooser.getListView().getAdapter().getItem(0));
        shadowOf(chooser).clickOnItem(0);
        // After choosing "Audio", the latest dialog must be a different one from the chooser.
        assertNotSame(chooser, ShadowDialog.getLatestDialog());
    }

    @Test
    public void badAbrOrDrmExtraShowsErrorAndCloses() {
        // An unknown "abr_algorithm" value must finish the screen with a toast. Likewise, an
        // unknown "drm_scheme" must finish it with the unsupported-DRM toast.
        Intent bad = tap(0).putExtra("abr_algorithm", "fastest");
        assertTrue(Robolectric.buildActivity(FilePlayerActivity.class, bad).setup().get().isFinishing());
        assertTrue(ShadowToast.showedToast("Unrecognized ABR algorithm"));
        bad = tap(0).putExtra("drm_scheme", "nodrm");
        assertTrue(Robolectric.buildActivity(FilePlayerActivity.class, bad).setup().get().isFinishing());
        assertTrue(ShadowToast.showedToast("This device does not support the required DRM scheme"));
    }
}
