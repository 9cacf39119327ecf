/*
 * Shows a Mapbox map where the user picks points of interest to add to a route that
 * AddItemRouteContainerActivity holds. onMapReady either fetches the route's current points first
 * (getRouteGeoJson) or goes straight to loadMap, which loads the style, marker icons, two GeoJSON
 * sources and their symbol layers. After that, each camera idle schedules runnableCameraMove,
 * which asks the server for the POIs in view (loadPois) and then merges or replaces
 * featureCollection in resetFeatureCollection. Map taps, snapping a card in the bottom carousel
 * and choosing a POI search result call selectPoi, which keeps idPoiSelected, the carousel
 * position and the marker-size animators in step. A debounced text search, a row of category and
 * status filters that reload the map, and location tracking through a Mapbox location engine fill
 * out the screen. The parent activity owns the chosen points, and this fragment mirrors them in
 * the added-POI layer.
 */
package com.lanranex.Fragments.Routes.Fragments;

import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.match;
import static com.mapbox.mapboxsdk.style.expressions.Expression.step;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.expressions.Expression.switchCase;
import static com.mapbox.mapboxsdk.style.expressions.Expression.zoom;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.Routes.Activities.AddItemRouteContainerActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.MiddleItemFinder;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Map.Models.FilterMap;
import com.lanranex.Fragments.Map.Models.POIMap;
import com.lanranex.Fragments.Map.Models.PlacesSearch;
import com.lanranex.R;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddItemRouteMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Endpoints used by loadPois, getRouteGeoJson and searchPois. Each is sent as a POST with a
     * JSON body and answers with an rc code: 100 for success, 500 for a server error, and 101
     * handled by the route and search calls.
     */
    private static final String URL_GET_MAP_POIS = "https://api.mapservice.example/v19/places/getMapPois.php";
    private static final String URL_GET_ROUTE_GEOJSON = "https://api.mapservice.example/v19/routes/getRouteGeoJson.php";
    private static final String URL_SEARCH_POIS = "https://api.mapservice.example/v19/places/searchMapPois.php";

    private Context ctx;
    /**
     * Number of items the route already has. When above zero, onMapReady fetches the route's
     * points before loading the style, so they can be drawn and framed by the camera.
     */
    private int numItems;
    /**
     * Sent as idRoute in the body of the route request.
     */
    public String idRoute;
    private MapView mapView;
    private MapboxMap mapbox;
    /**
     * Style URI assembled in onCreateView and passed to Style.Builder.fromUri in loadMap.
     */
    private String style;
    private LottieAnimationView progressLottie;
    private LocationComponent locationComponent;
    private FloatingActionButton floatingUbication;
    private RecyclerView recyclerViewPoisMap, recyclerViewFilters;
    private ImageView searchBarCross;
    /**
     * Visible bounds used for the previous POI request. updateGeoJsonWithNewParameters intersects
     * the new view with it to choose between merging new POIs (the views overlap) and replacing
     * the set.
     */
    private LatLngBounds boundsOld;
    /**
     * source feeds the POI_ID layer from featureCollection. sourceAddPoi feeds the
     * ADDED_POI_ROUTE_ID layer from listMapListPoisAdded. Both stay null until loadMap's style
     * callback creates them.
     */
    private GeoJsonSource source, sourceAddPoi;
    /**
     * POIs drawn in the POI_ID layer. Its Feature objects get their selected and symbol_sort_key
     * properties changed in place, and the collection is pushed back with source.setGeoJson after
     * each change.
     */
    private FeatureCollection featureCollection;
    private SymbolLayer myLayer, layerAddedPoi;
    /**
     * geojson holds the data object of the latest successful POI response. geojsonSelected holds
     * the route's feature collection from getRouteGeoJson and stays null when the route had no
     * items.
     */
    private JSONObject geojson, geojsonSelected;
    /**
     * Last feature passed to selectPoi. deselectPoi does not clear it, so getListPoisMapLoaded
     * keeps that point in the carousel even after the camera leaves it.
     */
    private Feature selectedFeature;
    /**
     * Built in initAnimationsPOIs at the end of loadMap's style callback. selectPoi and
     * deselectPoi start them without null checks, so those must not run before the style has
     * loaded.
     */
    private ValueAnimator animatorDeselect, animatorSelect;
    private AnimatorSet animatorSwitchPois;
    /**
     * Debounce time in milliseconds, shared by the camera-idle POI reload and the
     * search-as-you-type checker.
     */
    private final long delay = 750;
    private long last_camera_move = 0;
    /**
     * Posts runnableCameraMove and inputFinishChecker. onDestroy drops whatever is still pending
     * on it.
     */
    private final Handler handler = new Handler();
    /**
     * One callback instance is kept so removeLocationUpdates unregisters the same object that
     * requestLocationUpdates registered.
     */
    private final AddItemRouteMapLocationCallback callback = new AddItemRouteMapLocationCallback(this);
    private Location antLocation;
    private LocationEngine locationEngine;
    /**
     * Set when the user declines the system prompt to turn location on, so onResume stops
     * rebuilding the location engine. Cleared again when the prompt is accepted.
     */
    private boolean avoidRequestLocationUpdate = false;
    private ConstraintLayout parentLayout;
    private EditText editTextSearchMapa;
    private String searchText;
    private LinearLayout layoutSearchMap;
    /**
     * True while a marker is enlarged, so deselectPoi plays the shrink animation only when
     * something had grown.
     */
    private Boolean markerSelected = false;
    private boolean firstLoad = true;
    private FloatingActionButton compass;
    /**
     * Shared timestamp. It is written by the card-click debounce (500 ms), the search-result
     * debounce (delayClick) and each camera move start. runnableCameraMove waits until 800 ms
     * after it, so a click or gesture postpones the POI reload.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;
    private boolean isFilter = false;
    /**
     * True until the first location fix arrives. While true, the first fix may fly the camera to
     * the user, and the move-start listener does not reset the location button.
     */
    private Boolean zoomInit = true;
    /**
     * True until the first POI response has been applied. While true, runnableCameraMove reloads
     * regardless of feature count, and resetFeatureCollection uses it to register the map click
     * listener exactly once.
     */
    private boolean loadPoisInit = true;
    /**
     * Time of the last keystroke or IME search that scheduled inputFinishChecker.
     */
    private long last_text_edit = 0;
    /**
     * Status filters sent to the server as filterVisited, filterSaved and filterLocked. They are
     * toggled from the filter chips.
     */
    private boolean filterVisited = false;
    private boolean filterSaved = false;
    private boolean filterLocked = false;
    /**
     * Category chips that are currently selected. Their getNameDB values become the categories
     * array of the POI request, which is empty when none is selected.
     */
    private ArrayList<FilterMap> listFilterMapQUERY = new ArrayList<>();
    /**
     * Cards shown in the bottom carousel. getListPoisMapLoaded replaces this list, and
     * POIMapAdapter and the snap callback index it by adapter position, so it must match what the
     * adapter shows.
     */
    private ArrayList<POIMap> listPoisMapLoaded = new ArrayList<>();
    /**
     * All filter chips in display order. The adapter reads it by binding position.
     */
    private ArrayList<FilterMap> listFilter = new ArrayList<>();
    /**
     * Features of the points in the route, drawn by the ADDED_POI_ROUTE_ID layer.
     * addSymbolLayerAdded and removeSymbolLayerAdded keep it in step with the parent activity.
     */
    private ArrayList<Feature> listMapListPoisAdded = new ArrayList<>();
    /**
     * Results of the latest successful search. A new list replaces it on each response with rc
     * 100.
     */
    private ArrayList<PlacesSearch> listPlacesSearch = new ArrayList<>();
    private RecyclerView recyclerViewSearchMap;
    private AdapterSearchMap adapterSearchMap;
    private FloatingActionButton floatingButtonSwitch;
    private ProgressBar progressLoadingSearch;
    private TextView textViewEmptyResults;
    /**
     * Set to true when the user picks a search result, so a response that arrives later does not
     * reopen the results or hide the filters. A new keystroke or IME search sets it back to false.
     */
    private boolean cancelRequest = false;
    private TextWatcher textWatcher;
    /**
     * First and last point of the route from getRouteGeoJson, used to frame the camera in loadMap.
     */
    private LatLng locationOne, locationTwo;
    /**
     * Number of features in the route's collection. It is 0 when the route was not fetched or its
     * parsing failed. It selects how loadMap frames the camera and whether the first location fix
     * moves the camera.
     */
    private int numPoisRoute = 0;
    /**
     * Id of the marker that is currently enlarged, or null when none is. selectPoi compares it
     * with the new id to choose between the grow and switch animations.
     */
    private String idPoiSelected;
    private AddItemRouteContainerActivity parentActivity;

    /**
     * Leaves parentActivity and idRoute null and numItems 0, so onMapReady goes straight to
     * loadMap.
     */
    public AddItemRouteMapFragment() {
    }

    /**
     * Holds the container activity that owns the route's point list, plus the route id and its
     * current item count.
     */
    public AddItemRouteMapFragment(AddItemRouteContainerActivity parentActivity, String idRoute, int numItems) {
        this.parentActivity = parentActivity;
        this.idRoute = idRoute;
        this.numItems = numItems;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Application context, used for resources, Toasts, location services and the request
        // queue. It must be set before initListFilterMap, which reads strings through it.
        ctx = requireActivity().getApplication();
        // Mapbox needs its instance initialised with the access token before the layout containing
        // the MapView is inflated.
        Mapbox.getInstance(ctx, getString(R.string.mapbox_access_token_V2));
        style = "mapbox://styles/" + getResources().getString(R.string.mapbox_user) + "/" + getResources().getString(R.string.mapbox_style_id);

        // Fills listFilter before the filter adapter is attached in loadMap.
        initListFilterMap();

        View view = inflater.inflate(R.layout.fragment_add_item_route_map, container, false);

        mapView = view.findViewById(R.id.mapView);
        compass = view.findViewById(R.id.compass);
        progressLottie = view.findViewById(R.id.progressLottie);
        floatingUbication = view.findViewById(R.id.myLocationButton);
        recyclerViewPoisMap = view.findViewById(R.id.recyclerViewPoisMap);
        recyclerViewFilters = view.findViewById(R.id.recyclerViewFilters);
        parentLayout = view.findViewById(R.id.parentLayout);
        editTextSearchMapa = view.findViewById(R.id.editTextSearchMapa);
        layoutSearchMap = view.findViewById(R.id.layoutSearchMap);
        floatingButtonSwitch = view.findViewById(R.id.floatingButtonSwitch);
        searchBarCross = view.findViewById(R.id.searchBarCross);
        recyclerViewSearchMap = view.findViewById(R.id.recyclerViewSearchMap);
        textViewEmptyResults = view.findViewById(R.id.textViewEmptyResults);
        progressLoadingSearch = view.findViewById(R.id.progressLoadingSearch);

        // MapView must receive the fragment's lifecycle calls, starting with onCreate. getMapAsync
        // calls onMapReady once the map object exists.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        return view;
    }

    // Inicializo el mapa
    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        // Keeps the map for the other methods. The three camera listeners below form the debounce
        // that drives POI loading: a move cancels the pending reload, and an idle posts it again.
        mapbox = mapboxMap;

        // With existing items, the route's points are fetched first and loadMap runs from that
        // response, so route features and camera framing are ready when the style loads.
        if (numItems > 0){
            getRouteGeoJson();
        } else {
            loadMap();
        }

        mapbox.addOnCameraMoveListener(() -> {
            // Cancels a pending reload while the camera is still moving, so only the idle at the
            // end of a gesture triggers a request.
            handler.removeCallbacks(runnableCameraMove);
            // Shows the custom compass only when the map is rotated, and turns it to the bearing.
            // The idle listener hides it again once bearing returns to 0.
            if(mapbox.getCameraPosition().bearing != 0.0){
                compass.show();
                compass.setRotation((float) mapbox.getCameraPosition().bearing);
            }
        });
        // Records the move start in mLastClickTime so runnableCameraMove waits 800 ms after it.
        mapbox.addOnCameraMoveStartedListener(reason -> {
            if (locationComponent != null) {
                mLastClickTime = SystemClock.elapsedRealtime();
                // When the camera is no longer tracking the user and the initial zoom has
                // happened, the location button goes back to its black, untracked look.
                if (locationComponent.getCameraMode() == CameraMode.NONE && !zoomInit) {
                    floatingUbication.setColorFilter(ContextCompat.getColor(ctx, R.color.black));
                    floatingUbication.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_menu_mylocation));
                }
            }
        });
        // Each time the camera settles, hide the compass when facing north and schedule the POI
        // reload after delay (750 ms).
        mapbox.addOnCameraIdleListener(() -> {
            if(mapbox.getCameraPosition().bearing == 0.0){
                compass.hide();
            }
            last_camera_move = System.currentTimeMillis();
            handler.postDelayed(runnableCameraMove, delay);
        });
    }

    /**
     * Everything that needs the style happens inside the setStyle callback, because images,
     * sources, layers and the location component need a loaded style.
     */
    private void loadMap() {
        // Inside this callback, style is the loaded Style object, which shadows the String field
        // of the same name.
        mapbox.setStyle(new Style.Builder().fromUri(style), style -> {
            // Starts the permission and GPS check. initLocationComponent reads mapbox.getStyle, so
            // this has to run after the style has loaded.
            enableLocationComponent();
            initSearchBar();
            initRecyclerViewFilters();

            // The built-in compass is turned off, and the floating compass button shown by the
            // camera move listener replaces it.
            mapbox.getUiSettings().setCompassEnabled(false);

            // Resets bearing and tilt over 200 ms and re-enables gestures.
            compass.setOnClickListener(v -> {
                compass.setRotation(0);
                CameraPosition position = new CameraPosition.Builder()
                        .bearing(0)
                        .tilt(0)
                        .build();
                mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position), 200);
                mapbox.getUiSettings().setAllGesturesEnabled(true);
            });

            // centro la cámara en los puntos de la ruta
            if(numPoisRoute > 0){

                // A route with a single point centres on it at zoom 16. With two or more points,
                // the camera fits a box around only the first and last points with 100 dp padding,
                // so points in between can fall outside the view.
                if(numPoisRoute == 1){
                    CameraPosition position = new CameraPosition.Builder()
                            .target(new LatLng(locationOne.getLatitude(), locationOne.getLongitude()))
                            .zoom(16)
                            .build();
                    mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position), 2000);
                } else {
                    LatLngBounds latLngBounds = new LatLngBounds.Builder()
                            .include(locationOne)
                            .include(locationTwo)
                            .build();

                    mapbox.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) Tools.convertDpToPixel(100, ctx)), 2000);
                }
            }

            // Marker images are keyed <category>_<status>, where status is locked, saved, visited
            // or visited_saved: nine categories times four gives 36 images. The POI layer's
            // iconImage builds the same keys from feature properties. requireNonNull stops here at
            // once if a drawable is missing.
            style.addImage("administrative_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_locked)));
            style.addImage("administrative_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_saved)));
            style.addImage("administrative_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_visited)));
            style.addImage("administrative_visited_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_visited_saved)));

            style.addImage("attraction_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_locked)));
            style.addImage("attraction_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_saved)));
            style.addImage("attraction_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_visited)));
            style.addImage("attraction_visited_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_visited_saved)));

            style.addImage("bridge_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_locked)));
            style.addImage("bridge_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_saved)));
            style.addImage("bridge_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_visited)));
            style.addImage("bridge_visited_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_visited_saved)));

            style.addImage("cultural_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_locked)));
            style.addImage("cultural_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_saved)));
            style.addImage("cultural_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_visited)));
            style.addImage("cultural_visited_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_visited_saved)));

            style.addImage("fountain_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_locked)));
            style.addImage("fountain_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_saved)));
            style.addImage("fountain_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_visited)));
            style.addImage("fountain_visited_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_visited_saved)));

            style.addImage("historical_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_locked)));
            style.addImage("historical_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_saved)));
            style.addImage("historical_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_visited)));
            style.addImage("historical_visited_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_visited_saved)));

            style.addImage("park_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_locked)));
            style.addImage("park_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_saved)));
            style.addImage("park_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_visited)));
            style.addImage("park_visited_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_visited_saved)));

            style.addImage("religious_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_locked)));
            style.addImage("religious_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_saved)));
            style.addImage("religious_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_visited)));
            style.addImage("religious_visited_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_visited_saved)));

            style.addImage("monument_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_locked)));
            style.addImage("monument_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_saved)));
            style.addImage("monument_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_visited)));
            style.addImage("monument_visited_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_visited_saved)));

            // Single image for the added-POI layer, whose icon name starts with poi_added.
            style.addImage("poi_added", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_added_poi_list)));

            // Builds the initial collection from whatever geojson holds when the style finishes
            // loading. Later POI responses replace or extend it in resetFeatureCollection.
            featureCollection = FeatureCollection.fromJson(String.valueOf(geojson));

            // The route's existing points go to three places: the local added list, the parent
            // activity as POIMap items (convertToPOIMap also registers each id with addPoisRoute),
            // and a source created with them.
            if(geojsonSelected != null){
                FeatureCollection fc = FeatureCollection.fromJson(String.valueOf(geojsonSelected));
                if(fc.features() != null) {
                    listMapListPoisAdded.addAll(fc.features());
                }
                parentActivity.addAllFeaturesRoute(convertToPOIMap(fc));
                sourceAddPoi = new GeoJsonSource("SOURCE_ADDED_POI_ROUTE_ID", fc);
            } else {
                sourceAddPoi = new GeoJsonSource("SOURCE_ADDED_POI_ROUTE_ID");
            }

            // Sources are added before the layers that refer to them by id.
            source = new GeoJsonSource("SOURCE_ID_GEOJSON", featureCollection);
            // add
            style.addSource(source);
            style.addSource(sourceAddPoi);

            // POI_ID draws featureCollection. iconImage fills {name_icon_map} and {type} from each
            // feature, so park and saved give park_saved. symbolSortKey uses symbol_sort_key as-is
            // below zoom 14; from 14 up it maps 0 to 1 and any other value to 0, reversing what
            // setSelectedPropertyFeatureCollections writes. iconIgnorePlacement turns true at zoom
            // 14, so close up, icons are no longer hidden by colliding symbols.
            myLayer = new SymbolLayer("POI_ID", "SOURCE_ID_GEOJSON");
            // añadir la imagen correcta
            myLayer.withProperties(
                    PropertyFactory.iconImage("{name_icon_map}_{type}"),
                    PropertyFactory.iconPadding(0f),
                    PropertyFactory.symbolZOrder("auto"),
                    PropertyFactory.symbolSortKey(step(zoom(), get("symbol_sort_key"),
                            stop(14, match(get("symbol_sort_key"),
                                    literal(0.0), literal(1),
                                    literal(1.0), literal(0),
                                    literal(0)))
                    )),
                    PropertyFactory.iconIgnorePlacement(step(zoom(), literal(false), stop(14, true)))
            );

            // A zero-length opacity transition makes icons appear at once when source data
            // changes, instead of fading in.
            myLayer.setIconOpacityTransition(new TransitionOptions(0, 0, false));

            style.addLayer(myLayer);

            // Layer for points already in the route. Its icon name is poi_added followed by each
            // feature's type_added value. It is added after POI_ID, so it draws above it.
            layerAddedPoi = new SymbolLayer("ADDED_POI_ROUTE_ID", "SOURCE_ADDED_POI_ROUTE_ID");
            // añadir la imagen correcta
            layerAddedPoi.withProperties(
                    PropertyFactory.iconImage("poi_added{type_added}"),
                    PropertyFactory.iconPadding(0f),
                    PropertyFactory.iconIgnorePlacement(step(zoom(), literal(false), stop(14, true)))
            );

            style.addLayer(layerAddedPoi);

            // Listeners and animators come last. The animators must exist before anything can call
            // selectPoi or deselectPoi.
            listenersGeneralMap();
            initAnimationsPOIs();
        });
    }

    /**
     * Nine category chips use typeFilter 1; their getNameDB values are sent as categories. Three
     * status chips (visited, locked, saved) use typeFilter 0 and set the boolean filters instead.
     * The adapter also builds each chip's icon name as ic_map_filter_ plus getNameDB.
     */
    private void initListFilterMap() {
        listFilter.add(new FilterMap("cultural", ctx.getResources().getString(R.string.map_filter_cultural), 1, false));
        listFilter.add(new FilterMap("historical", ctx.getResources().getString(R.string.map_filter_historical), 1, false));
        listFilter.add(new FilterMap("monument", ctx.getResources().getString(R.string.map_filter_monuments), 1, false));
        listFilter.add(new FilterMap("park", ctx.getResources().getString(R.string.map_filter_parks), 1, false));
        listFilter.add(new FilterMap("attraction", ctx.getResources().getString(R.string.map_filter_attraction), 1, false));
        listFilter.add(new FilterMap("administrative", ctx.getResources().getString(R.string.map_filter_administrative), 1, false));
        listFilter.add(new FilterMap("fountain", ctx.getResources().getString(R.string.map_filter_fountain), 1, false));
        listFilter.add(new FilterMap("religious", ctx.getResources().getString(R.string.map_filter_religious), 1, false));
        listFilter.add(new FilterMap("bridge", ctx.getResources().getString(R.string.map_filter_bridges), 1, false));
        listFilter.add(new FilterMap("visited", ctx.getResources().getString(R.string.map_filter_visited), 0, false));
        listFilter.add(new FilterMap("locked", ctx.getResources().getString(R.string.map_filter_locked), 0, false));
        listFilter.add(new FilterMap("saved", ctx.getResources().getString(R.string.map_filter_saved), 0, false));
    }

    /**
     * Turns route features into carousel items. For each feature it also passes the id to
     * parentActivity.addPoisRoute, so calling it has that side effect on the parent's state.
     */
    private ArrayList<POIMap> convertToPOIMap(FeatureCollection fc) {

        ArrayList<POIMap> listPois = new ArrayList<>();

        if(fc != null){
            if(fc.features() != null){
                for (Feature feature : fc.features()) {

                    try {
                        String id = feature.getStringProperty("id");
                        parentActivity.addPoisRoute(id);

                        String image = feature.getStringProperty("image");
                        // Titles arrive URL-encoded and are decoded as UTF-8.
                        String title = URLDecoder.decode(feature.getStringProperty("title"), "UTF-8");
                        String rating = feature.getStringProperty("avg_rating");
                        String reviews = feature.getStringProperty("total_ratings");
                        String category = feature.getStringProperty("poi_category");
                        String type = feature.getStringProperty("type");

                        // Only the part of type before the first hyphen goes into the category
                        // icon name. For example, name_icon_map park with type saved gives
                        // ic_map_park_saved.
                        String[] fullType = type.split("-");
                        String nameIconMap = "ic_map_" + feature.getStringProperty("name_icon_map") + "_" + fullType[0];

                        // Features without geometry produce no item. GeoJSON point coordinates are
                        // ordered [longitude, latitude], hence index 0 for lon and 1 for lat.
                        if (feature.geometry() != null) {

                            JSONObject json = new JSONObject(feature.geometry().toJson());
                            JSONArray array = json.getJSONArray("coordinates");
                            double lon = Double.parseDouble(array.get(0).toString());
                            double lat = Double.parseDouble(array.get(1).toString());

                            POIMap poiMapItem = new POIMap(id, title, image, category, rating, reviews, lat, lon, 0, nameIconMap, type, feature, false);
                            listPois.add(poiMapItem);
                        }

                    } catch (UnsupportedEncodingException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return listPois;
    }

    /**
     * Registered from resetFeatureCollection once the first POI response has been applied, so taps
     * before then are not handled here.
     */
    private void listenerMapClick() {

        mapbox.addOnMapClickListener(point -> {
            if(mapbox.getStyle() != null){

                // A tap while the search box has focus also closes the keyboard and the results
                // panel.
                if (editTextSearchMapa.hasFocus()) {
                    Tools.hideKeyboardFrom(ctx, editTextSearchMapa);
                    editTextSearchMapa.clearFocus();
                    layoutSearchMap.setVisibility(View.GONE);
                }

                // Converts the tapped map point to screen pixels and asks both symbol layers what
                // is rendered there.
                PointF pixel = mapbox.getProjection().toScreenLocation(point);
                List<Feature> features = mapbox.queryRenderedFeatures(pixel, "POI_ID");
                List<Feature> featuresAdded = mapbox.queryRenderedFeatures(pixel,"ADDED_POI_ROUTE_ID");

                // When both layers have a feature under the tap, the added-route marker is
                // selected. Returning true consumes the click.
                if (!features.isEmpty() && featuresAdded.isEmpty()) {
                    selectPoi(features.get(0));
                    return true;
                } else if (!featuresAdded.isEmpty()){
                    selectPoi(featuresAdded.get(0));
                    return true;
                }

                // Deselection happens only when the parent reports that hiding its bottom sheet
                // succeeded. Returning false leaves the click to other listeners.
                if (parentActivity.hideBottomSheetBehavior()) {
                    deselectPoi();
                }

                return false;
            }

            // Without a loaded style, the click is consumed and nothing happens.
            return true;
        });
    }

    /**
     * Selects a marker from a map tap, a carousel snap or a search result. In that order it marks
     * the feature, makes sure the carousel holds and shows it, then picks the animation that moves
     * the enlarged-marker state from the old id to the new one.
     */
    private void selectPoi(Feature feature) {

        selectedFeature = feature;
        String id = selectedFeature.getStringProperty("id");

        // Marks only the Feature object passed in. The copies held by featureCollection and
        // listMapListPoisAdded are updated by setSelectedPropertyFeatureCollections when an
        // animation starts or ends.
        if(selectedFeature.properties() != null){
            selectedFeature.properties().addProperty("selected", true);
        }

        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select poi"}, "select_action", selectedFeature.getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);

        // The helper returns false both when the id is missing from the carousel and when it
        // equals idPoiSelected. In either case the carousel is rebuilt from the current view,
        // which always keeps selectedFeature, and the scroll is tried again.
        if(!scrollToPositionListPoisBottomMap(id)){
            getListPoisMapLoaded();
            scrollToPositionListPoisBottomMap(id);
        }

        parentActivity.hideBottomSheetBehavior();

        // Scrolls again when the id changed, which covers the case where the helper's rebuild put
        // the item at a new position.
        if(idPoiSelected == null || !idPoiSelected.equals(id)){// si los IDS son diferentes hago scroll
            for (int i = 0; i < listPoisMapLoaded.size(); i++){
                if (listPoisMapLoaded.get(i).getId().equals(id)) {
                    recyclerViewPoisMap.scrollToPosition(i);
                    break;
                }
            }
        }

        // Reveals the carousel when hidden. When it was INVISIBLE rather than GONE, the switch
        // button is first re-anchored to the carousel's top so it moves up with it.
        if( recyclerViewPoisMap.getVisibility() == View.GONE || recyclerViewPoisMap.getVisibility() == View.INVISIBLE) {
            if(recyclerViewPoisMap.getVisibility() == View.INVISIBLE){
                ConstraintSet set = new ConstraintSet();
                set.clone(parentLayout);
                set.connect(R.id.floatingButtonSwitch, ConstraintSet.BOTTOM, R.id.recyclerViewPoisMap, ConstraintSet.TOP);
                set.applyTo(parentLayout);
            }
            YoYo.with(Techniques.SlideInUp)
                    .duration(250)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            recyclerViewPoisMap.setVisibility(View.VISIBLE);
                        }
                    })
                    .playOn(recyclerViewPoisMap);
        }

        // No earlier selection: grow the new marker. A different earlier selection: play the
        // switch set, which shrinks then grows. The same id again: no animation.
        if(idPoiSelected != null){
            if(!idPoiSelected.equals(id)){
                animatorSwitchPois.start();
                markerSelected = true;
            }
        } else {
            animatorSelect.start();
            markerSelected = true;
        }

        // Updated after the animators start. animatorSelect's start listener runs inside start()
        // while idPoiSelected still holds the previous id, so both the new and old features get
        // their properties set correctly.
        idPoiSelected = id;
    }

    /**
     * Scrolls the carousel to the item with this id and reports whether it found one. It returns
     * false without scrolling when the id is already the selected one.
     */
    private boolean scrollToPositionListPoisBottomMap(String id){

        if(idPoiSelected == null || !idPoiSelected.equals(id)){// si los IDS son diferentes hago scroll
            // comprobar si se encuentra el poi dentro de la LISTA
            for (int i = 0; i < listPoisMapLoaded.size(); i++) {
                if (listPoisMapLoaded.get(i).getId().equals(id)) {
                    recyclerViewPoisMap.scrollToPosition(i);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shrinks the enlarged marker only if one is enlarged, and clears idPoiSelected at once,
     * without waiting for the animation. The carousel slides out and is set to GONE when that
     * animation ends.
     */
    private void deselectPoi() {

        if (markerSelected) {
            isFilter = false;
            animatorDeselect.start();
            markerSelected = false;
        }

        idPoiSelected = null;

        if (recyclerViewPoisMap.getVisibility() == View.VISIBLE) {

            YoYo.with(Techniques.SlideOutDown)
                    .duration(250)
                    .interpolate(new DecelerateInterpolator())
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            recyclerViewPoisMap.setVisibility(View.GONE);
                        }
                    })
                    .playOn(recyclerViewPoisMap);
        }
    }

    /**
     * Horizontal chip row backed by listFilter.
     */
    private void initRecyclerViewFilters() {
        FilterMapAdapter adapterFilter = new FilterMapAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewFilters.setLayoutManager(layoutManager);
        recyclerViewFilters.setAdapter(adapterFilter);
    }

    /**
     * On the first call, sets up the horizontal carousel with page snapping and a scroll listener
     * that selects the snapped card's POI. Later calls only refresh the adapter, because it reads
     * listPoisMapLoaded directly, and then scroll back to the selected feature.
     */
    private void setRecyclerViewPoisMap() {

        if (recyclerViewPoisMap.getAdapter() == null) {

            POIMapAdapter adapter = new POIMapAdapter();
            LinearLayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewPoisMap.setLayoutManager(layoutManager);

            // Attach the SnapHelper to the RecyclerView
            SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerViewPoisMap);

            // Set the adapter after the pending layout pass
            recyclerViewPoisMap.post(() -> recyclerViewPoisMap.setAdapter(adapter));

            // Select the POI of the snapped item when scrolling
            MiddleItemFinder.MiddleItemCallback callback = rv -> {
                // Finds the view the snap helper centred. Its adapter position indexes
                // listPoisMapLoaded to get the Feature to select.
                View snapView = snapHelper.findSnapView(layoutManager);
                if (snapView != null) {
                    int position = layoutManager.getPosition(snapView);
                    Feature selectedFeature = listPoisMapLoaded.get(position).getFeature();
                    selectPoi(selectedFeature);
                }
            };

            // MiddleItemFinder runs the callback from the carousel's scroll events.
            recyclerViewPoisMap.addOnScrollListener(new MiddleItemFinder(ctx, layoutManager, callback, 0));
        } else {

            // Needed because getListPoisMapLoaded assigns a new list to the field the adapter
            // reads.
            recyclerViewPoisMap.getAdapter().notifyDataSetChanged();

            if(selectedFeature != null){
                for (int i = 0; i < listPoisMapLoaded.size(); i++){
                    if (listPoisMapLoaded.get(i).getId().equals(selectedFeature.getStringProperty("id"))) {
                        recyclerViewPoisMap.scrollToPosition(i);
                        break;
                    }
                }
            }

        }
    }

    /**
     * Search flow: typing or the keyboard's search action posts inputFinishChecker after delay. A
     * later keystroke cancels it. The cross button empties the box, which hides the results and
     * shows the filter chips again.
     */
    private void initSearchBar() {
        // Leaving the search box brings back the filter chips that a search response hides.
        editTextSearchMapa.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus)
                recyclerViewFilters.setVisibility(View.VISIBLE);
        });

        // The keyboard's search action schedules a search for any non-empty text, including texts
        // shorter than the three characters that typing needs.
        editTextSearchMapa.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                cancelRequest = false;
                if (searchText != null) {
                    if (!searchText.isEmpty()) {
                        progressLoadingSearch.setVisibility(View.VISIBLE);
                        last_text_edit = System.currentTimeMillis();
                        handler.postDelayed(inputFinishChecker, delay);
                    }
                }
                handled = true;
            }
            return handled;
        });

        // onTextChanged cancels any pending search and records the text. afterTextChanged then
        // reschedules or resets. Both run for each edit, in that order.
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cancelRequest = false; // True = Se cancela la peticion de llamada al servidor
                // Cancels the search scheduled by the previous keystroke. Typing p, a, r quickly
                // leaves only the run posted after the last letter.
                handler.removeCallbacks(inputFinishChecker);
                progressLoadingSearch.setVisibility(View.GONE);
                searchText = s.toString();

                if (searchText.isEmpty()) {
                    searchBarCross.setVisibility(View.GONE);
                } else {
                    searchBarCross.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

                // Searches start at three characters. For example, par schedules a search 750 ms
                // later, while pa does not.
                if (s.length() >= 3) {
                    progressLoadingSearch.setVisibility(View.VISIBLE);
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(inputFinishChecker, delay);
                }

                // An empty box cancels any pending search and brings the map chrome back.
                if (searchText.isEmpty()) {
                    handler.removeCallbacks(inputFinishChecker);
                    layoutSearchMap.setVisibility(View.GONE);
                    recyclerViewFilters.setVisibility(View.VISIBLE);
                    progressLoadingSearch.setVisibility(View.GONE);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        };

        editTextSearchMapa.addTextChangedListener(textWatcher);

        // Clearing the text goes through the TextWatcher, whose empty-text branch hides the
        // results.
        searchBarCross.setOnClickListener(v -> {
            if (!editTextSearchMapa.getText().toString().isEmpty()) {
                editTextSearchMapa.setText("");
            }
        });
    }

    /**
     * Location button and list-switch button. They are set up after the style loads because they
     * use locationComponent and the carousel data.
     */
    private void listenersGeneralMap(){
        floatingUbication.setOnClickListener(v -> {
            LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // Tracking needs the GPS provider turned on and an active location component.
            // Otherwise the permission and GPS flow is started again.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationComponent != null){
                floatingUbication.setColorFilter(ContextCompat.getColor(ctx, R.color.colorPrimary));
                if (locationComponent.getLastKnownLocation() != null) {
                    // Switches to tracking over 2000 ms at zoom 16 when a fix exists. Without a
                    // fix, it asks the system to turn location on.
                    locationComponent.setCameraMode(CameraMode.TRACKING, 2000, 16.0, null, null, null);
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"ubicacion tracking"}, "select_action");
                } else {
                    dialogActivateLocation();
                }
            } else {
                enableLocationComponent();
            }
        });

        floatingButtonSwitch.setOnClickListener(v -> {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"floating button switch map"}, "select_action");
            // Hands the current carousel items to the parent so the list fragment shows the same
            // points.
            parentActivity.switchFragmentAddItemsRoute(Constants.ROUTE_LIST_FRAGMENT, listPoisMapLoaded);
        });
    }

    /**
     * Copies the selection onto the features the sources actually draw: the one matching
     * selectedFeature gets selected true and sort key 0, and the one matching idPoiSelected, when
     * different, gets false and 1. Needs selectedFeature, featureCollection and both sources to be
     * non-null.
     */
    private void setSelectedPropertyFeatureCollections() {

        if(featureCollection.features() != null){
            for (Feature feature : featureCollection.features()) {
                if (feature.getStringProperty("id").equals(selectedFeature.getStringProperty("id"))) {
                    if (feature.properties() != null) {
                        feature.properties().addProperty("selected", true);
                        feature.properties().addProperty("symbol_sort_key", 0);
                    }
                } else if (idPoiSelected != null && feature.getStringProperty("id").equals(idPoiSelected)) {
                    if (feature.properties() != null) {
                        feature.properties().addProperty("selected", false);
                        feature.properties().addProperty("symbol_sort_key", 1);
                    }
                }
            }
        }

        // Route features only take the selected flag, because their layer has no sort key. This
        // part runs only while the carousel has items.
        if(listMapListPoisAdded != null){
            if(listPoisMapLoaded.size() > 0) {
                for (Feature feature : listMapListPoisAdded) {
                    if (feature.getStringProperty("id").equals(selectedFeature.getStringProperty("id"))) {
                        if (feature.properties() != null) {
                            feature.properties().addProperty("selected", true);
                        }
                    } else if (idPoiSelected != null && feature.getStringProperty("id").equals(idPoiSelected)) {
                        if (feature.properties() != null) {
                            feature.properties().addProperty("selected", false);
                        }
                    }
                }
            }
        }

        // Both sources are reset so the iconSize expressions see the new properties.
        source.setGeoJson(featureCollection);
        sourceAddPoi.setGeoJson(FeatureCollection.fromFeatures(listMapListPoisAdded));
    }

    /**
     * Clears selected and sets sort key 1 on every drawn POI, and clears selected on the route
     * features while the carousel has items, then republishes both sources.
     */
    private void setUnSelectedPropertyFeatureCollections() {
        if (featureCollection != null && featureCollection.features() != null) {
            for (Feature feature : featureCollection.features()) {
                if (feature.properties() != null) {
                    feature.properties().addProperty("selected", false);
                    feature.properties().addProperty("symbol_sort_key", 1);
                }
            }
        }

        if(listMapListPoisAdded != null){
            if(listPoisMapLoaded.size() > 0) {
                for (Feature feature : listMapListPoisAdded) {
                    if (feature.properties() != null) {
                        feature.properties().addProperty("selected", false);
                    }
                }
            }
        }

        source.setGeoJson(featureCollection);
        sourceAddPoi.setGeoJson(FeatureCollection.fromFeatures(listMapListPoisAdded));
    }

    /**
     * Three animations scale the iconSize of features whose selected property is true, on both
     * layers, while other icons stay at 1.0. The grow and shrink animations each take 200 ms. The
     * switch set runs a 100 ms shrink and then a 200 ms grow, so it takes 300 ms in all.
     */
    private void initAnimationsPOIs() {

        animatorSelect = new ValueAnimator();
        animatorSelect.setObjectValues(1.0f, 1.5f);
        animatorSelect.setDuration(200);
        animatorSelect.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Marks the features before the first frame, so the growing size applies to the
                // newly selected marker.
                super.onAnimationStart(animation);
                setSelectedPropertyFeatureCollections();
            }
        });
        // The expression is rebuilt on each frame. For example, at the halfway frame the selected
        // icon has size 1.25 and the others 1.0.
        animatorSelect.addUpdateListener(animation -> {
            // Update Marker's icon size
            myLayer.setProperties(PropertyFactory.iconSize(
                    switchCase(
                            eq(get("selected"), true), literal((float) animation.getAnimatedValue()),
                            literal(1.0f)
                    )));

            layerAddedPoi.setProperties(PropertyFactory.iconSize(
                    switchCase(
                            eq(get("selected"), true), literal((float) animation.getAnimatedValue()),
                            literal(1.0f)
                    )));
        });

        animatorDeselect = new ValueAnimator();
        animatorDeselect.setObjectValues(1.5f, 1.0f);
        animatorDeselect.setDuration(200);
        animatorDeselect.addUpdateListener(animation -> {

            myLayer.setProperties(PropertyFactory.iconSize(
                    switchCase(
                            eq(get("selected"), true), literal((float) animation.getAnimatedValue()),
                            literal(1.0f)
                    )));

            layerAddedPoi.setProperties(PropertyFactory.iconSize(
                    switchCase(
                            eq(get("selected"), true), literal((float) animation.getAnimatedValue()),
                            literal(1.0f)
                    )));
        });

        // After shrinking, the selected flags are cleared from the drawn features.
        animatorDeselect.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isFilter) {
                    idPoiSelected = null;
                }
                setUnSelectedPropertyFeatureCollections();
            }
        });

        // First half of the switch: the old marker shrinks from 1.5 to 1.0. At its end the flags
        // move from the old feature to the new one, so the grow half enlarges the new marker.
        ValueAnimator outScaleAnimation = new ValueAnimator();
        outScaleAnimation.setObjectValues(1.5f, 1.0f);
        outScaleAnimation.setDuration(100);
        outScaleAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setUnSelectedPropertyFeatureCollections();
                setSelectedPropertyFeatureCollections();
            }
        });
        outScaleAnimation.addUpdateListener(animation -> {
            // Update Marker's icon size

            myLayer.setProperties(PropertyFactory.iconSize(
                    switchCase(
                            eq(get("selected"), true), literal((float) animation.getAnimatedValue()),
                            literal(1.0f)
                    )));

            layerAddedPoi.setProperties(PropertyFactory.iconSize(
                    switchCase(
                            eq(get("selected"), true), literal((float) animation.getAnimatedValue()),
                            literal(1.0f)
                    )));
        });

        ValueAnimator inScaleAnimation = new ValueAnimator();
        inScaleAnimation.setObjectValues(1.0f, 1.5f);
        inScaleAnimation.setDuration(200);

        inScaleAnimation.addUpdateListener(animation -> {
            // Update Marker's icon size
            myLayer.setProperties(PropertyFactory.iconSize(
                    switchCase(
                            eq(get("selected"), true), literal((float) animation.getAnimatedValue()),
                            literal(1.0f)
                    )));

            layerAddedPoi.setProperties(PropertyFactory.iconSize(
                    switchCase(
                            eq(get("selected"), true), literal((float) animation.getAnimatedValue()),
                            literal(1.0f)
                    )));
        });

        // Runs the shrink first and then the grow, as one set started by selectPoi.
        animatorSwitchPois = new AnimatorSet();
        animatorSwitchPois.play(outScaleAnimation).before(inScaleAnimation);
    }

    /**
     * Shows the loading animation and scales it from 0.5 to 2.0 over 200 ms. It is started by
     * loadPois just before a request is queued.
     */
    private void animateLottieStart(){
        ValueAnimator va = ValueAnimator.ofFloat(0.5f, 2.0f);
        va.setDuration(200);
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                progressLottie.setVisibility(View.VISIBLE);
                progressLottie.playAnimation();
            }
        });

        va.addUpdateListener(animation -> {
            progressLottie.setScaleX((float) animation.getAnimatedValue());
            progressLottie.setScaleY((float) animation.getAnimatedValue());

        });
        va.start();
    }

    /**
     * Scales the loading animation from 2.0 back to 0.5 over 200 ms, then hides it. It runs on
     * each POI response path.
     */
    private void animateLottieFinal(){
        ValueAnimator va = ValueAnimator.ofFloat( 2.0f, 0.5f);
        va.setDuration(200);
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationStart(animation);
                progressLottie.setVisibility(View.GONE);
            }
        });

        va.addUpdateListener(animation -> {
            progressLottie.setScaleX((float) animation.getAnimatedValue());
            progressLottie.setScaleY((float) animation.getAnimatedValue());
        });
        va.start();
    }

    /**
     * Without fine-location permission, it asks for it, showing an explanation dialog first when
     * Android says one is due. That dialog can only be closed with its OK button, which sends the
     * request. With permission already granted, it goes on to the GPS check.
     */
    private void enableLocationComponent() {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.alert_permission_location_title))
                        .setMessage(getString(R.string.alert_permission_location_description))
                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS))
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS);
            }
        } else {
            checkGPSProviderEnable();
        }
    }

    /**
     * If the GPS provider is off, the system settings check is run, and it can prompt the user. If
     * it is on, the location component is activated at once.
     */
    private void checkGPSProviderEnable(){
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            dialogActivateLocation();
        } else {
            initLocationComponent();
        }
    }

    /**
     * Activates the map's location puck on the loaded style. Since the default engine is disabled,
     * positions come only from this fragment's own engine, through the callback's
     * forceLocationUpdate.
     */
    @SuppressLint("MissingPermission")
    public void initLocationComponent() {

        locationComponent = mapbox.getLocationComponent();
        // Accuracy circle made invisible through a transparent colour and zero alpha.
        LocationComponentOptions customLocationComponentOptions = LocationComponentOptions.builder(ctx)
                .accuracyColor(R.color.transparent)
                .accuracyAlpha(0f)
                .build();

        if(mapbox != null){
            // requireNonNull fails if the style has not loaded, so callers must run after
            // loadMap's style callback.
            LocationComponentActivationOptions locationComponentActivationOptions = LocationComponentActivationOptions.builder(ctx, Objects.requireNonNull(mapbox.getStyle()))
                    .useDefaultLocationEngine(false)
                    .locationComponentOptions(customLocationComponentOptions)
                    .build();
            locationComponent.activateLocationComponent(locationComponentActivationOptions);
        }

        // The puck is shown only when both fine and coarse permission are granted.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationComponent.setLocationComponentEnabled(true);
        }

        locationComponent.setRenderMode(RenderMode.COMPASS);
        initLocationEngine();
    }

    /**
     * Replaces the location engine. Requests high-accuracy updates at the configured interval,
     * only after moving at least 3 metres, delivered on the main looper, plus a one-off last-known
     * location.
     */
    @SuppressLint("MissingPermission")
    private void initLocationEngine() {
        // Unregisters the shared callback from the old engine before it is replaced, so onResume
        // does not leave duplicate registrations behind.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        locationEngine = LocationEngineProvider.getBestLocationEngine(ctx);
        LocationEngineRequest request = new LocationEngineRequest.Builder(Constants.DEFAULT_INTERVAL_IN_MILLISECONDS)
                .setDisplacement(3.0f)
                .setPriority( LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(Constants.DEFAULT_MAX_WAIT_TIME)
                .build();
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationEngine.requestLocationUpdates(request, callback, Looper.getMainLooper());
            // Delivers a cached position at once, so the first-fix camera move need not wait for
            // the first interval.
            locationEngine.getLastLocation(callback);
        }
    }

    /**
     * Debounced POI reload, posted 750 ms after a camera idle. It runs only if at least 250 ms
     * have passed since that idle and more than 800 ms since the last move start or click. For
     * example, idle at t=0 and run at t=750 passes the first test, because 750 > 0 + 750 - 500.
     */
    private final Runnable runnableCameraMove = new Runnable() {
        public void run() {
            if ((System.currentTimeMillis() > (last_camera_move + delay) - 500) && SystemClock.elapsedRealtime() - mLastClickTime > 800) {

                // The first reload always runs. After that, fewer than 200 drawn features means an
                // incremental load over padded bounds, and 200 or more means a full reset to the
                // exact view, which keeps the collection from growing without limit.
                if(loadPoisInit){
                    updateGeoJsonWithNewParameters();
                } else {
                    if(featureCollection != null && featureCollection.features() != null){
                        if(featureCollection.features().size() < 200){
                            updateGeoJsonWithNewParameters();
                        } else {
                            resetPoisMap();
                        }
                    }
                }
            }
        }
    };

    // MAPBOX METHODS
    private static class AddItemRouteMapLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        /**
         * A static class holding a weak reference, so the location engine's hold on the callback
         * does not keep a destroyed fragment alive. Each callback checks the reference before
         * touching the fragment.
         */
        private final WeakReference<AddItemRouteMapFragment> fragmentWeakReference;

        AddItemRouteMapLocationCallback(AddItemRouteMapFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        /**
         * Acts only while the GPS provider is on. It forwards the fix to the puck and, on the
         * first fix, flies to the user at zoom 15 over 4000 ms, unless the route has points that
         * loadMap already framed.
         */
        @Override
        public void onSuccess(LocationEngineResult result) {
            AddItemRouteMapFragment fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }
            LocationManager locationManager = (LocationManager) fragment.ctx.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                Location lastLocation = result.getLastLocation();

                if (fragment.mapbox != null && result.getLastLocation() != null) {
                    // Needed because the location component was activated without its default
                    // engine.
                    fragment.mapbox.getLocationComponent().forceLocationUpdate(result.getLastLocation());

                    if (fragment.featureCollection != null) {
                        fragment.antLocation = result.getLastLocation();
                    }

                    // Clears zoomInit on the first fix, even when the route framing skips the
                    // move.
                    if (fragment.zoomInit && lastLocation != null) {
                        fragment.zoomInit = false;
                        if(fragment.numPoisRoute == 0){
                            CameraPosition position = new CameraPosition.Builder()
                                    .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
                                    .zoom(15)
                                    .build();
                            fragment.mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position), 4000);
                        }
                    }
                }
            }
        }

        /**
         * Shows the engine's error message briefly.
         */
        @Override
        public void onFailure(@NonNull Exception exception) {
            AddItemRouteMapFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                Toast.makeText(fragment.ctx, exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Carga los pois del área visible del mapa
    private void loadPois(Double latNorth, Double latSouth, Double lngEast, Double lngWest, Double zoom, Boolean filterVisited, Boolean filterSaved, Boolean filterLocked, boolean append) {

        // Request body: the four bounds, the zoom, the three status flags and the selected
        // categories. append tells resetFeatureCollection whether to merge the response into the
        // current features or replace them.
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("latNorth", latNorth);
            jsonBody.put("latSouth", latSouth);
            jsonBody.put("lngEast", lngEast);
            jsonBody.put("lngWest", lngWest);
            jsonBody.put("zoom", zoom);
            jsonBody.put("filterVisited", filterVisited);
            jsonBody.put("filterSaved", filterSaved);
            jsonBody.put("filterLocked", filterLocked);

            JSONArray jsonArray= new JSONArray();
            // Empty when no category chip is selected, and the empty array is still sent.
            for (FilterMap filterMap :listFilterMapQUERY) {
                jsonArray.put(filterMap.getNameDB());
            }

            jsonBody.put("categories", jsonArray);

            VolleyMultipartRequest jsonObjectRequestPetitionFeatureCollection = new VolleyMultipartRequest(Request.Method.POST, URL_GET_MAP_POIS, jsonBody, response -> {
                try {
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    int rc = jsonObject.getInt("rc");
                    // rc 100 stores the data object as the new geojson. It is applied only once
                    // loadMap has created the source, because resetFeatureCollection publishes
                    // into it.
                    switch (rc) {
                        case 100:
                            JSONObject returnedObject = jsonObject.getJSONObject("data");
                            geojson = new JSONObject(returnedObject.toString());
                            if (source != null) {
                                resetFeatureCollection(append);
                                if (featureCollection != null) {
                                    if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {
                                        if (firstLoad) {
                                            firstLoad = false;
                                        }
                                    }
                                }
                            }
                            break;
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // The loading animation is closed after any parsed response, after a parse
                    // error and after a network error.
                    animateLottieFinal();
                } catch (JSONException e) {
                    e.printStackTrace();
                    animateLottieFinal();
                }
            }, volleyError -> {
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                animateLottieFinal();
            });

            // Shown before queueing, so the animation is visible for the whole request.
            animateLottieStart();
            // Add the requests to the RequestQueue.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequestPetitionFeatureCollection);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the route's points as a GeoJSON feature collection and then calls loadMap for every
     * parsed response, success or not. The first and last coordinates are kept for camera framing.
     */
    private void getRouteGeoJson() {

        try {

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("idRoute", idRoute);

            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, URL_GET_ROUTE_GEOJSON, jsonBody, response -> {
                try {
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    int rc = jsonObject.getInt("rc");
                    switch (rc) {
                        case 100:
                            JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                            geojsonSelected = jsonObjectData.getJSONObject("featureCollection");

                            JSONArray array = geojsonSelected.getJSONArray("features");
                            // With an empty features array, getJSONObject(0) throws. The catch
                            // below resets numPoisRoute to 0 and still loads the map.
                            numPoisRoute = array.length();

                            JSONObject jsonPrimario = array.getJSONObject(0);
                            JSONObject primario = jsonPrimario.getJSONObject("geometry");
                            JSONArray pointOne = primario.getJSONArray("coordinates");
                            // Coordinates are [longitude, latitude], so index 1 is the latitude
                            // argument of LatLng.
                            locationOne = new LatLng(pointOne.getDouble(1), pointOne.getDouble(0));

                            JSONObject jsonLast = array.getJSONObject(array.length() - 1);
                            JSONObject last = jsonLast.getJSONObject("geometry");
                            JSONArray pointTwo = last.getJSONArray("coordinates");
                            locationTwo = new LatLng(pointTwo.getDouble(1), pointTwo.getDouble(0));

                            break;
                        case 101:
                            Toast.makeText(ctx, getString(R.string.error_loading_route_map), Toast.LENGTH_SHORT).show();
                            break;
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;

                    }
                    // Runs for rc 100, 101 and 500 alike, so the style loads even when the route
                    // could not be read.
                    loadMap();
                } catch (JSONException e) {
                    e.printStackTrace();
                    numPoisRoute = 0;
                    loadMap();
                }
            }, volleyError -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the UTF-8 URL-encoded text and the user's last known position to the search endpoint,
     * and shows the parsed places in the results panel, unless the user has already picked a
     * result.
     */
    private void searchPois(String valor){

        try {

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("text", URLEncoder.encode(valor, "UTF-8"));

            // Falls back to 0, 0 when no position is known yet.
            if(locationComponent != null && locationComponent.getLastKnownLocation() != null){
                jsonBody.put("latitude", locationComponent.getLastKnownLocation().getLatitude());
                jsonBody.put("longitude", locationComponent.getLastKnownLocation().getLongitude());
            } else {
                jsonBody.put("latitude", 0);
                jsonBody.put("longitude", 0);
            }

            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, URL_SEARCH_POIS, jsonBody, response -> {
                try {
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    int rc = jsonObject.getInt("rc");
                    switch (rc) {
                        case 100:
                            String place_name;
                            String place_description;
                            String title;
                            String description;
                            String longitude;
                            String latitude;
                            String type_search;
                            String category_filter;
                            JSONObject feature;
                            // A new list each time, so the adapter gets a fresh reference through
                            // setArrayListResults.
                            listPlacesSearch = new ArrayList<>();

                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonPOI = jsonArray.getJSONObject(i);
                                type_search = jsonPOI.getString("type");
                                feature = new JSONObject();
                                // POI results bring their own GeoJSON feature, used later to add
                                // and select the marker. Place-like results use the name as the
                                // title and the country as the description. Unknown types are
                                // skipped.
                                switch (type_search) {
                                    case "POI":
                                        place_name = jsonPOI.getString("id");
                                        title = URLDecoder.decode(jsonPOI.getString("name"), "UTF-8");
                                        description = URLDecoder.decode(jsonPOI.getString("description"), "UTF-8");
                                        longitude = jsonPOI.getString("longitude");
                                        latitude = jsonPOI.getString("latitude");
                                        category_filter = jsonPOI.getString("category");
                                        feature = jsonPOI.getJSONObject("feature");
                                        break;
                                    case "city":
                                    case "country":
                                    case "region":
                                    case "district":
                                    case "locality":
                                    case "neighborhood":
                                    case "place":
                                        // el id es obligatorio aunque no se use
                                        jsonPOI.getString("id");
                                        place_name = URLDecoder.decode(jsonPOI.getString("name"), "UTF-8");
                                        place_description = jsonPOI.getString("country");
                                        title = place_name;
                                        description = place_description;
                                        latitude = jsonPOI.getString("latitude");
                                        longitude = jsonPOI.getString("longitude");
                                        category_filter = null;
                                        break;
                                    // continue moves to the next result, so these null values
                                    // never reach the PlacesSearch constructor.
                                    default:
                                        place_name = "";
                                        title = null;
                                        description = null;
                                        longitude = null;
                                        latitude = null;
                                        category_filter = null;
                                        continue;
                                }

                                // Latitude and longitude arrive as strings and are parsed here.
                                // For place results the feature stays an empty JSON object.
                                PlacesSearch placesSearch = new PlacesSearch(place_name, title, description, Double.parseDouble(latitude), Double.parseDouble(longitude), type_search, category_filter, feature.toString());
                                listPlacesSearch.add(placesSearch);
                            }

                            // When a result was picked while this request ran, the parsed list is
                            // kept but nothing is shown.
                            if (!cancelRequest) {
                                if (listPlacesSearch.size() > 0) {
                                    if (recyclerViewSearchMap.getVisibility() == View.GONE) {
                                        recyclerViewSearchMap.setVisibility(View.VISIBLE);
                                    }
                                    if (textViewEmptyResults.getVisibility() == View.VISIBLE) {
                                        textViewEmptyResults.setVisibility(View.GONE);
                                    }
                                    if (layoutSearchMap.getVisibility() == View.GONE) {
                                        layoutSearchMap.scheduleLayoutAnimation();
                                        layoutSearchMap.setVisibility(View.VISIBLE);
                                    }


                                    // The adapter is created on the first non-empty response and
                                    // reused afterwards.
                                    if (adapterSearchMap != null) {
                                        adapterSearchMap.setArrayListResults(listPlacesSearch);
                                        adapterSearchMap.notifyDataSetChanged();
                                    } else {
                                        adapterSearchMap = new AdapterSearchMap();
                                        recyclerViewSearchMap.setLayoutManager(new LinearLayoutManager(ctx));
                                        adapterSearchMap.setArrayListResults(listPlacesSearch);
                                        recyclerViewSearchMap.setAdapter(adapterSearchMap);
                                    }

                                } else {
                                    if (layoutSearchMap.getVisibility() == View.GONE) {
                                        layoutSearchMap.setVisibility(View.VISIBLE);
                                    }

                                    recyclerViewSearchMap.setVisibility(View.GONE);
                                    textViewEmptyResults.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // rc 101 shows the empty-results text and rebinds the adapter to the
                        // previous list.
                        case 101:
                            if (!cancelRequest) {
                                if (adapterSearchMap != null) {
                                    adapterSearchMap.setArrayListResults(listPlacesSearch);
                                    adapterSearchMap.notifyDataSetChanged();
                                }

                                if (layoutSearchMap.getVisibility() == View.GONE) {
                                    layoutSearchMap.setVisibility(View.VISIBLE);
                                }

                                recyclerViewSearchMap.setVisibility(View.GONE);
                                textViewEmptyResults.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // Hides the filter chips while results are on screen. Losing focus or clearing
                    // the text brings them back.
                    if (!cancelRequest) {
                        if (recyclerViewFilters.getVisibility() == View.VISIBLE) {
                            recyclerViewFilters.setVisibility(View.GONE);
                        }
                    }
                    progressLoadingSearch.setVisibility(View.GONE);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }, volleyError -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs delay (750 ms) after a keystroke or IME search. It searches the trimmed text if at
     * least 250 ms have passed since the last edit and the text is not empty, then logs the search
     * term.
     */
    private final Runnable inputFinishChecker = new Runnable() {
        public void run() {
            if (((System.currentTimeMillis() > (last_text_edit + delay) - 500)) && !searchText.isEmpty()) {
                searchPois(searchText.trim());
                Tools.logFirebaseEvent(ctx, new String[]{"type", "search"}, new String[]{"filter text map", searchText.trim()}, "select_action");
            }
        }
    };

    /**
     * Rebuilds the carousel from the drawn POIs plus route points that are not among them, then
     * keeps the items inside the visible bounds. The selected feature is kept wherever it is. The
     * adapter is set up or refreshed only when the result is non-empty.
     */
    private void getListPoisMapLoaded(){
        listPoisMapLoaded = new ArrayList<>();

        if (featureCollection != null && featureCollection.features() != null){
            for (Feature feature : featureCollection.features()) {
                try {
                    String id = feature.getStringProperty("id");
                    String image = feature.getStringProperty("image");
                    String title = URLDecoder.decode(feature.getStringProperty("title"), "UTF-8");
                    String rating = feature.getStringProperty("avg_rating");
                    String reviews = feature.getStringProperty("total_ratings");
                    String category = feature.getStringProperty("poi_category");
                    String type = feature.getStringProperty("type");

                    String[] fullType = type.split("-");
                    String nameIconMap = "ic_map_" + feature.getStringProperty("name_icon_map") + "_" + fullType[0];

                    if (feature.geometry() != null) {

                        JSONObject json = new JSONObject(feature.geometry().toJson());
                        JSONArray array = json.getJSONArray("coordinates");
                        double lon = Double.parseDouble(array.get(0).toString());
                        double lat = Double.parseDouble(array.get(1).toString());

                        POIMap poiMap = new POIMap(id, title, image, category, rating, reviews, lat, lon, 0, nameIconMap, type, feature, false);
                        listPoisMapLoaded.add(poiMap);
                    }

                } catch (UnsupportedEncodingException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Route points not already present by id are appended. Removing from a clone while
        // iterating the original avoids a ConcurrentModificationException.
        if (listMapListPoisAdded.size() > 0) {
            ArrayList<Feature> newList = (ArrayList<Feature>) listMapListPoisAdded.clone();

            for (Feature feature : listMapListPoisAdded){
                for (POIMap poiMapItem : listPoisMapLoaded) {
                    if (feature.getStringProperty("id").equals(poiMapItem.getId())) {
                        newList.remove(feature);
                    }
                }
            }

            // These go through convertToPOIMap, which also passes their ids to addPoisRoute.
            listPoisMapLoaded.addAll(convertToPOIMap(FeatureCollection.fromFeatures(newList)));
        }

        // Bounds test on both axes. For example, north 40.2 and south 40.1 keep a point at 40.15
        // when its longitude also lies between west and east.
        LatLngBounds latLngBounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
        ArrayList<POIMap> listPoisMapLoadedFiltered = new ArrayList<>();
        for (POIMap poiMap : listPoisMapLoaded) {
            if (selectedFeature != null && selectedFeature.getStringProperty("id").equals(poiMap.getId())){
                listPoisMapLoadedFiltered.add(poiMap);
            } else if(poiMap.getLatitude() <= latLngBounds.getLatNorth() && poiMap.getLatitude() >= latLngBounds.getLatSouth()) {
                if (poiMap.getLongitude() <= latLngBounds.getLonEast() && poiMap.getLongitude() >= latLngBounds.getLonWest()) {
                    listPoisMapLoadedFiltered.add(poiMap);
                }
            }
        }

        listPoisMapLoaded = listPoisMapLoadedFiltered;

        if(!listPoisMapLoaded.isEmpty()){
            setRecyclerViewPoisMap();
        }
    }

    // Refresca el mapa con la nueva posición
    private void updateGeoJsonWithNewParameters() {
        // Requests POIs for the current view padded by 0.005 degrees on each side. When the view
        // overlaps the previous request's bounds, the response is merged; otherwise it replaces
        // the drawn set.
        LatLngBounds latLngBounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
        // Zoom rounded to one decimal: 14.37 times 10 is 143.7, which rounds to 144 and gives
        // 14.4.
        double currentZoom = Math.round(mapbox.getCameraPosition().zoom * 10.0) / 10.0;
        boolean intersect = false;

        // Overlap is tested against the previous unpadded view. The first request, with boundsOld
        // null, replaces.
        if (boundsOld != null) {
            LatLngBounds intersectBounds = boundsOld.intersect(latLngBounds);
            if(intersectBounds != null){
                intersect = true;
            }
        }

        boundsOld = latLngBounds;
        // boundsOld keeps the unpadded view. The padding goes only into the request, so north
        // 40.100 is sent as 40.105.
        loadPois(boundsOld.getLatNorth()+0.005, boundsOld.getLatSouth()-0.005, boundsOld.getLonEast()+0.005, boundsOld.getLonWest()-0.005, currentZoom, filterVisited, filterSaved, filterLocked, intersect);

    }

    /**
     * Full reload of exactly the visible view with append false, so only the returned features
     * stay. runnableCameraMove uses it once 200 or more features are drawn.
     */
    public void resetPoisMap(){
        LatLngBounds latLngBounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
        double currentZoom = Math.round(mapbox.getCameraPosition().zoom * 10.0) / 10.0;
        boundsOld = latLngBounds;
        loadPois(boundsOld.getLatNorth(), boundsOld.getLatSouth(), boundsOld.getLonEast(), boundsOld.getLonWest(), currentZoom, filterVisited, filterSaved, filterLocked, false);
    }

    /**
     * Applies geojson to featureCollection, then publishes it, registers the click listener on the
     * first load and rebuilds the carousel. Nothing happens while geojson is null.
     */
    private void resetFeatureCollection(boolean append) {

        ArrayList<Feature> equalsFeatures = new ArrayList<>();

        if(geojson != null){
            if(featureCollection != null){

                if(featureCollection.features() != null){
                    if(!append){

                        // On replace, the drawn Feature of the selected POI is carried over into
                        // the new collection in place of its fresh copy, so its selected and
                        // symbol_sort_key properties survive the reload.
                        Feature featureSelected = null;
                        for (Feature feature : featureCollection.features()) {
                            if (feature.getStringProperty("id").equals(idPoiSelected)) {
                                featureSelected = feature;
                                break;
                            }
                        }

                        featureCollection = FeatureCollection.fromJson(String.valueOf(geojson));

                        if(featureSelected != null){
                            if(featureCollection.features() != null){
                                for (Feature feature : featureCollection.features()) {
                                    if (feature.getStringProperty("id").equals(idPoiSelected)) {
                                        // Breaking right after the removal avoids a
                                        // ConcurrentModificationException from the iterator.
                                        featureCollection.features().remove(feature);
                                        break;
                                    }
                                }
                                featureCollection.features().add(featureSelected);
                            }
                        }
                    } else {
                        // On merge, new features whose id is already drawn are dropped and the
                        // rest are appended, keeping the old objects. For example, old A, B and
                        // new B, C give A, B, C with the old B.
                        FeatureCollection newFeatureCollection = FeatureCollection.fromJson(String.valueOf(geojson));
                        ArrayList<Feature> newFeatureList = (ArrayList<Feature>) newFeatureCollection.features();

                        if (newFeatureList != null) {
                            for (Feature newFeature : newFeatureList) {
                                for (Feature oldFeature : featureCollection.features()) {
                                    if (oldFeature.getStringProperty("id").equals(newFeature.getStringProperty("id"))) {
                                        equalsFeatures.add(newFeature);
                                        break;
                                    }
                                }
                            }

                            newFeatureList.removeAll(equalsFeatures);
                            featureCollection.features().addAll(newFeatureList);
                        }
                    }
                }
            } else {
                // With no collection yet, the response is used as it stands.
                featureCollection = FeatureCollection.fromJson(String.valueOf(geojson));
            }

            source.setGeoJson(featureCollection);

            // The map click listener is registered here, once, after the first POIs are on the
            // map.
            if(loadPoisInit){
                listenerMapClick();
                loadPoisInit = false;
            }

            getListPoisMapLoaded();
        }
    }

    // Compruebo que la ubicación esté activada
    private void dialogActivateLocation() {
        // Asks the location settings service whether high-accuracy location is available. If it
        // is, the component is activated. If the failure can be resolved, the system dialog is
        // launched through resultHandlerGPS.
        LocationRequest locationRequest;
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(ctx);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(locationSettingsResponse -> {
            if (locationSettingsResponse.getLocationSettingsStates() != null) {
                if (locationSettingsResponse.getLocationSettingsStates().isLocationPresent()) {
                    initLocationComponent();
                }
            }
        });
        task.addOnFailureListener(e -> {
            if (e instanceof ResolvableApiException) {
                IntentSenderRequest intentSenderRequest;
                intentSenderRequest = new IntentSenderRequest.Builder(((ResolvableApiException) e).getResolution()).build();
                resultHandlerGPS.launch(intentSenderRequest);
            }
        });
    }

    /**
     * Registered as a field initialiser so it exists before the fragment is created, which the
     * Activity Result API needs. OK activates location and allows engine restarts. Cancel shows a
     * hint, blocks restarts in onResume and loads the POIs for the current view.
     */
    private final ActivityResultLauncher<IntentSenderRequest> resultHandlerGPS = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
        switch (result.getResultCode()) {
            case Activity.RESULT_OK:
                initLocationComponent();
                avoidRequestLocationUpdate = false;
                break;
            case Activity.RESULT_CANCELED:
                Toast.makeText(ctx, R.string.activate_ubication, Toast.LENGTH_SHORT).show();
                avoidRequestLocationUpdate = true;
                setUpCancelUbication();
                break;
        }
    });

    // En caso que no active ubicación se pone el botón de ubicación en negro.
    private void setUpCancelUbication() {
        // Black button to show that location is off, and an explicit POI load for the current
        // view.
        floatingUbication.setColorFilter(ContextCompat.getColor(ctx, R.color.black));
        updateGeoJsonWithNewParameters();
    }

    // Actualizamos la lista de los puntos que se muestran por abajo
    public void updateAdapterLayoutPois() {
        // Public hook that rebinds the carousel cards so their add buttons reflect the parent's
        // current point list.
        if (recyclerViewPoisMap != null && recyclerViewPoisMap.getAdapter() != null) {
            recyclerViewPoisMap.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Removes the first route feature with this id and republishes the layer. The break stops
     * iteration right after the removal, so the loop does not hit a
     * ConcurrentModificationException.
     */
    public void removeSymbolLayerAdded(String idPoi) {
        for (Feature feature : listMapListPoisAdded) {
            if(feature.getStringProperty("id").equals(idPoi)) {
                listMapListPoisAdded.remove(feature);
                break;
            }
        }
        // Before loadMap creates the source it is still null. The list is changed either way.
        if(sourceAddPoi != null) {
            sourceAddPoi.setGeoJson(FeatureCollection.fromFeatures(listMapListPoisAdded));
        }
    }

    /**
     * Adds a feature to the route layer's list and republishes it when the source exists.
     */
    public void addSymbolLayerAdded(Feature feature) {
        listMapListPoisAdded.add(feature);
        if(sourceAddPoi != null){
            sourceAddPoi.setGeoJson(FeatureCollection.fromFeatures(listMapListPoisAdded));
        }
    }

    /**
     * Carousel adapter over listPoisMapLoaded. Each card shows a POI and toggles its membership in
     * the parent's route. The button's look is worked out again on each bind and after each
     * toggle.
     */
    private class POIMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_details_map_poi_add_route, parent, false);
            return new ViewHolderItem(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

            final ViewHolderItem viewHolderItem = (ViewHolderItem) holder;

            // Item data is read by getAbsoluteAdapterPosition rather than the position argument.
            viewHolderItem.textViewNamePoi.setText(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getTitle());
            viewHolderItem.categoriaPoi.setText(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getCategory());

            // GLIDE
            Glide.with(ctx)
                    .load(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getImage())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .error(R.drawable.default_image)
                    .into(viewHolderItem.imageViewImagePoi);

            // A rating string of 0 hides the bar. The rating is parsed as a float, so a
            // non-numeric rating would throw here.
            if(Float.parseFloat(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getRating()) == 0){
                viewHolderItem.ratingBarPoi.setVisibility(View.GONE);
            }else {
                viewHolderItem.ratingBarPoi.setVisibility(View.VISIBLE);
                viewHolderItem.ratingBarPoi.setRating(Float.parseFloat(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getRating()));
            }

            // get icon
            viewHolderItem.imageViewIconPoiCategory.setImageDrawable(Tools.getDrawableByName(ctx, listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getNameIconMap()));

            // The add button shows checked or unchecked depending on whether the parent already
            // holds this POI id.
            if(parentActivity.checkIfPoiExists(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getId())){
                viewHolderItem.imageViewButtonAddPoi.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_add_poi_list_checked));
                viewHolderItem.textViewTextButtonAddPoi.setText(getString(R.string.point_added));
                viewHolderItem.textViewTextButtonAddPoi.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                viewHolderItem.buttonAddPoiToList.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_color_complementary));
            } else {
                viewHolderItem.imageViewButtonAddPoi.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_add_poi_list_unchecked));
                viewHolderItem.textViewTextButtonAddPoi.setText(getString(R.string.add_point));
                viewHolderItem.textViewTextButtonAddPoi.setTextColor(ContextCompat.getColor(ctx, R.color.colorComplementary));
                viewHolderItem.buttonAddPoiToList.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_button_add_poi));
            }

            // Ignores taps within 500 ms of the last one. The same timestamp also delays
            // runnableCameraMove.
            viewHolderItem.layoutPoi.setOnClickListener(v -> {

                // anti doble click
                if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Whether the POI is already in the route is passed to checkIfHasSpace. When the
                // parent allows it, an existing point is removed and a new one is added, and the
                // card's button is restyled in place. Otherwise a not-enough-space message is
                // shown.
                if(parentActivity.checkIfHasSpace(parentActivity.checkIfPoiExists(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getId()))){
                    if(parentActivity.checkIfPoiExists(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getId())){
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"delete item from map"}, "select_action");
                        parentActivity.removePoiFromArrayList(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()));

                        ViewHolderItem viewHolderItem1 = (ViewHolderItem) holder;
                        viewHolderItem1.imageViewButtonAddPoi.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_add_poi_list_unchecked));
                        viewHolderItem1.textViewTextButtonAddPoi.setText(getString(R.string.add_point));
                        viewHolderItem1.textViewTextButtonAddPoi.setTextColor(ContextCompat.getColor(ctx, R.color.colorComplementary));
                        viewHolderItem1.buttonAddPoiToList.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_button_add_poi));
                    } else {

                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"add item from map"}, "select_action");
                        parentActivity.addPoiToArrayList(listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()), listPoisMapLoaded.get(holder.getAbsoluteAdapterPosition()).getFeature());

                        ViewHolderItem viewHolderItem1 = (ViewHolderItem) holder;
                        viewHolderItem1.imageViewButtonAddPoi.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_add_poi_list_checked));
                        viewHolderItem1.textViewTextButtonAddPoi.setText(getString(R.string.point_added));
                        viewHolderItem1.textViewTextButtonAddPoi.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                        viewHolderItem1.buttonAddPoiToList.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_color_complementary));
                    }
                } else {
                    Toast.makeText(ctx, getString(R.string.not_enough_space), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return listPoisMapLoaded.size();
        }

        /**
         * Caches the card's views.
         */
        public class ViewHolderItem extends RecyclerView.ViewHolder {

            private final LinearLayout buttonAddPoiToList;
            private final LinearLayout layoutPoi;
            private final ImageView imageViewImagePoi, imageViewButtonAddPoi;
            private final TextView textViewNamePoi, categoriaPoi, textViewTextButtonAddPoi;
            private final RatingBar ratingBarPoi;
            private final CircularImageView imageViewIconPoiCategory;

            public ViewHolderItem(View itemView) {
                super(itemView);
                layoutPoi = itemView.findViewById(R.id.layoutPoi);
                textViewNamePoi = itemView.findViewById(R.id.namePoi);
                categoriaPoi = itemView.findViewById(R.id.categoriaPoi);
                imageViewImagePoi = itemView.findViewById(R.id.imagePoi);
                ratingBarPoi = itemView.findViewById(R.id.ratingBarValoracionTotal);
                imageViewIconPoiCategory = itemView.findViewById(R.id.imageViewIconPoiCategory);
                buttonAddPoiToList = itemView.findViewById(R.id.buttonAddPoiToList);
                imageViewButtonAddPoi = itemView.findViewById(R.id.imageViewButtonAddPoi);
                textViewTextButtonAddPoi = itemView.findViewById(R.id.textViewTextButtonAddPoi);
            }
        }
    }

    /**
     * Results panel adapter. A tap moves the camera to the place and, for POI results, adds the
     * marker if needed and selects it.
     */
    private class AdapterSearchMap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Replaced through setArrayListResults before notifyDataSetChanged.
         */
        private ArrayList<PlacesSearch> listResults = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_places_search_map, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

            final ViewHolder viewHolder = (ViewHolder) holder;

            viewHolder.textViewtitle.setText(listResults.get(holder.getAbsoluteAdapterPosition()).getTitle());
            viewHolder.textViewDescription.setText(listResults.get(holder.getAbsoluteAdapterPosition()).getDescription());


            // POI results get their category's filter icon, and other types get the generic place
            // icon. A category outside the nine cases keeps whatever icon the recycled view had.
            if (listResults.get(holder.getAbsoluteAdapterPosition()).getTypeSearch().equals("POI")){
                switch (listResults.get(holder.getAbsoluteAdapterPosition()).getCategory()) {
                    case "cultural":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_cultural));
                        break;
                    case "historical":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_historical));
                        break;
                    case "monument":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_monument));
                        break;
                    case "park":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_park));
                        break;
                    case "attraction":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_attraction));
                        break;
                    case "administrative":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_administrative));
                        break;
                    case "fountain":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_fountain));
                        break;
                    case "religious":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_religious));
                        break;
                    case "bridge":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_bridge));
                        break;
                }
            } else {
                viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_poi_search_map));
            }

            // All result icons are tinted black.
            viewHolder.imageViewTypePlace.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.black)));

            // Ignores taps within delayClick ms. A tap also sets cancelRequest and cancels the
            // pending search, so no later response reopens the panel.
            viewHolder.itemSearchPlaces.setOnClickListener(v -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                cancelRequest = true;
                handler.removeCallbacks(inputFinishChecker);
                progressLoadingSearch.setVisibility(View.GONE);

                // Default zoom 12 applies to place and city, and also to the district, locality
                // and neighborhood types, which have no case below and do not deselect.
                double zoom = 12;
                if (listResults.get(holder.getAbsoluteAdapterPosition()).getTypeSearch() != null) {
                    switch (listResults.get(holder.getAbsoluteAdapterPosition()).getTypeSearch()) {
                        case "POI":
                            // Rebuilds the POI's GeoJSON feature from the JSON string kept in the
                            // result.
                            Feature featurePOI = Feature.fromJson(Objects.requireNonNull(listResults.get(holder.getAbsoluteAdapterPosition()).getFeature()));
                            if (featureCollection == null) {
                                featureCollection = FeatureCollection.fromFeatures(new ArrayList<Feature>());
                            }
                            boolean alreadyLoaded = false;

                            if (featureCollection.features() != null) {
                                for (Feature feature : featureCollection.features()) {
                                    if (feature.getStringProperty("id").equals(featurePOI.getStringProperty("id"))) {
                                        alreadyLoaded = true;
                                        break;
                                    }
                                }
                            }

                            // A POI not yet drawn is added to the carousel list and to
                            // featureCollection, and the source is republished, so selectPoi finds
                            // it.
                            if (!alreadyLoaded) {
                                try {
                                    String id = featurePOI.getStringProperty("id");
                                    String image = featurePOI.getStringProperty("image");
                                    String title = URLDecoder.decode(featurePOI.getStringProperty("title"), "UTF-8");
                                    String rating = featurePOI.getStringProperty("avg_rating");
                                    String reviews = featurePOI.getStringProperty("total_ratings");
                                    String category = featurePOI.getStringProperty("poi_category");
                                    String type = featurePOI.getStringProperty("type");

                                    String[] fullType = type.split("-");
                                    String nameIconMap = "ic_map_" + featurePOI.getStringProperty("name_icon_map") + "_" + fullType[0];

                                    if (featurePOI.geometry() != null) {

                                        JSONObject json = new JSONObject(featurePOI.geometry().toJson());
                                        JSONArray array = json.getJSONArray("coordinates");
                                        double lon = Double.parseDouble(array.get(0).toString());
                                        double lat = Double.parseDouble(array.get(1).toString());

                                        POIMap poiMap = new POIMap(id, title, image, category, rating, reviews, lat, lon, 0, nameIconMap, type, featurePOI, false);
                                        listPoisMapLoaded.add(poiMap);
                                        featureCollection.features().add(featurePOI);
                                        source.setGeoJson(featureCollection);
                                    }

                                } catch (UnsupportedEncodingException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Selects the POI unless the result's feature already carries selected
                            // true.
                            if(featurePOI.getBooleanProperty("selected") == null || !featurePOI.getBooleanProperty("selected")) {
                                selectPoi(featurePOI);
                            }

                            // Refreshes or creates the carousel so the newly added item appears.
                            setRecyclerViewPoisMap();

                            // Animamos la entrada del RecyclerView
                            if (recyclerViewPoisMap.getVisibility() != View.VISIBLE ) {
                                YoYo.with(Techniques.SlideInUp)
                                        .duration(250)
                                        .interpolate(new AccelerateDecelerateInterpolator())
                                        .withListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                recyclerViewPoisMap.setVisibility(View.VISIBLE);                                            }
                                        })
                                        .playOn(recyclerViewPoisMap);
                            }
                            // Close zoom for a single POI. place and city use 12, country 5 and
                            // region 8, and those types clear the current selection.
                            zoom = 17.75;
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter text map click poi"}, "select_action", listResults.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                            break;

                        case "place":
                        case "city":
                            zoom = 12;
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter text map click city"}, "select_action", listResults.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_CITY);
                            deselectPoi();
                            break;

                        case "country":
                            zoom = 5;
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter text map click county"}, "select_action", listResults.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_COUNTRY);
                            deselectPoi();
                            break;

                        case "region":
                            zoom = 8;
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter text map click county"}, "select_action", listResults.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_COUNTRY);
                            deselectPoi();
                            break;
                    }
                }

                // Flies to the result's coordinates at the chosen zoom over 2000 ms.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(listResults.get(holder.getAbsoluteAdapterPosition()).getLatitude(), listResults.get(holder.getAbsoluteAdapterPosition()).getLongitude()))
                        .zoom(zoom)
                        .build();

                // Animamos el mapa a la posicion
                mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000);

                // The watcher is detached while the box is filled with the chosen title, so this
                // change does not trigger a new search.
                editTextSearchMapa.removeTextChangedListener(textWatcher);
                editTextSearchMapa.setText(listResults.get(holder.getAbsoluteAdapterPosition()).getTitle());
                editTextSearchMapa.addTextChangedListener(textWatcher);
                layoutSearchMap.setVisibility(View.GONE);

                editTextSearchMapa.clearFocus();
                Tools.hideKeyboardFrom(ctx, editTextSearchMapa);

            });
        }

        @Override
        public int getItemCount() {
            return listResults.size();
        }

        public void setArrayListResults(ArrayList<PlacesSearch> listResults) {
            this.listResults = listResults;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView textViewtitle, textViewDescription;
            private final ConstraintLayout itemSearchPlaces;
            private final ImageView imageViewTypePlace;

            public ViewHolder(View itemView) {
                super(itemView);

                textViewtitle = itemView.findViewById(R.id.textViewTitle);
                textViewDescription = itemView.findViewById(R.id.textViewDescription);
                itemSearchPlaces = itemView.findViewById(R.id.itemSearchPlaces);
                imageViewTypePlace = itemView.findViewById(R.id.imageViewTypePlace);
            }
        }
    }

    // ADAPTER FILTERS
    private class FilterMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Chip adapter over listFilter. Status chips (typeFilter 0) have per-chip colours: locked
         * grey, saved black, visited primary. Category chips use the primary colour. A tap toggles
         * the chip, updates the request filters and reloads the POIs.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_filter_map, parent, false);
            return new FilterMapAdapter.ViewHolderItem(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

            final FilterMapAdapter.ViewHolderItem viewHolderItem = (FilterMapAdapter.ViewHolderItem) holder;

            // Data is read by getBindingAdapterPosition.
            viewHolderItem.textViewTitle.setText(listFilter.get(holder.getBindingAdapterPosition()).getNameDislay());

            // SET ICON
            int resId = ctx.getResources().getIdentifier("ic_map_filter_" + listFilter.get(holder.getBindingAdapterPosition()).getNameDB(), "drawable", ctx.getPackageName());
            // Icon resolved by name as ic_map_filter_ plus getNameDB, for example
            // ic_map_filter_park.
            viewHolderItem.imageViewIconFilter.setImageDrawable(ContextCompat.getDrawable(ctx, resId));

            // Status chips: each name gets its own selected colours, and the unselected look is
            // white with black text.
            if (listFilter.get(holder.getBindingAdapterPosition()).getTypeFilter() == 0){
                switch (listFilter.get(holder.getBindingAdapterPosition()).getNameDB()){
                    case "locked":
                        viewHolderItem.layoutFilter.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect));

                        if(listFilter.get(holder.getBindingAdapterPosition()).isSelected()){
                            ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white)));
                            ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                            ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey_filter));
                        } else {
                            ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null);
                            ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black));
                            ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white));
                        }
                        break;
                    case "saved":
                        viewHolderItem.layoutFilter.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect));

                        if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) {
                            ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white)));
                            ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                            ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.black));
                        }  else {
                            ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null);
                            ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black));
                            ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white));
                        }
                        break;
                    case "visited":
                        viewHolderItem.layoutFilter.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect_primary));

                        if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) {
                            ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white)));
                            ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                            ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                        } else {
                            ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null);
                            ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black));
                            ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white));
                        }
                        break;
                }

            } else {
                // Category chips share the primary background and selected colours.
                viewHolderItem.layoutFilter.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect_primary));
                ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setVisibility(View.VISIBLE);

                if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) {
                    ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white)));
                    ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                    ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                }  else {
                    ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null);
                    ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black));
                    ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white));
                }
            }

            viewHolderItem.layoutFilter.setOnClickListener(v -> {

                // A status chip tapped while the saved idUser is 0 opens InitialActivity instead
                // of toggling, so these filters need a logged-in user.
                if(listFilter.get(holder.getBindingAdapterPosition()).getTypeFilter() == 0 && ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getInt("idUser", 0) == 0){
                    Intent intent = new Intent(ctx, InitialActivity.class);
                    intent.putExtra("title", getString(R.string.initial_title_filter_click));
                    startActivity(intent);
                    requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest filter map"}, "select_action");
                } else {
                    // Flips the chip's selected state before the switch below reads it.
                    if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) {
                        listFilter.get(holder.getBindingAdapterPosition()).setSelected(false);
                    } else {
                        listFilter.get(holder.getBindingAdapterPosition()).setSelected(true);
                    }

                    if (listFilter.get(holder.getBindingAdapterPosition()).getTypeFilter() == 0) {
                        switch (listFilter.get(holder.getBindingAdapterPosition()).getNameDB()) {
                            case "locked":
                                if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()){
                                    filterLocked = true;

                                    ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white)));
                                    ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                                    ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey_filter));
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter not identified map"}, "select_action");
                                } else {
                                    filterLocked = false;

                                    ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null);
                                    ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black));
                                    ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white));
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"unselect filter not identified map"}, "select_action");
                                }
                                break;
                            case "saved":
                                if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()){

                                    filterSaved = true;
                                    ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white)));
                                    ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                                    ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.black));
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter saved map"}, "select_action");
                                } else {

                                    filterSaved = false;
                                    ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null);
                                    ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black));
                                    ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white));
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"unselect filter saved map"}, "select_action");
                                }
                                break;
                            case "visited":
                                if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()){

                                    filterVisited = true;
                                    ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white)));
                                    ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                                    ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter identified map"}, "select_action");
                                } else {

                                    filterVisited = false;
                                    ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null);
                                    ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black));
                                    ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white));
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"unselect filter identified map"}, "select_action");

                                }
                                break;
                        }
                    } else {
                        if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()){
                            // The same FilterMap instance is added here and removed below, so the
                            // query list holds the chips currently selected.
                            listFilterMapQUERY.add(listFilter.get(holder.getBindingAdapterPosition()));

                            ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white)));
                            ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                            ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary));
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter " + listFilter.get(holder.getBindingAdapterPosition()).getNameDB() +" map"}, "select_action");

                        } else {
                            listFilterMapQUERY.remove(listFilter.get(holder.getBindingAdapterPosition()));

                            ((FilterMapAdapter.ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null);
                            ((FilterMapAdapter.ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black));
                            ((FilterMapAdapter.ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white));
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"unselect filter " + listFilter.get(holder.getBindingAdapterPosition()).getNameDB() +" map"}, "select_action");
                        }
                    }

                    // Clears the drawn POIs and requests the current view with the new filters.
                    // Because the collection is empty, a merging response ends up holding exactly
                    // the returned features.
                    featureCollection = FeatureCollection.fromFeatures(new ArrayList<Feature>());
                    source.setGeoJson(featureCollection);
                    updateGeoJsonWithNewParameters();
                }
            });
        }

        @Override
        public int getItemCount() {
            return listFilter.size();
        }

        public class ViewHolderItem extends RecyclerView.ViewHolder {

            private final LinearLayout layoutFilter;
            private final ImageView imageViewIconFilter;
            private final TextView textViewTitle;

            public ViewHolderItem(View itemView) {
                super(itemView);

                layoutFilter = itemView.findViewById(R.id.layoutFilter);
                imageViewIconFilter = itemView.findViewById(R.id.imageViewIconFilter);
                textViewTitle = itemView.findViewById(R.id.textViewTitle);
            }
        }
    }


    // METODOS MAPA
    @Override
    public void onStart() {
        // MapView needs each lifecycle call forwarded.
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        // Logs the screen view and marks the screen open. It rebuilds the location engine only if
        // one was created before and the user has not declined turning location on.
        super.onResume();
        Tools.logFirebaseEvent(ctx, new String[]{FirebaseAnalytics.Param.SCREEN_CLASS, FirebaseAnalytics.Param.SCREEN_NAME}, new String[]{getClass().getSimpleName(), "add pois to route"}, FirebaseAnalytics.Event.SCREEN_VIEW);
        Tools.saveAndSetScreenOpen(ctx, this);

        if (locationEngine != null) {
            if (!avoidRequestLocationUpdate) {
                initLocationEngine();
            }
        }

        mapView.onResume();
    }

    @Override
    public void onPause() {
        // Stops location updates while paused. onResume registers them again.
        super.onPause();
        mapView.onPause();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }

        Tools.saveAndSetScreenClose(ctx, this);
    }

    @Override
    public void onStop() {
        // Also removes location updates on stop.
        super.onStop();
        mapView.onStop();

        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Lets MapView save its camera state.
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Cancels the pending POI reload and search and stops location updates before the MapView
        // is destroyed.
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        mapView.onDestroy();

        Tools.saveAndSetScreenClose(ctx, this);
    }

    @Override
    public void onLowMemory() {
        // Lets MapView release memory.
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding or showing the fragment updates the open-screen tracking the same way onPause and
        // onResume do.
        super.onHiddenChanged(hidden);
        if(hidden){
            Tools.saveAndSetScreenClose(ctx, this);
        } else {
            Tools.saveAndSetScreenOpen(ctx, this);
        }
    }
}
