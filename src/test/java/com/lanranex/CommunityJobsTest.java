/*
 * Drives the app's community screens under Robolectric against a test backend, checking both the
 * views and the backend's `server.store`: joining by typed code or scanned QR, the community page,
 * stay dates, the community map, the route, activity and restaurant lists, rating, the user's own
 * communities and share links. Each test signs a user in, builds or opens a screen, taps views and
 * then polls with `waitUntil` until asynchronous replies have been applied before asserting.
 * Robolectric only records the screens an activity starts. The helpers `open` and `next` hand back
 * the recorded screen as a live activity. `launched` and `started` hand back only its intent. The
 * shadow's `peekNextStartedActivity` leaves a recorded start in place, while
 * `getNextStartedActivity` takes it off.
 */
package com.lanranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;
import com.kizitonwose.calendar.view.CalendarView;
import com.lanranex.Activities.Communities.Activities.CalendarDatesCommunityActivity;
import com.lanranex.Activities.Communities.Activities.CommunityActivity;
import com.lanranex.Activities.Communities.Activities.ListActivitiesActivity;
import com.lanranex.Activities.Communities.Activities.ListRestaurantsCommunityActivity;
import com.lanranex.Activities.Communities.Activities.ListRoutesCommunityActivity;
import com.lanranex.Activities.Communities.Activities.MapCommunityActivity;
import com.lanranex.Activities.Communities.Activities.RatingCommunityActivity;
import com.lanranex.Activities.General.RewardWonActivity;
import com.lanranex.Activities.General.ScanQrActivity;
import com.lanranex.Activities.General.WebViewActivity;
import com.lanranex.Activities.Initial.Activities.InputCommunityDialogActivity;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Fragments.Communities.Fragments.CommunitiesFragment;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import backend.Store;

/** The community jobs: joining by code or QR, the community page, stay dates, map, lists, rating, my communities. */
public class CommunityJobsTest extends BackendTestBase {

