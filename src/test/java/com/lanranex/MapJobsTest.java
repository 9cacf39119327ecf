/*
 * Robolectric tests that drive the map tab of MainActivity against the backend store that
 * BackendTestBase supplies, and check what the map draws against that store. Each test signs in or
 * stays a guest, grants location, builds the screen and waits for the map and its first load, then
 * sends a GPS fix. Tests read the GeoJSON features straight from the Mapbox style sources and
 * compare their id and visited properties with server.store. Taps on the map go through the map's
 * projection to screen pixels. Started activities, toasts and dialogs are read through Robolectric
 * shadows. The main, map and mapbox fields are filled by startMap, so every view or map helper
 * needs it to have run first.
 */
package com.lanranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.lanranex.Activities.General.RewardWonActivity;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.Initial.Activities.MainActivity;
import com.lanranex.Activities.Map.Activities.MapListActivity;
import com.lanranex.Activities.Map.Activities.RankingActivity;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Profile.Activities.InformationProgressActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Fragments.Map.Fragments.MapFragment;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import backend.Store;
import me.toptas.fancyshowcase.FancyShowCaseView;

/** The map jobs: POIs and routes on the map, filters, selection, location, visiting, search, lists, rankings. */
public class MapJobsTest extends BackendTestBase {

    /**
     * The main screen that startMap or the tutorial test builds; the shadow calls on started
     * activities and permissions read from it.
     */
    private MainActivity main;
    /**
     * The fragment found under the tag "MAPA"; view() searches its root view, and requireView
     * throws if the fragment has none yet.
     */
    private MapFragment map;
    /**
     * The map handle that startMap captures through getMapAsync; features, ids and poisOnScreen
     * read its style and projection.
     */
    private MapboxMap mapbox;

    /** Opens the map tab for the user (0: a guest), the tutorial already seen; a GPS fix arrives once the map shows. */
    private void openMap(int idUser, double latitude, double longitude) {
        // An id of 0 skips sign-in, so the map opens for a guest.
        if (idUser != 0) signIn(idUser);
        // Location is granted before the screen is built; the test that skips this step sees the
        // screen ask for ACCESS_FINE_LOCATION on start.
        grantLocation();
        startMap();
        gpsFix(latitude, longitude);
    }

