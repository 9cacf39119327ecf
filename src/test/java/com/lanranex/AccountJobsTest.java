/*
 * Drives the app's account screens end to end with Robolectric against the test server inherited
 * from BackendTestBase. Each test builds an activity, types into its views and taps. It then waits
 * until the asynchronous request has landed before checking the server's store, the stored user
 * preferences and which screens were started. The static helpers find views by id or by text and
 * drain Robolectric's queue of started activities, so a screen list counts only starts since the
 * previous drain. Static Constants fields are set and read across tests, and the one system
 * property used is cleared again in a finally block.
 */
package com.lanranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.navigation.NavigationView;
import com.google.common.hash.Hashing;
import com.lanranex.Activities.Initial.Activities.BannedActivity;
import com.lanranex.Activities.Initial.Activities.CodeSignUpInputActivity;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.Initial.Activities.LoginActivity;
import com.lanranex.Activities.Initial.Activities.MainActivity;
import com.lanranex.Activities.Initial.Activities.SplashActivity;
import com.lanranex.Activities.Initial.Activities.PushReceivedActivity;
import com.lanranex.Activities.Initial.Activities.ShareReceivedActivtiy;
import com.lanranex.Activities.Initial.Activities.SignUpActivity;
import com.lanranex.Activities.Initial.Activities.TutorialActivity;
import com.lanranex.Activities.Initial.Activities.UserChannelsActivity;
import com.lanranex.Activities.Initial.Activities.UserDemographicsActivity;
import com.lanranex.Activities.Initial.Activities.UserInterestsActivity;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Activities.Profile.Activities.Configuration.ConfigurationProfileActivity;
import com.lanranex.Activities.Profile.Activities.Configuration.DeleteAccountActivity;
import com.lanranex.Activities.Profile.Activities.Configuration.InputCodeDeleteAccountActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.CustomClasses.CustomApplication;
import com.lanranex.Fragments.Profile.Fragments.ProfileFragment;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import backend.Store;

/** Section A (start-up, account creation, sign-in), deleting the account, signing out, shared links and pushes. */
public class AccountJobsTest extends BackendTestBase {

    /** Requests still on their way (the map's polling) are dropped with the test, before its server stops. */
    private static String sha256(String s) {
        // Guava hashes the UTF-8 bytes of s with SHA-256, and toString gives lowercase hex, 64
        // characters long. This is the form the sign-up test expects for the stored password.
        return Hashing.sha256().hashString(s, StandardCharsets.UTF_8).toString();
    }

    /**
     * Sets the text directly, with no key events, so text watchers see it as one change; an id
     * that is missing or not an EditText ends in an exception.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        // Reads the shown text of any TextView, EditText included, as a plain String so
        // assertEquals can compare it.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view showing the given text (for buttons the layout gives no id). */
    private static View viewWithText(View view, String text) {
        // The search is depth-first and pre-order: the root is tested before its children, and the
        // first match wins. If two views show the same text, the one earlier in the tree is
        // returned. contentEquals compares against the CharSequence itself, so styled text matches
        // too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null tells item() that this subtree has no match, so it moves on to the next child.
        return null;
    }

