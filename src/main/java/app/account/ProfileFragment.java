/*
 * Builds the account screen: a header with the user's name and account expiry, and a menu of
 * actions shown in a RecyclerView. onViewCreated first fills menuItems according to device type,
 * saved preferences, billing state and stored categories. It then writes the header, wires the
 * profile arrow and binds the list to a MenuAdapter whose click callback sends the item's numeric
 * id to onMenuItemSelected. There a switch maps each id to an activity launch, a data refresh or
 * logout, usually closing the dashboard drawer first. A single fragment can be kept in a static
 * field through the nested Companion, and views are looked up through a per-view cache cleared in
 * onDestroyView.
 */
package app.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.shark.black.R;
import com.zenvizo.xtreamproiptv.activities.AboutActivity;
import com.zenvizo.xtreamproiptv.activities.AccountInfoActivity;
import com.zenvizo.xtreamproiptv.activities.AddedExternalPlayerActivity;
import com.zenvizo.xtreamproiptv.activities.AppLanguageActivity;
import com.zenvizo.xtreamproiptv.activities.BackUpActivity;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.activities.EPGActivity;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;
import com.zenvizo.xtreamproiptv.activities.PlayerSelectionActivity;
import com.zenvizo.xtreamproiptv.activities.RecordingActivity;
import com.zenvizo.xtreamproiptv.activities.SettingActivity;
import com.zenvizo.xtreamproiptv.activities.SpeedTestActivity;
import com.zenvizo.xtreamproiptv.activities.StreamWithCatActivity;
import com.zenvizo.xtreamproiptv.activities.ThemeActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.models.MenuItemModel;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.utils.AccountUtils;
import com.zenvizo.xtreamproiptv.utils.AppConfig;
import com.zenvizo.xtreamproiptv.utils.AppUtils;
import com.zenvizo.xtreamproiptv.utils.ToastUtils;

import app.adapter.MenuAdapter;
import app.data.StreamDatabase;
import app.ui.listener.MenuClickListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static app.data.AppSettings.prefs;
import static app.data.SessionStore.sessionStore;

public final class ProfileFragment extends Fragment {
    @Nullable
    private static ProfileFragment instance;
    public static final ProfileFragment.Companion Companion = new ProfileFragment.Companion();
    private HashMap viewCache;
    /**
     * The same list object is handed to MenuAdapter; loadMenuItems clears and refills it in place
     * rather than replacing it.
     */
    private ArrayList<MenuItemModel> menuItems = new ArrayList<MenuItemModel>();

    public static final ProfileFragment getInstance() {
        return instance;
    }

    public static final void setInstance(ProfileFragment fragment) {
        instance = fragment;
    }

    /**
     * Items are appended in call order, so the order of calls in loadMenuItems is the order shown
     * on screen. Each id must match a case in onMenuItemSelected to do anything.
     */
    private final void addMenuItem(int id, String title, Drawable icon) {
        MenuItemModel item = new MenuItemModel();
        item.setId(id);
        item.setTitle(title);
        item.setIcon(icon);
        this.menuItems.add(item);
    }

