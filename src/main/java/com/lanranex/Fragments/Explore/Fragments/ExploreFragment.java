/*
 * Loads a location-aware explore feed from a remote API and shows it as a paginated list of
 * groups. On view creation it checks location permission and tries the fused provider's last
 * location. If there is none, it falls back to a settings-resolution dialog or a one-shot
 * high-accuracy update; most paths end in getExploreItems with whatever coordinates are held. Each
 * request posts the coordinates, a fresh random seed, the search filters and a history of every
 * group received so far. The response is parsed by main design and design group into GroupExplore
 * objects appended to one shared list. The first response builds the adapter and starts endless
 * scrolling, later pages only notify it, and a place search resets the lists and adapter so the
 * next response starts a new feed.
 */
package com.lanranex.Fragments.Explore.Fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.lanranex.Activities.Initial.Activities.MainActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Activities.Models.Activity;
import com.lanranex.Fragments.Explore.Adapters.ExploreAdapter;
import com.lanranex.Fragments.Explore.Models.GroupExplore;
import com.lanranex.Fragments.Explore.Models.HistoricItems;
import com.lanranex.Fragments.Explore.Models.SubItemGroup;
import com.lanranex.Fragments.Explore.Models.SubItemPois;
import com.lanranex.Fragments.Explore.Models.SubItemRouteAndPois;
import com.lanranex.Fragments.Explore.Models.SubItemRoutes;
import com.lanranex.Fragments.Explore.Models.SubItemUsers;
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
 * Fragment that owns the explore list state across pages: the accumulated groups, the history sent
 * back to the server, the current search filters and the scroll listeners attached to the
 * RecyclerView.
 */
public class ExploreFragment extends Fragment {

    /**
     * Set to the hosting activity in onCreateView; used for toasts, resources, the request queue
     * and the MainActivity cast in changeToMapFragment.
     */
    private Context ctx;
    private Toolbar toolbar;
    private AppBarLayout appBarLayoutExplore;
    private TextView textViewTitleToolbar;

    private RecyclerView recyclerViewExplore;
    private ExploreAdapter exploreAdapter;
    private LinearLayoutManager linearLayoutManager;

    /**
     * Page size handed to the endless scroll listener and compared with the number of groups in a
     * response to decide whether that page was the last one.
     */
    private int LIMIT = 10;
    /**
     * Both listeners are kept in fields so the previous instance can be removed before a new one
     * is added, which keeps repeated calls from stacking duplicate listeners.
     */
    private RecyclerView.OnScrollListener listenerToTop;
    private RecyclerView.OnScrollListener listenerLoadMore;

    private Menu optionsMenuExplore;

    //goToTop
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000; // milliseconds

    //location
    public Double latitude = 0.0;
    /**
     * Both coordinates start at 0.0 and are sent unchanged when permission is missing or no fix
     * arrives; they are also given to the adapter when it is built.
     */
    public Double longitude = 0.0;
    /**
     * The client and callback stay in fields so the callback can unregister itself after its first
     * fix and onDestroy can remove any update still pending.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    //loadingLayout
    private LinearLayout layoutLoading;
    /**
     * Part of the loading layout, which stays visible from onCreateView until the first successful
     * response fades it out.
     */
    private TextView textViewProgressBar;

    //Search variables
    private boolean searchCountry = false;
    /**
     * Search filters sent with every request; they start as no search and are replaced only by
     * getExploreItemsByPlaceSearch, so later pages keep the active search.
     */
    private boolean searchCity = false;
    private String idSearch = "";

    // Get previous data
    private int previousSizeArray = 0;

    //Order exploreData
    private int seedRandomOrder;

    // Global variables for the request!
    private int countItemsInserted = 0;

    /**
     * Groups appended in response order across all pages; the adapter is built over this list and
     * later told which index range was appended to it.
     */
    private ArrayList<GroupExplore> listGroupsExplore = new ArrayList<>();
    /**
     * One entry is added for every group element in a response, and the whole list is serialized
     * into each new request.
     */
    private ArrayList<HistoricItems> listHistoricItems = new ArrayList<>();

    /**
     * Set only by the three-argument constructor; stays null when the fragment is created through
     * the empty constructor.
     */
    private ContainerExploreFragment parentFragment;

    /**
     * With this constructor the coordinates keep their 0.0 defaults until a location fix replaces
     * them.
     */
    public ExploreFragment() {
        // Required empty public constructor
    }

    /**
     * Seeds the coordinates so a request sent before any fix, for example when permission is
     * denied, still carries the caller's position.
     */
    public ExploreFragment(ContainerExploreFragment fragment, double _latitude, double _longitude) {
        this.parentFragment = fragment;
        this.latitude = _latitude;
        this.longitude = _longitude;
    }

