/*
 * Shows a form for changing the parental-control password and, when the positive button is
 * pressed, checks the old, new and confirm fields in a fixed order before saving through
 * PasswordDatabase. Each failed check puts an error and a shake-style animation on one field and
 * stops there; a passing check moves on to the next. Views are read through findViewCached, which
 * keeps id-to-view lookups in a map that onDestroyView clears, so lookups only return views after
 * onCreateView has inflated the layout. onViewCreated relabels the positive button, wires its
 * click to updatePassword and hides the negative button.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.shark.black.R;
import com.zenvizo.xtreamproiptv.utils.AnimationHelper;
import com.zenvizo.xtreamproiptv.utils.FocusAnimationListener;
import com.zenvizo.xtreamproiptv.utils.ToastUtils;

import app.data.PasswordDatabase;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ParentalPasswordFragment extends Fragment {
    public static final ParentalPasswordFragment.Companion Companion = new ParentalPasswordFragment.Companion();
    /**
     * Map from view id to the view found for it; created on first lookup and emptied when the view
     * hierarchy is destroyed.
     */
    private HashMap viewCache;

    /**
     * Does nothing when the fragment has no context, since the animation needs one. Both focus
     * calls are made so that the field also gets focus, and touch mode is left, when the user is
     * tapping rather than using keys.
     */
    private final void showFieldError(EditText field, String message) {
        Context context = this.getContext();
        if (context != null) {
            if (field != null) {
                field.setError(message);
            }

            if (field != null) {
                field.startAnimation(AnimationHelper.createAnimation(context));
            }

            if (field != null) {
                field.requestFocus();
            }

            if (field != null) {
                field.requestFocusFromTouch();
            }
        }

    }

    /**
     * Static bridge that lets the anonymous click listener in onViewCreated reach the private
     * updatePassword.
     */
    static public void triggerUpdate(ParentalPasswordFragment fragment) {
        fragment.updatePassword();
    }

    private final void updatePassword() {
        EditText oldField = (EditText) this.findViewCached(R.id.etOldPassword);
        Editable text;
        if (oldField != null) {
            text = oldField.getText();
        }  else {
            text = null;
        }

        // String.valueOf on a null Editable gives the four-letter text null rather than an empty
        // string, so a missing field does not count as empty here.
        String oldPassword = String.valueOf(text);
        EditText newField = (EditText) this.findViewCached(R.id.etNewPassword);
        String newPassword;
        if (newField != null) {
            text = newField.getText();
        } else {
            text = null;
        }

        newPassword = String.valueOf(text);
        EditText confirmField = (EditText) this.findViewCached(R.id.etConfirmPassword);
        String confirmPassword;
        if (confirmField != null) {
            text = confirmField.getText();
        } else {
            text = null;
        }

        confirmPassword = String.valueOf(text);
        EditText errorField;
        String message;
        // When either the old or the new password is empty, the error lands on the old-password
        // field, even if only the new one is blank; the confirm field is checked only after both
        // are filled.
        if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword)) {
            if (TextUtils.isEmpty(confirmPassword)) {
                errorField = (EditText) this.findViewCached(R.id.etConfirmPassword);
                message = this.getString(R.string.required);
                this.showFieldError(errorField, message);
            } else if (!newPassword.equals(confirmPassword)) {
                errorField = (EditText) this.findViewCached(R.id.etConfirmPassword);
                message = this.getString(R.string.mismatch);
                this.showFieldError(errorField, message);
            } else {
                // The database is opened only after all local checks pass; the old password must
                // equal the stored one exactly before anything is saved.
                PasswordDatabase database = new PasswordDatabase(this.getContext());
                if (!oldPassword.equals(database.getPassword(""))) {
                    errorField = (EditText) this.findViewCached(R.id.etOldPassword);
                    message = this.getString(R.string.invalid_password);
                    this.showFieldError(errorField, message);
                } else {
                    // A save result above zero counts as success; zero or less shows the generic
                    // error toast and leaves the user on the form.
                    boolean updated = database.savePassword(newPassword) > 0;

                    if (updated) {
                        ToastUtils.showSuccess(this.getString(R.string.password_update_success_message));
                    } else {
                        ToastUtils.showError("Something went wrong, Please try again");
                    }
                }
            }
        } else {
            errorField = (EditText) this.findViewCached(R.id.etOldPassword);
            message = this.getString(R.string.required);
            this.showFieldError(errorField, message);
        }

    }

    /**
     * Runs after onCreateView, so findViewCached can reach the inflated buttons; the focus
     * listener is attached only when a context is available.
     */
    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button button = (Button) this.findViewCached(R.id.btn_positive);
        if (button != null) {
            button.setText(this.getString(R.string.update));
        }

        Context context = this.getContext();
        if (context != null) {
            button = (Button) this.findViewCached(R.id.btn_positive);
            button.setOnFocusChangeListener(new FocusAnimationListener(button, context));
        }

        button = (Button) this.findViewCached(R.id.btn_positive);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    ParentalPasswordFragment.triggerUpdate(ParentalPasswordFragment.this);
                }
            });
        }

        button = (Button) this.findViewCached(R.id.btn_negative);
        if (button != null) {
            button.setVisibility(View.GONE);
        }

    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_update_parental_password_fragment, container, false);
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
        // On a miss the lookup goes through getView; when there is no view yet it returns null and
        // caches nothing. A null found by id is stored, but reads as a miss, so that id is
        // searched again next time.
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

    /**
     * Factory holder; newInstance builds the fragment with no arguments bundle.
     */
    public static final class Companion {
        private Companion() {
        }

        @NotNull
        public final ParentalPasswordFragment newInstance() {
            return new ParentalPasswordFragment();
        }
    }
}
