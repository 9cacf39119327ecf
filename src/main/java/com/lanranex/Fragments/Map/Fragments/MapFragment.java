package com.lanranex.Fragments.Map.Fragments;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanranex.Activities.Map.Models.MapListItem;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Map.Models.DiscoverItem;
import com.lanranex.Fragments.Map.Models.FilterMap;
import com.lanranex.Fragments.Map.Models.POIMap;
import com.lanranex.Fragments.Map.Models.PlacesSearch;
import com.lanranex.Fragments.Map.Models.RouteMap;
import com.lanranex.R;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import java.util.ArrayList;
import org.json.JSONObject;

//Fragmento Raíz con mapa, que muestra lugares alrededor de una ubicación fija/ubicación GPS
public class MapFragment extends Fragment implements OnMapReadyCallback {

    private ActivityResultLauncher<Intent> activityResultMapList;
    private ActivityResultLauncher<Intent> activityResultUpdatePoi;
    private ActivityResultLauncher<Intent> activityResultCreateRoute;
    private Context ctx;
    private SharedPreferences sharedPreferences;
    private MapboxMap mapbox;
    private MapView mapView;
    private LinearLayout progressBarViewMore;
    private AnimatorSet animatorSetAll = new AnimatorSet();
    private TextView textViewViewMore;
    private ImageView layoutRanking;
    private long last_camera_move = 0;
    /**
     * Both runnables below compare against delay - 500, so an event counts as settled once more
     * than 250 ms (750 − 500) have passed since the last camera move or text edit.
     */
    private final long delay = 750;
    private final Handler handler = new Handler();
    private FeatureCollection featureCollection;
    private JSONObject geojson, geojsonRoutes;
    private LocationComponent locationComponent;//Componente de ubicacion
    private LocationEngine locationEngine;// Motor de ubicación, gestiona actualizaciones de localización
    private final Mapa_FragmentLocationCallback callback = new Mapa_FragmentLocationCallback(this);//Actualizaciones de ubicación
    private Location antLocation;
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
    private LinearLayout layoutInitLoading;
    //Sources
    private GeoJsonSource sourceCircle, sourceExplosion, sourcePoints, sourceItemsRoute, sourceRoutes, sourceStartFinishRoute;
    //Layer - Circle
    private FillLayer circleLocation;
    //Lotties
    private LottieAnimationView progressLottie;//Progreso
    private LottieAnimationView loadingMapLottie;//Carga inicial
    //Puntos animacion
    private SymbolLayer myLayer, explosionPoints, pointsEarn, layerItemsRoute, layerRoutes, layerStartFinishRoute;
    //Botones
    private LinearLayout buttonSwitchMap;
    private FloatingActionButton floatingVisitPoi, createRouteButton;
    private TextView textViewTitleSwitch;
    private FloatingActionButton compass, navigationButton;
    //Recycler Filters Map
    private RecyclerView recyclerViewFilters;
    private ProgressBar progressLoadingSearch;
    //Recycler Pois Map Search
    private AdapterSearchMap adapterSearchMap;
    private RecyclerView recyclerViewSearchMap;
    private HistorySearchMap adapterHistorySearch;
    private RecyclerView recyclerViewHistorySearch;
    private TextWatcher textWatcher;
    private LinearLayout layoutHistoryResults;
    private boolean isAnimCircle, typeMapRoutes = false;
    private GeoJsonSource source, geoJsonSourceRoutesRouting;

    //Display tutorial
    private boolean displayTutorial = true, displayTutorialLocation = true;
    private static final int LIMIT_ITEMS_DISCOVER = 10;
    private LinearLayout layoutSearchMap;
    private String idLastPoiVisited;
    private FeatureCollection featureCollectionRoutes;
    private TextView textViewEmptyResults;
    private String style;
    private Feature selectedFeaturePoi, selectedFeatureRoute;
    private ImageView searchBarCross;
    private View.OnClickListener listenerFloatingLocation;

