/*
 * Shows the resume choice dialog and reports the picked entry to a listener.
 */
package media.player.app.feature.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.shark.black.R;

import media.player.app.feature.callback.MenuClickListener;

public final class DialogUtils {
    private DialogUtils() {
    }

    /** Offers start over (1), resume (2) and leave (3). */
    public static void showResumeDialog(Activity activity, String title, MenuClickListener listener) {
        String[] choices = {activity.getString(R.string.resume_start_over),
                activity.getString(R.string.resume_continue), activity.getString(R.string.resume_leave)};
        // The item index is zero-based, so adding 1 maps the three entries to 1, 2 and 3; tapping
        // resume reports 2.
        new AlertDialog.Builder(activity).setTitle(title)
                .setItems(choices, (dialog, which) -> listener.onMenuClick(which + 1))
                .show();
    }
}