    /** The app's own screens started since the last look (permission prompts and the like left out). */
    private static List<String> screensStarted() {
        List<String> screens = new ArrayList<>();
        Intent intent;
        // getNextStartedActivity removes each intent as it returns it, so the loop empties the
        // queue. A second call then only sees screens started after this one.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without an explicit component, and classes outside the com.lanranex package,
            // are dropped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.lanranex.")) {
                screens.add(intent.getComponent().getClassName());
            }
        }
        return screens;
    }

    private static String lastToast() {
        // ShadowToast returns the most recent toast only, so a wait on it can only see the last
        // message shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The user leaves the app from this screen and comes back to it: the app closes the session it opened at
     * start and opens one for the stored user.
     */
    private String userSessionAfterBackground(ActivityController<?> screen, int idUser) {
        toBackground(screen);
        // The controller is brought back with start() then resume(), the lifecycle order of
        // returning to the foreground.
        screen.start().resume();
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        // The app's session id changes asynchronously, so the test polls until it names a server
        // session owned by idUser. An id of 0 would match a guest session instead, as the
        // banned-account test shows.
        waitUntil(() -> session(app.idSession) != null && session(app.idSession).idUser == idUser);
        // The id is returned so the caller can later check that this exact session was closed.
        return app.idSession;
    }

    private InitialActivity welcome() {
        // Set before the activity is built. The guest test shows that skipping clears it, and the
        // sign-out test shows that signing out sets it back to true.
        Constants.firstTimeLoginOpen = true;
        // setup() runs create, start, resume and visible, so the views are ready for taps.
        return Robolectric.buildActivity(InitialActivity.class).setup().get();
    }

    // ------------------------------------------------------------------ browse as a guest

    @Test
    public void browseAsGuestFromTheWelcomeScreen() {
        // Committed before MainActivity is built, so the flag is already stored when the activity
        // is created.
        userInfo().edit().putBoolean("displayMapTutorial", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.bottomNavigationView.setSelectedItemId(R.id.navigation_perfil);
        // As a guest, choosing the profile tab does not show a profile; it starts InitialActivity
        // with the profile-specific title checked next.
        InitialActivity initial = next(main, InitialActivity.class);
        assertEquals(initial.getString(R.string.initial_title_profile_click), text(initial, R.id.textViewInitialTitle));

        tap(initial.findViewById(R.id.textViewSkip));
        assertTrue(initial.isFinishing());
        // Skipping starts no new app screen: the welcome screen just finishes, and the map beneath
        // it stays open.
        assertTrue(screensStarted().isEmpty());
        assertFalse(Constants.firstTimeLoginOpen);
        assertFalse(main.isFinishing());
        // The default 0 comes back, so no user id was stored.
        assertEquals(0, userInfo().getInt("idUser", 0));
    }

    // ------------------------------------------------------------------ sign up

    @Test
    public void signUpWithEmailAndAProfilePhoto() throws Exception {
        InitialActivity initial = welcome();
        tap(initial.findViewById(R.id.buttonSignUp));
        SignUpActivity signUp = next(initial, SignUpActivity.class);

        // The device has a camera and a gallery, and the user grants the permissions asked.
        Application app = RuntimeEnvironment.getApplication();
        // These are granted at package level. The result below still has to be delivered by hand,
        // because no permission dialog answers on its own.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        shadowOf(app).grantPermissions(permissions);
        // Registering an activity for each intent makes both resolve, so the app has a camera and
        // a gallery to offer.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), appInfo("com.example.camera"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), appInfo("com.example.gallery"));
        tap(signUp.findViewById(R.id.imageViewProfilePic));
        ShadowActivity.PermissionsRequest asked = shadowOf(signUp).getLastRequestedPermission();
        // Each 0 equals PackageManager.PERMISSION_GRANTED, one per requested permission. The
        // request code is echoed back so the activity's handler matches its own request.
        signUp.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});

        // The gallery returns a picture; the crop screen crops it and hands it back.
        Intent chooser = shadowOf(signUp).getNextStartedActivityForResult().intent;
        // The photo source is offered through a chooser; sending the result against this same
        // intent lets Robolectric route it to the right request.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // picture(...) supplies the Uri of a 300 by 200 image as the gallery's answer.
        shadowOf(signUp).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture(app, 300, 200)));
        // Handling that answer starts the cropper for a result, and its intent carries the picture
        // to crop.
        ShadowActivity.IntentForResult cropRequest = shadowOf(signUp).getNextStartedActivityForResult();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        ViewGroup cropRoot = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        // The cropper's button is reached without an id, as the second child of the content view's
        // root. The next assert proves it is the one that ends with RESULT_OK.
        cropRoot.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The cropper's own result intent is passed back under the original request intent, which
        // completes the round trip.
        shadowOf(signUp).receiveResult(cropRequest.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        // The app sends the name URL-encoded; the account keeps it as typed.
        type(signUp, R.id.editTextUsername, "Núria Viaja");
        type(signUp, R.id.editTextEmail, "nuria@example.com");
        type(signUp, R.id.editTextPassword, "Nuria1234");
        type(signUp, R.id.editTextConfirmPassword, "Nuria1234");
        ((CheckBox) signUp.findViewById(R.id.checkboxSignUpPrivacity)).setChecked(true);
        tap(signUp.findViewById(R.id.buttonSignUp));

        // Sign-up is asynchronous; the activity finishing is the sign that the server answered.
        waitUntil(signUp::isFinishing);
        assertEquals(signUp.getString(R.string.account_created), lastToast());
        Store.User user = server.store.userByName("Núria Viaja");
        // The stored password equals the SHA-256 hex of what was typed, not the typed text.
        assertEquals(sha256("Nuria1234"), user.password);
        // A new email account starts unvalidated, and a validation email is queued for the typed
        // address.
        assertFalse(user.validated);
        assertTrue(server.store.emails.stream().anyMatch(e -> e.to.equals("nuria@example.com") && e.kind.equals("validation")));
        // The cropped photo went up as the profile picture.
        assertTrue(user.profilePic.startsWith("admin/img/users/"));
        // uploads is keyed by the stored picture path. A non-empty byte array shows the file
        // itself arrived, not only its path.
        assertTrue(server.store.uploads.get(user.profilePic).length > 0);
    }

    @Test
    public void signUpChecksTheFormAndTakenNames() {
        // Built directly, without the welcome screen, since only the form is under test.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.editTextUsername, "laura");
        type(signUp, R.id.editTextEmail, "nuria@");
        type(signUp, R.id.editTextPassword, "1234");
        type(signUp, R.id.editTextConfirmPassword, "12345");
        // The four errors are checked right after the tap, with no wait, so they come from checks
        // on the device before any request.
        tap(signUp.findViewById(R.id.buttonSignUp));
        assertEquals(signUp.getString(R.string.email_incorrectly_formatted), text(signUp, R.id.textViewErrorEmail));
        assertEquals(signUp.getString(R.string.password_incorrectly_formatted), text(signUp, R.id.textViewErrorPassword));
        assertEquals(signUp.getString(R.string.passwords_do_not_match), text(signUp, R.id.textViewErrorConfirmPassword));
        // The privacy checkbox is still unchecked, so its error is visible.
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.textViewErrorCheckboxes).getVisibility());

        type(signUp, R.id.editTextEmail, "nuria@example.com");
        type(signUp, R.id.editTextPassword, "Nuria1234");
        type(signUp, R.id.editTextConfirmPassword, "Nuria1234");
        ((CheckBox) signUp.findViewById(R.id.checkboxSignUpPrivacity)).setChecked(true);
        // With the form now valid, a taken name can only be known from the server's answer, which
        // is why the test waits here.
        tap(signUp.findViewById(R.id.buttonSignUp));
        waitUntil(() -> signUp.getString(R.string.user_name_already_exists).equals(text(signUp, R.id.textViewErrorUsername)));

        type(signUp, R.id.editTextUsername, "nuria");
        type(signUp, R.id.editTextEmail, "sofia@example.com");
        // A free name paired with a registered email brings back the email error instead.
        tap(signUp.findViewById(R.id.buttonSignUp));
        waitUntil(() -> signUp.getString(R.string.email_already_registered).equals(text(signUp, R.id.textViewErrorEmail)));
        assertNull(server.store.userByName("nuria"));
        // Neither refused attempt created an account or closed the form.
        assertFalse(signUp.isFinishing());
    }

    // ------------------------------------------------------------------ log in with email

    @Test
    public void logInWithEmailOpensTheMap() {
        // The uuid is stored first so that the login can link this device to the user.
        userInfo().edit().putString("uuid", "device-1").commit();
        InitialActivity initial = welcome();
        tap(initial.findViewById(R.id.buttonSignIn));
        LoginActivity login = next(initial, LoginActivity.class);
        type(login, R.id.editTextLoginEmail, "laura@example.com");
        type(login, R.id.editTextLoginPassword, "Laura1234");
        // The log-in button has no id, so it is found by its label.
        tap(viewWithText(login.getWindow().getDecorView(), login.getString(R.string.log_in)));

        // The request is asynchronous; the first started screen signals that the answer arrived.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
        assertEquals(1, userInfo().getInt("idUser", 0));
        assertEquals("laura", userInfo().getString("userName", ""));
        // Email login stores user type 1, while the Google test below expects 2.
        assertEquals(1, userInfo().getInt("userType", 0));
        // The device is linked to the user and the answer's jwt is kept as the session token.
        waitUntil(() -> !userInfo().getString("token", "").isEmpty());
        // Integer.valueOf makes both arguments objects, so the call resolves to
        // assertEquals(Object, Object) and compares with equals against the map's Integer.
        assertEquals(Integer.valueOf(1), server.store.sessions.get(userInfo().getString("token", "")));
        assertEquals(1, server.store.devices.get("device-1").idUser);
    }

    @Test
    public void logInRefusesAWrongPasswordAnUnvalidatedAndABannedAccount() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View send = viewWithText(login.getWindow().getDecorView(), login.getString(R.string.log_in));
        TextView error = login.findViewById(R.id.textViewErrorPassword);

        // With an empty form, both fields get their own error and no request is needed.
        tap(send);
        assertEquals(login.getString(R.string.email_must_not_be_empty), text(login, R.id.textViewErrorEmail));
        assertEquals(login.getString(R.string.password_must_not_be_empty), error.getText().toString());

        // Each row holds an email, a password and the error text expected for that account.
        String[][] cases = {
                {"laura@example.com", "Wrong1234", login.getString(R.string.password_incorrect)},
                {"newbie@example.com", "Newbie1234", login.getString(R.string.user_not_validated)},
                {"banned@example.com", "Banned1234", login.getString(R.string.user_banned)}};
        for (String[] c : cases) {
            type(login, R.id.editTextLoginEmail, c[0]);
            type(login, R.id.editTextLoginPassword, c[1]);
            tap(send);
            // Every case waits on the same TextView. The three messages differ from each other and
            // from the empty-password one, so each wait can only end on its own case's answer.
            waitUntil(() -> c[2].contentEquals(error.getText()));
        }
        assertTrue(screensStarted().isEmpty());
        // All three refusals leave no screen started and no user stored.
        assertEquals(0, userInfo().getInt("idUser", 0));
    }

    // ------------------------------------------------------------------ Google sign-in

    /** What Google's account picker hands back: an account with an ID token (claims sub, email, name). */
    private static Intent googleAccount(String sub, String email, String name) throws Exception {
        // The JSON is joined by hand with no escaping, so sub, email and name must not contain
        // quotes or backslashes.
        String claims = "{\"sub\":\"" + sub + "\",\"email\":\"" + email + "\",\"name\":\"" + name + "\"}";
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The ID token has the JWT shape: a base64url header and claims without padding, joined by
        // dots, with a fixed last part.
        String idToken = b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".signature";
        // GoogleSignInAccount's own stored form (the library offers no other public way to make one).
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"" + sub + "\",\"tokenId\":\"" + idToken + "\",\"email\":\"" + email
                + "\",\"displayName\":\"" + name + "\",\"serverAuthCode\":\"auth-code-1\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"" + sub + "\",\"grantedScopes\":[\"profile\",\"email\"]}");
        // The account built above expires at the current time in seconds plus 3600, one hour
        // ahead, so it is not expired when the result is handled.
        return new Intent().putExtra("googleSignInAccount", account);
    }

    @Test
    public void signInWithGoogleCreatesTheAccountAndAsksForDemographics() throws Exception {
        InitialActivity initial = welcome();
        tap(initial.findViewById(R.id.buttonLoginGoogle));
        // The account picker is a plain started activity here. Its intent is taken so that the
        // result can be sent back against it.
        Intent picker = shadowOf(initial).getNextStartedActivity();
        shadowOf(initial).receiveResult(picker, Activity.RESULT_OK, googleAccount("g-777", "marta@gmail.example", "Marta Pérez"));

        // The account is created asynchronously; the next started screen marks the end.
        waitUntil(() -> shadowOf(initial).peekNextStartedActivity() != null);
        next(initial, UserDemographicsActivity.class);
        Store.User user = server.store.userByEmail("marta@gmail.example");
        // The new account is tied to the token's sub claim and takes the name claim as its full
        // name.
        assertEquals("g-777", user.googleSub);
        assertEquals("Marta Pérez", user.fullName);
        assertEquals(user.id, userInfo().getInt("idUser", 0));
        assertEquals("marta", userInfo().getString("userName", ""));
        assertEquals(2, userInfo().getInt("userType", 0));
        // Because the default is true, only a stored false passes, so the flag must really be
        // written.
        assertFalse(userInfo().getBoolean("userDemographicsDone", true));
    }

    @Test
    public void signInWithGoogleRefusesAnEmailRegisteredWithAPassword() throws Exception {
        InitialActivity initial = welcome();
        tap(initial.findViewById(R.id.buttonLoginGoogle));
        Intent picker = shadowOf(initial).getNextStartedActivity();
        shadowOf(initial).receiveResult(picker, Activity.RESULT_OK, googleAccount("g-888", "laura@example.com", "Laura"));

        // Since the email already belongs to a password account, the Google sign-in is refused
        // with a toast.
        waitUntil(() -> initial.getString(R.string.email_already_registered).equals(lastToast()));
        // The progress bar is hidden again after the refusal.
        assertEquals(View.GONE, initial.findViewById(R.id.perfilProgressBar).getVisibility());
        assertTrue(screensStarted().isEmpty());
        // The existing user 1, who holds that email, stays unlinked from the Google sub.
        assertNull(server.store.user(1).googleSub);
        assertEquals(0, userInfo().getInt("idUser", 0));
    }

    // ------------------------------------------------------------------ referral code

    @Test
    public void referralCodeIsRedeemedThenTheTutorialOpens() {
        // signIn from BackendTestBase makes user 6 the signed-in user who redeems the code.
        signIn(6);
        // With interests done and the tutorial not done, the screen after a redeemed code is
        // TutorialActivity, as asserted below.
        Intent intent = new Intent().putExtra("interestsDone", true).putExtra("tutorialDone", false);
        CodeSignUpInputActivity activity = Robolectric.buildActivity(CodeSignUpInputActivity.class, intent).setup().get();

        type(activity, R.id.inputCodeSignUp, "NOPE0000");
        tap(activity.findViewById(R.id.buttonOK));
        // An unknown code shows the failure toast and starts no screen.
        waitUntil(() -> activity.getString(R.string.sign_up_code_ko).equals(lastToast()));
        assertTrue(screensStarted().isEmpty());

        // The spaces around the code do not stop it from matching.
        type(activity, R.id.inputCodeSignUp, " LAUR1111 ");
        tap(activity.findViewById(R.id.buttonOK));
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        next(activity, TutorialActivity.class);
        assertEquals(activity.getString(R.string.sign_up_code_ok), lastToast());
        // The code's owner, user 1, has its use counter at 1, and the redeemer, user 6, is marked
        // as having used a code.
        assertEquals(1, server.store.user(1).timesCodeUsed);
        assertTrue(server.store.user(6).usedRegisterCode);
        assertTrue(server.store.notifications.stream().anyMatch(n -> n.idType == 9 && n.idUserTo == 1 && n.idUserFrom == 6));
    }

    // ------------------------------------------------------------------ demographics

    @Test
    public void demographicsQuestionnaireIsSavedThenInterestsOpen() {
        signIn(6);
        // The store is changed directly so that the questionnaire is still pending for this user.
        server.store.user(6).demographicsDone = false;
        // As on a device, a spinner reports its selection once laid out (Robolectric's default reports it at once, with no view).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The finally block clears the property even when an assertion fails, so other tests in
        // the same JVM keep Robolectric's default.
        try {
            answerDemographics();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    private void answerDemographics() {
        UserDemographicsActivity activity = Robolectric.buildActivity(UserDemographicsActivity.class).setup().get();
        RadioGroup gender = activity.findViewById(R.id.radioGroupGender);
        // The gender options arrive from the server, so the test waits for all three radio buttons
        // before reading the first.
        waitUntil(() -> gender.getChildCount() == 3);
        assertEquals("Mujer", ((TextView) gender.getChildAt(0)).getText().toString());

        tap(gender.getChildAt(0));
        tap(activity.findViewById(R.id.radioButtonMore65));
        Spinner location = activity.findViewById(R.id.spinnerLocation);
        // Position 0 holds the prompt text, so the real choices start at 1 and setSelection(2)
        // picks the second of them.
        assertEquals(activity.getString(R.string.user_demographics_title_spinner), location.getItemAtPosition(0));
        location.setSelection(2);
        // Idling the main looper lets the spinner lay out and report the new selection, which the
        // real-selection mode only does once laid out.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Europa", ((TextView) location.getSelectedView()).getText().toString());
        tap(activity.findViewById(R.id.next));

        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        next(activity, UserInterestsActivity.class);
        assertTrue(server.store.user(6).demographicsDone);
        // The store keeps the option ids in answer order: gender, age, then location.
        assertEquals(Arrays.asList(1, 9, 11), server.store.user(6).demographics);
        // The server reads them as the answers given: a woman over 65 from Europe.
        assertEquals(Arrays.asList("Mujer", "Más de 65", "Europa"), server.store.user(6).demographics.stream()
                .map(id -> server.store.demographicOptions.stream().filter(o -> o.id == id).findFirst().get().name).collect(Collectors.toList()));
    }

    // ------------------------------------------------------------------ interests

    /** The list item (laid out) whose text is the given string. */
    private static View item(RecyclerView list, String text) {
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView create its child views;
        // without a layout it has none. Only items that fit in that area are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The whole item that contains the text anywhere in its tree is returned, not the text
            // view itself, so a tap lands on the item.
            if (viewWithText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        // Reached when no laid-out item shows the text, for example when it lies below the
        // 1920-pixel area.
        throw new AssertionError("no item " + text);
    }

    @Test
    public void interestsAreSavedThenTheMapOpens() {
        signIn(6);
        server.store.user(6).interestsDone = false;
        UserInterestsActivity activity = Robolectric.buildActivity(UserInterestsActivity.class).setup().get();
        RecyclerView categories = activity.findViewById(R.id.recyclerGridViewUserInterestsPage1);
        tap(item(categories, activity.getString(R.string.interests_parks)));
        tap(item(categories, activity.getString(R.string.interests_historical)));
        tap(item(categories, activity.getString(R.string.interests_monuments)));
        // A second tap on the same item unselects it, so only two categories stay selected on page
        // 1.
        tap(item(categories, activity.getString(R.string.interests_monuments)));
        tap(activity.findViewById(R.id.textViewNextPage1));
        // Page 2 is a separate list; one choice is picked there before finishing.
        tap(item(activity.findViewById(R.id.recyclerGridViewUserInterestsPage2), activity.getString(R.string.interests_bicycle)));
        tap(activity.findViewById(R.id.textViewEndPage2));

        waitUntil(activity::isFinishing);
        // Finishing starts exactly one app screen, MainActivity.
        assertEquals(Collections.singletonList(MainActivity.class.getName()), screensStarted());
        assertTrue(server.store.user(6).interestsDone);
        // Two category ids remain after the double tap, and page 2 gave one transport id.
        assertEquals(Arrays.asList("11", "6"), server.store.user(6).interestCategories);
        assertEquals(Collections.singletonList("2"), server.store.user(6).interestTransports);
    }

    // ------------------------------------------------------------------ user channels

    @Test
    public void howYouHeardAboutTheAppIsSaved() {
        signIn(6);
        UserChannelsActivity activity = Robolectric.buildActivity(UserChannelsActivity.class).setup().get();
        RecyclerView channels = activity.findViewById(R.id.recyclerGridViewUserChannelsPage1);
        // Picking the "other" channel reveals a free-text field.
        tap(item(channels, activity.getString(R.string.channel_other)));
        EditText other = activity.findViewById(R.id.editTextOthers);
        assertEquals(View.VISIBLE, other.getVisibility());

        // "Others" needs its text before anything is sent.
        tap(activity.findViewById(R.id.textViewSkipPage1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewError).getVisibility());
        // The empty text blocks sending, so the screen stays open.
        assertFalse(activity.isFinishing());

        other.setText("un blog de viajes");
        tap(activity.findViewById(R.id.textViewSkipPage1));
        waitUntil(activity::isFinishing);
        assertEquals(Collections.singletonList(MainActivity.class.getName()), screensStarted());
        // The typed text, not the channel's label, is what the server stores as the channel.
        assertEquals("un blog de viajes", server.store.user(6).channel);
        assertTrue(server.store.user(6).channelsDone);
    }

    // ------------------------------------------------------------------ tutorial

    @Test
    public void tutorialPagesThroughToTheMap() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pages = activity.findViewById(R.id.viewPagerTutorial);
        TextView forward = activity.findViewById(R.id.textViewOmitir);
        // There are three pages, so two forward taps reach the last one, at index 2.
        assertEquals(3, pages.getAdapter().getCount());

        tap(forward);
        assertEquals(1, pages.getCurrentItem());
        // From page index 1 on, the previous-page control is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewPrevious).getVisibility());
        tap(forward);
        assertEquals(2, pages.getCurrentItem());
        assertEquals(activity.getString(R.string.finish), forward.getText().toString());
        // On first run Back does not leave the tutorial.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // On the last page the forward tap ends the tutorial, records it as done and opens the
        // map.
        tap(forward);
        assertTrue(activity.isFinishing());
        assertTrue(userInfo().getBoolean("tutorialDone", false));
        assertEquals(Collections.singletonList(MainActivity.class.getName()), screensStarted());
    }

    // ------------------------------------------------------------------ banned account

    @Test
    public void bannedAccountEmailsSupportOrSignsOut() {
        signIn(4);
        // Stored before the screen is built, so the device and user type are in place when
        // sessions open.
        userInfo().edit().putString("uuid", "device-4").putInt("userType", 1).commit();
        ActivityController<BannedActivity> screen = Robolectric.buildActivity(BannedActivity.class).setup();
        // Backgrounding and returning gives a session owned by user 4. Its id is kept for the
        // closed check after sign-out.
        String banSession = userSessionAfterBackground(screen, 4);
        BannedActivity banned = screen.get();

        tap(banned.findViewById(R.id.textViewEmailSupport));
        Intent chooser = shadowOf(banned).getNextStartedActivity();
        // The tap starts a chooser, and the real email intent is wrapped in its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals(banned.getString(R.string.banned_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(banned.findViewById(R.id.buttonSignOut));
        // Sign-out is asynchronous; the first started screen marks its end.
        waitUntil(() -> shadowOf(banned).peekNextStartedActivity() != null);
        InitialActivity initial = next(banned, InitialActivity.class);
        assertTrue(banned.isFinishing());
        assertEquals(0, userInfo().getInt("idUser", 0));
        // The stored uuid is cleared along with the user id.
        assertEquals("", userInfo().getString("uuid", ""));
        // The user's session is closed and the app goes on in a guest session.
        assertNotNull(session(banSession).closed);
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        waitUntil(() -> session(app.idSession) != null);
        assertEquals(0, session(app.idSession).idUser);
        // Leaving the welcome screen now opens the map as a guest.
        tap(initial.findViewById(R.id.textViewSkip));
        assertEquals(Collections.singletonList(MainActivity.class.getName()), screensStarted());
    }

    // ------------------------------------------------------------------ delete the account

    @Test
    public void deleteAccountWithTheEmailedCode() {
        signIn(6);
        userInfo().edit().putString("uuid", "device-6").commit();
        Intent settings = new Intent().putExtra("perfilPrivado", "0");
        ConfigurationProfileActivity configuration = Robolectric.buildActivity(ConfigurationProfileActivity.class, settings).setup().get();
        tap(configuration.findViewById(R.id.textViewEliminarCuenta));
        DeleteAccountActivity delete = next(configuration, DeleteAccountActivity.class);
        // The delete button starts disabled, and choosing a reason is the step taken before it is
        // tapped.
        assertFalse(delete.findViewById(R.id.buttonEliminarCuenta).isEnabled());
        tap(delete.findViewById(R.id.radioButtonReason4));
        ((EditText) delete.findViewById(R.id.editTextReason4)).setText("Ya no viajo");
        tap(delete.findViewById(R.id.buttonEliminarCuenta));

        waitUntil(() -> shadowOf(delete).peekNextStartedActivity() != null);
        InputCodeDeleteAccountActivity input = next(delete, InputCodeDeleteAccountActivity.class);
        // The first deleteAccount email holds the code the user must type, and it went to user 6's
        // address.
        Store.Email email = server.store.emails.stream().filter(e -> e.kind.equals("deleteAccount")).findFirst().get();
        assertEquals("sofia@example.com", email.to);

        // Types a code that is certain to differ from the emailed one: if the email holds 000000
        // the test types 111111, otherwise it types 000000.
        type(input, R.id.inputCodeDeleteAccount, email.code.equals("000000") ? "111111" : "000000");
        tap(input.findViewById(R.id.buttonDelete));
        waitUntil(() -> input.getString(R.string.delete_account_dialog_error).equals(lastToast()));
        // The wrong code leaves the account in place.
        assertNotNull(server.store.user(6));

        type(input, R.id.inputCodeDeleteAccount, email.code);
        tap(input.findViewById(R.id.buttonDelete));
        waitUntil(() -> shadowOf(input).peekNextStartedActivity() != null);
        // The right code deletes the user and returns to the welcome screen.
        next(input, InitialActivity.class);
        assertTrue(input.isFinishing());
        assertNull(server.store.user(6));
        // The reason typed earlier is stored in the first deletedAccount record.
        assertEquals("Ya no viajo", server.store.records("deletedAccount").get(0).fields.get("reason"));
        assertEquals(0, userInfo().getInt("idUser", 0));
    }

    // ------------------------------------------------------------------ sign out

    @Test
    public void signOutFromTheProfileDrawer() {
        signIn(1);
        // All of these are stored before MainActivity is built.
        userInfo().edit().putString("uuid", "device-1").putInt("userType", 1).putBoolean("displayMapTutorial", false).commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        String userSession = userSessionAfterBackground(screen, 1);
        // A device record is put into the store by hand. The test keeps this reference and later
        // waits for its idUser to become 0, so sign-out must update this same object.
        Store.Device device = new Store.Device();
        device.uuid = "device-1";
        device.idUser = 1;
        server.store.devices.put("device-1", device);
        MainActivity main = screen.get();
        main.bottomNavigationView.setSelectedItemId(R.id.navigation_perfil);
        // Idling runs the pending fragment transaction so the profile fragment can be found by its
        // tag.
        shadowOf(main.getMainLooper()).idle();
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag("PERFIL");
        NavigationView drawer = profile.requireView().findViewById(R.id.nav_view);
        TextView drawerName = drawer.getHeaderView(0).findViewById(R.id.userNameProfile);
        // Waits for the drawer header to show the user's name, which shows the profile has loaded.
        waitUntil(() -> "laura".contentEquals(drawerName.getText()));

        // Runs the sign-out menu item as if the user chose it; it asks for confirmation first.
        drawer.getMenu().performIdentifierAction(R.id.cerrarSesion, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.close_app_question), shadowOf(dialog).getMessage().toString());
        // The positive button confirms the sign-out.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // screensStarted drains the queue on each poll, so the wait ends on the poll that sees
        // InitialActivity started.
        waitUntil(() -> screensStarted().contains(InitialActivity.class.getName()));
        assertTrue(main.isFinishing());
        assertEquals(0, userInfo().getInt("idUser", 0));
        assertNotNull(session(userSession).closed);
        // The device no longer signs requests in as Laura.
        waitUntil(() -> device.idUser == 0);
        // Signing out sets the static flag back to true.
        assertTrue(Constants.firstTimeLoginOpen);
    }

    // ------------------------------------------------------------------ shared link

    @Test
    public void sharedLinkOpensTheSharedPlace() {
        signIn(1);
        // userName is removed so that the later check shows the share flow stored it again.
        userInfo().edit().putString("uuid", "device-1").remove("userName").commit();
        Store.ShareCode code = new Store.ShareCode();
        // The code points at item 5, shared by user 2; the link's i parameter names the code.
        code.code = "k3x9"; code.type = "1"; code.id = "5"; code.idUser = 2;
        server.store.shareCodes.add(code);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.server.example?i=k3x9"));
        // Resolving the link through the package manager checks that the manifest routes such view
        // intents to the share activity.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(ShareReceivedActivtiy.class.getName(), handler.activityInfo.name);
        ShareReceivedActivtiy activity = Robolectric.buildActivity(ShareReceivedActivtiy.class, link).setup().get();

        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PoiDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The code's id arrives as the idPoi extra.
        assertEquals("5", opened.getStringExtra("idPoi"));
        // The stored session was refreshed on the way.
        assertEquals("laura", userInfo().getString("userName", ""));
        assertEquals(Integer.valueOf(1), server.store.sessions.get(userInfo().getString("token", "")));
    }

    @Test
    public void sharedLinkWithAnUnknownCodeOpensTheMapOnAFreshDevice() {
        // No share code named gone is in the store, and no uuid is stored, so this is both an
        // unknown code and an unregistered device.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.server.example?i=gone"));
        ShareReceivedActivtiy activity = Robolectric.buildActivity(ShareReceivedActivtiy.class, link).setup().get();

        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // An unknown code falls back to the map.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The device got its uuid and was registered first.
        String uuid = userInfo().getString("uuid", "");
        assertFalse(uuid.isEmpty());
        assertNotNull(server.store.devices.get(uuid));
    }

    // ------------------------------------------------------------------ tapped push

    @Test
    public void tappedPushOpensTheRouteThenTheMap() {
        signIn(1);
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        // Waits for the app's session before the push, so the push's campaign has a session to
        // land on.
        waitUntil(() -> session(app.idSession) != null);
        // The push payload is JSON text in the data extra. The route id goes to RouteActivity, the
        // numeric id is reported as idPush, and the name becomes the campaign.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), PushReceivedActivity.class)
                .putExtra("data", "{\"activity\":3,\"idRoute\":\"101\",\"id\":77,\"name\":\"rutas-verano\"}");
        ActivityController<PushReceivedActivity> controller = Robolectric.buildActivity(PushReceivedActivity.class, push).setup();
        PushReceivedActivity activity = controller.get();

        // Taken with no wait, so the route screen is started during setup.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("101", opened.getStringExtra("idRoute"));
        assertTrue(opened.getBooleanExtra("myRoute", false));
        assertEquals("rutas-verano", Constants.utmCampaign);
        assertEquals("push", Constants.utmMedium);
        waitUntil(() -> !server.store.records("pushOpened").isEmpty());
        // The push id 77 is reported as the string "77".
        assertEquals("77", server.store.records("pushOpened").get(0).fields.get("idPush"));
        // The session is attributed to the push's campaign.
        Store.Session session = session(app.idSession);
        // The session object is kept, and the wait sees its campaign change on that same object.
        waitUntil(() -> "rutas-verano".equals(session.utmCampaign));
        assertEquals("push", session.utmSource);

        // Coming back from the route leads to the map.
        controller.pause().resume();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A push tapped while the app is in the background: the session opened on its return holds its campaign.
        toBackground(controller);
        // Backgrounding closes the earlier session, which is seen on the same object.
        waitUntil(() -> session.closed != null);
        // The same intent is reused with new data: id 78 and a different campaign name.
        push.putExtra("data", "{\"activity\":3,\"idRoute\":\"101\",\"id\":78,\"name\":\"rutas-otono\"}");
        Robolectric.buildActivity(PushReceivedActivity.class, push).setup();
        // The session opened on return must carry the second push's campaign, not the first.
        waitUntil(() -> session(app.idSession) != null && "rutas-otono".equals(session(app.idSession).utmCampaign));
    }

    @Test
    public void tappedPushOfTheProfileOpensTheProfileTab() {
        signIn(1);
        userInfo().edit().putBoolean("displayMapTutorial", false).commit();
        // The push data names the Perfil fragment, and SplashActivity carries that choice through
        // to MainActivity.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("data", "{\"fragment\":\"Perfil\"}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = next(splash, MainActivity.class);
        // The profile tab ends up selected.
        assertEquals(R.id.navigation_perfil, main.bottomNavigationView.getSelectedItemId());
    }
}
