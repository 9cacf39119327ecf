package com.lanranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.Initial.Activities.MainActivity;
import com.lanranex.Activities.Initial.Activities.SplashActivity;
import com.lanranex.Activities.Initial.Activities.TutorialActivity;
import com.lanranex.Activities.Initial.Activities.UpdateInfoActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.CustomClasses.CustomApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import backend.Store;

/** Section B (the main shell's polling, what's new, the rating reminder) and section K (the non-UI jobs). */
public class ShellJobsTest extends BackendTestBase {

    private static final String OLD_CONNECTION = "2024-05-20 18:30";

    /** Requests still on their way (the map's polling) are dropped with the test, before its server stops. */
    private static CustomApplication app() {
        return (CustomApplication) RuntimeEnvironment.getApplication();
    }

    /** The session the app opened when the process started. */
    private CustomApplication appStarted() {
        waitUntil(() -> session(app().idSession) != null);
        return app();
    }

    /** A returning user's map: signed in, the map tutorial seen, this version's news already shown. */
    private MainActivity main(int idUser) {
        signIn(idUser);
        userInfo().edit().putBoolean("displayMapTutorial", false).putString("latestVersionUpdate", "1.6.0.2").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The app's screens started since the last look. */
    private static List<Intent> screensStarted() {
        List<Intent> screens = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.lanranex.")) screens.add(intent);
        }
        return screens;
    }

    // ------------------------------------------------------------------ notification badge

    @Test
    public void notificationBadgeShowsWhileThereAreUnreadNotifications() {
        MainActivity main = main(1);
        assertFalse(main.newNotifications);

        // The check runs every minute while the map is shown.
        idleFor(Duration.ofSeconds(60));
        waitUntil(() -> main.newNotifications);
        assertEquals(R.drawable.ic_navbar_profile_notification,
                shadowOf(main.bottomNavigationView.getMenu().getItem(2).getIcon()).getCreatedFromResId());

        server.store.notifications.forEach(n -> n.readed = true);
        idleFor(Duration.ofSeconds(60));
        waitUntil(() -> !main.newNotifications);
        assertEquals(R.drawable.ic_navbar_profile, shadowOf(main.bottomNavigationView.getMenu().getItem(2).getIcon()).getCreatedFromResId());
    }

    // ------------------------------------------------------------------ last connection

    @Test
    public void lastConnectionIsRecordedAtStartAndEveryQuarterHour() {
        server.store.user(1).lastConnection = OLD_CONNECTION;
        MainActivity main = main(1);
        waitUntil(() -> !OLD_CONNECTION.equals(server.store.user(1).lastConnection));

        server.store.user(1).lastConnection = OLD_CONNECTION;
        idleFor(Duration.ofMinutes(14));
        assertEquals(OLD_CONNECTION, server.store.user(1).lastConnection);
        idleFor(Duration.ofMinutes(1));
        waitUntil(() -> !OLD_CONNECTION.equals(server.store.user(1).lastConnection));
        assertFalse(main.isFinishing());
    }

    // ------------------------------------------------------------------ what's new

