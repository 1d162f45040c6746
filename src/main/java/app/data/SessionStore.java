package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/** The stored login, SharedPreferences "session". */
public final class SessionStore {
    public static final SessionStore sessionStore = new SessionStore();

    private SessionStore() {
    }

    private static SharedPreferences sp() {
        return DemoApplication.getInstance().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    private static String get(String key) {
        return sp().getString(key, "");
    }

    public String getDisplayName() {
        return get("display_name");
    }

    public String getUsername() {
        return get("username");
    }

    public String getPassword() {
        return get("password");
    }

    public String getServerUrl() {
        return get("server_url");
    }

    /** The account expiry as stored (epoch seconds, as text); null when none is stored. */
    public String getExpiryDate() {
        return sp().getString("expiry_date", null);
    }

    /** Forgets the stored login. */
    public void clear() {
        sp().edit().clear().apply();
    }
}
