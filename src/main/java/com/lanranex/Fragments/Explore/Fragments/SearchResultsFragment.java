/*
 * Shows one kind of Explore search result, chosen by the type passed at construction: places,
 * users or routes. A places search runs in two steps. getPlacesMapbox asks the Mapbox geocoding
 * API for up to five countries or places and replaces listResults with them. searchPois then
 * appends the backend's POIs, cities and countries, and a generation counter drops responses from
 * superseded searches. User and route searches refill the same list. ResultsAdapter reads
 * listResults with one row layout per fragment type; follow buttons call the backend and update
 * the User models at once, and two activity-result launchers copy follow changes back from the
 * profile and unfollow screens. The search methods touch views and launchers set up in
 * onCreateView, so they must run after it.
 */
package com.lanranex.Fragments.Explore.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Profile.Activities.ProfileOtherActivity;
import com.lanranex.Activities.Profile.Activities.UnfollowUserActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.CircleImageView;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Explore.Models.Route;
import com.lanranex.Fragments.Map.Models.PlacesSearch;
import com.lanranex.Fragments.Profile.Models.User;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment holds one result kind for its whole life: TYPE_SEARCH fixes the layout manager, the
 * row layout and which search method's rows it expects in listResults.
 */
public class SearchResultsFragment extends Fragment {

    /**
     * Shared by the click listeners of every place and user row. A tap is ignored while less than
     * delayClick milliseconds have passed since the last accepted tap on any row. With an accepted
     * tap at elapsed time 5000, a tap at 5600 is dropped (600 < 1000) and one at 6100 is accepted.
     */
    private long mLastClickTime = 0;
    /**
     * Milliseconds, compared against differences of SystemClock.elapsedRealtime().
     */
    private final Integer delayClick = 1000;

    private RecyclerView recyclerViewSearchResults;
    private ConstraintLayout layoutEmptyResults;
    private ImageView imageViewPlacesEmpty;
    private ResultsAdapter adapter;

    /**
     * Raw list holding PlacesSearch, User or Route objects, depending on TYPE_SEARCH. The adapter
     * and the launcher callbacks cast elements to the type their row expects, so one list must
     * never mix kinds. getPlacesMapbox replaces the reference, while the user and route searches
     * clear it in place.
     */
    private ArrayList listResults = new ArrayList();

    /**
     * Search origin: used as the Mapbox proximity bias and sent with each POI search. Only the
     * argument constructor sets these; otherwise they stay 0.0.
     */
    private double latitude;
    private double longitude;

    private int countListRoutes;
    private int countListUsers;

    /**
     * Drawn from 0 to 99 each time the view is created and sent with every user search, so
     * repeated user searches from one view send the same value.
     */
    private int seedRandomOrder;

    /**
     * Bumped once per getPlacesMapbox call. Each places and POI response compares the value it
     * captured with this one to tell whether a newer places search has started since.
     */
    private int searchGeneration;

    /**
     * Compared with the Constants.EXPLORE_SEARCH_* values. It selects the grid or list layout in
     * onCreateView and the row layout in onCreateViewHolder.
     */
    private int TYPE_SEARCH;
    /**
     * Context used for requests, toasts, drawables, Glide and starting activities; set only by the
     * argument constructor.
     */
    private Context ctx;

    /**
     * Parent fragment that receives hideProgressBar after a POI search and
     * passInfoSearchAndSwitchFragment after a city or country row is resolved.
     */
    private SearchExploreFragment searchExploreFragment;

    /**
     * Both launchers are assigned in initActivityResultLauncher during onCreateView and launched
     * from user rows.
     */
    private ActivityResultLauncher<Intent> activityResultUnfollowUser;
    private ActivityResultLauncher<Intent> activityResultFollowUserProfile;

    /**
     * An instance built here has ctx and searchExploreFragment null, coordinates 0.0 and
     * TYPE_SEARCH 0. The fragment framework uses this constructor when it re-creates a fragment.
     */
    public SearchResultsFragment() {
        // Required empty public constructor
    }

    /**
     * Stores its arguments in fields rather than an arguments Bundle; all of them are read later
     * from onCreateView, the searches and the adapter.
     */
    public SearchResultsFragment(Context context, double latitude, double longitude, int typeSearch, SearchExploreFragment searchExploreFragment) {
        this.ctx = context;
        this.latitude = latitude;
        this.longitude = longitude;
        this.TYPE_SEARCH = typeSearch;
        this.searchExploreFragment = searchExploreFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The three views looked up below are the only ones the search handlers touch: the list,
        // the empty-state container and its image.
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);

        this.recyclerViewSearchResults = view.findViewById(R.id.recyclerViewSearchResults);
        this.layoutEmptyResults = view.findViewById(R.id.layoutEmptyResults);
        this.imageViewPlacesEmpty = view.findViewById(R.id.imageViewPlacesEmpty);

