/*
 * Tests the parental control screen's password-change form under Robolectric. setUp stores "1234"
 * in a PasswordDatabase before the activity is built. submit fills the old, new and confirm fields
 * and clicks the positive button. Each test then reads back the field errors, the latest toast and
 * the stored password.
 */
package com.zenvizo.xtreamproiptv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.shark.black.R;

import app.data.PasswordDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlActivityTest {
    private static final int OLD = R.id.etOldPassword, CONFIRM = R.id.etConfirmPassword;
    private ParentalControlActivity activity;
    private PasswordDatabase db;

    @Before
    public void setUp() {
        db = new PasswordDatabase(RuntimeEnvironment.getApplication());
        db.savePassword("1234");
        activity = Robolectric.buildActivity(ParentalControlActivity.class).setup().get();
    }

    /**
     * Returns the field's error text as a String, or null when no error is set, so it compares
     * directly with the null entries in the case table.
     */
    private String error(int id) {
        CharSequence e = ((EditText) activity.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    private void submit(String oldPw, String newPw, String confirmPw) {
        int[] ids = {OLD, R.id.etNewPassword, CONFIRM};
        String[] values = {oldPw, newPw, confirmPw};
        for (int i = 0; i < 3; i++) {
            EditText field = activity.findViewById(ids[i]);
            // Clears any error left by an earlier submit in the same test, so the assertions that
            // follow read only this submit's result.
            field.setError(null);
            field.setText(values[i]);
        }
        activity.findViewById(R.id.btn_positive).performClick();
        // Runs the work the click posted to the main looper, such as the toast, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rightOldAndMatchingNewPasswordReplaceTheStoredOne() {
        // Checks the form's buttons before any input: the positive button reads "Update" and the
        // negative one is hidden.
        assertEquals("Update", ((Button) activity.findViewById(R.id.btn_positive)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_negative).getVisibility());
        submit("1234", "5678", "5678");
        assertEquals("Password updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", db.getPassword(""));
    }

    @Test
    public void failedCheckMarksOneFieldAndKeepsThePassword() {
        // Each row holds the old, new and confirm values, then the expected error on the old field
        // and on the confirm field. For example, "9999" with matching new values gives "Invalid
        // password" on the old field and nothing on confirm.
        String[][] cases = {
                {"", "5678", "5678", "Required", null},
                {"1234", "", "", "Required", null},
                {"1234", "5678", "", null, "Required"},
                {"1234", "5678", "5679", null, "Passwords do not match"},
                {"9999", "5678", "5678", "Invalid password", null},
        };
        for (String[] c : cases) {
            submit(c[0], c[1], c[2]);
            assertEquals(c[3], error(OLD));
            assertEquals(c[4], error(CONFIRM));
        }
        // After all five rejected submits, the stored password is unchanged and no toast was ever
        // shown.
        assertEquals("1234", db.getPassword(""));
        assertNull(ShadowToast.getLatestToast());
    }
}