    /**
     * Reads this build's versionName from the package manager so startMap can store it as the
     * latest version already shown.
     */
    private static String versionName() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception becomes an AssertionError, so a missing package fails the
            // test.
            throw new AssertionError(e);
        }
    }

    /** Starts the main screen on the map tab (the tutorial and this version's news seen before) and waits until the map shows. */
    private void startMap() {
        // The flags are written with commit, which writes at once, before the activity is built,
        // so the screen reads them on its first start.
        userInfo().edit().putBoolean("displayMapTutorial", false).putBoolean("displayMapTutorialLocation", false)
                .putString("latestVersionUpdate", versionName()).commit();
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // when it is looked up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        map = (MapFragment) main.getSupportFragmentManager().findFragmentByTag("MAPA");
        // A holder the lambda can fill, since a plain local can't be assigned inside it.
        AtomicReference<MapboxMap> ref = new AtomicReference<>();
        ((MapView) view(R.id.mapView)).getMapAsync(ref::set);
        // Both conditions matter: the map callback alone can come before the first load ends, and
        // the tests rely on the loading layout being gone.
        waitFor(() -> ref.get() != null && view(R.id.layoutInitLoading).getVisibility() == View.GONE);
        mapbox = ref.get();
    }

    private <T extends View> T view(int id) {
        return map.requireView().findViewById(id);
    }

    /**
     * A null filter returns every feature in the source; getStyle or getSource gives null, and
     * this throws, if the style or the source is not loaded.
     */
    private List<Feature> features(String sourceId) {
        return mapbox.getStyle().getSource(sourceId).querySourceFeatures(null);
    }

    /**
     * A TreeSet makes the comparison ignore order and duplicates, so assertEquals can compare it
     * with poisOnScreen's set.
     */
    private Set<String> ids(String sourceId) {
        Set<String> ids = new TreeSet<>();
        for (Feature feature : features(sourceId)) ids.add(feature.getStringProperty("id"));
        return ids;
    }

    /** The POIs the server holds inside the map's visible region widened by the margin (degrees). */
    private Set<String> poisOnScreen(double margin) {
        // The bounds of what the camera shows now, so the result changes whenever the camera
        // moves.
        LatLngBounds b = mapbox.getProjection().getVisibleRegion().latLngBounds;
        Set<String> ids = new TreeSet<>();
        for (Store.Place p : server.store.places) {
            // The bounds are inclusive and widened on all four sides; with margin 0.005 and a
            // north edge at 40.4250, a place at 40.4299 is kept and one at 40.4301 is not.
            if (p.latitude <= b.getLatNorth() + margin && p.latitude >= b.getLatSouth() - margin
                    && p.longitude <= b.getLonEast() + margin && p.longitude >= b.getLonWest() - margin) ids.add(String.valueOf(p.id));
        }
        return ids;
    }

    /** A finger tap on the map at the place. */
    private void tapMap(double latitude, double longitude) {
        // Moves the main looper's clock on by 1.1 s before the touch, so main-thread work that is
        // due within that span runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Converts the place to screen pixels under the current camera, so the touch lands on it
        // wherever the map is panned.
        PointF point = mapbox.getProjection().toScreenLocation(new LatLng(latitude, longitude));
        MapView mapView = view(R.id.mapView);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 60 ms apart make a short tap rather than a drag or a long
        // press.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, point.x, point.y, 0));
        // Runs the work the gesture posted to the main thread, so the selection is done when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at the position of a list on screen, scrolled into view. */
    private View row(RecyclerView list, int position) {
        // Waits until the list has more rows than the position; position 2 needs at least 3 items.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        // RecyclerView binds holders only for rows in view, and findViewHolderForAdapterPosition
        // returns null for the rest, hence the scroll and the second wait.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Throws ClassCastException if the id does not name a TextView in the row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void browsePoisInTheVisibleMapArea() {
        openMap(1, 40.4199, -3.6887);
        // The source stays empty until the first POI request comes back, so each comparison waits
        // for it.
        waitFor(() -> !features("SOURCE_ID_GEOJSON").isEmpty());

        // The app asks for the visible region and 0.005 degrees around it.
        assertEquals(poisOnScreen(0.005), ids("SOURCE_ID_GEOJSON"));
        // Each feature's visited property must be "1" when the store has user 1 visiting that POI,
        // and "0" otherwise.
        for (Feature poi : features("SOURCE_ID_GEOJSON")) {
            boolean visited = server.store.visited(1, Integer.parseInt(poi.getStringProperty("id")));
            assertEquals(visited ? "1" : "0", poi.getStringProperty("visited"));
        }
        RecyclerView discover = view(R.id.recyclerViewDiscover);
        // The discover list holds at most 10 POIs, and it counts only those inside the visible
        // region itself, margin 0; 14 on screen gives 10 rows, 4 gives 4.
        assertEquals(Math.min(10, poisOnScreen(0).size()), discover.getAdapter().getItemCount());
    }

    @Test
    public void filterMapPoisByCategoryAndVisited() {
        openMap(1, 40.4199, -3.6887);
        waitFor(() -> !features("SOURCE_ID_GEOJSON").isEmpty());
        RecyclerView filters = view(R.id.recyclerViewFilters);

        // Checks the chip's title first, so a change in chip order fails here rather than at the
        // filtered result.
        View monument = row(filters, 2).findViewById(R.id.layoutFilter);
        assertEquals(main.getString(R.string.map_filter_monuments), text(monument, R.id.textViewTitle));
        tap(monument);
        // With the monuments chip on, only POI 6 stays in the source.
        waitFor(() -> ids("SOURCE_ID_GEOJSON").equals(Set.of("6")));

        // The chips take no touches while a reload is on its way, so each tap waits for the map to refresh.
        tap(row(filters, 2).findViewById(R.id.layoutFilter));
        waitFor(() -> ids("SOURCE_ID_GEOJSON").equals(poisOnScreen(0.005)));
        tap(row(filters, 9).findViewById(R.id.layoutFilter));
        // With the store's data, the chip at position 9 leaves POIs 1, 4, 7 and 10.
        waitFor(() -> ids("SOURCE_ID_GEOJSON").equals(Set.of("1", "4", "7", "10")));
    }

    @Test
    public void guestsCannotFilterByVisitedSavedOrLocked() {
        openMap(0, 40.4199, -3.6887);
        waitFor(() -> !features("SOURCE_ID_GEOJSON").isEmpty());
        // A guest taps the chip at position 11.
        tap(row(view(R.id.recyclerViewFilters), 11).findViewById(R.id.layoutFilter));

        // Instead of filtering, the tap starts InitialActivity, and the map source keeps every POI
        // in the widened region.
        next(main, InitialActivity.class);
        assertEquals(poisOnScreen(0.005), ids("SOURCE_ID_GEOJSON"));
    }

    @Test
    public void switchToRoutesAndPreviewARoutePath() {
        openMap(1, 40.4170, -3.7000);
        waitFor(() -> !features("SOURCE_ID_GEOJSON").isEmpty());
        // The switch trades the POI layer for the route layer.
        tap(view(R.id.buttonSwitchMap));

        // Route 101 appearing shows the routes loaded; the POI source is then empty and the
        // switch's label offers POIs again.
        waitFor(() -> ids("ROUTE_SOURCE_ID").contains("101"));
        assertTrue(features("SOURCE_ID_GEOJSON").isEmpty());
        assertEquals(main.getString(R.string.button_switch_map_pois), ((TextView) view(R.id.textViewTitleSwitch)).getText().toString());
        Feature route = features("ROUTE_SOURCE_ID").stream().filter(f -> f.getStringProperty("id").equals("101")).findFirst().get();
        // A route's feature in this source is a Point, its start, which is where the tap below
        // aims.
        Point start = (Point) route.geometry();
        tapMap(start.latitude(), start.longitude());

        // Selecting the route draws its path as a LineString and one feature for each item that
        // route 101 holds in the store.
        waitFor(() -> !features("ROUTE_PATH_SOURCE_ID").isEmpty());
        assertTrue(features("ROUTE_PATH_SOURCE_ID").get(0).geometry() instanceof LineString);
        assertEquals(server.store.route(101).items.size(), features("ROUTE_ITEMS_SOURCE_ID").size());
        RecyclerView cards = view(R.id.recyclerViewRoutesMap);
        assertEquals("Madrid imprescindible", text(row(cards, 0), R.id.nameRoute));
        tap(row(cards, 0));
        // getNextStartedActivity removes the intent it returns, so later checks on started
        // activities don't see it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("101", intent.getStringExtra("idRoute"));
        // User 1 owns route 101, so the card opens it with myRoute set.
        assertTrue(intent.getBooleanExtra("myRoute", false));
    }

    @Test
    public void selectAPoiOnTheMapAndOpenItsCard() {
        openMap(1, 40.4195, -3.6915);
        waitFor(() -> !features("SOURCE_ID_GEOJSON").isEmpty());
        Store.Place cibeles = server.store.place(7);
        // Place 7 is the Fuente de Cibeles; tapping it shows the POI cards.
        tapMap(cibeles.latitude, cibeles.longitude);

        RecyclerView cards = view(R.id.recyclerViewPoisMap);
        waitFor(() -> cards.getVisibility() == View.VISIBLE);
        // Card order is not fixed, so every card is scanned by name; position keeps the last
        // match, and -1 means none.
        int position = -1;
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            if (text(row(cards, i), R.id.namePoi).equals("Fuente de Cibeles")) position = i;
        }
        assertTrue(position >= 0);
        tap(row(cards, position).findViewById(R.id.layoutPoi));

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PoiDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("7", intent.getStringExtra("idPoi"));
    }

    @Test
    public void myLocationAfterGrantingThePermissionAndTurningOnTheGps() {
        // Signed in, but with no location permission and the GPS provider off, so startMap's
        // screen must ask for both.
        signIn(1);
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startMap();
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Granted with the GPS off: the location settings open.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The result is delivered by hand with request code 2006 and both permissions granted,
        // since Robolectric shows no system prompt.
        main.onRequestPermissionsResult(2006, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Granted with the GPS still off, the screen opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The user turns the GPS on there and comes back.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result goes back under the request code of the last intent sender request, the one
        // the screen made for the location settings.
        shadowOf(main).callOnActivityResult(shadowOf(main).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        // A fix in Barcelona; the camera must centre on it within 1e-6 degrees, and POI 14 loads
        // near it.
        gpsFix(41.4036, 2.1744);
        waitFor(() -> mapbox.getLocationComponent().getLastKnownLocation() != null);
        waitFor(() -> !features("SOURCE_ID_GEOJSON").isEmpty());
        assertEquals(41.4036, mapbox.getCameraPosition().target.getLatitude(), 1e-6);
        assertTrue(ids("SOURCE_ID_GEOJSON").contains("14"));

        // The user pans away to the Park Güell, then asks for their location.
        mapbox.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(41.4145, 2.1527)).zoom(14).build()));
        tap(view(R.id.myLocationButton));
        // The button turns on tracking mode at zoom 16 and brings the camera back to the fix's
        // longitude.
        assertEquals(CameraMode.TRACKING, mapbox.getLocationComponent().getCameraMode());
        assertEquals(16.0, mapbox.getCameraPosition().zoom, 1e-6);
        assertEquals(2.1744, mapbox.getCameraPosition().target.getLongitude(), 1e-6);
    }

    @Test
    public void markANearbyPoiVisitedAndWinTheRouteReward() {
        // A few metres from the Puerta de Alcalá, the last POI of the saved promoted route 102 not yet visited.
        openMap(1, 40.4200, -3.6888);
        waitFor(() -> !features("SOURCE_ID_GEOJSON").isEmpty());
        // The visit button is tapped with no POI selected; here that is enough to visit POI 6.
        tap(view(R.id.visitButton));

        // The reward screen may start a little later, so the test waits for an intent before
        // reading it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        RewardWonActivity reward = next(main, RewardWonActivity.class);
        assertEquals("102", reward.getIntent().getStringExtra("idRoute"));
        assertEquals("Café gratis", reward.getIntent().getStringExtra("rewardName"));
        // The server now holds POI 6 visited and route 102's reward won by user 1, and the POI's
        // feature reads "1" for visited.
        assertTrue(server.store.visited(1, 6));
        assertTrue(Store.has(server.store.rewards, 1, 102));
        Feature alcala = features("SOURCE_ID_GEOJSON").stream().filter(f -> f.getStringProperty("id").equals("6")).findFirst().get();
        assertEquals("1", alcala.getStringProperty("visited"));
    }

    @Test
    public void visitingNeedsAPoiWithin100Metres() {
        // About 140 m from the Fuente de Cibeles and 240 m from the Palacio de Cibeles, both on screen.
        openMap(1, 40.4200, -3.6945);
        waitFor(() -> !features("SOURCE_ID_GEOJSON").isEmpty());
        tap(view(R.id.visitButton));

        // With nothing selected, the no-selection toast shows, even though the Fuente lies only
        // 140 m away.
        assertEquals(main.getString(R.string.map_visit_poi_no_selected), ShadowToast.getTextOfLatestToast());
        Store.Place palacio = server.store.place(11);
        // Place 11 is the Palacio; at about 240 m it is beyond the 100 m limit, so the distance
        // toast shows and no visit is stored.
        tapMap(palacio.latitude, palacio.longitude);
        waitFor(() -> view(R.id.recyclerViewPoisMap).getVisibility() == View.VISIBLE);
        tap(view(R.id.visitButton));
        assertEquals(main.getString(R.string.map_visit_poi_distance), ShadowToast.getTextOfLatestToast());
        assertFalse(server.store.visited(1, 11));
    }

    @Test
    public void searchFromTheMapKeepsTheHistory() {
        openMap(1, 40.4199, -3.6887);
        waitFor(() -> !features("SOURCE_ID_GEOJSON").isEmpty());
        EditText search = view(R.id.editTextSearchMapa);
        // The field takes focus before the text is set.
        search.requestFocus();
        search.setText("Prado");

        RecyclerView results = view(R.id.recyclerViewSearchMap);
        // Results come from the server, so the test waits for at least one row.
        waitFor(() -> results.getVisibility() == View.VISIBLE && results.getAdapter() != null && results.getAdapter().getItemCount() > 0);
        View first = row(results, 0);
        assertEquals("Museo del Prado", text(first, R.id.textViewTitle));
        tap(first.findViewById(R.id.itemSearchPlaces));

        // Picking a result stores a searchHistory record on the server and opens the POI cards.
        waitFor(() -> !server.store.records("searchHistory").isEmpty());
        RecyclerView cards = view(R.id.recyclerViewPoisMap);
        waitFor(() -> cards.getVisibility() == View.VISIBLE);
        // The camera centres on the Prado's latitude, within 1e-4 degrees.
        assertEquals(40.4138, mapbox.getCameraPosition().target.getLatitude(), 1e-4);

        // Dropping focus, clearing the text and focusing again makes the empty field show the
        // history list.
        search.clearFocus();
        search.setText("");
        search.requestFocus();
        RecyclerView history = view(R.id.recyclerViewHistorySearch);
        // Exactly one entry, the search made above.
        waitFor(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == 1);
        assertEquals("Museo del Prado", text(row(history, 0), R.id.textViewTitle));
    }

    @Test
    public void discoverListAndTheFullMapList() {
        openMap(1, 40.4199, -3.6887);
        waitFor(() -> !features("SOURCE_ID_GEOJSON").isEmpty());
        RecyclerView discover = view(R.id.recyclerViewDiscover);
        tap(row(discover, 0).findViewById(R.id.itemDiscover));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(PoiDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The first discover item opens the details of a POI inside the visible region.
        assertTrue(poisOnScreen(0).contains(details.getStringExtra("idPoi")));

        tap(view(R.id.textViewViewMore));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The full list gets the POIs inside the visible region itself as a Serializable extra,
        // one item for each such POI.
        MapListActivity list = next(main, MapListActivity.class);
        ArrayList<?> items = (ArrayList<?>) list.getIntent().getSerializableExtra("listMapItems");
        assertEquals(poisOnScreen(0).size(), items.size());
    }

    @Test
    public void firstRunMapTutorialHoldsTheTabsUntilItEnds() {
        // startMap is skipped so the tutorial flags are not preset and the tutorial runs.
        grantLocation();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        map = (MapFragment) main.getSupportFragmentManager().findFragmentByTag("MAPA");
        BottomNavigationView tabs = main.findViewById(R.id.navigationView);
        // The explore tab stays disabled while the tutorial runs.
        assertFalse(tabs.getMenu().findItem(R.id.navigation_explore).isEnabled());

        gpsFix(40.4199, -3.6887);

        // Three pages, then the location page once: each goes with one tap.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // Four pages: each one is the top child of the decor view once it shows, and clicking it
        // moves to the next.
        for (int page = 0; page < 4; page++) {
            waitFor(() -> decor.getChildAt(decor.getChildCount() - 1) instanceof FancyShowCaseView);
            decor.getChildAt(decor.getChildCount() - 1).performClick();
        }
        // The location page's flag turns false; 3 s of looper time then pass before the check that
        // no showcase view is left on top.
        waitFor(() -> !userInfo().getBoolean("displayMapTutorialLocation", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof FancyShowCaseView);
        assertFalse(userInfo().getBoolean("displayMapTutorial", true));
        // Only after the tutorial does the explore tab work, and selecting it shows the EXPLORE
        // fragment.
        assertTrue(tabs.getMenu().findItem(R.id.navigation_explore).isEnabled());
        tabs.setSelectedItemId(R.id.navigation_explore);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("EXPLORE").isVisible());
    }

    @Test
    public void rankingsOfTheMonth() {
        openMap(1, 40.4199, -3.6887);
        tap(view(R.id.imageViewRanking));
        RankingActivity ranking = next(main, RankingActivity.class);

        TabLayout tabs = ranking.findViewById(R.id.tabLayoutRanking);
        // The ranking screen has two tabs, the general one first, and its global list shows at
        // least one user with a name.
        assertEquals(2, tabs.getTabCount());
        assertEquals(main.getString(R.string.ranking_tab_general), tabs.getTabAt(0).getText().toString());
        RecyclerView users = ranking.findViewById(R.id.recyclerViewRankingGlobal);
        waitFor(() -> users.getAdapter() != null && users.getAdapter().getItemCount() > 0);
        assertTrue(text(row(users, 0), R.id.textViewNameUser).length() > 0);

        // The menu's information describes the ranking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Menu menu = ((Toolbar) ranking.findViewById(R.id.toolbar)).getMenu();
        // The first menu item opens InformationProgressActivity with the ranking's description.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        InformationProgressActivity information = next(ranking, InformationProgressActivity.class);
        assertEquals(main.getString(R.string.title_progress_ranking_information_description), ((TextView) information.findViewById(R.id.textViewDescription)).getText().toString());
    }

    @Test
    public void navigationShowsTheUnderDevelopmentDialog() {
        openMap(1, 40.4199, -3.6887);
        waitFor(() -> !features("SOURCE_ID_GEOJSON").isEmpty());
        Store.Place alcala = server.store.place(6);
        tapMap(alcala.latitude, alcala.longitude);
        // The navigation button becomes visible only once a POI is selected.
        waitFor(() -> view(R.id.navigationButton).getVisibility() == View.VISIBLE);
        tap(view(R.id.navigationButton));

        // The latest dialog is cast to the AppCompat AlertDialog; it must be showing, with the
        // under-development message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.navigation_under_development_description), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