        // A new adapter is made per view. It reads listResults directly, so it shows whatever the
        // last search left there.
        adapter = new ResultsAdapter();

        // Route results use a two-column grid with 5 dp spacing between cells; places and users
        // use a single vertical list.
        if (TYPE_SEARCH == Constants.EXPLORE_SEARCH_ROUTES_FRAGMENT) {
            this.recyclerViewSearchResults.setLayoutManager(new GridLayoutManager(ctx, 2));
            recyclerViewSearchResults.addItemDecoration(new Tools.SpacesItemDecoration((int) Tools.convertDpToPixel(5, ctx)));
        } else {
            this.recyclerViewSearchResults.setLayoutManager(new LinearLayoutManager(ctx));
        }

        this.recyclerViewSearchResults.setAdapter(adapter);

        // nextInt(100) gives a value from 0 to 99 inclusive. Re-creating the view picks a new
        // seed, so later user searches can send a different value.
        seedRandomOrder = (new Random()).nextInt(100);

        // registerForActivityResult must run before the fragment reaches STARTED; onCreateView
        // comes before that. Calling it later, for example from a click, throws
        // IllegalStateException.
        initActivityResultLauncher();

        return view;
    }

    /**
     * Starts a places search: sends a GET to Mapbox geocoding and, once it succeeds, turns each
     * feature into a PlacesSearch row and then chains searchPois. The empty-state check and
     * hideProgressBar run only in the POI handler, so they depend on this request succeeding
     * first.
     */
    public void getPlacesMapbox(String search) {
        try {

            // Example: typing "par" starts generation 1, and "pari" then starts 2. If generation
            // 1's response arrives after that, 1 != 2 and it is dropped.
            final int generation = ++searchGeneration;
            String token = getString(R.string.mapbox_access_token_V2);
            // The query goes into the URL path, so it is percent-encoded first. The checked
            // UnsupportedEncodingException from encode is caught at the end of the method.
            String text = URLEncoder.encode(search, "UTF-8");

            // Asks for autocomplete matches of type country or place only, at most five, in the
            // device language, biased toward this fragment's coordinates; %2C is an encoded comma.
            String url = "https://api.mapbox.com/geocoding/v5/mapbox.places/" + text + ".json?" +
                    "access_token=" + token +
                    "&cachebuster=1595238422532&autocomplete=true&types=country%2Cplace&proximity=" + this.latitude + "%2C" + this.longitude +
                    "&limit=5" +
                    "&language=" + Constants.DEVICE_LANGUAGE;

            // A GET with an empty JSONObject body, sent through the project's multipart request
            // class; the lambdas below run when Volley delivers the result on the main thread.
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.GET, url, new JSONObject(),
                    response -> {
                        JSONObject result = null;

                        try {

                            // A response for an older search than the latest one is ignored.
                            if (generation != searchGeneration) {
                                return;
                            }

                            // listResults is replaced here, before the POI request is sent. POI
                            // rows from searchPois are then appended after the Mapbox rows, of
                            // which there are at most five (limit=5). This handler notifies the
                            // adapter once the Mapbox rows are added.
                            listResults = new ArrayList();

                            // new String(byte[]) uses the platform default charset, which is UTF-8
                            // on Android.
                            result = new JSONObject(new String(response.data));

                            JSONObject objectResults;
                            // Each feature supplies text (short name), place_name (full name),
                            // place_type and center.
                            JSONArray arrayResults = result.getJSONArray("features");

                            for (int i = 0; i < arrayResults.length(); i++) {

                                objectResults = arrayResults.getJSONObject(i);

                                String title = objectResults.getString("text");
                                String description = objectResults.getString("place_name");
                                // When place_type has several entries the last one is kept. For
                                // example, ["region","place"] gives "place", and ["country"] gives
                                // "country". The row click later branches on this value.
                                JSONArray array = objectResults.getJSONArray("place_type");
                                String typeSearch = array.get(0).toString();

                                if (array.length() > 1) {
                                    typeSearch = array.get(array.length() - 1).toString();
                                }

                                // center is [longitude, latitude], so index 0 is longitude and
                                // index 1 is latitude.
                                JSONArray arrayCoordinates = objectResults.getJSONArray("center");

                                String longitude = arrayCoordinates.get(0).toString();
                                String latitude = arrayCoordinates.get(1).toString();

                                // Mapbox rows use the title as their first argument and empty
                                // category and feature. Because the type is never "POI", the
                                // adapter shows the generic place icon for them.
                                PlacesSearch placesSearch = new PlacesSearch(title, title, description, Double.parseDouble(latitude), Double.parseDouble(longitude), typeSearch, "", "");
                                // Mapbox rows carry an empty id; a click on one uses the title
                                // instead, through getIdMapboxResults.
                                placesSearch.setId("");

                                listResults.add(placesSearch);
                            }

                            // Shows the Mapbox rows right away, before the slower POI request
                            // completes.
                            adapter.notifyDataSetChanged();

                            // Sent only after this response is parsed, so POI rows always follow
                            // the Mapbox rows. searchPois captures searchGeneration now, and it
                            // still equals this search's generation because the check above
                            // passed.
                            searchPois(search);

                        } catch (JSONException e) {
                            // A malformed feature ends parsing here; rows already added stay in
                            // the list, but the POI search is not sent.
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            // ApiRequestQueue is a per-context singleton queue; all requests in this class go
            // through it.
            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second step of a places search: sends the query and coordinates to the backend and appends
     * one PlacesSearch per returned POI, city or country to the rows getPlacesMapbox already put
     * in listResults. It then updates the empty state and hides the parent's progress bar.
     */
    private void searchPois(String search) {

        // Captured when the request is sent. A later getPlacesMapbox call raises searchGeneration,
        // so this response is then ignored.
        final int generation = searchGeneration;

        try {

            JSONObject objParams = new JSONObject();
            // The text is URL-encoded inside the JSON body, and names in the reply are URL-decoded
            // below.
            objParams.put("text", URLEncoder.encode(search, "UTF-8"));
            objParams.put("latitude", this.latitude);
            objParams.put("longitude", this.longitude);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sightseeing.example/v19/places/searchMapPois.php", objParams,
                    response -> {
                        JSONObject result = null;

                        try {

                            result = new JSONObject(new String(response.data));

                            JSONObject object;
                            JSONArray jsonArray;

                            // The check runs after parsing but before any change to listResults,
                            // so a stale response neither adds rows nor hides the progress bar a
                            // newer search still needs.
                            if (generation != searchGeneration) {
                                return;
                            }

                            // rc 100 carries rows in data, and rc 500 shows a server-error toast.
                            // Any other code adds nothing but still falls through to the
                            // empty-state check and hideProgressBar.
                            switch (result.getInt("rc")) {

                                case 100:
                                    jsonArray = result.getJSONArray("data");

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        object = jsonArray.getJSONObject(i);

                                        // id defaults to an empty string and feature to an empty
                                        // object, so city and country rows store "{}" as their
                                        // feature string.
                                        String type = object.getString("type"), id = "", name = null, description = null, latitudePoi = null, longitudePoi = null, category = null;
                                        JSONObject feature = new JSONObject();

                                        switch (type) {

                                            case "POI":
                                                id = object.getString("id");
                                                // POI name and description arrive URL-encoded;
                                                // category selects the row icon in the adapter, and
                                                // feature is kept as a JSON string.
                                                name = URLDecoder.decode(object.getString("name"), "UTF-8");
                                                description = URLDecoder.decode(object.getString("description"), "UTF-8");
                                                longitudePoi = object.getString("longitude");
                                                latitudePoi = object.getString("latitude");
                                                category = object.getString("category");
                                                feature = object.getJSONObject("feature");
                                                break;

                                            case "city":
                                            case "country":
                                                id = object.getString("id");
                                                name = URLDecoder.decode(object.getString("name"), "UTF-8");
                                                // For cities and countries the description is the
                                                // raw country field; only the name is URL-decoded.
                                                description = object.getString("country");
                                                latitudePoi = object.getString("latitude");
                                                longitudePoi = object.getString("longitude");
                                                break;
                                        }

                                        // Unlike Mapbox rows, backend rows pass their server id as
                                        // the first argument and to setId, and the POI click path
                                        // sends this id to the details screen.
                                        PlacesSearch placesSearch = new PlacesSearch(id, name, description, Double.parseDouble(latitudePoi), Double.parseDouble(longitudePoi), type, category, feature.toString());
                                        placesSearch.setId(id);
                                        listResults.add(placesSearch);

                                        adapter.notifyDataSetChanged();
                                    }
                                    break;

                                case 500:
                                    Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // getIdentifier looks the drawable up by name at run time. The size
                            // check counts Mapbox rows too, so the empty state appears only when
                            // neither source returned anything.
                            checkResultAndVisibilityLayoutEmpty(getResources().getIdentifier("ic_explore_empty_results_places", "drawable", this.ctx.getPackageName()));

                            // Runs for every parsed, current response, including rc 500, so the
                            // progress bar is hidden after an error reply as well.
                            this.searchExploreFragment.hideProgressBar();

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public user search: posts the text, a start offset of 0 and seedRandomOrder, then rebuilds
     * listResults with one User per result. No generation check is made, so overlapping calls are
     * applied in the order their responses arrive.
     */
    public void searchUsers(String search) {

        try {

            JSONObject objParams = new JSONObject();
            objParams.put("text", URLEncoder.encode(search, "UTF-8"));
            objParams.put("from", 0);
            objParams.put("seedRandomOrder", this.seedRandomOrder);

            // Method 1 is Volley's Request.Method.POST.
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(1, "https://api.sightseeing.example/v19/users/searchUsers.php", objParams,
                    response -> {
                        JSONObject result = null;

                        try {

                            result = new JSONObject(new String(response.data));
                            // The list is emptied for every parsed response before rc is read, so
                            // an rc 500 reply also leaves no rows, and the empty state follows.
                            listResults.clear();

                            JSONObject object;
                            JSONArray jsonArray;

                            switch (result.getInt("rc")) {

                                case 100:
                                    jsonArray = result.getJSONArray("data");

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        object = jsonArray.getJSONObject(i);

                                        String id = object.getString("id");
                                        String username = URLDecoder.decode(object.getString("username"), "UTF-8");
                                        String fullName = URLDecoder.decode(object.getString("full_name"), "UTF-8");
                                        String profileImage = object.getString("profile_pic");
                                        // getBoolean throws JSONException when a flag is missing
                                        // or not boolean. The catch below then stops the loop and
                                        // skips the empty-state check.
                                        Boolean following = object.getBoolean("following");
                                        Boolean isPrivate = object.getBoolean("private");
                                        Boolean pedingFollowReques = object.getBoolean("pending_follow_request");

                                        // following goes to the constructor, and the private and
                                        // pending flags are set afterward; together they decide
                                        // the follow button's three states in the adapter.
                                        User user = new User(id, username, fullName, profileImage, following);
                                        user.setPrivateAcc(isPrivate);
                                        user.setPendingFollowRequest(pedingFollowReques);

                                        listResults.add(user);
                                        countListUsers = listResults.size();
                                    }

                                    adapter.notifyDataSetChanged();

                                    break;

                                case 500:
                                    Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // The users variant of the empty-state image.
                            checkResultAndVisibilityLayoutEmpty(getResources().getIdentifier("ic_explore_empty_results_users", "drawable", this.ctx.getPackageName()));

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public route search: posts the text and a start offset of 0, then rebuilds listResults with
     * one Route per result, in the same way as searchUsers.
     */
    public void searchRoutes(String search) {

        try {

            JSONObject objParams = new JSONObject();
            objParams.put("text", URLEncoder.encode(search, "UTF-8"));
            objParams.put("from", 0);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(1, "https://api.sightseeing.example/v19/explore/searchExploreRoutes.php", objParams,
                    response -> {
                        JSONObject result = null;

                        try {

                            result = new JSONObject(new String(response.data));
                            // As in searchUsers, the list is cleared for every parsed response,
                            // whatever rc is.
                            listResults.clear();

                            JSONObject object;
                            JSONArray jsonArray;

                            switch (result.getInt("rc")) {

                                case 100:
                                    jsonArray = result.getJSONArray("data");

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        object = jsonArray.getJSONObject(i);

                                        String idRoute = object.getString("id");
                                        String name = URLDecoder.decode(object.getString("name"), "UTF-8");
                                        String image = object.getString("image");
                                        String rating = object.getString("rating");
                                        String username = URLDecoder.decode(object.getString("owner_username"), "UTF-8");
                                        String profilePic = object.getString("owner_profile_pic");
                                        String totalItems = object.getString("total_items");

                                        // rating arrives as a string and is parsed to float for
                                        // the RatingBar; totalItems stays a string and is inserted
                                        // into a formatted label when bound.
                                        Route route = new Route(idRoute, name, image, Float.parseFloat(rating), username, profilePic, totalItems, "");

                                        listResults.add(route);
                                        countListUsers = listResults.size();
                                    }

                                    adapter.notifyDataSetChanged();

                                    break;

                                case 500:
                                    Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // The routes variant of the empty-state image.
                            checkResultAndVisibilityLayoutEmpty(getResources().getIdentifier("ic_explore_empty_results_routes", "drawable", this.ctx.getPackageName()));

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending follow request by sending the other user's id under key idUserOther. The
     * caller has already changed the button and model; this handler only shows a toast on rc 500
     * or a network error.
     */
    public void deleteFollowRequest(String id) {
        try {

            JSONObject obj = new JSONObject();
            obj.put("idUserOther", id);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sightseeing.example/v19/users/deleteFollowRequest.php", obj,
                    response -> {
                        JSONObject result = null;

                        try {

                            result = new JSONObject(new String(response.data));

                            switch (result.getInt("rc")) {
                                case 100:
                                    break;

                                case 500:
                                    Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows a public account by sending idOtherUser. The adapter has already marked the user as
     * followed, and this handler only reports a server error and leaves that state as set.
     */
    private void followUser(String idOther) {
        try {

            JSONObject obj = new JSONObject();
            obj.put("idOtherUser", idOther);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sightseeing.example/v19/users/setFollow.php", obj,
                    response -> {
                        JSONObject result = null;

                        try {

                            result = new JSONObject(new String(response.data));

                            switch (result.getInt("rc")) {
                                case 100:
                                    break;

                                case 500:
                                    Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the list when listResults has any rows; otherwise it hides the list and shows the
     * empty layout with the given drawable. The argument is a drawable resource id.
     */
    private void checkResultAndVisibilityLayoutEmpty(int textResource) {
        if (listResults.size() > 0) {
            recyclerViewSearchResults.setVisibility(View.VISIBLE);
            layoutEmptyResults.setVisibility(View.GONE);
        } else {

            imageViewPlacesEmpty.setImageDrawable(ContextCompat.getDrawable(this.ctx, textResource));

            recyclerViewSearchResults.setVisibility(View.GONE);
            layoutEmptyResults.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a follow request to a private account under key idOtherUser. As with followUser, the
     * row already shows Pending before the reply arrives.
     */
    private void setFollowRequest(String idOther) {
        try {

            JSONObject obj = new JSONObject();
            obj.put("idOtherUser", idOther);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sightseeing.example/v19/users/setFollowRequest.php", obj,
                    response -> {
                        JSONObject result = null;

                        try {

                            result = new JSONObject(new String(response.data));

                            switch (result.getInt("rc")) {
                                case 100:
                                    break;

                                case 500:
                                    Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a tapped Mapbox or backend city or country by name and type, then hands the result
     * to the parent fragment. rc 100 passes the id from data, rc 101 passes null, and rc 500 only
     * shows a toast. The isCountry and isCity flags come from the click handler: (false, true) for
     * city or place and (true, false) for country.
     */
    private void getIdMapboxResults(String name, String typeSearch, boolean isCountry, boolean isCity) {
        try {

            JSONObject obj = new JSONObject();
            // The name is URL-encoded inside the JSON body, as in the search requests.
            obj.put("name", URLEncoder.encode(name, "UTF-8"));
            obj.put("typeSearch", typeSearch);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(1, "https://api.sightseeing.example/v19/explore/getIdMapboxResults.php", obj,
                    response -> {
                        JSONObject result = null;

                        try {

                            result = new JSONObject(new String(response.data));

                            switch (result.getInt("rc")) {
                                case 100:
                                    String idMapbox = result.getString("data");

                                    searchExploreFragment.passInfoSearchAndSwitchFragment(isCountry, isCity, idMapbox, name);
                                    break;

                                case 101:
                                    searchExploreFragment.passInfoSearchAndSwitchFragment(isCountry, isCity, null, name);
                                    break;

                                case 500:
                                    Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the two launchers whose callbacks sync follow state into listResults after another
     * screen returns. Both cast every element to User, which holds because they are launched only
     * from user rows.
     */
    private void initActivityResultLauncher() {
        this.activityResultUnfollowUser = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {

                        Intent data = result.getData();

                        // Without extras, or with a result other than RESULT_OK, the list is left
                        // unchanged.
                        if (data != null && data.getExtras() != null) {

                            // When the idUser extra is absent this is null. equals(null) is false
                            // for each row, so nothing changes.
                            String idUser = data.getExtras().getString("idUser");

                            for (int i = 0; i < listResults.size(); i++) {

                                if (((User) listResults.get(i)).getId().equals(idUser)) {
                                    ((User) listResults.get(i)).setFollowing(!((User) listResults.get(i)).getFollowing());
                                    adapter.notifyDataSetChanged();
                                    // Only the first row with that id is changed, and the loop
                                    // stops there.
                                    return;
                                }
                            }
                        }
                    }
                });

        this.activityResultFollowUserProfile = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {

                        Intent data = result.getData();

                        String idUser = null;
                        // Without data, idUser stays null, and the null check below makes the loop
                        // match nothing.
                        boolean following = false;

                        if (data != null) {
                            idUser = data.getStringExtra("idUser");
                            following = data.getBooleanExtra("follow", false);
                        }

                        for (int i = 0; i < listResults.size(); i++) {

                            if (idUser != null && idUser.equals(((User) listResults.get(i)).getId())) {

                                // The row changes only when the profile screen reports a different
                                // state. For example, a row at false with follow=true becomes true
                                // and the list refreshes, while an unchanged state causes no
                                // refresh.
                                if (following != ((User) listResults.get(i)).getFollowing()) {
                                    ((User) listResults.get(i)).setFollowing(following);
                                    adapter.notifyDataSetChanged();
                                    return;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Adapter over listResults. getItemViewType is not overridden, so every row has one view type,
     * and TYPE_SEARCH rather than the item picks the holder.
     */
    private class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Places and users get their own layouts. Any other TYPE_SEARCH value, including
            // routes, gets the route card.
            if (TYPE_SEARCH == Constants.EXPLORE_SEARCH_POIS_FRAGMENT) {
                View view = inflater.inflate(R.layout.item_places_search_map, parent, false);
                return new ViewHolderPlace(view);
            } else if (TYPE_SEARCH == Constants.EXPLORE_SEARCH_USERS_FRAGMENT) {
                View view = inflater.inflate(R.layout.item_wall_users, parent, false);
                return new ViewHolderItemUsers(view);
            } else {
                View view = inflater.inflate(R.layout.item_route_search_explore, parent, false);
                return new ViewHolderItemRoute(view);
            }
        }

        /**
         * Reads the item at getAbsoluteAdapterPosition() instead of the position argument. Inside
         * the click listeners this looks up the holder's position at tap time, not at bind time.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            if (holder instanceof ViewHolderPlace) {
                ViewHolderPlace viewHolder = (ViewHolderPlace) holder;
                viewHolder.textViewtitle.setText(((PlacesSearch) listResults.get(holder.getAbsoluteAdapterPosition())).getTitle());
                viewHolder.textViewDescription.setText(((PlacesSearch) listResults.get(holder.getAbsoluteAdapterPosition())).getDescription());

                // Only backend POI rows pick an icon from their category among the nine cases;
                // Mapbox rows and backend city or country rows get the generic icon.
                if (((PlacesSearch) listResults.get(holder.getAbsoluteAdapterPosition())).getTypeSearch().equals("POI")) {

                    switch (((PlacesSearch) listResults.get(holder.getAbsoluteAdapterPosition())).getCategory()) {

                        case "attraction":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_attraction));
                            break;

                        case "monument":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_monument));
                            break;

                        case "historical":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_historical));
                            break;

                        case "park":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_park));
                            break;

                        case "cultural":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_cultural));
                            break;

                        case "religious":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_religious));
                            break;

                        case "bridge":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_bridge));
                            break;

                        case "fountain":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_fountain));
                            break;

                        case "administrative":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_search_administrative));
                            break;
                    }

                } else {
                    viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_poi_search_map));
                }

                // A new listener is set on each bind and replaces the previous one, so a recycled
                // view never acts on an old row.
                viewHolder.itemView.setOnClickListener(view -> {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // Mapbox "place" and backend "city" rows both resolve as cities, "country"
                    // rows resolve as countries, and "POI" rows open the details screen with their
                    // title and server id.
                    switch (((PlacesSearch) listResults.get(holder.getAbsoluteAdapterPosition())).getTypeSearch()) {

                        case "city":
                        case "place":
                            getIdMapboxResults(((PlacesSearch) listResults.get(holder.getAbsoluteAdapterPosition())).getTitle(), "city", false, true);
                            break;

                        case "country":
                            getIdMapboxResults(((PlacesSearch) listResults.get(holder.getAbsoluteAdapterPosition())).getTitle(), "country", true, false);
                            break;

                        case "POI":
                            Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                            intent.putExtra("namePoi", ((PlacesSearch) listResults.get(holder.getAbsoluteAdapterPosition())).getTitle());
                            intent.putExtra("idPoi", ((PlacesSearch) listResults.get(holder.getAbsoluteAdapterPosition())).getId());
                            intent.putExtra("fromShare", false);
                            // FLAG_ACTIVITY_NEW_TASK lets ctx start the activity even when it is
                            // not an Activity context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(intent);
                            break;
                    }

                    // Runs after every accepted tap, including types that match no case.
                    Tools.hideKeyboardFrom(ctx, ((ViewHolderPlace) holder).itemView);
                });
            } else if (holder instanceof ViewHolderItemUsers) {
                ViewHolderItemUsers viewHolder = (ViewHolderItemUsers) holder;
                ImageView imageViewProfilePic = viewHolder.imageProfile;
                TextView textViewName = viewHolder.textViewName;
                TextView textViewFullname = viewHolder.textViewFullName;
                Button buttonFollow = viewHolder.buttonFollow;

                textViewName.setText(((User) listResults.get(holder.getAbsoluteAdapterPosition())).getUsername());
                textViewFullname.setText(((User) listResults.get(holder.getAbsoluteAdapterPosition())).getFullname());

                // DiskCacheStrategy.ALL caches both the downloaded image and its decoded,
                // transformed form; default_image is shown when loading fails.
                RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(ctx)
                        .load(((User) listResults.get(holder.getAbsoluteAdapterPosition())).getProfilePic())
                        .apply(requestOptions)
                        .error(R.drawable.default_image)
                        .into(imageViewProfilePic);

                // Opens the profile through activityResultFollowUserProfile, so a follow change
                // made there returns through that launcher's callback and updates this row.
                viewHolder.itemView.setOnClickListener(view -> {

                    if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    Intent i = new Intent(ctx, ProfileOtherActivity.class);
                    i.putExtra("idUserProfile", ((User) listResults.get(holder.getAbsoluteAdapterPosition())).getId());
                    i.putExtra("name", ((User) listResults.get(holder.getAbsoluteAdapterPosition())).getUsername());
                    i.putExtra("image", ((User) listResults.get(holder.getAbsoluteAdapterPosition())).getProfilePic());
                    activityResultFollowUserProfile.launch(i);
                });

                // Botón seguir para el perfil de usuario
                if (((User) listResults.get(holder.getAbsoluteAdapterPosition())).getFollowing()) {
                    // Following shows a selected Unfollow button with light grey text.
                    buttonFollow.setSelected(true);
                    buttonFollow.setText(getString(R.string.unfollow));
                    buttonFollow.setBackground(ContextCompat.getDrawable(ctx, R.drawable.muro_follow_button_selected));
                    buttonFollow.setTextColor(getResources().getColor(R.color.light_grey));
                } else {
                    // Pending appears only for a private account with an open request; every other
                    // unfollowed user gets a plain Follow button with white text.
                    if (((User) listResults.get(holder.getAbsoluteAdapterPosition())).getPrivateAcc() && ((User) listResults.get(holder.getAbsoluteAdapterPosition())).getPendingFollowRequest()) {
                        buttonFollow.setSelected(true);
                        buttonFollow.setText(getString(R.string.pending));
                        buttonFollow.setBackground(ContextCompat.getDrawable(ctx, R.drawable.follow_pending));
                    } else {
                        buttonFollow.setSelected(false);
                        buttonFollow.setText(getString(R.string.follow));
                        buttonFollow.setBackground(ContextCompat.getDrawable(ctx, R.drawable.muro_follow_button_unselected));
                    }
                    buttonFollow.setTextColor(getResources().getColor(R.color.white));
                }

                // Private account, not followed, no request: send a request and show Pending.
                // Private, with a request pending: cancel it and show Follow. Public and not
                // followed: follow at once and show Unfollow. Followed, private or not: open the
                // unfollow screen, whose OK result flips the state through
                // activityResultUnfollowUser. Each direct change updates the User model too, so a
                // later rebind shows the same state.
                buttonFollow.setOnClickListener(v -> {

                    if (((User) listResults.get(holder.getAbsoluteAdapterPosition())).getPrivateAcc()) {
                        if (!((User) listResults.get(holder.getAbsoluteAdapterPosition())).getFollowing()) {

                            if (!((User) listResults.get(holder.getAbsoluteAdapterPosition())).getPendingFollowRequest()) {
                                setFollowRequest(((User) listResults.get(holder.getAbsoluteAdapterPosition())).getId());
                                buttonFollow.setText(getString(R.string.pending));
                                buttonFollow.setBackground(ContextCompat.getDrawable(ctx, R.drawable.follow_pending));
                                buttonFollow.setTextColor(getResources().getColor(R.color.white));
                                ((User) listResults.get(holder.getAbsoluteAdapterPosition())).setPendingFollowRequest(true);
                            } else {
                                buttonFollow.setText(getString(R.string.follow));
                                buttonFollow.setBackground(ContextCompat.getDrawable(ctx, R.drawable.muro_follow_button_unselected));
                                buttonFollow.setTextColor(getResources().getColor(R.color.white));
                                deleteFollowRequest(((User) listResults.get(holder.getAbsoluteAdapterPosition())).getId());
                                ((User) listResults.get(holder.getAbsoluteAdapterPosition())).setPendingFollowRequest(false);
                            }

                            // Selection tracks the new state: bind left a Follow button
                            // unselected, so sending a request turns it selected (Pending), and
                            // cancelling a pending request turns it back to unselected.
                            buttonFollow.setSelected(!buttonFollow.isSelected());
                        } else {
                            Intent i = new Intent(ctx, UnfollowUserActivity.class);
                            i.putExtra("idOther", ((User) listResults.get(holder.getAbsoluteAdapterPosition())).getId());
                            i.putExtra("profileUserOther", ((User) listResults.get(holder.getAbsoluteAdapterPosition())).getProfilePic());
                            // In this branch the user is followed, so statFollowUser is always
                            // true here.
                            i.putExtra("statFollowUser", ((User) listResults.get(holder.getAbsoluteAdapterPosition())).getFollowing());
                            i.putExtra("userName", ((User) listResults.get(holder.getAbsoluteAdapterPosition())).getUsername());

                            activityResultUnfollowUser.launch(i);
                        }
                    } else {
                        if (!((User) listResults.get(holder.getAbsoluteAdapterPosition())).getFollowing()) {
                            followUser(((User) listResults.get(holder.getAbsoluteAdapterPosition())).getId());
                            buttonFollow.setText(getString(R.string.unfollow));
                            ((User) listResults.get(holder.getAbsoluteAdapterPosition())).setFollowing(true);
                            buttonFollow.setBackground(ContextCompat.getDrawable(ctx, R.drawable.muro_follow_button_selected));
                            buttonFollow.setTextColor(getResources().getColor(R.color.light_grey));
                            // Bind left a public, unfollowed user's button unselected, so toggling
                            // makes it selected to match Unfollow.
                            buttonFollow.setSelected(!buttonFollow.isSelected());
                        } else {
                            Intent i = new Intent(ctx, UnfollowUserActivity.class);
                            i.putExtra("idOther", ((User) listResults.get(holder.getAbsoluteAdapterPosition())).getId());
                            i.putExtra("profileUserOther", ((User) listResults.get(holder.getAbsoluteAdapterPosition())).getProfilePic());
                            i.putExtra("statFollowUser", ((User) listResults.get(holder.getAbsoluteAdapterPosition())).getFollowing());
                            i.putExtra("userName", ((User) listResults.get(holder.getAbsoluteAdapterPosition())).getUsername());

                            activityResultUnfollowUser.launch(i);
                        }
                    }
                });

            } else if (holder instanceof ViewHolderItemRoute) {
                // Route rows have no click listener and only display data: cover image, owner
                // photo, name, owner, item count and rating.
                Glide.with(ctx)
                        .load(((Route) listResults.get(holder.getAbsoluteAdapterPosition())).getImage())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.default_image)
                        .into(((ViewHolderItemRoute) holder).imageViewRoute);

                Glide.with(ctx)
                        .load(((Route) listResults.get(holder.getAbsoluteAdapterPosition())).getOwnerProfilePic())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.default_image)
                        .into(((ViewHolderItemRoute) holder).circleImageViewProfile);

                ((ViewHolderItemRoute) holder).textViewNameRoute.setText(((Route) listResults.get(holder.getAbsoluteAdapterPosition())).getName());
                ((ViewHolderItemRoute) holder).textViewUserName.setText(((Route) listResults.get(holder.getAbsoluteAdapterPosition())).getOwnerRoute());
                ((ViewHolderItemRoute) holder).textViewNumPlaces.setText(ctx.getString(R.string.explore_search_route_num_places, ((Route) listResults.get(holder.getAbsoluteAdapterPosition())).getTotalItems()));
                ((ViewHolderItemRoute) holder).ratingBarRatingRoute.setRating(((Route) listResults.get(holder.getAbsoluteAdapterPosition())).getRating());
            }
        }

        /**
         * The count follows listResults directly, so any change to the list must be followed by a
         * notify call before the next layout pass.
         */
        @Override
        public int getItemCount() {
            return listResults.size();
        }

        /**
         * Holds the title, description and type icon of a place row from item_places_search_map.
         */
        public class ViewHolderPlace extends RecyclerView.ViewHolder {

            private final TextView textViewtitle;
            private final TextView textViewDescription;
            private final ConstraintLayout itemSearchPlaces;
            private final ImageView imageViewTypePlace;

            public ViewHolderPlace(View itemView) {
                super(itemView);

                this.textViewtitle = itemView.findViewById(R.id.textViewTitle);
                this.textViewDescription = itemView.findViewById(R.id.textViewDescription);
                this.itemSearchPlaces = itemView.findViewById(R.id.itemSearchPlaces);
                this.imageViewTypePlace = itemView.findViewById(R.id.imageViewTypePlace);
            }
        }

        /**
         * Holds the photo, names and follow button of a user row; the button's look and listener
         * are reset on each bind.
         */
        public class ViewHolderItemUsers extends RecyclerView.ViewHolder {

            private final ImageView imageProfile;
            private final TextView textViewName;
            private final TextView textViewFullName;
            private final Button buttonFollow;

            public ViewHolderItemUsers(View view) {
                super(view);

                this.imageProfile = view.findViewById(R.id.imageViewProfilePic);
                this.textViewName = view.findViewById(R.id.textViewUsername);
                this.textViewFullName = view.findViewById(R.id.textViewFullName);
                this.buttonFollow = view.findViewById(R.id.buttonFollow);
            }
        }

        /**
         * Holds the cover, owner photo, texts and rating bar of a route card from
         * item_route_search_explore.
         */
        public class ViewHolderItemRoute extends RecyclerView.ViewHolder {

            private CircleImageView circleImageViewProfile;
            private ImageView imageViewRoute;
            private TextView textViewUserName;
            private TextView textViewNameRoute;
            private TextView textViewNumPlaces;
            private RatingBar ratingBarRatingRoute;

            public ViewHolderItemRoute(View itemView) {
                super(itemView);
                textViewUserName = itemView.findViewById(R.id.textViewUserName);
                textViewNameRoute = itemView.findViewById(R.id.textViewNameRoute);
                textViewNumPlaces = itemView.findViewById(R.id.textViewNumPlaces);
                imageViewRoute = itemView.findViewById(R.id.imageViewRoute);
                circleImageViewProfile = itemView.findViewById(R.id.circleImageViewProfile);
                ratingBarRatingRoute = itemView.findViewById(R.id.ratingBarRatingRoute);
            }
        }
    }
}
