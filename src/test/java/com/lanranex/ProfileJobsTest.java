/*
 * Robolectric tests for the profile and social screens, run against the same backend as the other
 * job tests: each signs in a user, opens a screen as the app would, acts on it, and checks both
 * the views and the server's store. profile() builds MainActivity, switches the bottom navigation
 * to the profile tab and waits for its progress bar to go; drawer, toolbar and header items are
 * then driven from that fragment, and the screens they start are built from intents recorded on
 * MainActivity. startScreen holds one unfinished request open on the backend so a screen draws its
 * first frames before any reply, and pullDown replays a finger drag plus drawn frames so the
 * refresh animation completes. Results of screens started for a result are delivered back by hand
 * with receiveResult.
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
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.lanranex.Activities.Gallery.Activities.ListBuildingsActivity;
import com.lanranex.Activities.Gallery.Activities.ListCitiesActivity;
import com.lanranex.Activities.Gallery.Activities.ListContinentCountriesActivity;
import com.lanranex.Activities.Initial.Activities.MainActivity;
import com.lanranex.Activities.Initial.Activities.TutorialActivity;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Payment.Activities.PaymentWebViewActivity;
import com.lanranex.Activities.Premium.Activities.ClientPortalStripeWebViewActivity;
import com.lanranex.Activities.Premium.Activities.PremiumActiveActivity;
import com.lanranex.Activities.Premium.Activities.PremiumActivity;
import com.lanranex.Activities.Profile.Activities.Configuration.ModifyLanguageActivity;
import com.lanranex.Activities.Profile.Activities.EditProfileActivity;
import com.lanranex.Activities.Profile.Activities.Help.AppVersionActivity;
import com.lanranex.Activities.Profile.Activities.Help.HelpPerfilActivity;
import com.lanranex.Activities.Profile.Activities.Help.MapInformationActivity;
import com.lanranex.Activities.Profile.Activities.IdentifiedActivity;
import com.lanranex.Activities.Profile.Activities.InformationProgressActivity;
import com.lanranex.Activities.Profile.Activities.Legal.LegalActivity;
import com.lanranex.Activities.Profile.Activities.Notifications.ListGroupNotificationsActivity;
import com.lanranex.Activities.Profile.Activities.Notifications.NotificationsFollowRequestActivity;
import com.lanranex.Activities.Profile.Activities.Notifications.NotificationsProfileActivity;
import com.lanranex.Activities.Profile.Activities.ProfileFollowersActivity;
import com.lanranex.Activities.Profile.Activities.ProfileOtherActivity;
import com.lanranex.Activities.Profile.Activities.ProgressUserActivity;
import com.lanranex.Activities.Profile.Activities.ShareCodeSingInActivity;
import com.lanranex.Activities.Profile.Activities.UnfollowUserActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.CustomViews.CustomEditTextEditInfo;
import com.lanranex.CustomViews.CustomSpinnerEditInfo;
import com.lanranex.Fragments.Gallery.Fragments.GalleryFragment;
import com.lanranex.Fragments.Profile.Fragments.ProfileFragment;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import me.toptas.fancyshowcase.FancyShowCaseView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import backend.Store;

/** The profile and social jobs: my profile, editing it, other profiles, follows, notifications, progress, gallery, help, premium. */
public class ProfileJobsTest extends BackendTestBase {

    /**
     * Set by profile(); tests that open screens from the profile read their started intents from
     * this activity, so profile() has to run first.
     */
    private MainActivity main;

    /** The profile tab of a signed-in user, once getProfile has filled it. */
    private ProfileFragment profile(int idUser) {
        signIn(idUser);
        // The map tutorial flag is written false before MainActivity starts; commit() writes
        // synchronously, so the flag is in place when the activity reads it.
        userInfo().edit().putBoolean("displayMapTutorial", false).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(R.id.navigation_perfil);
        // Idling commits the fragment transaction that the tab switch started.
        shadowOf(Looper.getMainLooper()).idle();
        // The profile fragment is found by its tag PERFIL; if the tab switch added none, this is
        // null and the next line throws.
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag("PERFIL");
        // The progress bar is hidden once the profile data has been applied.
        waitUntil(() -> profile.requireView().findViewById(R.id.perfilProgressBar).getVisibility() == View.GONE);
        return profile;
    }

