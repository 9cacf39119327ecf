/*
 * Runs the account settings screens under Robolectric against a backend store and checks the store
 * after each action. The settings covered are password reset, password and email changes, push
 * notification choices, the privacy switch and blocked accounts. configuration() signs user 1 in
 * and opens the settings screen with the flags the profile passes. Most tests then reach a
 * sub-screen by tapping its entry and taking it with next(...). Form handlers are called directly
 * with a null View, and stored passwords are compared as SHA-256 hex digests.
 */
package com.lanranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.hash.Hashing;
import com.lanranex.Activities.Initial.Activities.DialogEmailSentActivity;
import com.lanranex.Activities.Initial.Activities.ForgotPasswordActivity;
import com.lanranex.Activities.Profile.Activities.Configuration.BlockedAccountsActivity;
import com.lanranex.Activities.Profile.Activities.Configuration.ConfigurationProfileActivity;
import com.lanranex.Activities.Profile.Activities.Configuration.ModifyEmailActivity;
import com.lanranex.Activities.Profile.Activities.Configuration.ModifyPasswordActivity;
import com.lanranex.Activities.Profile.Activities.Configuration.NotificationsPushActivity;
import com.lanranex.Activities.Profile.Activities.Configuration.PrivacyAccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;

/** The account settings jobs: forgotten password, change password and email, push, privacy, blocked accounts. */
public class SettingsJobsTest extends BackendTestBase {

    /**
     * Guava hashes the UTF-8 bytes and prints lowercase hex. The tests compare this digest with
     * the user's stored password, for example sha256("Nueva5678") after a change.
     */
    private static String sha256(String s) {
        return Hashing.sha256().hashString(s, StandardCharsets.UTF_8).toString();
    }

    /** The configuration screen as the profile opens it for a user who signed in with email. */
    private ConfigurationProfileActivity configuration() {
        // Sign-in comes first so the screen and what it opens act for user 1. Follow and review
        // alerts are on, the reminder is off, and the private flag is "0", so the privacy switch
        // starts unchecked.
        signIn(1);
        Intent intent = new Intent().putExtra("notificationPushFollow", "1").putExtra("notificationPushRouteReview", "1")
                .putExtra("notificationPushReminder", "0").putExtra("perfilPrivado", "0");
        return Robolectric.buildActivity(ConfigurationProfileActivity.class, intent).setup().get();
    }

