/*
 * Drives the explore part of the app under Robolectric against a test backend: the feed and its
 * paging, following from the feed's ranking, the feed around the user's location, "view more"
 * lists, promoted cities, search with its three result tabs, following from search, and bookable
 * activities. Feed tests build `MainActivity` and switch to its explore tab. Search tests host the
 * explore container in a bare activity and reach its pages through that activity's fragment
 * manager. Rows are found by scrolling a list and idling the looper, and feed groups by their view
 * type and title. Searches are typed, then left for real time and looper time, because the screens
 * search only after typing stops.
 */
package com.lanranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanranex.Activities.Explore.Activities.ActivitiesContainerActivity;
import com.lanranex.Activities.Explore.Activities.ExplorePromotedCitiesActivity;
import com.lanranex.Activities.Explore.Activities.ExplorePromotedPoisActivity;
import com.lanranex.Activities.Explore.Activities.ExploreViewMoreActivity;
import com.lanranex.Activities.Initial.Activities.MainActivity;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Profile.Activities.ProfileOtherActivity;
import com.lanranex.Fragments.Explore.Fragments.ContainerExploreFragment;
import com.lanranex.Fragments.Explore.Fragments.ExploreFragment;
import com.lanranex.Fragments.Explore.Fragments.SearchExploreFragment;
import com.lanranex.Fragments.Explore.Fragments.SearchResultsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import backend.Store;

/** The explore jobs: the feed, "view more", promoted cities, search, following from search, activities. */
public class ExploreJobsTest extends BackendTestBase {

    /**
     * Set by `exploreFeed`; tests that use `next(main, …)` must call it first.
     */
    private MainActivity main;
    /**
     * Set by `search`; `page` reads it, so it works only after `search` has run.
     */
    private AppCompatActivity host;