    //Animators
    private AnimatorSet animatorSetPoints = new AnimatorSet();
    private ValueAnimator animatorSelect, animatorDeselect;

    //Arraylists
    private ArrayList<MapListItem> listMapListItems = new ArrayList<>(), listMapListRoutes = new ArrayList<>();
    private ArrayList<FilterMap> listFilterMapQUERY = new ArrayList<>();
    private ArrayList<FilterMap> listFilter = new ArrayList<>();
    private ArrayList<DiscoverItem> listItemsDiscover = new ArrayList<>();
    private ArrayList<PlacesSearch> listPlacesSearch = new ArrayList<>();
    private ArrayList<PlacesSearch> listHistorySearch = new ArrayList<>();
    private ArrayList<POIMap> listPoisMapLoaded = new ArrayList<>();
    private ArrayList<RouteMap> listRoutesMapLoaded = new ArrayList<>();

    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;//Miliseconds delay for threshold

    private long last_text_edit = 0;

    //Refresh of the map items once the camera has stopped moving
    private final Runnable runnableCameraMove = new Runnable() {
        public void run() {
            // Refreshes only when the camera has been still for over 250 ms and more than 800 ms
            // have passed since the last recorded click. An earlier scheduled run that fires
            // during a newer movement falls through and does nothing.
            if (System.currentTimeMillis() > (last_camera_move + delay - 500)
                    && SystemClock.elapsedRealtime() - mLastClickTime > 800) {
                // The location button listener is attached here if it has none, so tapping it
                // works again once the camera settles.
                if (!floatingLocation.hasOnClickListeners()) {
                    floatingLocation.setOnClickListener(listenerFloatingLocation);
                }
                // Routes mode always reloads routes. The first POI load always queries. After
                // that, a refresh depends on how many features are on the map.
                if (typeMapRoutes) {
                    updateGeoJsonRoutesWithNewParameters();
                } else if (loadPoisInit) {
                    updateGeoJsonWithNewParameters();
                } else if (featureCollection != null && featureCollection.features() != null) {
                    // Fewer than 200 features are refreshed in place. At 200 or more, the POI
                    // layer is reset instead.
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
        public void run() {
            // The search only runs after typing has paused for more than 250 ms, so one query goes
            // out per burst of keystrokes.
            if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                // The emptiness check runs on the untrimmed text, while the query and the logged
                // value use the trimmed text.
                if(!searchText.isEmpty()){
                    searchMapText(searchText.trim());
                    if(typeMapRoutes){
                        // Routes mode and POI mode log under different type and filter keys, so
                        // the two searches stay separate in analytics.
                        Tools.logFirebaseEvent(ctx, new String[]{"type", "search map routes"}, new String[]{"filter text map routes", searchText.trim()}, "select_action");
                    }else{
                        Tools.logFirebaseEvent(ctx, new String[]{"type", "search"}, new String[]{"filter text map", searchText.trim()}, "select_action");
                    }
                }
            }
        }
    };
    private boolean cancelRequest = false;
    private boolean loadDiscoverItems = false;
    private boolean zoomInit = true;
    private String searchText;

    //BOUNDS CAMERA
    private LatLngBounds boundsOld;//Save bounds position
    private boolean loadPoisInit = true;
    private boolean firstLoad = true, firstLoadResults = true;
    //FILTERS!
    private boolean enableFilters = false, filterVisited = false, filterSaved = false, filterLocked = false;
    private double latitudeCommunity, longitudeCommunity;
    private boolean openByCommunity = false;

    /**
     * The launcher is registered in a field initializer because AndroidX requires
     * registerForActivityResult before the fragment reaches the started state.
     */
    private final ActivityResultLauncher<IntentSenderRequest> resultHandlerGPS =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                switch ( result.getResultCode() ) {
                    case Activity.RESULT_OK:
                        // The user agreed to make required location settings changes.
                        //User turn on GPS
                        initLocationComponent();
                        // GPS was enabled, so location updates may be requested again.
                        avoidRequestLocationUpdate = false;
                        break;
                    case Activity.RESULT_CANCELED:
                        // The user choose not to make required location settings changes.
                        Toast.makeText(ctx, R.string.activate_ubication, Toast.LENGTH_SHORT).show();
                        // The user declined, so this flag blocks further location update requests
                        // until the user agrees later.
                        avoidRequestLocationUpdate = true;
                        setUpCancelUbication();
                        break;
                }
            });