    @Test
    public void forgotPasswordSendsTheResetEmail() {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText("laura@example.com");
        tap(activity.findViewById(R.id.buttonNext));

        // The reset request is asynchronous, so the test waits for the started screen before
        // next() takes it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        next(activity, DialogEmailSentActivity.class);
        assertTrue(server.store.emails.stream().anyMatch(e -> e.to.equals("laura@example.com")));

        // An address whose domain ends in a longer name is as good.
        ForgotPasswordActivity company = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) company.findViewById(R.id.editTextEmail)).setText("info@madridtours.example");
        tap(company.findViewById(R.id.buttonNext));
        waitUntil(() -> server.store.emails.stream().anyMatch(e -> e.to.equals("info@madridtours.example")));
    }

    @Test
    public void forgotPasswordRejectsAMalformedEmail() {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText("laura@");
        // An address with nothing after the @ is refused before any request, so the error shows at
        // once and no email is stored.
        tap(activity.findViewById(R.id.buttonNext));

        TextView error = activity.findViewById(R.id.textViewErrorEmail);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.email_incorrectly_formatted), error.getText().toString());
        assertTrue(server.store.emails.isEmpty());
    }

    @Test
    public void changePasswordStoresTheNewHash() {
        ConfigurationProfileActivity configuration = configuration();
        tap(configuration.findViewById(R.id.textViewCambiarContrasena));
        ModifyPasswordActivity activity = next(configuration, ModifyPasswordActivity.class);
        ((EditText) activity.findViewById(R.id.editTextPasswordCurrent)).setText("Laura1234");
        ((EditText) activity.findViewById(R.id.editTextPasswordNew)).setText("Nueva5678");
        ((EditText) activity.findViewById(R.id.editTextPasswordNewRepeat)).setText("Nueva5678");
        // The click handler is called directly with a null View, so it must not depend on its
        // argument.
        activity.setNewPassword(null);

        waitUntil(activity::isFinishing);
        assertEquals(sha256("Nueva5678"), server.store.user(1).password);
    }

    @Test
    public void changePasswordChecksTheFormAndTheCurrentPassword() {
        signIn(1);
        ModifyPasswordActivity activity = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        EditText current = activity.findViewById(R.id.editTextPasswordCurrent);
        EditText fresh = activity.findViewById(R.id.editTextPasswordNew);
        EditText repeat = activity.findViewById(R.id.editTextPasswordNewRepeat);
        TextView repeatError = activity.findViewById(R.id.textViewErrorRepeatPassword);

        current.setText("Laura1234");
        // A lowercase-only new password fails the format rule first; the message appears under the
        // repeat field even though both entries match.
        fresh.setText("nueva5678");
        repeat.setText("nueva5678");
        activity.setNewPassword(null);
        assertEquals(activity.getString(R.string.password_incorrectly_formatted), repeatError.getText().toString());

        // With a valid new password and a different repeat, the mismatch message replaces the
        // format one.
        repeat.setText("Nueva5678");
        activity.setNewPassword(null);
        assertEquals(activity.getString(R.string.passwords_do_not_match), repeatError.getText().toString());

        // With the form now valid, a wrong current password is caught only by the server, so the
        // error is awaited. The stored hash must stay that of the old password.
        current.setText("Wrong1234");
        fresh.setText("Nueva5678");
        activity.setNewPassword(null);
        TextView error = activity.findViewById(R.id.textViewErrorPassword);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.password_incorrect), error.getText().toString());
        assertEquals(sha256("Laura1234"), server.store.user(1).password);
    }

    @Test
    public void changeEmailUpdatesTheAccount() {
        ConfigurationProfileActivity configuration = configuration();
        tap(configuration.findViewById(R.id.textViewCambiarEmail));
        ModifyEmailActivity activity = next(configuration, ModifyEmailActivity.class);
        ((EditText) activity.findViewById(R.id.editTextNewEmail)).setText("laura.new@example.com");
        ((EditText) activity.findViewById(R.id.editTextRepeatNewEmail)).setText("laura.new@example.com");
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText("Laura1234");
        activity.setNewEmail(null);

        // The change is judged done when the store holds the new address.
        waitUntil(() -> "laura.new@example.com".equals(server.store.user(1).email));
    }

    @Test
    public void changeEmailToARegisteredAddressIsRefused() {
        signIn(1);
        ModifyEmailActivity activity = Robolectric.buildActivity(ModifyEmailActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextNewEmail)).setText("sofia@example.com");
        ((EditText) activity.findViewById(R.id.editTextRepeatNewEmail)).setText("sofia@example.com");
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText("Laura1234");
        activity.setNewEmail(null);

        TextView error = activity.findViewById(R.id.textViewErrorNewEmail);
        waitUntil(() -> activity.getString(R.string.email_already_registered).contentEquals(error.getText()));
        assertEquals("laura@example.com", server.store.user(1).email);
    }

    @Test
    public void pushSettingsAreSaved() {
        ConfigurationProfileActivity configuration = configuration();
        tap(configuration.findViewById(R.id.textViewNotificacionesPush));
        NotificationsPushActivity activity = next(configuration, NotificationsPushActivity.class);
        // Turning follow alerts off must save "0" for that setting alone; the review setting keeps
        // "1".
        tap(activity.findViewById(R.id.radioButtonDisableFollow));

        waitUntil(() -> "0".equals(server.store.user(1).followNotification));
        assertEquals("1", server.store.user(1).routeReviewNotification);

        // With location allowed, the reminder turned on is saved, and the settings show it on the next visit.
        server.store.user(1).reminderNotification = "0";
        grantLocation();
        tap(activity.findViewById(R.id.radioButtonEnableReminder));
        waitUntil(() -> "1".equals(server.store.user(1).reminderNotification));
        activity.onBackPressed();
        // Back returns to settings and the result is handed over by hand; reopening must then show
        // the reminder on, so settings has to pass the updated value.
        shadowOf(configuration).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        tap(configuration.findViewById(R.id.textViewNotificacionesPush));
        RadioButton enabled = next(configuration, NotificationsPushActivity.class).findViewById(R.id.radioButtonEnableReminder);
        assertTrue(enabled.isChecked());
    }

    @Test
    public void privacySwitchMakesTheAccountPrivate() {
        ConfigurationProfileActivity configuration = configuration();
        tap(configuration.findViewById(R.id.textViewPrivacidadCuenta));
        PrivacyAccountActivity activity = next(configuration, PrivacyAccountActivity.class);
        SwitchCompat privateSwitch = activity.findViewById(R.id.switchCompat);
        assertFalse(privateSwitch.isChecked());
        // One tap flips the switch, and the store must then mark the account private.
        tap(privateSwitch);

        waitUntil(() -> server.store.user(1).isPrivate);
    }

    @Test
    public void blockedAccountsListsAndUnblocks() {
        ConfigurationProfileActivity configuration = configuration();
        tap(configuration.findViewById(R.id.textViewCuentasBloqueadas));
        BlockedAccountsActivity activity = next(configuration, BlockedAccountsActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerViewListBlockUsers);
        // Waiting for a laid-out child as well as an adapter count keeps getChildAt(0) from
        // returning null.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        TextView name = list.getChildAt(0).findViewById(R.id.itemFollwerUsersName);
        assertEquals("banned_user", name.getText().toString());

        // Unblocking the only blocked account (user 4) must update the store and leave the list's
        // empty view showing.
        tap(list.getChildAt(0).findViewById(R.id.buttonBlock));
        waitUntil(() -> !server.store.blocked(1, 4));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutEmptyBlockUsers).getVisibility());
    }
}