    /**
     * Items are fired through the drawer's menu, not by tapping a view, so the drawer never has to
     * be opened.
     */
    private static void drawerItem(ProfileFragment profile, int id) {
        NavigationView drawer = profile.requireView().findViewById(R.id.nav_view);
        // performIdentifierAction with flags 0 runs the item's selected listener as a tap would.
        drawer.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Looks up from the decor view, so ids anywhere in the activity's window are found.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Row i of a list, scrolled into view as a person would, once Volley's reply has filled the list. */
    private View row(RecyclerView list, int i) {
        // The adapter may be null or short until the reply arrives, so both are polled.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > i);
        // Scrolling makes the list create and bind a holder for position i, which
        // findViewHolderForAdapterPosition only returns once laid out.
        list.scrollToPosition(i);
        waitUntil(() -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Starts a screen whose first frames (which build its toolbar menu) come before the network's
     * reply, as on a phone: a half-sent request keeps the backend's one worker busy meanwhile.
     */
    private <T extends Activity> T startScreen(Class<T> type, Intent intent) {
        // The backend's host and port are taken from its base URL.
        URI backend = URI.create(server.url());
        // try-with-resources closes the socket when the method returns, which frees the connection
        // and lets queued requests be answered.
        try (Socket slowNetwork = new Socket(backend.getHost(), backend.getPort())) {
            // Only the start of a request is written, so the server keeps waiting on this
            // connection for the rest.
            slowNetwork.getOutputStream().write("POST /".getBytes(StandardCharsets.US_ASCII));
            slowNetwork.getOutputStream().flush();
            // 50 ms gives the server time to accept this connection before the screen sends its
            // own requests.
            Thread.sleep(50);
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            // 100 ms of main-thread time runs the screen's first frames, toolbar menu included,
            // while its requests still wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity;
        } catch (IOException | InterruptedException e) {
            // Network and interrupt errors fail the test instead of being declared by every
            // caller.
            throw new AssertionError(e);
        }
    }

    private ProfileOtherActivity otherProfile(int idUser) {
        // The user id travels as a String extra.
        Intent intent = new Intent().putExtra("idUserProfile", String.valueOf(idUser));
        ProfileOtherActivity activity = startScreen(ProfileOtherActivity.class, intent);
        // Ready once the header is visible and the follow button's progress bar is gone, both set
        // after the replies.
        waitUntil(() -> activity.findViewById(R.id.layoutHeaderDetailUser).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.perfilProgressBarSeguir).getVisibility() == View.GONE);
        return activity;
    }

    /** A pull down on the view, as a finger would drag it. */
    private static void pullDown(View view) {
        // All events share one down time; each later event is stamped relative to it.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 60 px apart and 16 ms apart, take the finger from y=10 to y=610, a long
            // downward drag.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        }
        // The up event lands where the last move ended, at y=610.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 610, 0));
        // The spinner's settle animation runs as the screen draws frames.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames, 16 ms apart, give the animation about a second of drawn time.
        for (int frame = 0; frame < 60; frame++) {
            drawingTime(view);
            view.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Stamps the frame time a display would give the views before they draw. */
    private static void drawingTime(View view) {
        // Writes the current uptime into the private mDrawingTime of the view's attach info, the
        // value View.getDrawingTime returns during a draw.
        try {
            Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            // The view must be attached: a detached view has no attach info, and getClass on null
            // throws.
            Object info = attachInfo.get(view);
            Field time = info.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(info, SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            // A missing field means the framework's internals differ from what this reflection
            // expects, which fails the test.
            throw new AssertionError(e);
        }
    }

    @Test
    public void viewMyProfile() {
        // User 1's own profile, with its counts as the store holds them.
        ProfileFragment profile = profile(1);
        View root = profile.requireView();
        assertEquals("2", text(root, R.id.numFollowers));
        assertEquals("2", text(root, R.id.numFollowing));
        assertEquals("5", text(root, R.id.numIdentifiedRoutes));
        assertEquals("1", text(root, R.id.textViewLevel));
        assertEquals("Me encanta descubrir rincones nuevos", text(root, R.id.textViewDescriptionProfile));
        assertEquals("laura", text(root, R.id.main_toolbar_title));
        // The drawer's header holds the email and the sign-up code.
        View header = ((NavigationView) root.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("laura@example.com", text(header, R.id.emailProfile));
        assertEquals("LAUR1111", text(header, R.id.textViewRegistrationCode));

        // Tapping the code's row shares it through an ACTION_SEND intent started from
        // MainActivity.
        tap(header.findViewById(R.id.linearLayoutRegistrationCode));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("LAUR1111"));

        // A new follower shows after pulling the profile down.
        server.store.follows.add(new Store.Follow(3, 1));
        pullDown(root.findViewById(R.id.perfilSwipeRefreshLayout));
        // The count changes only after the refresh's reply, so it is polled.
        waitUntil(() -> "3".equals(text(root, R.id.numFollowers)));
    }

    private EditProfileActivity editProfile() {
        ProfileFragment profile = profile(1);
        // The edit item in the drawer starts EditProfileActivity from MainActivity.
        drawerItem(profile, R.id.editarPerfil);
        EditProfileActivity edit = open(main, EditProfileActivity.class);
        // The gender spinner is filled from the profile reply; a selection means the form holds
        // the current data.
        waitUntil(() -> ((CustomSpinnerEditInfo) edit.findViewById(R.id.spinnerGender)).getSelectedItem() != null);
        return edit;
    }

    @Test
    public void editMyProfileWithANewPhoto() throws Exception {
        EditProfileActivity edit = editProfile();
        assertEquals("laura", ((CustomEditTextEditInfo) edit.findViewById(R.id.nombreUsuarioEditar)).getEditTextValue());
        ((CustomEditTextEditInfo) edit.findViewById(R.id.nombreUsuarioEditar)).setEditTextValue("laura_g");
        ((CustomEditTextEditInfo) edit.findViewById(R.id.editTextDescripcion)).setEditTextValue("Siempre de viaje");

        // A new photo from the gallery, cropped.
        Application app = RuntimeEnvironment.getApplication();
        // All three permissions are granted at the application level so the screen's permission
        // checks pass.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        shadowOf(app).grantPermissions(permissions);
        // Each action is resolved by an exact intent match, so both the camera and the gallery
        // show up when the screen builds its chooser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), appInfo("com.example.camera"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), appInfo("com.example.gallery"));
        tap(edit.findViewById(R.id.perfil_image_editar));
        ShadowActivity.PermissionsRequest asked = shadowOf(edit).getLastRequestedPermission();
        // Three zeros equal PERMISSION_GRANTED for each permission asked for.
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        // The chooser is the first activity started for a result after the permissions were
        // granted.
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The returned Uri, from picture(app, 240, 240), is the image the user picked.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture(app, 240, 240)));
        ShadowActivity.IntentForResult cropRequest = shadowOf(edit).getNextStartedActivityForResult();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        ((ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // The cropped image goes back to the edit screen keyed by the cropper's start intent.
        shadowOf(edit).receiveResult(cropRequest.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        // optionsdrawer is the toolbar item that saves the profile.
        shadowOf(edit).clickMenuItem(R.id.optionsdrawer);
        // The edit screen finishes once the save has been sent, so the store is checked after
        // this.
        waitUntil(edit::isFinishing);
        Store.User laura = server.store.user(1);
        assertEquals("laura_g", laura.username);
        assertEquals("Siempre de viaje", laura.description);
        // The new profile picture names a non-empty upload in the store.
        assertTrue(server.store.uploads.get(laura.profilePic).length > 0);
        // The edit screen was started from MainActivity, so its result goes there, keyed by the
        // edit screen's own intent; the profile fragment then shows the new values.
        shadowOf(main).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        View root = main.getSupportFragmentManager().findFragmentByTag("PERFIL").requireView();
        assertEquals("laura_g", text(root, R.id.main_toolbar_title));
        assertEquals("Siempre de viaje", text(root, R.id.textViewDescriptionProfile));
    }

    @Test
    public void editMyProfileRefusesAnEmptyOrTakenName() {
        EditProfileActivity edit = editProfile();
        CustomEditTextEditInfo name = edit.findViewById(R.id.nombreUsuarioEditar);
        // A name of only spaces counts as empty.
        name.setEditTextValue("  ");
        shadowOf(edit).clickMenuItem(R.id.optionsdrawer);
        // The empty-name error is shown with no wait, so this check is made in the app before any
        // request.
        assertEquals(edit.getString(R.string.user_name_must_not_be_empty), text(edit, R.id.textViewErrorName));

        name.setEditTextValue("sofia");
        // A name another user already has is only refused by the server, hence the wait below.
        shadowOf(edit).clickMenuItem(R.id.optionsdrawer);
        waitUntil(() -> edit.getString(R.string.user_name_already_exists).equals(text(edit, R.id.textViewErrorName)));
        // The screen stays open and the stored name is unchanged.
        assertFalse(edit.isFinishing());
        assertEquals("laura", server.store.user(1).username);
    }

    private static FancyShowCaseView tutorial(Activity activity) {
        // Looks for the tutorial view among the decor view's direct children; returns null when
        // none is showing.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof FancyShowCaseView) return (FancyShowCaseView) decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void viewAnotherUsersOrACompanysProfile() {
        signIn(1);
        // User 6's profile, which user 1 already follows, as the unfollow label shows.
        ProfileOtherActivity sofia = otherProfile(6);
        assertEquals("sofia", text(sofia, R.id.main_toolbar_title));
        assertEquals("1", text(sofia, R.id.numFollowers));
        assertEquals("6", text(sofia, R.id.numIdentifiedRoutes));
        assertEquals("3", text(sofia, R.id.textViewLevel));
        assertEquals(sofia.getString(R.string.unfollow), text(sofia, R.id.follow));
        // The first public route of that profile is listed once its reply arrives.
        assertEquals("Barcelona modernista", text(row(sofia.findViewById(R.id.recyclerViewRoutes), 0), R.id.nameRoute));

        // A company: its name over the header, its routes counted, and a first-visit tutorial.
        ProfileOtherActivity company = otherProfile(3);
        assertEquals("madridtours", text(company, R.id.textViewNameCompany));
        assertEquals("2", text(company, R.id.numIdentifiedRoutes));
        assertEquals(View.VISIBLE, company.findViewById(R.id.buttonJoinCommunity).getVisibility());
        FancyShowCaseView page1 = tutorial(company);
        // The tutorial's first page names the company through a format resource.
        assertEquals(company.getString(R.string.tutorial_profile_company_page_1, "madridtours"), text(page1, R.id.textViewDescription));
        // Each click moves the tutorial on; after two clicks none is showing.
        page1.performClick();
        tutorial(company).performClick();
        assertNull(tutorial(company));
        // The default of true means this passes only if the flag was written as false.
        assertFalse(userInfo().getBoolean("displayProfileCompanyTutorial", true));

        // A private account shows no routes to whom does not follow it.
        ProfileOtherActivity marcos = otherProfile(2);
        // User 2's account is private and not followed by user 1, so the private block shows and
        // the route list is gone.
        assertEquals(View.VISIBLE, marcos.findViewById(R.id.layoutPerfilOtherPrivat).getVisibility());
        assertEquals(View.GONE, marcos.findViewById(R.id.recyclerViewRoutes).getVisibility());

        // The company on its own profile: its routes open as its own.
        signIn(3);
        ProfileOtherActivity own = otherProfile(3);
        tap(row(own.findViewById(R.id.recyclerViewRoutes), 0));
        // Opened from its own profile, a route is marked myRoute.
        assertTrue(started(own, RouteActivity.class).getBooleanExtra("myRoute", false));
    }

    @Test
    public void followRequestCancelAndUnfollow() {
        signIn(1);
        ProfileOtherActivity marcos = otherProfile(2);
        TextView follow = marcos.findViewById(R.id.follow);
        // Following a private account sends a request instead of following at once.
        tap(follow);
        waitUntil(() -> server.store.followRequest(1, 2) != null);
        assertEquals(marcos.getString(R.string.pending), follow.getText().toString());
        // Coming back later, the pending request can be withdrawn.
        ProfileOtherActivity again = otherProfile(2);
        TextView pending = again.findViewById(R.id.follow);
        assertEquals(again.getString(R.string.pending), pending.getText().toString());
        // Tapping a pending request withdraws it.
        tap(pending);
        waitUntil(() -> server.store.followRequest(1, 2) == null);
        assertEquals(again.getString(R.string.follow), pending.getText().toString());

        ProfileOtherActivity sofia = otherProfile(6);
        TextView followSofia = sofia.findViewById(R.id.follow);
        // Tapping the button of an account already followed opens a confirmation screen instead of
        // unfollowing at once.
        tap(followSofia);
        UnfollowUserActivity confirm = open(sofia, UnfollowUserActivity.class);
        assertEquals("sofia", text(confirm, R.id.textViewUnfollowUser));
        tap(confirm.findViewById(R.id.buttonUnfollow));
        // The confirmation screen finishes after the unfollow has been stored.
        waitUntil(confirm::isFinishing);
        assertFalse(server.store.follows(1, 6));
        // The result is delivered with the confirmation screen's own code, so the button changes
        // only as that screen decided.
        shadowOf(sofia).receiveResult(confirm.getIntent(), shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertEquals(sofia.getString(R.string.follow), followSofia.getText().toString());

        // Following again goes straight through for this account.
        tap(followSofia);
        waitUntil(() -> server.store.follows(1, 6));
        assertEquals(sofia.getString(R.string.unfollow), followSofia.getText().toString());
    }

    @Test
    public void reportAndBlockAUser() {
        signIn(1);
        ProfileOtherActivity sofia = otherProfile(6);
        shadowOf(sofia).clickMenuItem(R.id.perfilMenuDenunciar);
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 in the reasons list is recorded by the store as reason "1".
        reasons.getListView().performItemClick(null, 1, 1);
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !server.store.records("reportUser").isEmpty());
        Store.Record report = server.store.records("reportUser").get(0);
        assertEquals("6", report.fields.get("idUserReported"));
        assertEquals("1", report.fields.get("reason"));

        shadowOf(sofia).clickMenuItem(R.id.perfilMenuBlock);
        waitUntil(() -> server.store.blocked(1, 6));
        // Blocking also removes the follows in both directions.
        assertFalse(server.store.follows(1, 6) || server.store.follows(6, 1));
        // The block layout shows once the server has answered.
        waitUntil(() -> sofia.findViewById(R.id.layoutPerfilOtherBlock).getVisibility() == View.VISIBLE);
    }

    @Test
    public void followersAndFollowingWithSearch() {
        ProfileFragment profile = profile(1);
        tap(profile.requireView().findViewById(R.id.followers));
        // Turned, the screen is built again with the same lists.
        ActivityController<ProfileFollowersActivity> screen = Robolectric.buildActivity(ProfileFollowersActivity.class, launched(main, ProfileFollowersActivity.class)).setup();
        screen.recreate();
        ProfileFollowersActivity followers = screen.get();
        TabLayout tabs = followers.findViewById(R.id.tabLayoutSeguidores);
        // The first tab's title is the follower count, a space, then the followers label.
        assertEquals("2 " + followers.getString(R.string.followers), tabs.getTabAt(0).getText().toString());
        RecyclerView list = followers.findViewById(R.id.recyclerViewSeguidores);
        assertEquals("marcos", text(row(list, 0), R.id.itemFollwerUsersName));
        assertEquals("sofia", text(row(list, 1), R.id.itemFollwerUsersName));

        ((EditText) followers.findViewById(R.id.perfilSearchEditText)).setText("sof");
        // The clock is advanced 600 ms so any delayed search started by the text change can run
        // before the list is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("sofia", text(row(list, 0), R.id.itemFollwerUsersName));

        // Tab 1 holds the accounts followed.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView following = followers.findViewById(R.id.recyclerViewSeguidos);
        assertEquals("madridtours", text(row(following, 0), R.id.itemFollwerUsersName));
        tap(row(following, 0));
        // Tapping a followed account opens its profile with its id as a String.
        assertEquals("3", launched(followers, ProfileOtherActivity.class).getStringExtra("idUserProfile"));
    }

    @Test
    public void acceptAndRejectFollowRequests() {
        // User 2 has follow requests waiting.
        ProfileFragment profile = profile(2);
        ((Toolbar) profile.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.notifications, 0);
        NotificationsProfileActivity notifications = next(main, NotificationsProfileActivity.class);
        RecyclerView list = notifications.findViewById(R.id.recyclerViewNotificaciones);
        View group = row(list, 0);
        // Requests from two users are grouped in one row naming both.
        assertEquals(notifications.getString(R.string.notification_two_users, "sofia", "madridtours"), text(group, R.id.itemNotificacionPerfilUsersName));

        tap(group);
        NotificationsFollowRequestActivity requests = open(notifications, NotificationsFollowRequestActivity.class);
        RecyclerView requestList = requests.findViewById(R.id.recyclerViewNotificacionesFollow);
        View madridtours = row(requestList, 0);
        assertEquals("madridtours", text(madridtours, R.id.itemNotificacionPerfilUsersName));
        // buttonLeft accepts: the follow from user 3 to user 2 is stored.
        tap(madridtours.findViewById(R.id.buttonLeft));
        waitUntil(() -> server.store.follows(3, 2));
        // The accepted request stays as a new follower; the rejected one goes.
        assertEquals(requests.getString(R.string.notifications_follow_aceptada), text(row(requestList, 0), R.id.itemNotificacionPerfilDescripcion));
        View sofia = row(requestList, 1);
        assertEquals("sofia", text(sofia, R.id.itemNotificacionPerfilUsersName));
        // buttonRight rejects: the request is dropped and no follow is stored.
        tap(sofia.findViewById(R.id.buttonRight));
        waitUntil(() -> server.store.followRequests.isEmpty());
        assertFalse(server.store.follows(6, 2));
        assertTrue(server.store.notifications.stream().anyMatch(n -> n.idType == 7 && n.idUserTo == 3 && n.idUserFrom == 2));

        // Back on the notifications, the answered requests are gone.
        requests.onSupportNavigateUp();
        int before = list.getAdapter().getItemCount();
        shadowOf(notifications).receiveResult(requests.getIntent(), shadowOf(requests).getResultCode(), shadowOf(requests).getResultIntent());
        // After the result the notifications list has one row fewer, the group of answered
        // requests.
        assertEquals(before - 1, list.getAdapter().getItemCount());
    }

    @Test
    public void readNotificationsAndTheGroupOfNewFollowers() {
        signIn(1);
        server.store.notify(1, 1, 6, 0, 0, 0);
        // The notifications screen is opened directly, without going through the profile.
        NotificationsProfileActivity notifications = Robolectric.buildActivity(NotificationsProfileActivity.class).setup().get();
        RecyclerView list = notifications.findViewById(R.id.recyclerViewNotificaciones);
        View followers = row(list, 0);
        assertEquals(notifications.getString(R.string.notification_two_users, "sofia", "marcos"), text(followers, R.id.itemNotificacionPerfilUsersName));
        assertEquals(notifications.getString(R.string.started_following), text(followers, R.id.itemNotificacionPerfilDescripcion));
        View review = row(list, 1);
        assertEquals(notifications.getString(R.string.notification_route_review), text(review, R.id.itemNotificacionPerfilDescripcion));
        // Opening the list marks every notification addressed to user 1 as read.
        assertTrue(server.store.notifications.stream().filter(n -> n.idUserTo == 1).allMatch(n -> n.readed));
        tap(review);
        // A review notification opens its route, passing the route id as a String.
        assertEquals("101", started(notifications, RouteActivity.class).getStringExtra("idRoute"));

        tap(row(list, 0));
        ListGroupNotificationsActivity group = next(notifications, ListGroupNotificationsActivity.class);
        RecyclerView users = group.findViewById(R.id.recyclerViewNotificacionesGrupo);
        assertEquals("sofia", text(row(users, 0), R.id.textViewUsername));
        // A follow made today shows the today label rather than a date.
        assertEquals(group.getString(R.string.today), text(row(users, 0), R.id.textViewDate));
        assertEquals("marcos", text(row(users, 1), R.id.textViewUsername));
        tap(row(users, 1));
        assertEquals("2", started(group, ProfileOtherActivity.class).getStringExtra("idUserProfile"));
    }

    @Test
    public void myLevelAndProgressByContinentAndCountry() {
        ProfileFragment profile = profile(1);
        tap(profile.requireView().findViewById(R.id.imageViewLevel));
        // The progress screen is built from the intent MainActivity started, through startScreen
        // so its toolbar menu exists before the replies.
        ProgressUserActivity progress = startScreen(ProgressUserActivity.class, shadowOf(main).getNextStartedActivity());
        waitUntil(() -> "1".equals(text(progress, R.id.textViewLevel)));
        assertEquals(progress.getString(R.string.range_level_1), text(progress, R.id.textViewTitleLevel));
        assertEquals("0/100", text(progress, R.id.textViewTotal));
        // The percentage text is the number followed by the quests_percent string.
        assertEquals("90" + progress.getString(R.string.quests_percent), text(progress, R.id.textViewPercentage));
        // The clock is advanced 1.1 s so delayed main-thread work on the progress screen runs
        // before its menu is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Menu menu = ((Toolbar) progress.findViewById(R.id.toolbar)).getMenu();
        // The first toolbar item is fired by its own id, whatever that id is.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        InformationProgressActivity information = next(progress, InformationProgressActivity.class);
        RecyclerView levels = information.findViewById(R.id.recyclerViewInformation);
        // The information screen lists five levels, the last with its own description.
        assertEquals(5, levels.getAdapter().getItemCount());
        assertEquals(information.getString(R.string.range_level_description_5), text(row(levels, 4), R.id.textViewDescriptionLevel));

        tap(profile.requireView().findViewById(R.id.linearLayoutidentificados));
        IdentifiedActivity identified = next(main, IdentifiedActivity.class);
        // The identified count matches the profile's.
        assertEquals("5", text(identified, R.id.textViewIdentificados));
        View europe = row(identified.findViewById(R.id.recyclerViewProgressCountries), 0);
        assertEquals("Europa", text(europe, R.id.textViewCountry));
        tap(europe.findViewById(R.id.linearLayoutItemCountry));
        ListContinentCountriesActivity countries = next(identified, ListContinentCountriesActivity.class);
        View spain = row(countries.findViewById(R.id.recyclerViewCountries), 0);
        assertEquals("España", text(spain, R.id.nombre));
        tap(spain);
        ListCitiesActivity cities = next(countries, ListCitiesActivity.class);
        View madrid = row(cities.findViewById(R.id.recyclerViewCities), 0);
        assertEquals("Madrid", text(madrid, R.id.nombre));
        assertEquals("5", text(madrid, R.id.textViewNumVisitedPois));
        // The city's places she has visited, in a grid that has room on the screen.
        tap(madrid);
        ListBuildingsActivity places = next(cities, ListBuildingsActivity.class);
        RecyclerView grid = places.findViewById(R.id.recyclerViewEdificios);
        // The places grid must hold all five visited places before its rows are read.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 5);
        assertEquals("Museo del Prado", text(row(grid, 0), R.id.nombreEdificio));
        // A height above zero shows the grid was laid out with room on the screen.
        assertTrue(grid.getHeight() > 0);
    }

    @Test
    public void galleryOfCountriesCitiesAndPlaces() {
        signIn(1);
        GalleryFragment gallery = new GalleryFragment();
        // The fragment is hosted in a plain AppCompatActivity so it can be tested outside
        // MainActivity.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment at once, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gallery).commitNow();
        // 100 ms of idle time lets the fragment's first requests be sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = gallery.requireView();
        RecyclerView countries = root.findViewById(R.id.recyclerViewCountries);
        assertEquals("España", text(row(countries, 0), R.id.nombre));
        assertEquals("Francia", text(row(countries, 1), R.id.nombre));
        // Only the countries with places visited.
        tap(root.findViewById(R.id.buttonFilterVisited));
        waitUntil(() -> countries.getAdapter().getItemCount() == 1);

        ((TabLayout) root.findViewById(R.id.galleryTabLayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cities = root.findViewById(R.id.recyclerViewCities);
        View madrid = row(cities, 0);
        assertEquals("Madrid", text(madrid, R.id.nombre));
        tap(madrid);
        // Tapping a city starts the buildings screen from the host activity.
        ListBuildingsActivity buildings = open(host, ListBuildingsActivity.class);
        View prado = row(buildings.findViewById(R.id.recyclerViewEdificios), 0);
        assertEquals("Museo del Prado", text(prado, R.id.nombreEdificio));
        tap(prado.findViewById(R.id.imageViewEdificio));
        // Tapping a place's image opens its details with its id as a String.
        assertEquals("1", started(buildings, PoiDetailsActivity.class).getStringExtra("idPoi"));

        // The places tab lists the places.
        ((TabLayout) root.findViewById(R.id.galleryTabLayout)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView places = root.findViewById(R.id.recyclerViewEdificios);
        assertEquals("Museo del Prado", text(row(places, 0), R.id.nombreEdificio));
    }

    @Test
    public void shareMySignUpCode() {
        // The code's use count is set in the store before the profile loads.
        server.store.user(1).timesCodeUsed = 2;
        ProfileFragment profile = profile(1);
        View header = ((NavigationView) profile.requireView().findViewById(R.id.nav_view)).getHeaderView(0);
        tap(header.findViewById(R.id.informationRegisterCode));
        ShareCodeSingInActivity share = next(main, ShareCodeSingInActivity.class);
        assertEquals("LAUR1111", text(share, R.id.textViewCodiSignUp));
        // The used count arrives from the server, so the label is polled; it reads used over
        // limit, with a trailing space.
        waitUntil(() -> "(2/3) ".equals(text(share, R.id.textViewCodeUsed)));
        tap(share.findViewById(R.id.layoutShareCode));
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("LAUR1111"));
    }

    @Test
    public void helpMapInformationAppVersionAndLegal() {
        ProfileFragment profile = profile(1);
        drawerItem(profile, R.id.help);
        HelpPerfilActivity help = next(main, HelpPerfilActivity.class);
        tap(help.findViewById(R.id.textViewTutorial));
        // Opened from the help screen, the tutorial gets openedFromProfile set to true.
        assertTrue(next(help, TutorialActivity.class).getIntent().getBooleanExtra("openedFromProfile", false));
        tap(help.findViewById(R.id.textViewInformation));
        assertEquals(help.getString(R.string.map_dropMenu_information), text(next(help, MapInformationActivity.class), R.id.main_toolbar_title));
        tap(help.findViewById(R.id.textViewAppVersion));
        AppVersionActivity version = next(help, AppVersionActivity.class);
        // The version text is the app_version label, a space, then BuildConfig.VERSION_NAME.
        assertEquals(version.getString(R.string.app_version) + " " + BuildConfig.VERSION_NAME, text(version, R.id.textViewAppVersion));

        drawerItem(profile, R.id.legal);
        LegalActivity legal = next(main, LegalActivity.class);
        tap(legal.findViewById(R.id.textViewPolicyPrivacy));
        Intent pdf = shadowOf(legal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        // The legal documents open as PDFs through ACTION_VIEW intents.
        assertTrue(pdf.getDataString().endsWith("/legal/Politica_privacidad_app.pdf"));
        tap(legal.findViewById(R.id.textViewTermsConditions));
        assertTrue(shadowOf(legal).getNextStartedActivity().getDataString().endsWith("/legal/Terminos_y_condiciones_uso_app.pdf"));
    }

    @Test
    public void changeAppLanguage() {
        ModifyLanguageActivity activity = Robolectric.buildActivity(ModifyLanguageActivity.class).setup().get();
        assertEquals(activity.getString(R.string.change_language), text(activity, R.id.main_toolbar_title));
        CustomSpinnerEditInfo languages = activity.findViewById(R.id.spinnerLanguages);
        // With the test's default locale the spinner starts on English.
        assertEquals("English", languages.getSelectedItem());
        languages.setSelection(1);
        // The spinner's second entry is Español.
        assertEquals("Español", languages.getSelectedItem());
    }

    @Test
    public void premiumOfferPaymentAndPortal() {
        signIn(1);
        PremiumActivity offer = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        assertEquals(offer.getString(R.string.information_premium_subtitle), text(offer, R.id.main_toolbar_title));
        tap(offer.findViewById(R.id.buttonPayment));
        // No screen is started right after the payment button is tapped.
        assertNull(shadowOf(offer).getNextStartedActivity());

        // The payment page opens in a web view (which Robolectric does not load) with the customer id.
        PaymentWebViewActivity payment = Robolectric.buildActivity(PaymentWebViewActivity.class,
                new Intent().putExtra("customerId", "cus_laura")).setup().get();
        WebView web = payment.findViewById(R.id.paymentWebView);
        // The payment page needs JavaScript, and a WebViewClient is set so the page stays inside
        // the app's web view.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web).getWebViewClient());
        payment.onBackPressed();
        // Back on the payment page finishes the screen.
        assertTrue(payment.isFinishing());

        // The active subscription's screen, started with its end and the portal's address.
        Intent subscription = new Intent().putExtra("premiumUntil", "2027-03-01 10:00:00").putExtra("customerPortalUrl", server.url() + "portal");
        PremiumActiveActivity active = Robolectric.buildActivity(PremiumActiveActivity.class, subscription).setup().get();
        // The date-time extra is shown as day/month/year, without the time.
        assertEquals("01/03/2027", text(active, R.id.textViewPremiumUntilDate));
        tap(active.findViewById(R.id.buttonCustomerPortal));
        ClientPortalStripeWebViewActivity portal = next(active, ClientPortalStripeWebViewActivity.class);
        // The portal screen loads exactly the address passed in customerPortalUrl.
        assertEquals(server.url() + "portal", shadowOf((WebView) portal.findViewById(R.id.clientPortalWebView)).getLastLoadedUrl());
    }
}