    /**
     * The framework needs this no-argument constructor when it recreates the fragment. In that
     * case the community coordinates keep their defaults and openByCommunity is false.
     */
    public MapFragment() {}

    public MapFragment(double latitudeCommunity, double longitudeCommunity, boolean openByCommunity) {
        this.latitudeCommunity = latitudeCommunity;
        this.longitudeCommunity = longitudeCommunity;
        this.openByCommunity = openByCommunity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // requireActivity throws IllegalStateException if the fragment is not attached.
        ctx = requireActivity();
        // Mapbox access token configuration. This needs to be called either in your application
        // object or in the same activity which contains the mapview.
        Mapbox.getInstance(ctx, ctx.getString(R.string.mapbox_access_token_V2));

        style = "mapbox://styles/" + getResources().getString(R.string.mapbox_user) + "/" + getResources().getString(R.string.mapbox_style_id);

        // Mode 0 is Context.MODE_PRIVATE.
        sharedPreferences = ctx.getSharedPreferences("UserInfo", 0);

        //Init activity result launchers
        initActivityResultLauncher();

        //Init list filters
        initListFilterMap();

        // Inflation happens after Mapbox.getInstance, because the layout contains the MapView.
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
        // getLayoutTransition returns null unless the layout declares animated layout changes, so
        // this line depends on the XML keeping that attribute.
        layoutSearchMap.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        progressLottie = view.findViewById(R.id.progressLottie);
        parentConstraintLayout = view.findViewById(R.id.parentConstraintLayout);
        parentBottomConstraint = view.findViewById(R.id.parentBottomConstraint);
        layoutInitLoading = view.findViewById(R.id.layoutInitLoading);
        loadingMapLottie = view.findViewById(R.id.loadingMapLottie);
        recyclerViewFilters = view.findViewById(R.id.recyclerViewFilters);
        layoutParentDiscover = view.findViewById(R.id.bottomSheetDiscover);
        // BottomSheetBehavior.from throws IllegalArgumentException unless the view is a
        // CoordinatorLayout child with a BottomSheetBehavior set.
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
        // Returning false leaves the touch unconsumed, so the list still scrolls and receives
        // clicks while the keyboard is dismissed.
        recyclerViewSearchMap.setOnTouchListener((v, event) -> {
            Tools.hideKeyboardFrom(ctx, editTextSearchMapa);
            return false;
        });
        recyclerViewHistorySearch = view.findViewById(R.id.recyclerViewHistorySearch);
        layoutHistoryResults = view.findViewById(R.id.layoutHistoryResults);
        
        // The discover sheet starts hidden and the loading overlay stays up until the map is
        // ready.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        layoutInitLoading.setVisibility(View.VISIBLE);
        loadingMapLottie.playAnimation();

        // MapView requires its lifecycle to be forwarded, and onCreate must come before
        // getMapAsync.
        mapView.onCreate(savedInstanceState);

        // onMapReady on this fragment runs once the map is ready.
        mapView.getMapAsync(this);

        // Both tutorials default to shown until their preference keys are stored as false.
        displayTutorial = sharedPreferences.getBoolean("displayMapTutorial", true);

        displayTutorialLocation = sharedPreferences.getBoolean("displayMapTutorialLocation", true);

        return view;

    }

}
