/*
 * Reads and writes the app's playback and display preferences in one SharedPreferences file,
 * reached through the singleton fields. Each getter supplies its own default for a key that was
 * never written, and each setter commits one key in its own editor. The file is fetched from
 * DemoApplication.getInstance() on every call, so no method works before the Application's
 * onCreate has stored that instance.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/**
 * The one settings store, SharedPreferences "app_settings". `prefs` and `Prefs` are the same
 * object. Track preferences: -2 leaves the player's choice, -1 deselects, else a track index.
 */
public final class AppSettings {
    public static final AppSettings prefs = new AppSettings();
    public static final AppSettings Prefs = prefs;

    private AppSettings() {
    }

    /**
     * Android caches preferences by name, so repeated calls return the same object without
     * reloading the file.
     */
    private static SharedPreferences sp() {
        return DemoApplication.getInstance().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    private static void putInt(String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        sp().edit().putInt(key, value).apply();
    }

    private static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public boolean isRecordingHidden() {
        return sp().getBoolean("recording_hidden", false);
    }

    public String getLoginType() {
        return sp().getString("login_type", "");
    }

    public int getResizeModeIndex() {
        return sp().getInt("resize_mode_index", 0);
    }

    public void setResizeModeIndex(int index) {
        putInt("resize_mode_index", index);
    }

    public void setResumePosition(long position) {
        sp().edit().putLong("resume_position", position).apply();
    }

    public int getVideoTrack() {
        // A stored track index only has meaning against the track list of the media playing at the
        // time.
        return sp().getInt("video_track", -2);
    }

    public void setVideoTrack(int track) {
        putInt("video_track", track);
    }

    public int getAudioTrack() {
        return sp().getInt("audio_track", -2);
    }

    public void setAudioTrack(int track) {
        putInt("audio_track", track);
    }

    public int getSubtitleTrack() {
        return sp().getInt("subtitle_track", -2);
    }

    public void setSubtitleTrack(int track) {
        putInt("subtitle_track", track);
    }

    public boolean isSubtitleEnabled() {
        // Subtitles count as enabled until set otherwise, unlike every other switch here, which
        // defaults to false.
        return sp().getBoolean("subtitle_enabled", true);
    }

    public void setSubtitleEnabled(boolean enabled) {
        putBoolean("subtitle_enabled", enabled);
    }

    public int getSubtitleSize() {
        return sp().getInt("subtitle_size", 18);
    }

    public boolean isOverlayEnabled() {
        return sp().getBoolean("overlay_enabled", false);
    }

    public int getAspectRatioIndex() {
        return sp().getInt("aspect_ratio_index", 0);
    }

    public void setAspectRatioIndex(int index) {
        putInt("aspect_ratio_index", index);
    }

    public boolean isHardwareDecoder() {
        return sp().getBoolean("hardware_decoder", false);
    }

    public boolean isMediaCodecAutoRotate() {
        return sp().getBoolean("mediacodec_auto_rotate", false);
    }

    public boolean isOpenSlesDisabled() {
        return sp().getBoolean("opensles_disabled", false);
    }

    public boolean isOpenGlRenderer() {
        return sp().getBoolean("opengl_renderer", false);
    }
}
