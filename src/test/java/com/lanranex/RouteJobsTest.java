/*
 * Drives the app's route screens under Robolectric against a backend whose store, server.store,
 * the tests seed and then inspect. Each test signs a user in and builds an activity with the
 * intent extras its caller would pass. It then acts on the activity's views, menus and dialogs,
 * and checks both the screen and the store. The private helpers find list rows by position or
 * text, type into fields, wait for the Mapbox map, tap it at a coordinate, open the route menu and
 * confirm dialogs. Between steps they idle the main looper, so posted work runs before any
 * assertion, and next(...) reaches the screen an activity started.
 */
package com.lanranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lanranex.Activities.Gallery.Activities.AddPoisToRoute;
import com.lanranex.Activities.General.RewardWonActivity;
import com.lanranex.Activities.POIDetails.Activities.AddPoiToRouteActivity;
import com.lanranex.Activities.Routes.Activities.AddItemRouteContainerActivity;
import com.lanranex.Activities.Routes.Activities.AddItemRouteListBuildingsActivity;
import com.lanranex.Activities.Routes.Activities.AddItemRouteListCitiesActivity;
import com.lanranex.Activities.Routes.Activities.AddItemRouteListCountriesActivity;
import com.lanranex.Activities.Routes.Activities.CreateFolderRouteActivity;
import com.lanranex.Activities.Routes.Activities.CreateRouteActivity;
import com.lanranex.Activities.Routes.Activities.EditFolderActivity;
import com.lanranex.Activities.Routes.Activities.EditRouteActivity;
import com.lanranex.Activities.Routes.Activities.MoveItemsToFolderActivity;
import com.lanranex.Activities.Routes.Activities.MoveItemsToRouteActivity;
import com.lanranex.Activities.Routes.Activities.MyRoutesActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Activities.Routes.Activities.RouteMapActivity;
import com.lanranex.Activities.Routes.Activities.RouteStatusActivity;
import com.lanranex.Activities.Routes.Activities.SavedRoutesActivity;
import com.lanranex.Activities.Routes.Models.RouteItem;
import com.lanranex.Fragments.Routes.Fragments.RouteReviewsFragment;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import backend.Store;

/** The route jobs: creating, filling, viewing, following, saving, rating, editing and managing routes. */
public class RouteJobsTest extends BackendTestBase {

