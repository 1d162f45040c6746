package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/** The stored login, SharedPreferences "session" (the account expiry is read by AppUtils). */
public final class SessionStore {
    public static final SessionStore sessionStore = new SessionStore();

    private SessionStore() {
    }

    private static String get(String key) {
        SharedPreferences sp = DemoApplication.getInstance().getSharedPreferences("session", Context.MODE_PRIVATE);
        return sp.getString(key, "");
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
}
