/*
 * Drives VodPlayerActivity under Robolectric and checks what a viewer sees: controls, subtitles,
 * seeking, play and pause by button and media key, retry toasts after errors, the aspect-ratio
 * cycle, the track dialog, and volume and brightness drags. The DeviceMedia shadow replaces every
 * MediaPlayer created in a test and keeps the latest one in the static media field, so a test can
 * fire its listeners and read its track selection. Each test opens the screen through open(),
 * which also hands the player a surface. It then advances the main looper with idle() so timers,
 * preparation and playback move on.
 */
package com.zenvizo.xtreamproiptv.player.myplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shark.black.R;
import com.zenvizo.xtreamproiptv.player.myplayer.widget.media.IJKPlayerVOD;
import com.zenvizo.xtreamproiptv.player.myplayer.widget.media.TextureRenderView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.data.AppSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VodPlayerActivityTest.DeviceMedia.class)
public class VodPlayerActivityTest {
    private static final String URL = "file:///sdcard/movie.mp4";
    /**
     * Set by each DeviceMedia constructor, so it holds the most recently created player; after a
     * reopen it points at the new player, whose track selection starts over.
     */
    private static DeviceMedia media;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<VodPlayerActivity> screen;
    private VodPlayerActivity activity;
    private IJKPlayerVOD video;

    /** A 640x360 file with one video, two audio and one timed-text track, as a device would decode it. */
    @Implements(MediaPlayer.class)
    public static class DeviceMedia extends ShadowMediaPlayer {
        /**
         * Selected track index per platform track type (0 unknown, 1 video, 2 audio, 3 timed
         * text), defaulting to track 0 for video, 1 for English audio and 3 for English text; a
         * type above 3 throws ArrayIndexOutOfBoundsException, which
         * IjkMediaPlayer.getSelectedTrack reports as -1.
         */
        final int[] selected = {-1, 0, 1, 3};
        @RealObject
        MediaPlayer real;

        @Implementation
        protected void __constructor__() {
            super.__constructor__();
            // Runs for each new MediaPlayer, so tests reach the shadow without a handle on the
            // player.
            media = this;
        }

        @Implementation
        protected int getVideoWidth() {
            return 640;
        }

        @Implementation
        protected int getVideoHeight() {
            return 360;
        }

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            // Indices 0 video, 1 and 2 audio (eng, fra), 3 timed text; the assertions on selected
            // refer to these indices.
            return new MediaPlayer.TrackInfo[]{track(1, "und"), track(2, "eng"), track(2, "fra"), track(3, "eng")};
        }

        @Implementation
        protected int getSelectedTrack(int type) {
            return selected[type];
        }

        @Implementation
        protected void selectTrack(int index) {
            // Looks up the track's type and records the index as that type's selection, so
            // selecting index 2 sets selected[2] = 2.
            selected[getTrackInfo()[index].getTrackType()] = index;
        }

        @Implementation
        protected void deselectTrack(int index) {
            // Clears the whole type's selection, so deselecting track 3 leaves selected[3] = -1.
            selected[getTrackInfo()[index].getTrackType()] = -1;
        }

