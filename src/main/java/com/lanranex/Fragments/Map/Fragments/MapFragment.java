/*
 * Runs the main map screen, which shows points of interest or routes as Mapbox GeoJSON symbol
 * layers and lets the user pick them from the map, from horizontal card lists, from text search or
 * from search history. When the camera comes to rest, a debounced runnable asks the server for the
 * features inside the padded visible bounds. Each reply either replaces the in-memory feature
 * collection or extends it, is pushed back into its source, and is mirrored into the card list.
 * The current selection is kept in two ways: in selectedFeaturePoi or selectedFeatureRoute, and in
 * "selected" and "symbol_sort_key" properties on every feature, which the layer expressions and
 * size animators read. A separate location engine feeds the location component, the ring around
 * the user and the visit button, which marks nearby POIs as visited both locally and on the
 * server. On the first run a tutorial blocks gestures until it ends.
 */
package com.lanranex.Fragments.Map.Fragments;

import static android.app.Activity.RESULT_OK;
import static com.lanranex.Constants.Constants.DISTANCE_VISITABLE;
import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.match;
import static com.mapbox.mapboxsdk.style.expressions.Expression.step;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.expressions.Expression.switchCase;
import static com.mapbox.mapboxsdk.style.expressions.Expression.zoom;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconPadding;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconTranslate;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineGapWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.symbolSortKey;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.symbolZOrder;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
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
import androidx.cardview.widget.CardView;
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
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanranex.Activities.General.RewardWonActivity;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.Initial.Activities.MainActivity;
import com.lanranex.Activities.Map.Activities.MapListActivity;
import com.lanranex.Activities.Map.Activities.RankingActivity;
import com.lanranex.Activities.Map.Models.MapListItem;
import com.lanranex.Activities.POIDetails.Activities.AddPoiToRouteActivity;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Routes.Activities.CreateRouteActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.MiddleItemFinder;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Map.Models.DiscoverItem;
import com.lanranex.Fragments.Map.Models.FilterMap;
import com.lanranex.Fragments.Map.Models.POIMap;
import com.lanranex.Fragments.Map.Models.PlacesSearch;
import com.lanranex.Fragments.Map.Models.RouteMap;
import com.lanranex.R;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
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
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.turf.TurfMeasurement;
import com.mapbox.turf.TurfMeta;
import com.mapbox.turf.TurfTransformation;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Fragmento Raíz con mapa, que muestra lugares alrededor de una ubicación fija/ubicación GPS
/**
 * Fragment showing POIs and routes on a Mapbox map. Map gestures stay disabled until the startup
 * loading animation has finished.
 *
 * Map screen fragment. It keeps POI and route features in GeoJSON sources and syncs the selection
 * between map features and the horizontal card lists.
 *
 * Map screen that switches between a POI mode and a routes mode, sharing one map and one bottom
 * sheet.
 *
 * Map screen that shows POIs as symbols, a ring around the user, search results and a visit button
 * enabled by distance.
 *
 * Map screen with POI pins, the discover list, search, and the user's location.
 *
 * Map screen that shows either POIs or routes, depending on typeMapRoutes. Each server call posts
 * JSON and branches on the rc code in the reply: 100 means success and 500 means a server error.
 *
 * Shows points of interest or routes on a Mapbox map, depending on typeMapRoutes. It keeps the
 * user's selection when the map data is reloaded. The MapView has no lifecycle of its own, so
 * every lifecycle callback below must forward to it.
 *
 * Map screen showing POIs and routes as GeoJSON sources, with a search field whose results can
 * add features to those sources and move the camera.
 *
 * Map screen. The map, the two GeoJSON sources and their feature collections must all be set
 * before a history row can be clicked, because the click handler uses them directly.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Registered in initActivityResultLauncher. Its result selects the POI chosen in the list
     * screen, if that POI is loaded, and flies the camera to the returned coordinates.
     */
    private ActivityResultLauncher<Intent> activityResultMapList;
    /**
     * Registered in initActivityResultLauncher. When the POI details screen closes, its visited,
     * saved and promoted flags are used to rebuild the "type" of the selected marker.
     */
    private ActivityResultLauncher<Intent> activityResultUpdatePoi;
    /**
     * Registered in initActivityResultLauncher. A successful route creation reloads the routes for
     * the current view so the new route can appear on the map.
     */
    private ActivityResultLauncher<Intent> activityResultCreateRoute;
    /**
     * This is the hosting activity, captured in onCreateView. The view binding, resource lookups,
     * toasts and request queue all use it instead of requireContext.
     */
    private Context ctx;
    private SharedPreferences sharedPreferences;
    /**
     * Set in onMapReady. Nearly every method dereferences it without a null check, so they can
     * only run after the map is ready, and most also need the style from loadMap.
     */
    private MapboxMap mapbox;
    private MapView mapView;
    private LinearLayout progressBarViewMore;
    /**
     * The pin bounce of the latest visit. visitPoiAnimation cancels it if it is still running and
     * then replaces it, so two quick visits do not both animate the selected icon size.
     */
    private AnimatorSet animatorSetAll = new AnimatorSet();
    private TextView textViewViewMore;
    private ImageView layoutRanking;
    /**
     * Wall-clock time of the last camera idle. runnableCameraMove compares it with delay so that a
     * reload only fires after the camera has rested.
     */
    private long last_camera_move = 0;
    /**
     * Debounce length in milliseconds for both the camera-idle reload and the search input
     * checker. Both runnables are posted with this delay. Their own checks subtract 500, so they
     * pass once 250 ms have gone by since the last recorded event.
     */
    private final long delay = 750;
    /**
     * Main-thread handler that carries the two debounce runnables. onDestroy removes all of its
     * callbacks so that neither runnable runs against destroyed views or a destroyed map.
     */
    private final Handler handler = new Handler();
    private FeatureCollection featureCollection; // Json Source of the pois with the feature Collections,
    /**
     * Raw JSON of the last POI reply and the last route reply. resetFeatureCollection and
     * resetFeatureCollectionRoutes parse these into the feature collections. loadMap parses their
     * string form once, before any request has been sent.
     */
    private JSONObject geojson, geojsonRoutes;
    private LocationComponent locationComponent;//Componente de ubicacion
    private LocationEngine locationEngine;// Motor de ubicación, gestiona actualizaciones de localización
    /**
     * A single callback instance, so that removeLocationUpdates unregisters exactly the callback
     * that requestLocationUpdates registered. It holds the fragment only through a weak reference.
     */
    private final Mapa_FragmentLocationCallback callback = new Mapa_FragmentLocationCallback(this);//Actualizaciones de ubicación
    /**
     * The previous location reported by the engine. createRing slides the ring from this point to
     * the newest one. The location callback writes it only once POIs exist.
     */
    private Location antLocation;
    /**
     * Set when the user declines the system dialog that turns on location. While it is set,
     * onHiddenChanged does not restart location updates when the fragment is shown again.
     * Accepting the dialog clears it.
     */
    private boolean avoidRequestLocationUpdate = false;
    private FloatingActionButton floatingLocation;
    private FloatingActionButton floatingAddToRoute;
    private ConstraintLayout layoutParentDiscover;
    private TextView textViewSubtitleDiscover;
    private RecyclerView recyclerViewDiscover;
    private LinearLayout layoutEmptyDiscover;
    private BottomSheetBehavior bottomSheetBehavior;
    private EditText editTextSearchMapa;
    private ConstraintLayout layoutSearchMapBar;
    private RecyclerView recyclerViewPoisMap;
    private RecyclerView recyclerViewRoutesMap;
    private ConstraintLayout parentBottomConstraint;
    private ConstraintLayout parentConstraintLayout;
    /**
     * Full-screen intro overlay. It is made GONE when the intro animation finishes fading, and
     * that is also the moment camera-idle loading is wired up.
     */
    private LinearLayout layoutInitLoading;
    //Sources
    // sourceItemsRoute: This will store the routing items,
    // sourceStartFinishRoute: This will store the routing start and finish,
    private GeoJsonSource sourceCircle, sourceExplosion, sourcePoints, sourceItemsRoute, sourceRoutes, sourceStartFinishRoute;
    //Layer - Circle
    private FillLayer circleLocation;
    //Lotties
    private LottieAnimationView progressLottie;//Progreso
    /**
     * The end listener attached to this animation in onMapReady drives the whole start sequence.
     * Making it loop or never finish would leave the map without data loading and without
     * gestures.
     */
    private LottieAnimationView loadingMapLottie;//Carga inicial
    //Puntos animacion
    private SymbolLayer myLayer, explosionPoints, pointsEarn, layerItemsRoute, layerRoutes, layerStartFinishRoute;
    //Botones
    private LinearLayout buttonSwitchMap;
    /**
     * The visit button is shown only in POI mode and the create-route button only in routes mode.
     * The two switch methods swap them.
     */
    private FloatingActionButton floatingVisitPoi, createRouteButton;
    private TextView textViewTitleSwitch;
    /**
     * This custom compass replaces the native one, which loadMap disables. The camera-move
     * listener shows and rotates it while the bearing is not 0, and the idle listener hides it
     * when the bearing returns to 0.
     */
    private FloatingActionButton compass, navigationButton;
    //Recycler Filters Map
    private RecyclerView recyclerViewFilters;
    /**
     * Spinner shown from the moment a search is scheduled until the search reply has been handled.
     * An input shorter than three characters also hides it.
     */
    private ProgressBar progressLoadingSearch;
    //Recycler Pois Map Search
    private AdapterSearchMap adapterSearchMap;
    private RecyclerView recyclerViewSearchMap;
    /**
     * A new instance is created on every history reply, together with a new layout manager.
     */
    private HistorySearchMap adapterHistorySearch;
    private RecyclerView recyclerViewHistorySearch;
    /**
     * Kept as a field so that result clicks can detach it while they write the chosen title into
     * the search field. Otherwise that write would schedule another search.
     */
    private TextWatcher textWatcher;
    /**
     * History section of the results panel. It is shown by the history reply and hidden as soon as
     * a typed search is scheduled.
     */
    private LinearLayout layoutHistoryResults;
    /**
     * typeMapRoutes is true in routes mode and false in POI mode. Analytics labels and the ranking
     * screen read it.
     *
     * True while the map shows routes instead of POIs. Back in checkBackState clears it.
     *
     * True when the map shows routes, false when it shows POIs. The response handlers check it
     * again when a reply arrives.
     *
     * Chooses which selection is cleared and which analytics label is sent for place results.
     */
    private boolean isAnimCircle, typeMapRoutes = false;
    // geoJsonSourceRoutesRouting: This will store the routing lines,
    private GeoJsonSource source, geoJsonSourceRoutesRouting;

    //Display tutorial
    private boolean displayTutorial = true, displayTutorialLocation = true;
    /**
     * Upper limit on discover cards. getMapPoisDiscover keeps at most this many POIs from inside
     * the visible bounds, taken in collection order, before shuffling them.
     */
    private static final int LIMIT_ITEMS_DISCOVER = 10;
    /**
     * Results panel that holds both the search list and the history list. Search and history
     * replies check whether it is GONE before animating it in.
     */
    private LinearLayout layoutSearchMap;
    /**
     * Id of the last POI marked as visited on this device. resetFeatureCollection applies the
     * visited type to it again after every reload, so the marker stays visited even when reloaded
     * data still carries the old type.
     */
    private String idLastPoiVisited; // Store the id of the last poi visited,
    private FeatureCollection featureCollectionRoutes; // Json Source of the routes with the feature Collections,
    private TextView textViewEmptyResults;
    /**
     * Style URI built in onCreateView from the user and style-id string resources. loadMap passes
     * it to setStyle.
     */
    private String style;
    /**
     * These are the currently selected features, or null when nothing is selected. The select and
     * deselect methods compare their "id" with incoming ids.
     *
     * Current selections. They are compared with new picks by their "id" property.
     */
    private Feature selectedFeaturePoi, selectedFeatureRoute;
    /**
     * Clear button of the search field. It is visible only while the field has text; history
     * clicks show it by hand because the watcher is detached at that moment.
     */
    private ImageView searchBarCross;
    /**
     * Stored in a field because the location button removes its own listener when tracking starts.
     * The camera-move listener and runnableCameraMove later attach this same instance again.
     */
    private View.OnClickListener listenerFloatingLocation;

    //Animators
    private AnimatorSet animatorSetPoints = new AnimatorSet();
    /**
     * Built once in initAnimationsPOIs. animatorSelect grows the selected POI icon from 1 to 1.5,
     * and animatorDeselect shrinks it back before the selection flags are cleared.
     */
    private ValueAnimator animatorSelect, animatorDeselect;

    //Arraylists
    private ArrayList<MapListItem> listMapListItems = new ArrayList<>(), listMapListRoutes = new ArrayList<>();
    /**
     * Category chips that are currently on. loadPois sends their database names as the
     * "categories" array. The chip adapter adds and removes the same FilterMap instances that
     * listFilter holds.
     */
    private ArrayList<FilterMap> listFilterMapQUERY = new ArrayList<>();
    /**
     * Every chip in display order: nine category chips with filter type 1, followed by the
     * visited, locked and saved status chips with filter type 0.
     */
    private ArrayList<FilterMap> listFilter = new ArrayList<>();
    /**
     * Backs DiscoverAdapter. It starts with four loading placeholders, and getMapPoisDiscover
     * replaces it with at most ten real POI items.
     */
    private ArrayList<DiscoverItem> listItemsDiscover = new ArrayList<>();
    /**
     * Current search results. The list is handed by reference to adapterSearchMap, so each time it
     * is replaced it must be passed to the adapter again.
     */
    private ArrayList<PlacesSearch> listPlacesSearch = new ArrayList<>();
    /**
     * Latest history entries, replaced by each history reply and read directly by
     * HistorySearchMap.
     */
    private ArrayList<PlacesSearch> listHistorySearch = new ArrayList<>();
    /**
     * Cards shown under the map in POI mode. They are rebuilt from featureCollection for the
     * visible bounds, and picks from search or history append to them. Each card keeps its source
     * Feature so that a scroll can select it.
     */
    private ArrayList<POIMap> listPoisMapLoaded = new ArrayList<>();
    /**
     * Cards shown under the map in routes mode. They are built the same way from
     * featureCollectionRoutes.
     */
    private ArrayList<RouteMap> listRoutesMapLoaded = new ArrayList<>();

    /**
     * Time of the last accepted tap, in elapsedRealtime milliseconds, shared by several buttons.
     *
     * Elapsed-realtime time of the last accepted click. It starts at 0 and is compared against
     * delayClick in milliseconds.
     *
     * Shared by every result row, so the debounce window covers the whole list, not one item.
     */
    private long mLastClickTime = 0;
    /**
     * The 1 s debounce used by cards, search results, history rows and the create-route button.
     * The view-more and ranking buttons use 500 ms against the same timestamp instead.
     */
    private final Integer delayClick = 1000;//Miliseconds delay for threshold

    /**
     * Time of the last accepted search trigger. inputFinishChecker reads it.
     */
    private long last_text_edit = 0;

    //Refresh of the map items once the camera has stopped moving
    private final Runnable runnableCameraMove = new Runnable() {
        // Runs 750 ms after each camera idle. It needs at least 250 ms since that idle, and more
        // than 800 ms since the last tap or camera-move start, which the move-started listener
        // also records in mLastClickTime. Example: a move that starts at 0 and idles at 30 ms is
        // checked at 780 ms; 780 is not above 800, so nothing reloads.
        public void run() {
            if (System.currentTimeMillis() > (last_camera_move + delay - 500)
                    && SystemClock.elapsedRealtime() - mLastClickTime > 800) {
                // Restores the location button's listener, in case it was removed when tracking
                // started and the camera has not reached zoom 16 exactly.
                if (!floatingLocation.hasOnClickListeners()) {
                    floatingLocation.setOnClickListener(listenerFloatingLocation);
                }
                // In routes mode, routes reload. The first POI load goes straight to
                // updateGeoJsonWithNewParameters. After that, loads keep that path while the
                // collection has under 200 features, and switch to resetPoisMap, which replaces
                // the features, once there are 200 or more. Example: with 250 loaded features, the
                // loaded set is rebuilt from the current view.
                if (typeMapRoutes) {
                    updateGeoJsonRoutesWithNewParameters();
                } else if (loadPoisInit) {
                    updateGeoJsonWithNewParameters();
                } else if (featureCollection != null && featureCollection.features() != null) {
                    if (featureCollection.features().size() < 200) {
                        updateGeoJsonWithNewParameters();
                    } else {
                        resetPoisMap();
                    }
                }
            }
        }
    };

    private final Runnable inputFinishChecker = new Runnable() {
        // Fires 750 ms after the last trigger. onTextChanged removes any pending run, so only the
        // last edit of a burst sends a request.
        public void run() {
            if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                // The request and the analytics label both use the trimmed text. The label also
                // records which mode the search ran in.
                if(!searchText.isEmpty()){
                    searchMapText(searchText.trim());
                    if(typeMapRoutes){
                        Tools.logFirebaseEvent(ctx, new String[]{"type", "search map routes"}, new String[]{"filter text map routes", searchText.trim()}, "select_action");
                    }else{
                        Tools.logFirebaseEvent(ctx, new String[]{"type", "search"}, new String[]{"filter text map", searchText.trim()}, "select_action");
                    }
                }
            }
        }
    };
    /**
     * Set when the user picks a search result. A search reply that arrives afterwards then leaves
     * the result views and the filter chips alone. New typing or the keyboard search action clears
     * it.
     */
    private boolean cancelRequest = false;
    /**
     * Set by the camera-idle listener when the map center has moved more than 1 km. The next empty
     * map tap in POI mode rebuilds the discover list and clears the flag.
     */
    private boolean loadDiscoverItems = false;
    /**
     * True until the first automatic camera fly-in, which the location callback performs once; the
     * end of the tutorial also clears it. While it is true, the move-started listener does not
     * reset the location button's look.
     */
    private boolean zoomInit = true;
    /**
     * Latest raw text of the search field, written by onTextChanged. It stays null until the first
     * edit, and the IME action checks it for null before using it.
     */
    private String searchText;

    //BOUNDS CAMERA
    private LatLngBounds boundsOld;//Save bounds position
    /**
     * True until the first POI or route data has been applied. That first apply registers the map
     * click listener. Meanwhile runnableCameraMove takes the POI path without the 200-feature
     * check.
     */
    private boolean loadPoisInit = true;
    /**
     * firstLoad stays true until the first POI reply that finds a known location; that reply draws
     * the growing ring, and onResume logs a screen view while the flag is true. firstLoadResults
     * changes the slide offset of the results panel after its first showing.
     */
    private boolean firstLoad = true, firstLoadResults = true;
    //FILTERS!
    /**
     * enableFilters: True while a loadPois request is pending.
     *
     * filterVisited, filterSaved, filterLocked: These are the on/off states of the programmed
     * "saved", "visited" and "locked" chips.
     */
    private boolean enableFilters = false, filterVisited = false, filterSaved = false, filterLocked = false;
    /**
     * Filled by the community constructor. When both values are non-zero, the first camera fly-in
     * targets them instead of the user's location.
     */
    private double latitudeCommunity, longitudeCommunity;
    private boolean openByCommunity = false;

    /**
     * Handles the system dialog that asks to turn on location. Accepting starts the location
     * component and allows restarts again. Cancelling shows a toast, blocks location restarts on
     * show, and loads POIs for the current view without a location.
     */
    private final ActivityResultLauncher<IntentSenderRequest> resultHandlerGPS =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                switch ( result.getResultCode() ) {
                    case Activity.RESULT_OK:
                        // The user agreed to make required location settings changes.
                        //User turn on GPS
                        initLocationComponent();
                        avoidRequestLocationUpdate = false;
                        break;
                    case Activity.RESULT_CANCELED:
                        // The user choose not to make required location settings changes.
                        Toast.makeText(ctx, R.string.activate_ubication, Toast.LENGTH_SHORT).show();
                        avoidRequestLocationUpdate = true;
                        setUpCancelUbication();
                        break;
                }
            });

    /**
     * No-argument constructor for the plain map. The community coordinates stay 0, so the first
     * fly-in centers on the user.
     */
    public MapFragment() {}

    /**
     * Opens the map so that the first fly-in goes to a community's coordinates. If either
     * coordinate is exactly 0, the location callback falls back to the user's location.
     */
    public MapFragment(double latitudeCommunity, double longitudeCommunity, boolean openByCommunity) {
        this.latitudeCommunity = latitudeCommunity;
        this.longitudeCommunity = longitudeCommunity;
        this.openByCommunity = openByCommunity;
    }

    /**
     * Inflates the layout, binds the views and starts the asynchronous map load. The result
     * launchers and the chip list are prepared first, before any map callback can need them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The hosting activity is used as the context for the fragment's whole life. Most helpers
        // read ctx instead of calling requireContext.
        ctx = requireActivity();
        // Mapbox access token configuration. This needs to be called either in your application
        // object or in the same activity which contains the mapview.
        Mapbox.getInstance(ctx, ctx.getString(R.string.mapbox_access_token_V2));

        style = "mapbox://styles/" + getResources().getString(R.string.mapbox_user) + "/" + getResources().getString(R.string.mapbox_style_id);

        // Shared store named UserInfo. An idUser of 0 there means a guest, and several buttons
        // send guests to InitialActivity instead of the real action.
        sharedPreferences = ctx.getSharedPreferences("UserInfo", 0);

        //Init activity result launchers
        initActivityResultLauncher();

        //Init list filters
        initListFilterMap();

        View view = inflater.inflate(R.layout.fragment_map, container, false);


        //Widgets
        mapView = view.findViewById(R.id.mapView);
        floatingVisitPoi = view.findViewById(R.id.visitButton);
        floatingLocation = view.findViewById(R.id.myLocationButton);
        floatingAddToRoute = view.findViewById(R.id.floatingButtonAddToRoute);
        navigationButton = view.findViewById(R.id.navigationButton);
        createRouteButton = view.findViewById(R.id.createRouteButton);
        editTextSearchMapa = view.findViewById(R.id.editTextSearchMapa);
        layoutSearchMapBar = view.findViewById(R.id.layoutSearchMapBar);
        layoutSearchMap = view.findViewById(R.id.layoutSearchMap);
        // Lets the results panel animate its own size changes when its lists appear or disappear.
        layoutSearchMap.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        progressLottie = view.findViewById(R.id.progressLottie);
        parentConstraintLayout = view.findViewById(R.id.parentConstraintLayout);
        parentBottomConstraint = view.findViewById(R.id.parentBottomConstraint);
        layoutInitLoading = view.findViewById(R.id.layoutInitLoading);
        loadingMapLottie = view.findViewById(R.id.loadingMapLottie);
        recyclerViewFilters = view.findViewById(R.id.recyclerViewFilters);
        layoutParentDiscover = view.findViewById(R.id.bottomSheetDiscover);
        bottomSheetBehavior = BottomSheetBehavior.from(layoutParentDiscover);
        textViewSubtitleDiscover = view.findViewById(R.id.textViewSubtitle);
        recyclerViewDiscover = view.findViewById(R.id.recyclerViewDiscover);
        layoutEmptyDiscover = view.findViewById(R.id.layoutEmptyDiscover);
        textViewViewMore = view.findViewById(R.id.textViewViewMore);
        buttonSwitchMap = view.findViewById(R.id.buttonSwitchMap);
        textViewTitleSwitch = view.findViewById(R.id.textViewTitleSwitch);
        progressBarViewMore = view.findViewById(R.id.progressBarViewMore);
        LottieAnimationView lottieViewMore = view.findViewById(R.id.progressLottieViewMore);
        lottieViewMore.playAnimation();
        compass = view.findViewById(R.id.compass);
        progressLoadingSearch = view.findViewById(R.id.progressLoadingSearch);
        textViewEmptyResults = view.findViewById(R.id.textViewEmptyResults);
        recyclerViewPoisMap = view.findViewById(R.id.recyclerViewPoisMap);
        recyclerViewRoutesMap = view.findViewById(R.id.recyclerViewRoutesMap);
        searchBarCross = view.findViewById(R.id.searchBarCross);
        layoutRanking = view.findViewById(R.id.imageViewRanking);
        recyclerViewSearchMap = view.findViewById(R.id.recyclerViewSearchMap);
        // Touching the results list hides the keyboard. The listener returns false so that
        // scrolling still works.
        recyclerViewSearchMap.setOnTouchListener((v, event) -> {
            Tools.hideKeyboardFrom(ctx, editTextSearchMapa);
            return false;
        });
        recyclerViewHistorySearch = view.findViewById(R.id.recyclerViewHistorySearch);
        layoutHistoryResults = view.findViewById(R.id.layoutHistoryResults);
        
        // The discover sheet starts hidden and the intro overlay starts visible. onMapReady
        // reveals the controls when the intro animation ends.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        layoutInitLoading.setVisibility(View.VISIBLE);
        loadingMapLottie.playAnimation();

        // onCreate has to reach the MapView before getMapAsync is called, and before every later
        // lifecycle call that is forwarded to it.
        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(this);

        // The tutorial flags live in the shared store. setUpFinishTutorial writes them back as
        // false once the steps have been seen.
        displayTutorial = sharedPreferences.getBoolean("displayMapTutorial", true);

        displayTutorialLocation = sharedPreferences.getBoolean("displayMapTutorialLocation", true);

        return view;

    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    /**
     * Logs a screen view when the fragment is visible, or on the first resume before data has
     * loaded. Location updates restart here only when the fragment is visible; a hidden fragment
     * restarts them in onHiddenChanged instead.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isVisible() || firstLoad) {
            Tools.saveAndSetScreenOpen(ctx, this);
            Tools.logFirebaseEvent(ctx, new String[]{"screen_class", "screen_name"}, new String[]{getClass().getSimpleName(), "main"}, "screen_view");
        }

        if(isVisible()){
            initLocationEngine();
        }

        mapView.onResume();
    }

    /**
     * Stops location updates so the callback does not reach the map while the fragment is paused.
     * onResume or onHiddenChanged start them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }

        Tools.saveAndSetScreenClose(ctx, this);
    }

    /**
     * Stops location updates again on stop, for the case where updates were started after onPause.
     */
    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();

        if(locationEngine!=null){
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Pending runnables, location updates and queued requests are all dropped before the MapView
     * is destroyed, because their callbacks dereference the map and the views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }

        ApiRequestQueue.getInstance(ctx).cancelAllRequest();

        mapView.onDestroy();
        Tools.saveAndSetScreenClose(ctx, this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Called when the host shows or hides this fragment without replacing it. Hiding stops
     * updates. Showing restarts them only if an engine already exists and the user has not
     * declined location.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            if (locationEngine != null) {
                locationEngine.removeLocationUpdates(callback);
            }
            Tools.saveAndSetScreenClose(ctx, this);
        } else {
            if (locationEngine != null && !avoidRequestLocationUpdate) {
                initLocationEngine();
            }
            Tools.saveAndSetScreenOpen(ctx, this);
        }
    }

    /**
     * Gestures stay off until the intro ends, or until the tutorial ends. The listeners are
     * attached here, but the idle listener, which triggers all data loads, is added only once the
     * intro overlay has faded out.
     */
    @Override
    public void onMapReady(final MapboxMap mapboxMap) {

        mapboxMap.getUiSettings().setAllGesturesEnabled(false);
        mapbox = mapboxMap;

        // Cargamos mapa
        loadMap();

        // Listener cuando se mueve la camara
        mapbox.addOnCameraMoveListener(() -> {
            handler.removeCallbacks(runnableCameraMove);
            // Zoom 16 exactly is where the tracking transition ends. Reaching it attaches the
            // location button listener again after it was removed when tracking started.
            if (mapbox.getCameraPosition().zoom == 16.0f){
                if (!floatingLocation.hasOnClickListeners()){
                    floatingLocation.setOnClickListener(listenerFloatingLocation);
                }
            }
            // Si bearing es distinto a 0, mostramos y giramos la brujula
            if (mapbox.getCameraPosition().bearing != 0.0f){
                compass.show();
                compass.setRotation((float) mapbox.getCameraPosition().bearing);
            }
        });

        // Listener para saber cuando empieza a moverse la camara
        mapbox.addOnCameraMoveStartedListener(reason -> {
            if(locationComponent != null){
                // Any camera move outside compass tracking counts as a tap for the shared
                // debounce. That pushes the idle reload back through the 800 ms rule in
                // runnableCameraMove.
                if (locationComponent.getCameraMode() != CameraMode.TRACKING_COMPASS) mLastClickTime = SystemClock.elapsedRealtime();
                // Camera mode NONE means the user panned away from tracking, so the button returns
                // to its plain icon. This is skipped before the first fly-in.
                if (locationComponent.getCameraMode() == CameraMode.NONE && !zoomInit) {
                    floatingLocation.setColorFilter(ContextCompat.getColor(ctx, R.color.black));
                    floatingLocation.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_menu_mylocation));
                }
            }
        });

        // Listener al detenerse la camara
        MapboxMap.OnCameraIdleListener endListenerCameraLoadPois = () -> {
            if (mapbox.getCameraPosition().bearing == 0.0){
                compass.hide();
            }

            // Records the idle time and posts the debounced reload. A new camera move removes the
            // pending run before it fires.
            last_camera_move = System.currentTimeMillis();
            handler.postDelayed(runnableCameraMove, delay);
            // Marcamos recarga de los items DISCOVER si el centro se ha desplazado mas de 1 km
            LatLngBounds newBounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
            // LatLng.distanceTo works in meters, so 1000 means one kilometer between the old and
            // new centers. Here boundsOld changes only when that threshold is crossed; while it is
            // still null nothing is flagged.
            if (boundsOld != null && boundsOld.getCenter().distanceTo(newBounds.getCenter()) > 1000){
                loadDiscoverItems = true;
                boundsOld = newBounds;
            }
        };

        loadingMapLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The overlay fades out over 400 ms before the controls appear.
                layoutInitLoading.animate()
                        .alpha(0)
                        .setDuration(400)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                layoutInitLoading.setVisibility(View.GONE);
                                floatingLocation.show();
                                floatingVisitPoi.show();
                                buttonSwitchMap.setVisibility(View.VISIBLE);
                                // Data loading depends on camera idle, so nothing is fetched
                                // before this point.
                                mapbox.addOnCameraIdleListener(endListenerCameraLoadPois);
                                if (displayTutorial){
                                    // A touch listener that returns true swallows every touch on
                                    // the map during the tutorial. setUpFinishTutorial removes it.
                                    mapView.setOnTouchListener((view, motionEvent) -> true);
                                    CameraPosition position = new CameraPosition.Builder()
                                            .target(new LatLng(Constants.LATITUDE_TUTORIAL, Constants.LONGITUDE_TUTORIAL))
                                            .zoom(16)
                                            .build();
                                    // This 2.5 s fly-to ends in a camera idle, which loads POIs.
                                    // The POI reply then starts the tutorial, because
                                    // displayTutorial is still true.
                                    mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position), 2500);
                                } else {
                                    // Without a tutorial, the discover sheet opens and gestures
                                    // are enabled right away.
                                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                    mapboxMap.getUiSettings().setAllGesturesEnabled(true);

                                }
                            }
                        });
            }
        });


    }

    /**
     * Loads the style asynchronously and builds everything that needs it inside the callback:
     * location, search, chips, sources, layers and animators. Sources are added before the layers
     * that name them. Layers are added in drawing order, so later ones, such as the user ring and
     * the visit effects, render above the POI and route icons.
     */
    private void loadMap() {
        mapbox.setStyle(new Style.Builder().fromUri(style),
                style -> {
                    // Starts the permission and GPS chain. The component itself is activated
                    // later, in initLocationComponent.
                    enableLocationComponent();
                    initSearchBar();
                    initRecyclerViewFilters();
                    initDiscoverItemsLoad();
                    // Desactivo la brujula nativa del mapa
                    mapbox.getUiSettings().setCompassEnabled(false);
                    // The custom compass resets bearing and tilt over 200 ms and enables gestures
                    // in case they were still off.
                    compass.setOnClickListener(view -> {
                        compass.setRotation(0.0f);
                        CameraPosition position = new CameraPosition.Builder()
                                .bearing(0.0)
                                .tilt(0)
                                .build();
                        mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position), 200);
                        mapbox.getUiSettings().setAllGesturesEnabled(true);
                    });

                    // Registers the bundled marker images that the icon-name expressions below
                    // look up by name.
                    Tools.importImagesMaps(ctx, style);

                    // Añadimos fuentes a nuestro mapa
                    featureCollection = FeatureCollection.fromJson(String.valueOf(geojson));
                    featureCollectionRoutes = FeatureCollection.fromJson(String.valueOf(geojsonRoutes));

                    // Each source gets a fixed id. The layers below name their source by that id,
                    // so the id strings must match on both sides.
                    source = new GeoJsonSource("SOURCE_ID_GEOJSON", featureCollection);
                    sourceRoutes = new GeoJsonSource("ROUTE_SOURCE_ID", featureCollectionRoutes);
                    geoJsonSourceRoutesRouting = new GeoJsonSource("ROUTE_PATH_SOURCE_ID");
                    sourceItemsRoute = new GeoJsonSource("ROUTE_ITEMS_SOURCE_ID");
                    sourceStartFinishRoute  = new GeoJsonSource("ROUTE_SF_SOURCE_ID");
                    sourceCircle = new GeoJsonSource("CIRCLE_SOURCE_ID");
                    sourcePoints = new GeoJsonSource("POINTS_EARN_SOURCE_ID");
                    sourceExplosion = new GeoJsonSource("EXPLOSION_POINTS_SOURCE_ID");

                    style.addSource(source);
                    style.addSource(sourceRoutes);
                    style.addSource(geoJsonSourceRoutesRouting);
                    style.addSource(sourceItemsRoute);
                    style.addSource(sourceStartFinishRoute);
                    style.addSource(sourceCircle);
                    style.addSource(sourcePoints);
                    style.addSource(sourceExplosion);


                    // Pintamos POIs en el mapa
                    myLayer = new SymbolLayer("POI_ID", "SOURCE_ID_GEOJSON");
                    // Below ZOOM_LEVEL_FOR_SWITCH the sort key is the feature's own
                    // symbol_sort_key: 0 for the selected POI and 1 for the rest. At or above that
                    // zoom, the match swaps them, so 0 becomes 1 and 1 becomes 0, and any other
                    // value gives 0. Collision placement is also ignored from that zoom on.
                    myLayer.withProperties(
                            iconImage("{name_icon_map}_{type}{community_name}"),
                            iconPadding(0.0f),
                            symbolZOrder("auto"),
                            symbolSortKey(
                                    step(zoom(),
                                            get("symbol_sort_key"),
                                            stop(Constants.ZOOM_LEVEL_FOR_SWITCH,
                                                    match(get("symbol_sort_key"), literal(0.0), literal(1),
                                                            literal(1.0), literal(0), literal(0))))
                            ),
                            iconIgnorePlacement(
                                    step(zoom(),
                                            literal(false),
                                            stop(Constants.ZOOM_LEVEL_FOR_SWITCH, literal(true))))
                    );

                    // Desactivamos animaciones al pintar POIs en el mapa
                    myLayer.setIconOpacityTransition(new TransitionOptions(
                            0,
                            0,
                            false));

                    // Añadimos el layer de POIs al mapa
                    style.addLayer(myLayer);

                    // Pintamos ROUTES en el mapa
                    layerRoutes = new SymbolLayer("ROUTE_ID", "ROUTE_SOURCE_ID");
                    // Route markers use name_icon_map plus community_name. The community variants
                    // are created at runtime by createImageCommunity. The sort key is the raw
                    // property: 1 for the selected route and 0 for the others.
                    layerRoutes.withProperties(
                            iconImage("{name_icon_map}{community_name}"),
                            iconPadding(0.0f),
                            symbolZOrder("auto"),
                            symbolSortKey(get("symbol_sort_key")),
                            iconIgnorePlacement(
                                    step(zoom(),
                                            literal(false),
                                            stop(Constants.ZOOM_LEVEL_FOR_SWITCH_ROUTES, literal(true))))

                    );
                    // Desactivamos animaciones al pintar ROUTES en el mapa
                    layerRoutes.setIconOpacityTransition(new TransitionOptions(
                            0,
                            0,
                            false));

                    // Filtramos para no pintar la ruta seleccionada
                    layerRoutes.setFilter(Expression.not(Expression.get("selected")));
                    // Once a route is selected it is filtered out of this layer.
                    // queryRenderedFeatures on ROUTE_ID therefore cannot hit it again, and its
                    // start and finish are drawn by the detail layers.
                    style.addLayer(layerRoutes);

                    // Draws the polyline that getRouteRoutingInfo decodes for the selected route.
                    LineLayer layerRoutePath = new LineLayer("ROUTE_PATH_ID","ROUTE_PATH_SOURCE_ID");

                    layerRoutePath.withProperties(
                            lineCap(Property.LINE_CAP_ROUND),
                            lineJoin(Property.LINE_JOIN_ROUND),
                            lineOpacity(1f),
                            lineWidth(2.0f),
                            lineColor(ContextCompat.getColor(ctx, R.color.colorPrimary)),
                            lineGapWidth(0.0f)
                    );

                    style.addLayer(layerRoutePath);

                    // Stops of the selected route, drawn at 0.6 opacity with the same icon naming
                    // as POIs but without the community part.
                    layerItemsRoute = new SymbolLayer("ROUTE_ITEMS_ID","ROUTE_ITEMS_SOURCE_ID");

                    layerItemsRoute.withProperties(
                            iconImage("{name_icon_map}_{type}"),
                            iconPadding(0.0f),
                            symbolZOrder("auto"),
                            iconOpacity(0.6f),
                            symbolSortKey(get("symbol_sort_key")),
                            iconIgnorePlacement(
                                    step(zoom(),
                                            literal(false),
                                            stop(Constants.ZOOM_LEVEL_FOR_SWITCH, literal(true))))

                    );

                    style.addLayer(layerItemsRoute);

                    // Start and finish markers of the selected route. Their placement is ignored
                    // at every zoom, so they never block other symbols.
                    layerStartFinishRoute = new SymbolLayer("ROUTE_SF_ID","ROUTE_SF_SOURCE_ID");


                    layerStartFinishRoute.withProperties(
                            iconImage("{name_icon_map}_{type}{community_name}"),
                            iconPadding(0.0f),
                            symbolZOrder("auto"),
                            symbolSortKey(get("symbol_sort_key")),
                            iconIgnorePlacement(true)

                    );


                    style.addLayer(layerStartFinishRoute);


                    // Creamos relleno para circulo a la hora de geolocalizar al usuario
                    circleLocation = new FillLayer("ID_CIRCLE","CIRCLE_SOURCE_ID");
                    circleLocation.withProperties(
                            PropertyFactory.fillColor(ContextCompat.getColor(ctx, R.color.colorPrimary_transparent)));
                    style.addLayer(circleLocation);


                    // Mostramos puntos que ha ganado el usuario
                    pointsEarn = new SymbolLayer("POINTS_EARN_ID", "POINTS_EARN_SOURCE_ID");
                    pointsEarn.withProperties(
                            iconImage("points_earn_map"),
                            iconIgnorePlacement(true),
                            iconOffset(new Float[]{0f, -10f}));

                    style.addLayer(pointsEarn);

                    explosionPoints = new SymbolLayer("EXPLOSION_POINTS_ID", "EXPLOSION_POINTS_SOURCE_ID");
                    explosionPoints.withProperties(
                            iconImage("explosion_points"),
                            iconIgnorePlacement(true),
                            iconOffset(new Float[]{0f, -15f}));

                    style.addLayer(explosionPoints);

                    // Listeners and animators come last because they use the layers and sources
                    // created above; the size animators need myLayer.
                    listenersGeneralMap();
                    initAnimationsPOIs();

                });
    }

    /**
     * Category chips have type 1 and are sent to the server by name. Status chips have type 0 and
     * toggle filterVisited, filterLocked or filterSaved instead. The chip name is also the suffix
     * of its icon resource.
     */
    private void initListFilterMap() {
        // Añadimos filtros iniciales a mapa
        listFilter.add(new FilterMap("cultural", ctx.getResources().getString(R.string.map_filter_cultural), 1, false));
        listFilter.add(new FilterMap("historical", ctx.getResources().getString(R.string.map_filter_historical), 1,false));
        listFilter.add(new FilterMap("monument", ctx.getResources().getString(R.string.map_filter_monuments), 1,false));
        listFilter.add(new FilterMap("park", ctx.getResources().getString(R.string.map_filter_parks), 1,false));
        listFilter.add(new FilterMap("attraction", ctx.getResources().getString(R.string.map_filter_attraction), 1,false));
        listFilter.add(new FilterMap("administrative", ctx.getResources().getString(R.string.map_filter_administrative), 1,false));
        listFilter.add(new FilterMap("fountain", ctx.getResources().getString(R.string.map_filter_fountain), 1,false));
        listFilter.add(new FilterMap("religious", ctx.getResources().getString(R.string.map_filter_religious), 1,false));
        listFilter.add(new FilterMap("bridge", ctx.getResources().getString(R.string.map_filter_bridges), 1,false));
        listFilter.add(new FilterMap("visited", ctx.getResources().getString(R.string.map_filter_visited), 0,false));
        listFilter.add(new FilterMap("locked", ctx.getResources().getString(R.string.map_filter_locked), 0,false));
        listFilter.add(new FilterMap("saved", ctx.getResources().getString(R.string.map_filter_saved), 0,false));
    }

    /**
     * Adds four loading placeholders (i runs from 1 to 4), so the sheet shows skeleton cards until
     * the first discover list is built.
     */
    private void initDiscoverItemsLoad() {
        // Añadimos placeholder discover items
        for (int i = 1; i < 5; i++){
            listItemsDiscover.add(new DiscoverItem(null, null, null,
                    Constants.ITEM_TYPE_DISCOVER_LOAD, false, false));
        }
        setRecyclerViewDiscover();

        // Every scroll logs impressions for cards that have become fully visible.
        recyclerViewDiscover.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                setVisibleItemsDiscoverAnalytics();
            }
        });
    }

    /**
     * Logs one impression per real card, the first time the card is completely visible. The item's
     * visible flag prevents a second log until getMapPoisDiscover rebuilds the list.
     */
    private void setVisibleItemsDiscoverAnalytics() {
        int firstVisible = 0;
        int lastVisible = 0;
        LinearLayoutManager layoutManager;
        layoutManager = ((LinearLayoutManager)recyclerViewDiscover.getLayoutManager());
        if (layoutManager != null) {
            firstVisible =layoutManager.findFirstCompletelyVisibleItemPosition();
            lastVisible=layoutManager.findLastCompletelyVisibleItemPosition();
        }

        // The first-position lookup returns -1 when no card is fully visible, and then nothing is
        // logged. Example: first 1 and last 2 log items 1 and 2 once each. Placeholders have a
        // null id and are skipped.
        if(firstVisible > -1){
            // Registramos una impresion por cada item visible aun no registrado
            for(int i = firstVisible; i <= lastVisible && i < listItemsDiscover.size(); i++){
                if (listItemsDiscover.size() > 0 && !listItemsDiscover.get(i).isVisible() && listItemsDiscover.get(i).getId() != null){
                    listItemsDiscover.get(i).setVisible(true);
                    Tools.logFirebaseEvent(ctx, new String[]{"impression_type"},
                            new String[]{"impression pois discover bottom map"},
                            "impressions",
                            listItemsDiscover.get(i).getId(),
                            listItemsDiscover.get(i).getType() == Constants.ITEM_TYPE_DISCOVER_POI? Constants.ANALYTICS_TYPE_POI : Constants.ANALYTICS_TYPE_ROUTE);
                }

            }
        }
    }

    /**
     * Registers the map tap handler. It is set up after the first data apply, or at the end of the
     * tutorial, so taps do nothing before markers exist. Returning true consumes the tap;
     * returning false lets other click listeners see it.
     */
    private void listenerMapClick() {
        // Listener para saber si hay contenido o no en el punto donde estas clicando
        mapbox.addOnMapClickListener(point -> {
            // Without a style there is nothing to query, so the tap is consumed.
            if (mapbox.getStyle() != null) {
                // Hide keyboard and clear focus if it is open to retract results
                if (editTextSearchMapa.hasFocus()){
                    Tools.hideKeyboardFrom(ctx, editTextSearchMapa);
                    editTextSearchMapa.clearFocus();
                    resetAndHideLayoutResultsSearch();
                }
                // Convertimos las coordenadas de Latitud y Longuitud en Coordenadas de Pantalla X e Y
                PointF pointf = mapbox.getProjection().toScreenLocation(point);
                // Buscamos objetos bajo el clic
                List<Feature> mapTargetsFeaturePoi = mapbox.queryRenderedFeatures(pointf, "POI_ID");
                List<Feature> mapTargetsFeatureRoute = mapbox.queryRenderedFeatures(pointf, "ROUTE_ID");

                // Si hay un objeto bajo el punto del clic
                if (!mapTargetsFeaturePoi.isEmpty()) {
                    // When several markers overlap, the first hit is chosen.
                    selectPoi(mapTargetsFeaturePoi.get(0), true);
                    return true;
                } else if (!mapTargetsFeatureRoute.isEmpty()) {
                    selectRoute(mapTargetsFeatureRoute.get(0), true, false);
                    return true;
                } else {
                    // The discover list is rebuilt only on an empty tap that follows a camera move
                    // of more than 1 km, and only in POI mode.
                    if (loadDiscoverItems){
                        if (!typeMapRoutes){
                            loadDiscoverItems = false;
                            getMapPoisDiscover();
                        }
                    }

                    if (!typeMapRoutes) {
                        // The sheet comes back collapsed only when no card list is showing.
                        if (recyclerViewPoisMap.getVisibility() != View.VISIBLE){
                            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                        deselectPoi();
                    } else {
                        deselectRoutes();
                    }

                    // False leaves the empty tap unconsumed.
                    return false;
                }
            } else {
                return true;
            }
        });
    }

    /**
     * Handles a tap on a POI coming from the map, the cards, search or history. A first tap marks
     * the POI selected and grows its icon. A tap on another POI swaps the selection with an
     * animation. A second tap on the same POI opens its details and may mark it visited. loadMore
     * allows the card list to be rebuilt when the id is missing from it.
     */
    private void selectPoi(Feature feature, boolean loadMore){
        String idPoiSelected = feature.getStringProperty("id");
        String namePoi = feature.getStringProperty("title");
        String typePoiSelected = feature.getStringProperty("type");
        String communityName = feature.getStringProperty("community_name");
        boolean isPromoted = feature.getBooleanProperty("promoted");

        // The incoming feature is marked as well, because it is the object kept as
        // selectedFeaturePoi below.
        if (feature.properties() != null) {
            feature.properties().addProperty("selected", true);
        }

        // Track event - Select POI/map item
        if (isPromoted) {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select poi promoted"}, "select_action", feature.getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);
        } else if (communityName != null && !communityName.isEmpty()) {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select poi community"}, "select_action", feature.getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);
        } else {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select poi"}, "select_action", feature.getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);
        }

        // A false result means the POI is already selected or is not in the card list. With
        // loadMore, the list is rebuilt from the visible features and the scroll is tried again.
        if (!scrollToPositionListPoisBottomMap(idPoiSelected) && loadMore){
            getListPoisMapLoaded();
            scrollToPositionListPoisBottomMap(idPoiSelected);
        }

        // Hiding code in this class sets GONE, so INVISIBLE is the state the cards start in. On
        // the first reveal, the location and switch buttons are re-anchored above the card list.
        // GONE means the cards were shown before and hidden since, so only the slide is needed.
        if (recyclerViewPoisMap.getVisibility() == View.GONE || recyclerViewPoisMap.getVisibility() == View.INVISIBLE) {
            if (recyclerViewPoisMap.getVisibility() == View.INVISIBLE) {
                ConstraintSet set = new ConstraintSet();
                set.clone(parentBottomConstraint);
                set.connect(R.id.myLocationButton, ConstraintSet.BOTTOM, R.id.recyclerViewPoisMap, ConstraintSet.TOP);
                set.connect(R.id.buttonSwitchMap, ConstraintSet.BOTTOM, R.id.recyclerViewPoisMap, ConstraintSet.TOP);
                set.applyTo(parentBottomConstraint);
            }

            // Expand the recyclerViewPoisMap from the bottom map
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            YoYo.with(Techniques.SlideInUp)
                    .duration(250)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            recyclerViewPoisMap.setVisibility(View.VISIBLE);
                        }
                    })
                    .playOn(recyclerViewPoisMap);
        }

        // If we dont have a selected feature previously, we add it directly
        if(selectedFeaturePoi != null){
            // If we dont have the same selected Feature, we update the feature collection as well,
            if(!selectedFeaturePoi.getStringProperty("id").equals(idPoiSelected)) {
                // A different POI was tapped. switchPoisAnimation shrinks the old icon, moves the
                // selected flag, and then grows the new icon.
                switchPoisAnimation(idPoiSelected);
            } else {
                // Open POI Details, it is already selected

                Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                // Second tap on the selected POI. For locked or saved types, a signed-in user
                // within DISTANCE_VISITABLE meters first has the POI marked visited, both locally
                // and on the server, and the details screen is told so.
                switch (typePoiSelected){
                    case "locked":
                    case "locked_promoted":
                    case "saved":
                    case "saved_promoted":
                        // A distance of 0 means there is no known location, and it is treated as
                        // out of range.
                        if(sharedPreferences.getInt("idUser",0) != 0){
                            // Check if the point is within the visitable distance and not visited yet
                            if(getCoordinatesSelectedPOI(feature) != 0 && getCoordinatesSelectedPOI(feature) < Constants.DISTANCE_VISITABLE
                                    && !selectedFeaturePoi.getStringProperty("visited").equals("1")){

                                //Change the selected feature for the new one
                                if(featureCollection.features() != null) {
                                    // The instance inside featureCollection is the one the source
                                    // renders, so that instance is updated. Its id is remembered
                                    // so a later reload keeps the visited look.
                                    for(Feature f : featureCollection.features()){
                                        if(f.getStringProperty("id").equals(idPoiSelected)){
                                            if (f.properties() != null) {
                                                f.properties().addProperty("visited", "1");

                                                // Also change its type
                                                switch (f.getStringProperty("type")) {
                                                    case "locked_promoted":
                                                        f.properties().addProperty("type", "visited_promoted");
                                                        break;

                                                    case "locked_saved":
                                                    case "saved":
                                                        f.properties().addProperty("type", "visited_saved");
                                                        break;

                                                    case "locked_saved_promoted":
                                                        f.properties().addProperty("type", "visited_saved_promoted");
                                                        break;

                                                    default:
                                                        f.properties().addProperty("type", "visited");
                                                        break;
                                                }
                                            }
                                            idLastPoiVisited = f.getStringProperty("id");

                                            // Update the geojson complete to refresh the changes
                                            source.setGeoJson(featureCollection);
                                            break;
                                        }
                                    }
                                }

                                setPoiVisited(idPoiSelected);

                                // Tell the details screen that the POI has been visited
                                intent.putExtra("visited", true);

                                if (isPromoted) {
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map promoted"}, "select_action", idPoiSelected, Constants.ANALYTICS_TYPE_POI);
                                } else if (communityName != null && !communityName.isEmpty()) {
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map community"}, "select_action", idPoiSelected, Constants.ANALYTICS_TYPE_POI);
                                } else {
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map"}, "select_action", idPoiSelected, Constants.ANALYTICS_TYPE_POI);
                                }
                            }
                        }
                        break;
                }

                intent.putExtra("namePoi", namePoi);
                intent.putExtra("idPoi", idPoiSelected);
                // Launched for a result so that the details screen can send back visited, saved
                // and promoted flags, which then retype the selected marker.
                activityResultUpdatePoi.launch(intent);

                if (isPromoted) {
                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi promoted"}, "open", idPoiSelected, Constants.ANALYTICS_TYPE_POI);
                } else if (communityName != null && !communityName.isEmpty()) {
                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi community"}, "open", idPoiSelected, Constants.ANALYTICS_TYPE_POI);
                } else {
                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"map poi two clicks"}, "open", idPoiSelected, Constants.ANALYTICS_TYPE_POI);
                }
            }
        } else {
            // Change the selected feature for the new one

            setSelectedPropertyFeatureCollectionsPois(idPoiSelected);

            // start animation for selection
            animatorSelect.start();
        }

        // Set the selected feature as the current one
        selectedFeaturePoi = feature;

        // selectedFeaturePoi is assigned just above, after the comparisons, so those comparisons
        // see the previous selection. The add-to-route and navigation buttons need a selection and
        // are shown only with one.
        floatingAddToRoute.show();
        navigationButton.show();
        // Re-evaluates the visit button for the new selection. A selected POI that is out of range
        // turns the button off.
        checkIfHasPointsNearbyToIdentify();

    }

    /**
     * Selects a route coming from the map, the cards, search or history. It starts the progress
     * ring, requests the route's path and stops, marks the route selected in the routes
     * collection, and reveals the route cards. loadRouting is passed on as resize, which makes the
     * camera move to the start at zoom 13.
     */
    private void selectRoute(Feature feature, boolean loadMore, boolean loadRouting){
        animateLottieStart();

        String idRouteSelected = feature.getStringProperty("id");
        boolean isPromoted = feature.getBooleanProperty("promoted");
        boolean isCommunityRoute = feature.getBooleanProperty("show_community_icon");

        if (feature.properties() != null) {
            feature.properties().addProperty("selected", true);
        }

        // Track event - Select POI/map item
        if (isPromoted) {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select route promoted"}, "select_action", feature.getStringProperty("id"), Constants.ANALYTICS_TYPE_ROUTE);

        } else if (isCommunityRoute) {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select route community"}, "select_action", feature.getStringProperty("id"), Constants.ANALYTICS_TYPE_ROUTE);
        } else {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select route"}, "select_action", feature.getStringProperty("id"), Constants.ANALYTICS_TYPE_ROUTE);
        }

        // The detail request is sent even when the route is already selected, so the detail layers
        // are redrawn.
        getRouteRoutingInfo(idRouteSelected, loadRouting);
        // Same retry as for POIs. If the id is not among the cards and loadMore is set, the route
        // cards are rebuilt and the scroll is tried again.
        if (!scrollToPositionListRouteBottomMap(idRouteSelected) && loadMore){
            getListMapRoutesLoaded();
            scrollToPositionListRouteBottomMap(idRouteSelected);
        }

        if (recyclerViewRoutesMap.getVisibility() == View.GONE || recyclerViewRoutesMap.getVisibility() == View.INVISIBLE) {
            // INVISIBLE is the starting state of the route cards. The first reveal anchors the
            // location and switch buttons above them.
            if (recyclerViewRoutesMap.getVisibility() == View.INVISIBLE) {
                ConstraintSet set = new ConstraintSet();
                set.clone(parentBottomConstraint);
                set.connect(R.id.myLocationButton, ConstraintSet.BOTTOM, R.id.recyclerViewRoutesMap, ConstraintSet.TOP);
                set.connect(R.id.buttonSwitchMap, ConstraintSet.BOTTOM, R.id.recyclerViewRoutesMap, ConstraintSet.TOP);
                set.applyTo(parentBottomConstraint);
            }

            // Expand the recycler view from the bottom
            YoYo.with(Techniques.SlideInUp)
                    .duration(250)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            recyclerViewRoutesMap.setVisibility(View.VISIBLE);
                        }
                    })
                    .playOn(recyclerViewRoutesMap);
        }

        // If we dont have a previous selected feature we add it directly,
        if(selectedFeatureRoute != null){
            // Only a change of route rewrites the collection. Selecting the same route again
            // leaves the properties as they are.
            if(!selectedFeatureRoute.getStringProperty("id").equals(idRouteSelected)) {
                // If we dont have the same selected Feature, we update the feature collection as well,
                setSelectedPropertyFeatureCollectionsRoute(idRouteSelected);
            }
        } else {
            // Change the selected feature for the new one
            setSelectedPropertyFeatureCollectionsRoute(idRouteSelected);
        }

        selectedFeatureRoute = feature;
    }

    // Scroll the poi list to the selected POI id,
    private boolean scrollToPositionListPoisBottomMap(String idPoiSelected){
        // Returns true only when the POI differs from the current selection and is found in the
        // card list, after jumping the list to it. scrollToPosition does not animate.
        if(selectedFeaturePoi == null || !selectedFeaturePoi.getStringProperty("id").equals(idPoiSelected)) {
            // Scroll to the list the POI selected
            for (int i = 0; i < listPoisMapLoaded.size(); i++) {
                if (listPoisMapLoaded.get(i).getId().equals(idPoiSelected)) {
                    recyclerViewPoisMap.scrollToPosition(i);
                    return true;
                }
            }
        }
        return false;
    }

    // Scroll the route list to the selected Route id,
    private boolean scrollToPositionListRouteBottomMap(String idRouteSelected){
        // Route version of the same lookup. It returns true only for a new selection that is
        // present among the route cards.
        if(selectedFeatureRoute == null || !selectedFeatureRoute.getStringProperty("id").equals(idRouteSelected)) {
            // Scroll to the list the Route selected
            for (int i = 0; i < listRoutesMapLoaded.size(); i++) {
                if (listRoutesMapLoaded.get(i).getId().equals(idRouteSelected)) {
                    recyclerViewRoutesMap.scrollToPosition(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the POI selection. The shrink animation runs only when something was selected, and
     * its end listener resets the selected flags, so the icon keeps its enlarged size until then.
     * The reference is cleared at once, so visit checks and button states update immediately.
     */
    private void deselectPoi(){
        // Start Animation for deselect
        if(selectedFeaturePoi != null) {
            animatorDeselect.start();
        }

        selectedFeaturePoi = null;
        checkIfHasPointsNearbyToIdentify();
        floatingAddToRoute.hide();
        navigationButton.hide();
        // Hide View More text until next selection and dont reset
        if(textViewViewMore.getVisibility() == View.VISIBLE) {
            textViewViewMore.setVisibility(View.GONE);
        }

        if(recyclerViewPoisMap.getVisibility() == View.VISIBLE){
            // Outside the tutorial, the discover sheet returns once the cards have slid out,
            // unless the location tutorial step is still pending. During the tutorial, the cards
            // are only hidden.
            if(!displayTutorial){
                // hide the poi map recycler view
                // On animation end, change visibility
                YoYo.with(Techniques.SlideOutDown)
                        .duration(250)
                        .interpolate(new DecelerateInterpolator())
                        .withListener(new AnimatorListenerAdapter() {
                            public void onAnimationEnd(Animator animator) {
                                recyclerViewPoisMap.setVisibility(View.GONE);
                                if (!displayTutorialLocation) {
                                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                }
                            }
                        })
                        .playOn(recyclerViewPoisMap);
            } else {
                // hide the poi map recycler view (because there is a tutorial)
                // On animation end, change visibility
                YoYo.with(Techniques.SlideOutDown)
                        .duration(250)
                        .interpolate(new DecelerateInterpolator())
                        .withListener(new AnimatorListenerAdapter() {
                            public void onAnimationEnd(Animator animator) {
                                recyclerViewPoisMap.setVisibility(View.GONE);
                            }
                        })
                        .playOn(recyclerViewPoisMap);
            }
        }
    }

    /**
     * Clears the route selection, resets the route path, stop and start/finish sources, and slides
     * the route cards out. The flags are reset only when a route was selected, which re-sends the
     * whole routes source.
     */
    private void deselectRoutes(){
        // Unselect the routes of the feature collection
        if(selectedFeatureRoute != null) {
            setUnSelectedPropertyFeatureCollectionsRoutes();
        }

        selectedFeatureRoute = null;

        // Clear the source of geojson routes
        geoJsonSourceRoutesRouting.setGeoJson(FeatureCollection.fromJson(""));
        sourceItemsRoute.setGeoJson(FeatureCollection.fromJson(""));
        sourceStartFinishRoute.setGeoJson(FeatureCollection.fromJson(""));

        if(recyclerViewRoutesMap.getVisibility() == View.VISIBLE) {
            // hide the route map recycler view
            // On animation end, change visibility
            YoYo.with(Techniques.SlideOutDown)
                    .duration(250)
                    .interpolate(new DecelerateInterpolator())
                    .withListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animator) {
                            recyclerViewRoutesMap.setVisibility(View.GONE);
                        }
                    })
                    .playOn(recyclerViewRoutesMap);
        }
    }

    // Function to change Poi properties,
    private void setSelectedPropertyFeatureCollectionsPois(String idPoiSelected) {

        // The feature whose id matches gets selected=true and sort key 0, and every other feature
        // gets false and 1. Example: with ids A, B and C and B picked, the keys are 1, 0, 1.
        // Property edits reach the renderer only when the whole collection is sent again, which
        // the code below does.
        if(featureCollection != null && featureCollection.features() != null) {
            for(Feature f : featureCollection.features()){
                if(f.getStringProperty("id").equals(idPoiSelected)){
                    if(f.properties() != null ) {
                        f.properties().addProperty("selected", true);
                        f.properties().addProperty("symbol_sort_key", 0);
                    }
                } else {
                    if(f.properties() != null ) {
                        f.properties().addProperty("selected", false);
                        f.properties().addProperty("symbol_sort_key", 1);
                    }
                }
            }
        }

        // Update the geojson complete to refresh the changes
        source.setGeoJson(featureCollection);
    }

    // Function to change Route property,
    private void setSelectedPropertyFeatureCollectionsRoute(String idRouteSelected) {
        // Uses the opposite keys from the POI version: the selected route gets 1 and the rest get
        // 0. This matches the routes layer, which uses the key without the zoom swap.
        if(featureCollectionRoutes != null && featureCollectionRoutes.features() != null) {
            for(Feature f : featureCollectionRoutes.features()){
                if(f.getStringProperty("id").equals(idRouteSelected)){
                    if(f.properties() != null ) {
                        f.properties().addProperty("selected", true);
                        f.properties().addProperty("symbol_sort_key", 1);
                    }
                } else {
                    if(f.properties() != null ) {
                        f.properties().addProperty("selected", false);
                        f.properties().addProperty("symbol_sort_key", 0);
                    }
                }
            }
        }

        // Update the geojson complete to refresh the changes
        sourceRoutes.setGeoJson(featureCollectionRoutes);
    }

    // Function to change Poi properties,
    private void setUnSelectedPropertyFeatureCollectionsPois() {
        // Resets every POI to unselected with key 1. The deselect and swap animations run it at
        // their end, so the size expression loses its target only after the icon has shrunk.
        if(featureCollection != null && featureCollection.features() != null) {
            for(Feature f : featureCollection.features()){
                if(f.properties() != null ) {
                    f.properties().addProperty("selected", false);
                    f.properties().addProperty("symbol_sort_key", 1);
                }
            }
        }

        // Update the geojson complete to refresh the changes
        source.setGeoJson(featureCollection);
    }

    // Function to change Route property,
    private void setUnSelectedPropertyFeatureCollectionsRoutes() {
        // Resets every route to unselected with key 0 and re-sends the routes source.
        if(featureCollectionRoutes != null && featureCollectionRoutes.features() != null) {
            for(Feature f : featureCollectionRoutes.features()){
                if(f.properties() != null ) {
                    f.properties().addProperty("selected", false);
                    f.properties().addProperty("symbol_sort_key", 0);
                }
            }
        }

        // Update the geojson complete to refresh the changes
        sourceRoutes.setGeoJson(featureCollectionRoutes);
    }

    // Init the filter recycler view adapter,
    private void initRecyclerViewFilters() {
        // While enableFilters is true (loadPois sets it during a request), chip taps are
        // swallowed. A second toggle therefore cannot start while a load is in flight.
        FilterMapAdapter filterMapAdapter = new FilterMapAdapter();
        LinearLayoutManager layoutManagerFilters = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewFilters.setLayoutManager(layoutManagerFilters);
        recyclerViewFilters.setAdapter(filterMapAdapter);
        recyclerViewFilters.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Intercept touch events while 'enableFilters' is true
                return enableFilters;
            }
        });
    }

    // Init the discover recyclerview
    private void setRecyclerViewDiscover(){
        // The first call builds the adapter and layout manager. Later calls only refresh, and they
        // first log impressions when the sheet is not hidden.
        if(recyclerViewDiscover.getAdapter() == null) {
            DiscoverAdapter discoverAdapter = new DiscoverAdapter();
            LinearLayoutManager layoutManagerPoisMap = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewDiscover.setLayoutManager(layoutManagerPoisMap);
            recyclerViewDiscover.setAdapter(discoverAdapter);
        } else {
            if(bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                setVisibleItemsDiscoverAnalytics();
            }
            recyclerViewDiscover.getAdapter().notifyDataSetChanged();
        }

        // Hide empty view and show the discover recycler
        layoutEmptyDiscover.setVisibility(View.GONE);
        recyclerViewDiscover.setVisibility(View.VISIBLE);
    }

    /**
     * The first call wires the adapter, a PagerSnapHelper and a MiddleItemFinder that selects the
     * POI of the card snapped to the center. Later calls refresh the data and jump back to the
     * selected POI's card.
     */
    private void setRecyclerViewPoisMap(){
        if(recyclerViewPoisMap.getAdapter() == null) {
            POIMapAdapter adapterPoisMap = new POIMapAdapter();
            LinearLayoutManager layoutManagerPoisMap = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewPoisMap.setLayoutManager(layoutManagerPoisMap);

            // Add snap linear helper
            SnapHelper snapHelper = new PagerSnapHelper();
            // The PagerSnapHelper makes the list settle on one card at a time, and the snap view
            // found below is the card that drives selection.
            snapHelper.attachToRecyclerView(recyclerViewPoisMap);

            // Set the adapter on the next pass of the UI thread
            recyclerViewPoisMap.post(() -> recyclerViewPoisMap.setAdapter(adapterPoisMap));

            // Select the poi of the card snapped in the middle
            MiddleItemFinder.MiddleItemCallback callback = middleItemPosition -> {
                // Selection from scrolling passes loadMore as false, so it never rebuilds the list
                // being scrolled. The bounds check skips a snap position that went stale after the
                // list shrank.
                View snapView = snapHelper.findSnapView(layoutManagerPoisMap);
                if (snapView != null) {
                    int newPosition = layoutManagerPoisMap.getPosition(snapView);
                    if(newPosition < listPoisMapLoaded.size()){
                        selectPoi(listPoisMapLoaded.get(newPosition).getFeature(),false);
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[] {"select poi cards scroll"}, "select_action", listPoisMapLoaded.get(newPosition).getFeature().getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);
                    }
                }
            };

            // Add scroll listener
            MiddleItemFinder scrollListener = new MiddleItemFinder(
                    ctx,  // Context
                    layoutManagerPoisMap, // RecyclerView LayoutManager
                    callback, // Middle item callback
                    0
            );
            recyclerViewPoisMap.addOnScrollListener(scrollListener);
        } else {
            // A data refresh can move the visible card, so the scroll below puts the selected
            // POI's card back into view without animation.
            recyclerViewPoisMap.getAdapter().notifyDataSetChanged();

            // Scroll to selected poi, if any
            if(selectedFeaturePoi != null) {
                for (int i = 0; i < listPoisMapLoaded.size(); i++) {
                    if (listPoisMapLoaded.get(i).getId().equals(selectedFeaturePoi.getStringProperty("id"))) {
                        recyclerViewPoisMap.scrollToPosition(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Route version of the POI card setup: the same snap helper and middle-item finder, and on
     * refresh a jump to the selected route's card.
     */
    private void setRecyclerViewRoutesMap() {
        if (recyclerViewRoutesMap.getAdapter() == null) {
            final RouteMapAdapter adapterRouteMap = new RouteMapAdapter();
            LinearLayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewRoutesMap.setLayoutManager(layoutManager);
            final SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerViewRoutesMap);

            recyclerViewRoutesMap.post(() -> recyclerViewRoutesMap.setAdapter(adapterRouteMap));

            // Snapping to a card selects its route with no list rebuild, and with loadRouting
            // false the current zoom is kept.
            MiddleItemFinder.MiddleItemCallback middleItemCallback = itemPosition -> {
                View snapView = snapHelper.findSnapView(layoutManager);
                if (snapView != null) {
                    int snapPosition = layoutManager.getPosition(snapView);

                    if (snapPosition < listRoutesMapLoaded.size()) {
                        Feature feature = listRoutesMapLoaded.get(snapPosition).getFeature();
                        selectRoute(feature, false, false);

                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select route cards scroll"},
                                "select_action", listRoutesMapLoaded.get(snapPosition).getFeature().getStringProperty("id"), Constants.ANALYTICS_TYPE_ROUTE);
                    }
                }
            };


            recyclerViewRoutesMap.addOnScrollListener(new MiddleItemFinder(ctx, layoutManager, middleItemCallback, 0));
        } else {
            recyclerViewRoutesMap.getAdapter().notifyDataSetChanged();

            if (selectedFeatureRoute != null) {
                for (int i = 0; i < listRoutesMapLoaded.size(); i++) {
                    if (listRoutesMapLoaded.get(i).getId().equals(selectedFeatureRoute.getStringProperty("id"))) {
                        recyclerViewRoutesMap.scrollToPosition(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Wires focus handling, the IME action and text watching for the search field. Searches are
     * debounced through inputFinishChecker. Each trigger records last_text_edit and posts the
     * checker 750 ms later, and every keystroke removes any pending checker first.
     */
    private void initSearchBar() {
        // Transitions of the parent layout for siblings appearing or disappearing are turned off,
        // so only the results panel's own CHANGING transition animates.
        parentConstraintLayout.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        parentConstraintLayout.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

        // Gaining focus asks the server for history, and the reply opens the results panel. Losing
        // focus brings the filter chips back.
        editTextSearchMapa.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                recyclerViewFilters.setVisibility(View.VISIBLE);
            } else {
                getUserHistorySearch();
            }
        });

        editTextSearchMapa.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's search key triggers the same debounced search for any non-empty text,
            // including text shorter than three characters.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                cancelRequest = false;

                if (searchText != null && !searchText.isEmpty()) {
                    layoutHistoryResults.setVisibility(View.GONE);
                    progressLoadingSearch.setVisibility(View.VISIBLE);
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(inputFinishChecker, delay);
                }

                return true;  // consume.
            }
            return false;
        });

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing clears cancelRequest, so replies to the new query are shown again.
                cancelRequest = false;

                handler.removeCallbacks(inputFinishChecker);

                searchText = s.toString();

                if (searchText.isEmpty()) {
                    searchBarCross.setVisibility(View.GONE);
                } else {
                    searchBarCross.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Automatic search starts at three characters. Example: typing p, a, r schedules a
                // search only after the r. Below three characters the spinner is hidden.
                if (s.length() >= 3) {
                    layoutHistoryResults.setVisibility(View.GONE);
                    progressLoadingSearch.setVisibility(View.VISIBLE);
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(inputFinishChecker, delay);
                } else if (progressLoadingSearch.getVisibility() == View.VISIBLE) {
                    progressLoadingSearch.setVisibility(View.GONE);
                }

                // An empty field cancels pending work, clears the results, and falls back to the
                // history list if the panel is open.
                if (searchText.isEmpty()) {
                    handler.removeCallbacks(inputFinishChecker);
                    listPlacesSearch = new ArrayList<>();
                    if (adapterSearchMap != null) {
                        adapterSearchMap.setArrayListResults(listPlacesSearch);
                        adapterSearchMap.notifyDataSetChanged();
                    }

                    progressLoadingSearch.setVisibility(View.GONE);
                    if (layoutSearchMap.getVisibility() == View.VISIBLE) {
                        getUserHistorySearch();
                    }
                }
            }
        };

        editTextSearchMapa.addTextChangedListener(textWatcher);

        // Setting empty text runs the watcher, which does the clearing.
        searchBarCross.setOnClickListener(view -> {
            if (!editTextSearchMapa.getText().toString().isEmpty()) {
                editTextSearchMapa.setText("");
            }
        });
    }

    /**
     * Toggles one status flag by chip name; unknown names change nothing. It does not reload
     * anything, so the next POI load sends the new value.
     */
    public void updateTopFilters(String type) {
        switch (type) {
            case "saved":
                filterSaved = !filterSaved;

                break;
            case "visited":
                filterVisited = !filterVisited;

                break;
            case "locked":
                filterLocked = !filterLocked;
                break;
        }
    }

    /**
     * Builds a ring polygon around the point. The outer circle uses OUTER_CIRCLE_KILOMETER_RADIUS
     * and the inner hole about 0.098 km. coordAll is called with false so each ring keeps its
     * closing coordinate, which polygon rings need.
     */
    private Feature createFeatureRing(Point point) {
        Polygon polygon = getTurfPolygon(Constants.OUTER_CIRCLE_KILOMETER_RADIUS, point);
        Polygon polygon2 = getTurfPolygon(0.098000005f, point);

        List<Point> pointsOuter = TurfMeta.coordAll(polygon, false);
        List<Point> pointsInner = TurfMeta.coordAll(polygon2, false);

        return Feature.fromGeometry(Polygon.fromOuterInner(LineString.fromLngLats(pointsOuter), LineString.fromLngLats(pointsInner)));
    }

    /**
     * Runs from a POI reply while displayTutorial is true. It clears the flag first so that later
     * replies do not start it again, selects the tutorial POI if it is loaded, and queues three
     * showcase pages: the map center, the visit button and the location button.
     */
    private void showTutorialMap() {
        displayTutorial = false;

        // The view's pivot point is used as the focus position for the first page, with a radius
        // of 100.
        int x = (int) mapView.getPivotX();
        int y = (int) mapView.getPivotY();

        if (featureCollection != null && featureCollection.features() != null) {
            for (Feature feature : featureCollection.features()) {
                if (feature.getStringProperty("id").equals(Constants.ID_POI_TUTORIAL)) {
                    selectPoi(feature, true);

                    break;
                }
            }
        }

        FancyShowCaseView tutorial_page_1 = new FancyShowCaseView.Builder(requireActivity())
                .focusCircleAtPosition(x, y, 100)
                .backgroundColor(ContextCompat.getColor(ctx, R.color.black_tutorial_transparent))
                .customView(R.layout.custom_tutorial_map_page_1, view -> {
                })
                .build();


        FancyShowCaseView tutorial_page_2 = new FancyShowCaseView.Builder(requireActivity())
                .focusOn(floatingVisitPoi)
                .backgroundColor(ContextCompat.getColor(ctx, R.color.black_tutorial_transparent))
                .customView(R.layout.custom_tutorial_map_page_2, view -> {
                })
                .build();

        FancyShowCaseView tutorial_page_3 = new FancyShowCaseView.Builder(requireActivity())
                .focusOn(floatingLocation)
                .backgroundColor(ContextCompat.getColor(ctx, R.color.black_tutorial_transparent))
                .customView(R.layout.custom_tutorial_map_page_3, view -> {
                })
                .build();

        FancyShowCaseQueue fancyShowCaseQueue = new FancyShowCaseQueue()
                .add(tutorial_page_1)
                .add(tutorial_page_2)
                .add(tutorial_page_3);

        // After the last page, the POI is deselected and the location button is clicked
        // programmatically. The location step is shown only with GPS on and a known location;
        // otherwise the tutorial finishes without it.
        fancyShowCaseQueue.setCompleteListener(() -> {
            deselectPoi();

            floatingLocation.callOnClick();

            if (locationComponent != null) {
                // Get GPS status
                LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (gpsEnabled && locationComponent.getLastKnownLocation() != null) {
                    showTutorialLocation();
                } else {
                    setUpFinishTutorial(false);
                }
            } else {
                setUpFinishTutorial(false);
            }
        });

        fancyShowCaseQueue.show();
    }

    /**
     * After a 2 s delay, the same length as the tracking transition the location button starts,
     * this highlights a 150 dp circle around the map center. The sheet is hidden in the meantime.
     * When the step ends, the tutorial finishes and the location step is recorded as seen.
     */
    private void showTutorialLocation() {
        int x = (int) mapView.getPivotX();
        int y = (int) mapView.getPivotY();

        displayTutorial = false;

        FancyShowCaseView tutorial_page_1 = new FancyShowCaseView.Builder(requireActivity())
                .focusCircleAtPosition(x, y, (int) Tools.convertDpToPixel(150, ctx))
                .backgroundColor(ContextCompat.getColor(ctx, R.color.black_tutorial_transparent))
                .customView(R.layout.custom_tutorial_map_page_4, view -> {
                })
                .delay(2000)
                .build();

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        FancyShowCaseQueue fancyShowCaseQueue = new FancyShowCaseQueue()
                .add(tutorial_page_1);

        fancyShowCaseQueue.setCompleteListener(() -> setUpFinishTutorial(true));
        fancyShowCaseQueue.show();
    }

    /**
     * Ends the tutorial: it enables gestures, removes the touch blocker, turns on map taps and
     * saves the flags. location says whether the location step was shown. If it was not,
     * displayTutorialLocation stays true and the step is offered on a later location button press.
     */
    private void setUpFinishTutorial(boolean location) {
        mapbox.getUiSettings().setAllGesturesEnabled(true);
        mapView.setOnTouchListener(null);

        listenerMapClick();


        displayTutorial = false;
        if (location) displayTutorialLocation = false;
        zoomInit = false;

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("displayMapTutorial", displayTutorial);
        editor.putBoolean("displayMapTutorialLocation", displayTutorialLocation);

        editor.apply();

        // The collapsed sheet is the normal resting state. The cast that follows requires the host
        // to be MainActivity.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        ((MainActivity) requireActivity()).setListenerNavbar();
    }

    // << endregion >>

    /**
     * Construye los listeners de los elementos generales del mapa.
     */
    private void listenersGeneralMap() {
        // Location button. Without a location component it restarts the permission chain. With GPS
        // off or no known location it asks the user to enable location. Otherwise, from free
        // camera mode, it starts tracking at zoom 16 over 2 s and removes its own listener until
        // the camera settles.
        listenerFloatingLocation = v -> {
            if (locationComponent != null) {
                LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!isGpsEnabled || locationComponent.getLastKnownLocation() == null) {
                    checkGPSProviderEnable();
                } else {
                    if (locationComponent.getCameraMode() == CameraMode.NONE) {
                        mapbox.getUiSettings().setAllGesturesEnabled(true);
                        // Removing the listener stops repeated taps from restarting the
                        // transition. The camera-move listener restores it at zoom 16, and the
                        // idle runnable restores it on its next run.
                        floatingLocation.setOnClickListener(null);
                        floatingLocation.setColorFilter(ContextCompat.getColor(ctx, R.color.colorPrimary));
                        locationComponent.setCameraMode(CameraMode.TRACKING, 2000L, 16.0, null, null, null);
                        if (typeMapRoutes) {
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"ubicacion tracking map routes"}, "select_action");
                        } else {
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"ubicacion tracking"}, "select_action");
                        }

                    }
                    // The location tutorial step waits for the first location tap that finds a
                    // known location.
                    if (displayTutorialLocation) {
                        showTutorialLocation();
                    }
                }
            } else {
                enableLocationComponent();
            }
        };
        floatingLocation.setOnClickListener(listenerFloatingLocation);

        floatingAddToRoute.setOnClickListener(v -> {
            // An idUser of 0 marks a guest, who is sent to InitialActivity with a title explaining
            // the action.
            int myUser = sharedPreferences.getInt("idUser", 0);
            if (myUser == 0) {
                Intent intent = new Intent(ctx, InitialActivity.class);
                intent.putExtra("title", getString(R.string.initial_title_create_route_click));
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest add to route map"}, "select_action");
            } else {
                Intent intent = new Intent(ctx, AddPoiToRouteActivity.class);
                // The button is visible only while a POI is selected, so the selected POI is read
                // directly.
                intent.putExtra("idPoi", this.selectedFeaturePoi.getStringProperty("id"));
                startActivity(intent);
                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"add poi to route map"}, "open", this.selectedFeaturePoi.getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);
            }
        });

        // Navigation only shows an information dialog and logs the selected POI, which must exist
        // because the button shows only with a selection.
        navigationButton.setOnClickListener(v -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.AppCompatAlertDialogStyle));
            alertDialog.setTitle(getString(R.string.navigation_under_development_title))
                    .setMessage(getString(R.string.navigation_under_development_description))
                    .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                    });
            AlertDialog dialog = alertDialog.create();
            dialog.show();
            String poiId = this.selectedFeaturePoi.getStringProperty("id");
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"navigation under development poi"}, "select_action", poiId, Constants.ANALYTICS_TYPE_POI);
        });

        createRouteButton.setOnClickListener(v -> {
            // The shared 1 s debounce: a tap on a card or result just before also blocks this
            // button.
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            int myUser = sharedPreferences.getInt("idUser", 0);
            if (myUser == 0) {
                Intent intent = new Intent(ctx, InitialActivity.class);
                intent.putExtra("title", getString(R.string.initial_title_create_route_click));
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest create route"}, "select_action");
            } else {
                Intent intent = new Intent(ctx, CreateRouteActivity.class);
                activityResultCreateRoute.launch(intent);
                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"create route map routes"}, "open");
            }
        });

        textViewViewMore.setOnClickListener(v -> {
            // A 500 ms debounce on the same timestamp. The button is disabled and the spinner
            // shown until getMapListPois answers; the button is re-enabled on every answer path.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            textViewViewMore.setEnabled(false);
            progressBarViewMore.setVisibility(View.VISIBLE);
            LatLngBounds latLngBounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
            // Zoom is rounded to one decimal. Example: 14.567 times 10 is 145.67, which rounds to
            // 146, and divided by 10 gives 14.6.
            Double zoom = (double) Math.round(mapbox.getCameraPosition().zoom * 10) / 10;
            getMapListPois(latLngBounds.getLatNorth(), latLngBounds.getLatSouth(), latLngBounds.getLonEast(), latLngBounds.getLonWest(), zoom);
        });

        // Visit button for signed-in users. With no selection, it selects the first unvisited POI
        // within DISTANCE_VISITABLE in collection order, and pressButtonAlone records that case
        // for analytics.
        floatingVisitPoi.setOnClickListener(v -> {
            int myUser = sharedPreferences.getInt("idUser", 0);
            if (myUser == 0) {
                Intent intent = new Intent(ctx, InitialActivity.class);
                intent.putExtra("title", getString(R.string.initial_title_identify_poi_click));
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest identify poi"}, "select_action");
            } else {
                boolean pressButtonAlone = false;
                if (this.selectedFeaturePoi == null) {
                    pressButtonAlone = true;
                    if (this.featureCollection != null && this.featureCollection.features() != null) {
                        for (Feature feature : this.featureCollection.features()) {
                            if (getCoordinatesSelectedPOI(feature) != 0.0) {
                                if (getCoordinatesSelectedPOI(feature) < Constants.DISTANCE_VISITABLE) {
                                    if (feature.getStringProperty("visited").equals("0")) {
                                        selectPoi(feature, true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // If the selected POI is already visited but in range, it is swapped for another
                // unvisited POI in range when one exists. The re-check below then visits that POI,
                // or reports that it was already visited.
                if (this.selectedFeaturePoi != null) {
                    if (this.selectedFeaturePoi.getStringProperty("visited") != null && this.selectedFeaturePoi.getStringProperty("visited").equals("1") && getCoordinatesSelectedPOI(this.selectedFeaturePoi) != 0.0 && getCoordinatesSelectedPOI(this.selectedFeaturePoi) < Constants.DISTANCE_VISITABLE) {
                        if (this.featureCollection != null && this.featureCollection.features() != null) {
                            for (Feature feature : this.featureCollection.features()) {
                                if (getCoordinatesSelectedPOI(feature) != 0.0) {
                                    if (getCoordinatesSelectedPOI(feature) < Constants.DISTANCE_VISITABLE) {
                                        if (feature.getStringProperty("visited").equals("0")) {
                                            selectPoi(feature, true);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (this.selectedFeaturePoi.getStringProperty("visited") != null && this.selectedFeaturePoi.getStringProperty("visited").equals("0")) {
                            setVisitPoi();
                            if (pressButtonAlone) {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi identified"}, "select_action");
                            } else {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button poi selected poi identified"}, "select_action");
                            }
                        } else {
                            Toast.makeText(getActivity(), ctx.getString(R.string.map_visit_poi_visited),
                                    Toast.LENGTH_LONG).show();
                            if (pressButtonAlone) {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi not identified"}, "select_action");
                            } else {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button poi selected poi not identified"}, "select_action");
                            }
                        }
                    } else if (getCoordinatesSelectedPOI(this.selectedFeaturePoi) != 0.0 && getCoordinatesSelectedPOI(this.selectedFeaturePoi) < Constants.DISTANCE_VISITABLE) {
                        // The selected POI is in range and not marked visited, so it is visited
                        // directly.
                        setVisitPoi();
                        if (pressButtonAlone) {
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi identified"}, "select_action");
                        } else {
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button poi selected poi identified"}, "select_action");
                        }
                    } else {
                        // Out of range: the toast tells already visited POIs apart from ones that
                        // are simply too far.
                        if (this.selectedFeaturePoi.getStringProperty("visited") != null && this.selectedFeaturePoi.getStringProperty("visited").equals("1")) {
                            if (pressButtonAlone) {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi not identified"}, "select_action");
                            } else {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button poi selected poi not identified"}, "select_action");
                            }
                            Toast.makeText(getActivity(), ctx.getString(R.string.map_visit_poi_visited),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (pressButtonAlone) {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi not identified"}, "select_action");
                            } else {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button poi selected poi not identified"}, "select_action");
                            }
                            Toast.makeText(getActivity(), ctx.getString(R.string.map_visit_poi_distance),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // No POI is selected and none in range could be picked.
                    Toast.makeText(getActivity(), ctx.getString(R.string.map_visit_poi_no_selected),
                            Toast.LENGTH_LONG).show();
                    if (pressButtonAlone) {
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi not identified"}, "select_action");
                    }
                }
            }
        });

        // Tapping the sheet itself expands it.
        layoutParentDiscover.setOnClickListener(v -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED));

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // View more appears only when the sheet is fully expanded and has discover items,
                // and disappears once the sheet is collapsed. Other states leave it as it is.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (!listItemsDiscover.isEmpty()) {
                        showHideViewMoreDiscover(true);
                    }
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    showHideViewMoreDiscover(false);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        layoutRanking.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent(ctx, RankingActivity.class);
            // The ranking screen opens for routes or for POIs depending on the current mode.
            // Guests can open it too; only the analytics label differs.
            intent.putExtra("rankingRoutes", typeMapRoutes);
            startActivity(intent);
            int myUser = sharedPreferences.getInt("idUser", 0);
            if (myUser == 0) {
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest ranking"}, "select_action");
            } else {
                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"ranking"}, "open");
            }
        });

        buttonSwitchMap.setOnClickListener(v -> {
            // The mode flips before the switch methods run, because they and the reloads they
            // trigger read typeMapRoutes.
            typeMapRoutes = !typeMapRoutes;
            if (typeMapRoutes) {
                switchMapToRoutes();
                editTextSearchMapa.setHint(getString(R.string.search_route_map));
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"change to routes map"}, "select_action");
            } else {
                switchMapToPois();
                editTextSearchMapa.setHint(getString(R.string.search_pois));
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"change to pois map"}, "select_action");
            }
            // Clearing the text runs the watcher, which drops results from the previous mode.
            editTextSearchMapa.setText("");
        });
    }

    /**
     * Cambia el mapa a las rutas.
     */
    private void switchMapToRoutes() {
        // Switches the UI and data to routes. POI-only controls hide, the POI source is reset, the
        // selection is dropped, and routes are requested for the padded visible bounds. The switch
        // button stays disabled until that request answers.
        textViewTitleSwitch.setText(ctx.getString(R.string.button_switch_map_pois));
        textViewTitleSwitch.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
        buttonSwitchMap.setBackgroundResource(R.drawable.rounded_background_5dp_ripple_effect_border);
        buttonSwitchMap.setEnabled(false);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        this.recyclerViewFilters.setVisibility(View.GONE);
        this.floatingVisitPoi.hide();
        this.floatingAddToRoute.hide();
        this.navigationButton.hide();
        this.createRouteButton.show();
        // Here the buttons are anchored above the route cards when those cards are not INVISIBLE.
        // selectRoute does the same when they are.
        if (recyclerViewRoutesMap.getVisibility() != View.INVISIBLE) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(parentBottomConstraint);
            constraintSet.connect(R.id.myLocationButton, ConstraintSet.BOTTOM, R.id.recyclerViewRoutesMap, ConstraintSet.TOP);
            constraintSet.connect(R.id.buttonSwitchMap, ConstraintSet.BOTTOM, R.id.recyclerViewRoutesMap, ConstraintSet.TOP);
            constraintSet.applyTo(parentBottomConstraint);
        }

        if (this.recyclerViewPoisMap.getVisibility() == View.VISIBLE) {
            YoYo.with(Techniques.SlideOutDown).duration(250).interpolate(new DecelerateInterpolator()).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    recyclerViewPoisMap.setVisibility(View.GONE);
                }
            }).playOn(this.recyclerViewPoisMap);
        }
        if (this.recyclerViewSearchMap.getVisibility() == View.VISIBLE) {
            this.recyclerViewSearchMap.setVisibility(View.VISIBLE);
        }
        // Removing the POI markers and the selection here means a late POI reply is not drawn,
        // because loadPois applies data only outside routes mode.
        this.source.setGeoJson(FeatureCollection.fromJson(""));
        this.selectedFeaturePoi = null;
        updateGeoJsonRoutesWithNewParameters();
    }

    /**
     * Cambia el mapa a los pois.
     */
    private void switchMapToPois() {
        // The reverse switch. Route controls hide, the route cards slide out before the sheet
        // collapses, the four route sources are reset, and resetPoisMap requests POIs for the
        // exact visible bounds. Its reply re-enables the switch button.
        textViewTitleSwitch.setText(ctx.getString(R.string.button_switch_map_routes));
        textViewTitleSwitch.setTextColor(ContextCompat.getColor(ctx, R.color.white));
        buttonSwitchMap.setBackgroundResource(R.drawable.rounded_background_5dp_ripple_effect_orange);
        buttonSwitchMap.setEnabled(false);

        if (recyclerViewPoisMap.getVisibility() != View.INVISIBLE) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(parentBottomConstraint);
            constraintSet.connect(R.id.myLocationButton, ConstraintSet.BOTTOM, R.id.recyclerViewPoisMap, ConstraintSet.TOP);
            constraintSet.connect(R.id.buttonSwitchMap, ConstraintSet.BOTTOM, R.id.recyclerViewPoisMap, ConstraintSet.TOP);
            constraintSet.applyTo(parentBottomConstraint);
        }

        this.createRouteButton.hide();

        if (recyclerViewRoutesMap.getVisibility() == View.VISIBLE) {
            YoYo.with(Techniques.SlideOutDown).duration(250).interpolate(new DecelerateInterpolator()).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    recyclerViewRoutesMap.setVisibility(View.GONE);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }).playOn(this.recyclerViewRoutesMap);
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        this.recyclerViewFilters.setVisibility(View.VISIBLE);
        this.floatingVisitPoi.show();

        this.sourceRoutes.setGeoJson(FeatureCollection.fromJson(""));
        this.geoJsonSourceRoutesRouting.setGeoJson(FeatureCollection.fromJson(""));
        this.sourceItemsRoute.setGeoJson(FeatureCollection.fromJson(""));
        this.sourceStartFinishRoute.setGeoJson(FeatureCollection.fromJson(""));
        this.selectedFeatureRoute = null;
        resetPoisMap();
    }

    /**
     * Marca el poi seleccionado como visitado.
     */
    private void setVisitPoi() {
        // Marks the selected POI as visited. If its point lies outside the visible region, the
        // camera flies there at zoom 16. The pin animation then changes the marker's type, and the
        // server call records the visit. selectedFeaturePoi must be set.
        if (this.featureCollection.features() != null) {
            for (Feature feature : featureCollection.features()) {
                if (feature.getStringProperty("id").equals(selectedFeaturePoi.getStringProperty("id"))) {
                    LatLngBounds latLngBounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
                    Point coordinates = (Point) selectedFeaturePoi.geometry();
                    // Intersecting the visible bounds with a zero-size box at the POI gives null
                    // when the POI is off screen.
                    boolean checkStatus = latLngBounds.intersect(coordinates.latitude(), coordinates.longitude(), coordinates.latitude(), coordinates.longitude()) == null;
                    if (checkStatus) {
                        CameraPosition newPosition = new CameraPosition.Builder()
                                .target(new LatLng(coordinates.latitude(), coordinates.longitude()))
                                .zoom(16.0)
                                .build();
                        mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition), 750);
                    }
                    visitPoiAnimation();
                    // Remembered so that a reload during the animation keeps the visited type.
                    idLastPoiVisited = feature.getStringProperty("id");
                    source.setGeoJson(featureCollection);
                    break;
                }
            }
        }
        setPoiVisited(selectedFeaturePoi.getStringProperty("id"));
        if (selectedFeaturePoi.getBooleanProperty("promoted")) {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map button promoted"}, "select_action", selectedFeaturePoi.getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);
        } else {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map button"}, "select_action", selectedFeaturePoi.getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);
        }
    }

    //Interpola linealmente entre dos puntos
    private static class PointEvaluator implements TypeEvaluator<Point> {
        /**
         * Linear interpolation of longitude and latitude. Example: fraction 0.5 between (lng 0,
         * lat 0) and (lng 2, lat 4) gives (1, 2). It is used to slide the ring between two
         * successive locations.
         */
        @Override
        public Point evaluate(float fraction, Point startValue, Point endValue) {
            return Point.fromLngLat(
                    startValue.longitude() + fraction * (endValue.longitude() - startValue.longitude()),
                    startValue.latitude() + fraction * (endValue.latitude() - startValue.latitude()));
        }
    }

    //Activo el boton de visitar si hay algun poi no visitado a distancia visitable
    private void checkIfHasPointsNearbyToIdentify() {
        // Turns the visit button on, with a pulse, when some POI within DISTANCE_VISITABLE meters
        // is unvisited. The first such POI decides. If a POI is selected but is out of range, or
        // its distance is unknown (0), the button stays off even when another POI is near.
        boolean hasPointsnearby = false;
        if (featureCollection != null && featureCollection.features() != null) {
            for (Feature feature : featureCollection.features()) {
                if (getCoordinatesSelectedPOI(feature) != 0 && getCoordinatesSelectedPOI(feature) < DISTANCE_VISITABLE) {
                    if (feature.getStringProperty("visited").equals("0")) {
                        if (selectedFeaturePoi != null &&
                                (getCoordinatesSelectedPOI(selectedFeaturePoi) == 0 ||
                                        !(getCoordinatesSelectedPOI(selectedFeaturePoi) < DISTANCE_VISITABLE))) {
                            break;
                        }
                        hasPointsnearby = true;
                        break;
                    }
                }
            }
        }

        if (hasPointsnearby) {
            // The pulse is started only when none is running, so repeated location updates do not
            // restart it.
            if (floatingVisitPoi.getAnimation() == null || !floatingVisitPoi.getAnimation().hasStarted()) {
                floatingVisitPoi.setImageDrawable(ContextCompat.getDrawable(ctx, com.lanranex.R.drawable.ic_map_visit));
                floatingVisitPoi.startAnimation(AnimationUtils.loadAnimation(ctx, com.lanranex.R.anim.size_big_small_infinite));
            }
        } else {
            floatingVisitPoi.setImageDrawable(ContextCompat.getDrawable(ctx, com.lanranex.R.drawable.ic_map_visit_disabled));
            floatingVisitPoi.clearAnimation();
        }
    }

    //Calculo de distancia
    private double calculateDistanceOfPoints(Double latitudeItem, Double longitudeItem) {
        // Great-circle distance from the last known location, converted from Turf's default
        // kilometers into meters: 0.25 km gives 250. It returns 0 when there is no component or no
        // known location, which callers read as unknown.
        if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {
            Point destinationPoint = Point.fromLngLat(longitudeItem, latitudeItem);
            Point originPoint = Point.fromLngLat(locationComponent.getLastKnownLocation().getLongitude(),
                    locationComponent.getLastKnownLocation().getLatitude());
            double distance = TurfMeasurement.distance(destinationPoint, originPoint);

            return distance * 1000; //metros
        } else {
            return 0;
        }
    }

    //Obtengo la distancia al item
    private double getCoordinatesSelectedPOI(Feature feature) {
        // Distance in meters from the user to a point feature. Without a location component, or
        // when the geometry JSON cannot be read, it returns DISTANCE_VISITABLE + 1 so the POI
        // counts as out of range. With a component but no known location,
        // calculateDistanceOfPoints returns 0.
        try {
            double distance = DISTANCE_VISITABLE + 1;
            if (locationComponent != null) {
                JSONArray jsonArray = null;
                if (feature.geometry() != null) {
                    jsonArray = new JSONObject(feature.geometry().toJson()).getJSONArray("coordinates");
                }

                Double destinationLongitude = null, destinationLatitude = null;
                if (jsonArray != null) {
                    // GeoJSON point coordinates list longitude first and latitude second.
                    destinationLongitude = Double.parseDouble(jsonArray.get(0).toString());
                    destinationLatitude = Double.parseDouble(jsonArray.get(1).toString());
                }
                distance = calculateDistanceOfPoints(destinationLatitude, destinationLongitude);
            }
            return distance;
        } catch (JSONException e) {
            e.printStackTrace();
            return DISTANCE_VISITABLE + 1;
        }
    }

    /**
     * Circle polygon of the given radius in kilometers around the center, with CIRCLE_STEPS
     * vertices.
     */
    private Polygon getTurfPolygon(float circleRadius, Point center) {
        return TurfTransformation.circle(center, circleRadius, Constants.CIRCLE_STEPS, "kilometers");
    }

    //Guardo las imagenes de las comunidades
    private void createImageCommunity(String idPoi, String imageUrl, String idCommunity, String nameCommunity, String placeHolder, int status) {
        // Builds a composite marker image once per name and adds it to the style. The name is
        // idCommunity followed by idPoi, with an underscore and nameCommunity between them when
        // status is 1. The placeholder drawable is found by resource name. Glide loads imageUrl at
        // the placeholder's size, or at half its height when status is 3, and the result is drawn
        // to the right of the placeholder on a canvas twice as wide.
        String nameIconCommunity;
        if (status == 1) {
            nameIconCommunity = idCommunity + "_" + nameCommunity + idPoi;
        } else {
            nameIconCommunity = idCommunity + idPoi;
        }

        int idDrawablePlaceHolder = getResources().getIdentifier(placeHolder, "drawable", ctx.getPackageName());

        // Does nothing when the style already has an image under that name, so repeated route
        // loads reuse it.
        if (Objects.requireNonNull(mapbox.getStyle()).getImage(nameIconCommunity) == null) {
            //Agrego la imagen a la capa
            final Bitmap[] bitmapPoi = {Tools.drawableToBitmap(ContextCompat.getDrawable(ctx, idDrawablePlaceHolder))};

            int widthImageAnimation, heightImageAnimation;
            if (status == 3) {
                widthImageAnimation = bitmapPoi[0].getWidth();
                heightImageAnimation = bitmapPoi[0].getHeight() / 2;
            } else {
                widthImageAnimation = bitmapPoi[0].getWidth();
                heightImageAnimation = bitmapPoi[0].getHeight();
            }

            Glide.with(ctx)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new CustomTarget<Bitmap>(widthImageAnimation, heightImageAnimation) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // Example: a 40 by 60 placeholder gives an 80 by 60 canvas. A loaded
                            // image 30 pixels wide is drawn at x = 20, overlapping the right half
                            // of the placeholder.
                            Bitmap resultBitmap = Bitmap.createBitmap(bitmapPoi[0].getWidth() + bitmapPoi[0].getWidth(),
                                    bitmapPoi[0].getHeight(),
                                    Bitmap.Config.ARGB_8888);
                            Canvas canvasBitmap = new Canvas(resultBitmap);
                            canvasBitmap.drawBitmap(bitmapPoi[0], 0f, 0f, null);

                            float space = resource.getWidth() / 1.5f;
                            canvasBitmap.drawBitmap(resource, space, 0f, null);

                            // The image is added asynchronously, so until the download finishes
                            // the style has no image under this name.
                            mapbox.getStyle().addImage(nameIconCommunity, resultBitmap);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
    }

    //Animo el circulo que aparece cuando busco en el mapa
    private void animateLottieStart() {
        //Animo agrandar el circulo
        ValueAnimator animator = ValueAnimator.ofFloat(0.5f, 2);
        // Shows the progress animation and scales it from 0.5 to 2 over 200 ms. loadPois,
        // getMapRoutes and selectRoute start it, and animateLottieFinal in their replies hides it.
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                progressLottie.setVisibility(View.VISIBLE);
                progressLottie.playAnimation();
            }
        });
        animator.addUpdateListener(animation -> {
            progressLottie.setScaleX((Float) animation.getAnimatedValue());
            progressLottie.setScaleY((Float) animation.getAnimatedValue());
        });
        animator.start();
    }

    //Escondo el circulo
    private void animateLottieFinal() {
        //Animo achicar el circulo que aparece al buscar en el mapa
        ValueAnimator animator = ValueAnimator.ofFloat(2, 0.5f);
        // The reverse of animateLottieStart: it scales from 2 to 0.5 over 200 ms and then hides
        // the view.
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationStart(animation);
                progressLottie.setVisibility(View.GONE);
            }
        });
        animator.addUpdateListener(animation -> {
            progressLottie.setScaleX((Float) animation.getAnimatedValue());
            progressLottie.setScaleY((Float) animation.getAnimatedValue());
        });
        animator.start();
    }

    //Creo el anillo, para que aparezca al buscar en el mapa
    private void createRing(Point center) {
        // Draws the ring around the user. On the first load, it grows the ring from 0.005 km to
        // the outer radius over 200 ms. Later, when a previous location exists, it slides the ring
        // from that location to the current one over 2 s. With no previous location it places the
        // ring directly.
        if (firstLoad) {
            //Creo un anillo de buscando de inicio
            ValueAnimator circleAnimator = new ValueAnimator();
            circleAnimator.setObjectValues(0.005f, Constants.OUTER_CIRCLE_KILOMETER_RADIUS);
            circleAnimator.setDuration(200);
            circleAnimator.addUpdateListener(animation -> {
                Polygon polygonCircle = getTurfPolygon((Float) animation.getAnimatedValue(), center);
                // The hole radius trails the outer radius by MILE_DIFFERENCE_BETWEEN_CIRCLES, so
                // the ring keeps a fixed width while it grows.
                Polygon polygonCircle2 = getTurfPolygon((Float) animation.getAnimatedValue() - Constants.MILE_DIFFERENCE_BETWEEN_CIRCLES, center);
                Feature circleUserFeature = Feature.fromGeometry(Polygon.fromOuterInner(
                        LineString.fromLngLats(TurfMeta.coordAll(polygonCircle, false)), LineString.fromLngLats(
                                TurfMeta.coordAll(polygonCircle2, false))));
                sourceCircle.setGeoJson(FeatureCollection.fromFeature(circleUserFeature));
            });
            circleAnimator.start();
        } else if (antLocation != null) {
            ValueAnimator pointValueAnimation = null;
            if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {
                pointValueAnimation = ValueAnimator.ofObject(new PointEvaluator(),
                        Point.fromLngLat(antLocation.getLongitude(), antLocation.getLatitude()),
                        Point.fromLngLat(locationComponent.getLastKnownLocation().getLongitude(), locationComponent.getLastKnownLocation().getLatitude()));
            }

            if (pointValueAnimation != null) {
                pointValueAnimation.setDuration(2000);
                pointValueAnimation.setInterpolator(new DecelerateInterpolator());
                pointValueAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // The location callback reads isAnimCircle and does not start another
                        // slide while this one runs.
                        isAnimCircle = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        isAnimCircle = false;
                    }
                });
                pointValueAnimation.addUpdateListener(valueAnimator -> {
                    Point animatedPoint = ((Point) valueAnimator.getAnimatedValue());
                    sourceCircle.setGeoJson(FeatureCollection.fromFeature(createFeatureRing(animatedPoint)));
                });
                pointValueAnimation.start();
            }
        } else {
            sourceCircle.setGeoJson(FeatureCollection.fromFeature(createFeatureRing(center)));
        }


    }

    //Muestro u oculto el textview de discover un nuevo poi
    private void showHideViewMoreDiscover(boolean isShow) {
        // Fades view more in or out over 100 ms. Visibility flips at the start of a fade-in and at
        // the end of a fade-out, so both fades can be seen. setListener replaces the listener left
        // over from the previous fade.
        if (isShow) {
            textViewViewMore.animate().alpha(1.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    textViewViewMore.setVisibility(View.VISIBLE);
                }
            });
        } else {
            textViewViewMore.animate().alpha(0.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    textViewViewMore.setVisibility(View.GONE);
                }
            });
        }
    }

    //Esconde el layout para los resultados de la busqueda
    private void resetAndHideLayoutResultsSearch() {
        // Clears the results, hides the history, and slides the panel back to translation 0,
        // making it GONE once the slide ends.
        listPlacesSearch = new ArrayList<>();
        if (adapterSearchMap != null) {
            adapterSearchMap.setArrayListResults(listPlacesSearch);
            adapterSearchMap.notifyDataSetChanged();
        }

        if (layoutHistoryResults.getVisibility() == View.VISIBLE) {
            layoutHistoryResults.setVisibility(View.GONE);
        }

        layoutSearchMap.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                layoutSearchMap.setVisibility(View.GONE);
            }
        });
    }

    //Muestro el layout para los resultados de la busqueda
    private void showLayoutResultsSearch() {
        // Makes the panel visible at alpha 0, then slides and fades it in. The first showing moves
        // it by its full height; later showings move it by its height minus the height of the
        // search bar.
        layoutSearchMap.setVisibility(View.VISIBLE);
        layoutSearchMap.setAlpha(0);
        int heightLayoutInit;
        if (firstLoadResults) {
            heightLayoutInit = layoutSearchMap.getHeight();
            firstLoadResults = false;
        } else {
            heightLayoutInit = layoutSearchMap.getHeight() - layoutSearchMapBar.getHeight();
        }
        layoutSearchMap.animate().translationY(heightLayoutInit).alpha(1).setListener(null);
    }

    //ANIMACIONES POI'S
    private void initAnimationsPOIs() {
        // Both animators drive one iconSize expression: features whose selected flag is true take
        // the animated value, and all others take 1. Grow runs from 1 to 1.5 and shrink from 1.5
        // to 1, 200 ms each. Shrink clears the selected flags only at its end, so the icon reaches
        // size 1 before the flag goes.
        animatorSelect = new ValueAnimator();
        animatorSelect.setObjectValues(1f, 1.5f);
        animatorSelect.setDuration(200);
        animatorSelect.addUpdateListener(animation -> {
            myLayer.setProperties(
                    iconSize(
                            switchCase(
                                    eq(get("selected"), true), literal((Float) animation.getAnimatedValue()),
                                    literal(1f)
                            )
                    )
            );
        });

        animatorDeselect = new ValueAnimator();
        animatorDeselect.setObjectValues(1.5f, 1f);
        animatorDeselect.setDuration(200);
        animatorDeselect.addUpdateListener(animation -> {
            myLayer.setProperties(
                    iconSize(
                            switchCase(
                                    eq(get("selected"), true), literal((Float) animation.getAnimatedValue()),
                                    literal(1f)
                            )
                    )
            );
        });

        animatorDeselect.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setUnSelectedPropertyFeatureCollectionsPois();
            }
        });
    }

    /**
     * Hands the enlarged icon from the old POI to the new one. First it shrinks from 1.5 to 1 in
     * 100 ms while the old POI is still flagged, then it swaps the flags at the end of that step,
     * then it grows from 1 to 1.5 in 200 ms. The AnimatorSet keeps this order; swapping the flags
     * earlier would shrink the new POI instead.
     */
    private void switchPoisAnimation(String idPoiSelected) {
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues(1.5f, 1f);
        animator.setDuration(100);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setUnSelectedPropertyFeatureCollectionsPois();
                setSelectedPropertyFeatureCollectionsPois(idPoiSelected);
            }
        });
        animator.addUpdateListener(animation -> {
            myLayer.setProperties(
                    iconSize(
                            switchCase(
                                    eq(get("selected"), true), literal((Float) animation.getAnimatedValue()),
                                    literal(1f)
                            )
                    )
            );
        });

        ValueAnimator animator2 = new ValueAnimator();
        animator2.setObjectValues(1f, 1.5f);
        animator2.setDuration(200);
        animator2.addUpdateListener(animation -> {
            myLayer.setProperties(
                    iconSize(
                            switchCase(
                                    eq(get("selected"), true), literal((Float) animation.getAnimatedValue()),
                                    literal(1f)
                            )
                    )
            );
        });


        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator).before(animator2);
        animatorSet.start();
    }

    /**
     * Anima los puntos ganados y el pin del POI al visitarlo
     */

    private void visitPoiAnimation() {
        // Plays the visit effect at the selected POI: a points badge and a burst, each on its own
        // source, plus a bounce of the pin. Earlier runs are cancelled first. Both sets are fields
        // so that the next call can find them.
        if (animatorSetPoints.isRunning()) {
            animatorSetPoints.cancel();
        }

        if (animatorSetAll.isRunning()) {
            animatorSetAll.cancel();
        }

        // A bare feature at the POI's geometry, with no properties, is enough for the two
        // fixed-image layers.
        Feature singleFeature = Feature.fromGeometry(selectedFeaturePoi.geometry());
        sourcePoints.setGeoJson(singleFeature); // Aquí estableces en qué ubicación quieres que se vean los puntos ganados
        sourceExplosion.setGeoJson(singleFeature); // Aquí establezco la explosión en esa misma ubicación

        // Badge timeline: it rises 25 units over the full 2000 ms. In parallel, it pops from 0 to
        // 1.2 to 1 over 500 ms alongside the burst, which grows from 0 to 1.2 over 750 ms and
        // fades out between 500 and 750 ms. Then the badge shrinks and fades between 2250 and 2500
        // ms.
        ValueAnimator animatorEarnedPoints = new ValueAnimator();
        animatorEarnedPoints.setObjectValues(0f, -25f);
        animatorEarnedPoints.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorEarnedPoints.setDuration(2000);
        animatorEarnedPoints.addUpdateListener(animation -> pointsEarn.setProperties(iconTranslate(new Float[]{0f, (Float) animation.getAnimatedValue()})));
        animatorEarnedPoints.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                pointsEarn.setProperties(iconOpacity(1f));
            }
        });

        ValueAnimator animatorExplosion = new ValueAnimator();
        animatorExplosion.setObjectValues(0f, 1.2f);
        animatorExplosion.setDuration(750);
        animatorExplosion.addUpdateListener(animation -> explosionPoints.setProperties(iconSize((float) animation.getAnimatedValue())));

        ValueAnimator animatorExplosionFade = new ValueAnimator();
        animatorExplosionFade.setObjectValues(1f, 0f);
        animatorExplosionFade.setStartDelay(500);
        animatorExplosionFade.setDuration(250);
        animatorExplosionFade.addUpdateListener(animation -> explosionPoints.setProperties(iconOpacity((float) animation.getAnimatedValue())));
        animatorExplosionFade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The ranking icon shakes when the burst has faded, about 750 ms in.
                layoutRanking.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.shake));
            }
        });

        ValueAnimator animatorGirarDosLineas = new ValueAnimator();
        animatorGirarDosLineas.setObjectValues(0f, 1.2f);
        animatorGirarDosLineas.setDuration(250);
        animatorGirarDosLineas.addUpdateListener(animation -> pointsEarn.setProperties(iconSize((float) animation.getAnimatedValue())));

        ValueAnimator animatorGirarDosLineas2 = new ValueAnimator();
        animatorGirarDosLineas2.setObjectValues(1.2f, 1f);
        animatorGirarDosLineas2.setDuration(250);
        animatorGirarDosLineas2.addUpdateListener(animation -> pointsEarn.setProperties(iconSize((float) animation.getAnimatedValue())));

        ValueAnimator animatorGirarDosLineas3 = new ValueAnimator();
        animatorGirarDosLineas3.setObjectValues(1f, 0.8f);
        animatorGirarDosLineas3.setStartDelay(1500);
        animatorGirarDosLineas3.setDuration(250);
        animatorGirarDosLineas3.addUpdateListener(animation -> pointsEarn.setProperties(iconSize((float) animation.getAnimatedValue())));

        ValueAnimator animatorGirarDosLineas4 = new ValueAnimator();
        animatorGirarDosLineas4.setObjectValues(1f, 0f);
        animatorGirarDosLineas4.setStartDelay(1500);
        animatorGirarDosLineas4.setDuration(250);
        animatorGirarDosLineas4.addUpdateListener(animation -> pointsEarn.setProperties(iconOpacity((float) animation.getAnimatedValue())));

        AnimatorSet animatorSetDosLineas1 = new AnimatorSet();
        AnimatorSet animatorSetDosLineas2 = new AnimatorSet();
        AnimatorSet animatorSetDosLineas3 = new AnimatorSet();
        AnimatorSet animatorSetDosLineas4 = new AnimatorSet();
        AnimatorSet animatorSetDosLineas5 = new AnimatorSet();
        animatorSetPoints = new AnimatorSet();


        // At the end, the badge and burst return to their resting size, opacity and translation,
        // and their sources are reset, so a later visit starts from the same state.
        animatorSetPoints.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                pointsEarn.setProperties(iconOpacity(0f));
                pointsEarn.setProperties(iconSize(0f));
                pointsEarn.setProperties(iconTranslate(new Float[]{0f, 0f}));
                sourcePoints.setGeoJson(FeatureCollection.fromJson(""));
                explosionPoints.setProperties(iconSize(1f));
                explosionPoints.setProperties(iconOpacity(1f));
                sourceExplosion.setGeoJson(FeatureCollection.fromJson(""));
            }
        });

        animatorSetDosLineas1.playSequentially(animatorGirarDosLineas, animatorGirarDosLineas2);
        animatorSetDosLineas2.playTogether(animatorExplosion, animatorExplosionFade);
        animatorSetDosLineas3.playTogether(animatorSetDosLineas1, animatorSetDosLineas2);
        animatorSetDosLineas4.playTogether(animatorGirarDosLineas3, animatorGirarDosLineas4);
        animatorSetDosLineas5.playSequentially(animatorSetDosLineas3, animatorSetDosLineas4);
        animatorSetPoints.playTogether(animatorEarnedPoints, animatorSetDosLineas5);
        animatorSetPoints.start();

        //----------------------- ANIMACION PIN -------------------------------

        ValueAnimator animationTamEsquinasPin = new ValueAnimator();
        // Pin bounce: 1.5 to 0.8, 0.8 to 1.8, 1.8 to 1.2 and 1.2 to 1.48, 850 ms in total. It
        // applies only to the feature flagged as selected.
        animationTamEsquinasPin.setObjectValues(1.5f, 0.8f);
        animationTamEsquinasPin.setDuration(200);
        animationTamEsquinasPin.addUpdateListener(animation -> myLayer.setProperties(iconSize(Expression.switchCase(
                eq(Expression.get("selected"), true),
                Expression.literal((float) animation.getAnimatedValue()),
                Expression.literal((1.0f))
        ))));

        ValueAnimator animationTamEsquinasPin2 = new ValueAnimator();
        animationTamEsquinasPin2.setObjectValues(0.8f, 1.8f);
        animationTamEsquinasPin2.setDuration(200);
        animationTamEsquinasPin2.addUpdateListener(animation -> myLayer.setProperties(iconSize(Expression.switchCase(
                eq(Expression.get("selected"), true),
                Expression.literal((float) animation.getAnimatedValue()),
                Expression.literal((1.0f))
        ))));

        // The marker switches to its visited type at the start of the second step, while the icon
        // is at its smallest size of 0.8.
        animationTamEsquinasPin2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (selectedFeaturePoi.properties() != null) {
                    selectedFeaturePoi.properties().addProperty("visited", "1");
                    String poiType = selectedFeaturePoi.getStringProperty("type");
                    // Locked types and "saved" keep their flags when they turn visited. Any other
                    // type, including one already visited, becomes plain "visited".
                    switch (poiType) {
                        case "locked_promoted":
                            selectedFeaturePoi.properties().addProperty("type", "visited_promoted");
                            break;
                        case "locked_saved":
                        case "saved":
                            selectedFeaturePoi.properties().addProperty("type", "visited_saved");
                            break;
                        case "locked_saved_promoted":
                            selectedFeaturePoi.properties().addProperty("type", "visited_saved_promoted");
                            break;
                        default:
                            selectedFeaturePoi.properties().addProperty("type", "visited");
                            break;
                    }
                }
                // The edit reaches the map only through featureCollection, so it shows when
                // selectedFeaturePoi is the instance held there.
                source.setGeoJson(featureCollection);
            }
        });

        AnimatorSet animatorSetEsquinas = new AnimatorSet();
        animatorSetEsquinas.playSequentially(animationTamEsquinasPin, animationTamEsquinasPin2);

        ValueAnimator animationTamEsquinasPin5 = new ValueAnimator();
        animationTamEsquinasPin5.setObjectValues(1.8f, 1.2f);
        animationTamEsquinasPin5.setDuration(250);
        animationTamEsquinasPin5.addUpdateListener(animation -> myLayer.setProperties(iconSize(Expression.switchCase(
                eq(Expression.get("selected"), true),
                Expression.literal((float) animation.getAnimatedValue()),
                Expression.literal((1.0f))
        ))));

        ValueAnimator animationTamEsquinasPin6 = new ValueAnimator();
        animationTamEsquinasPin6.setObjectValues(1.2f, 1.48f);
        animationTamEsquinasPin6.setDuration(200);
        animationTamEsquinasPin6.addUpdateListener(animation -> myLayer.setProperties(iconSize(Expression.switchCase(
                eq(Expression.get("selected"), true),
                Expression.literal((float) animation.getAnimatedValue()),
                Expression.literal((1.0f))
        ))));

        AnimatorSet animatorSetEsquinas2 = new AnimatorSet();
        animatorSetEsquinas2.playSequentially(animationTamEsquinasPin5, animationTamEsquinasPin6);

        animatorSetAll = new AnimatorSet();
        animatorSetAll.playSequentially(animatorSetEsquinas, animatorSetEsquinas2);
        animatorSetAll.start();
    }

    /**
     * Comprueba si se puede volver atrás
     *
     * @return boolean
     */

    public boolean checkBackState() {

        // Back handling for the host. In one press it closes whichever of the search panel, POI
        // cards and route cards are open, and returns false. Otherwise, in routes mode, it
        // switches to POIs and returns false. Only in POI mode with nothing open does it return
        // true.
        if (layoutSearchMap.getVisibility() == View.VISIBLE || recyclerViewPoisMap.getVisibility() == View.VISIBLE || recyclerViewRoutesMap.getVisibility() == View.VISIBLE) {

            if (layoutSearchMap.getVisibility() == View.VISIBLE) {
                editTextSearchMapa.clearFocus();
                resetAndHideLayoutResultsSearch();
                if (!typeMapRoutes) recyclerViewFilters.setVisibility(View.VISIBLE);
            }
            if (recyclerViewPoisMap.getVisibility() == View.VISIBLE) {
                deselectPoi();
            }
            if (recyclerViewRoutesMap.getVisibility() == View.VISIBLE) {
                deselectRoutes();
            }
            return false;
        } else if (typeMapRoutes) {
            typeMapRoutes = false;
            switchMapToPois();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rebuilds the discover list from the loaded POIs. It keeps items inside the visible bounds,
     * at most LIMIT_ITEMS_DISCOVER of them in collection order, then shuffles them and moves the
     * default-image ones to the end. Example: with 15 visible POIs, the first 10 encountered are
     * kept. An empty result shows the empty view.
     */
    private void getMapPoisDiscover() {
        // Both lists are replaced, which drops the placeholders and any earlier impression flags.
        listItemsDiscover = new ArrayList<>();
        listMapListItems = new ArrayList<>();

        if (featureCollection != null && featureCollection.features() != null) {

            for (Feature feature : featureCollection.features()) {

                try {

                    String id = feature.getStringProperty("id");
                    String image = feature.getStringProperty("image");
                    String title = feature.getStringProperty("title");
                    String nameIcon = feature.getStringProperty("name_icon_map");
                    String poi_category = feature.getStringProperty("poi_category");
                    String type = feature.getStringProperty("type");
                    boolean promoted = feature.getBooleanProperty("promoted");

                    if (feature.geometry() != null) {
                        // A feature whose geometry JSON fails to parse is skipped by the catch.
                        JSONArray coordinatesArray = new JSONObject(feature.geometry().toJson()).getJSONArray("coordinates");
                        double longitude = Double.parseDouble(coordinatesArray.get(0).toString());
                        double latitude = Double.parseDouble(coordinatesArray.get(1).toString());

                        DiscoverItem discoverItem = new DiscoverItem(id, title, image, Constants.ITEM_TYPE_DISCOVER_POI, false, promoted);

                        discoverItem.setLatitude(latitude);
                        discoverItem.setLongitude(longitude);
                        // poiCategory receives the icon key and poiCategoryDisplay the readable
                        // category. DiscoverAdapter relies on that split.
                        discoverItem.setPoiCategory(nameIcon);
                        discoverItem.setPoiCategoryDisplay(poi_category);
                        discoverItem.setPoiStatus(type);

                        listItemsDiscover.add(discoverItem);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        LatLngBounds latLngBounds = mapbox.getProjection().getVisibleRegion().latLngBounds;

        // Como máximo 10 POIs dentro de la región visible del mapa
        ArrayList<DiscoverItem> listItemsValidate = new ArrayList<>();
        int c = 0;
        for (DiscoverItem object : listItemsDiscover) {
            if (c < LIMIT_ITEMS_DISCOVER && object.getLatitude() <= latLngBounds.getLatNorth() && object.getLatitude() >= latLngBounds.getLatSouth() && object.getLongitude() <= latLngBounds.getLonEast() && object.getLongitude() >= latLngBounds.getLonWest()) {
                listItemsValidate.add(object);
                c++;
            }
        }
        listItemsDiscover = listItemsValidate;

        if (!listItemsDiscover.isEmpty()) {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                showHideViewMoreDiscover(true);
            textViewSubtitleDiscover.setText(ctx.getString(R.string.subtitle_discover));
            Collections.shuffle(listItemsDiscover);

            // Los POIs con la imagen por defecto van al final
            ArrayList<DiscoverItem> listItemsDiscoverTest = new ArrayList<>();
            ArrayList<DiscoverItem> listItemsDiscoverUnSort = new ArrayList<>();
            for (DiscoverItem object : listItemsDiscover) {
                String image = object.getImage();
                // The file name after the last slash decides the group, so image must not be null
                // here.
                String[] stringSplit = image.split("/");
                if (stringSplit[stringSplit.length - 1].equals("testDefault.jpg"))
                    listItemsDiscoverTest.add(object);
                else listItemsDiscoverUnSort.add(object);
            }
            // listItemsDiscover now points to the same list that receives the default-image items
            // next, so those items end up last.
            listItemsDiscover = listItemsDiscoverUnSort;
            listItemsDiscoverUnSort.addAll(listItemsDiscoverTest);

            setRecyclerViewDiscover();
        } else {
            showHideViewMoreDiscover(false);
            layoutEmptyDiscover.setVisibility(View.VISIBLE);
            textViewSubtitleDiscover.setText(ctx.getString(R.string.subtitle_empty_discover));
            recyclerViewDiscover.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point of the location chain. With both permissions granted it checks GPS. Otherwise it
     * requests them, first showing an explanation dialog when the platform says one is due.
     */
    private void enableLocationComponent() {

        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            checkGPSProviderEnable();

        } else {

            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {

                AlertDialog dialog = new AlertDialog.Builder(requireContext()).setTitle(ctx.getString(R.string.alert_permission_location_title)).setMessage(ctx.getString(R.string.alert_permission_location_description)).setPositiveButton(R.string.ok, (dialog1, which) -> {
                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS);
                }).setCancelable(false).create();
                dialog.show();

            } else {

                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS);
            }
        }
    }

    /**
     * If the GPS provider is off, this leads to the settings check dialog. If it is on, the
     * location component starts directly.
     */
    public void checkGPSProviderEnable() {

        final LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            dialogActivateLocation();
        } else {
            initLocationComponent();
        }
    }

    /**
     * Activates the map's location component without its default engine, so the component moves
     * only when the location callback forces updates from this fragment's own engine. The accuracy
     * circle is hidden and the puck shows the compass direction.
     */
    public void initLocationComponent() {
        // Get an instance of the component
        locationComponent = mapbox.getLocationComponent();

        LocationComponentOptions locationComponentOptions = LocationComponentOptions.builder(ctx).accuracyColor(R.color.transparent).accuracyAlpha(0).build();

        if (mapbox != null) {
            // Activate with a built LocationComponentActivationOptions object
            LocationComponentActivationOptions locationComponentActivationOptions = LocationComponentActivationOptions.builder(ctx, Objects.requireNonNull(mapbox.getStyle())).useDefaultLocationEngine(false).locationComponentOptions(locationComponentOptions).build();

            locationComponent.activateLocationComponent(locationComponentActivationOptions);
        }

        // Enable to make component visible
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationComponent.setLocationComponentEnabled(true);
        }

        // Set the component's render mode
        locationComponent.setRenderMode(RenderMode.COMPASS);

        initLocationEngine();
    }

    /**
     * Drops any earlier registration, then asks for high-accuracy updates every
     * DEFAULT_INTERVAL_IN_MILLISECONDS with a 3 m minimum move. It also requests the last known
     * location, which reaches the same callback before the first periodic update. Without both
     * permissions nothing is requested.
     */
    private void initLocationEngine() {
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        locationEngine = LocationEngineProvider.getBestLocationEngine(ctx);

        LocationEngineRequest request = new LocationEngineRequest.Builder(Constants.DEFAULT_INTERVAL_IN_MILLISECONDS).setDisplacement(3.0f).setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).setMaxWaitTime(Constants.DEFAULT_MAX_WAIT_TIME).build();  // Set the minimum displacement between location updates in meters

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates arrive on the main looper because the callback touches views and the map.
            locationEngine.requestLocationUpdates(request, callback, Looper.getMainLooper());
            locationEngine.getLastLocation(callback);
        }
    }

    /**
     * Handles view more. The request carries the visible bounds and zoom. On rc 100, the list sent
     * to MapListActivity is built from features already in featureCollection (POIs inside the
     * bounds, type 1) plus listMapListRoutes, then shuffled. Other rc values show a server error
     * toast or nothing.
     */
    private void getMapListPois(Double latNorth, Double latSouth, Double lngEast, Double lngWest, Double zoom) {
        try {
            JSONObject data = new JSONObject();
            data.put("latNorth", latNorth);
            data.put("latSouth", latSouth);
            data.put("lngEast", lngEast);
            data.put("lngWest", lngWest);
            data.put("zoom", zoom);

            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.example/v19/places/getMapPois.php", data,
                    response -> {
                        try {
                            listMapListItems = new ArrayList<>();
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    if (featureCollection != null) {
                                        if (featureCollection.features() != null) {
                                            for (Feature f : featureCollection.features()) {

                                                try {
                                                    String idPoi = f.getStringProperty("id");
                                                    String imagePoi = f.getStringProperty("image");
                                                    String namePoi = f.getStringProperty("title");
                                                    String avgRatingPoi = f.getStringProperty("avg_rating");
                                                    String totalRatingPoi = f.getStringProperty("total_ratings");
                                                    String category = f.getStringProperty("poi_category");
                                                    String placeName = f.getStringProperty("name_icon_map");
                                                    String type = f.getStringProperty("type");
                                                    // Icon resource name: ic_map_, then the icon key, an
                                                    // underscore and the type.
                                                    String nameIconMap = "ic_map_" + placeName + "_" + type;
                                                    //EXTRACT LOCATION
                                                    if (f.geometry() != null) {
                                                        JSONObject jsonGeometry = new JSONObject(f.geometry().toJson());
                                                        JSONArray arrayLatLng = jsonGeometry.getJSONArray("coordinates");
                                                        Double lng = Double.parseDouble(arrayLatLng.get(0).toString());
                                                        Double lat = Double.parseDouble(arrayLatLng.get(1).toString());
                                                        boolean visited = f.getStringProperty("visited").equals("1");
                                                        boolean saved = f.getStringProperty("saved").equals("1");
                                                        listMapListItems.add(new MapListItem(idPoi, imagePoi, namePoi, avgRatingPoi, totalRatingPoi, category,
                                                                nameIconMap, lat, lng, visited, saved, null, null, null, null, 1));
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    //CHECK EMPTY  AND CHECK VISIBLE BOUNDS
                                    LatLngBounds latLngBounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
                                    ArrayList<MapListItem> finalList = new ArrayList<>();
                                    for (MapListItem m : listMapListItems) {
                                        //Only pois
                                        if (m.getType() == 1) {
                                            //Check is bounds
                                            if (m.getLatitude() <= latLngBounds.getLatNorth() && m.getLatitude() >= latLngBounds.getLatSouth() && m.getLongitude() <= latLngBounds.getLonEast() && m.getLongitude() >= latLngBounds.getLonWest()) {
                                                finalList.add(m);
                                            }
                                        }
                                    }

                                    //ADD ROUTES
                                    finalList.addAll(listMapListRoutes);

                                    //Open activity list with all features
                                    if (finalList.isEmpty()) {
                                        Toast.makeText(ctx, ctx.getString(R.string.map_empty_pois), Toast.LENGTH_SHORT).show();
                                    } else {

                                        // Same one-decimal rounding as the view-more click.
                                        double zoomM = (double) Math.round(mapbox.getCameraPosition().zoom * 10) / 10;
                                        Intent intent = new Intent(ctx, MapListActivity.class);
                                        Collections.shuffle(finalList);
                                        intent.putExtra("listMapItems", finalList);
                                        // The user's position is passed only when a known location
                                        // exists. The list screen receives the bounds and zoom
                                        // either way.
                                        if (locationComponent != null) {
                                            if (locationComponent.getLastKnownLocation() != null) {
                                                double lat = locationComponent.getLastKnownLocation().getLatitude();
                                                double lng = locationComponent.getLastKnownLocation().getLongitude();
                                                intent.putExtra("userLat", lat);
                                                intent.putExtra("userLng", lng);
                                            }
                                        }
                                        intent.putExtra("latNorth", latLngBounds.getLatNorth());
                                        intent.putExtra("latSouth", latLngBounds.getLatSouth());
                                        intent.putExtra("lngEast", latLngBounds.getLonEast());
                                        intent.putExtra("lngWest", latLngBounds.getLonWest());
                                        intent.putExtra("zoom", zoomM);
                                        activityResultMapList.launch(intent);
                                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"discover map"}, "open");
                                    }


                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // The button and spinner are restored after any rc, on a parse error
                            // and in the error listener.
                            textViewViewMore.setEnabled(true);
                            progressBarViewMore.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            textViewViewMore.setEnabled(true);
                            progressBarViewMore.setVisibility(View.GONE);
                        }
                    }, error -> {
                textViewViewMore.setEnabled(true);
                progressBarViewMore.setVisibility(View.GONE);
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //MARKS THE POI AS VISITED AND UNLOCKS IT
    private void setPoiVisited(String idPoi) {
        // Tells the server that a POI was visited. rc 100 and rc 118 update its card: the visited
        // flag, the type, the icon name and a one-shot animation flag. rc 118 also carries a
        // reward and opens RewardWonActivity with the URL-decoded names. rc 101 shows an error
        // toast. The visit button is re-evaluated after any reply that parses.
        try {
            JSONObject data = new JSONObject();
            data.put("idPoi", idPoi);
            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.example/v19/places/setPoiVisited.php", data,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));

                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 101:
                                    Toast.makeText(ctx, ctx.getString(R.string.error_ko), Toast.LENGTH_SHORT).show();
                                    break;
                                case 100:
                                case 118:
                                    //UPDATE THE VISITED POI
                                    for (int i = 0; i < listPoisMapLoaded.size(); i++) {
                                        if (listPoisMapLoaded.get(i).getId().equals(idPoi)) {
                                            Feature feature = listPoisMapLoaded.get(i).getFeature();
                                            if (feature.properties() != null) {
                                                feature.properties().addProperty("visited", "1");
                                                String type = feature.getStringProperty("type");
                                                // Only the listed variants keep their
                                                // suffix. Any other type, including ones already
                                                // visited, becomes plain "visited".
                                                switch (type) {
                                                    case "locked_saved":
                                                    case "saved":
                                                        feature.properties().addProperty("type", "visited_saved");
                                                        break;
                                                    case "locked_promoted":
                                                        feature.properties().addProperty("type", "visited_promoted");
                                                        break;
                                                    case "locked_saved_promoted":
                                                        feature.properties().addProperty("type", "visited_saved_promoted");
                                                        break;
                                                    default:
                                                        feature.properties().addProperty("type", "visited");
                                                        break;
                                                }

                                                String nameIconMap = "ic_map_" + feature.getStringProperty("name_icon_map") + "_" + feature.getStringProperty("type");
                                                String nameCommunity = feature.getStringProperty("community_name");
                                                String imageCommunity = feature.getStringProperty("community_image");

                                            }
                                            // The icon uses the part of the type before the first
                                            // dash; a type without a dash is used whole. Example:
                                            // visited_saved gives ic_map_, the key, and
                                            // _visited_saved.
                                            String typePoi = feature.getStringProperty("type");
                                            String[] typeVals = typePoi.split("-");
                                            String nameIconMap = "ic_map_" + feature.getStringProperty("name_icon_map") + "_" + typeVals[0];
                                            listPoisMapLoaded.get(i).setNameIconMap(nameIconMap);
                                            // The flag makes the next bind play animateIdentifyPoi
                                            // once, and notifyItemChanged with a payload causes
                                            // that bind.
                                            listPoisMapLoaded.get(i).setAnimated(true);

                                            //UPDATE POIS MAP LOADED
                                            if (recyclerViewPoisMap.getAdapter() != null) {
                                                recyclerViewPoisMap.getAdapter().notifyItemChanged(i, listPoisMapLoaded.get(i));
                                            }

                                        }
                                    }

                                    // The reward case: the card update above runs first, then the
                                    // reward screen opens.
                                    if (rc == 118) {
                                        //TROPHY WON
                                        JSONObject dataReward = obj.getJSONObject("data");
                                        String idRoute = dataReward.getString("routeId");
                                        String routeName = URLDecoder.decode(dataReward.getString("routeName"), "UTF-8");
                                        String ownerName = URLDecoder.decode(dataReward.getString("ownerName"), "UTF-8");
                                        String icon = dataReward.getString("icon");
                                        String rewardName = URLDecoder.decode(dataReward.getString("rewardName"), "UTF-8");

                                        Intent intent = new Intent(ctx, RewardWonActivity.class);
                                        intent.putExtra("idRoute", idRoute);
                                        intent.putExtra("routeName", routeName);
                                        intent.putExtra("ownerName", ownerName);
                                        intent.putExtra("icon", icon);
                                        intent.putExtra("rewardName", rewardName);
                                        startActivity(intent);

                                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"assign code promotion route"}, "select_action", idRoute, Constants.ANALYTICS_TYPE_ROUTE);
                                    }

                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            checkIfHasPointsNearbyToIdentify();
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests POIs within the given bounds, with the status flags and the selected categories.
     * Each reply first clears the route data. POI data is applied only if the map is still in POI
     * mode, since the user may have switched while waiting. resize is passed to
     * resetFeatureCollection, where true adds new features to the current set and false replaces
     * it.
     */
    private void loadPois(Double latNorth, Double latSouth, Double lngEast, Double lngWest, Double zoom, Boolean filterVisited, Boolean filterSaved, Boolean filterLocked, boolean resize) {
        try {
            // enableFilters is true while this request is pending and is set back to false once
            // the request finishes.
            enableFilters = true;

            JSONObject data = new JSONObject();
            data.put("latNorth", latNorth);
            data.put("latSouth", latSouth);
            data.put("lngEast", lngEast);
            data.put("lngWest", lngWest);
            data.put("zoom", zoom);
            data.put("filterVisited", filterVisited);
            data.put("filterSaved", filterSaved);
            data.put("filterLocked", filterLocked);
            //FILTERS
            JSONArray filters = new JSONArray();
            for (FilterMap f : listFilterMapQUERY) {
                filters.put(f.getNameDB());
            }
            data.put("categories", filters);


            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.example/v19/places/getMapPois.php", data,
                    response -> {
                        try {
                            //CLEAR ALL ROUTES INFO
                            sourceRoutes.setGeoJson(FeatureCollection.fromJson(""));
                            geoJsonSourceRoutesRouting.setGeoJson(FeatureCollection.fromJson(""));
                            sourceItemsRoute.setGeoJson(FeatureCollection.fromJson(""));
                            sourceStartFinishRoute.setGeoJson(FeatureCollection.fromJson(""));
                            selectedFeatureRoute = null;

                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:

                                    JSONObject dataPois = obj.getJSONObject("data");
                                    // Stored as raw JSON so resetFeatureCollection can parse it.
                                    // geojson keeps the latest reply even in routes mode.
                                    geojson = new JSONObject(dataPois.toString());

                                    //RESET MAP LIST ITEMS
                                    listMapListItems = new ArrayList<>();

                                    //REFRESH FEATURE COLLECTION AND RELOAD INFO
                                    if (!typeMapRoutes) {
                                        if (source != null) {
                                            resetFeatureCollection(resize);

                                            //DRAW RING AT USER LOCATION ON FIRST LOAD
                                            if (featureCollection != null && locationComponent != null && locationComponent.getLastKnownLocation() != null && firstLoad) {
                                                // The ring is drawn at the first known location
                                                // available when a load returns. Once firstLoad is
                                                // false, later rings slide instead of growing.
                                                Double latUser = locationComponent.getLastKnownLocation().getLatitude();
                                                Double lngUser = locationComponent.getLastKnownLocation().getLongitude();
                                                Point point = Point.fromLngLat(lngUser, latUser);
                                                createRing(point);
                                                firstLoad = false;
                                            }

                                            //CHECK IF HAS POIS TO IDENTIFY
                                            checkIfHasPointsNearbyToIdentify();

                                        }

                                        // LOAD DISCOVER MAP LIST
                                        getMapPoisDiscover();
                                    }

                                    //TUTORIAL
                                    if (displayTutorial) {
                                        // The tutorial waits for the first POI reply so that the
                                        // tutorial POI is already in the collection.
                                        showTutorialMap();
                                    }

                                    break;
                                case 101:
                                    break;
                                case 500:
                                    //SHOW SERVER ERROR
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // Re-enables the switch button and the filter chips after any parsed
                            // reply.
                            buttonSwitchMap.setEnabled(true);
                            enableFilters = false;
                            animateLottieFinal();


                        } catch (JSONException e) {
                            e.printStackTrace();
                            enableFilters = false;
                            animateLottieFinal();
                        }
                    }, error -> {
                // The error path also releases the chips and the switch, so a failed load does not
                // leave them blocked.
                buttonSwitchMap.setEnabled(true);
                recyclerViewFilters.setEnabled(true);
                enableFilters = false;
                animateLottieFinal();
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });
            //SHOW LOADING LOTTIE
            animateLottieStart();
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //GET ALL ROUTES IN THE GIVEN BOUNDS
    private void getMapRoutes(Double latNorth, Double latSouth, Double lngEast, Double lngWest) {
        // Requests routes within the given bounds. Each reply clears the POI source and selection,
        // then applies route data only while still in routes mode. The switch button is re-enabled
        // in every outcome.
        try {
            JSONObject data = new JSONObject();
            data.put("latNorth", latNorth);
            data.put("latSouth", latSouth);
            data.put("lngEast", lngEast);
            data.put("lngWest", lngWest);

            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.example/v19/routes/getMapRoutes.php", data,
                    response -> {
                        try {
                            //CLEAR ALL POIS SOURCE
                            source.setGeoJson(FeatureCollection.fromJson(""));
                            selectedFeaturePoi = null;

                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:

                                    JSONObject dataRoutes = obj.getJSONObject("data");
                                    geojsonRoutes = new JSONObject(dataRoutes.toString());

                                    //REFRESH FEATURE COLLECTION AND RELOAD INFO
                                    if (typeMapRoutes) {
                                        resetFeatureCollectionRoutes();
                                    }
                                    break;
                                case 101:
                                    break;
                                case 500:
                                    //SHOW SERVER ERROR
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            buttonSwitchMap.setEnabled(true);


                        } catch (JSONException e) {
                            e.printStackTrace();
                            buttonSwitchMap.setEnabled(true);
                        }
                        animateLottieFinal();
                    }, error -> {
                buttonSwitchMap.setEnabled(true);
                animateLottieFinal();
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });
            animateLottieStart();
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //GET ROUTE ROUTING INFO
    private void getRouteRoutingInfo(String idRoute, boolean resize) {
        // Loads the selected route's path, stops and start/finish markers into their sources, and
        // flies the camera to the route's start over 2 s. The zoom is 13 when resize is true and
        // the current zoom otherwise.
        try {
            JSONObject data = new JSONObject();
            data.put("idRoute", idRoute);
            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.example/v19/routes/getRouteRoutingInfo.php", data,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    JSONObject data1 = obj.getJSONObject("data");
                                    String polyline = data1.getString("polyline");
                                    // The path arrives as an encoded polyline with precision 5.
                                    Feature feature = Feature.fromGeometry(LineString.fromPolyline(polyline, 5));
                                    geoJsonSourceRoutesRouting.setGeoJson(feature);

                                    //ROUTE INFO
                                    JSONObject featureCollectionJSON = data1.getJSONObject("featureCollection");
                                    JSONObject object = new JSONObject(featureCollectionJSON.toString());
                                    sourceItemsRoute.setGeoJson(FeatureCollection.fromJson(String.valueOf(object)));

                                    //START AND FINISH ROUTE INFO
                                    JSONObject featureCollectionJSONSF = data1.getJSONObject("featureCollectionSF");
                                    JSONObject objectSF = new JSONObject(featureCollectionJSONSF.toString());
                                    sourceStartFinishRoute.setGeoJson(FeatureCollection.fromJson(String.valueOf(objectSF)));


                                    //RESIZE CAMERA
                                    JSONArray coordinatesStart = data1.getJSONArray("coordinatesStart");
                                    JSONArray coordinatesFinish = data1.getJSONArray("coordinatesFinish");

                                    //POSITION
                                    double zoom = resize ? 13.0 : mapbox.getCameraPosition().zoom;
                                    // coordinatesStart is longitude then latitude, so index 1 is
                                    // the latitude.
                                    CameraPosition cameraPosition = new CameraPosition.Builder()
                                            .target(new LatLng((double) coordinatesStart.get(1), (double) coordinatesStart.get(0)))
                                            .zoom(zoom)
                                            .build();
                                    mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000);
                                    break;

                                case 101:
                                    Toast.makeText(ctx, ctx.getString(R.string.error_ko), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    //SHOW SERVER ERROR
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            // Ends the progress ring for every parsed rc.
                            animateLottieFinal();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Obtenemos los puntos de interes del mapa cargados anteriormente comprobando que esten dentro de las coordenadas
    private void getListPoisMapLoaded(){

        // Rebuilds the POI cards from featureCollection. Each feature with a readable point
        // geometry becomes a card with its distance. Then only cards inside the visible bounds are
        // kept, plus the selected POI wherever it is. The adapter is touched only when at least
        // one card remains.
        listPoisMapLoaded = new ArrayList<>();

        if(featureCollection != null && featureCollection.features() != null){
            for(Feature f: featureCollection.features()){
                try {
                    String id = f.getStringProperty("id");
                    String image = f.getStringProperty("image");
                    String title = f.getStringProperty("title");
                    String rating = f.getStringProperty("avg_rating");
                    String totalRating = f.getStringProperty("total_ratings");
                    String poiCategory = f.getStringProperty("poi_category");
                    String typePin = f.getStringProperty("type");
                    //Se guarda el nombre con el icono correspondiente
                    String namePinIcon = "ic_map_" + f.getStringProperty("name_icon_map") + "_" + f.getStringProperty("type");
                    String communityName = f.getStringProperty("community_name");
                    f.getStringProperty("community_image");
                    boolean promoted = f.getBooleanProperty("promoted");


                    if(f.geometry() != null){
                        JSONObject jsonObject = new JSONObject(f.geometry().toJson());
                        JSONArray jsonArray = jsonObject.getJSONArray("coordinates");

                        double longitude = Double.parseDouble(jsonArray.get(0).toString());
                        double latitude = Double.parseDouble(jsonArray.get(1).toString());

                        double distance = calculateDistanceOfPoints(latitude, longitude);

                        POIMap p = new POIMap(id, title, image, poiCategory, rating, totalRating, latitude, longitude, distance , namePinIcon, typePin, f, promoted);

                        if(!TextUtils.isEmpty(communityName)){
                            p.setInRouteCommunity(true);
                        }

                        listPoisMapLoaded.add(p);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        LatLngBounds bounds = mapbox.getProjection().getVisibleRegion().latLngBounds;

        //Debo volver a comprobar que esten dentro de las coordenadas
        ArrayList<POIMap> listTemp = new ArrayList<>();

        for(POIMap index : listPoisMapLoaded){

            // The selected POI is kept even when it is off screen, so its card stays in the list
            // while the map is panned.
            if(selectedFeaturePoi != null && selectedFeaturePoi.getStringProperty("id").equals(index.getId())){
                listTemp.add(index);
            }else{
                if (index.getLatitude() <= bounds.getLatNorth() && index.getLatitude() >= bounds.getLatSouth()) {
                    if (index.getLongitude() <= bounds.getLonEast() && index.getLongitude() >= bounds.getLonWest()) {
                        listTemp.add(index);
                    }
                }
            }
        }

        listPoisMapLoaded = listTemp;

        if (!listPoisMapLoaded.isEmpty()) {
            setRecyclerViewPoisMap();
        }

    }

    //Obtenemos las rutas del mapa cargadas anteriormente comprobando que esten dentro de las coordenadas
    private void getListMapRoutesLoaded() {

        // The same rebuild for route cards. Before its card is made, each route also registers two
        // composite community icons through createImageCommunity, one with status 2 and one with
        // status 3.
        listRoutesMapLoaded = new ArrayList<>();

        if(featureCollectionRoutes != null && featureCollectionRoutes.features() != null){
            for(Feature f : featureCollectionRoutes.features()){
                try {
                    String id = f.getStringProperty("id");
                    String title = URLDecoder.decode(f.getStringProperty("title"), "UTF-8");
                    String image = f.getStringProperty("image");
                    String totalRating = f.getStringProperty("total_ratings");
                    String distance = f.getStringProperty("distance");
                    String usernameOwner = URLDecoder.decode(f.getStringProperty("owner_username"), "UTF-8");
                    String profilePicOwner = f.getStringProperty("owner_profile_pic");
                    String numItems = f.getStringProperty("num_items");
                    boolean itsMine = f.getBooleanProperty("is_mine");
                    boolean promoted = f.getBooleanProperty("promoted");
                    String communityName = f.getStringProperty("community_name");
                    String communityMapIcon = f.getStringProperty("community_map_icon");

                    String namePathIconInactive;
                    if(promoted){
                        // The icon key up to its first underscore picks the plain marker
                        // placeholder, with a promoted variant for promoted routes.
                        namePathIconInactive = "ic_map_" + f.getStringProperty("name_icon_map").split("_")[0] + "_no_selected_promoted";
                    }else{
                        namePathIconInactive = "ic_map_" + f.getStringProperty("name_icon_map").split("_")[0] + "_no_selected";
                    }

                    String namePathIconInactiveCommunity = f.getStringProperty("name_icon_map");
                    String typePathAPI = f.getStringProperty("type");

                    createImageCommunity(communityName, communityMapIcon, namePathIconInactiveCommunity, typePathAPI, namePathIconInactive, 2);

                    String namePathIconSelected = "ic_map_" + f.getStringProperty("name_icon_map").split("_")[0] + "_selected";

                    createImageCommunity(communityName, communityMapIcon, f.getStringProperty("name_icon_map").split("_")[0] + "_selected", f.getStringProperty("type"), namePathIconSelected, 3);

                    if(f.geometry() != null){
                        JSONObject jsonObject = new JSONObject(f.geometry().toJson());
                        JSONArray jsonArray = jsonObject.getJSONArray("coordinates");

                        double longitude = Double.parseDouble(jsonArray.get(0).toString());
                        double latitude = Double.parseDouble(jsonArray.get(1).toString());

                        RouteMap r = new  RouteMap(id, title, image, totalRating, "", latitude, longitude, usernameOwner, profilePicOwner, distance, numItems, itsMine, f, promoted);

                        r.setFromCommunity(f.getBooleanProperty("show_community_icon"));

                        this.listRoutesMapLoaded.add(r);
                    }

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        LatLngBounds bounds = mapbox.getProjection().getVisibleRegion().latLngBounds;

        //Debo volver a comprobar que esten dentro de las coordenadas
        ArrayList<RouteMap> listTemp = new ArrayList<>();

        for(RouteMap index : this.listRoutesMapLoaded){

            if(selectedFeatureRoute != null && selectedFeatureRoute .getStringProperty("id").equals(index.getId())){
                listTemp.add(index);
            }else{
                if (index.getLatitude() <= bounds.getLatNorth() && index.getLatitude() >= bounds.getLatSouth()) {
                    if (index.getLongitude() <= bounds.getLonEast() && index.getLongitude() >= bounds.getLonWest()) {
                        listTemp.add(index);
                    }
                }
            }
        }

        this.listRoutesMapLoaded = listTemp;

        if (!this.listRoutesMapLoaded.isEmpty()) {
            setRecyclerViewRoutesMap();
        }

    }

    //Buscamos los datos del mapa por medio del servidor
    private void searchMapText(String textSearch) {

        // Sends the query, URL-encoded, together with the mode and the user's position, or 0, 0
        // when there is no known location. Results are parsed by type: place types, routes, POIs
        // and cities; unknown types are skipped. The result views are updated only while
        // cancelRequest is false. The spinner and the discover sheet are hidden on any parsed
        // reply.
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("text", URLEncoder.encode(textSearch, "UTF-8"));
            jsonObject.put("typeMapRoutes", typeMapRoutes);

            if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {
                jsonObject.put("latitude", locationComponent.getLastKnownLocation().getLatitude());
                jsonObject.put("longitude", locationComponent.getLastKnownLocation().getLongitude());
            } else {
                jsonObject.put("latitude", 0);
                jsonObject.put("longitude", 0);
            }

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.mapsearch.example/v19/places/searchMapPois.php", jsonObject,
                    response -> {
                        try {

                            listPlacesSearch = new ArrayList<>();

                            JSONObject jsonObject1 = new JSONObject(new String(response.data));
                            int rc = jsonObject1.getInt("rc");

                            switch (rc) {
                                case 100:

                                    JSONArray jsonArray = jsonObject1.getJSONArray("data");

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        String id = "";
                                        String name = null;
                                        String description = null;
                                        String latitude = null;
                                        String longitude = null;
                                        String category = null;

                                        JSONObject jObject = jsonArray.getJSONObject(i);

                                        String type = jObject.getString("type");

                                        JSONObject featureJSONObject = new JSONObject();

                                        switch (type) {
                                            // Place results use the country as their description.
                                            // Route and POI results carry a feature JSON, which is
                                            // used when one of them is picked.
                                            case "country":
                                            case "region":
                                            case "district":
                                            case "locality":
                                            case "neighborhood":
                                            case "place":

                                                id = jObject.getString("id");
                                                name = jObject.getString("name");
                                                description = jObject.getString("country");
                                                latitude = jObject.getString("latitude");
                                                longitude = jObject.getString("longitude");
                                                break;

                                            case "route":

                                                id = jObject.getString("id");
                                                name = URLDecoder.decode(jObject.getString("name"), "UTF-8");
                                                description = URLDecoder.decode(jObject.getString("description"), "UTF-8");
                                                longitude = jObject.getString("longitude");
                                                latitude = jObject.getString("latitude");

                                                featureJSONObject = jObject.getJSONObject("feature");

                                                break;

                                            case "POI":

                                                id = jObject.getString("id");
                                                name = jObject.getString("name");
                                                description = URLDecoder.decode(jObject.getString("description"), "UTF-8");
                                                longitude = jObject.getString("longitude");
                                                latitude = jObject.getString("latitude");
                                                category = jObject.getString("category");

                                                featureJSONObject = jObject.getJSONObject("feature");

                                                break;

                                            case "city":

                                                id = jObject.getString("id");
                                                name = jObject.getString("name");
                                                description = jObject.getString("country");
                                                latitude = jObject.getString("latitude");
                                                longitude = jObject.getString("longitude");

                                                break;

                                            default:
                                                continue;
                                        }

                                        PlacesSearch place = new PlacesSearch(id, name, description, Double.parseDouble(latitude), Double.parseDouble(longitude), type, category, featureJSONObject.toString());
                                        listPlacesSearch.add(place);
                                    }

                                    // A result picked while this request was in flight sets
                                    // cancelRequest, so this reply leaves the panel alone.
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
                                                showLayoutResultsSearch();
                                            }

                                            if (adapterSearchMap != null) {
                                                adapterSearchMap.setArrayListResults(listPlacesSearch);
                                                adapterSearchMap.notifyDataSetChanged();
                                            } else {
                                                // The results adapter and its layout manager are
                                                // created on the first reply with results and reused
                                                // afterwards.
                                                adapterSearchMap = new AdapterSearchMap();
                                                recyclerViewSearchMap.setLayoutManager(new LinearLayoutManager(ctx));
                                                adapterSearchMap.setArrayListResults(listPlacesSearch);
                                                recyclerViewSearchMap.setAdapter(adapterSearchMap);
                                            }

                                            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                            }

                                        } else {

                                            if (layoutSearchMap.getVisibility() == View.GONE) {
                                                showLayoutResultsSearch();
                                            }

                                            recyclerViewSearchMap.setVisibility(View.GONE);
                                            textViewEmptyResults.setVisibility(View.VISIBLE);
                                        }

                                    }
                                    break;
                                // rc 101 is shown as no results.
                                case 101:

                                    if (!cancelRequest) {

                                        if (layoutSearchMap.getVisibility() == View.GONE) {
                                            showLayoutResultsSearch();
                                        }

                                        recyclerViewSearchMap.setVisibility(View.GONE);
                                        textViewEmptyResults.setVisibility(View.VISIBLE);

                                        if (adapterSearchMap != null) {
                                            adapterSearchMap.notifyDataSetChanged();
                                        }

                                    }
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;

                            }

                            if (!cancelRequest) {
                                if (recyclerViewFilters.getVisibility() == View.VISIBLE) {
                                    recyclerViewFilters.setVisibility(View.GONE);
                                }
                            }

                            progressLoadingSearch.setVisibility(View.GONE);

                            // The discover sheet is hidden on every parsed reply so that it does
                            // not cover the results.
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }, error ->
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    //Insertamos un elemento al historial de busqueda
    private void setUserHistorySearch(String idRelated, String textSearch, double latitude, double longitude, String typeSearch) {

        // Stores a picked result in the user's history, with its id, encoded title, position, type
        // and mode. The reply matters only when it reports an error.
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idRelated", idRelated);
            jsonObject.put("textSearch", URLEncoder.encode(textSearch, "UTF-8"));
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("typeSearch", typeSearch);
            jsonObject.put("typeMapRoutes", typeMapRoutes);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.mapsearch.example/v19/users/setUserHistorySearch.php", jsonObject,
                    response -> {
                        try {

                            JSONObject jsonObject1 = new JSONObject(new String(response.data));
                            int rc = jsonObject1.getInt("rc");

                            switch (rc) {
                                case 100:

                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }, error ->
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    //Obtenemos el historial de busqueda del usuario
    private void getUserHistorySearch() {

        // Loads the user's history for the current mode and opens the results panel on it. Each
        // reply replaces the list and sets a new adapter and layout manager.
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("typeMapRoutes", typeMapRoutes);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.mapsearch.example/v19/users/getUserHistorySearch.php", jsonObject,
                    response -> {
                        try {

                            listHistorySearch = new ArrayList<>();

                            JSONObject jsonObject1 = new JSONObject(new String(response.data));
                            int rc = jsonObject1.getInt("rc");

                            switch (rc) {
                                case 100:

                                    JSONArray jsonArray = jsonObject1.getJSONArray("data");

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        String id = "";
                                        String name = null;
                                        String description = null;
                                        String latitude = null;
                                        String longitude = null;
                                        String category = null;

                                        JSONObject jObject = jsonArray.getJSONObject(i);

                                        String type = jObject.getString("type");

                                        JSONObject featureJSONObject = new JSONObject();

                                        switch (type) {
                                            // History entries for place types keep no description.
                                            case "city":
                                            case "country":
                                            case "region":
                                            case "district":
                                            case "locality":
                                            case "neighborhood":
                                            case "place":

                                                id = jObject.getString("id");
                                                name = jObject.getString("name");
                                                latitude = jObject.getString("latitude");
                                                longitude = jObject.getString("longitude");
                                                break;

                                            case "route":

                                                id = jObject.getString("id");
                                                name = URLDecoder.decode(jObject.getString("name"), "UTF-8");
                                                description = URLDecoder.decode(jObject.getString("description"), "UTF-8");
                                                longitude = jObject.getString("longitude");
                                                latitude = jObject.getString("latitude");

                                                featureJSONObject = jObject.getJSONObject("feature");

                                                break;

                                            case "POI":

                                                id = jObject.getString("id");
                                                name = jObject.getString("name");
                                                description = URLDecoder.decode(jObject.getString("description"), "UTF-8");
                                                longitude = jObject.getString("longitude");
                                                latitude = jObject.getString("latitude");
                                                category = jObject.getString("category");

                                                featureJSONObject = jObject.getJSONObject("feature");

                                                break;

                                            default:
                                                continue;
                                        }

                                        PlacesSearch place = new PlacesSearch(id, name, description, Double.parseDouble(latitude), Double.parseDouble(longitude), type, category, featureJSONObject.toString());
                                        listHistorySearch.add(place);
                                    }

                                    adapterHistorySearch = new HistorySearchMap();
                                    recyclerViewHistorySearch.setLayoutManager(new LinearLayoutManager(ctx));
                                    recyclerViewHistorySearch.setAdapter(adapterHistorySearch);

                                    layoutHistoryResults.setVisibility(View.VISIBLE);
                                    layoutSearchMap.setVisibility(View.VISIBLE);

                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;

                            }

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }, error ->
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //Recibimos los cambios de las coordenadas de las rutas y pedimos las rutas de la zona visible ampliada
    public void updateGeoJsonRoutesWithNewParameters() {

        // Requests routes for the visible bounds widened by 0.005 degrees on every side. Example:
        // latitudes 40.400 to 40.450 become 40.395 to 40.455. boundsOld is set to the unpadded
        // bounds.
        boundsOld = mapbox.getProjection().getVisibleRegion().latLngBounds;

        double latNorth = boundsOld.getLatNorth() + 0.005;
        double latSouth = boundsOld.getLatSouth() - 0.005;
        double lonEast = boundsOld.getLonEast() + 0.005;
        double lonWest = boundsOld.getLonWest() - 0.005;

        //Obtenemos las nuevas rutas con las nuevas coordenadas
        getMapRoutes(latNorth, latSouth, lonEast, lonWest);
    }

    //Recibimos los cambios de las coordenadas de los pois, al moverse, se obtienen datos nuevos de los puntos
    public void updateGeoJsonWithNewParameters() {

        // Requests POIs for the padded visible bounds, at the current zoom rounded to one decimal.
        // When the previous bounds overlap the new ones, the reply is merged into the current
        // features; otherwise it replaces them.
        LatLngBounds bounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
        double zoom = Math.round(mapbox.getCameraPosition().zoom * 10.0) / 10.0;

        boolean routesNear = false;

        if (boundsOld != null) {

            // intersect returns null when the two boxes share no area.
            if (boundsOld.intersect(bounds) != null) {
                routesNear = true;
            }
        }

        //Obtenemos los nuevos puntos con las nuevas coordenadas
        boundsOld = bounds;

        double latNorth = boundsOld.getLatNorth() + 0.005;
        double latSouth = boundsOld.getLatSouth() - 0.005;
        double lonEast = boundsOld.getLonEast() + 0.005;
        double lonWest = boundsOld.getLonWest() - 0.005;

        loadPois(latNorth, latSouth, lonEast, lonWest, zoom, filterVisited, filterSaved, filterLocked, routesNear);
    }

    /**
     * Reloads POIs for the exact visible bounds, without padding, and replaces the current
     * features. It does nothing in routes mode or while the tutorial is pending.
     */
    public void resetPoisMap() {
        LatLngBounds bounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
        double zoom = Math.round(mapbox.getCameraPosition().zoom * 10.0) / 10.0;
        boundsOld = bounds;

        double north = boundsOld.getLatNorth();
        double south = boundsOld.getLatSouth();
        double east = boundsOld.getLonEast();
        double west = boundsOld.getLonWest();

        if (!typeMapRoutes && !displayTutorial) {
            loadPois(north, south, east, west, zoom, filterVisited, filterSaved, filterLocked, false);
        }
    }

    /**
     * Applies the last POI reply to featureCollection. With contentFiltered false, the features
     * are replaced but the selected instance is kept; with true, only ids not already present are
     * added. It then reapplies the last local visit, pushes the data to the source, registers map
     * taps on the first apply, and rebuilds the cards.
     */
    private void resetFeatureCollection(boolean contentFiltered) {
        if (geojson != null) {
            if (featureCollection != null) {
                if (featureCollection.features() != null) {
                    if (!contentFiltered) {
                        // Finds the old instance of the selected POI so that it can stand in for
                        // the new copy; the old instance carries the selected flag the size
                        // expression needs.
                        Feature poi_selected = null;

                        for (Feature feature : featureCollection.features()) {
                            if (selectedFeaturePoi != null && feature.getStringProperty("id").equals(selectedFeaturePoi.getStringProperty("id"))) {
                                poi_selected = feature;
                                break;
                            }
                        }

                        featureCollection = FeatureCollection.fromJson(String.valueOf(geojson));

                        // Keep the previously selected feature instance in the new collection
                        if (poi_selected != null && featureCollection.features() != null) {
                            for (Feature feature : featureCollection.features()) {
                                if (selectedFeaturePoi != null && feature.getStringProperty("id").equals(selectedFeaturePoi.getStringProperty("id"))) {
                                    featureCollection.features().remove(feature);
                                    break;
                                }
                            }

                            // The old instance is added at the end. If the reply does not contain
                            // the selected POI, nothing is added back and the POI drops off the
                            // map.
                            featureCollection.features().add(poi_selected);
                        }

                    } else {
                        List<Feature> featureCollectionAux = FeatureCollection.fromJson(String.valueOf(geojson)).features();

                        // Append only the features that are not already shown
                        if (featureCollectionAux != null) {
                            ArrayList<Feature> points = new ArrayList<>();

                            for (Feature feature : featureCollectionAux) {
                                // Example: current ids A and B, reply A, B and C. A and B are
                                // collected as duplicates and removed from the reply list, so only
                                // C is added.
                                boolean POI_exist = false;

                                for (Feature feature2 : featureCollection.features()) {
                                    if (feature2.getStringProperty("id").equals(feature.getStringProperty("id"))) {
                                        POI_exist = true;
                                        break;
                                    }
                                }

                                if (POI_exist) {
                                    points.add(feature);
                                }
                            }

                            featureCollectionAux.removeAll(points);

                            featureCollection.features().addAll(featureCollectionAux);
                        }
                    }
                }
            } else {
                // With no collection yet, the reply is taken as it is.
                featureCollection = FeatureCollection.fromJson(String.valueOf(geojson));
            }

            if (featureCollection.features() != null) {
                for (Feature feature : featureCollection.features()) {
                    // The visit recorded on this device is applied again, since the reply may
                    // still report the old type.
                    if (feature.getStringProperty("id").equals(idLastPoiVisited)) {

                        if (feature.properties() != null) {
                            feature.properties().addProperty("visited", "1");

                            // Saved and promoted variants keep those flags. Every other type,
                            // including "locked", becomes plain "visited".
                            switch (feature.getStringProperty("type")) {
                                case "locked_saved":
                                case "saved":
                                    feature.properties().addProperty("type", "visited_saved");
                                    break;
                                case "locked_promoted":
                                    feature.properties().addProperty("type", "visited_promoted");
                                    break;
                                case "locked_saved_promoted":
                                    feature.properties().addProperty("type", "visited_saved_promoted");
                                    break;
                                default:
                                    feature.properties().addProperty("type", "visited");
                                    break;
                            }
                        }

                        break;
                    }
                }
            }

            source.setGeoJson(featureCollection);
            // The first apply of either POIs or routes turns on map taps.
            if (loadPoisInit){
                listenerMapClick();
                loadPoisInit = false;
            }
            getListPoisMapLoaded();
        }
    }

    /**
     * Applies the last routes reply. The selected route is flagged again in the new data with sort
     * key 1, or its old instance is added when the reply lacks it, so a selection survives
     * panning.
     */
    private void resetFeatureCollectionRoutes() {
        if (geojsonRoutes != null) {
            featureCollectionRoutes = FeatureCollection.fromJson(String.valueOf(geojsonRoutes));

            if (featureCollectionRoutes != null && featureCollectionRoutes.features() != null) {
                boolean found = false;

                for (Feature feature : featureCollectionRoutes.features()) {
                    if (selectedFeatureRoute != null && feature.getStringProperty("id").equals(selectedFeatureRoute.getStringProperty("id"))
                            && feature.properties() != null) {
                        feature.properties().addProperty("selected", true);
                        feature.properties().addProperty("symbol_sort_key", 1);
                        found = true;
                        break;
                    }
                }

                // The selected route is not in the new data, so add it back
                if (!found && selectedFeatureRoute != null && selectedFeatureRoute.properties() != null) {
                    selectedFeatureRoute.properties().addProperty("selected", true);
                    selectedFeatureRoute.properties().addProperty("symbol_sort_key", 1);
                    featureCollectionRoutes.features().add(selectedFeatureRoute);
                }
            }
        }

        sourceRoutes.setGeoJson(featureCollectionRoutes);

        if (loadPoisInit) {
            listenerMapClick();
            loadPoisInit = false;
        }
        getListMapRoutesLoaded();
    }

    /**
     * Checks the location settings for a high-accuracy request. If they already satisfy it, the
     * component starts. If the failure can be resolved, the system dialog is launched through
     * resultHandlerGPS. Other failures leave location off.
     */
    private void dialogActivateLocation() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client     = LocationServices.getSettingsClient(ctx);
        Task<LocationSettingsResponse> locationSettingsResponseTask = client.checkLocationSettings(builder.build());

        locationSettingsResponseTask.addOnSuccessListener((OnSuccessListener<LocationSettingsResponse>) locationSettingsResponse -> {
            if (locationSettingsResponse.getLocationSettingsStates() != null
                    && locationSettingsResponse.getLocationSettingsStates().isLocationPresent()) {
                initLocationComponent();
            }
        });

        locationSettingsResponseTask.addOnFailureListener(e -> {
            if (e instanceof ResolvableApiException) {
                ResolvableApiException resolvable = (ResolvableApiException) e;

                IntentSenderRequest intentSenderRequest =
                        new IntentSenderRequest.Builder(resolvable.getResolution()).build();

                resultHandlerGPS.launch(intentSenderRequest);
            }
        });
    }

    /**
     * Location was declined. The button turns black and POIs load for the current view without a
     * user position, unless the tutorial is still pending.
     */
    private void setUpCancelUbication() {
        floatingLocation.setColorFilter(ContextCompat.getColor(ctx, R.color.black));

        if (!displayTutorial) {
            updateGeoJsonWithNewParameters();
        }
    }

    /**
     * Lets the host reset the location button's tint to black.
     */
    public void setBlackButtonLocation() {
        floatingLocation.setColorFilter(ContextCompat.getColor(ctx, R.color.black));
    }

    /**
     * Registers the three result handlers from onCreateView, before any of them can be launched.
     */
    private void initActivityResultLauncher() {
        // The details screen reports visited, saved and promoted, and the selected POI's type is
        // rebuilt from those three flags. Example: visited false, saved true, promoted true gives
        // saved_promoted; all false gives locked. saved is written as 1 when true and left
        // unchanged otherwise.
        activityResultUpdatePoi = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent intent = result.getData();

                boolean visited = false;
                boolean saved = false;
                boolean promoted = false;

                if (intent != null) {
                    intent.getStringExtra("idPoi");
                    visited = intent.getBooleanExtra("visited", false);
                    saved = intent.getBooleanExtra("saved", false);
                    promoted = intent.getBooleanExtra("promoted", false);
                }

                // The match uses the current selection, which must still be set when the result
                // arrives.
                if (featureCollection.features() != null) {
                    for (Feature feature : featureCollection.features()) {
                        if (feature.getStringProperty("id").equals(selectedFeaturePoi.getStringProperty("id"))) {

                            if (feature.properties() != null) {
                                if (visited) {
                                    if (saved) {
                                        feature.properties().addProperty("saved", "1");
                                        if (promoted) {
                                            feature.properties().addProperty("type", "visited_saved_promoted");
                                        } else {
                                            feature.properties().addProperty("type", "visited_saved");
                                        }
                                    } else {
                                        if (promoted) {
                                            feature.properties().addProperty("type", "visited_promoted");
                                        } else {
                                            feature.properties().addProperty("type", "visited");
                                        }
                                    }
                                } else {
                                    if (saved) {
                                        feature.properties().addProperty("saved", "1");
                                        if (promoted) {
                                            feature.properties().addProperty("type", "saved_promoted");
                                        } else {
                                            feature.properties().addProperty("type", "saved");
                                        }
                                    } else {
                                        if (promoted) {
                                            feature.properties().addProperty("type", "locked_promoted");
                                        } else {
                                            feature.properties().addProperty("type", "locked");
                                        }
                                    }
                                }
                            }

                            source.setGeoJson(featureCollection);
                            selectedFeaturePoi = feature;
                            break;
                        }
                    }
                }
            }
        });

        activityResultMapList = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Returning from the list re-enables gestures when compass tracking is on.
            if (locationComponent != null && locationComponent.getCameraMode() == CameraMode.TRACKING_COMPASS) {
                mapbox.getUiSettings().setAllGesturesEnabled(true);
            }

            Intent intent = result.getData();

            if (result.getResultCode() == RESULT_OK) {
                String selectedPoi= null;

                double latitude = 0.0;
                double longitude = 0.0;

                if (intent != null) {
                    selectedPoi = intent.getStringExtra("idPoi");
                    latitude = intent.getDoubleExtra("latitude", 0.0);
                    longitude = intent.getDoubleExtra("longitude", 0.0);
                }

                // Selects the chosen POI if it is loaded, then flies to the returned coordinates
                // at zoom 17.75 over 2 s.
                if (featureCollection.features() != null) {
                    for (Feature feature : featureCollection.features()) {
                        if (feature.getStringProperty("id").equals(selectedPoi)) {
                            selectPoi(feature, true);
                            break;
                        }
                    }
                }

                CameraPosition position = new CameraPosition.Builder()
                        .target(new LatLng(latitude, longitude))
                        .zoom(17.75)
                        .tilt(0)
                        .build();

                mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position), 2000);
            }
        });

        // A new route shows up after routes are reloaded for the current view.
        activityResultCreateRoute = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                updateGeoJsonRoutesWithNewParameters();
            }
        });
    }

    /**
     * Route cards over listRoutesMapLoaded. Binding fills the title, distance, stop count, owner
     * and images. Tapping opens RouteActivity with the route and whether it is the user's own,
     * under the shared 1 s debounce.
     */
    private class RouteMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_details_map_route, parent, false);
            return new ViewHolderItem(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            ViewHolderItem holderAux = (ViewHolderItem) holder;
            holderAux.textViewNameRoute.setText(listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getTitle());
            holderAux.textViewDistanceRoute.setText(ctx.getString(R.string.layout_route_distance, listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getDistance()));
            holderAux.textViewNumItemsRoute.setText(ctx.getString(R.string.layout_route_num_pois, listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getNumItemsRoute()));

            holderAux.textViewUsername.setText(listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getOwnerRoute());
            Glide.with(ctx)
                    .load(listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getImageOwnerRoute())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .error(R.drawable.default_image)
                    .into(holderAux.imageViewUser);

            Glide.with(ctx)
                    .load(listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getImage())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .error(R.drawable.default_image)
                    .into(holderAux.imageViewImageRoute);

            holder.itemView.setOnClickListener(v -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(ctx, RouteActivity.class);

                // isPropertyRoute marks the user's own routes. Other routes are labeled promoted,
                // community or plain for analytics.
                if (listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).isPropertyRoute()) {
                    intent.putExtra("myRoute", true);
                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"my route"}, "open", listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_ROUTE);
                } else {
                    intent.putExtra("myRoute", false);
                    if (listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).isPromoted()) {
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route promoted"}, "open", listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_ROUTE);
                    } else if(listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).isFromCommunity()) {
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route community"}, "open", listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_ROUTE);
                    } else{
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route"}, "open", listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_ROUTE);
                    }
                }

                intent.putExtra("idRoute", listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getId());
                intent.putExtra("nameRoute", listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getTitle());
                intent.putExtra("imageRoute", listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getImage());
                ctx.startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return listRoutesMapLoaded.size();
        }

        public class ViewHolderItem extends RecyclerView.ViewHolder {
            private final TextView textViewNameRoute;
            private final ImageView imageViewImageRoute;
            private final TextView textViewDistanceRoute;
            private final TextView textViewNumItemsRoute;
            private final TextView textViewUsername;
            private final ImageView imageViewUser;

            public ViewHolderItem(@NonNull View view) {
                super(view);

                textViewNameRoute = view.findViewById(R.id.nameRoute);
                imageViewImageRoute = view.findViewById(R.id.imageRoute);
                textViewDistanceRoute = view.findViewById(R.id.distanceRoute);
                textViewNumItemsRoute = view.findViewById(R.id.numItemsRoute);
                textViewUsername = view.findViewById(R.id.textViewUsername);
                imageViewUser = view.findViewById(R.id.imageViewUser);
            }
        }
    }

    /**
     * POI cards over listPoisMapLoaded. Each card shows a rating, a distance and a status icon. A
     * pending identify animation plays once, and tapping opens the details and may mark the POI
     * visited.
     */
    private class POIMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class ViewHolderItem extends RecyclerView.ViewHolder {
            private final LinearLayout layoutPoi;
            private final TextView textViewNamePoi;
            private final TextView categoriaPoi;
            private final ImageView imageViewImagePoi;
            private final RatingBar ratingBarPoi;
            private final TextView textViewRatingsPoi;
            private final TextView texViewConcat;
            private final TextView textViewDistancePoi;
            private final CircularImageView imageViewIconPoiCategory;

            private final ConstraintLayout layoutIdentify;
            private final ConstraintLayout layoutInformation;
            private final LottieAnimationView confettiLottie;

            public ViewHolderItem(View view) {
                super(view);

                layoutPoi = view.findViewById(R.id.layoutPoi);
                textViewNamePoi = view.findViewById(R.id.namePoi);
                categoriaPoi = view.findViewById(R.id.categoriaPoi);
                imageViewImagePoi = view.findViewById(R.id.imagePoi);
                ratingBarPoi = view.findViewById(R.id.ratingBarValoracionTotal);
                textViewRatingsPoi = view.findViewById(R.id.totalValoracion);
                texViewConcat = view.findViewById(R.id.texViewConcat);
                textViewDistancePoi = view.findViewById(R.id.textViewDistancePoi);
                imageViewIconPoiCategory = view.findViewById(R.id.imageViewIconPoiCategory);

                layoutIdentify = view.findViewById(R.id.layoutIdentify);
                layoutInformation = view.findViewById(R.id.layoutInformation);
                confettiLottie = view.findViewById(R.id.confettiLottie);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_details_map_poi, parent, false);
            return new POIMapAdapter.ViewHolderItem(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolderItem item = (ViewHolderItem) holder;
            item.textViewNamePoi.setText(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getTitle());
            item.categoriaPoi.setText(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getCategory());

            Glide.with(ctx)
                    .load(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getImage())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .error(R.drawable.default_image)
                    .into(item.imageViewImagePoi);

            // total_ratings is a numeric string. A value of 0 hides the stars and the count;
            // otherwise avg_rating is parsed for the stars.
            if(Integer.parseInt(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getTotalRatings()) == 0) {
                item.ratingBarPoi.setVisibility(View.GONE);
                item.textViewRatingsPoi.setVisibility(View.GONE);
            }else{
                item.ratingBarPoi.setVisibility(View.VISIBLE);
                item.textViewRatingsPoi.setVisibility(View.VISIBLE);
                item.ratingBarPoi.setRating(Float.parseFloat(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getRating()));
                item.textViewRatingsPoi.setText(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getTotalRatings());
            }

            // The distance is shown only when a known location exists, since it is 0 otherwise.
            if (locationComponent == null || locationComponent.getLastKnownLocation() == null) {
                item.texViewConcat.setVisibility(View.GONE);
                item.textViewDistancePoi.setVisibility(View.GONE);
            }else{
                item.texViewConcat.setVisibility(View.VISIBLE);
                item.textViewDistancePoi.setVisibility(View.VISIBLE);
                // Under 1000 meters the distance shows in rounded meters, otherwise in rounded
                // kilometers: 850.4 gives 850 m and 1540 gives 2 km.
                if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getDistance() < 1000) {
                    item.textViewDistancePoi.setText(ctx.getString(R.string.distance_to_m, String.valueOf(Math.round(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getDistance()))));
                }else{
                    item.textViewDistancePoi.setText(ctx.getString(R.string.distance_to_km, String.valueOf(Math.round(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getDistance() / 1000.0))));
                }
            }

            // The icon is resolved by name at runtime. No icon shows when no drawable in this
            // package has that name.
            item.imageViewIconPoiCategory.setImageDrawable(Tools.getDrawableByName(ctx, listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getNameIconMap()));

            if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).isAnimated()) {
                animateIdentifyPoi(item);
                // Cleared right after starting, so a later rebind does not replay it.
                listPoisMapLoaded.get(holder.getBindingAdapterPosition()).setAnimated(false);
            }

            item.layoutPoi.setOnClickListener(view ->{

                // Lets prevent double clicking
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                if (!listPoisMapLoaded.isEmpty()) {
                        // Same automatic visit rule as the second map tap: locked or saved type, a
                        // signed-in user, and within DISTANCE_VISITABLE. It checks the visited
                        // state of selectedFeaturePoi, so a POI must be selected.
                        switch (listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getType()) {
                        case "locked":
                        case "saved":
                        case "locked_promoted":
                        case "saved_promoted":
                            if(sharedPreferences.getInt("idUser",0) != 0) {
                                if(getCoordinatesSelectedPOI(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getFeature()) != 0 && getCoordinatesSelectedPOI(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getFeature()) < Constants.DISTANCE_VISITABLE) {
                                    // Actualiza en el mapa el poi visitado
                                    if(!selectedFeaturePoi.getStringProperty("visited").equals("1")) {
                                        if (featureCollection.features() != null) {
                                            for(Feature feature : featureCollection.features()) {
                                                if (feature.getStringProperty("id").equals(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId())) {
                                                    if (feature.properties() != null) {
                                                        feature.properties().addProperty("visited", "1");
                                                        // The "type" property picks the marker style, so
                                                        // each locked variant maps to its visited
                                                        // counterpart: locked_saved and saved become visited_saved,
                                                        // locked_promoted becomes visited_promoted,
                                                        // locked_saved_promoted becomes
                                                        // visited_saved_promoted, and any other value
                                                        // becomes plain visited.
                                                        switch (feature.getStringProperty("type")) {
                                                            case "locked_saved":
                                                            case "saved":
                                                                feature.properties().addProperty("type", "visited_saved");
                                                                break;
                                                            case "locked_promoted":
                                                                feature.properties().addProperty("type", "visited_promoted");
                                                                break;
                                                            case "locked_saved_promoted":
                                                                feature.properties().addProperty("type", "visited_saved_promoted");
                                                                break;
                                                            default:
                                                                feature.properties().addProperty("type", "visited");
                                                                break;
                                                        }
                                                    }
                                                    idLastPoiVisited = feature.getStringProperty("id");
                                                    source.setGeoJson(featureCollection);
                                                    break;
                                                }
                                            }
                                        }
                                        setPoiVisited(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId());
                                        intent.putExtra("visited",true);

                                        if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).isPromoted()) {
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map promoted"}, "select_action", listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                                        }else if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).isInRouteCommunity()){
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map community"}, "select_action", listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                                        }else{
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map"}, "select_action", listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                                        }
                                    }
                                }
                            }
                            break;
                    }

                    intent.putExtra("namePoi", listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getTitle());
                    intent.putExtra("idPoi", listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId());
                    activityResultUpdatePoi.launch(intent);

                    if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).isPromoted()) {
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi promoted"}, "open",  listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                    }else if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).isInRouteCommunity()){
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi community"}, "open",  listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                    }else{
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi"}, "open",  listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                    }
                }
            });
        }

        /**
         * Swaps the card body for the identify banner and back. The info fades out in 200 ms; the
         * banner fades in over 250 ms while it scales from 0.5 to 1.1 to 1 and plays confetti; it
         * stays for 1.5 s and fades out in 200 ms; then the info fades back in over 100 ms. About
         * 2.25 s in all.
         */
        private void animateIdentifyPoi(ViewHolderItem holder) {
            ValueAnimator alphaOut = new ValueAnimator();
            alphaOut.setObjectValues(1f, 0f);
            alphaOut.setDuration(200);
            alphaOut.addUpdateListener(animation -> {
                holder.layoutInformation.setAlpha((float) animation.getAnimatedValue());
            });
            alphaOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    holder.layoutInformation.setVisibility(View.GONE);
                }
            });

            ValueAnimator alphaIn = new ValueAnimator();
            alphaIn.setObjectValues(0f, 1f);
            alphaIn.setDuration(250);
            alphaIn.addUpdateListener(animation -> {
                holder.layoutIdentify.setAlpha((float) animation.getAnimatedValue());
            });
            alphaIn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    holder.layoutIdentify.setVisibility(View.VISIBLE);
                    holder.confettiLottie.playAnimation();
                }
            });

            ValueAnimator maxScale = new ValueAnimator();
            maxScale.setObjectValues(0.5f, 1.1f);
            maxScale.setDuration(150);
            maxScale.addUpdateListener(animation -> {
                holder.layoutIdentify.setScaleX((float) animation.getAnimatedValue());
                holder.layoutIdentify.setScaleY((float) animation.getAnimatedValue());
            });
            maxScale.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    holder.layoutIdentify.setVisibility(View.VISIBLE);
                }
            });

            ValueAnimator normalScale = new ValueAnimator();
            normalScale.setObjectValues(1.1f, 1f);
            normalScale.setDuration(100);
            normalScale.addUpdateListener(animation -> {
                holder.layoutIdentify.setScaleX((float) animation.getAnimatedValue());
                holder.layoutIdentify.setScaleY((float) animation.getAnimatedValue());
            });

            ValueAnimator alphaOutIdentify = new ValueAnimator();
            alphaOutIdentify.setObjectValues(1f, 0f);
            alphaOutIdentify.setStartDelay(1500);
            alphaOutIdentify.setDuration(200);
            alphaOutIdentify.addUpdateListener(animation -> {
                holder.layoutIdentify.setAlpha((float) animation.getAnimatedValue());
            });
            alphaOutIdentify.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    holder.layoutIdentify.setVisibility(View.GONE);
                    holder.confettiLottie.cancelAnimation();
                }
            });

            ValueAnimator alphaInVisited = new ValueAnimator();
            alphaInVisited.setObjectValues(0f, 1f);
            alphaInVisited.setDuration(100);
            alphaInVisited.addUpdateListener(animation -> {
                holder.layoutInformation.setAlpha((float) animation.getAnimatedValue());
            });
            alphaInVisited.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    holder.layoutInformation.setVisibility(View.VISIBLE);
                }
            });

            AnimatorSet grow = new AnimatorSet();
            grow.playSequentially(maxScale, normalScale);

            AnimatorSet maxEntryAndGrow = new AnimatorSet();
            maxEntryAndGrow.playTogether(alphaIn, grow);

            AnimatorSet finishAnimation = new AnimatorSet();
            finishAnimation.playSequentially(alphaOutIdentify, alphaInVisited);

            AnimatorSet entireAnimation = new AnimatorSet();
            entireAnimation.playSequentially(alphaOut, maxEntryAndGrow, finishAnimation);
            entireAnimation.start();
        }

        @Override
        public int getItemCount() {
            return listPoisMapLoaded.size();
        }
    }

    /*Adapter used by the RecyclerView to add search results*/
    private class AdapterSearchMap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * setArrayListResults sets this to the fragment's list object itself, not a copy, so
         * notifyDataSetChanged is needed after every swap.
         */
        private ArrayList<PlacesSearch> listResults = new ArrayList<>();


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_resultados_search_map, parent, false);
            return new ViewHolder(view);
        }

        /*Method used to bind the elements of a RecyclerView item with the list and perform some actions*/
        @SuppressLint({"NotifyDataSetChanged", "SetTextI18n"})
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;

            //Setting the texts of the search results.
            viewHolder.textViewtitle.setText(listResults.get(holder.getBindingAdapterPosition()).getTitle());
            viewHolder.textViewDescription.setText(listResults.get(holder.getBindingAdapterPosition()).getDescription());

            // POI results get a category icon; for an unknown category, the recycled view keeps
            // its old icon. Routes get the route icon and everything else gets the place icon.
            if (listResults.get(holder.getBindingAdapterPosition()).getTypeSearch().equals("POI")) {
                switch (listResults.get(holder.getBindingAdapterPosition()).getCategory()) {
                    case "park":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_park));
                        break;
                    case "fountain":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_fountain));
                        break;
                    case "attraction":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_attraction));
                        break;
                    case "administrative":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_administrative));
                        break;
                    case "cultural":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_cultural));
                        break;
                    case "religious":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_religious));
                        break;
                    case "bridge":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_bridge));
                        break;
                    case "monument":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_monument));
                        break;
                    case "historical":
                        viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_historical));
                        break;
                }

            } else if (listResults.get(holder.getBindingAdapterPosition()).getTypeSearch().equals("route")) {
                viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_route_search_map));
            } else {
                viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_poi_search_map));
            }
            viewHolder.imageViewTypePlace.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.black)));

            //ClickListener to the search result option
            viewHolder.itemSearchPlaces.setOnClickListener(view -> {
                // The debounce timestamp is shared across the whole fragment, so any recent tap
                // also blocks this click.
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                // cancelRequest makes an in-flight search reply skip the panel, and removing the
                // pending checker means no new search starts.
                cancelRequest = true;
                handler.removeCallbacks(inputFinishChecker);
                progressLoadingSearch.setVisibility(View.GONE);

                setUserHistorySearch(listResults.get(holder.getBindingAdapterPosition()).getId(), listResults.get(holder.getBindingAdapterPosition()).getTitle(), listResults.get(holder.getBindingAdapterPosition()).getLatitude(), listResults.get(holder.getBindingAdapterPosition()).getLongitude(), listResults.get(holder.getBindingAdapterPosition()).getTypeSearch());

                // Camera zoom by result type: 12 by default, 8 for regions, 5 for countries, 17.75
                // for POIs and 15 for routes.
                double zoomSearch = 12;
                if (listResults.get(holder.getBindingAdapterPosition()).getTypeSearch() != null) {
                    switch (listResults.get(holder.getBindingAdapterPosition()).getTypeSearch()) {
                        case "neighborhood":
                        case "place":
                        case "city":
                        case "locality":
                            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                            break;
                        case "region":
                            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                            zoomSearch = 8;
                            break;
                        case "country":
                            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                            zoomSearch = 5;
                            break;
                        case "POI": {
                            zoomSearch = 17.75;
                            // The stored feature JSON of the result becomes a full feature with
                            // the same properties as the map data from the server.
                            Feature feature = Feature.fromJson(Objects.requireNonNull(listResults.get(holder.getBindingAdapterPosition()).getFeature()));
                            //check whether the poi is already on the map source
                            boolean resultIsPoiOnSourceMap = false;
                            if (featureCollection.features() != null) {
                                for (Feature feature2 : featureCollection.features()) {
                                    if (feature2.getStringProperty("id").equals(feature.getStringProperty("id"))) {
                                        resultIsPoiOnSourceMap = true;
                                        break;
                                    }
                                }
                            }
                            // A POI that is not yet on the map is added to the card list, the
                            // collection and the source, so that selectPoi can find and animate
                            // it.
                            if (!resultIsPoiOnSourceMap) {
                                try {
                                    String id = feature.getStringProperty("id");
                                    String idImage = feature.getStringProperty("image");
                                    String title = feature.getStringProperty("title");
                                    String rating = feature.getStringProperty("avg_rating");
                                    String ratingTotal = feature.getStringProperty("total_ratings");
                                    String category = feature.getStringProperty("poi_category");
                                    String type = feature.getStringProperty("type");
                                    String imageIcon = "ic_map_" + feature.getStringProperty("name_icon_map") + "_" + feature.getStringProperty("type");
                                    boolean isPromoted = feature.getBooleanProperty("promoted");

                                    if (feature.geometry() != null) {
                                        JSONArray jsonArrayCoordinate = new JSONObject(
                                                Objects.requireNonNull(feature.geometry()).toJson()
                                        ).getJSONArray("coordinates");
                                        double longitude = Double.parseDouble(jsonArrayCoordinate.get(0).toString());
                                        double latitude = Double.parseDouble(jsonArrayCoordinate.get(1).toString());

                                        double distance = calculateDistanceOfPoints(latitude, longitude);

                                        POIMap poiMap = new POIMap(id, title, idImage, category, rating, ratingTotal, latitude, longitude, distance, imageIcon, type, feature, isPromoted);
                                        listPoisMapLoaded.add(poiMap);

                                        if (featureCollection.features() != null) {
                                            featureCollection.features().add(feature);
                                        }

                                        source.setGeoJson(featureCollection);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Selecting the POI that is already selected would count as a second
                            // tap and open its details, so that case is skipped.
                            if (selectedFeaturePoi != null) {
                                if (!selectedFeaturePoi.getStringProperty("id").equals(feature.getStringProperty("id"))) {
                                    selectPoi(feature, true);
                                }
                            } else {
                                selectPoi(feature, true);
                            }

                            setRecyclerViewPoisMap();

                            if (recyclerViewPoisMap.getVisibility() != View.VISIBLE) {
                                YoYo.with(Techniques.SlideInUp).
                                        duration(250)
                                        .interpolate(new AccelerateDecelerateInterpolator())
                                        .withListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                                recyclerViewPoisMap.setVisibility(View.VISIBLE);
                                            }

                                        })
                                        .playOn(recyclerViewPoisMap);
                            }
                            // The analytics label records the mode in which the POI was picked.
                            if (typeMapRoutes) {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map routes select result poi"}, "select_action", listResults.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                            } else {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map pois select result poi"}, "select_action", listResults.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                            }
                            break;
                        }
                        case "route": {
                            zoomSearch = 15;
                            Feature feature = Feature.fromJson(Objects.requireNonNull(listResults.get(holder.getBindingAdapterPosition()).getFeature()));
                            //check whether the route is already on the map source
                            boolean resultRouteIsOnSourceMap = false;
                            if (featureCollectionRoutes.features() != null) {
                                for (Feature feature2 : featureCollectionRoutes.features()) {
                                    if (feature2.getStringProperty("id").equals(feature.getStringProperty("id"))) {
                                        resultRouteIsOnSourceMap = true;
                                        break;
                                    }
                                }
                            }
                            //route not yet on the map source
                            if (!resultRouteIsOnSourceMap) {
                                try {
                                    String id = feature.getStringProperty("id");
                                    String title = URLDecoder.decode(feature.getStringProperty("title"), "UTF-8");
                                    String idImage = feature.getStringProperty("image");
                                    String ratingTotal = feature.getStringProperty("total_ratings");
                                    String distance = feature.getStringProperty("distance");
                                    String ownerUsername = URLDecoder.decode(feature.getStringProperty("owner_username"), "UTF-8");
                                    String profilePic = feature.getStringProperty("owner_profile_pic");
                                    String numSteps = feature.getStringProperty("num_items");
                                    boolean isMine = feature.getBooleanProperty("is_mine");
                                    boolean isRoutePromoted = feature.getBooleanProperty("promoted");

                                    String community_name = feature.getStringProperty("community_name");
                                    String iconCommunity = feature.getStringProperty("community_map_icon");

                                    String routeRegular_NoSelectedIcon;

                                    if (isRoutePromoted) {
                                        routeRegular_NoSelectedIcon = "ic_map_" + feature.getStringProperty("name_icon_map").split("_")[0] + "_no_selected_promoted";
                                    } else {
                                        routeRegular_NoSelectedIcon = "ic_map_" + feature.getStringProperty("name_icon_map").split("_")[0] + "_no_selected";
                                    }
                                    createImageCommunity(community_name, iconCommunity, feature.getStringProperty("name_icon_map"), feature.getStringProperty("type"), routeRegular_NoSelectedIcon, 2);

                                    String routeSelected = "ic_map_" + feature.getStringProperty("name_icon_map").split("_")[0] + "_selected";
                                    createImageCommunity(community_name, iconCommunity, feature.getStringProperty("name_icon_map").split("_")[0] + "_selected", feature.getStringProperty("type"), routeSelected, 3);

                                    if (feature.geometry() != null) {
                                        JSONArray jsonArrayCoordinate = new JSONObject(Objects.requireNonNull(feature.geometry()).toJson()).getJSONArray("coordinates");
                                        double longitude = Double.parseDouble(jsonArrayCoordinate.get(0).toString());
                                        double latitude = Double.parseDouble(jsonArrayCoordinate.get(1).toString());

                                        RouteMap routeMap = new RouteMap(id, title, idImage, ratingTotal, "", latitude, longitude, ownerUsername, profilePic, distance, numSteps, isMine, feature, isRoutePromoted);
                                        routeMap.setFromCommunity(feature.getBooleanProperty("show_community_icon"));
                                        listRoutesMapLoaded.add(routeMap);
                                    }

                                    if (featureCollectionRoutes.features() != null) {
                                        featureCollectionRoutes.features().add(feature);
                                    }

                                    sourceRoutes.setGeoJson(featureCollectionRoutes);
                                } catch (UnsupportedEncodingException | JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            setRecyclerViewRoutesMap();

                            // Routes picked from search pass true for loadRouting, so
                            // getRouteRoutingInfo moves the camera to the route's start at zoom 13
                            // when its reply arrives.
                            if (selectedFeatureRoute != null) {
                                if (!selectedFeatureRoute.getStringProperty("id").equals(feature.getStringProperty("id")))
                                    selectRoute(feature, true, true);
                            } else {
                                selectRoute(feature, true, true);
                            }

                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map routes select result route"}, "select_action", listResults.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_ROUTE);

                            break;
                        }
                    }

                    // Place results clear the selection of the current mode.
                    if (!listResults.get(holder.getBindingAdapterPosition()).getTypeSearch().equals("POI") && !listResults.get(holder.getBindingAdapterPosition()).getTypeSearch().equals("route")) {
                        if (typeMapRoutes) {
                            deselectRoutes();
                            try {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map routes select result mapbox"}, "select_action", URLEncoder.encode(listResults.get(holder.getAbsoluteAdapterPosition()).getTitle(), "UTF-8"), Constants.ANALYTICS_TYPE_MAPBOX);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            deselectPoi();
                            try {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map pois select result mapbox"}, "select_action", URLEncoder.encode(listResults.get(holder.getAbsoluteAdapterPosition()).getTitle(), "UTF-8"), Constants.ANALYTICS_TYPE_MAPBOX);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                CameraPosition positionCamera = new CameraPosition.Builder()
                        .target(new LatLng(listResults.get(holder.getBindingAdapterPosition()).getLatitude(), listResults.get(holder.getBindingAdapterPosition()).getLongitude()))
                        .zoom(zoomSearch)
                        .build();

                mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(positionCamera), 2000);

                // The watcher is detached while the chosen title is written, so writing it does
                // not start another search.
                editTextSearchMapa.removeTextChangedListener(textWatcher);
                editTextSearchMapa.setText(listResults.get(holder.getBindingAdapterPosition()).getTitle());
                editTextSearchMapa.addTextChangedListener(textWatcher);


                resetAndHideLayoutResultsSearch();

                editTextSearchMapa.clearFocus();

                Tools.hideKeyboardFrom(ctx, editTextSearchMapa);
            });

        }

        @Override
        public int getItemCount() {
            return listResults.size();
        }

        /**
         * Keeps a reference to the caller's list.
         */
        public void setArrayListResults(ArrayList<PlacesSearch> listResults) {
            this.listResults = listResults;
        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView textViewtitle;
            private final TextView textViewDescription;
            private final ConstraintLayout itemSearchPlaces;
            private final ImageView imageViewTypePlace;

            public ViewHolder(View view) {
                super(view);

                textViewtitle = view.findViewById(R.id.textViewTitle);
                textViewDescription = view.findViewById(R.id.textViewDescription);
                itemSearchPlaces = view.findViewById(R.id.itemSearchPlaces);
                imageViewTypePlace = view.findViewById(R.id.imageViewTypePlace);
            }
        }
    }

    /*
     *  ADAPTERS SEARCHES
     */


    // ADAPTER HISTORY SEARCHES

    private class HistorySearchMap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * History rows hold only a title.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView textViewTitle;
            public ViewHolder(View v) {
                super(v);
                textViewTitle=v.findViewById(R.id.textViewTitle);
            }
        }

        @Override
        public int getItemCount() {
            return listHistorySearch.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_search, parent, false));
        }

        /**
         * Same flow as a search result click, using history entries. POIs and routes are added
         * when missing and then selected, place types clear the selection, and the camera flies to
         * the entry.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.textViewTitle.setText(listHistorySearch.get(holder.getAbsoluteAdapterPosition()).getTitle());
            viewHolder.textViewTitle.setOnClickListener(v -> {
                // The shared 1 s debounce.
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) return;
                mLastClickTime = SystemClock.elapsedRealtime();
                // Same zoom levels as search: 12 by default, 5 for a country, 8 for a region,
                // 17.75 for a POI and 15 for a route.
                double zoom = 12;
                if(listHistorySearch.get(holder.getBindingAdapterPosition()).getTypeSearch() != null){
                switch (listHistorySearch.get(holder.getBindingAdapterPosition()).getTypeSearch())   {
                    case "POI":
                        Feature featureSelected = Feature.fromJson(Objects.requireNonNull(listHistorySearch.get(holder.getBindingAdapterPosition()).getFeature()));
                            boolean isIntoMap = false;
                            if (featureCollection != null){
                                if (featureCollection.features() != null) {
                                for (Feature poi : featureCollection.features()) {
                                    if (poi.getStringProperty("id").equals(featureSelected.getStringProperty("id"))) {
                                        isIntoMap = true;
                                        break;
                                    }
                                }
                            }}
                            if (!isIntoMap) {
                                try {
                                    String id = featureSelected.getStringProperty("id");
                                    String thumbnail = featureSelected.getStringProperty("image");
                                    String name = featureSelected.getStringProperty("title");
                                    String rating = featureSelected.getStringProperty("avg_rating");
                                    String total_ratings = featureSelected.getStringProperty("total_ratings");
                                    String type = featureSelected.getStringProperty("poi_category");
                                    String type_item = featureSelected.getStringProperty("type");
                                    String new_icon = "ic_map_" + featureSelected.getStringProperty("name_icon_map") + "_" + featureSelected.getStringProperty("type");

                                    //SPONSOR
                                    boolean sponsor = featureSelected.getBooleanProperty("promoted");

                                    if (featureSelected.geometry() != null) {
                                        JSONObject jsonObjectPoi = new JSONObject(featureSelected.geometry().toJson());
                                        JSONArray jsonArrayCoordinates = jsonObjectPoi.getJSONArray("coordinates");
                                        double longitude = Double.parseDouble(jsonArrayCoordinates.get(0).toString());
                                        double latitude = Double.parseDouble(jsonArrayCoordinates.get(1).toString());
                                        double distance = calculateDistanceOfPoints(latitude, longitude);
                                        POIMap item = new POIMap(id, name, thumbnail, type,rating, total_ratings, latitude , longitude, distance, new_icon, type_item, featureSelected, sponsor);
                                        listPoisMapLoaded.add(item);
                                        // POIs Mapa
                                        if (featureCollection != null){
                                            if (featureCollection.features() != null) {
                                                featureCollection.features().add(featureSelected);
                                            }
                                        }

                                        source.setGeoJson(featureCollection);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // As in search, the POI that is already selected is not selected
                            // again, which would open its details.
                            if (selectedFeaturePoi != null) {
                                if (!selectedFeaturePoi.getStringProperty("id").equals(featureSelected.getStringProperty("id"))) {
                                    selectPoi(featureSelected, true);
                                }
                            } else {
                                selectPoi(featureSelected, true);
                            }

                            setRecyclerViewPoisMap();

                            if (recyclerViewPoisMap.getVisibility() != View.VISIBLE) {
                                YoYo.with(Techniques.SlideInUp)
                                        .duration(250)
                                        .interpolate(new AccelerateDecelerateInterpolator())
                                        .withListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                                recyclerViewPoisMap.setVisibility(View.VISIBLE);
                                            }
                                        })
                                        .playOn(recyclerViewPoisMap);
                            }

                            if(typeMapRoutes){
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map routes select result history poi"}, "select_action", listHistorySearch.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                            }else{
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map pois select result history poi"}, "select_action", listHistorySearch.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                            }
                        zoom = 17.75;
                        break;

                    case "place":
                    case "country":
                    case "region":
                    case "neighborhood":
                    case "locality":
                    case "city":
                        if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                        switch (listHistorySearch.get(holder.getBindingAdapterPosition()).getTypeSearch()){
                            case "country": zoom = 5;
                                break;
                            case "region": zoom = 8;
                                break;
                        }
                        break;

                    case "route":
                        zoom = 15;
                        Feature routeSelected = Feature.fromJson(Objects.requireNonNull(listHistorySearch.get(holder.getBindingAdapterPosition()).getFeature()));
                        boolean isIntoMapRoutes = false;
                        if (featureCollectionRoutes.features() != null) {
                            for (Feature routeSelectedMap1 : featureCollectionRoutes.features()) {
                                if (routeSelectedMap1.getStringProperty("id").equals(routeSelected.getStringProperty("id"))) {
                                    isIntoMapRoutes = true;
                                    break;
                                }
                            }
                        }

                        if(!isIntoMapRoutes){
                            try {
                                String idRoute = routeSelected.getStringProperty("id");
                                String nameRoute = URLDecoder.decode(routeSelected.getStringProperty("title"),"UTF-8");
                                String thumbnailRoute = routeSelected.getStringProperty("image");
                                String totalPoisRoute = routeSelected.getStringProperty("total_ratings");
                                String distanceRoute = routeSelected.getStringProperty("distance");
                                String owner = URLDecoder.decode(routeSelected.getStringProperty("owner_username"),"UTF-8");
                                String ownerThumbnailRoute = routeSelected.getStringProperty("owner_profile_pic");
                                String zoneRoute = routeSelected.getStringProperty("num_items");

                                boolean isMine = routeSelected.getBooleanProperty("is_mine");

                                boolean sponsor = routeSelected.getBooleanProperty("promoted");

                                //COMMUNITY ROUTE
                                String commImage = routeSelected.getStringProperty("community_name");
                                String commIcon = routeSelected.getStringProperty("community_map_icon");
                                String icon ;

                                if(sponsor){
                                    icon = "ic_map_" + routeSelected.getStringProperty("name_icon_map").split("_")[0] + "_no_selected_promoted";
                                }else{
                                    icon = "ic_map_" + routeSelected.getStringProperty("name_icon_map").split("_")[0] + "_no_selected";
                                }

                                createImageCommunity(commImage, commIcon, routeSelected.getStringProperty("name_icon_map"), routeSelected.getStringProperty("type"), icon, 2);

                                String icon2 = "ic_map_" + routeSelected.getStringProperty("name_icon_map").split("_")[0] + "_selected";
                                createImageCommunity(commImage, commIcon, routeSelected.getStringProperty("name_icon_map").split("_")[0] + "_selected", routeSelected.getStringProperty("type"), icon2, 3);

                                if(routeSelected.geometry() != null){
                                    JSONObject jsonObjectRoute = new JSONObject(routeSelected.geometry().toJson());
                                    JSONArray jsonArrayCoordinatesRoute = jsonObjectRoute.getJSONArray("coordinates");
                                    double longitudeRoute = Double.parseDouble(jsonArrayCoordinatesRoute.get(0).toString());
                                    double latitudeRoute = Double.parseDouble(jsonArrayCoordinatesRoute.get(1).toString());
                                    RouteMap newRoute = new RouteMap(idRoute, nameRoute, thumbnailRoute, totalPoisRoute, "", latitudeRoute, longitudeRoute, owner, ownerThumbnailRoute,  distanceRoute,  zoneRoute, isMine, routeSelected, sponsor);
                                    newRoute.setFromCommunity(routeSelected.getBooleanProperty("show_community_icon"));
                                    listRoutesMapLoaded.add(newRoute);
                                }

                                if (featureCollectionRoutes.features() != null) {
                                    featureCollectionRoutes.features().add(routeSelected);
                                }

                                sourceRoutes.setGeoJson(featureCollectionRoutes);

                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        setRecyclerViewRoutesMap();


                        if(selectedFeatureRoute != null){
                            if(!selectedFeatureRoute.getStringProperty("id").equals(routeSelected.getStringProperty("id"))){
                                selectRoute(routeSelected, true, true);
                            }
                        }else{
                            selectRoute(routeSelected, true, true);
                        }

                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map routes select result route"}, "select_action", listHistorySearch.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_ROUTE);
                        break;
                    }

                    if(!(listHistorySearch.get(holder.getBindingAdapterPosition()).getTypeSearch().equals(("POI"))) && !(listHistorySearch.get(holder.getBindingAdapterPosition()).getTypeSearch().equals(("route")))){
                        if(typeMapRoutes){
                            deselectRoutes();
                            try {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map routes select result history mapbox"}, "select_action", URLEncoder.encode(listHistorySearch.get(holder.getAbsoluteAdapterPosition()).getTitle(),"UTF-8"),Constants.ANALYTICS_TYPE_MAPBOX);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else{
                            deselectPoi();
                            try {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map pois select result history mapbox"}, "select_action",  URLEncoder.encode(listHistorySearch.get(holder.getAbsoluteAdapterPosition()).getTitle(),"UTF-8"), Constants.ANALYTICS_TYPE_MAPBOX);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            }

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(listHistorySearch.get(holder.getBindingAdapterPosition()).getLatitude(), listHistorySearch.get(holder.getBindingAdapterPosition()).getLongitude())) // Sets the new camera position
                        .zoom(zoom) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder
                mapbox.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition), 2000);

                editTextSearchMapa.removeTextChangedListener(textWatcher);
                editTextSearchMapa.setText(listHistorySearch.get(holder.getBindingAdapterPosition()).getTitle());
                editTextSearchMapa.addTextChangedListener(textWatcher);
                // The clear button is shown by hand because the watcher was detached while the
                // title was set.
                searchBarCross.setVisibility(View.VISIBLE);
                resetAndHideLayoutResultsSearch();
                editTextSearchMapa.clearFocus();
                Tools.hideKeyboardFrom(ctx, editTextSearchMapa);
            });
        }
    }

    /**
     * Discover cards over listItemsDiscover. The item type picks the layout: loading placeholder,
     * POI or route. Placeholders bind nothing. Tapping a real card opens its details screen with a
     * new-task flag.
     */
    private class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class ViewHolderItem extends RecyclerView.ViewHolder {

            private final CardView itemDiscover;
            private final ImageView imageViewItem;
            private final TextView textViewTitle;
            private final ImageView imageViewIcon;

            private final TextView textViewNameCategory;
            private final ImageView imageViewIconPoiCategory;

            private final TextView textViewUsername;
            private final ImageView imageViewUser;

            public ViewHolderItem(View view) {
                super(view);
                itemDiscover = view.findViewById(R.id.itemDiscover);

                imageViewItem = view.findViewById(R.id.imageViewItem);
                textViewTitle = view.findViewById(R.id.textViewTitle);
                imageViewIcon = view.findViewById(R.id.imageViewIcon);

                textViewNameCategory = view.findViewById(R.id.textViewNameCategory);
                imageViewIconPoiCategory = view.findViewById(R.id.imageViewIconPoiCategory);

                textViewUsername = view.findViewById(R.id.textViewUsername);
                imageViewUser = view.findViewById(R.id.imageViewUser);

            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view;

            if (viewType == Constants.ITEM_TYPE_DISCOVER_LOAD) {
                view = layoutInflater.inflate(R.layout.item_discover_map_loading, parent, false);
            } else if (viewType == Constants.ITEM_TYPE_DISCOVER_POI) {
                view = layoutInflater.inflate(R.layout.item_discover_map_poi, parent, false);
            } else {
                view = layoutInflater.inflate(R.layout.item_discover_map_route, parent, false);
            }

            return new ViewHolderItem(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int progress) {

            // Placeholders (ITEM_TYPE_DISCOVER_LOAD) keep only the skeleton layout.
            if (listItemsDiscover.get(progress).getType() != Constants.ITEM_TYPE_DISCOVER_LOAD) {

                RequestOptions myOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                Glide.with(ctx).load(listItemsDiscover.get(holder.getBindingAdapterPosition()).getImage())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(myOptions)
                        .error(R.drawable.default_image)
                        .into(((ViewHolderItem) holder).imageViewItem);

                ((ViewHolderItem) holder).textViewTitle.setText(listItemsDiscover.get(holder.getBindingAdapterPosition()).getName());

                // POI
                if (listItemsDiscover.get(holder.getBindingAdapterPosition()).getType() == Constants.ITEM_TYPE_DISCOVER_POI) {

                    String poiCategory = listItemsDiscover.get(holder.getBindingAdapterPosition()).getPoiCategory();
                    // poiCategory holds the icon key, so the category icon comes from it. An
                    // unknown key leaves the recycled view's icon as it was.
                    switch (poiCategory) {
                        case "monument": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_monument));
                            break;
                        }
                        case "park": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_park));
                            break;
                        }
                        case "bridge": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_bridge));
                            break;
                        }
                        case "attraction": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_attraction));
                            break;
                        }
                        case "religious": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_religious));
                            break;
                        }
                        case "cultural": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_cultural));
                            break;
                        }
                        case "fountain": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_fountain));
                            break;
                        }
                        case "administrative": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_administrative));
                            break;
                        }
                        case "historical": {
                            ((ViewHolderItem) holder).imageViewIcon
                                    .setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_historical));
                            break;
                        }
                    }

                    ((ViewHolderItem) holder).textViewNameCategory
                            .setText(listItemsDiscover.get(holder.getBindingAdapterPosition()).getPoiCategoryDisplay());

                    // Icono Categoría
                    String estado = listItemsDiscover.get(holder.getBindingAdapterPosition()).getPoiStatus();
                    // Status icon: ic_map_, the icon key, an underscore, and the status up to its
                    // first dash. Example: key park with status visited_saved gives
                    // ic_map_park_visited_saved.
                    String estadoLimpio = estado.split("-")[0];

                    String resourceName = "ic_map_" + listItemsDiscover.get(holder.getBindingAdapterPosition())
                            .getPoiCategory() + "_" + estadoLimpio;
                    int resourceId = getResources().getIdentifier(resourceName,
                            "drawable",
                            ctx.getPackageName());

                    ((ViewHolderItem) holder).imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, resourceId));
                } else {
                    ((ViewHolderItem) holder).textViewUsername.setText(listItemsDiscover.get(holder.getBindingAdapterPosition()).getRouteOwnerUserName());

                    Glide.with(ctx).load(listItemsDiscover.get(holder.getBindingAdapterPosition()).getRouteOwnerImage())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(myOptions)
                            .error(R.drawable.default_image)
                            .into(((ViewHolderItem) holder).imageViewUser);
                }

                ((ViewHolderItem) holder).itemDiscover.setOnClickListener(v -> {
                    if (listItemsDiscover.get(holder.getBindingAdapterPosition()).getType() == Constants.ITEM_TYPE_DISCOVER_ROUTE) {
                        Intent intent = new Intent(ctx, RouteActivity.class);
                        intent.putExtra("myRoute", false);
                        intent.putExtra("idRoute", listItemsDiscover.get(holder.getBindingAdapterPosition()).getId());
                        intent.putExtra("imageRoute", listItemsDiscover.get(holder.getBindingAdapterPosition()).getImage());
                        intent.putExtra("nameRoute", listItemsDiscover.get(holder.getBindingAdapterPosition()).getName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"other route"}, "open",
                                listItemsDiscover.get(holder.getBindingAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_ROUTE);

                    } else {
                        Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                        intent.putExtra("namePoi", listItemsDiscover.get(holder.getBindingAdapterPosition()).getName());
                        intent.putExtra("idPoi", listItemsDiscover.get(holder.getBindingAdapterPosition()).getId());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                        if(listItemsDiscover.get(holder.getBindingAdapterPosition()).isPromoted()){
                            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi promoted"}, "open",
                                    listItemsDiscover.get(holder.getBindingAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                        }else{
                            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi"}, "open",
                                    listItemsDiscover.get(holder.getBindingAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                        }

                    }

                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            return listItemsDiscover.get(position).getType();
        }

        @Override
        public int getItemCount() {
            return listItemsDiscover.size();
        }
    }

    /**
     * Chips over listFilter. Each bind sets the icon to ic_map_filter_ plus the chip name and
     * colors the chip by its state. Tapping toggles it, updates either a status flag or the
     * category list, and reloads POIs.
     */
    private class FilterMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class ViewHolderItem extends RecyclerView.ViewHolder {
            private final LinearLayout layoutFilter;
            private final ImageView imageViewIconFilter;
            private final TextView textViewTitle;

            public ViewHolderItem(View itemView) {
                super(itemView);
                this.layoutFilter = itemView.findViewById(R.id.layoutFilter);
                this.imageViewIconFilter = itemView.findViewById(R.id.imageViewIconFilter);
                this.textViewTitle = itemView.findViewById(R.id.textViewTitle);
            }
        }

        @NonNull
        @Override
        public ViewHolderItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chip_filter, parent, false);
            return new ViewHolderItem(layoutView);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            ViewHolderItem holderItem = (ViewHolderItem) holder;

            // SET TEXT
            holderItem.textViewTitle.setText(listFilter.get(holder.getBindingAdapterPosition()).getNameDislay());

            // SET ICON
            Resources res = ctx.getResources();
            int resID = res.getIdentifier("ic_map_filter_" + listFilter.get(holder.getBindingAdapterPosition()).getNameDB(), "drawable", ctx.getPackageName());
            holderItem.imageViewIconFilter.setImageDrawable(ContextCompat.getDrawable(ctx, resID));

            // SET TYPE FILTER
            if (listFilter.get(holder.getBindingAdapterPosition()).getTypeFilter() == 0) {

                // PROGRAMMED FILTER ITEMS
                switch (listFilter.get(holder.getBindingAdapterPosition()).getNameDB()) {
                    // The status chips share one background but use different tints when on: grey
                    // for locked, black for saved and the primary color for visited.
                    case "locked":
                        holderItem.layoutFilter.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect));
                        if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IF IS SELECTED
                            holderItem.imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                            holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                            holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey_filter)); // COLOR BACKGROUND
                        } else { // IS NO SELETED
                            holderItem.imageViewIconFilter.setImageTintList(null); // COLOR ICON
                            holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                            holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND
                        }
                        break;

                    case "saved":
                        holderItem.layoutFilter.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect));
                        if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IF IS SELECTED
                            holderItem.imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                            holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                            holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.black)); // COLOR BACKGROUND
                        } else { // IS NO SELETED
                            holderItem.imageViewIconFilter.setImageTintList(null); // COLOR ICON
                            holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                            holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND
                        }
                        break;

                    case "visited":
                        holderItem.layoutFilter.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect_primary));
                        if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IF IS SELECTED
                            holderItem.imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                            holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                            holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary)); // COLOR BACKGROUND
                        } else { // IS NO SELETED
                            holderItem.imageViewIconFilter.setImageTintList(null); // COLOR ICON
                            holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                            holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND
                        }
                        break;
                }

            } else {

                // DYNAMIC FILTERS
                holderItem.layoutFilter.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect_primary));
                // Category chips use the primary color when on.
                holderItem.textViewTitle.setVisibility(View.VISIBLE);
                if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IF IS SELECTED
                    holderItem.imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                    holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                    holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary)); // COLOR BACKGROUND
                } else { // IS NO SELETED
                    holderItem.imageViewIconFilter.setImageTintList(null); // COLOR ICON
                    holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                    holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND
                }

            }

            // CLICK EVENT
            holderItem.layoutFilter.setOnClickListener(view -> {
                // Status chips are blocked for guests, who are sent to InitialActivity instead,
                // and the chip state is left unchanged. Category chips work for everyone.
                if (listFilter.get(holder.getBindingAdapterPosition()).getTypeFilter() == 0 && sharedPreferences.getInt("idUser", 0) == 0) { // IF IS GUEST
                    Intent intentInitial = new Intent(ctx, InitialActivity.class);
                    intentInitial.putExtra("title", getString(R.string.initial_title_filter_click));
                    startActivity(intentInitial);
                    requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    // LOG EVENT FIREBASE ANALYTICS
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest filter map"}, "select_action");

                    return; // NO RUN CODE BELOW
                }

                // The chip's state is flipped first, and the branches below read the new value.
                if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IS SELECTED
                    listFilter.get(holder.getBindingAdapterPosition()).setSelected(false);
                } else {
                    listFilter.get(holder.getBindingAdapterPosition()).setSelected(true);
                }

                // IF IS PROGRAMMED FILTER
                if (listFilter.get(holder.getBindingAdapterPosition()).getTypeFilter() == 0) {

                    switch (listFilter.get(holder.getBindingAdapterPosition()).getNameDB()) {
                        case "saved":
                            if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IS SELECTED
                                filterSaved = true;
                                ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                                ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                                ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.black)); // COLOR BACKGROUND

                                // LOG EVENT FIREBASE ANALYTICS
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter saved map"}, "select_action");

                            } else {
                                filterSaved = false;
                                ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null); // COLOR ICON
                                ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                                ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND

                                // LOG EVENT FIREBASE ANALYTICS
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"unselect filter saved map"}, "select_action");

                            }
                            break;

                        case "visited":
                            if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IS SELECTED
                                filterVisited = true;
                                ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                                ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                                ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary)); // COLOR BACKGROUND

                                // LOG EVENT FIREBASE ANALYTICS
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter identified map"}, "select_action");

                            } else {
                                filterVisited = false;
                                ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null); // COLOR ICON
                                ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                                ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND

                                // LOG EVENT FIREBASE ANALYTICS
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"unselect filter identified map"}, "select_action");

                            }
                            break;

                        case "locked":
                            if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IS SELECTED
                                filterLocked = true;
                                ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                                ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                                ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey_filter)); // COLOR BACKGROUND

                                // LOG EVENT FIREBASE ANALYTICS
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter not identified map"}, "select_action");

                            } else {
                                filterLocked = false;
                                ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null); // COLOR ICON
                                ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                                ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND

                                // LOG EVENT FIREBASE ANALYTICS
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"unselect filter not identified map"}, "select_action");

                            }
                            break;
                    }

                } else {

                    if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IS SELECTED
                        // The same FilterMap instance from listFilter is added here, and later
                        // removed by equals, which finds that same instance.
                        listFilterMapQUERY.add(listFilter.get(holder.getBindingAdapterPosition()));

                        ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                        ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                        ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary)); // COLOR BACKGROUND

                        // LOG EVENT FIREBASE ANALYTICS
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter " + listFilter.get(holder.getBindingAdapterPosition()).getNameDB() + " map"}, "select_action");

                    } else {
                        listFilterMapQUERY.remove(listFilter.get(holder.getBindingAdapterPosition()));

                        ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null); // COLOR ICON
                        ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                        ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND

                        // LOG EVENT FIREBASE ANALYTICS
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"unselect filter " + listFilter.get(holder.getBindingAdapterPosition()).getNameDB() + " map"}, "select_action");

                    }
                }

                // RESTART AND NEW QUERY GEOJSON FILTERS
                featureCollection = FeatureCollection.fromJson("");
                // The loaded features and the source are reset before the reload, so markers from
                // the previous filter set do not remain.
                source.setGeoJson(featureCollection);
                updateGeoJsonWithNewParameters();
            });
        }

        @Override
        public int getItemCount() {
            return listFilter.size();
        }
    }

    /**
     * Receives engine updates through a weak reference, so the engine does not keep a destroyed
     * fragment alive. Each update is forwarded to the location component, moves the ring and
     * rechecks the visit button. The first update after the tutorials also flies the camera.
     */
    private static class Mapa_FragmentLocationCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<MapFragment> fragmentWeakReference;

        public Mapa_FragmentLocationCallback(MapFragment mapFragment) {
            this.fragmentWeakReference = new WeakReference<>(mapFragment);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            MapFragment mapFragment = fragmentWeakReference.get();
            if (mapFragment != null) {
                LocationManager systemService = (LocationManager) mapFragment.ctx.getSystemService(Context.LOCATION_SERVICE);
                boolean statusOfGPS = systemService.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // Updates are ignored while the GPS provider is off.
                if (statusOfGPS) {
                    Location location = result.getLastLocation();
                    if (mapFragment.mapbox != null && result.getLastLocation() != null) {
                        if (mapFragment.mapbox.getLocationComponent().isLocationComponentActivated()) {
                            // The component was activated without its own engine, so this forced
                            // update is what moves the puck.
                            mapFragment.mapbox.getLocationComponent().forceLocationUpdate(result.getLastLocation());
                            // The ring waits until POIs have been loaded, and is skipped while a
                            // slide animation is running.
                            if (mapFragment.featureCollection != null) {

                                // ANIMATION RING
                                if (!mapFragment.isAnimCircle) {
                                    mapFragment.createRing(Point.fromLngLat(result.getLastLocation().getLongitude(), result.getLastLocation().getLatitude()));
                                }

                                mapFragment.antLocation = result.getLastLocation();
                            }

                            // ANIMATE CAMERA MAP
                            if (!mapFragment.displayTutorial && !mapFragment.displayTutorialLocation && mapFragment.zoomInit && location != null) {
                                // zoomInit limits the fly-in to a single run, and both tutorials
                                // must be finished first.
                                mapFragment.zoomInit = false;

                                CameraPosition position;
                                // The community coordinates take priority when both are non-zero.
                                // The fly-in uses zoom 15 over 4 s.
                                if (mapFragment.latitudeCommunity != 0 && mapFragment.longitudeCommunity != 0) { // IF IS COMMUNITY
                                    position = new CameraPosition.Builder()
                                            .target(new LatLng(mapFragment.latitudeCommunity, mapFragment.longitudeCommunity))
                                            .zoom(15.0)
                                            .build();
                                } else { // IF IS MY LOCATION
                                    position = new CameraPosition.Builder()
                                            .target(new LatLng(location.getLatitude(), location.getLongitude()))
                                            .zoom(15.0)
                                            .build();
                                }
                                mapFragment.mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position), 4000);
                            }

                            // CHECK IF HASPOINTS NEARBY TO IDENTIFY
                            mapFragment.checkIfHasPointsNearbyToIdentify();
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            MapFragment mapFragment = fragmentWeakReference.get();
            if (mapFragment != null) {
                // Engine errors appear as a toast with the system's message.
                Toast.makeText(mapFragment.ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