    /** Shows an orphan fragment in a plain activity, as a host screen would. */
    private <F extends Fragment> F host(F fragment) {
        // `setup()` runs the bare activity through create, start and resume, so it has a content
        // view the fragment can be added to.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // `commitNow` adds the fragment synchronously, so `requireView` works as soon as this
        // method returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The community screen as the list or a link opens it. */
    private CommunityActivity community(int id, boolean join) {
        // These two extras are the ones the code dialog puts on its intent, as
        // `joinCommunityByTypedCodeOrQr` asserts, so the screen is opened exactly as the app would
        // open it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)
                .putExtra("idCommunity", id).putExtra("joinCommunity", join);
        CommunityActivity activity = Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();
        // The progress bar going to GONE is taken as the sign that the community's reply has been
        // bound, so callers can read its fields straight away.
        waitUntil(() -> activity.findViewById(R.id.communityProgressBar).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Casts the found view, so an id that is not a TextView fails the test with a
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void joinCommunityByTypedCodeOrQr() {
        signIn(1);
        // The communities fragment is shown in a bare host activity because it needs no particular
        // parent screen to work.
        CommunitiesFragment communities = host(new CommunitiesFragment());
        tap(communities.requireView().findViewById(R.id.layoutJoinCommunity));
        // Tapping the join layout only records the dialog's start; `open` turns that record into a
        // running dialog activity.
        InputCommunityDialogActivity dialog = open(communities.requireActivity(), InputCommunityDialogActivity.class);

        ((EditText) dialog.findViewById(R.id.editTextInputPromotion)).setText("BCN2024");
        // Continue sends the typed code to the backend; the dialog starts the community screen
        // only after the reply, hence the wait.
        tap(dialog.findViewById(R.id.textViewContinue));
        waitUntil(() -> shadowOf(dialog).peekNextStartedActivity() != null);
        CommunityActivity community = open(dialog, CommunityActivity.class);
        // Code BCN2024 resolves to community 2, and the dialog asks the screen to join it rather
        // than merely show it.
        assertEquals(2, community.getIntent().getIntExtra("idCommunity", 0));
        assertTrue(community.getIntent().getBooleanExtra("joinCommunity", false));
        // Once loaded, the community screen itself starts a further screen for a guest who is not
        // yet a member, which is checked below.
        waitUntil(() -> shadowOf(community).peekNextStartedActivity() != null);
        assertEquals("Hostal Barcelona Centro", text(community, R.id.textViewNameCommunity));
        // A hotel's new guest is asked for the stay dates first.
        launched(community, CalendarDatesCommunityActivity.class);

        // With CAMERA already granted, the tap goes straight to the scanner instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(dialog.findViewById(R.id.layoutOpenCamera));
        Intent scan = launched(dialog, ScanQrActivity.class);
        // The scanner's reply is fed back by hand. The scanned text is a share link whose `c`
        // query parameter carries the code, followed by another parameter, and the dialog is
        // expected to resolve it to community 1.
        shadowOf(dialog).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "https://share.server.example/community?c=RETIRO24&utm_source=qr"));
        waitUntil(() -> shadowOf(dialog).peekNextStartedActivity() != null);
        // The QR path ends in the same community screen as the typed path, this time for id 1.
        assertEquals(1, launched(dialog, CommunityActivity.class).getIntExtra("idCommunity", 0));
    }

    @Test
    public void joinByCodeRejectsAnEmptyOrUnknownCode() {
        signIn(1);
        InputCommunityDialogActivity dialog = Robolectric.buildActivity(InputCommunityDialogActivity.class).setup().get();
        TextView error = dialog.findViewById(R.id.textViewErrorCode);
        // An empty field is rejected on the spot, without a server round trip, so the error is
        // read without waiting.
        tap(dialog.findViewById(R.id.textViewContinue));
        assertEquals(dialog.getString(R.string.community_dialog_error_empty_code), error.getText().toString());

        ((EditText) dialog.findViewById(R.id.editTextInputPromotion)).setText("NOPE99");
        // An unknown code needs the server's answer, so the error text is polled for instead.
        tap(dialog.findViewById(R.id.textViewContinue));
        waitUntil(() -> dialog.getString(R.string.community_dialog_error_bad_code).contentEquals(error.getText()));
        // A rejected code starts no screen and leaves user 1 outside community 2.
        assertNull(shadowOf(dialog).peekNextStartedActivity());
        assertFalse(server.store.community(2).members.contains(1));
    }

    @Test
    public void viewACommunity() {
        signIn(1);
        // User 1 is already a member of community 1, which is why the join button reads as joined.
        CommunityActivity activity = community(1, false);

        assertEquals("Hotel Retiro Madrid", text(activity, R.id.textViewNameCommunity));
        assertEquals("Madrid, España", text(activity, R.id.textViewLocation));
        assertEquals("hotelretiro.example", text(activity, R.id.textViewWeb));
        // Each of the three counters for community 1 shows 2, and the routes list below holds the
        // same 2 items as its counter.
        assertEquals("2", text(activity, R.id.textViewNumRoutes));
        assertEquals("2", text(activity, R.id.textViewNumActivities));
        assertEquals("2", text(activity, R.id.textViewNumRestaurants));
        assertEquals(activity.getString(R.string.button_joined_community), text(activity, R.id.buttonJoinCommunity));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerViewRoutes)).getAdapter().getItemCount());
        // A member who has not rated the community is asked to.
        next(activity, RatingCommunityActivity.class);
        tap(activity.findViewById(R.id.textViewWeb));
        assertEquals("https://hotelretiro.example", next(activity, WebViewActivity.class).getIntent().getStringExtra("URL"));
    }

    /**
     * Depth-first walk that collects every leaf view with the calendar day id. ViewGroups are only
     * descended into and are never collected themselves.
     */
    private static void dayCells(View view, List<TextView> found) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dayCells(((ViewGroup) view).getChildAt(i), found);
        } else if (view.getId() == R.id.calendarDayText) {
            found.add((TextView) view);
        }
    }

    /** A day of the month shown with the given title (days 10 to 12 appear once: the other months' days around it are 22-31 and 1-6). */
    private static TextView day(CalendarDatesCommunityActivity activity, String monthTitle, int dayOfMonth) {
        // The calendar's direct children are taken to be month views, each with its own title.
        ViewGroup calendar = activity.findViewById(R.id.calendarView);
        for (int m = 0; m < calendar.getChildCount(); m++) {
            View month = calendar.getChildAt(m);
            // Months whose title differs from the wanted one, compared as text, are skipped.
            if (!monthTitle.contentEquals(((TextView) month.findViewById(R.id.titleCalendar)).getText())) continue;
            List<TextView> cells = new ArrayList<>();
            dayCells(month, cells);
            // Cells are matched on their whole text, so day 1 never matches a cell showing 10; the
            // first match wins.
            for (TextView cell : cells) if (cell.getText().toString().equals(String.valueOf(dayOfMonth))) return cell;
        }
        // Reached when the month is not laid out or has no such day; the test then fails with this
        // message.
        throw new AssertionError("no day " + dayOfMonth + " of " + monthTitle);
    }

    @Test
    public void joinACommunityWithStayDatesAndLeaveIt() {
        signIn(1);
        // User 1 is not yet a member of community 2, so the join button really joins.
        CommunityActivity activity = community(2, false);
        // For this community, joining goes through the stay-dates calendar instead of joining at
        // once.
        tap(activity.findViewById(R.id.buttonJoinCommunity));
        Intent calendarIntent = launched(activity, CalendarDatesCommunityActivity.class);
        // The calendar is built from the recorded intent, so it sees the same extras the community
        // screen gave it.
        CalendarDatesCommunityActivity calendar = Robolectric.buildActivity(CalendarDatesCommunityActivity.class, calendarIntent).setup().get();

        // Continuing with no dates chosen shows the error and keeps the calendar open.
        tap(calendar.findViewById(R.id.textViewContinue));
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.textViewError).getVisibility());
        // Next month is used so the chosen days are always in the future, whatever today's date.
        YearMonth month = YearMonth.now().plusMonths(1);
        ((CalendarView) calendar.findViewById(R.id.calendarView)).scrollToMonth(month);
        // Idling the main looper lets the calendar lay out the scrolled-to month before its cells
        // are searched.
        shadowOf(Looper.getMainLooper()).idle();
        String name = month.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault());
        // The title is rebuilt as the calendar shows it: the month name with its first letter
        // upper case and the rest lower case, then a space and the year. For example "marzo"
        // becomes "Marzo" followed by the year.
        String title = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase() + " " + month.getYear();
        // Tapping day 10 and then day 12 selects the range between them.
        tap(day(calendar, title, 10));
        tap(day(calendar, title, 12));
        tap(calendar.findViewById(R.id.textViewContinue));

        // The calendar finishes only after the join has gone through, so its finishing is the
        // signal to check the store.
        waitUntil(calendar::isFinishing);
        assertTrue(server.store.community(2).members.contains(1));
        Store.Record stay = server.store.records("guestStay").get(0);
        // The stay is stored with the first tapped day as join date and the day after the last
        // tapped day as leave date: taps on 10 and 12 store the 10th and the 13th.
        assertEquals(month.atDay(10).toString(), stay.fields.get("dateJoin"));
        assertEquals(month.atDay(13).toString(), stay.fields.get("dateLeave"));
        // Robolectric does not pass results between separately built activities, so the calendar's
        // result is handed back by hand; only then does the button show as joined.
        shadowOf(activity).receiveResult(calendarIntent, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
        assertEquals(activity.getString(R.string.button_joined_community), text(activity, R.id.buttonJoinCommunity));

        // Tapping the joined button asks for confirmation, and the dialog's positive button
        // confirms leaving.
        tap(activity.findViewById(R.id.buttonJoinCommunity));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving is checked on both sides: the store drops user 1, and the button label goes back
        // to join.
        waitUntil(() -> !server.store.community(2).members.contains(1));
        waitUntil(() -> activity.getString(R.string.button_join_community).equals(text(activity, R.id.buttonJoinCommunity)));
    }

    @Test
    public void exploreACommunityOnTheMap() {
        // Location is granted so the map screen can take the GPS fix used below.
        grantLocation();
        MapCommunityActivity map = communityMap();
        MapboxMap mapbox = loaded(map);
        Style style = mapbox.getStyle();
        // Once loaded, the map holds 4 POIs, 2 routes, 2 activities and 2 restaurants, each in its
        // own named source.
        assertEquals(4, style.getSource("source pois").querySourceFeatures(null).size());
        assertEquals(2, style.getSource("source routes").querySourceFeatures(null).size());
        assertEquals(2, style.getSource("source activities").querySourceFeatures(null).size());
        assertEquals(2, style.getSource("source restaurants").querySourceFeatures(null).size());

        // Laura stands by the Puerta de Alcalá (POI 6, not visited yet) and taps it.
        gpsFix(40.4199, -3.6888);
        // Five seconds of looper time let the location update reach the map screen before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The tap lands just east of the fix, on the POI's marker, and opens its card.
        tapAt(map, mapbox, new LatLng(40.4199, -3.6887));
        assertEquals(View.VISIBLE, map.findViewById(R.id.layoutPoi).getVisibility());
        assertEquals("Puerta de Alcalá", text(map, R.id.namePoi));

        tap(map.findViewById(R.id.visitButton));
        // The visit is polled for in the store because it is sent asynchronously.
        waitUntil(() -> server.store.visited(1, 6));
        // The visit completes the promoted route 102, whose reward is shown.
        waitUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        next(map, RewardWonActivity.class);
        // Tapping the POI card opens the details screen, with the POI id passed as a string.
        tap(map.findViewById(R.id.layoutPoi));
        assertEquals("6", started(map, PoiDetailsActivity.class).getStringExtra("idPoi"));
    }

    @Test
    public void tapARouteOnTheCommunityMap() {
        MapCommunityActivity map = communityMap();
        MapboxMap mapbox = loaded(map);

        // Both routes of the community start at the Parque del Retiro: the first one's card shows,
        // with its start and finish marked on the map.
        tapAt(map, mapbox, new LatLng(40.4153, -3.6845));
        assertEquals(View.VISIBLE, map.findViewById(R.id.layoutRoute).getVisibility());
        assertEquals("Paseo por el Retiro", text(map, R.id.nameRoute));
        // The start and finish of the tapped route are drawn as two features in a source of their
        // own.
        assertEquals(2, mapbox.getStyle().getSource("source sf route community").querySourceFeatures(null).size());
    }

    /** Laura opens her community's map. */
    private MapCommunityActivity communityMap() {
        signIn(1);
        CommunityActivity community = community(1, false);
        // The rating prompt that the community screen starts on load is taken first, so that the
        // map is the next recorded start.
        started(community, RatingCommunityActivity.class);
        tap(community.findViewById(R.id.buttonViewMap));
        return open(community, MapCommunityActivity.class);
    }

    /** The community map's map, once the community's features have arrived. */
    private MapboxMap loaded(MapCommunityActivity map) {
        // `getMapAsync` calls back later, so the map is kept in an AtomicReference the polling
        // lambda can read.
        AtomicReference<MapboxMap> ref = new AtomicReference<>();
        ((MapView) map.findViewById(R.id.mapView)).getMapAsync(ref::set);
        // Waits for the map, then its style, then the POI source, which appears only after the
        // community's features have been added.
        waitUntil(() -> ref.get() != null && ref.get().getStyle() != null && ref.get().getStyle().getSource("source pois") != null);
        return ref.get();
    }

    /** A tap of a finger on the map at a place. */
    private static void tapAt(MapCommunityActivity map, MapboxMap mapbox, LatLng place) {
        // The map's projection turns the place into screen pixels on the map view.
        PointF point = mapbox.getProjection().toScreenLocation(place);
        View mapView = map.findViewById(R.id.mapView);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a single tap; idling afterwards
        // runs the click handling it triggers.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row i of a list, scrolled into view as a person would, once Volley's reply has filled the list. */
    private View row(RecyclerView list, int i) {
        // Waits until the reply has filled at least i + 1 rows; row 1, for example, needs a count
        // of 2 or more.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > i);
        list.scrollToPosition(i);
        // A holder exists only for positions that have been laid out, so after scrolling this
        // waits until the row is bound.
        waitUntil(() -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Same reading as the activity overload, but within one row, so ids repeated across rows
     * resolve to that row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void browseACommunitysRoutesActivitiesAndRestaurants() {
        signIn(1);
        CommunityActivity community = community(1, false);
        // The rating prompt is taken first so that each header tap's screen is the next recorded
        // start.
        started(community, RatingCommunityActivity.class);

        tap(community.findViewById(R.id.layoutHeaderRoutes));
        ListRoutesCommunityActivity routes = next(community, ListRoutesCommunityActivity.class);
        RecyclerView routeList = routes.findViewById(R.id.recyclerViewRoutes);
        // Row 1 is read before row 0, so the list has to scroll back to show the first route.
        assertEquals("Parques y fuentes de Madrid", text(row(routeList, 1), R.id.nameRoute));
        assertEquals("Paseo por el Retiro", text(row(routeList, 0), R.id.nameRoute));
        tap(row(routeList, 0));
        // The first route of the list is route 104, and it is passed as a string extra.
        assertEquals("104", started(routes, RouteActivity.class).getStringExtra("idRoute"));

        tap(community.findViewById(R.id.layoutHeaderActivities));
        ListActivitiesActivity activities = next(community, ListActivitiesActivity.class);
        RecyclerView activityList = activities.findViewById(R.id.recyclerViewActivities);
        assertEquals("Tour en bici por el Retiro", text(row(activityList, 1), R.id.textViewNameActivity));
        View prado = row(activityList, 0);
        assertEquals("Visita guiada al Museo del Prado", text(prado, R.id.textViewNameActivity));
        tap(prado);
        // An activity's row opens its product page in an outside app through a VIEW intent, not in
        // an in-app screen.
        Intent product = shadowOf(activities).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, product.getAction());
        assertEquals("https://tours.example/a1001", product.getDataString());

        tap(community.findViewById(R.id.layoutHeaderRestaurants));
        // Each list is started from the community screen, which stays the one that starts them.
        ListRestaurantsCommunityActivity restaurants = next(community, ListRestaurantsCommunityActivity.class);
        RecyclerView restaurantList = restaurants.findViewById(R.id.recyclerViewRestaurants);
        assertEquals("Casa Lucio", text(row(restaurantList, 0), R.id.textViewNameRestaurant));
        tap(row(restaurantList, 1));
        // The second restaurant's row opens its web address with a VIEW intent.
        assertEquals("https://labola.example", shadowOf(restaurants).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateACommunity() {
        signIn(1);
        CommunityActivity community = community(1, false);
        // The first start recorded by the community screen is the rating prompt, because user 1
        // has not rated community 1.
        RatingCommunityActivity rating = next(community, RatingCommunityActivity.class);
        // Tapping the fourth star sends a rating of 4.
        tap(rating.findViewById(R.id.imageViewRating4));

        TextView title = rating.findViewById(R.id.textViewTitle);
        waitUntil(() -> rating.getString(R.string.rating_dialog_title_done).contentEquals(title.getText()));
        // The review is stored with its fields as strings: the community id and the star count.
        Store.Record review = server.store.records("communityReview").get(0);
        assertEquals("1", review.fields.get("idCommunity"));
        assertEquals("4", review.fields.get("review"));
        // After rating, the stars are disabled, so the rating cannot be changed from this screen.
        assertFalse(rating.findViewById(R.id.imageViewRating5).isEnabled());
        // Once rated, the community no longer asks.
        CommunityActivity again = community(1, false);
        // The second screen, loaded after the review exists, starts nothing at all.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void listMyCommunities() {
        signIn(1);
        // User 1 is made a member of community 2 in the store before the fragment loads, so the
        // list holds two communities.
        server.store.community(2).members.add(1);
        CommunitiesFragment communities = host(new CommunitiesFragment());
        RecyclerView list = communities.requireView().findViewById(R.id.recyclerViewCommunities);
        assertEquals("Hotel Retiro Madrid", text(row(list, 0), R.id.textViewNameCommunity));
        View barcelona = row(list, 1);
        assertEquals("Barcelona, España", text(barcelona, R.id.textViewLocation));
        // With communities to show, the empty-state layout stays hidden.
        assertEquals(View.GONE, communities.requireView().findViewById(R.id.layoutEmptyCommunities).getVisibility());

        tap(barcelona);
        // Tapping a row opens the community screen for that row's id.
        assertEquals(2, launched(communities.requireActivity(), CommunityActivity.class).getIntExtra("idCommunity", 0));
    }

    @Test
    public void shareACommunityOrARouteLink() {
        signIn(1);
        CommunityActivity community = community(1, false);
        started(community, RatingCommunityActivity.class);
        // Choosing share from the menu asks the server for a share code; the send intent is built
        // only after the reply, hence the wait.
        shadowOf(community).clickMenuItem(R.id.shareCommunity);
        waitUntil(() -> shadowOf(community).peekNextStartedActivity() != null);
        Intent send = shadowOf(community).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share codes are stored with type "3" for a community and, below, "2" for a route, each
        // with the shared item's id.
        Store.ShareCode code = server.store.shareCodes.get(0);
        assertEquals("3", code.type);
        assertEquals("1", code.id);
        // The shared text is the formatted share sentence, a newline, then the share link with its
        // `i` parameter set to the new code.
        assertEquals(community.getString(R.string.share_community, "Hotel Retiro Madrid") + "\nhttps://share.server.example?i=" + code.code,
                send.getStringExtra(Intent.EXTRA_TEXT));

        // With `myRoute` false the route screen shows the button for sharing another user's route.
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class,
                new Intent().putExtra("idRoute", "102").putExtra("myRoute", false)).setup().get();
        waitUntil(() -> route.findViewById(R.id.buttonShareOtherRoute).isShown());
        tap(route.findViewById(R.id.buttonShareOtherRoute));
        // The route's code is appended as the store's second share code.
        waitUntil(() -> server.store.shareCodes.size() == 2);
        Store.ShareCode routeCode = server.store.shareCodes.get(1);
        assertEquals("2", routeCode.type);
        assertEquals("102", routeCode.id);
        waitUntil(() -> shadowOf(route).peekNextStartedActivity() != null);
        assertTrue(shadowOf(route).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("?i=" + routeCode.code));
    }
}