        private static MediaPlayer.TrackInfo track(int type, String language) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_LANGUAGE, language);
            // The (type, format) constructor of TrackInfo is not public API, so it is called by
            // reflection; the language comes from KEY_LANGUAGE in the format.
            return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
        }
    }

    /** Starts the player on the file and hands it the surface the screen would give. */
    private void open() {
        open(URL);
    }

    private void open(String url) {
        // setup() takes the activity through create, start and resume; the ACTION_VIEW data
        // carries the address to play.
        screen = Robolectric.buildActivity(VodPlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        activity = screen.get();
        video = activity.findViewById(R.id.video_view);
        // Robolectric never creates a real surface, so the render view's listener is called by
        // hand with a 640x360 texture, the size DeviceMedia reports.
        render().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
    }

    private void addMedia(int durationMs) {
        // Registers a file of the given length at URL with a preparation delay of 0, so it
        // finishes preparing on the next idle(0).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private TextureRenderView render() {
        // Relies on the TextureRenderView being the video view's first child; anything else there
        // fails the cast.
        return (TextureRenderView) video.getChildAt(0);
    }

    private static void idle(long ms) {
        // Advances the paused main looper clock by ms and runs each task that falls due, which is
        // how player timers, toasts and playback progress move on.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private MediaController controller() {
        // IJKPlayerVOD keeps its MediaController in a private field, read here by reflection.
        return ReflectionHelpers.getField(video, "mediaController");
    }

    /** Lays the screen out; the time, the decoder label and the seek bar overlap none of the shown buttons. */
    private void assertClearOfButtons() {
        // A short idle lets the pending layout pass run before bounds are read.
        idle(10);
        for (int button : new int[]{R.id.exo_play, R.id.exo_pause, R.id.exo_tracks, R.id.exo_aspect}) {
            for (int view : new int[]{R.id.app_video_time, R.id.exo_decoder_sw, R.id.exo_decoder_hw, R.id.app_video_seekBar}) {
                // Hidden views are skipped, so only buttons and labels shown together can clash;
                // the failure message names the overlapping view.
                if (shown(button) && shown(view)) {
                    assertFalse(activity.getResources().getResourceEntryName(view), Rect.intersects(bounds(button), bounds(view)));
                }
            }
        }
    }

    private Rect bounds(int id) {
        View v = activity.findViewById(id);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates, so views with different parents are compared on one plane.
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    @Test
    public void playsWithControlsSubtitlesSeekPlayPauseKeysAndClosesAtTheEnd() {
        addMedia(60000);
        open();
        // Loading shows until the zero-delay preparation runs on idle(0).
        assertTrue(shown(R.id.app_video_loading));
        idle(0);
        assertFalse(shown(R.id.app_video_loading));
        assertTrue(shown(R.id.controls) && shown(R.id.exo_pause) && !shown(R.id.exo_play));
        assertClearOfButtons();
        // The listener IjkMediaPlayer installed on the platform player, read from its private
        // field so a cue can be delivered without real timed-text decoding.
        MediaPlayer.OnTimedTextListener cue = ReflectionHelpers.getField(media.real, "mOnTimedTextListener");
        // The cue carries {\i1} and {\i0} brace tags, which the subtitle view must strip to leave
        // Hello.
        cue.onTimedText(media.real, new TimedText("{\\i1}Hello{\\i0}", null));
        assertEquals("Hello", video.subtitleView.getText().toString());
        assertEquals(View.VISIBLE, video.subtitleView.getVisibility());
        // IjkMediaPlayer passes an empty cue on as null, and that must hide the view.
        cue.onTimedText(media.real, null);
        assertEquals(View.GONE, video.subtitleView.getVisibility());
        idle(2000);
        // After 2 s of a 60 s file the clock reads 00:01 or 00:02, depending on where the timer
        // tick falls.
        assertTrue(text(R.id.app_video_time), text(R.id.app_video_time).matches("00:0[12]/01:00"));
        SeekBar bar = activity.findViewById(R.id.app_video_seekBar);
        assertTrue(bar.getProgress() > 0);

        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // 500 lands at 30 s of the 60 s file, which puts the bar on a scale of 1000 (500/1000 × 60
        // s); after 1.1 s more of playback the clock reads 00:30 or 00:31.
        bar.setProgress(500);
        drag.onStopTrackingTouch(bar);
        idle(1100);
        assertTrue(text(R.id.app_video_time), text(R.id.app_video_time).matches("00:3[01]/01:00"));

        click(R.id.exo_pause);
        idle(400);
        assertFalse(video.isPlaying());
        assertTrue(shown(R.id.exo_play) && !shown(R.id.exo_pause));
        assertClearOfButtons();
        click(R.id.exo_play);
        idle(400);
        assertTrue(video.isPlaying());
        assertTrue(shown(R.id.exo_pause) && !shown(R.id.exo_play));

        // The media key toggles at once, with no idle; pausing also shows the MediaController and
        // resuming hides it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(video.isPlaying());
        assertTrue(controller().isShowing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(video.isPlaying());
        assertFalse(controller().isShowing());

        // Pausing the activity must pause playback.
        screen.pause();
        assertFalse(video.isPlaying());
        screen.resume();
        click(R.id.exo_play);
        // Playback stands a little over 30 s in, so 30 s more runs past the 60 s end and
        // completion closes the screen.
        idle(30000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileUriPlaysWithTheHardwareDecoder() throws IOException {
        // A file URI does not match URL, so a provider answers every data source with a 60 s file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // commit() writes the decoder choice synchronously, before the activity reads its
        // settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("hardware_decoder", true).commit();
        open(Uri.fromFile(tmp.newFile("movie.mp4")).toString());
        idle(3000);
        assertTrue(video.isPlaying());
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(shown(R.id.exo_decoder_hw));
        assertClearOfButtons();
    }

    @Test
    public void openErrorRetriesFiveTimesThenShowsSmallProblem() {
        // setDataSource throws IOException for URL on every attempt.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreachable"));
        open();
        // The first retry toast appears at 3 s: none at 2.9 s, one at 3.0 s.
        idle(2900);
        assertEquals(0, ShadowToast.shownToastCount());
        idle(100);
        assertEquals("Playback error (1/5)", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(R.id.app_video_status));
        // At 15.1 s the fifth toast has shown, consistent with one attempt every 3 s (3, 6, 9, 12,
        // 15).
        idle(12100);
        assertEquals("Playback error (5/5)", ShadowToast.getTextOfLatestToast());
        // No sixth toast follows; the screen swaps the video for the small_problem status.
        idle(3000);
        assertEquals(5, ShadowToast.shownToastCount());
        assertTrue(shown(R.id.app_video_status) && !shown(R.id.video_view));
        assertEquals(activity.getString(R.string.small_problem), text(R.id.app_video_status_text));
    }

    @Test
    public void errorWhileTheControlsShowIsStillRetried() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The error fires 5 s into playback, while the controls are still up.
        info.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), info);
        open();
        idle(0);
        assertTrue(shown(R.id.controls));
        // By 7.1 s the controls have hidden on their own.
        idle(7100);
        assertFalse(shown(R.id.controls));
        idle(1000);
        // At 8.1 s the retry toast has come, 3 s after the 5 s error, so the error raised under
        // the controls was not dropped.
        assertEquals("Playback error (1/5)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioCyclesSizesTheVideoAndCarriesOver() {
        addMedia(60000);
        open();
        idle(0);
        String[] labels = {"Fill parent", "Wrap content", "Match parent", "16:9", "4:3", "Fit parent"};
        // Width/height expected after click i; 0 means no fixed ratio, which is checked by size
        // instead. The 640x360 file is 16:9, hence that ratio for Wrap content and Fit parent.
        float[] ratios = {0, 16 / 9f, 0, 16 / 9f, 4 / 3f, 16 / 9f};
        for (int i = 0; i < labels.length; i++) {
            click(R.id.exo_aspect);
            idle(10);
            assertEquals(labels[i], text(R.id.app_aspect_ratio_text));
            assertTrue(shown(R.id.ll_aspect_ratio));
            // The stored index is one ahead of the shown label and wraps to 0 on the sixth click,
            // so index 0 is Fit parent.
            assertEquals((i + 1) % 6, AppSettings.Prefs.getAspectRatioIndex());
            View r = render();
            if (ratios[i] > 0) {
                // The 0.02 tolerance absorbs whole-pixel rounding of the render size.
                assertEquals(labels[i], ratios[i], r.getWidth() / (float) r.getHeight(), 0.02f);
                assertTrue(r.getWidth() <= video.getWidth() && r.getHeight() <= video.getHeight());
            } else if (i == 0) {
                // Fill parent crops: full height, with a width wider than the box.
                assertTrue(r.getWidth() > video.getWidth() && r.getHeight() == video.getHeight());
            } else {
                assertTrue(r.getWidth() == video.getWidth() && r.getHeight() == video.getHeight());
            }
        }
        // Within 3 s the ratio label hides itself.
        idle(3000);
        assertFalse(shown(R.id.ll_aspect_ratio));
        // This click stores index 1; after reopening, one more click moves to index 2, Wrap
        // content, so the choice outlives the activity.
        click(R.id.exo_aspect);
        activity.finish();
        open();
        click(R.id.exo_aspect);
        assertEquals("Wrap content", text(R.id.app_aspect_ratio_text));
    }

    @Test
    public void trackDialogChoiceIsSelectedStoredAndAppliedNextTime() {
        addMedia(60000);
        open();
        idle(0);
        click(R.id.exo_tracks);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup audio = dialog.findViewById(R.id.rg_audio);
        // Each group holds one more button than the file has tracks of that kind (2 audio, 1
        // video).
        assertEquals(3, audio.getChildCount());
        assertEquals(2, ((RadioGroup) dialog.findViewById(R.id.rg_video)).getChildCount());
        // Hidden because the file has a timed-text track.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_no_subtitle).getVisibility());
        // Button ids match track indices: checking 2 selects the French audio track and stores 2
        // in settings.
        audio.check(2);
        assertEquals(2, media.selected[2]);
        assertEquals(2, AppSettings.Prefs.getAudioTrack());
        idle(500);
        assertFalse(dialog.isShowing());

        click(R.id.exo_tracks);
        dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.rg_subtitle)).check(111111);
        // That subtitle choice deselects the text track and turns subtitles off in settings.
        assertEquals(-1, media.selected[3]);
        assertFalse(AppSettings.Prefs.isSubtitleEnabled());

        activity.finish();
        // The reopened activity builds a new player whose shadow starts at the default selection,
        // so 2 and -1 here can only come from the stored settings.
        open();
        idle(0);
        assertEquals(2, media.selected[2]);
        assertEquals(-1, media.selected[3]);
    }

    @Test
    public void dragsSetVolumeAndBrightnessAndTapsToggleControls() {
        addMedia(60000);
        open();
        idle(0);
        View box = activity.findViewById(R.id.app_video_box);
        // Touch x is a fraction of the screen width: 90% is the volume side, 10% the brightness
        // side.
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int before = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Dragging up from 300 to 150 raises the volume and shows its box, labelled volume × 100 /
        // max, truncated to a whole percent.
        drag(box, w * 0.9f, 300, 150);
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(volume > before);
        assertTrue(shown(R.id.app_video_volume_box));
        assertEquals((int) (volume * 100.0 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) + "%", text(R.id.app_video_volume));
        assertFalse(shown(R.id.controls));
        // The volume box hides within 600 ms of the drag ending.
        idle(600);
        assertFalse(shown(R.id.app_video_volume_box));

        drag(box, w * 0.1f, 300, 150);
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0.5f);
        assertEquals((int) (brightness * 100) + "%", text(R.id.app_video_brightness));
        assertTrue(shown(R.id.app_video_brightness_box));

        // Equal y values make a tap: the first shows the controls, and the second, 400 ms later,
        // hides them.
        drag(box, 100, 300, 300);
        assertTrue(shown(R.id.controls));
        idle(400);
        drag(box, 100, 300, 300);
        assertFalse(shown(R.id.controls));
    }

    /** Touches down at (x, y0), moves up to y1 in two steps and lifts; y0 == y1 is a tap. */
    private static void drag(View v, float x, float y0, float y1) {
        // All events share one downTime and are 10 ms apart, in the order down, moves, up.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        if (y0 != y1) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y1, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y1, 0));
    }
}
