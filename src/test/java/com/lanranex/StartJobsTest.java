/*
 * Drives the app's start from the package's launcher intent through SplashActivity, checking where
 * the splash leads for a fresh install, a stored user and user 4, then switches the bottom tabs on
 * a MainActivity. State reaches the app through the inherited signIn and userInfo preferences and
 * through the test server's store, which the assertions then read back. Each test does its setup
 * before launch, so the setup is in place when the splash starts. Each start test hands the splash
 * to next along with the screen it expects.
 */
package com.lanranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanranex.Activities.Initial.Activities.BannedActivity;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.Initial.Activities.MainActivity;
import com.lanranex.Activities.Initial.Activities.SplashActivity;
import com.lanranex.Fragments.Explore.Fragments.ExploreFragment;
import com.lanranex.Fragments.Map.Fragments.MapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start (both ways) and moving between the main tabs. */
public class StartJobsTest extends BackendTestBase {

    /**
     * Starts the splash from the launch intent rather than building it directly, so the manifest's
     * launcher entry is checked as well, and returns only once the splash has started a following
     * screen.
     */
    private SplashActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // peekNextStartedActivity does not remove the intent from Robolectric's queue, so the
        // later call to next can still take that started screen.
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    @Test
    public void freshInstallOpensTheMapAsAGuest() {
        SplashActivity splash = launch();
        MainActivity main = next(splash, MainActivity.class);

        BottomNavigationView tabs = main.findViewById(R.id.navigationView);
        assertEquals(R.id.navigation_mapa, tabs.getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MAPA") instanceof MapFragment);
        // A guest start still reaches the server: the test waits until the store holds at least
        // one device.
        waitUntil(() -> !server.store.devices.isEmpty());
    }

    @Test
    public void storedUserIsRestoredAndReachesTheMap() {
        signIn(1);
        // The device uuid stays stored while the cached user name is removed, so the "laura"
        // asserted below must have been restored during the start.
        userInfo().edit().putString("uuid", "device-1").remove("userName").commit();
        SplashActivity splash = launch();
        MainActivity main = next(splash, MainActivity.class);

        assertEquals("laura", userInfo().getString("userName", ""));
        // The token left in the preferences must map to user 1 in the server's session table.
        assertEquals(Integer.valueOf(1), server.store.sessions.get(userInfo().getString("token", "")));
        assertEquals(R.id.navigation_mapa, ((BottomNavigationView) main.findViewById(R.id.navigationView)).getSelectedItemId());
    }

    @Test
    public void bannedUserIsSentToTheBannedScreen() {
        signIn(4);
        // User 4 must be sent from the splash straight to BannedActivity instead of the map.
        next(launch(), BannedActivity.class);
    }

    @Test
    public void tabsMoveBetweenExploreMapAndProfile() {
        // A returning guest: the first-run map tutorial, which holds the tabs, was seen before.
        userInfo().edit().putBoolean("displayMapTutorial", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView tabs = main.findViewById(R.id.navigationView);

        tabs.setSelectedItemId(R.id.navigation_explore);
        // Fragment transactions run later on the main looper, so it is idled before the fragment
        // manager is queried.
        shadowOf(main.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("EXPLORE") instanceof ExploreFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("EXPLORE").isVisible());

        tabs.setSelectedItemId(R.id.navigation_mapa);
        shadowOf(main.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MAPA").isVisible());
        // Switching tabs hides the explore fragment rather than removing it, so the tag still
        // resolves, but the fragment is no longer visible.
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("EXPLORE").isVisible());

        tabs.setSelectedItemId(R.id.navigation_perfil);
        // For a guest, the profile tab starts InitialActivity instead of showing a fragment.
        next(main, InitialActivity.class);
        // The selection falls back to the map tab, and its fragment is still attached.
        assertEquals(R.id.navigation_mapa, tabs.getSelectedItemId());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MAPA"));
    }
}
