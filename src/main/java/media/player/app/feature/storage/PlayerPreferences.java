/*
 * Reads and writes the local player's aspect ratio, media id and location in one private
 * preferences file.
 */
package media.player.app.feature.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/** The local player's settings (SharedPreferences "player_preferences"). */
public final class PlayerPreferences {
    private PlayerPreferences() {
    }

    private static SharedPreferences prefs() {
        // Looked up through the application instance on each call, so no context needs to be
        // passed.
        return DemoApplication.getInstance().getSharedPreferences("player_preferences", Context.MODE_PRIVATE);
    }

    public static int getAspectRatio() {
        // Returns 0 until an index has been stored.
        return prefs().getInt("aspect_ratio", 0);
    }

    public static void setAspectRatio(int index) {
        // apply updates the in-memory value at once and writes to disk in the background.
        prefs().edit().putInt("aspect_ratio", index).apply();
    }

    public static void setMediaId(String mediaId) {
        prefs().edit().putString("media_id", mediaId).apply();
    }

    public static void setLocation(String location) {
        prefs().edit().putString("location", location).apply();
    }
}