    @Test
    public void whatsNewIsShownOnceAfterUpdating() {
        signIn(1);
        userInfo().edit().putBoolean("displayMapTutorial", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> "1.6.0.2".equals(userInfo().getString("latestVersionUpdate", "")));
        Intent news = screensStarted().stream().filter(i -> i.getComponent().getClassName().equals(UpdateInfoActivity.class.getName())).findFirst().get();

        UpdateInfoActivity info = Robolectric.buildActivity(UpdateInfoActivity.class, news).setup().get();
        TextView title = info.findViewById(R.id.textViewTitle);
        waitUntil(() -> title.getText().length() > 0);
        assertEquals("Novedades de la versión 1.6", title.getText().toString());
        assertEquals("Ahora las rutas promocionadas tienen recompensas al completarlas.", ((TextView) info.findViewById(R.id.textViewDescription)).getText().toString());
        info.findViewById(R.id.buttonForward).performClick();
        assertTrue(info.isFinishing());
        // A reply that arrives after the screen was closed changes nothing (the server answers once the lock is free).
        synchronized (server.store) {
            Robolectric.buildActivity(UpdateInfoActivity.class, news).setup().pause().stop().destroy();
        }
        settle();

        // The next start does not show it again.
        server.store.user(1).lastConnection = OLD_CONNECTION;
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> !OLD_CONNECTION.equals(server.store.user(1).lastConnection));
        assertTrue(screensStarted().stream().noneMatch(i -> i.getComponent().getClassName().equals(UpdateInfoActivity.class.getName())));
    }

    // ------------------------------------------------------------------ rate the app

    @Test
    public void rateTheAppReminderEndsWithTheRatingRecorded() {
        // Ten places visited and no rating yet: the server tells the app to remind, and Play's review flow ends.
        for (int poi = 11; poi <= 15; poi++) server.store.visits.add(new Store.Mark(1, poi, Store.now()));
        main(1);
        waitUntil(() -> server.store.user(1).ratedApp);
    }

    // ------------------------------------------------------------------ application start

    @Test
    @Config(application = StoredUserApplication.class)
    public void applicationStartOpensTheSession() {
        waitUntil(() -> session(app().idSession) != null);
        assertEquals(1, session(app().idSession).idUser);
        assertEquals("device-1", session(app().idSession).deviceUuid);
        assertFalse(FirebaseApp.getApps(app()).isEmpty());
    }

    // ------------------------------------------------------------------ install referrer

    @Test
    public void installReferrerSetsTheSessionAttribution() {
        CustomApplication app = appStarted();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=google&utm_medium=cpc&utm_campaign=verano/2024&utm_content=banner");
        app.sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();

        waitUntil(() -> session(app.idSession).utmCampaign != null);
        Store.Session session = session(app.idSession);
        assertEquals("verano2024", session.utmCampaign);
        assertEquals("cpc", session.utmMedium);
        assertEquals("google", session.utmSource);
        assertEquals("verano2024", Constants.utmCampaign);
        waitUntil(() -> session.events.stream().filter(e -> e.startsWith("campaign_details")).count() == 4);
    }

    // ------------------------------------------------------------------ session tracking

    @Test
    public void sessionTrackingRecordsScreensAndClosesTheSessionInTheBackground() {
        // The first screen, the splash, may open before the session is answered: it is filed under that session.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        CustomApplication app = appStarted();
        String first = app.idSession;
        waitUntil(() -> filed("SplashActivity", first));
        // So is the app_open the splash logs as it starts.
        waitUntil(() -> session(first).events.stream().anyMatch(e -> e.startsWith("app_open ")));
        settle();

        // The app goes to the background: the screen and, once the last screen has stopped, the session close.
        toBackground(splash);
        waitUntil(() -> session(first).closed != null);
        waitUntil(() -> server.store.screens.stream().anyMatch(s -> s.screen.equals("SplashActivity") && s.closed != null));

        // Back in front, a new session is opened, and the screen shown is filed under it.
        splash.start().resume();
        waitUntil(() -> !app.idSession.isEmpty() && !app.idSession.equals(first) && session(app.idSession) != null);
        assertNull(session(app.idSession).closed);
        waitUntil(() -> filed("SplashActivity", app.idSession));
        assertEquals(1, server.store.screens.stream().filter(s -> String.valueOf(s.idSession).equals(first)).count());
    }

    private static boolean filed(String screen, String idSession) {
        return server.store.screens.stream().anyMatch(s -> s.screen.equals(screen) && String.valueOf(s.idSession).equals(idSession));
    }

    // ------------------------------------------------------------------ foreground location

    @Test
    @Config(application = StoredUserApplication.class)
    public void foregroundLocationIsSavedWhenTheUserMovesMoreThanTenMetres() {
        waitUntil(() -> session(app().idSession) != null && session(app().idSession).idUser == 1);
        gpsFix(40.41530, -3.68450);
        gpsFix(40.41534, -3.68450);   // about 4 m further: not saved
        gpsFix(40.41600, -3.68450);   // about 73 m further: saved

        Store.Session session = session(app().idSession);
        waitUntil(() -> session.locations.size() >= 2);
        settle();
        assertEquals(2, session.locations.size());
        assertTrue(session.locations.containsAll(Arrays.asList("40.4153,-3.6845", "40.416,-3.6845")));
    }

    // ------------------------------------------------------------------ geofences

    private boolean geofenceEvent(String id, String type, String event) {
        return server.store.records("geofenceEvent").stream().anyMatch(r -> r.fields.get("idGeofence").equals(id)
                && r.fields.get("typeGeofence").equals(type) && r.fields.get("event").equals(event));
    }

    private List<String> reported(String kind, String field) {
        return server.store.records(kind).stream().map(r -> r.fields.get(field)).collect(Collectors.toList());
    }

    @Test
    public void bootRebuildsTheGeofencesAroundTheLastFix() {
        signIn(1);
        server.store.record("activeGeofence", 1, Map.of("id", "14", "type", "3"));
        server.store.record("activeGeofence", 1, Map.of("id", "2", "type", "2"));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gpsFix(40.4153, -3.6845);   // the last fix before the boot: Parque del Retiro

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("RESETEAO"));
        // The old ones are removed and deactivated; those within 1 km of the fix are added and reported.
        waitUntil(() -> reported("userGeofence", "idGeofence").containsAll(List.of("4", "10", "1")));
        List<String> active = server.store.records("activeGeofence").stream()
                .map(r -> r.fields.get("id") + "_" + r.fields.get("type")).collect(Collectors.toList());
        assertTrue(active.containsAll(List.of("4_3", "10_3", "1_2")));
        assertFalse(active.contains("14_3") || active.contains("2_2"));
        // The device is inside the Retiro's fence: Play services tells the app at once, and again when it leaves.
        waitUntil(() -> geofenceEvent("4", "3", "enter"));
        assertEquals("40.4153", server.store.records("geofenceEvent").get(0).fields.get("lat"));
        gpsFix(40.4300, -3.7000);
        waitUntil(() -> geofenceEvent("4", "3", "exit"));
        assertEquals("-3.7", server.store.records("geofenceEvent").stream()
                .filter(r -> r.fields.get("event").equals("exit")).findFirst().orElseThrow().fields.get("lng"));
    }

    // ------------------------------------------------------------------ analytics events

    @Test
    public void analyticsEventsAreRecordedInTheSession() {
        CustomApplication app = appStarted();
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        initial.findViewById(R.id.textViewSkip).performClick();

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        for (int page = 0; page < 3; page++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            tutorial.findViewById(R.id.textViewOmitir).performClick();
        }

        Store.Session session = session(app.idSession);
        waitUntil(() -> session.events.contains("select_action {\"type\":\"skip login\"}"));
        waitUntil(() -> session.events.contains("tutorial_complete {}"));
    }
}