    /** The row at the position of a list on screen, scrolled into view. */
    private View row(RecyclerView list, int position) {
        // scrollToPosition only asks for a layout, and a RecyclerView binds holders just for rows
        // it lays out. So the method first waits for enough items, then scrolls, then waits for
        // the holder. Example: with 20 items and row 15 off screen,
        // findViewHolderForAdapterPosition(15) returns null until the scroll's layout has run.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Casts to TextView, so an id that belongs to another widget type throws ClassCastException.
     * An id absent from the tree throws NullPointerException, and either failure stops the test at
     * once.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the text into the field (the text box inside a composite field). */
    private static boolean type(View field, String text) {
        // Searches depth-first and sets only the first EditText it meets. It returns false when
        // the tree holds none, and every caller here ignores the result.
        if (field instanceof EditText) {
            ((EditText) field).setText(text);
            return true;
        }
        if (field instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) field).getChildCount(); i++) {
                if (type(((ViewGroup) field).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The map of a map view once its style has loaded. */
    private MapboxMap mapOf(View mapView) {
        // The callback may run after getMapAsync returns, so it stores the map in an
        // AtomicReference that the wait can poll. The wait also needs a loaded style, because
        // features() and the tap projection read from it.
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        ((MapView) mapView).getMapAsync(map::set);
        waitFor(() -> map.get() != null && map.get().getStyle() != null);
        return map.get();
    }

    /**
     * A null filter returns the source's features unfiltered. getSource returns null for an
     * unknown id, which ends in a NullPointerException here.
     */
    private static List<Feature> features(MapboxMap map, String sourceId) {
        return map.getStyle().getSource(sourceId).querySourceFeatures(null);
    }

    /** A finger tap on the map at the place. */
    private void tapMap(View mapView, MapboxMap map, double latitude, double longitude) {
        // Moves the main looper's clock forward 1.1 s and runs the tasks that fall due before the
        // touch is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Projects the coordinate to view pixels with the map's current camera, so the tap lands
        // on whatever is drawn there.
        PointF point = map.getProjection().toScreenLocation(new LatLng(latitude, longitude));
        long now = SystemClock.uptimeMillis();
        // Sends ACTION_DOWN and then ACTION_UP 60 ms later at the same point, which makes a short
        // tap rather than a drag or a long press.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, point.x, point.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position of the row whose text view shows the text. */
    private int position(RecyclerView list, int id, String text) {
        // Checks rows from the top through row(), which scrolls each one into view, so rows off
        // screen are also read. It returns the first match, so with duplicate texts the lowest
        // position wins; it fails only after every row has been read.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text(row(list, i), id).equals(text)) return i;
        }
        throw new AssertionError("no row shows " + text);
    }

    /** A route screen as a list opens it, loaded; the promoted-route tour already seen. */
    private RouteActivity openRoute(int idRoute, boolean mine) {
        // commit() writes the preference synchronously, so the activity built next already reads
        // false.
        userInfo().edit().putBoolean("displayRoutePromotedTutorial", false).commit();
        // The route id goes in as a String and the owner flag as a boolean, the types the route
        // screen reads. The name is looked up in the store, so an id the store lacks fails here
        // with a NullPointerException.
        Intent intent = new Intent().putExtra("idRoute", String.valueOf(idRoute)).putExtra("myRoute", mine)
                .putExtra("nameRoute", server.store.route(idRoute).name);
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
        // The hidden progress bar is the sign that the route's data has arrived and been bound.
        waitFor(() -> route.findViewById(R.id.routeProgressBar).getVisibility() == View.GONE);
        return route;
    }

    /** Opens the route menu and taps the item, as a person does (the menu shows the owner's or the visitor's items). */
    private void menu(Activity activity, int itemId) {
        // Selecting menuRoute first opens the submenu. The visibility check makes the test fail
        // when the item belongs to the other set, owner or visitor, instead of selecting a hidden
        // item.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.menuRoute));
        assertTrue(menu.findItem(itemId).isVisible());
        activity.onOptionsItemSelected(menu.findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the positive button of the dialog on screen. */
    private static void confirm() {
        // Dialogs can be the AppCompat or the framework AlertDialog, and both expose the positive
        // button. Any other Dialog type throws ClassCastException, and only the most recent dialog
        // is touched.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewARoute() {
        signIn(1);
        RouteActivity route = openRoute(102, false);

        assertEquals("Parques y fuentes de Madrid", text(route, R.id.textViewNameRoute));
        assertEquals("madridtours", text(route, R.id.textViewRouteOwner));
        // For route 102 the promotion block is expected to be visible.
        assertEquals(View.VISIBLE, route.findViewById(R.id.layoutPromotion).getVisibility());
        // Builds the expected label from the app's own format string with the counts 3 and 4, so a
        // change of wording does not break the test.
        assertEquals(route.getString(R.string.num_items_route, "3", "4"), text(route, R.id.textViewPercentageVisited));
        RecyclerView items = route.findViewById(R.id.recyclerViewItemsRoute);
        assertEquals(4, items.getAdapter().getItemCount());
        assertEquals("Parque del Retiro", text(row(items, 0), R.id.texViewNamePoi));
    }

    @Test
    public void saveAndUnsaveARoute() {
        signIn(1);
        RouteActivity route = openRoute(101, false);
        assertEquals(route.getString(R.string.save_route), text(route, R.id.textViewSaveRoute));

        // Each tap flips the saved state. The test waits on the store first, so the label is
        // checked only after the server has the change.
        tap(route.findViewById(R.id.buttonSaveRoute));
        waitFor(() -> Store.has(server.store.savedRoutes, 1, 101));
        assertEquals(route.getString(R.string.saved_route), text(route, R.id.textViewSaveRoute));

        tap(route.findViewById(R.id.buttonSaveRoute));
        waitFor(() -> !Store.has(server.store.savedRoutes, 1, 101));
        assertEquals(route.getString(R.string.save_route), text(route, R.id.textViewSaveRoute));
    }

    @Test
    public void claimAPromotedRoutesReward() {
        // Laura has visited every place of the promoted route 102 but has not saved it.
        signIn(1);
        // Seeds user 1 as having visited place 6 and un-saves route 102, so that saving is what
        // the reward check must react to.
        Store.set(server.store.visits, 1, 6, true);
        Store.set(server.store.savedRoutes, 1, 102, false);
        RouteActivity route = openRoute(102, false);
        tap(route.findViewById(R.id.buttonSaveRoute));

        // next() needs a started activity, so the test waits until the route screen has queued
        // one.
        waitFor(() -> shadowOf(route).peekNextStartedActivity() != null);
        RewardWonActivity reward = next(route, RewardWonActivity.class);
        assertEquals("Café gratis", reward.getIntent().getStringExtra("rewardName"));
        assertTrue(Store.has(server.store.rewards, 1, 102));
        assertTrue(Store.has(server.store.savedRoutes, 1, 102));
    }

    @Test
    public void rateAndReviewARoute() {
        signIn(1);
        RouteActivity route = openRoute(103, false);
        ((RatingBar) route.findViewById(R.id.ratingBarReview)).setRating(5);
        type(route.findViewById(R.id.editTextReview), "Precioso paseo");
        // The rating is set straight on the RatingBar; only the text goes through type(), and the
        // button sends both.
        tap(route.findViewById(R.id.buttonMakeReview));

        waitFor(() -> route.getString(R.string.thanks_for_your_review).equals(text(route, R.id.textViewTitleReview)));
        // get() throws when no rating from user 1 for route 103 reached the store.
        Store.Rating rating = server.store.routeRatings.stream().filter(x -> x.idUser == 1 && x.idItem == 103).findFirst().get();
        assertEquals(5.0, rating.rating, 0);
        assertEquals("Precioso paseo", rating.comment);
        RecyclerView reviews = route.findViewById(R.id.recyclerViewReviews);
        assertEquals("laura", text(row(reviews, 0), R.id.nameUsuarioResena));
        assertEquals("Precioso paseo", text(row(reviews, 0), R.id.resena));
    }

    @Test
    public void reportARoute() {
        signIn(1);
        RouteActivity route = openRoute(103, false);
        menu(route, R.id.reportRoute);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second reason (index 1) before confirming, so the stored reason is expected to
        // be "1".
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        confirm();

        waitFor(() -> !server.store.records("reportRoute").isEmpty());
        Store.Record report = server.store.records("reportRoute").get(0);
        // Record fields hold strings, so the ids are compared as text.
        assertEquals("103", report.fields.get("idRoute"));
        assertEquals("1", report.fields.get("reason"));
    }

    @Test
    public void editARoutesNameAndDescription() {
        signIn(1);
        RouteActivity route = openRoute(101, true);
        menu(route, R.id.editRoute);
        EditRouteActivity edit = next(route, EditRouteActivity.class);
        type(edit.findViewById(R.id.editTextName), "Madrid en un día");
        type(edit.findViewById(R.id.editTextDescription), "Lo esencial");
        // clickMenuItem runs the save action through the activity's options menu, as a tap on the
        // toolbar icon would.
        shadowOf(edit).clickMenuItem(R.id.saveButton);

        waitFor(edit::isFinishing);
        assertEquals("Madrid en un día", server.store.route(101).name);
        assertEquals("Lo esencial", server.store.route(101).description);
        // Robolectric does not hand a finished activity's result back on its own. This line
        // delivers it, and without it the route screen would still show the old name.
        shadowOf(route).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Madrid en un día", text(route, R.id.textViewNameRoute));
    }

    @Test
    public void editingNeedsAName() {
        signIn(1);
        Intent intent = new Intent().putExtra("idRoute", "101").putExtra("name", "Madrid imprescindible").putExtra("description", "");
        EditRouteActivity edit = Robolectric.buildActivity(EditRouteActivity.class, intent).setup().get();
        // A name of spaces only must be refused, so the check is expected to ignore surrounding
        // whitespace; the stored name stays as it was.
        type(edit.findViewById(R.id.editTextName), "   ");
        shadowOf(edit).clickMenuItem(R.id.saveButton);

        assertEquals(edit.getString(R.string.route_name_must_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Madrid imprescindible", server.store.route(101).name);
    }

    @Test
    public void deleteARoute() {
        signIn(1);
        RouteActivity route = openRoute(101, true);
        menu(route, R.id.deleteRoute);
        confirm();
        waitFor(route::isFinishing);
        assertNull(server.store.route(101));
        // The default false makes the check fail unless the screen set the deleted flag itself.
        assertTrue(shadowOf(route).getResultIntent().getBooleanExtra("deleted", false));
    }

    @Test
    public void createARouteWithAChosenPlace() {
        signIn(1);
        // As the place screen and "add to route" open it, with the place already chosen.
        CreateRouteActivity create = Robolectric.buildActivity(CreateRouteActivity.class, new Intent().putExtra("idPoi", "13")).setup().get();
        type(create.findViewById(R.id.editTextName), "Museos de Madrid");
        type(create.findViewById(R.id.editTextDescription), "Arte");
        tap(create.findViewById(R.id.textViewNextPage1));

        waitFor(create::isFinishing);
        // The new route is taken as the last one in the store's list, and its owner must be the
        // signed-in user 1.
        Store.Route created = server.store.routes.get(server.store.routes.size() - 1);
        assertEquals("Museos de Madrid", created.name);
        assertEquals(1, created.idOwner);
        assertEquals(13, created.items.get(0).idPoi);
        RouteActivity route = next(create, RouteActivity.class);
        assertEquals(String.valueOf(created.id), route.getIntent().getStringExtra("idRoute"));
        // The default false means the created route opens as the user's own only when the screen
        // passes true.
        assertTrue(route.getIntent().getBooleanExtra("myRoute", false));
    }

    @Test
    public void aRouteNeedsAName() {
        signIn(1);
        CreateRouteActivity create = Robolectric.buildActivity(CreateRouteActivity.class).setup().get();
        tap(create.findViewById(R.id.textViewNextPage1));

        assertEquals(create.getString(R.string.write_name_to_continue), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity both reads and removes the next queued start; null means nothing
        // was launched.
        assertNull(shadowOf(create).getNextStartedActivity());
        // Four routes are seeded, so an unchanged count means nothing was created.
        assertEquals(4, server.store.routes.size());
    }

    @Test
    public void pickPlacesForARouteOnTheMap() {
        signIn(1);
        RouteActivity route = openRoute(101, true);
        tap(route.findViewById(R.id.buttonListPoisAdded));
        AddItemRouteContainerActivity add = next(route, AddItemRouteContainerActivity.class);
        View mapView = add.findViewById(R.id.mapView);
        MapboxMap map = mapOf(mapView);
        // Route 101 starts with five items.
        assertEquals("5", text(add, R.id.textViewCountPoisAdded));
        // The tap would hit nothing before the markers exist in the GeoJSON source, so the test
        // waits for them first.
        waitFor(() -> !features(map, "SOURCE_ID_GEOJSON").isEmpty());

        Store.Place reinaSofia = server.store.place(13);
        tapMap(mapView, map, reinaSofia.latitude, reinaSofia.longitude);
        RecyclerView cards = add.findViewById(R.id.recyclerViewPoisMap);
        // The tap on the marker brings up cards; the Reina Sofía card is found by its name and its
        // inner layout is tapped.
        tap(row(cards, position(cards, R.id.namePoi, "Museo Reina Sofía")).findViewById(R.id.layoutPoi));
        // The counter goes from 5 to 6 as soon as the card is chosen, before anything is sent.
        assertEquals("6", text(add, R.id.textViewCountPoisAdded));
        tap(add.findViewById(R.id.buttonPoisToAdd));

        waitFor(add::isFinishing);
        // 602 is the result code this screen is expected to return.
        assertEquals(602, shadowOf(add).getResultCode());
        assertTrue(server.store.route(101).items.stream().anyMatch(it -> it.idPoi == 13));
    }

    @Test
    public void addAPlaceToOneOfMyRoutes() {
        signIn(1);
        AddPoiToRouteActivity add = Robolectric.buildActivity(AddPoiToRouteActivity.class, new Intent().putExtra("idPoi", "13")).setup().get();
        RecyclerView routes = add.findViewById(R.id.recyclerViewMyRoutes);
        // A single tap on a route row both adds the place and opens that route.
        tap(row(routes, position(routes, R.id.nameRoute, "Madrid imprescindible")));

        waitFor(add::isFinishing);
        assertTrue(server.store.route(101).items.stream().anyMatch(it -> it.idPoi == 13));
        RouteActivity route = next(add, RouteActivity.class);
        assertEquals("101", route.getIntent().getStringExtra("idRoute"));
    }

    @Test
    public void addSeveralGalleryPlacesToARoute() {
        signIn(1);
        // Gallery place ids go in as strings in an ArrayList, the Serializable extra the screen
        // reads.
        ArrayList<String> places = new ArrayList<>(List.of("8", "13"));
        AddPoisToRoute add = Robolectric.buildActivity(AddPoisToRoute.class, new Intent().putExtra("items", places)).setup().get();
        RecyclerView routes = add.findViewById(R.id.recyclerViewMyRoutes);
        tap(row(routes, position(routes, R.id.nameRoute, "Madrid imprescindible")));

        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        List<Integer> pois = server.store.route(101).items.stream().map(it -> it.idPoi).collect(Collectors.toList());
        assertTrue(pois.containsAll(List.of(8, 13)));
    }

    @Test
    public void moveItemsToAnotherRoute() {
        // The company account owns routes 102 and 104; the fountain (item 1022) moves from 102 to 104.
        signIn(3);
        // The items extra holds route item ids, not place ids: 1022 is the fountain's item on
        // route 102.
        Intent intent = new Intent().putExtra("idRouteFrom", "102").putExtra("items", new ArrayList<>(List.of("1022")));
        MoveItemsToRouteActivity move = Robolectric.buildActivity(MoveItemsToRouteActivity.class, intent).setup().get();
        RecyclerView routes = move.findViewById(R.id.recyclerViewMyRoutes);
        tap(row(routes, position(routes, R.id.nameRoute, "Paseo por el Retiro")));

        waitFor(move::isFinishing);
        assertEquals(601, shadowOf(move).getResultCode());
        // The item must now be on route 104 and no longer on route 102, so a copy would fail the
        // second check.
        assertTrue(server.store.route(104).items.stream().anyMatch(it -> it.id == 1022));
        assertTrue(server.store.route(102).items.stream().noneMatch(it -> it.id == 1022));
    }

    @Test
    public void routeProgress() {
        signIn(1);
        // The parks route grows to all twenty places, long enough for the list to recycle its rows.
        Store.Route parks = server.store.route(102);
        // Appends every place the route lacks, giving item ids of 2000 plus the place id so they
        // cannot clash with seeded ones. For example, place 7 becomes item 2007.
        for (Store.Place place : server.store.places) {
            if (parks.items.stream().noneMatch(it -> it.idPoi == place.id)) {
                Store.RouteItem item = new Store.RouteItem();
                item.id = 2000 + place.id; item.idPoi = place.id;
                parks.items.add(item);
            }
        }
        // Her visited places come last, in rows that reuse those of unvisited places scrolled off.
        parks.items.sort(Comparator.comparing(it -> server.store.visited(1, it.idPoi)));
        RouteActivity route = openRoute(102, false);
        tap(route.findViewById(R.id.linearLayoutRoutePercentage));
        RouteStatusActivity status = next(route, RouteStatusActivity.class);

        RecyclerView pois = status.findViewById(R.id.recyclerViewPois);
        // All twenty items must be bound before the header count is read.
        waitFor(() -> pois.getAdapter() != null && pois.getAdapter().getItemCount() == 20);
        assertEquals("5/20", text(status, R.id.textViewTotalPois));
        // Each row, reached by scrolling, says whether she has visited its place.
        for (int i = 0; i < 20; i++) {
            View row = row(pois, i);
            // Each row is matched to its place by the name it shows; orElseThrow fails on a name
            // the store does not know.
            Store.Place place = server.store.places.stream().filter(p -> p.name.equals(text(row, R.id.textViewName))).findFirst().orElseThrow();
            // The expected label is picked per place from the store's visits, so the check holds
            // whatever order the rows have.
            assertEquals(status.getString(server.store.visited(1, place.id) ? R.string.visited : R.string.not_identified), text(row, R.id.textViewVisited));
        }
    }

    @Test
    public void manageMyCreatedRoutes() {
        signIn(1);
        Store.Route art = new Store.Route();
        // A second route owned by user 1, whose date decides where it falls under the chosen
        // ordering.
        art.id = 105; art.idOwner = 1; art.name = "Arte en Madrid"; art.date = "2023-01-01 10:00";
        Store.RouteItem item = new Store.RouteItem();
        item.id = 1051; item.idPoi = 13;
        art.items.add(item);
        server.store.routes.add(art);
        MyRoutesActivity mine = Robolectric.buildActivity(MyRoutesActivity.class).setup().get();
        RecyclerView routes = mine.findViewById(R.id.recyclerViewMyRoutes);
        // The test waits for at least the two routes of user 1 before reading the first row.
        waitFor(() -> routes.getAdapter() != null && routes.getAdapter().getItemCount() >= 2);
        assertEquals("Madrid imprescindible", text(row(routes, 0), R.id.nameRoute));

        Menu menu = ((Toolbar) mine.findViewById(R.id.toolbar)).getMenu();
        // The overflow menu is opened first, then order by, option 0 and confirm; after that route
        // 105 is expected at the top.
        mine.onOptionsItemSelected(menu.findItem(R.id.menu));
        mine.onOptionsItemSelected(menu.findItem(R.id.orderBy));
        AlertDialog order = (AlertDialog) ShadowDialog.getLatestDialog();
        order.getListView().performItemClick(null, 0, 0);
        confirm();
        waitFor(() -> "Arte en Madrid".equals(text(row(routes, 0), R.id.nameRoute)));

        // A long press on the row starts the selection.
        assertTrue(row(routes, 0).performLongClick());
        // The menu is opened again after the long press, since delete selected is expected to show
        // only while a selection exists.
        mine.onOptionsItemSelected(menu.findItem(R.id.menu));
        assertTrue(menu.findItem(R.id.deleteSelected).isVisible());
        mine.onOptionsItemSelected(menu.findItem(R.id.deleteSelected));
        confirm();
        // Only the selected route goes: route 101 must survive, and the list must shrink to one
        // row.
        waitFor(() -> server.store.route(105) == null);
        assertEquals("Madrid imprescindible", server.store.route(101).name);
        waitFor(() -> routes.getAdapter().getItemCount() == 1);
    }

    @Test
    public void browseMySavedRoutes() {
        signIn(1);
        SavedRoutesActivity saved = Robolectric.buildActivity(SavedRoutesActivity.class).setup().get();
        RecyclerView routes = saved.findViewById(R.id.recyclerViewSavedRoutes);
        // User 1 has exactly two saved routes.
        waitFor(() -> routes.getAdapter() != null && routes.getAdapter().getItemCount() == 2);
        View modernist = row(routes, position(routes, R.id.nameRoute, "Barcelona modernista"));
        assertEquals("sofia", text(modernist, R.id.textViewUsername));
        tap(modernist);

        RouteActivity route = next(saved, RouteActivity.class);
        assertEquals("103", route.getIntent().getStringExtra("idRoute"));
        // The default true makes the check fail unless the screen passes false for a route owned
        // by someone else.
        assertFalse(route.getIntent().getBooleanExtra("myRoute", true));
    }

    /**
     * Starts the screen the given one launched while the network is slower than the screen's first frame, as on a
     * phone: a request whose body has not arrived yet keeps the backend stand-in's one thread busy until the window shows.
     */
    private <T extends Activity> T nextOverASlowNetwork(Activity from, Class<T> expected) {
        // Opens a raw TCP connection to the server's host and port from its URL.
        URI uri = URI.create(server.url());
        try (Socket pending = new Socket(uri.getHost(), uri.getPort())) {
            // The headers promise a one-byte body that is never sent, so the server stays waiting
            // to read the request.
            pending.getOutputStream().write("POST /pending HTTP/1.1\r\nHost: localhost\r\nContent-Length: 1\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            pending.getOutputStream().flush();
            // The 100 ms pause lets the server take the connection before next() starts the
            // screen. Closing the socket at the end of the try releases the waiting read.
            Thread.sleep(100);
            return next(from, expected);
        } catch (IOException | InterruptedException e) {
            // Wraps the checked socket and sleep exceptions so the helper can return the activity
            // without a throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void pickPlacesFromVisitedCountriesCitiesAndPlaces() {
        signIn(1);
        AddItemRouteListCountriesActivity countries = Robolectric.buildActivity(AddItemRouteListCountriesActivity.class,
                new Intent().putExtra("idRoute", "101")).setup().get();
        RecyclerView countryList = countries.findViewById(R.id.recyclerViewCountries);
        // The tap goes to the item layout inside the row, where this list's click handler is
        // expected.
        tap(row(countryList, position(countryList, R.id.nombre, "España")).findViewById(R.id.itemPais));
        AddItemRouteListCitiesActivity cities = next(countries, AddItemRouteListCitiesActivity.class);
        RecyclerView cityList = cities.findViewById(R.id.recyclerViewCities);
        tap(row(cityList, position(cityList, R.id.nombre, "Madrid")));
        // The add button is wired to the list once the screen's menu exists, i.e. after its first frame.
        AddItemRouteListBuildingsActivity places = nextOverASlowNetwork(cities, AddItemRouteListBuildingsActivity.class);
        RecyclerView placeList = places.findViewById(R.id.recyclerViewBuildings);
        // Places are chosen by tapping the image inside the row.
        tap(row(placeList, position(placeList, R.id.nombreEdificio, "Fuente de Cibeles")).findViewById(R.id.imageViewEdificio));

        Menu menu = ((Toolbar) places.findViewById(R.id.toolbar)).getMenu();
        // The add item is visible only once the menu is in place and a place has been chosen.
        assertTrue(menu.findItem(R.id.iconAddItems).isVisible());
        places.onOptionsItemSelected(menu.findItem(R.id.iconAddItems));
        waitFor(places::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(places).getResultCode());
        // Place 7 is expected among the items of route 101.
        assertTrue(server.store.route(101).items.stream().anyMatch(it -> it.idPoi == 7));
    }

    @Test
    public void followARouteOnTheMapAndVisitItsPlaces() {
        // Laura, a few metres from the Puerta de Alcalá, the one place of her saved promoted route 102 not yet visited.
        signIn(1);
        // Location is granted before the map screen starts, so the location component can report a
        // fix.
        grantLocation();
        RouteActivity route = openRoute(102, false);
        tap(route.findViewById(R.id.textViewViewMap));
        RouteMapActivity map = next(route, RouteMapActivity.class);
        MapboxMap mapbox = mapOf(map.findViewById(R.id.mapView));
        // Route 102 has four places, so four marker features are expected; the path source must
        // also hold a line.
        waitFor(() -> features(mapbox, "SOURCE_ID_GEOJSON").size() == 4);
        assertFalse(features(mapbox, "ROUTE_PATH_SOURCE_ID").isEmpty());

        gpsFix(40.4200, -3.6888);
        // The visit button needs a known location, so the test waits until the fix has reached the
        // map's location component.
        waitFor(() -> mapbox.getLocationComponent().getLastKnownLocation() != null);
        tap(map.findViewById(R.id.visitButton));

        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        RewardWonActivity reward = next(map, RewardWonActivity.class);
        // The reward screen carries the route id as a string.
        assertEquals("102", reward.getIntent().getStringExtra("idRoute"));
        assertTrue(server.store.visited(1, 6));
        assertTrue(Store.has(server.store.rewards, 1, 102));
    }

    @Test
    public void readAllReviewsOfARoute() {
        // No screen in the sources shows this fragment; it is hosted here as a route screen would host it.
        signIn(6);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The constructor arguments are passed as in the route screen's calls; the route id goes
        // in as a string.
        RouteReviewsFragment reviews = new RouteReviewsFragment(false, true, "101", "Madrid imprescindible", false, null, null, "0 %", "5", "0");
        // commitNow attaches the fragment and creates its view synchronously, so requireView()
        // works on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, reviews).commitNow();

        RecyclerView list = reviews.requireView().findViewById(R.id.recyclerViewResenas);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View review = row(list, 0);
        assertEquals("marcos", text(review, R.id.nameUsuarioResena));
        assertEquals("Buena ruta para un día", text(review, R.id.resena));
        // Route 101 has one review with four stars, so the total and the average are expected as 1
        // and 4.0.
        assertEquals("1", text(reviews.requireView(), R.id.totalValoracion));
        assertEquals(4.0, ((RatingBar) reviews.requireView().findViewById(R.id.ratingBarValoracionTotal)).getRating(), 0);

        // A route nobody has reviewed yet: its empty list can still be dragged.
        RouteReviewsFragment none = new RouteReviewsFragment(false, true, "104", "Paseo por el Retiro", false, null, null, "0 %", "1", "0");
        // replace removes the first fragment so that only the empty one is attached.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, none).commitNow();
        RecyclerView empty = none.requireView().findViewById(R.id.recyclerViewResenas);
        waitFor(() -> empty.getAdapter() != null);
        // A drag on a list with no rows must not throw, and the list must stay empty.
        empty.smoothScrollBy(0, 200);
        assertEquals(0, empty.getAdapter().getItemCount());
    }

    @Test
    public void createEditAndFillARouteFolder() {
        // No screen in the sources starts the folder screens; each is opened with the extras it reads.
        signIn(1);
        CreateFolderRouteActivity create = Robolectric.buildActivity(CreateFolderRouteActivity.class, new Intent().putExtra("idRoute", "101")).setup().get();
        type(create.findViewById(R.id.editTextName), "Museos");
        // The create screen has three pages: the name, then the description, then the last step,
        // which saves.
        tap(create.findViewById(R.id.textViewNextPage1));
        type(create.findViewById(R.id.editTextDescription), "Para días de lluvia");
        tap(create.findViewById(R.id.textViewNextPage2));
        tap(create.findViewById(R.id.textViewNextPage3));
        waitFor(create::isFinishing);
        // 603 is the result code the folder screen returns; the result intent carries the new
        // folder's id as a string.
        assertEquals(603, shadowOf(create).getResultCode());
        Store.Folder folder = server.store.route(101).folders.get(0);
        assertEquals("Museos", folder.name);
        assertEquals(String.valueOf(folder.id), shadowOf(create).getResultIntent().getStringExtra("idFolder"));

        Intent editIntent = new Intent().putExtra("idFolder", String.valueOf(folder.id)).putExtra("name", "Museos")
                .putExtra("description", "Para días de lluvia").putExtra("image", "");
        EditFolderActivity edit = Robolectric.buildActivity(EditFolderActivity.class, editIntent).setup().get();
        type(edit.findViewById(R.id.editTextName), "Museos de Madrid");
        shadowOf(edit).clickMenuItem(R.id.saveButton);
        waitFor(edit::isFinishing);
        // The check reads the same Folder object that the store holds, so the rename is visible
        // through the earlier reference.
        assertEquals("Museos de Madrid", folder.name);

        // The folder is passed as a RouteItem the move screen can list; its name is the renamed
        // one.
        ArrayList<RouteItem> folders = new ArrayList<>(List.of(new RouteItem(String.valueOf(folder.id), null, folder.name, "2", "", "", "", true)));
        Intent moveIntent = new Intent().putExtra("idRoute", "101").putExtra("folders", folders)
                .putExtra("items", new ArrayList<>(List.of("1011"))).putExtra("idFolderFrom", "0");
        MoveItemsToFolderActivity move = Robolectric.buildActivity(MoveItemsToFolderActivity.class, moveIntent).setup().get();
        GridView grid = move.findViewById(R.id.foldersGridView);
        // The grid lists only the folders that were passed in, so it must show exactly one cell.
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals("Museos de Madrid", text(grid.getChildAt(0), R.id.nameItem));
        tap(grid.getChildAt(0).findViewById(R.id.imageItem));
        waitFor(move::isFinishing);
        assertEquals(600, shadowOf(move).getResultCode());
        // The move counts only when item 1011 carries the folder's id in the store.
        assertEquals(folder.id, server.store.route(101).items.stream().filter(it -> it.id == 1011).findFirst().get().idFolder);
    }
}