    /** The app on its explore tab, for a returning user who has seen the map tutorial, once the feed has arrived. */
    private RecyclerView exploreFeed() {
        // The flag is written synchronously before the activity starts, so the map tutorial does
        // not cover the screen.
        userInfo().edit().putBoolean("displayMapTutorial", false).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigationView)).setSelectedItemId(R.id.navigation_explore);
        // Idling applies the tab switch, so the explore fragment is attached under its "EXPLORE"
        // tag.
        shadowOf(main.getMainLooper()).idle();
        ExploreFragment explore = (ExploreFragment) main.getSupportFragmentManager().findFragmentByTag("EXPLORE");
        RecyclerView feed = explore.getView().findViewById(R.id.recyclerViewExplore);
        // The adapter is set only once the feed's first reply has arrived.
        waitUntil(() -> feed.getAdapter() != null);
        return feed;
    }

    /** The app may use the phone's location, and the GPS has a fix at the place. */
    private static void locatedAt(double latitude, double longitude) {
        grantLocation();
        gpsFix(latitude, longitude);
    }

    /** The row at a position of a list, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // The list is scrolled, then 100 ms of looper time let it lay the row out. A row that is
        // still unbound fails the assertion, because this version does not wait for data.
        list.scrollToPosition(position);
        shadowOf(list.getContext().getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Index of the feed group with this title. */
    private static int group(RecyclerView feed, String title) {
        // Only rows of view type 2 are groups. Each one is scrolled into view to read its title,
        // so calling this moves the list, and a missing group fails the test.
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            if (feed.getAdapter().getItemViewType(i) == 2 && title.equals(text(row(feed, i), R.id.textViewTitle))) return i;
        }
        throw new AssertionError("no group " + title);
    }

    @Test
    public void browseTheExploreFeed() {
        signIn(1);
        RecyclerView feed = exploreFeed();

        // Position 0 is a row of its own type, the one holding the promoted-cities pager used in
        // `browsePromotedCitiesAndTheirPlaces`.
        assertEquals(1, feed.getAdapter().getItemViewType(0));
        View cities = row(feed, group(feed, "Ciudades"));
        RecyclerView cityList = cities.findViewById(R.id.recyclerViewGroup);
        assertEquals(3, cityList.getAdapter().getItemCount());
        View ranking = row(feed, group(feed, "Ranking"));
        assertEquals(View.VISIBLE, ranking.findViewById(R.id.recyclerViewGroup).getVisibility());
        // Called only for its check: an absent group throws.
        group(feed, "Actividades");

        // At its end the feed asks for the next page, sending the ten groups it holds as history: none comes twice,
        // and as the page is empty the "Loading…" row goes and no further page is asked for.
        feed.scrollBy(0, 100000);
        // The next-page request is recognised in the store by its `historicItems` field, which
        // counts the ten groups already shown.
        waitUntil(() -> server.store.records("explorePage").stream().anyMatch(r -> r.fields.get("historicItems").equals("10")));
        settle();
        // Still 10 rows after the empty page: the loading row is gone and nothing was added.
        assertEquals(10, feed.getAdapter().getItemCount());
        group(feed, "Ciudades");
        // Scrolling away and back to the end must not send another page request, so the request
        // count stays the same.
        int pages = server.store.records("explorePage").size();
        feed.scrollBy(0, -100000);
        feed.scrollBy(0, 100000);
        settle();
        assertEquals(pages, server.store.records("explorePage").size());
    }

    @Test
    public void followATravellerOnTheFeedsRanking() {
        // User 5 is the one who follows in this test.
        signIn(5);
        RecyclerView feed = exploreFeed();
        RecyclerView ranking = row(feed, group(feed, "Ranking")).findViewById(R.id.recyclerViewGroup);
        // The first public traveller but herself, whom she doesn't follow yet.
        View card = null;
        Store.User traveller = null;
        // Reads card after card, matching each name to a store user, until one is neither user 5
        // nor private. `orElseThrow` fails the test if a card's name has no user in the store.
        for (int i = 0; traveller == null || traveller.id == 5 || traveller.isPrivate; i++) {
            card = row(ranking, i);
            String username = text(card, R.id.textViewName);
            traveller = server.store.users.stream().filter(u -> u.username.equals(username)).findFirst().orElseThrow();
        }
        // Copied into a final local so the polling lambdas can use it.
        int other = traveller.id;
        TextView follow = card.findViewById(R.id.buttonFollow);
        assertEquals(main.getString(R.string.follow), follow.getText().toString());

        // Each tap toggles: the store gains, then loses, the follow, and the label moves between
        // follow and following.
        tap(follow);
        waitUntil(() -> server.store.follows(5, other));
        assertEquals(main.getString(R.string.following), follow.getText().toString());
        tap(follow);
        waitUntil(() -> !server.store.follows(5, other));
        assertEquals(main.getString(R.string.follow), follow.getText().toString());
    }

    @Test
    public void theFeedIsAroundTheUsersLocation() {
        // The fix is at the Eiffel Tower, so the near-you group starts with it.
        locatedAt(48.8584, 2.2945);
        RecyclerView feed = exploreFeed();

        RecyclerView near = row(feed, group(feed, "Cerca de ti")).findViewById(R.id.recyclerViewGroup);
        assertEquals("Tour Eiffel", text(row(near, 0), R.id.textViewTitle));
    }

    @Test
    public void viewMoreOfAnExploreGroup() {
        RecyclerView feed = exploreFeed();
        row(feed, group(feed, "Rutas de comunidades")).findViewById(R.id.textViewViewMore).performClick();

        ExploreViewMoreActivity more = next(main, ExploreViewMoreActivity.class);
        // The toolbar title is looked up from the window's decor view.
        assertEquals("Rutas de comunidades", text(more.getWindow().getDecorView(), R.id.main_toolbar_title));
        RecyclerView list = more.findViewById(R.id.recyclerViewItems);
        waitUntil(() -> list.getAdapter() != null);
        // The group's "view more" list holds 4 routes.
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void viewMoreLoadsItsNextPageAtTheEnd() {
        // Seeds 20 extra routes, ids 200 to 219, owned by user 3 with one item each on POI 13, so
        // the list's first page is full.
        for (int i = 0; i < 20; i++) {
            Store.Route route = new Store.Route();
            route.id = 200 + i; route.idOwner = 3; route.name = "Ruta " + i; route.date = "2023-01-01 10:00";
            Store.RouteItem item = new Store.RouteItem();
            item.id = 2000 + i; item.idPoi = 13;
            route.items.add(item);
            server.store.routes.add(route);
        }
        RecyclerView feed = exploreFeed();
        row(feed, group(feed, "Rutas de comunidades")).findViewById(R.id.textViewViewMore).performClick();

        ExploreViewMoreActivity more = next(main, ExploreViewMoreActivity.class);
        RecyclerView list = more.findViewById(R.id.recyclerViewItems);
        waitUntil(() -> list.getAdapter() != null);
        // The first page shows 20 routes; scrolling to the end loads the rest, bringing the count
        // to 24.
        assertEquals(20, list.getAdapter().getItemCount());
        String first = text(row(list, 0), R.id.nameRoute);
        list.scrollBy(0, 100000);
        waitUntil(() -> list.getAdapter().getItemCount() == 24);
        // The first row is unchanged, so the next page is appended rather than replacing the list.
        assertEquals(first, text(row(list, 0), R.id.nameRoute));
    }

    @Test
    public void browsePromotedCitiesAndTheirPlaces() {
        RecyclerView feed = exploreFeed();
        ViewPager pager = row(feed, 0).findViewById(R.id.viewPagerExplore);
        // Tapping the pager's first page opens the promoted cities list.
        pager.getChildAt(0).performClick();

        ExplorePromotedCitiesActivity cities = next(main, ExplorePromotedCitiesActivity.class);
        RecyclerView cityList = cities.findViewById(R.id.recyclerViewPromotedCities);
        waitUntil(() -> cityList.getAdapter() != null);
        assertEquals("Madrid", text(row(cityList, 0), R.id.textViewNameCity));
        // "View more" on Madrid opens its promoted places, 2 of them.
        row(cityList, 0).findViewById(R.id.textViewViewMore).performClick();

        ExplorePromotedPoisActivity pois = next(cities, ExplorePromotedPoisActivity.class);
        RecyclerView poiList = pois.findViewById(R.id.recyclerViewPois);
        waitUntil(() -> poiList.getAdapter() != null);
        assertEquals(2, poiList.getAdapter().getItemCount());
        View prado = row(poiList, 0);
        assertEquals("Museo del Prado", text(prado, R.id.textViewTitle));
        // The Prado's row shows its discount title.
        assertEquals("Entrada reducida", text(prado, R.id.textViewTitleDiscount));
        prado.performClick();
        Intent details = shadowOf(pois).getNextStartedActivity();
        assertEquals(PoiDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The place's row opens its details with the POI id as a string extra.
        assertEquals("1", details.getStringExtra("idPoi"));
    }

    /**
     * The explore container (nothing in the app creates it), hosted on a screen of its own with the user in
     * Madrid, on its search page with a search typed.
     */
    private SearchExploreFragment search(String text) {
        // The user is placed in Madrid before the container loads.
        locatedAt(40.4168, -3.7038);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ContainerExploreFragment container = new ContainerExploreFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, container).commitNow();
        // The container adds its pages to the host's fragment manager, so the search page can be
        // found there once it exists.
        waitUntil(() -> page(SearchExploreFragment.class) != null);
        // Switching to page 2 shows the search page; idling applies the switch.
        container.switchFragmentExplore(2);
        shadowOf(host.getMainLooper()).idle();
        SearchExploreFragment search = page(SearchExploreFragment.class);
        type(search, text);
        return search;
    }

    /** The container's page of this class (it adds its pages to the screen's fragments). */
    private <T> T page(Class<T> type) {
        // Returns the first fragment of the given class, or null, so callers can poll until it
        // appears.
        return host.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    private void type(SearchExploreFragment search, String text) {
        // Types into the search page's own field.
        typeAndPause(search.getView().findViewById(R.id.editTextSearchExplore), text);
    }

    /**
     * Types a search and stops typing: the screens search once the text has not changed for a
     * while, measured on the wall clock.
     */
    private static void typeAndPause(EditText field, String text) {
        field.setText(text);
        try {
            // The 300 ms sleep lets real time pass for the wall-clock check; an interruption fails
            // the test.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // 800 ms of looper time then runs the delayed search the screen has posted.
        shadowOf(field.getContext().getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    /** The results list of a search tab (0 places, 1 users, 2 routes). */
    private static RecyclerView results(SearchExploreFragment search, int tab) {
        // The tabs are taken in the order the child fragment manager lists them, which is what
        // makes index 0 places, 1 users and 2 routes.
        List<SearchResultsFragment> tabs = search.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SearchResultsFragment).map(f -> (SearchResultsFragment) f).collect(Collectors.toList());
        return tabs.get(tab).getView().findViewById(R.id.recyclerViewSearchResults);
    }

    @Test
    public void searchPlacesUsersAndRoutes() {
        signIn(1);
        SearchExploreFragment search = search("Madrid");
        RecyclerView places = results(search, 0), users = results(search, 1), routes = results(search, 2);
        // "Madrid" gives 2 places, 1 user and 3 routes; all three are polled together because each
        // tab fills on its own reply.
        waitUntil(() -> places.getAdapter().getItemCount() == 2 && users.getAdapter().getItemCount() == 1 && routes.getAdapter().getItemCount() == 3);
        assertEquals("Madrid, España", text(row(places, 0), R.id.textViewDescription));
        assertEquals("madridtours", text(row(users, 0), R.id.textViewUsername));
        assertEquals("Madrid imprescindible", text(row(routes, 0), R.id.textViewNameRoute));

        row(users, 0).performClick();
        Intent profile = shadowOf(host).getNextStartedActivity();
        assertEquals(ProfileOtherActivity.class.getName(), profile.getComponent().getClassName());
        // The user result opens that user's profile, with id "3" passed as a string extra.
        assertEquals("3", profile.getStringExtra("idUserProfile"));

        type(search, "Palacio Real");
        waitUntil(() -> places.getAdapter().getItemCount() == 1);
        // 1.1 s of looper time are run after the new results arrive and before the row is tapped.
        shadowOf(host.getMainLooper()).idleFor(Duration.ofMillis(1100));
        row(places, 0).performClick();
        Intent details = shadowOf(host).getNextStartedActivity();
        assertEquals(PoiDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("2", details.getStringExtra("idPoi"));

        // A search that matches nothing lists nothing of the searches before.
        type(search, "Qwzx");
        // Only the users and routes tabs are checked for being emptied by a search that finds
        // nothing.
        waitUntil(() -> users.getAdapter().getItemCount() == 0 && routes.getAdapter().getItemCount() == 0);

        // A city found: the explore page comes back with the feed of that city.
        ExploreFragment explore = page(ExploreFragment.class);
        RecyclerView feed = explore.getView().findViewById(R.id.recyclerViewExplore);
        waitUntil(() -> feed.getAdapter() != null);
        // The current adapter is kept so that a new one can be recognised when the feed reloads.
        RecyclerView.Adapter<?> around = feed.getAdapter();
        type(search, "Madrid");
        waitUntil(() -> places.getAdapter().getItemCount() == 2);
        shadowOf(host.getMainLooper()).idleFor(Duration.ofMillis(1100));
        row(places, 0).performClick();
        // Picking a city gives the feed a new adapter, which marks the reload.
        waitUntil(() -> feed.getAdapter() != null && feed.getAdapter() != around);
        assertTrue(search.isHidden());
        assertFalse(explore.isHidden());
        // The reloaded feed's cities group holds just the chosen city.
        assertEquals(1, ((RecyclerView) row(feed, group(feed, "Ciudades")).findViewById(R.id.recyclerViewGroup)).getAdapter().getItemCount());
    }

    @Test
    public void followAUserFromSearchResults() {
        // User 6 follows user 3, found by username.
        signIn(6);
        SearchExploreFragment search = search("madridtours");
        RecyclerView users = results(search, 1);
        waitUntil(() -> users.getAdapter().getItemCount() == 1);
        TextView follow = row(users, 0).findViewById(R.id.buttonFollow);
        assertEquals(search.getString(R.string.follow), follow.getText().toString());

        follow.performClick();
        waitUntil(() -> server.store.follows(6, 3));
        // After following, this button shows unfollow, where the feed's ranking button shows
        // following.
        assertEquals(search.getString(R.string.unfollow), follow.getText().toString());
    }

    @Test
    public void aPrivateAccountGetsAFollowRequestInstead() {
        signIn(1);
        SearchExploreFragment search = search("marcos");
        RecyclerView users = results(search, 1);
        waitUntil(() -> users.getAdapter().getItemCount() == 1);
        TextView follow = row(users, 0).findViewById(R.id.buttonFollow);

        // For a private account the tap stores a follow request, not a follow, and the button
        // shows pending.
        follow.performClick();
        waitUntil(() -> server.store.followRequest(1, 2) != null);
        assertEquals(search.getString(R.string.pending), follow.getText().toString());
        assertFalse(server.store.follows(1, 2));

        // A second tap withdraws the request and the button goes back to follow.
        follow.performClick();
        waitUntil(() -> server.store.followRequest(1, 2) == null);
        assertEquals(search.getString(R.string.follow), follow.getText().toString());
    }

    @Before
    public void realSpinners() {
        // A spinner tells its listener about a selection when it lays out, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinners() {
        // Clearing the property keeps it from carrying over into other tests.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void activitiesWhileNoLocationIsKnownShowTheDefaultDestination() {
        // Location is granted but no fix is given, so the screen has no position to search around.
        grantLocation();
        ActivitiesContainerActivity container = Robolectric.buildActivity(ActivitiesContainerActivity.class).setup().get();
        waitUntil(() -> container.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
        // With no position, loading ends on the empty-results layout.
        assertEquals(View.VISIBLE, container.findViewById(R.id.layoutEmptyResults).getVisibility());
    }

    @Test
    public void findAndOpenBookableActivities() {
        // The fix is at the Sagrada Família, so the first search around the user finds one
        // activity there.
        locatedAt(41.4036, 2.1744);
        RecyclerView feed = exploreFeed();
        row(feed, group(feed, "Actividades")).findViewById(R.id.textViewViewMore).performClick();

        ActivitiesContainerActivity container = next(main, ActivitiesContainerActivity.class);
        // First the activities around the user, at the Sagrada Família.
        RecyclerView activities = container.findViewById(R.id.recyclerViewActivities);
        waitUntil(() -> activities.getAdapter() != null && activities.getAdapter().getItemCount() == 1);
        assertEquals("Entrada a la Sagrada Família", text(row(activities, 0), R.id.textViewNameActivity));
        // The destination search is debounced like the explore search, so it is typed and paused
        // the same way.
        typeAndPause(container.findViewById(R.id.editTextSearchActivities), "Madrid");
        RecyclerView destinations = container.findViewById(R.id.recyclerViewSearchActivities);
        waitUntil(() -> destinations.getAdapter() != null && destinations.getAdapter().getItemCount() == 2);
        assertEquals("Madrid", text(row(destinations, 0), R.id.textViewTitle));

        // Choosing Madrid reloads the activities for that destination, 3 of them, the Prado tour
        // first.
        row(destinations, 0).performClick();
        waitUntil(() -> activities.getAdapter().getItemCount() == 3);
        View first = row(activities, 0);
        assertEquals("Visita guiada al Museo del Prado", text(first, R.id.textViewNameActivity));
        // 1.1 s of looper time are run before the row is tapped, as in the search test.
        shadowOf(container.getMainLooper()).idleFor(Duration.ofMillis(1100));
        first.performClick();
        Intent product = shadowOf(container).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, product.getAction());
        // The activity opens its product page through a VIEW intent, as the community's activity
        // list does.
        assertEquals("https://tours.example/a1001", product.getDataString());
    }
}