    /**
     * Inflates the layout, starts the loading animation and kicks off the location and feed flow;
     * the list itself is set up only when the first response arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_explore, container, false);
        // requireActivity throws if the fragment is not attached, so ctx is never null after this
        // line.
        ctx =  requireActivity();

        // INIT VARIABLES
        toolbar = view.findViewById(R.id.toolbar);
        appBarLayoutExplore = view.findViewById(R.id.appBarLayoutExplore);

        recyclerViewExplore = view.findViewById(R.id.recyclerViewExplore);

        layoutLoading = view.findViewById(R.id.layoutLoading);
        textViewProgressBar = view.findViewById(R.id.textViewProgressBar);

        LottieAnimationView progressLottie = view.findViewById(R.id.progressLottie);
        progressLottie.playAnimation();

        // The loading layout covers the screen until setAdapterExploreAndInitRecyclerView fades it
        // out on the first successful response.
        layoutLoading.setVisibility(View.VISIBLE);

        // INIT EXPLORE FEED

        checkAndGetLocationAndRequestExplore(false);

        return view;
    }

    /**
     * enabledFirst is false on the first pass, so a missing last location opens the settings
     * dialog; it is true when called again after settings succeed, so a missing location then
     * triggers live updates instead of another dialog.
     */
    private void checkAndGetLocationAndRequestExplore(boolean enabledFirst) {

        // Both fine and coarse permission must be granted; if either is missing, no location is
        // read and the feed loads with the coordinates already held.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
            // The success listener is scoped to the activity, so the Tasks API drops it when the
            // activity stops and a late result does not load the feed.
            fusedLocationClient.getLastLocation().addOnSuccessListener(requireActivity(), location -> {

                // Got last known location. In some rare situations this can be null.
                if (location != null) {

                    latitude = location.getLatitude();
                    longitude = location.getLongitude();

                    // Each branch passes the current filter fields, so a location-driven reload
                    // keeps any active place search.
                    getExploreItems(searchCountry, searchCity, idSearch);

                } else {

                    if (enabledFirst) {

                        // One-shot request for a high-accuracy fix with a 100 ms update interval;
                        // the callback below unregisters itself after the first usable location.
                        locationRequest = LocationRequest.create();
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        locationRequest.setInterval(100);
                        locationCallback = new LocationCallback() {
                            @Override
                            public void onLocationResult(@NonNull LocationResult locationResult) {
                                // Only non-null locations load the feed and unregister the
                                // callback; a null entry is skipped and the loop moves to the
                                // next.
                                for (Location location : locationResult.getLocations()) {
                                    if (location != null) {

                                        latitude = location.getLatitude();
                                        longitude = location.getLongitude();

                                        getExploreItems(searchCountry, searchCity, idSearch);

                                        // Removing the callback stops further fixes from sending
                                        // more feed requests.
                                        fusedLocationClient.removeLocationUpdates(locationCallback);
                                    }
                                }
                            }
                        };
                        // Updates arrive on the main looper, so the callback runs on the UI thread
                        // where the feed request and its view updates happen.
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

                    } else {

                        // With no last location and no prior settings check, the user is asked to
                        // turn location on before live updates are tried.
                        dialogActivateLocation();

                    }
                }
            });

        } else {

            getExploreItems(searchCountry, searchCity, idSearch);
        }
    }

    /**
     * Checks the device location settings against a high-accuracy request. The success path either
     * retries with enabledFirst true or loads the feed. A resolvable failure shows the system
     * dialog through resultHandlerGPS, and any other failure loads the feed with the coordinates
     * already held.
     */
    private void dialogActivateLocation() {

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(ctx).checkLocationSettings(builder.build());

        task.addOnSuccessListener(locationSettingsResponse -> {
            // Retries when the response reports location as present, and otherwise loads the feed
            // with the coordinates already held; getLocationSettingsStates may be null.
            if (locationSettingsResponse.getLocationSettingsStates() != null && locationSettingsResponse.getLocationSettingsStates().isLocationPresent()) {

                checkAndGetLocationAndRequestExplore(true);
            } else {

                getExploreItems(searchCountry, searchCity, idSearch);
            }
        });

        task.addOnFailureListener(e -> {

            // Only a ResolvableApiException carries a resolution intent that can be shown to the
            // user.
            if (e instanceof ResolvableApiException) {

                IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(((ResolvableApiException) e).getResolution()).build();
                resultHandlerGPS.launch(intentSenderRequest);
            } else {

                getExploreItems(searchCountry, searchCity, idSearch);
            }
        });
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. RESULT_OK retries with enabledFirst true, so a still-missing last
     * location leads to live updates rather than another dialog, while a cancel loads the feed
     * without a new fix.
     */
    private final ActivityResultLauncher<IntentSenderRequest> resultHandlerGPS = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(), result -> {

                if (result.getResultCode() == android.app.Activity.RESULT_OK) {

                    checkAndGetLocationAndRequestExplore(true);

                } else {

                    getExploreItems(searchCountry, searchCity, idSearch);
                }
            });


    /**
     * Builds the request body, posts it and parses the reply into GroupExplore objects appended to
     * listGroupsExplore, then updates or builds the adapter. The parameters mirror the filter
     * fields, and every caller shown passes those fields.
     */
    private void getExploreItems(boolean searchCountry, boolean searchCity, String idSearch) {

        try {

            Random myRandom = new Random();

            // A new seed between 0 and 99 for each request; it is sent to the server and stored in
            // every group parsed from that reply.
            seedRandomOrder = myRandom.nextInt(100);

            // Captured before any group is appended, so after parsing the new groups occupy
            // indexes from previousSizeArray up to the end of the list.
            previousSizeArray = listGroupsExplore.size();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("seedRandomOrder", seedRandomOrder);

            JSONArray historicArray = new JSONArray();

            // Every group received so far is echoed back with its id, main and design group and
            // related id; the list only grows until a place search resets it.
            for (HistoricItems item : listHistoricItems) {

                JSONObject itemHistoricArray = new JSONObject();
                itemHistoricArray.put("id", item.getId());
                itemHistoricArray.put("main_group", item.getMainGroup());
                itemHistoricArray.put("design_group", item.getDesignGroup());
                itemHistoricArray.put("id_related", item.getIdRelated());

                if (item.getNameRelated() != null) {

                    // name_related is left out when null and otherwise form-encoded as UTF-8, so
                    // "New York" is sent as "New+York".
                    itemHistoricArray.put("name_related", URLEncoder.encode(item.getNameRelated(),"UTF-8"));
                }

                historicArray.put(itemHistoricArray);
            }

            jsonObject.put("historicItems", historicArray);
            jsonObject.put("searchCountry", searchCountry);
            jsonObject.put("searchCity", searchCity);
            jsonObject.put("idSearch", idSearch);


            //API getExploreItems
            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.explore-service.example/v19/explore/getExploreItems.php",
                    jsonObject, response -> {

                try {

                    // The raw response bytes are decoded with the platform default charset before
                    // JSON parsing.
                    JSONObject obj = new JSONObject(new String(response.data));
                    // rc 100 carries data and rc 500 shows a server error toast; any other code
                    // changes nothing, so on a first load the loading layout stays visible.
                    int rc = obj.getInt("rc");
                    switch (rc) {

                        case 100:

                            // getData
                            countItemsInserted = 0;

                            // The groups in this reply; the counter reset above makes
                            // countItemsInserted the number of elements processed in this reply
                            // alone.
                            JSONArray exploreGroups = obj.getJSONArray("data");

                            // Each element is counted and recorded in the history whether or not
                            // its design adds a group to the list.
                            for (int i = 0; i < exploreGroups.length(); i++) {

                                JSONObject exploreItem = exploreGroups.getJSONObject(i);
                                // The group id arrives as a JSON string and is parsed to int,
                                // while main_design is read directly as a number.
                                int id = Integer.parseInt(exploreItem.getString("id"));
                                int mainDesign = exploreItem.getInt("main_design");

                                // checkAttributeJSON returns null for absent keys, so any of these
                                // strings may be null; design_group, subgroup and info_type are
                                // null-checked before they are parsed as integers.
                                String title = checkAttributeJSON(exploreItem, "title");
                                String subtitle = checkAttributeJSON(exploreItem, "subtitle");
                                String itemType = checkAttributeJSON(exploreItem, "item_type");
                                String infoType = checkAttributeJSON(exploreItem, "info_type");
                                String mainGroup = checkAttributeJSON(exploreItem, "main_group");
                                String subGroup = checkAttributeJSON(exploreItem, "subgroup");
                                String designGroup = checkAttributeJSON(exploreItem, "design_group");
                                String nameIconGroup = checkAttributeJSON(exploreItem, "name_icon");
                                String infoExtraType = checkAttributeJSON(exploreItem, "info_extra_type");

                                String idRelated = checkAttributeJSON(exploreItem, "id_related");
                                String nameRelated = checkAttributeJSON(exploreItem, "name_related");
                                String imageRelated = checkAttributeJSON(exploreItem, "image_related");
                                String countItems = checkAttributeJSON(exploreItem, "count_items");

                                // Recorded before the design switch, so groups whose design adds
                                // nothing to the list are still reported in the next request.
                                HistoricItems historicItem = new HistoricItems(id, mainGroup, designGroup, idRelated, nameRelated);
                                listHistoricItems.add(historicItem);

                                // MAIN DESIGN VALUES

                                switch (mainDesign) {

                                    // Highlighted POI group: each POI keeps only its id and image,
                                    // with empty strings for name and icon.
                                    case Constants.EXPLORE_MAIN_DESIGN_BIG:

                                        // ESPECIAL POIS

                                        JSONArray pois = exploreItem.getJSONArray("pois");
                                        ArrayList<SubItemPois> dataPois = new ArrayList<>();

                                        for (int j = 0; j < pois.length(); j++) {

                                            JSONObject poiItem = pois.getJSONObject(j);

                                            String idPoi = poiItem.getString("id");
                                            String imagePoi = poiItem.getString("image");

                                            SubItemPois subItemPois = new SubItemPois(idPoi, "", imagePoi, "");
                                            dataPois.add(subItemPois);
                                        }

                                        //Set data => GroupToDisplay

                                        GroupExplore groupEspecialPois = new GroupExplore(id, title, subtitle, itemType, infoType, mainGroup, mainDesign, subGroup, designGroup, nameIconGroup, infoExtraType, idRelated, nameRelated, imageRelated, countItems, seedRandomOrder, dataPois);
                                        listGroupsExplore.add(groupEspecialPois);

                                        break;

                                    // Normal row: the design_group value picks which sub-item
                                    // array is read; a null design group adds nothing.
                                    case Constants.EXPLORE_MAIN_DESIGN_GENERAL:

                                        // NORMAL ROW

                                        if (designGroup != null) {

                                            // A design_group value that matches none of the cases
                                            // below adds no group.
                                            switch (Integer.parseInt(designGroup)) {

                                                //CASE ALL_CITIES, COUNTRIES, GROUPS
                                                case Constants.EXPLORE_SUBITEMS_GROUP:

                                                    // ALL => countries, cities, categories.

                                                    if (subGroup != null) {

                                                        // Starts empty, so a subgroup value that is not
                                                        // country, city or category still adds a group, just
                                                        // with no sub-items.
                                                        JSONArray data = new JSONArray();

                                                        switch (Integer.parseInt(subGroup)) {
                                                            case Constants.EXPLORE_GROUP_COUNTRY_TYPE:

                                                                data = exploreItem.getJSONArray("countries");

                                                                break;

                                                            case Constants.EXPLORE_GROUP_CITY_TYPE:

                                                                data = exploreItem.getJSONArray("cities");

                                                                break;

                                                            case Constants.EXPLORE_GROUP_CATEGORY_TYPE:

                                                                data = exploreItem.getJSONArray("categories");

                                                                break;
                                                        }

                                                        // Countries, cities and categories share one item
                                                        // shape, each with its own nested POI list.
                                                        ArrayList<SubItemGroup> dataGroups = createArrayListGroup(data);

                                                        GroupExplore groupsToDisplay = new GroupExplore(id, title, subtitle, itemType, infoType, mainGroup, mainDesign, subGroup, designGroup, nameIconGroup, infoExtraType, idRelated, nameRelated, imageRelated, countItems, seedRandomOrder, dataGroups);
                                                        listGroupsExplore.add(groupsToDisplay);
                                                    }

                                                    break;

                                                // Map group mixing POIs and routes in one "items"
                                                // array, told apart by each item's type field.
                                                case Constants.EXPLORE_SUBITEMS_BIG:

                                                    // MAPS.

                                                    ArrayList<SubItemRouteAndPois> dataRoutesAndPois = new ArrayList<>();

                                                    JSONArray RoutesAndPois = exploreItem.getJSONArray("items");
                                                    for (int j = 0; j < RoutesAndPois.length(); j++) {

                                                        JSONObject item = RoutesAndPois.getJSONObject(j);
                                                        String idItem = item.getString("id");
                                                        // Names arrive URL-encoded in UTF-8, so
                                                        // "Caf%C3%A9+Bar" becomes "Café Bar".
                                                        String name = URLDecoder.decode(item.getString("name"),"UTF-8");
                                                        String image = item.getString("image");
                                                        int type = item.getInt("type");

                                                        SubItemRouteAndPois subItem = new SubItemRouteAndPois(idItem, name, image, type);

                                                        // Type 1 reads the POI category and status; every
                                                        // other type value is read as a route and needs
                                                        // owner username and picture fields.
                                                        if (type == 1) {    // TYPE 1 = POI

                                                            String poiCategory = item.getString("poi_category");
                                                            String poiStatus = item.getString("poi_status");

                                                            subItem.setPoiCategory(poiCategory);
                                                            subItem.setPoiStatus(poiStatus);

                                                        } else {    // OTHER TYPES = ROUTE

                                                            String routeOwnerUsername = item.getString("owner_username");
                                                            String routeOwnerImage = item.getString("owner_profile_pic");

                                                            subItem.setRouteOwnerUserName(routeOwnerUsername);
                                                            subItem.setRouteOwnerImage(routeOwnerImage);
                                                        }

                                                        dataRoutesAndPois.add(subItem);
                                                    }

                                                    GroupExplore groupsAndroutes = new GroupExplore(id, title, subtitle, itemType, infoType, mainGroup, mainDesign, subGroup, designGroup, nameIconGroup, infoExtraType, idRelated, nameRelated, imageRelated, countItems, seedRandomOrder, dataRoutesAndPois);
                                                    listGroupsExplore.add(groupsAndroutes);

                                                    break;

                                                // The info_type value decides the sub-items: the POI
                                                // type reads a "pois" array, and every other value
                                                // reads a "routes" array.
                                                case Constants.EXPLORE_SUBITEMS_SMALL:

                                                    // POIS

                                                    GroupExplore groupsPois = null;

                                                    if (infoType != null) {

                                                        switch (Integer.parseInt(infoType)) {

                                                            case Constants.EXPLORE_INFO_POI_TYPE:     // POIS


                                                                JSONArray pois1 = exploreItem.getJSONArray("pois");
                                                                ArrayList<SubItemPois> dataPois1 = createArrayListPoisGroup(pois1);

                                                                groupsPois = new GroupExplore(id, title, subtitle, itemType, infoType, mainGroup, mainDesign, subGroup, designGroup, nameIconGroup, infoExtraType, idRelated, nameRelated, imageRelated, countItems, seedRandomOrder, dataPois1);
                                                                break;

                                                            default:     // ROUTES

                                                                JSONArray routes = exploreItem.getJSONArray("routes");
                                                                ArrayList<SubItemRoutes> dataRoutes = createArrayListRoutesGroup(routes);

                                                                groupsPois = new GroupExplore(id, title, subtitle, itemType, infoType, mainGroup, mainDesign, subGroup, designGroup, nameIconGroup, infoExtraType, idRelated, nameRelated, imageRelated, countItems, seedRandomOrder, dataRoutes);
                                                                break;

                                                        }
                                                    }

                                                    listGroupsExplore.add(groupsPois);

                                                    break;

                                                // User group: usernames are URL-decoded, points and
                                                // level stay strings, and following is a JSON
                                                // boolean.
                                                case Constants.EXPLORE_SUBITEMS_USER:

                                                    // USERS.

                                                    ArrayList<SubItemUsers> dataUsers = new ArrayList<>();

                                                    JSONArray usersItems = exploreItem.getJSONArray("users");
                                                    for (int j = 0; j < usersItems.length(); j++) {

                                                        JSONObject user = usersItems.getJSONObject(j);

                                                        String userId = user.getString("id");
                                                        String name = URLDecoder.decode(user.getString("username"),"UTF-8");
                                                        String profilePic = user.getString("profile_pic");
                                                        String points = user.getString("points");
                                                        String level = user.getString("level");
                                                        boolean following = user.getBoolean("following");

                                                        SubItemUsers subItemUsers = new SubItemUsers(userId, name, profilePic, following, points, level);
                                                        dataUsers.add(subItemUsers);
                                                    }

                                                    GroupExplore groupsUsers = new GroupExplore(id, title, subtitle, itemType, infoType, mainGroup, mainDesign, subGroup, designGroup, nameIconGroup, infoExtraType, idRelated, nameRelated, imageRelated, countItems, seedRandomOrder, dataUsers);
                                                    listGroupsExplore.add(groupsUsers);

                                                    break;

                                                // Reads the same route fields as
                                                // createArrayListRoutesGroup but inline; avg_rating
                                                // arrives as a string, so "4.5" becomes 4.5f.
                                                case Constants.EXPLORE_SUBITEMS_ROUTE:

                                                    // ROUTES.

                                                    ArrayList<SubItemRoutes> dataRoutes = new ArrayList<>();

                                                    JSONArray routes = exploreItem.getJSONArray("routes");
                                                    for (int j = 0; j < routes.length(); j++) {

                                                        JSONObject item = routes.getJSONObject(j);
                                                        String routeId = item.getString("id");
                                                        String routeName = URLDecoder.decode(item.getString("name"),"UTF-8");
                                                        String routeImage = item.getString("image");
                                                        String routeDistance = item.getString("distance_route");

                                                        float avgStars = Float.parseFloat(item.getString("avg_rating"));
                                                        String numPois = item.getString("num_items");
                                                        String userName = URLDecoder.decode(item.getString("username"),"UTF-8");
                                                        String userImage = item.getString("profile_pic");

                                                        SubItemRoutes subItemRoutes = new SubItemRoutes(routeId, routeName, routeImage, avgStars, userName, userImage, numPois, routeDistance);
                                                        dataRoutes.add(subItemRoutes);
                                                    }

                                                    GroupExplore groupsRoutes = new GroupExplore(id, title, subtitle, itemType, infoType, mainGroup, mainDesign, subGroup, designGroup, nameIconGroup, infoExtraType, idRelated, nameRelated, imageRelated, countItems, seedRandomOrder, dataRoutes);
                                                    listGroupsExplore.add(groupsRoutes);

                                                    break;

                                                // Activity products: names and community names are
                                                // URL-decoded, and prices and ratings are read as
                                                // doubles and narrowed to float.
                                                case Constants.EXPLORE_SUBITEMS_ACTIVITY:

                                                    // ACTIVITIES.

                                                    ArrayList<Activity> dataActivities = new ArrayList<>();

                                                    JSONArray activities = exploreItem.getJSONArray("activities");
                                                    for (int j = 0; j < activities.length(); j++) {

                                                        JSONObject item = activities.getJSONObject(j);
                                                        String productCode = item.getString("product_code");
                                                        String productTitle = URLDecoder.decode(item.getString("title"),"UTF-8");
                                                        int productReviews = item.getInt("total_reviews");
                                                        // Narrowing to float can drop precision on large or
                                                        // finely divided values.
                                                        float productRating = (float) item.getDouble("average_rating");
                                                        float productPrice = (float) item.getDouble("price");
                                                        float productPriceDiscount = (float) item.getDouble("price_discount");
                                                        String productCurrency = item.getString("currency");
                                                        String productImage = item.getString("image");
                                                        String productLocation = item.getString("location");
                                                        String productUrl = item.getString("product_url");
                                                        boolean productHasDiscount = item.getBoolean("has_discount");
                                                        boolean productLikelySellOut = item.getBoolean("likely_sell_out");
                                                        boolean productRecommended = item.getBoolean("recommended");
                                                        String productNameCommunity = URLDecoder.decode(item.getString("name_community"),"UTF-8");

                                                        Activity activity = new Activity(productCode, productTitle, productReviews, productRating, productPrice, productCurrency, productImage, productLocation, productUrl, productPriceDiscount, productNameCommunity, productRecommended, productLikelySellOut, productHasDiscount);
                                                        dataActivities.add(activity);
                                                    }

                                                    GroupExplore groupsActivities = new GroupExplore(id, title, subtitle, itemType, infoType, mainGroup, mainDesign, subGroup, designGroup, nameIconGroup, infoExtraType, idRelated, nameRelated, imageRelated, countItems, seedRandomOrder, dataActivities);
                                                    listGroupsExplore.add(groupsActivities);

                                                    break;
                                            }
                                        }

                                        break;
                                }

                                // After the loop this equals the number of elements in the data
                                // array and is compared with LIMIT to detect the last page.
                                countItemsInserted++;

                                // ENDING FOR
                            }

                            //---------------------------------------------------------
                            // Init RecyclerView & Switch layouts(loadingLayout => RecyclerView)
                            setAdapterExploreAndInitRecyclerView();
                            //---------------------------------------------------------

                            // ENDING CASE 100
                            break;

                        // A server-reported error only shows a toast; the list and adapter are
                        // left as they were.
                        case 500:

                            // Error Server.
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                } catch (JSONException | UnsupportedEncodingException e) {

                    // JSON and URL-decoding errors during parsing are only logged, and the adapter
                    // update after the loop is skipped.
                    e.printStackTrace();
                }

            }, error -> {

                // Network or HTTP failures from Volley also end in the server error toast, with no
                // retry.
                Toast.makeText(ctx, ctx.getString(R.string.server_error),Toast.LENGTH_SHORT).show();
            });

            // Added to the app-wide request queue singleton, so the reply arrives asynchronously
            // through the listeners above.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException | UnsupportedEncodingException e) {

            // Reached if the request body cannot be built or encoded, in which case no request is
            // queued.
            e.printStackTrace();
        }
    }

    /**
     * Returns the value's string form, or null when the key is absent: a number 3 gives "3", and a
     * JSON null gives the string "null" rather than Java null.
     */
    private String checkAttributeJSON(JSONObject exploreItem, String name) throws JSONException {

        String result = null;

        if (exploreItem.has(name)) {

            result = exploreItem.get(name).toString();
        }

        return result;
    }

    /**
     * Maps a POI array to SubItemPois with URL-decoded names and map icon names; an empty array
     * gives an empty list.
     */
    private ArrayList<SubItemPois> createArrayListPoisGroup(JSONArray data) throws JSONException, UnsupportedEncodingException {

        ArrayList<SubItemPois> dataPois = new ArrayList<>();

        for (int j = 0; j < data.length(); j++) {

            JSONObject poiItem = data.getJSONObject(j);

            String idPoi = poiItem.getString("id");
            String poiName = URLDecoder.decode(poiItem.getString("name"),"UTF-8");
            String poiImage = poiItem.getString("image");
            String poiIcon = poiItem.getString("name_icon_map");

            SubItemPois subItemPois = new SubItemPois(idPoi, poiName, poiImage, poiIcon);
            dataPois.add(subItemPois);
        }

        return dataPois;
    }

    /**
     * Maps a route array to SubItemRoutes, URL-decoding the route name and username and parsing
     * avg_rating from its string form.
     */
    private ArrayList<SubItemRoutes> createArrayListRoutesGroup(JSONArray data) throws JSONException, UnsupportedEncodingException {

        ArrayList<SubItemRoutes> dataRoutes = new ArrayList<>();

        for (int j = 0; j < data.length(); j++) {

            JSONObject routeItem = data.getJSONObject(j);

            String idRoute = routeItem.getString("id");
            String routeName = URLDecoder.decode(routeItem.getString("name"),"UTF-8");
            String routeImage = routeItem.getString("image");
            String routeNumIds = routeItem.getString("num_items");
            float routeAvgRating = Float.parseFloat(routeItem.getString("avg_rating"));
            String routeUsername = URLDecoder.decode(routeItem.getString("username"),"UTF-8");
            String routeProfilePic = routeItem.getString("profile_pic");
            String routeDistance = routeItem.getString("distance_route");

            SubItemRoutes subItemRoute = new SubItemRoutes(idRoute, routeName, routeImage, routeAvgRating, routeUsername, routeProfilePic, routeNumIds, routeDistance);

            dataRoutes.add(subItemRoute);
        }

        return dataRoutes;
    }

    /**
     * Builds the country, city or category items, each carrying its nested POIs through
     * createArrayListPoisGroup.
     */
    private ArrayList<SubItemGroup> createArrayListGroup(JSONArray data) throws JSONException, UnsupportedEncodingException {

        //Fill exploreData
        ArrayList<SubItemGroup> dataGroups = new ArrayList<>();
        for (int j = 0; j < data.length(); j++) {

            JSONObject item = data.getJSONObject(j);

            String idCountry = item.getString("id");
            String nameCountry = URLDecoder.decode(item.getString("name"),"UTF-8");
            String totalItemsString = item.getString("total_items");
            // The image is optional and comes back null when the key is missing.
            String imageCity = checkAttributeJSON(item, "image");

            // getString on a JSON null yields the text "null", which is turned into a real null
            // here.
            if (totalItemsString.equals("null")) {
                totalItemsString = null;
            }

            // Create pois
            ArrayList<SubItemPois> dataPois = new ArrayList<>();

            // Each item must contain a "pois" array; getJSONArray throws a JSONException if it is
            // missing, which fails the whole response.
            JSONArray pois = item.getJSONArray("pois");
            dataPois = createArrayListPoisGroup(pois);

            SubItemGroup subItemCountry = new SubItemGroup(idCountry, nameCountry, imageCity, totalItemsString, dataPois);

            dataGroups.add(subItemCountry);
        }

        return dataGroups;
    }

    /**
     * Casts ctx to MainActivity, so calling this while hosted by another activity throws a
     * ClassCastException.
     */
    public void changeToMapFragment() {

        MainActivity mainActivity = ((MainActivity) ctx);
        mainActivity.changeToMapFragment();
    }

    private void createToolbar() {

        // XML
        toolbar.inflateMenu(R.menu.menu_explore);
        optionsMenuExplore = toolbar.getMenu();
        optionsMenuExplore.getItem(0).setVisible(false);

        textViewTitleToolbar.setText(ctx.getResources().getString(R.string.title_main_toolbar));
        textViewTitleToolbar.setTypeface(ResourcesCompat.getFont(ctx, R.font.technic_regular));
        textViewTitleToolbar.setLetterSpacing(0.25f);
        textViewTitleToolbar.setTextSize(16f);
    }

    /**
     * Replaces any earlier endless scroll listener with a new one bound to the current layout
     * manager and LIMIT. Each onLoadMore requests the next page with the current filters and logs
     * a scroll analytics event.
     */
    private void listenerRecyclerView() {

        if (listenerLoadMore != null) recyclerViewExplore.removeOnScrollListener(listenerLoadMore);
        listenerLoadMore = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                // Triggered only when new exploreData needs to be appended to the list
                // Add whatever code is needed to append new items to the bottom of the list

                getExploreItems(searchCountry, searchCity, idSearch);

                // LOG ANALYTIC
                Tools.logFirebaseEvent(ctx, new String[]{"screen_name"}, new String[]{"explore"}, "scroll");

            }
        };

        recyclerViewExplore.addOnScrollListener(listenerLoadMore);
    }

    /**
     * Drops the accumulated groups, the history and the adapter, stores the new filters and
     * requests fresh data. Because the adapter is null, the next successful response builds a new
     * adapter over the new list and re-attaches the scroll listener.
     */
    public void getExploreItemsByPlaceSearch(boolean _searchCountry, boolean _searchCity, String _idSearch, String textSearch) {

        listGroupsExplore = new ArrayList<>();
        listHistoricItems = new ArrayList<>();
        exploreAdapter = null;

        searchCountry = _searchCountry;
        searchCity = _searchCity;
        idSearch = _idSearch;

        getExploreItems(searchCountry, searchCity, idSearch);
    }

    private void setAdapterExploreAndInitRecyclerView() {

        // Only the first successful response after a reset builds the adapter, hides the loading
        // layout and starts the endless scroll; later pages tell the adapter about their groups.
        if (exploreAdapter == null) {

            // The adapter gets the coordinates held at this moment; later location changes do not
            // reach it.
            exploreAdapter = new ExploreAdapter(ctx, listGroupsExplore, ExploreFragment.this, latitude, longitude);

            linearLayoutManager = new LinearLayoutManager(ctx);
            recyclerViewExplore.setLayoutManager(linearLayoutManager);
            recyclerViewExplore.setAdapter(exploreAdapter);

            // Switch layouts
            long duration = 250;
            // Fades the loading layout over 250 ms and then sets it to GONE, so it stops covering
            // the list once invisible.
            layoutLoading.animate().alpha(0).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    layoutLoading.setVisibility(View.GONE);
                }
            });

            recyclerViewExplore.setVisibility(View.VISIBLE);

            // The endless scroll listener is attached only after the layout manager exists,
            // because it is built from linearLayoutManager.
            listenerRecyclerView();
        } else {
            // A page of fewer than LIMIT groups is the last: the footer row, there from LIMIT groups on, goes.
            if (countItemsInserted < LIMIT) {
                // With LIMIT 10, a previous size of 10 and 4 new groups, the footer at position 10
                // is removed and then positions 10 to 13 are announced as inserted.
                exploreAdapter.lastLoadPagination(true);
                if (previousSizeArray >= LIMIT) exploreAdapter.notifyItemRemoved(previousSizeArray);
            }
            // The count is the size difference since the request began, so an empty page announces
            // a zero-length range.
            exploreAdapter.notifyItemRangeInserted(previousSizeArray, listGroupsExplore.size() - previousSizeArray);
        }
    }

    public void disableEnableSwipeRefresh(boolean value) {
    }

    /**
     * Smooth-scrolls to the top and expands the app bar once the first item is fully visible. The
     * helper listener replaces any earlier one but stays attached after reaching the top.
     */
    public void scrollToTop() {

        if (listenerToTop != null) recyclerViewExplore.removeOnScrollListener(listenerToTop);
        listenerToTop = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {

                    appBarLayoutExplore.setExpanded(true);
                }
            }
        };

        recyclerViewExplore.addOnScrollListener(listenerToTop);
        recyclerViewExplore.smoothScrollToPosition(0);
    }

    /**
     * The first menu item is hidden right after inflation.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_explore, menu);
        optionsMenuExplore = menu;
        optionsMenuExplore.getItem(0).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * isVisible is false while the fragment is hidden, so in that state the screen is not
     * registered here; onHiddenChanged handles it once the fragment is shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Register screen
        if (isVisible()) {

            // Manage Open Screen
            Tools.saveAndSetScreenOpen(ctx, this);

            // Register Analytics
            Tools.logFirebaseEvent(ctx, new String[]{"screen_class", "screen_name"}, new String[]{getClass().getSimpleName(), "main"}, "screen_view");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Manage Open Screen
        Tools.saveAndSetScreenClose(ctx, this);
    }

    /**
     * Hidden and shown fragments keep running without pause and resume, so open and close are
     * tracked here as well.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {

            // Manage State Fragment
            Tools.saveAndSetScreenClose(ctx, this);

        } else {

            // Manage State Fragment
            Tools.saveAndSetScreenOpen(ctx, this);
        }
    }

    /**
     * Removes a location callback still waiting for its first fix, so it cannot fire after the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        // Manage Open Screen
        Tools.saveAndSetScreenClose(ctx, this);
    }
}
