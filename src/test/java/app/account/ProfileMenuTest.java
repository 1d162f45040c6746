/*
 * Robolectric tests of DashboardActivity's drawer menu and header. Each test seeds login
 * preferences and StreamDatabase rows, starts the activity, then reads menu titles by binding
 * every adapter row, taps rows and checks the started intents. Refresh tests run a Python stub
 * player API as a subprocess and wait for the result toast. tearDown resets the shared billing
 * flag, stops the stub and destroys the activity, so each test starts clean.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.shark.black.R;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.utils.AppConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.data.StreamDatabase;

@RunWith(RobolectricTestRunner.class)
public class ProfileMenuTest {
    /**
     * The shared middle of the menu. Each title ends in a comma so it joins the next. "Recording,"
     * is 10 characters, so substring(10) drops it.
     */
    private static final String MENU = "Recording,Playlist,Refresh movie data,Settings,Parental control,External player,"
            + "Player selection,App themes,App language,Speed test,";
    private final Context app = RuntimeEnvironment.getApplication();
    private Process server;
    private ActivityController<DashboardActivity> shown;

    @After
    public void tearDown() {
        // billing is static and outlives the test, so the unlock must be undone here.
        AppConfig.billing.setUnlockedForTest(false);
        if (server != null) server.destroy();
        if (shown != null) shown.pause().stop().destroy();
    }

    private SharedPreferences.Editor prefs(String name) {
        return app.getSharedPreferences(name, 0).edit();
    }

    private void login(String type, String server, String password) {
        // commit writes synchronously, so the activity started next sees the login.
        prefs("app_settings").putString("login_type", type).commit();
        prefs("session").putString("display_name", "Jane").putString("username", "demo")
                .putString("password", password).putString("server_url", server).commit();
    }

    private void insert(String table, String... kv) {
        ContentValues v = new ContentValues();
        // Arguments are column, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
        // Each insert opens and closes its own helper, so no connection stays open between steps.
        try (StreamDatabase db = new StreamDatabase(app)) {
            db.getWritableDatabase().insert(table, null, v);
        }
    }

    private long count(String sql) {
        try (StreamDatabase db = new StreamDatabase(app); Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            // Assumes the query returns one row whose first column is a number, such as count(*).
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Starts the app again, as a user does after leaving it: the dashboard before is closed first. */
    private DashboardActivity start() {
        if (shown != null) shown.pause().stop().destroy();
        // setup drives the activity through create, start and resume, so the menu is built before
        // it is read.
        shown = Robolectric.buildActivity(DashboardActivity.class).setup();
        return shown.get();
    }

    private static RecyclerView menu(DashboardActivity a) {
        return a.findViewById(R.id.recyclerView);
    }

    private static List<View> rows(RecyclerView rv) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are created and bound through the adapter, so every item counts whether or not
            // it was laid out.
            RecyclerView.ViewHolder h = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            rows.add(h.itemView);
        }
        return rows;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
    }

    private static String titles(DashboardActivity a) {
        StringBuilder s = new StringBuilder();
        // Titles are joined with commas and no trailing comma, matching the expected strings.
        for (View row : rows(menu(a))) s.append(s.length() == 0 ? "" : ",").append(title(row));
        return s.toString();
    }

    private static void tap(DashboardActivity a, String title) {
        // Clicks every row with that title.
        for (View row : rows(menu(a))) if (title(row).equals(title)) row.performClick();
    }

    private static String text(DashboardActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Intent next() {
        // Takes the oldest start not yet checked, so each call matches the tap that came just
        // before it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void headerShowsNameAndExpiry() {
        login("xtream code api", "", "");
        prefs("session").putString("expiry_date", "1893499200").commit(); // 2030-01-01 12:00 UTC
        DashboardActivity a = start();
        assertEquals("Jane", text(a, R.id.tvName));
        assertEquals("Name: Jane", text(a, R.id.tvUsername));
        assertEquals("Expiry date: 2030-01-01", text(a, R.id.tvURL));
        // An API login shows the account arrow.
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_next).getVisibility());

        // For an m3u login the expiry line is gone, the arrow is invisible, and an empty display
        // name falls back to the username.
        login("xtream code m3u", "", "");
        prefs("session").putString("display_name", "").commit();
        a = start();
        assertEquals("Name: demo", text(a, R.id.tvUsername));
        assertEquals(View.GONE, a.findViewById(R.id.tvURL).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.iv_next).getVisibility());
    }

    @Test
    public void menuOrderFollowsLoginRecordingAndBilling() {
        login("xtream code api", "", "");
        DashboardActivity a = start();
        // Without an archive category, a recording flag or unlocked billing, an API login lists
        // Local media, then MENU, In-app purchase, About and Logout, in a list rather than a grid.
        assertEquals("Local media," + MENU + "In-app purchase,About,Logout", titles(a));
        assertFalse(menu(a).getLayoutManager() instanceof GridLayoutManager);

        // A tv_archive category adds Catch up. Hiding recording removes Recording. Unlocked
        // billing removes In-app purchase and About.
        insert("categories", "category_id", "-1", "category_name", "All", "category_type", "tv_archive");
        prefs("app_settings").putBoolean("recording_hidden", true).commit();
        AppConfig.billing.setUnlockedForTest(true);
        assertEquals("Local media,Catch up," + MENU.substring(10) + "Logout", titles(start()));

        login("xtream code m3u", "", "");
        // An m3u login has no Catch up even with the archive category stored.
        assertFalse(titles(start()).contains("Catch up"));
    }

    @Test
    public void tvAndTabletShowTwoColumns() {
        // TV mode gives a two-column grid without Local media at the top.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        DashboardActivity a = start();
        assertEquals(2, ((GridLayoutManager) menu(a).getLayoutManager()).getSpanCount());
        assertTrue(titles(a).startsWith("Recording,"));

        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        // A large screen in normal mode also gets two columns but keeps Local media first.
        RuntimeEnvironment.setQualifiers("+large");
        a = start();
        assertEquals(2, ((GridLayoutManager) menu(a).getLayoutManager()).getSpanCount());
        assertTrue(titles(a).startsWith("Local media,"));
    }

    @Test
    public void entriesOpenTheirScreensAndCloseTheDrawer() {
        login("xtream code api", "", "");
        insert("categories", "category_id", "-1", "category_name", "All", "category_type", "tv_archive");
        DashboardActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Pairs of menu title and the category type expected in the started intent.
        String[] types = {"Catch up", "tv_archive", "Playlist", "playlist"};
        for (int i = 0; i < types.length; i += 2) {
            drawer.openDrawer(GravityCompat.START, false);
            tap(a, types[i]);
            // Runs a second of main-looper time so the drawer's close can proceed before it is
            // checked.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            drawer.computeScroll(); // what drawing the next frame would call; Robolectric doesn't draw
            ShadowLooper.idleMainLooper();
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            Intent intent = next();
            CategoryModel model = (CategoryModel) intent.getSerializableExtra("model");
            assertTrue(intent.getComponent().getClassName().endsWith(".StreamWithCatActivity"));
            // Both entries open StreamWithCatActivity with the stored category -1/All, differing
            // only in type.
            assertEquals("-1/All/" + types[i + 1], model.getCategoryId() + "/" + model.getCategoryName() + "/" + model.getCategoryType());
        }
        // Pairs of menu title and the activity class name it should start.
        String[] screens = {"Local media", "MainActivity", "Recording", "RecordingActivity", "Settings", "SettingActivity",
                "Parental control", "ParentalControlActivity", "External player", "AddedExternalPlayerActivity",
                "Player selection", "PlayerSelectionActivity", "App themes", "ThemeActivity", "App language",
                "AppLanguageActivity", "Speed test", "SpeedTestActivity", "About", "AboutActivity"};
        for (int i = 0; i < screens.length; i += 2) {
            tap(a, screens[i]);
            // The title is the failure message, so a broken entry is named.
            assertTrue(screens[i], next().getComponent().getClassName().endsWith("." + screens[i + 1]));
        }
    }

    @Test
    public void accountArrowOpensAccountInfoAndLogoutClearsLogin() {
        login("xtream code api", "", "secret");
        DashboardActivity a = start();
        a.findViewById(R.id.iv_next).performClick();
        assertTrue(next().getComponent().getClassName().endsWith(".AccountInfoActivity"));
        tap(a, "Logout");
        // Logout empties the session preferences and finishes the activity.
        assertTrue(app.getSharedPreferences("session", 0).getAll().isEmpty());
        assertTrue(a.isFinishing());
    }

    private String startServer() throws Exception {
        // Runs the stub with its sample data; the first line it prints is taken as the port.
        server = new ProcessBuilder("python3", "stubs/player-api/server.py", "stubs/player-api/sample-data.json", "0").start();
        return "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().trim();
    }

    private String refresh(DashboardActivity a) throws InterruptedException {
        ShadowToast.reset();
        tap(a, "Refresh movie data");
        // Polls up to 400 times 25 ms, 10 s in all, idling the main looper so the callback posted
        // from the worker thread can show its toast.
        for (int i = 0; i < 400 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refreshStoresTheServersMovies() throws Exception {
        login("xtream code api", startServer(), "secret");
        // A stale movie the refresh should replace.
        insert("streams", "stream_id", "9", "name", "Old", "stream_type", "movie", "category_id", "7");
        assertEquals("Movie data refreshed", refresh(start()));
        // Three new movies and three streams in total mean the stale row was removed; two movie
        // categories are stored.
        assertEquals(3, count("SELECT count(*) FROM streams WHERE stream_type = 'movie' AND name != 'Old'"));
        assertEquals(3, count("SELECT count(*) FROM streams"));
        assertEquals(2, count("SELECT count(*) FROM categories WHERE category_type = 'movie'"));
    }

    @Test
    public void failedRefreshKeepsStoredMovies() throws Exception {
        // The stub is given the wrong password, so the refresh fails.
        login("xtream code api", startServer(), "wrong");
        insert("streams", "stream_id", "9", "name", "Old", "stream_type", "movie", "category_id", "7");
        DashboardActivity a = start();
        assertEquals("Could not refresh movie data", refresh(a));
        // The failure leaves the stored movie in place.
        assertEquals(1, count("SELECT count(*) FROM streams WHERE name = 'Old'"));

        server.destroy();
        // Waiting for the stub to exit makes the server unreachable before the retry with the
        // right password.
        server.waitFor();
        prefs("session").putString("password", "secret").commit();
        assertEquals("Could not refresh movie data", refresh(a));
        // An unreachable server also leaves the single stored row untouched.
        assertEquals(1, count("SELECT count(*) FROM streams"));
    }
}
