/*
 * Lets the user tap a spot on a map and sends that spot to the backend, which returns nearby
 * points of interest that are then shown on a separate list screen. onCreate binds the views and
 * starts the MapView. onMapReady places the camera from the intent extras and loads the style; the
 * style callback enables location, registers every marker image, adds the two GeoJSON sources and
 * layers, and attaches the click, location-button and search listeners. Camera-idle and
 * text-change events are debounced through one shared Handler and timestamps before loadPois
 * (markers for the visible bounds) or getPlacesMapbox (geocoding rows in a RecyclerView) runs.
 * getSuggested hides the map controls, and they come back through restoreMapControls or a
 * cancelled result from the list screen.
 */
package com.lanranex.Activities.Map.Activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanranex.Activities.Map.Models.SuggestedWikiPoi;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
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
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.match;
import static com.mapbox.mapboxsdk.style.expressions.Expression.step;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.expressions.Expression.zoom;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconPadding;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.symbolSortKey;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.symbolZOrder;

/**
 * The activity is its own OnMapReadyCallback: onCreate passes this to getMapAsync, so onMapReady
 * runs once the MapboxMap exists, and everything touching mapbox depends on that callback having
 * run first.
 */
public class AddNewPoiMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Holds the activity itself, so lambdas, listeners and the inner adapter can reach a Context
     * without qualifying this.
     */
    private Context ctx;
    /**
     * Filled from the intent extras in onCreate and applied to the camera once in onMapReady;
     * latitude and longitude are also the proximity bias for every geocoding search and are not
     * changed when the camera moves afterwards.
     */
    private double bearing, zoom, latitude, longitude;
    private Menu optionsMenu;

    //----------------------------------------------
    //Layout
    //----------------------------------------------
    private MapView mapView;
    private FloatingActionButton floatingUbication;
    /**
     * Full-screen loading view shown from onCreate until onMapReady fades it out.
     */
    private LinearLayout progressBarInitLoading;
    /**
     * Loading view shown by getSuggested while the suggested-POI request runs, hidden by
     * restoreMapControls or by a cancelled result from the list screen.
     */
    private LinearLayout progressBarLoading;
    /**
     * Small spinner shown while a geocoding search is pending or in flight.
     */
    private ProgressBar progressLoadingSearch;
    /**
     * Stays hidden until the initial fade finishes; its background changes once a point has been
     * tapped.
     */
    private Button buttonAddPoi;
    private EditText editViewSearchMap;
    private RecyclerView recyclerViewSearchMap;
    private LinearLayout linearLayoutEmptyResults;
    /**
     * Created anew for every non-empty geocoding response; it reads listPlacesSearch directly, so
     * replacing that field changes what the adapter shows after the next notify.
     */
    private AdapterSearchMapNewPois adapter;
    /**
     * Current geocoding rows; rebuilt by each getPlacesMapbox response and replaced with an empty
     * list when the search text is cleared.
     */
    private ArrayList<PlacesSearch> listPlacesSearch;
    /**
     * Root layout; it receives a LayoutTransition only after the initial reveal, so later
     * visibility changes of its children are animated.
     */
    private ConstraintLayout parentLayout;
    /**
     * lottieLoadSuggestedPois plays inside progressBarLoading; progressLottie is the small
     * indicator scaled in and out around each loadPois request.
     */
    private LottieAnimationView lottieLoadSuggestedPois, progressLottie;

    //----------------------------------------------
    //Mapbox
    //----------------------------------------------
    private MapboxMap mapbox;
    /**
     * myLayer draws the POIs from source; myLayerSelected draws the single marker for the tapped
     * point from sourceSelected.
     */
    private SymbolLayer myLayer, myLayerSelected;
    /**
     * Both stay null until the style has loaded, which is why the click handler and the loadPois
     * response check them before writing.
     */
    private GeoJsonSource source, sourceSelected;
    /**
     * Last POI collection parsed from a successful loadPois response, kept alongside the raw JSON
     * it came from.
     */
    private FeatureCollection featureCollection;
    private JSONObject geojson;
    /**
     * Kept in a field so the adapter row click can detach it while writing the chosen title into
     * the search box and then attach it again.
     */
    private TextWatcher textWatcher;
    /**
     * Boxed so that null means no point has been tapped yet; the add button and getSuggested rely
     * on both being set.
     */
    private Double latSelected, lngSelected;
    /**
     * Built in initLocationEngine and replaced on each call there; the previous engine's updates
     * are removed first.
     */
    private LocationEngine locationEngine;
    /**
     * Assigned inside listenerMapClick, so the location button does nothing until the style has
     * loaded.
     */
    private View.OnClickListener listenerFloatingUbication;
    /**
     * Null until initLocationComponent runs; the location button uses null to decide to go through
     * the permission path again.
     */
    private LocationComponent locationComponent;
    /**
     * Last visible bounds sent to loadPois.
     */
    private LatLngBounds boundsOld;
    /**
     * Latest text captured in onTextChanged; read by afterTextChanged and, up to 800 ms later, by
     * inputFinishChecker.
     */
    private String searchText;
    /**
     * Style URI built in onCreate from two string resources and loaded in loadMapStyle.
     */
    private String style;

    //----------------------------------------------
    //Clicks
    //----------------------------------------------
    private long mLastClickTime = 0;
    /**
     * Minimum gap in milliseconds between accepted taps on a search row or on the info menu item.
     */
    private final Integer delayClick = 1000;
    private final long delay = 800; // 800 ms after the user stops typing or moving the map
    /**
     * Wall-clock time of the most recent camera-idle event, compared by runnableCameraMove.
     */
    private long last_camera_move = 0;
    /**
     * Wall-clock time of the most recent text change that scheduled a search, compared by
     * inputFinishChecker.
     */
    private long last_text_edit = 0;

    /**
     * Created on the main thread when the activity is constructed, so both debounce runnables run
     * on the UI thread; onDestroy clears every message it still holds.
     */
    private final Handler handler = new Handler();
    /**
     * One instance for the activity's lifetime, so the same object is passed to
     * requestLocationUpdates and removeLocationUpdates and the removal matches the registration.
     */
    private final AddNewPoiLocationCallback callback = new AddNewPoiLocationCallback(this);
    private ActivityResultLauncher<Intent> activityResultAddSuggestedPoi;
    /**
     * Set when the user refuses the location-settings dialog; onResume then skips getLastLocation,
     * because a null result would reopen that dialog through the callback on every resume.
     */
    private boolean avoidRequestLocationUpdate = false;
    /**
     * Filled by a successful getSuggested response and passed to the list screen as an intent
     * extra.
     */
    private ArrayList<SuggestedWikiPoi> listSuggestedPois = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ctx must be set before anything below uses it, including the analytics call in the
        // first-visit branch.
        super.onCreate(savedInstanceState);
        ctx = this;

        // Show the information screen while it has not been seen yet
        SharedPreferences pref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // Defaults to true when the key is absent, so the information screen opens on top of this
        // one while the stored flag is missing or true; this method never writes the flag.
        boolean visit = pref.getBoolean("firstTimeAddNewPoiMapOpened", true);
        if (visit) {
            startActivity(new Intent(this, AddNewPoiMapInformationActivity.class));
            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"information suggest new poi"}, "open");
        }

        String vc_hash = getResources().getString(R.string.mapbox_user);
        String style_id = getResources().getString(R.string.mapbox_style_id);
        style = "mapbox://styles/" + vc_hash + "/" + style_id;

        // Mapbox needs its instance and access token before a MapView is inflated, so this has to
        // come before setContentView.
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token_V2));
        setContentView(R.layout.activity_add_new_poi_map);

        Bundle extras = getIntent().getExtras();
        // getDouble returns 0.0 for a missing key; without extras all four fields stay 0.0, and
        // the camera opens at latitude 0, longitude 0, zoom 0, bearing 0.
        if (extras != null) {
            zoom = extras.getDouble("zoom");
            latitude = extras.getDouble("latitude");
            longitude = extras.getDouble("longitude");
            bearing = extras.getDouble("bearing");
        }

        // Set up action bar
        Toolbar myToolbar = findViewById(R.id.toolbar);
        // Toolbar elevation is an integer resource in dp converted to pixels for the current
        // screen.
        myToolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), this));
        TextView tFecha = findViewById(R.id.main_toolbar_title);
        tFecha.setText(ctx.getResources().getString(R.string.map_add_poi_title_toolbar));
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            // The custom title TextView set above replaces the default title, and the up arrow is
            // handled in onSupportNavigateUp.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        myToolbar.setNavigationIcon(R.drawable.ic_back);

        // Layout
        parentLayout = findViewById(R.id.parentLayout);
        mapView = findViewById(R.id.mapView);
        floatingUbication = findViewById(R.id.myLocationButton);
        buttonAddPoi = findViewById(R.id.buttonAddPoi);
        editViewSearchMap = findViewById(R.id.textViewSearchMap);
        recyclerViewSearchMap = findViewById(R.id.recyclerViewSearchMap);
        linearLayoutEmptyResults = findViewById(R.id.linearLayoutEmptyResults);
        progressLoadingSearch = findViewById(R.id.progressLoadingSearch);
        progressLottie = findViewById(R.id.progressLottie);
        progressBarInitLoading = findViewById(R.id.progressBarInitLoading);
        LottieAnimationView progressInitLottie = findViewById(R.id.progressInitLottie);
        progressBarLoading = findViewById(R.id.progressBarLoading);
        lottieLoadSuggestedPois = findViewById(R.id.lottieLoadSuggestedPois);

        // Stays visible until onMapReady's delayed fade, covering the map while the style and
        // controls are not ready.
        progressBarInitLoading.setVisibility(View.VISIBLE);
        progressInitLottie.playAnimation();

        // The button only acts after a map tap has set both coordinates; otherwise a toast tells
        // the user to pick a spot first.
        buttonAddPoi.setOnClickListener(v -> {
            if (latSelected != null && lngSelected != null) {
                getSuggested();
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select suggest poi map"}, "select_action");
            } else {
                Toast.makeText(ctx, getString(R.string.map_add_poi_map_info_toast), Toast.LENGTH_SHORT).show();
            }
        });

        // Activity result launchers have to be registered before the activity reaches STARTED, so
        // this runs during onCreate and not on first use.
        initActivityResultLauncher();

        // Set up the MapView
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

    }

    //----------------------------------------------
    //Mapbox Functions
    //----------------------------------------------
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        mapbox = mapboxMap;
        // The camera jumps straight to the values from the extras with no animation, before the
        // style has loaded.
        mapbox.setCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude))
                .zoom(zoom)
                .bearing(bearing)
                .build());

        // Hide the initial loading view after a short delay and show the controls
        new Handler().postDelayed(() -> YoYo.with(Techniques.FadeOut).duration(200).withListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Runs when the 200 ms fade-out ends, which starts 500 ms after onMapReady, so the
                // controls appear about 700 ms after the map is ready.
                progressBarInitLoading.setVisibility(View.GONE);
                floatingUbication.show();
                editViewSearchMap.setVisibility(View.VISIBLE);
                // Installed only now so the reveal above is not affected by it, while later show
                // and hide changes inside parentLayout animate.
                parentLayout.setLayoutTransition(new LayoutTransition());
                YoYo.with(Techniques.FadeIn).duration(200).withListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The button is made visible when the fade-in starts, otherwise the FadeIn
                        // would animate a view that is still GONE.
                        buttonAddPoi.setVisibility(View.VISIBLE);
                    }
                }).playOn(buttonAddPoi);
            }
        }).playOn(progressBarInitLoading), 500);

        // Each idle event posts its own runnableCameraMove without cancelling earlier ones; the
        // timestamp lets the earlier copies skip. Example: idles at t=0 and t=600 post runs at 800
        // and 1400; at 800 the test 800 > 600+300 fails, at 1400 it passes, so loadPois runs once.
        mapbox.addOnCameraIdleListener(() -> {
            last_camera_move = System.currentTimeMillis();
            handler.postDelayed(runnableCameraMove, delay);
        });

        // Started after the idle listener is attached; the first loadPois comes from the idle
        // event after the camera settles, and its result is only applied once the style has
        // created source.
        loadMapStyle();
    }

    /**
     * Requires now > last_camera_move + 300 ms (delay 800 minus 500) and more than 800 ms since
     * the last accepted row or menu tap; if either fails, this run does nothing and a later idle
     * event has to trigger the reload.
     */
    private final Runnable runnableCameraMove = () -> {
        if (System.currentTimeMillis() > (last_camera_move + delay - 500) && SystemClock.elapsedRealtime() - mLastClickTime > delay) {
            updateGeoJsonWithNewParameters();
        }
    };

    /**
     * Grows progressLottie from half to double size over 200 ms, making it visible and starting
     * its animation when the scaling begins; loadPois calls it before each request.
     */
    private void animateLottieStart() {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.5f, 2f);
        valueAnimator.setDuration(200);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d("animateLottieStart", "onStart");
                super.onAnimationStart(animation);
                progressLottie.setVisibility(View.VISIBLE);
                progressLottie.playAnimation();
            }
        });
        valueAnimator.addUpdateListener(animation -> {
            Log.d("animateLottieStart", "update");
            progressLottie.setScaleX((Float) animation.getAnimatedValue());
            progressLottie.setScaleY((Float) animation.getAnimatedValue());
        });
        valueAnimator.start();
    }

    /**
     * Reverse of animateLottieStart, shrinking from 2 to 0.5 over 200 ms and hiding the view when
     * the scaling ends; every loadPois outcome (success, server error, parse error, network error)
     * calls it.
     */
    private void animateLottieFinal() {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(2f, 0.5f);
        valueAnimator.setDuration(200);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("animateLottieFinal", "onStart");
                super.onAnimationStart(animation);
                progressLottie.setVisibility(View.GONE);
            }
        });
        valueAnimator.addUpdateListener(animation -> {
            Log.d("animateLottieFinal", "update");
            progressLottie.setScaleX((Float) animation.getAnimatedValue());
            progressLottie.setScaleY((Float) animation.getAnimatedValue());
        });
        valueAnimator.start();
    }

    /**
     * Loads the style asynchronously; everything in the callback needs the loaded Style, including
     * the images, sources and layers, and the location component, whose activation options read
     * mapbox.getStyle().
     */
    private void loadMapStyle() {

        mapbox.setStyle(new Style.Builder().fromUri(style), style -> {
            // Runs first because activating the location component needs the style that has just
            // finished loading.
            enableLocationComponent();

            // Compass position, image and reset-bearing click
            mapbox.getUiSettings().setCompassMargins((int) Tools.convertDpToPixel(12, ctx), (int) Tools.convertDpToPixel(72, ctx), (int) Tools.convertDpToPixel(12, ctx), 0);
            mapbox.getUiSettings().setCompassImage(Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_compass_full)));
            // The compass view is looked up by its tag; tapping it animates bearing and tilt back
            // to 0 over 200 ms.
            mapView.findViewWithTag("compassView").setOnClickListener(v -> {
                CameraPosition position = new CameraPosition.Builder()
                        .bearing(0)
                        .tilt(0)
                        .build();
                mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position), 200);
            });

            // Icons
            style.addImage("new_poi_marker", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_suggested_marker)));
            // Images named category_state; myLayer builds names as {name_icon_map}_{type}, so a
            // feature whose properties yield a name missing from this list draws no icon.
            style.addImage("administrative_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_locked)));
            style.addImage("administrative_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_saved)));
            style.addImage("administrative_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_visited)));
            style.addImage("attraction_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_locked)));
            style.addImage("attraction_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_saved)));
            style.addImage("attraction_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_visited)));
            style.addImage("bridge_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_locked)));
            style.addImage("bridge_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_saved)));
            style.addImage("bridge_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_visited)));
            style.addImage("cultural_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_locked)));
            style.addImage("cultural_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_saved)));
            style.addImage("cultural_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_visited)));
            style.addImage("fountain_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_locked)));
            style.addImage("fountain_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_saved)));
            style.addImage("fountain_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_visited)));
            style.addImage("historical_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_locked)));
            style.addImage("historical_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_saved)));
            style.addImage("historical_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_visited)));
            style.addImage("park_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_locked)));
            style.addImage("park_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_saved)));
            style.addImage("park_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_visited)));
            style.addImage("religious_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_locked)));
            style.addImage("religious_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_saved)));
            style.addImage("religious_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_visited)));
            style.addImage("monument_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_locked)));
            style.addImage("monument_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_saved)));
            style.addImage("monument_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_visited)));

            // Same categories and states with a -marked suffix, reached when a feature's type
            // value carries that suffix, for example park_saved-marked.
            style.addImage("administrative_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_locked_marked)));
            style.addImage("administrative_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_saved_marked)));
            style.addImage("administrative_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_visited_marked)));
            style.addImage("attraction_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_locked_marked)));
            style.addImage("attraction_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_saved_marked)));
            style.addImage("attraction_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_visited_marked)));
            style.addImage("bridge_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_locked_marked)));
            style.addImage("bridge_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_saved_marked)));
            style.addImage("bridge_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_visited_marked)));
            style.addImage("cultural_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_locked_marked)));
            style.addImage("cultural_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_saved_marked)));
            style.addImage("cultural_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_visited_marked)));
            style.addImage("fountain_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_locked_marked)));
            style.addImage("fountain_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_saved_marked)));
            style.addImage("fountain_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_visited_marked)));
            style.addImage("historical_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_locked_marked)));
            style.addImage("historical_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_saved_marked)));
            style.addImage("historical_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_visited_marked)));
            style.addImage("park_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_locked_marked)));
            style.addImage("park_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_saved_marked)));
            style.addImage("park_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_visited_marked)));
            style.addImage("religious_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_locked_marked)));
            style.addImage("religious_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_saved_marked)));
            style.addImage("religious_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_visited_marked)));
            style.addImage("monument_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_locked_marked)));
            style.addImage("monument_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_saved_marked)));
            style.addImage("monument_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_visited_marked)));

            // Promoted variants follow the pattern category_promoted_state, so for them
            // name_icon_map and type together have to produce that full string.
            style.addImage("administrative_promoted_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_promoted_visited)));
            style.addImage("administrative_promoted_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_promoted_locked)));
            style.addImage("administrative_promoted_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_promoted_saved)));
            style.addImage("attraction_promoted_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_promoted_visited)));
            style.addImage("attraction_promoted_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_promoted_locked)));
            style.addImage("attraction_promoted_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_promoted_saved)));
            style.addImage("bridge_promoted_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_promoted_visited)));
            style.addImage("bridge_promoted_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_promoted_locked)));
            style.addImage("bridge_promoted_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_promoted_saved)));
            style.addImage("cultural_promoted_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_promoted_locked)));
            style.addImage("cultural_promoted_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_promoted_saved)));
            style.addImage("cultural_promoted_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_promoted_visited)));
            style.addImage("fountain_promoted_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_promoted_locked)));
            style.addImage("fountain_promoted_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_promoted_saved)));
            style.addImage("fountain_promoted_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_promoted_visited)));
            style.addImage("historical_promoted_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_promoted_locked)));
            style.addImage("historical_promoted_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_promoted_saved)));
            style.addImage("historical_promoted_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_promoted_visited)));
            style.addImage("park_promoted_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_promoted_locked)));
            style.addImage("park_promoted_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_promoted_saved)));
            style.addImage("park_promoted_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_promoted_visited)));
            style.addImage("religious_promoted_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_promoted_locked)));
            style.addImage("religious_promoted_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_promoted_saved)));
            style.addImage("religious_promoted_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_promoted_visited)));
            style.addImage("monument_promoted_locked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_promoted_locked)));
            style.addImage("monument_promoted_saved", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_promoted_saved)));
            style.addImage("monument_promoted_visited", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_promoted_visited)));

            style.addImage("administrative_promoted_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_promoted_locked_marked)));
            style.addImage("administrative_promoted_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_promoted_saved_marked)));
            style.addImage("administrative_promoted_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_promoted_visited_marked)));
            style.addImage("attraction_promoted_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_promoted_locked_marked)));
            style.addImage("attraction_promoted_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_promoted_saved_marked)));
            style.addImage("attraction_promoted_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_promoted_visited_marked)));
            style.addImage("bridge_promoted_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_promoted_locked_marked)));
            style.addImage("bridge_promoted_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_promoted_saved_marked)));
            style.addImage("bridge_promoted_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_promoted_visited_marked)));
            style.addImage("cultural_promoted_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_promoted_locked_marked)));
            style.addImage("cultural_promoted_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_promoted_saved_marked)));
            style.addImage("cultural_promoted_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_promoted_visited_marked)));
            style.addImage("fountain_promoted_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_promoted_locked_marked)));
            style.addImage("fountain_promoted_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_promoted_saved_marked)));
            style.addImage("fountain_promoted_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_promoted_visited_marked)));
            style.addImage("historical_promoted_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_promoted_locked_marked)));
            style.addImage("historical_promoted_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_promoted_saved_marked)));
            style.addImage("historical_promoted_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_promoted_visited_marked)));
            style.addImage("park_promoted_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_promoted_locked_marked)));
            style.addImage("park_promoted_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_promoted_saved_marked)));
            style.addImage("park_promoted_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_promoted_visited_marked)));
            style.addImage("religious_promoted_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_promoted_locked_marked)));
            style.addImage("religious_promoted_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_promoted_saved_marked)));
            style.addImage("religious_promoted_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_promoted_visited_marked)));
            style.addImage("monument_promoted_locked-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_promoted_locked_marked)));
            style.addImage("monument_promoted_saved-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_promoted_saved_marked)));
            style.addImage("monument_promoted_visited-marked", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_promoted_visited_marked)));

            // source receives the loadPois results and sourceSelected the tapped point; the fields
            // are assigned inside the addSource calls so the response handlers can check them for
            // null.
            style.addSource(source = new GeoJsonSource("SOURCE_ID_GEOJSON"));
            style.addSource(sourceSelected = new GeoJsonSource("SELECTED_SOURCE_ID"));

            // POI layer fed by SOURCE_ID_GEOJSON; it is added before the selected layer, so the
            // tapped marker is drawn above the POIs.
            myLayer = new SymbolLayer("POI_ID", "SOURCE_ID_GEOJSON");
            // Icon names come from the feature's name_icon_map and type properties, for example
            // park and visited give park_visited. Below Constants.ZOOM_LEVEL_FOR_SWITCH the
            // feature's own symbol_sort_key is used as is and icons take part in collision; at or
            // above it, keys 0, 1 and 2 become 2, 1 and 0 (anything else becomes 0) and icons
            // ignore placement, so nearby icons no longer hide each other.
            myLayer.withProperties(
                    iconOpacity(0.7f),
                    iconImage("{name_icon_map}_{type}"),
                    iconPadding(0f),
                    symbolZOrder("auto"),
                    symbolSortKey(
                            step(zoom(),
                                    get("symbol_sort_key"), stop(Constants.ZOOM_LEVEL_FOR_SWITCH, match(get("symbol_sort_key"), literal(0d), literal(2), literal(1d), literal(1), literal(2d), literal(0), literal(0)))
                            )
                    ),
                    iconIgnorePlacement(
                            step(zoom(), literal(false), stop(Constants.ZOOM_LEVEL_FOR_SWITCH, true))
                    )
            );
            style.addLayer(myLayer);

            myLayerSelected = new SymbolLayer("SELECTED_POI", "SELECTED_SOURCE_ID");
            // Single marker layer whose only data is the point set by the map click handler.
            myLayerSelected.withProperties(iconImage("new_poi_marker"));
            style.addLayer(myLayerSelected);

            // Attached only after the style has loaded, because the click handler writes into
            // sourceSelected and the location button calls enableLocationComponent, which needs
            // the style.
            listenerMapClick();
        });
    }

    /**
     * Installs three listeners: map tap to select a point, the location button, and the debounced
     * search-text watcher.
     */
    private void listenerMapClick() {

        mapbox.addOnMapClickListener(point -> {

            // A tap on the map first takes focus and the keyboard away from the search box.
            if (editViewSearchMap.hasFocus()) {
                editViewSearchMap.clearFocus();
                Tools.hideKeyboardFrom(ctx, recyclerViewSearchMap);
            }

            // While search results are shown, a tap only closes the list and does not move the
            // selected point.
            if (recyclerViewSearchMap.getVisibility() == View.VISIBLE) {
                recyclerViewSearchMap.setVisibility(View.GONE);
            } else {

                // Writes only while the style is loaded and sourceSelected exists, so a tap in any
                // other state selects nothing and leaves latSelected and lngSelected unchanged.
                if (mapbox.getStyle() != null && sourceSelected != null) {
                    JSONObject geoJson = new JSONObject();
                    JSONObject geometry = new JSONObject();
                    JSONObject properties = new JSONObject();
                    JSONArray coordinates = new JSONArray();

                    try {
                        // These fields are what the add button checks and what getSuggested sends,
                        // so the last tapped point is the one submitted.
                        latSelected = point.getLatitude();
                        lngSelected = point.getLongitude();
                        // GeoJSON stores coordinates as [longitude, latitude], so longitude goes
                        // in first.
                        coordinates.put(lngSelected);
                        coordinates.put(latSelected);
                        geometry.put("coordinates", coordinates);
                        geometry.put("type", "Point");
                        properties.put("title", "mark");
                        properties.put("description", "description");
                        geoJson.put("type", "Feature");
                        geoJson.put("properties", properties);
                        geoJson.put("geometry", geometry);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Parsed from the JSON built above and set as a one-feature collection,
                    // replacing any earlier marker, so only one point is ever shown.
                    Feature feature = Feature.fromJson(geoJson.toString());
                    sourceSelected.setGeoJson(FeatureCollection.fromFeature(feature));
                    // Switching the button background shows that a point is now selected.
                    buttonAddPoi.setBackground(getDrawable(R.drawable.muro_follow_button));
                }
            }
            // Returning true consumes the tap, so no later map click listeners receive it.
            return true;
        });

        // Three cases: no location component yet goes back through the permission flow; a
        // component without a known location opens the settings check; otherwise the camera starts
        // tracking.
        listenerFloatingUbication = v -> {
            if (locationComponent != null) {
                Location loc = locationComponent.getLastKnownLocation();
                if (loc != null) {
                    // Tracking mode moves the camera to the user over 2000 ms at zoom 16 and keeps
                    // following until another camera mode is set.
                    locationComponent.setCameraMode(CameraMode.TRACKING, 2000L, 16.0, null, null, null);
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"ubicacion tracking"}, "select_action");
                } else {
                    dialogActivateLocation();
                }
            } else {
                enableLocationComponent();
            }
        };

        floatingUbication.setOnClickListener(listenerFloatingUbication);

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancel the pending search so it only runs once the user stops typing
                handler.removeCallbacks(inputFinishChecker);
                progressLoadingSearch.setVisibility(View.GONE);
                // Stored for afterTextChanged and for inputFinishChecker, which runs up to 800 ms
                // later.
                searchText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Search when the text is cleared or has at least 3 characters
                if (s.length() == 0 || s.length() >= 3) {
                    progressLoadingSearch.setVisibility(View.VISIBLE);
                    recyclerViewSearchMap.setVisibility(View.GONE);
                    // Stamp and post go together; inputFinishChecker compares the current time
                    // against this stamp when it runs 800 ms later.
                    last_text_edit = System.currentTimeMillis();
                    handler.postDelayed(inputFinishChecker, delay);

                    // Logged on every qualifying change, not only when a search actually runs.
                    Tools.logFirebaseEvent(ctx, new String[]{"type", "search"}, new String[]{"filter text suggest poi", searchText.trim()}, "select_action");
                }

                // An empty box hides the no-results view and the spinner that was just shown
                // above, because the checker will clear the rows instead of searching.
                if (searchText.isEmpty()) {
                    linearLayoutEmptyResults.setVisibility(View.GONE);
                    progressLoadingSearch.setVisibility(View.GONE);
                }
            }
        };

        // Attached once; the adapter row click detaches and reattaches it around its own setText.
        editViewSearchMap.addTextChangedListener(textWatcher);
    }

    /**
     * Debounced search entry point, posted 800 ms after a qualifying text change.
     */
    private final Runnable inputFinishChecker = new Runnable() {
        @Override
        public void run() {
            // Runs only if now > last_text_edit + 300 ms; with the 800 ms post delay and earlier
            // posts cancelled by onTextChanged, this normally holds.
            if (System.currentTimeMillis() > (last_text_edit + delay - 500)) {
                // Non-empty text goes to the geocoder trimmed, so surrounding spaces do not change
                // the query.
                if(!searchText.isEmpty()) {
                    getPlacesMapbox(searchText.trim());

                    Tools.logFirebaseEvent(ctx, new String[]{"type", "search"}, new String[]{"filter text map", searchText.trim()}, "select_action");
                } else {
                    // For empty text the field is replaced with a new empty list and the existing
                    // adapter notified; getItemCount reads the field, so the rows disappear.
                    if(adapter != null){
                        listPlacesSearch = new ArrayList<>();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Reads the visible region and rounded zoom after the camera settles and sends them to
     * loadPois.
     */
    private void updateGeoJsonWithNewParameters() {
        LatLngBounds bounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
        // Rounds zoom to one decimal place, for example 14.37 gives round(143.7) = 144, which is
        // 14.4.
        double zoom = Math.round(mapbox.getCameraPosition().zoom * 10.0) / 10.0;

        if (boundsOld != null) {
            boundsOld.intersect(bounds);
        }

        // The value sent to loadPois is the current visible bounds.
        boundsOld = bounds;

        // Argument order is north, south, east, west, then zoom, matching the loadPois parameters.
        loadPois(boundsOld.getLatNorth(), boundsOld.getLatSouth(), boundsOld.getLonEast(), boundsOld.getLonWest(), zoom);
    }

    //----------------------------------------------
    //Permisos ubicación
    //----------------------------------------------
    @SuppressLint("MissingPermission")
    private void enableLocationComponent() {
        // Check if permissions are enabled and if not request
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Fine-location permission already granted goes straight to initLocationComponent;
            // otherwise a rationale dialog or a direct request follows, and
            // onRequestPermissionsResult continues the flow.
            initLocationComponent();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Not cancelable, so the user can only leave it through OK, which then makes the
            // system permission request.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.alert_permission_location_title))
                    .setMessage(getString(R.string.alert_permission_location_description))
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // Prompt the user once explanation has been shown
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS);
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            // The request code links the answer to the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS);
        }
    }

    /**
     * Can run several times (style load, permission granted, settings resolved or present), each
     * time activating the component again and rebuilding the location engine.
     */
    @SuppressLint("MissingPermission")
    private void initLocationComponent() {
        // Stored in the field so the location button can read the last known location and switch
        // camera modes.
        locationComponent = mapbox.getLocationComponent();

        // The accuracy circle is made fully transparent and zero-alpha, so only the user puck is
        // drawn.
        LocationComponentOptions options = LocationComponentOptions.builder(ctx)
                .accuracyColor(R.color.transparent)
                .accuracyAlpha(0f)
                .build();

        // The built-in engine is turned off; positions reach the component only through
        // forceLocationUpdate in AddNewPoiLocationCallback.
        LocationComponentActivationOptions activationOptions =
                LocationComponentActivationOptions.builder(ctx, mapbox.getStyle())
                        .useDefaultLocationEngine(false)
                        .locationComponentOptions(options)
                        .build();

        // Activation uses the style passed in above, which is why this path runs only after
        // setStyle has finished.
        locationComponent.activateLocationComponent(activationOptions);

        // The puck is shown only when both fine and coarse location are granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationComponent.setLocationComponentEnabled(true);
        }

        // NONE leaves the camera where it is; tracking starts only when the user taps the location
        // button.
        locationComponent.setCameraMode(CameraMode.NONE);
        // COMPASS draws the puck with a heading indicator.
        locationComponent.setRenderMode(RenderMode.COMPASS);

        // Must come after activation because the engine's callback pushes positions into the
        // component.
        initLocationEngine();
    }

    /**
     * Replaces any existing engine, requests high-accuracy updates at the intervals from
     * Constants, and asks for one last location right away.
     */
    @SuppressLint("MissingPermission")
    private void initLocationEngine() {
        // Removing updates from the old engine first keeps repeated calls from leaving several
        // engines sending to the same callback.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        // The Mapbox provider picks which location engine implementation to use on this device.
        locationEngine = LocationEngineProvider.getBestLocationEngine(ctx);
        LocationEngineRequest request = new LocationEngineRequest.Builder(Constants.DEFAULT_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(Constants.DEFAULT_MAX_WAIT_TIME)
                .build();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates are delivered on the main looper, so the callback may touch views and the
            // map directly.
            locationEngine.requestLocationUpdates(request, callback, getMainLooper());
            // An immediate last-location query; a null result here makes the callback open the
            // location-settings check.
            locationEngine.getLastLocation(callback);
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires.
     */
    private final ActivityResultLauncher<IntentSenderRequest> resultHandlerGPS =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                switch (result.getResultCode()) {
                    // With location settings accepted, the component and engine are rebuilt and
                    // onResume may query the location again.
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        initLocationComponent();
                        avoidRequestLocationUpdate = false;
                        break;
                    // On refusal onResume stops calling getLastLocation, so the settings dialog
                    // does not come back each time the activity resumes.
                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        Toast.makeText(ctx, R.string.activate_ubication, Toast.LENGTH_SHORT).show();
                        avoidRequestLocationUpdate = true;
                        break;
                    default:
                        break;
                }
            });

    /**
     * Asks Play services whether current settings meet a high-accuracy request; settings that
     * already pass start location directly, and fixable failures open the system resolution
     * dialog.
     */
    private void dialogActivateLocation() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(ctx);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // On success the component is rebuilt only when the states report location as present;
        // otherwise nothing happens.
        task.addOnSuccessListener(locationSettingsResponse -> {
            if (locationSettingsResponse.getLocationSettingsStates() != null) {
                LocationSettingsStates state = locationSettingsResponse.getLocationSettingsStates();
                if (state.isLocationPresent()) {
                    initLocationComponent();
                }
            }
        });

        task.addOnFailureListener(e -> {
            // Only resolvable failures lead to the resolution dialog, whose result reaches
            // resultHandlerGPS; other failures get no response.
            if (e instanceof ResolvableApiException) {
                IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(((ResolvableApiException) e).getResolution()).build();
                resultHandlerGPS.launch(intentSenderRequest);
            }
        });
    }

    //----------------------------------------------
    //ActivityResult for suggested result
    //----------------------------------------------
    private void initActivityResultLauncher() {
        // Launcher for the suggested-POI list screen, registered in onCreate before the activity
        // starts.
        activityResultAddSuggestedPoi = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a cancelled result restores the hidden map controls; any other result
                    // code leaves them as getSuggested left them.
                    if(result.getResultCode() == Activity.RESULT_CANCELED) {
                        progressBarLoading.setVisibility(View.GONE);
                        buttonAddPoi.setVisibility(View.VISIBLE);
                        floatingUbication.show();
                        mapbox.getUiSettings().setCompassEnabled(true);
                        editViewSearchMap.setVisibility(View.VISIBLE);
                    }
                });
    }

    //----------------------------------------------
    //Get Places mapbox
    //----------------------------------------------
    private void getPlacesMapbox(String placeToSearch) {
        try {
            // Search text is URL-encoded as UTF-8 and results are limited to five places of the
            // listed types, biased toward the longitude,latitude from the intent extras in that
            // order, in the device language.
            String URL = "https://api.mapbox.com/geocoding/v5/mapbox.places/" +
                    URLEncoder.encode(placeToSearch, "UTF-8") +
                    ".json?access_token="+getString(R.string.mapbox_access_token_V2)+"&cachebuster=1595238422532&autocomplete=true&types=country%2Cregion%2Cdistrict%2Clocality%2Cneighborhood%2Cplace&proximity="+
                    longitude+"%2C"+latitude+"&limit=5&language="+Constants.DEVICE_LANGUAGE;

            // An empty body, needed by the VolleyMultipartRequest constructor even for a GET.
            final JSONObject jsonBodyObj = new JSONObject();

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.GET, URL, jsonBodyObj,
                    response -> {
                        try {
                            // Each response starts a fresh list, so rows from an earlier query
                            // never mix with the new ones.
                            listPlacesSearch = new ArrayList<>();
                            String jsonresult = new String(response.data);
                            JSONObject result = new JSONObject(jsonresult);
                            JSONArray features = result.getJSONArray("features");
                            for (int i = 0; i < features.length(); i++) {
                                PlacesSearch place;
                                JSONObject object = features.getJSONObject(i);

                                String title = object.getString("text");
                                String description =  object.getString("place_name");
                                JSONArray place_type = object.getJSONArray("place_type");
                                String type;
                                // With several types the last one is used, for example
                                // ["locality", "place"] gives place; a single entry is used as is.
                                if (place_type.length() > 1) {
                                    type = place_type.get(place_type.length() - 1).toString();
                                } else {
                                    type = place_type.get(0).toString();
                                }

                                // center is [longitude, latitude], so index 0 is longitude and
                                // index 1 latitude.
                                JSONArray center =  object.getJSONArray("center");
                                String longitudePlace = center.get(0).toString();
                                String latitudePlace = center.get(1).toString();

                                // The title fills both of the first two constructor arguments, and
                                // the last two are empty strings.
                                place = new PlacesSearch(title , title , description, Double.parseDouble(latitudePlace), Double.parseDouble(longitudePlace), type, "", "");
                                listPlacesSearch.add(place);
                            }

                            // A new adapter and layout manager are attached on every non-empty
                            // response; an empty one shows the no-results view and hides the list.
                            if (listPlacesSearch.size() > 0) {
                                linearLayoutEmptyResults.setVisibility(View.GONE);
                                recyclerViewSearchMap.setVisibility(View.VISIBLE);
                                adapter = new AdapterSearchMapNewPois();
                                recyclerViewSearchMap.setLayoutManager(new LinearLayoutManager(ctx));
                                recyclerViewSearchMap.setAdapter(adapter);
                            } else {
                                linearLayoutEmptyResults.setVisibility(View.VISIBLE);
                                recyclerViewSearchMap.setVisibility(View.GONE);
                            }
                            progressLoadingSearch.setVisibility(View.GONE);

                        } catch (JSONException e) {
                            // A malformed response only logs and hides the spinner, leaving the
                            // previous rows and no-results view as they were.
                            e.printStackTrace();
                            progressLoadingSearch.setVisibility(View.GONE);
                        }
                    }, error -> {
                // Network or HTTP failures show the generic server-error toast.
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                progressLoadingSearch.setVisibility(View.GONE);
            });

            // Requests go through the shared queue from ApiRequestQueue.getInstance; no earlier
            // search request is cancelled, so an older response can arrive after a newer one.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);
        } catch (JSONException | UnsupportedEncodingException e) {
            // Encoding or JSON errors while building the request are only logged, so the spinner
            // shown by afterTextChanged stays visible.
            e.printStackTrace();
        }
    }

    //----------------------------------------------
    //Get Pois Self DB
    //----------------------------------------------
    private void loadPois(Double latNorth, Double latSouth, Double lngEast, Double lngWest, Double zoom){
        // Posts the visible bounds and zoom to the backend and, on rc 100, replaces every feature
        // in source with the returned FeatureCollection.
        try {
            String URL = "https://api.poiservice.example/v19/places/getMapPois.php";
            final JSONObject jsonBodyObj = new JSONObject();

            // Body keys are latNorth, latSouth, lngEast, lngWest and zoom; the response handler
            // below only reads rc and data.
            jsonBodyObj.put("latNorth", latNorth);
            jsonBodyObj.put("latSouth", latSouth);
            jsonBodyObj.put("lngEast", lngEast);
            jsonBodyObj.put("lngWest", lngWest);
            jsonBodyObj.put("zoom", zoom);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, URL, jsonBodyObj,
                    response -> {
                        try {
                            String jsonresult = new String(response.data);
                            JSONObject jsonObj = new JSONObject(jsonresult);
                            int rc = jsonObj.getInt("rc");

                            // rc 100 replaces the features; rc 500 shows the error toast; any
                            // other code leaves the map unchanged. Every branch still ends the
                            // progress animation.
                            switch (rc) {
                                case 100:
                                    JSONObject data = jsonObj.getJSONObject("data");
                                    geojson = new JSONObject(data.toString());
                                    featureCollection = FeatureCollection.fromJson(geojson.toString());
                                    // A response arriving before the style has created source is
                                    // parsed but not drawn.
                                    if (source != null) {
                                        source.setGeoJson(featureCollection);
                                    }
                                    break;

                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            animateLottieFinal();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            animateLottieFinal();
                        }
                    }, error -> {
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                animateLottieFinal();

            });

            // The progress animation starts before the request is queued; animateLottieFinal
            // hides it when the response or error arrives.
            animateLottieStart();
            // animateLottieStart just above runs only once building the body has succeeded, so a
            // JSONException there never starts the animation.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //----------------------------------------------
    //Get suggested Pois
    //----------------------------------------------
    private void getSuggested() {
        // Sends the tapped point to the backend, hiding the map controls until the response
        // arrives.
        try {
            String URL = "https://api.poiservice.example/v19/places/getPossibleWikipediaPois.php";
            final JSONObject jsonBodyObj = new JSONObject();

            // Both values are non-null here, because the add button calls this method only after
            // checking them.
            jsonBodyObj.put("lat", latSelected);
            jsonBodyObj.put("lng", lngSelected);

            // Compass, add button, location button and search box are hidden and the loading
            // animation plays; restoreMapControls or a cancelled list result undoes each of these
            // steps.
            mapbox.getUiSettings().setCompassEnabled(false);
            buttonAddPoi.setVisibility(View.GONE);
            floatingUbication.hide();
            editViewSearchMap.setVisibility(View.GONE);
            progressBarLoading.setVisibility(View.VISIBLE);
            lottieLoadSuggestedPois.playAnimation();

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, URL, jsonBodyObj,
                    response -> {
                        try {
                            String jsonresult = new String(response.data);
                            JSONObject jsonObj = new JSONObject(jsonresult);
                            int rc = jsonObj.getInt("rc");

                            // rc 100 rebuilds the list from data and rc 101 means an empty list.
                            // After the switch, the list screen opens for any rc except 500,
                            // carrying whatever listSuggestedPois holds at that moment.
                            switch (rc) {
                                case 100:
                                    // Rebuilt from scratch on rc 100, so the list screen never
                                    // receives entries from an earlier request.
                                    listSuggestedPois = new ArrayList<>();
                                    JSONArray data = jsonObj.getJSONArray("data");
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject poi = data.getJSONObject(i);
                                        String idWikidata = poi.getString("idWikidata");
                                        String image = poi.getString("image");
                                        String name = poi.getString("name");
                                        String names = poi.getString("names");
                                        // Coordinates and distance are narrowed from double to
                                        // float to match the SuggestedWikiPoi constructor.
                                        float lat = (float) poi.getDouble("lat");
                                        float lng = (float) poi.getDouble("lng");
                                        float distance = (float) poi.getDouble("distance");

                                        SuggestedWikiPoi suggestedWikiPoi = new SuggestedWikiPoi(
                                                idWikidata,
                                                image,
                                                name,
                                                names,
                                                lat,
                                                lng,
                                                distance
                                        );

                                        listSuggestedPois.add(suggestedWikiPoi);
                                    }

                                    break;

                                // rc 101 sends an empty list, so the list screen still opens with
                                // no entries.
                                case 101:
                                    listSuggestedPois = new ArrayList<>();
                                    break;

                                // The error path returns before the intent is built, so the list
                                // screen does not open and the controls come back.
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    restoreMapControls();
                                    return;
                            }

                            // The selected coordinates go with the list; the screen is started
                            // through the launcher so a cancel can bring the controls back.
                            Intent intent = new Intent(ctx, AddNewPoiSuggestedList.class);
                            intent.putExtra("listSuggestedPois", listSuggestedPois);
                            intent.putExtra("lat", latSelected);
                            intent.putExtra("lng", lngSelected);
                            activityResultAddSuggestedPoi.launch(intent);
                            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"list suggested pois"}, "open");

                        } catch (JSONException e) {
                            // A parse error only logs, and the controls hidden above stay hidden.
                            e.printStackTrace();
                        }
                    }, error -> {
                // Network failure shows the toast and brings the controls back, as rc 500 does.
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                restoreMapControls();

            });

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes every change getSuggested made to the screen; the cancelled-result handler in
     * initActivityResultLauncher repeats the same steps.
     */
    private void restoreMapControls() {
        progressBarLoading.setVisibility(View.GONE);
        buttonAddPoi.setVisibility(View.VISIBLE);
        floatingUbication.show();
        mapbox.getUiSettings().setCompassEnabled(true);
        editViewSearchMap.setVisibility(View.VISIBLE);
    }

    //----------------------------------------------
    // Custom classes
    //----------------------------------------------

    private class AdapterSearchMapNewPois extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Every row uses the same item layout, so there is only one view type.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_places_search_map, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder always returns this adapter's ViewHolder.
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.textViewtitle.setText(listPlacesSearch.get(position).getTitle());
            viewHolder.textViewDescription.setText(listPlacesSearch.get(position).getDescription());
            // Every row gets the same icon whatever the place type.
            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_poi_search_map));

            viewHolder.itemSearchPlaces.setOnClickListener(v -> {
                // Taps less than delayClick (1000 ms) after the last accepted row or menu tap are
                // ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                // This stamp also holds back runnableCameraMove for 800 ms.
                mLastClickTime = SystemClock.elapsedRealtime();

                // Zoom depends on the place type: country 5, region 8, city 12, and every other
                // type, or none, the default 12.
                double zoom = 12;
                if (listPlacesSearch.get(position).getTypeSearch() != null) {
                    switch (listPlacesSearch.get(position).getTypeSearch()) {
                        case "region":
                            zoom = 8;
                            break;

                        case "country":
                            zoom = 5;
                            break;

                        case "city":
                            zoom = 12;
                            break;
                    }
                }

                CameraPosition position1 = new CameraPosition.Builder()
                        .target(new LatLng(listPlacesSearch.get(position).getLatitude(), listPlacesSearch.get(position).getLongitude()))
                        .zoom(zoom)
                        .build();

                // The camera flies there over 2000 ms; the idle event at the end then schedules a
                // POI reload for the new view.
                mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position1), 2000);
                // Detaching the watcher keeps the programmatic setText from scheduling a new
                // search for the chosen title.
                editViewSearchMap.removeTextChangedListener(textWatcher);
                editViewSearchMap.setText(listPlacesSearch.get(position).getTitle());
                editViewSearchMap.addTextChangedListener(textWatcher);
                recyclerViewSearchMap.setVisibility(View.GONE);
                editViewSearchMap.clearFocus();
                Tools.hideKeyboardFrom(ctx, editViewSearchMap);
            });
        }

        @Override
        public int getItemCount() {
            // Counts the field itself, so a replacement list is picked up once the adapter is
            // notified.
            return listPlacesSearch.size();
        }

        /**
         * Caches the row's views so binding does not look them up on every scroll.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView textViewtitle, textViewDescription;
            private final ImageView imageViewTypePlace;
            private final ConstraintLayout itemSearchPlaces;

            public ViewHolder(View view) {
                super(view);
                textViewtitle = view.findViewById(R.id.textViewTitle);
                textViewDescription = view.findViewById(R.id.textViewDescription);
                itemSearchPlaces = view.findViewById(R.id.itemSearchPlaces);
                imageViewTypePlace = view.findViewById(R.id.imageViewTypePlace);
            }
        }
    }

    //----------------------------------------------
    //Listeners MapView
    //----------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The first menu item opens the information screen, debounced with the same stamp as the
        // search rows.
        getMenuInflater().inflate(R.menu.menu_progress_user, menu);
        MenuItem item = menu.getItem(0);

        item.setOnMenuItemClickListener(item1 -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return true;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            startActivity(new Intent(ctx, AddNewPoiMapInformationActivity.class));
            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"information suggest new poi"}, "open");
            return true;
        });

        // Returning true shows the menu.
        return true;
    }

    /**
     * Continues enableLocationComponent's request: a grant on the first result, confirmed again by
     * a fresh check, starts the location component.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS) {
            // An empty result array, which the platform delivers when the request is interrupted,
            // counts as not granted, and nothing happens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    initLocationComponent();
                } else {
                    // Reached only if the grant result said granted but the direct check
                    // disagrees.
                    Toast.makeText(this, R.string.permissions_ubication, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Asks for a fresh last location on each resume while an engine exists and the user has not
     * refused the settings dialog.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (locationEngine != null && !avoidRequestLocationUpdate) {
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationEngine.getLastLocation(callback);
            }
        }
        // Forwarded after the location query, regardless of whether that query ran.
        mapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // MapView needs each activity lifecycle event forwarded in matching order; these overrides
        // pass them on.
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView store its own state in the same bundle that onCreate later hands to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending search or camera-reload runnable so none runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);

        // Stops engine updates so the engine no longer calls back into this activity.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        mapView.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves the same as the system back button.
        onBackPressed();

        return true;
    }

    /**
     * Static and holding the activity only through a WeakReference, so the location engine that
     * keeps this callback does not keep the activity alive; each method returns quietly once the
     * activity is gone.
     */
    private static class AddNewPoiLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<AddNewPoiMapActivity> activityWeakReference;

        public AddNewPoiLocationCallback(AddNewPoiMapActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onSuccess(LocationEngineResult result) {
            AddNewPoiMapActivity activity = activityWeakReference.get();

            if (activity != null) {
                // A null position, either from getLastLocation or an update, is treated as
                // location being off and opens the settings check.
                if (result.getLastLocation() == null) {
                    activity.dialogActivateLocation();
                    return;
                }
                if (activity.mapbox != null && result.getLastLocation() != null) {
                    // With the default engine disabled in initLocationComponent, this is the only
                    // way positions reach the puck.
                    activity.mapbox.getLocationComponent().forceLocationUpdate(result.getLastLocation());
                }
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            AddNewPoiMapActivity activity = activityWeakReference.get();
            if (activity != null) {
                // Engine errors are shown to the user as a toast with the exception's localized
                // message.
                Toast.makeText(activity.ctx, exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