    /**
     * Only acts on non-TV devices whose host is DashboardActivity; on a TV or any other host this
     * does nothing.
     */
    private final void closeDashboardMenu() {
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            if (!AppUtils.isTvDevice(activity)) {
                if (activity instanceof DashboardActivity) {
                    ((DashboardActivity) activity).closeDrawer();
                }
            }
        }
    }

    /**
     * Without a context the method returns early and the list keeps its previous contents. On a TV
     * with recordings hidden, a different login type and billing unlocked, the list gets 10 items:
     * ids 10, 3, 4, 11, 12, 13, 5, 8, 15, 7. On a phone with every condition met and billing
     * locked, it gets 15 items, starting 1, 9, 2.
     */
    private final void loadMenuItems() {
        Context context = this.getContext();
        if (context != null) {
            this.menuItems.clear();
            String title;
            if (!AppUtils.isTvDevice(context)) {
                title = this.getString(R.string.android_local_media);
                this.addMenuItem(1, title, ContextCompat.getDrawable(context, R.drawable.ic_folder_nav));
            }

            if (!prefs.isRecordingHidden()) {
                title = this.getString(R.string.recording);
                this.addMenuItem(9, title, ContextCompat.getDrawable(context, R.drawable.ic_record));
            }

            String loginType = prefs.getLoginType();
            // The && stops early, so StreamDatabase is opened only for the matching login type.
            // Catch-up shows only when the category with id -1 and type tv_archive exists, which
            // is the category case 2 opens.
            if ("xtream code api".equals(loginType) && (new StreamDatabase(this.getContext())).hasCategory("-1", "tv_archive", "tv_archive")) {
                title = this.getString(R.string.catch_up);
                this.addMenuItem(2, title, ContextCompat.getDrawable(context, R.drawable.ic_catch_up));
            }

            title = this.getString(R.string.playlist);
            this.addMenuItem(10, title, ContextCompat.getDrawable(context, R.drawable.ic_play_playlist_nav));
            title = this.getString(R.string.refresh_movie_data);
            this.addMenuItem(3, title, ContextCompat.getDrawable(context, R.drawable.ic_refresh));
            title = this.getString(R.string.settings);
            this.addMenuItem(4, title, ContextCompat.getDrawable(context, R.drawable.ic_data_flow));
            title = this.getString(R.string.parental_control);
            this.addMenuItem(11, title, ContextCompat.getDrawable(context, R.drawable.ic_password));
            title = this.getString(R.string.external_player);
            this.addMenuItem(12, title, ContextCompat.getDrawable(context, R.drawable.ic_play_accent));
            title = this.getString(R.string.player_selection);
            this.addMenuItem(13, title, ContextCompat.getDrawable(context, R.drawable.ic_player_setting));
            title = this.getString(R.string.app_themes);
            this.addMenuItem(5, title, ContextCompat.getDrawable(context, R.drawable.ic_theme));
            title = this.getString(R.string.app_language);
            this.addMenuItem(8, title, ContextCompat.getDrawable(context, R.drawable.ic_language));
            title = this.getString(R.string.speed_test);
            this.addMenuItem(15, title, ContextCompat.getDrawable(context, R.drawable.ic_motor));
            // The in-app purchase item shows only while billing is not unlocked.
            if (!AppConfig.billing.isUnlocked()) {
                title = this.getString(R.string.in_app_purchase);
                this.addMenuItem(18, title, ContextCompat.getDrawable(context, R.drawable.ic_shopping_cart));
            }

            // The about item uses the same billing check, so it also appears only while billing is
            // not unlocked.
            if (!AppConfig.billing.isUnlocked()) {
                title = this.getString(R.string.about);
                this.addMenuItem(6, title, ContextCompat.getDrawable(context, R.drawable.ic_information_white));
            }

            title = this.getString(R.string.logout);
            this.addMenuItem(7, title, ContextCompat.getDrawable(context, R.drawable.ic_logout_gray));
        }

    }

    /**
     * Asks AccountUtils to reload movies with the all selector. RefreshCallback holds the context
     * captured now, so its toasts use it even if the fragment has detached by the time loading
     * ends.
     */
    private final void refreshMovieData() {
        Context context = this.getContext();
        if (context != null) {
            AccountUtils.loadAllMovies(context, "all", new ProfileFragment.RefreshCallback(context));
        }

    }

    /**
     * Returns without changes when there is no context. The layout manager is set before the
     * adapter.
     */
    private final void setupRecyclerView() {
        Context context = this.getContext();
        if (context != null) {
            RecyclerView recyclerView = (RecyclerView) this.findViewCached(R.id.recyclerView);
            if (recyclerView != null) {
                RecyclerView.LayoutManager layoutManager;
                // TV devices and tablets show the menu as a two-column grid
                if (!AppUtils.isTvDevice(context) && !AppUtils.isTablet(context)) {
                    // Vertical with no reverse layout, giving a single-column list on phones.
                    layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
                } else {
                    layoutManager = new GridLayoutManager(context, 2);
                }

                recyclerView.setLayoutManager(layoutManager);
            }

            // This second lookup is served from the view cache, so it returns the same
            // RecyclerView as above.
            recyclerView = (RecyclerView) this.findViewCached(R.id.recyclerView);
            if (recyclerView != null) {
                // The listener forwards the tapped item's id unchanged to onMenuItemSelected.
                recyclerView.setAdapter(new MenuAdapter(context, this.menuItems, new MenuClickListener() {
                    @Override
                    public void onItemClick(int itemId) {
                        ProfileFragment.this.onMenuItemSelected(itemId);
                    }
                }));
            }
        }

    }

    /**
     * The name view shows the display name as stored. The username line falls back to the account
     * username when the display name is null or empty. For example, an empty display name and
     * username demo give the bold white name label, a colon and then demo.
     */
    private final void setupAccountInfo() {
        TextView nameView = (TextView) this.findViewCached(R.id.tvName);
        if (nameView != null) {
            nameView.setText(sessionStore.getDisplayName());
        }

        CharSequence displayName = sessionStore.getDisplayName();
        boolean isEmpty = displayName == null || displayName.length() == 0;

        String shownName;
        if (!isEmpty) {
            shownName = sessionStore.getDisplayName();
        } else {
            shownName = sessionStore.getUsername();
        }

        TextView textView = (TextView) this.findViewCached(R.id.tvUsername);
        if (textView != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("<font color='#ffffff'><b>");
            builder.append(this.getString(R.string.name));
            builder.append(":</b></font> ");
            // A null fallback name is replaced with an empty string, so the line shows just the
            // label.
            builder.append(shownName != null ? shownName : "");
            textView.setText(AppUtils.fromHtml(builder.toString()));
        }

        String loginType = prefs.getLoginType();
        // For this login type the expiry view is hidden, but the code below still fills in its
        // text; only its visibility changes.
        if ("xtream code m3u".equals(loginType)) {
            textView = (TextView) this.findViewCached(R.id.tvURL);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) this.findViewCached(R.id.tvURL);
        if (textView != null) {
            StringBuilder expiryBuilder = new StringBuilder();
            expiryBuilder.append("<font color='#ffffff'><b>");
            expiryBuilder.append(this.getString(R.string.account_expiry_date));
            expiryBuilder.append("</b></font> ");
            // A null expiry date becomes empty, so the label is shown with nothing after it.
            String expiryDate = AppUtils.getExpiryDate(this.getContext());
            if (expiryDate == null) {
                expiryDate = "";
            }

            expiryBuilder.append(expiryDate);
            textView.setText(AppUtils.fromHtml(expiryBuilder.toString()));
        }
    }

    /**
     * Static bridge that lets the anonymous click listener in setupProfileClicks reach the private
     * closeDashboardMenu.
     */
    static public void closeMenuFor(ProfileFragment fragment) {
        fragment.closeDashboardMenu();
    }

    /**
     * Order matters: menu items are loaded before setupRecyclerView builds the adapter that shows
     * them. The header and profile click are wired before the list is bound.
     */
    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.loadMenuItems();
        this.setupAccountInfo();
        this.setupProfileClicks();
        String loginType = prefs.getLoginType();
        if ("xtream code m3u".equals(loginType)) {
            ImageView nextView = (ImageView) this.findViewCached(R.id.iv_next);
            if (nextView != null) {
                // INVISIBLE keeps the arrow's space in the layout, so the header does not shift;
                // the click listener set in setupProfileClicks stays attached.
                nextView.setVisibility(View.INVISIBLE);
            }
        }

        this.setupRecyclerView();
    }

    /**
     * Maps a menu id to its action; ids with no matching case fall to default and do nothing.
     * Cases 1 to 4 and 7 close the drawer before checking for a context. Most later cases close it
     * only after a context or activity is found.
     */
    public final void onMenuItemSelected(int id) {
        FragmentActivity ctx;
        Context context;
        Intent intent;
        switch (id) {
            default:
                break;
            case 1:
                this.closeDashboardMenu();
                this.startActivity(new Intent(this.getContext(), MainActivity.class));
                break;
            case 2:
                this.closeDashboardMenu();
                // The id -1 and the tv_archive type match the category that loadMenuItems checks
                // before offering catch-up; the model is passed under the model extra.
                CategoryModel archiveModel = new CategoryModel();
                archiveModel.setCategoryName(this.getString(R.string.all));
                archiveModel.setCategoryId("-1");
                archiveModel.setCategoryType("tv_archive");
                intent = new Intent(this.getContext(), StreamWithCatActivity.class);
                intent.putExtra("model", archiveModel);
                this.startActivity(intent);
                break;
            case 3:
                this.closeDashboardMenu();
                this.refreshMovieData();
                break;
            case 4:
                this.closeDashboardMenu();
                ctx = this.getActivity();
                if (ctx != null) {
                    ctx.startActivity(new Intent(ctx, SettingActivity.class));
                }
                break;
            case 5:
                ctx = this.getActivity();
                if (ctx != null) {
                    this.closeDashboardMenu();
                    ctx.startActivity(new Intent(ctx, ThemeActivity.class));
                }
                break;
            case 6:
                ctx = this.getActivity();
                if (ctx != null) {
                    this.closeDashboardMenu();
                    this.startActivity(new Intent(ctx, AboutActivity.class));
                }
                break;
            case 7:
                this.closeDashboardMenu();
                context = this.getContext();
                if (context != null) {
                    // Logout is handed to AccountUtils with the current context; the drawer has
                    // already been closed above.
                    AccountUtils.logout(context);
                }
                break;
            case 8:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboardMenu();
                    intent = new Intent(context, AppLanguageActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 9:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboardMenu();
                    intent = new Intent(context, RecordingActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 10:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboardMenu();
                    // Same all-categories model as case 2, but typed playlist, launched from the
                    // context instead of the fragment.
                    CategoryModel playlistModel = new CategoryModel();
                    playlistModel.setCategoryName(this.getString(R.string.all));
                    playlistModel.setCategoryId("-1");
                    playlistModel.setCategoryType("playlist");
                    intent = new Intent(this.getContext(), StreamWithCatActivity.class);
                    intent.putExtra("model", playlistModel);
                    context.startActivity(intent);
                }
                break;
            case 11:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboardMenu();
                    intent = new Intent(context, ParentalControlActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 12:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboardMenu();
                    intent = new Intent(context, AddedExternalPlayerActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 13:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboardMenu();
                    intent = new Intent(context, PlayerSelectionActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 14:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboardMenu();
                    intent = new Intent(context, EPGActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 15:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboardMenu();
                    intent = new Intent(context, SpeedTestActivity.class);
                    context.startActivity(intent);
                }
                break;
            case 17:
                context = this.getContext();
                if (context != null) {
                    this.closeDashboardMenu();
                    // The intent carries the action string BackUp alongside the target class.
                    intent = (new Intent(context, BackUpActivity.class)).setAction("BackUp");
                    context.startActivity(intent);
                }
                break;
        }


    }

    /**
     * Hides the manage-profile text and makes the arrow next to the header close the drawer and
     * open AccountInfoActivity. The arrow is cast and used with no null check, so it must exist in
     * the inflated layout.
     */
    public final void setupProfileClicks() {
        TextView manageProfileView = (TextView) this.findViewCached(R.id.tvManageProfile);
        if (manageProfileView != null) {
            manageProfileView.setVisibility(View.GONE);
        }

        ((ImageView) this.findViewCached(R.id.iv_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileFragment.closeMenuFor(ProfileFragment.this);
                ProfileFragment.this.startActivity(new Intent(ProfileFragment.this.getContext(), AccountInfoActivity.class));
            }
        });
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache stops later lookups from returning views that belonged to the
        // destroyed hierarchy.
        this.clearViewCache();
    }

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    // Looks a view up by id once and keeps it until the view is destroyed
    public View findViewCached(int id) {
        // On a miss the lookup goes through getView; with no view yet it returns null and caches
        // nothing. A null found by id is stored but reads as a miss, so that id is searched again
        // on the next call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        HashMap cache = this.viewCache;
        Object cached = cache.get(id);
        View view = (View) cached;
        if (cached == null) {
            view = this.getView();
            if (view == null) {
                return null;
            }

            View found = view.findViewById(id);
            cache.put(id, found);
            view = found;
        }

        return view;
    }

    /** Tells the user whether the movie refresh worked. */
    public static final class RefreshCallback implements AccountUtils.LoadCallback {
        /**
         * Context captured when the refresh starts; it is used only to resolve the toast strings.
         */
        private final Context context;

        public RefreshCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onLoaded(boolean success) {
            // The success flag from AccountUtils picks between the refreshed and failed messages.
            if (success) {
                ToastUtils.showSuccess(this.context.getString(R.string.movie_data_refreshed));
            } else {
                ToastUtils.showError(this.context.getString(R.string.movie_data_refresh_failed));
            }
        }
    }

    /**
     * Static-style access to the shared instance slot; every method here delegates to the outer
     * class's static getter and setter.
     */
    public static final class Companion {
        private Companion() {
        }

        @Nullable
        public final ProfileFragment getInstance() {
            return ProfileFragment.getInstance();
        }

        @Nullable
        public final ProfileFragment getOrCreateInstance() {
            // A stored fragment is reused; only when none is stored is a new one created.
            if (this.getInstance() == null) {
                this.setInstance(new ProfileFragment());
            }
            // Reads the slot again, so the caller gets whatever fragment it holds after the
            // possible creation above.
            return this.getInstance();
        }

        public final void setInstance(@Nullable ProfileFragment fragment) {
            ProfileFragment.setInstance(fragment);
        }
    }
}
