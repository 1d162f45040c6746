package com.zenvizo.xtreamproiptv.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import app.data.StreamDatabase;

import static app.data.SessionStore.sessionStore;

/** The stored login's account actions: logout, and loading movies from the provider's player API. */
public final class AccountUtils {
    /** Told on the main thread whether loadAllMovies stored the provider's movies. */
    public interface LoadCallback {
        void onLoaded(boolean success);
    }

    private AccountUtils() {
    }

    /** Clears the stored login (SharedPreferences "session") and closes the app's screens. */
    public static void logout(Context context) {
        sessionStore.clear();
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
    }

    /**
     * Off the main thread, asks the stored login's server for the VOD categories and streams
     * ("all", or one category id) and, once both answers parse, replaces the stored movies with
     * them. Any failure leaves the stored movies as they were.
     */
    public static void loadAllMovies(Context context, String categoryId, LoadCallback callback) {
        Context app = context.getApplicationContext();
        String server = sessionStore.getServerUrl();
        String username = sessionStore.getUsername();
        String password = sessionStore.getPassword();
        new Thread(() -> {
            boolean success = false;
            try {
                String api = server + "/player_api.php?username=" + URLEncoder.encode(username, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8") + "&action=";
                String filter = "all".equals(categoryId) ? "" : "&category_id=" + URLEncoder.encode(categoryId, "UTF-8");
                ArrayList<ContentValues> categories = rows(get(api + "get_vod_categories"), "category_id", "category_name");
                ArrayList<ContentValues> movies = rows(get(api + "get_vod_streams" + filter),
                        "stream_id", "name", "stream_type", "category_id", "container_extension");
                new StreamDatabase(app).replaceMovies(categoryId, categories, movies);
                success = true;
            } catch (Exception e) {
                // unreachable server, refused login, unreadable answer or failed write
            }
            boolean result = success;
            new Handler(Looper.getMainLooper()).post(() -> callback.onLoaded(result));
        }).start();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The answer's JSON array as rows of the given fields; anything else throws. */
    private static ArrayList<ContentValues> rows(String json, String... fields) throws JSONException {
        JSONArray array = new JSONArray(json);
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ContentValues row = new ContentValues();
            for (String field : fields) {
                row.put(field, object.getString(field));
            }
            rows.add(row);
        }
        return rows;
    }
}
