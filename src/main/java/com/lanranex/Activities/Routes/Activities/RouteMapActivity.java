/*
 * Shows one route's points of interest on a Mapbox map, lets a signed-in user mark nearby ones as
 * visited, and shows the route's progress and promotion card. onCreate reads the intent extras and
 * asks for the map. onMapReady requests the route GeoJSON, and only after that response does
 * loadMapStyle register icons, sources and layers, start location and build the selection
 * animators. The in-memory featureCollection is the state shared by all the handlers: selection,
 * visit and result handlers change feature properties and then push the whole collection back with
 * source.setGeoJson. Location updates arrive through RouteMapLocationCallback, which moves the
 * user ring and re-evaluates the visit button, while listPoisMapLoaded feeds the bottom card
 * carousel.
 */
package com.lanranex.Activities.Routes.Activities;

import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.symbolSortKey;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.symbolZOrder;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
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
import com.google.android.gms.tasks.Task;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanranex.Activities.General.RewardWonActivity;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.MiddleItemFinder;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Map.Models.POIMap;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Time of the last accepted tap, in elapsedRealtime milliseconds. The visit button, the
     * progress panel and the carousel cards all share it, so a tap on any one of them blocks taps
     * on all three for delayClick.
     */
    private long mLastClickTime = 0;
    /**
     * Debounce window in milliseconds. A second tap 999 ms after the first is dropped, and one
     * 1000 ms after it is accepted.
     */
    private final Integer delayClick = 1000;
    /**
     * Parent layout of the location and map-switch buttons. selectPoi rewires their bottom
     * constraints so they sit above the carousel.
     */
    private ConstraintLayout parentBottomConstraint;
    private MapboxMap mapbox;
    /**
     * Raw feature collection object from the route response. loadMapStyle parses it into
     * featureCollection, so it must be set before that call.
     */
    private JSONObject geojson;
    /**
     * Feature the user has selected, or null when nothing is selected. selectPoi compares its id
     * with a new tap to tell a switch from a second tap on the same POI. Several handlers re-point
     * it at the matching instance inside featureCollection, so later property changes reach the
     * map source.
     */
    private Feature selectedFeaturePoi;
    private MapView mapView;
    private FloatingActionButton floatingVisitPoi;
    private FloatingActionButton floatingUbication;
    private LinearLayout linearLayoutRoutePercentage;
    private RecyclerView recyclerViewPoisMap;
    private TextView textViewPercent;
    private ProgressBar circularProgressBar;
    private LinearLayout layoutProgressBar;
    private Context ctx;
    private LocationComponent locationComponent;
    /**
     * Number of route features. loadMapStyle centres on the only feature when this is 1, and
     * otherwise fits the first and last features.
     */
    private int numPoisRoute=0;
    /**
     * Coordinates of the first feature in the route response, used to place the initial camera.
     */
    private LatLng locationOne;
    /**
     * Coordinates of the last feature. Together with locationOne it forms the bounds the camera
     * fits when the route has more than one feature.
     */
    private LatLng locationTwo;
    private String idRoute;
    /**
     * Progress text ending in a space and a percent sign, for example "40 %". Readers strip the
     * last two characters before parsing, and recalculatePercentage writes it back in the same
     * form.
     */
    private String percentageVisited;
    private String imagePromotion;
    private String rewardName;
    private String usernameOwner;
    /**
     * True when the route carries a promotion. It decides whether updateRoutePromotions shows the
     * promotion card at all.
     */
    private boolean routePromoted = false;
    /**
     * Whether the user has saved the route. setSavedRoute flips it before sending the request and
     * flips it back when the server reports an error or the request fails.
     */
    private boolean saved = false;
    private TextView textViewPromotionTitle;
    private TextView textViewPromotionDescription;
    private TextView textViewPromotionOwner;
    private ImageView imageViewPromotion;
    private MaterialCardView layoutPromotion;
    private ImageView layoutWarningPromotion;
    /**
     * Total feature count as text. recalculatePercentage uses it as the divisor.
     */
    private String numItems;
    /**
     * Visited count as text. setVisitPoi increments it, and recalculatePercentage divides it by
     * numItems.
     */
    private String visitedPois;
    private String nameRoute;
    private String idLastPoiVisited;
    /**
     * In-memory copy of the route features behind SOURCE_ID_GEOJSON. Property changes made here
     * show on the map only after source.setGeoJson is called with this collection.
     */
    private FeatureCollection featureCollection;
    /**
     * Features of the route's community. They are taken from the response only when it has a
     * community entry; otherwise this stays null.
     */
    private FeatureCollection featureCollectionCommunity;
    private ImageView imageViewRouteRewarded;
    /**
     * Set from the intent. When true, the promoted-route tutorial is shown once the style has
     * loaded.
     */
    private boolean displayTutorial = false;
    /**
     * Location callback kept for the activity's lifetime. The same instance is passed to
     * requestLocationUpdates, getLastLocation and removeLocationUpdates, so the removal matches
     * the registration.
     */
    private final RouteMapLocationCallback callback = new RouteMapLocationCallback(this);
    private FloatingActionButton compass;
    /* Set Layers & Sources */
    private SymbolLayer myLayer;
    /**
     * Symbol layer for the community icon, fed by sourceCommunity.
     */
    private SymbolLayer layerCommunity;
    /**
     * Fill layer that draws the ring around the user's position from sourceCircle.
     */
    private FillLayer circleLocation;
    private GeoJsonSource sourceCircle;
    private GeoJsonSource source;
    private GeoJsonSource sourceCommunity;
    /**
     * Route line decoded from the response polyline. It is null when the response has no polyline,
     * and the path source then starts empty.
     */
    private Feature featurePath;
    private String style;
    private GeoJsonSource geoJsonSourceRoutesRouting;
    /**
     * Previous location update. createRing glides the ring from this point to the newest position.
     */
    private Location antLocation;
    /* SymbolLayer POINTS EARN*/
    private SymbolLayer pointsEarn;
    /**
     * Holds the single point where the points-earned icon plays after a visit.
     */
    private GeoJsonSource sourcePoints;
    private SymbolLayer explosionPoints;
    /**
     * Holds the same point for the explosion icon that plays under the points icon.
     */
    private GeoJsonSource sourceExplosion;
    /**
     * Kept as fields so visitPoiAnimation can cancel a run that is still playing before it starts
     * the next one.
     */
    private AnimatorSet animatorSetPoints = new AnimatorSet();
    private AnimatorSet animatorSetAll = new AnimatorSet();
    /**
     * Grows the selected icon. It is built in initAnimationsPOIs at the end of style loading, so
     * it exists only from then on.
     */
    private ValueAnimator animatorSelect;
    /**
     * Shrinks the selected icon. It is built alongside animatorSelect, and its end listener clears
     * every feature's selected flag.
     */
    private ValueAnimator animatorDeselect;
    /**
     * Backing list for the card carousel. getListPoisMapLoaded replaces it with a new list, and
     * adapter positions index straight into it.
     */
    private ArrayList<POIMap> listPoisMapLoaded = new ArrayList<>();
    /**
     * Location-button handler, kept in a field because it detaches itself when tracking starts.
     * The camera-idle listener attaches it again.
     */
    private View.OnClickListener listenerFloatingUbication;
    private String nameCommunity;
    /**
     * True until the first location update that arrives after the features load. It makes
     * createRing grow the ring in place instead of gliding it from antLocation.
     */
    private Boolean firstLoad= true;
    /**
     * Opens the POI details screen. Its result rewrites the selected feature's type and saved
     * flag.
     */
    private ActivityResultLauncher<Intent> activityResultUpdatePoi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        // Style URI built from the account and style ids in the resources. loadMapStyle uses it
        // when it sets the map style.
        style = "mapbox://styles/" + getResources().getString(R.string.mapbox_user) + "/" + getResources().getString(R.string.mapbox_style_id);
        // Result launchers have to be registered before the activity is started, so this runs at
        // the start of onCreate.
        initActivityResultLauncher();

        // get extras
        if (getIntent().getExtras() != null) {
             // All route data comes from the extras. Callers must pass percentageVisited in the
             // "NN %" form, because it is parsed a few lines below.
             idRoute = getIntent().getStringExtra("idRoute");
             routePromoted = getIntent().getBooleanExtra("routePromoted", false);
             saved = getIntent().getBooleanExtra("saved", false);
             imagePromotion = getIntent().getStringExtra("imagePromotion");
             rewardName = getIntent().getStringExtra("rewardName");
             usernameOwner = getIntent().getStringExtra("usernameOwner");
            percentageVisited = getIntent().getStringExtra("percentageVisited");
            numItems = getIntent().getStringExtra("numItems");
            visitedPois = getIntent().getStringExtra("visitedPois");
             nameRoute = getIntent().getStringExtra("nameRoute");
            displayTutorial = getIntent().getBooleanExtra("displayTutorial", false);
        }

        // The Mapbox instance with the access token has to exist before setContentView inflates
        // the MapView.
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token_V2));
        setContentView(R.layout.activity_route_map);

        /*
         *  Loading Progress Bar
         * */
        layoutProgressBar = findViewById(R.id.layoutProgressBar);
        // The loading overlay stays up until loadMapStyle finishes and calls hideProgressBar.
        layoutProgressBar.setVisibility(View.VISIBLE);
        LottieAnimationView animation = findViewById(R.id.progressLottie);
        animation.playAnimation();

        /*
         * Load widgets
         * */
        ImageView backButton = findViewById(R.id.imageViewBack);
        backButton.setOnClickListener(v -> onBackPressed());

        /* Circular progress bar */
        circularProgressBar = findViewById(R.id.circularProgressBar);
        textViewPercent = findViewById(R.id.textViewPercent);
        // Drops the trailing " %" before parsing. For example, "65 %" becomes "65", and the bar
        // animates to 65.
        String percentage = percentageVisited.substring(0, percentageVisited.length() - 2);
        int numPercentage = Integer.parseInt(percentage);
        circularProgressBar.setProgress(numPercentage, true);
        textViewPercent.setText(percentageVisited);

        mapView = findViewById(R.id.mapView);
        floatingVisitPoi = findViewById(R.id.visitButton);
        floatingUbication = findViewById(R.id.myLocationButton);
        linearLayoutRoutePercentage = findViewById(R.id.linearLayoutRoutePercentage);
        recyclerViewPoisMap = findViewById(R.id.recyclerViewPoisMap);
        parentBottomConstraint = findViewById(R.id.parentBottomConstraint);

        //promotion item
        textViewPromotionTitle = findViewById(R.id.textViewPromotionTitle);
        textViewPromotionDescription = findViewById(R.id.textViewPromotionDescription);
        imageViewPromotion= findViewById(R.id.imageViewPromotion);
        layoutPromotion= findViewById(R.id.layoutPromotion);
        textViewPromotionTitle= findViewById(R.id.textViewPromotionTitle);
        textViewPromotionDescription= findViewById(R.id.textViewPromotionDescription);
        imageViewPromotion= findViewById(R.id.imageViewPromotion);
        textViewPromotionOwner= findViewById(R.id.textViewPromotionOwner);
        layoutWarningPromotion= findViewById(R.id.layoutWarningPromotion);
        imageViewRouteRewarded= findViewById(R.id.imageViewRouteRewarded);
        compass = findViewById(R.id.compass);

        // MapView needs each activity lifecycle call forwarded to it. This call and the overrides
        // at the end of the class do that.
        mapView.onCreate(savedInstanceState);
        // The map is delivered asynchronously to onMapReady.
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        this.mapbox = mapboxMap;
        // Route data is requested only once the map exists, because the success handler goes
        // straight on to set the map's style.
        getRouteGeoJson();

        // While the camera moves with a non-zero bearing, the custom compass button is shown and
        // rotated to match the bearing.
        this.mapbox.addOnCameraMoveListener(() -> {
            if(mapbox.getCameraPosition().bearing != 0){
                compass.show();
                compass.setRotation((float) mapbox.getCameraPosition().bearing);
            }
        });
        // When the camera starts moving while the location component is not following the user,
        // the location button returns to its black default look to show that tracking is off.
        this.mapbox.addOnCameraMoveStartedListener(reason -> {
            if (locationComponent != null && locationComponent.getCameraMode() == CameraMode.NONE) {
                floatingUbication.setColorFilter(ContextCompat.getColor(ctx, R.color.black));
                floatingUbication.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_menu_mylocation));
            }
        });
        // Once the camera is at rest with north up, the compass hides. The location handler is
        // reattached here because it removes itself when it switches the camera to tracking.
        this.mapbox.addOnCameraIdleListener(() -> {
            if (mapbox.getCameraPosition().bearing == 0){
                compass.hide();
            }
            if(!floatingUbication.hasOnClickListeners()){
                floatingUbication.setOnClickListener(listenerFloatingUbication);
            }
        });
    }

    /**
     * Sets the map style and, in its loaded callback, registers images, sources and layers in the
     * order the layers need, then starts location and the map listeners. It is called from the
     * route response only after geojson, the two bounds points, featurePath and the community data
     * are set.
     */
    private void loadMapStyle(String nameIconCommunity, String imageCommunity) {
        mapbox.setStyle(new Style.Builder().fromUri(style), style -> {
            // Location starts inside the callback because initLocationComponent activates the
            // component with mapbox.getStyle(), which needs a loaded style.
            enableLocationComponent();
            // camera
            if(numPoisRoute == 1){
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(locationOne.getLatitude(), locationOne.getLongitude())) // Sets the center of the map
                        .zoom(16) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder
                mapbox.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            else{
                // Fits the first and last features with 100 dp of padding, converted to pixels for
                // the screen density. Features that lie between them in the list may still fall
                // outside these bounds.
                LatLngBounds latLngBounds = new LatLngBounds.Builder()
                        .include(locationOne)
                        .include(locationTwo)
                        .build();
                mapbox.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) Tools.convertDpToPixel(100, ctx)));
            }

            // The built-in compass is turned off; the compass floating button set up below
            // replaces it.
            mapbox.getUiSettings().setCompassEnabled(false);
            // Returns bearing and tilt to 0 over 200 ms and turns all map gestures back on.
            compass.setOnClickListener(v -> {
                compass.setRotation(0);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .bearing(0)
                        .tilt(0)
                        .build();
                mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 200);
                mapbox.getUiSettings().setAllGesturesEnabled(true);
            });

            // adding icons images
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

            //symbol layer icons
            style.addImage("points_earn_map", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_points_earn_map)));
            style.addImage("explosion_points", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_explosion_points)));

            //community
            if(nameIconCommunity!= null || imageCommunity!= null){
                createImageCommunity(nameIconCommunity, imageCommunity);
            }

            // Parses the server JSON into Feature objects. All later property changes are made on
            // these instances.
            featureCollection= FeatureCollection.fromJson(String.valueOf(geojson));

            // These source ids must match the source ids passed to the layers below.
            source = new GeoJsonSource("SOURCE_ID_GEOJSON", featureCollection);
            // The ring, points and explosion sources start empty. createRing and visitPoiAnimation
            // fill them later.
            sourceCircle = new GeoJsonSource("CIRCLE_SOURCE_ID");
            sourcePoints = new GeoJsonSource("POINTS_EARN_SOURCE_ID");
            sourceExplosion = new GeoJsonSource("EXPLOSION_POINTS_SOURCE_ID");
            sourceCommunity = new GeoJsonSource("source community",featureCollectionCommunity);

            // Without a polyline the path source is created empty, so the path layer draws
            // nothing.
            if(featurePath!= null){
                geoJsonSourceRoutesRouting= new GeoJsonSource("ROUTE_PATH_SOURCE_ID", featurePath);
            }
            else{
                geoJsonSourceRoutesRouting= new GeoJsonSource("ROUTE_PATH_SOURCE_ID");
            }

            // Sources are added before the layers that read them.
            style.addSource(source);
            style.addSource(sourceCircle);
            style.addSource(geoJsonSourceRoutesRouting);
            style.addSource(sourcePoints);
            style.addSource(sourceExplosion);
            style.addSource(sourceCommunity);
            // anula la transicion al cargar el estilo
            style.setTransition(new TransitionOptions(0, 0, false));

            // Add the symbol layer icon to map for future use
            myLayer = new SymbolLayer("POI_ID", "SOURCE_ID_GEOJSON");
            // symbolSortKey maps a feature's symbol_sort_key of 0 to 1 and of 1 to 0, and any
            // other value to 0. With symbolZOrder "auto", higher keys draw on top, so the selected
            // feature, which gets key 0, is drawn above the rest. iconAllowOverlap keeps each POI
            // icon visible even where icons collide.
            myLayer.withProperties(
                    iconImage("{name_icon_map}_{type}"),
                    symbolZOrder("auto"),
                    symbolSortKey(
                            Expression.match(
                                    Expression.get("symbol_sort_key"),
                                    literal((double) 0), literal(1), // valor caso que de 0
                                    literal((double) 1), literal(0), // valor caso que de 1
                                    literal(0) // valor por defecto
                            )
                    ),
                    iconAllowOverlap(true)
            );

            style.addLayer(myLayer);

            //community
            layerCommunity= new SymbolLayer("id community", "source community");
            // Uses the same ordering rule as the POI layer, but the icon is named by name_icon_map
            // alone. That is the name createImageCommunity registers.
            layerCommunity.withProperties(
                    iconImage("{name_icon_map}"),
                    symbolZOrder("auto"),
                    symbolSortKey(
                            Expression.match(
                                    Expression.get("symbol_sort_key"),
                                    literal((double) 0), literal(1), // valor caso que de 0
                                    literal((double) 1), literal(0), // valor caso que de 1
                                    literal(0) // valor por defecto
                            )
                    ),
                    iconAllowOverlap(true)
            );

            style.addLayer(layerCommunity);

            // layer circle map
            circleLocation= new FillLayer("ID_CIRCLE", "CIRCLE_SOURCE_ID");
            // Fills the ring polygon, which has a hole, with a semi-transparent primary colour, so
            // only the band between the two radii is tinted.
            circleLocation.withProperties(fillColor(getResources().getColor(R.color.colorPrimary_transparent)));
            style.addLayer(circleLocation);

            LineLayer path = new LineLayer("ROUTE_PATH_ID", "ROUTE_PATH_SOURCE_ID");
            path.withProperties(
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.lineOpacity(1f),
                    PropertyFactory.lineWidth(2f),
                    PropertyFactory.lineColor(ContextCompat.getColor(ctx, R.color.colorPrimary)),
                    PropertyFactory.lineGapWidth(0f)
            );
            // Placed below the POI layer so the route line runs under the POI icons.
            style.addLayerBelow(path, "POI_ID");

            // Add the symbol layer icon to map for future use
            pointsEarn = new SymbolLayer("POINTS_EARN_ID", "POINTS_EARN_SOURCE_ID");
            // iconIgnorePlacement lets this icon sit over other symbols without hiding them, and
            // the offset lifts it 10 pixels above the point.
            pointsEarn.withProperties(
                    iconImage("points_earn_map"),
                    iconIgnorePlacement(true),
                    iconOffset(new Float[]{0f, -10f})
            );
            // Add the layer to the map
            style.addLayer(pointsEarn);

            // Add the symbol layer icon to map for future use
            explosionPoints = new SymbolLayer("EXPLOSION_POINTS_ID", "EXPLOSION_POINTS_SOURCE_ID");
            // Same settings as the points icon, but lifted 15 pixels.
            explosionPoints.withProperties(
                    iconImage("explosion_points"),
                    iconIgnorePlacement(true),
                    iconOffset(new Float[]{0f, -15f})
            );
            // Add the layer to the map
            style.addLayer(explosionPoints);

            // These steps need the loaded style and layers: the click listener queries POI_ID, and
            // the animators set properties on myLayer.
            hideProgressBar();
            listenerMapClick();
            initAnimationsPOIs();
            updateRoutePromotions();

            // show tutorial route promoted
            if(displayTutorial){
                // The tutorial is shown only when the caller asked for it through the
                // displayTutorial extra.
                showTutorialRoutePromoted();
            }
        });
    }

    /**
     * Spotlights the visit button with a custom layout. When the user completes it, the local flag
     * is cleared and false is stored under displayRoutePromotedTutorial in the UserInfo
     * preferences.
     */
    private void showTutorialRoutePromoted(){
        FancyShowCaseView fancyShowCaseViewOne = new FancyShowCaseView.Builder(this)
                .focusOn(floatingVisitPoi)
                .backgroundColor(ContextCompat.getColor(ctx, R.color.black_tutorial_transparent))
                .customView(R.layout.custom_tutorial_route_promoted_page_3, view -> {
                }).build();
        FancyShowCaseQueue queue = new FancyShowCaseQueue().add(fancyShowCaseViewOne);
        queue.show();
        queue.setCompleteListener(() -> {
            displayTutorial = false;
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("UserInfo", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("displayRoutePromotedTutorial", displayTutorial);
            editor.apply();
        });
    }

    private void listenerMapClick(){

        // Hit-tests the POI layer only, at the tapped screen point. The first hit is selected and
        // the click is consumed; a miss deselects and lets the map handle the click. If the style
        // is not loaded yet, the click is consumed and nothing changes.
        mapbox.addOnMapClickListener(point -> {
            if(mapbox.getStyle()!=null){
                PointF screenPoint = mapbox.getProjection().toScreenLocation(point);
                List<Feature> features = mapbox.queryRenderedFeatures(screenPoint, "POI_ID");

                if(!features.isEmpty()){
                    selectPoi(features.get(0), true);
                    Tools.logFirebaseEvent(ctx, new String[]{"type"},new String[]{"select poi"}, "select_action", features.get(0).getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);
                    return true;
                }
                else{
                    deselectPoi();
                    return false;
                }
            }
            return true;
        });

        // Debounced visit button. Guests, stored as idUser 0, are sent to the sign-in screen. For
        // signed-in users the code picks a POI to visit and either visits it or shows why it
        // cannot.
        floatingVisitPoi.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            SharedPreferences sharedPreferences = ctx.getSharedPreferences("UserInfo", 0);
            int accountId = sharedPreferences.getInt("idUser", 0);

            if(accountId == 0){
                Intent intent = new Intent(ctx, InitialActivity.class);
                intent.putExtra("title", getString(R.string.initial_title_identify_poi_click));
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest identify poi"}, "select_action");
            }else{
                // True when the button itself had to pick the POI. It only changes which analytics
                // label is logged.
                boolean aloneSelection = false;

                // No hay POI seleccionado
                if(selectedFeaturePoi == null){
                    aloneSelection = true;

                    // Buscar el primer POI cercano no visitado
                    if(featureCollection != null && featureCollection.features() != null){
                        // Picks the first unvisited feature within DISTANCE_VISITABLE. The != 0
                        // test excludes the case with no known position, where
                        // calculateDistanceOfPoints returns 0. With no location component, the
                        // distance is DISTANCE_VISITABLE + 1, which fails the second test.
                        for(Feature feature : featureCollection.features()){
                            if(getCoordinatesSelectedPOI(feature)!=0 && getCoordinatesSelectedPOI(feature) < Constants.DISTANCE_VISITABLE && feature.getStringProperty("visited").equals("0")){
                                // seleccionar poi
                                selectPoi(feature, true);
                                break;
                            }
                        }
                    }
                }

                // Hay POI seleccionado
                if(selectedFeaturePoi != null){

                    // el selectedfeaturepoi ha sido visitado pero varios pois estan cerca por vistar
                    if(selectedFeaturePoi.getStringProperty("visited")!= null && selectedFeaturePoi.getStringProperty("visited").equals("1") && getCoordinatesSelectedPOI(selectedFeaturePoi)!=0 && getCoordinatesSelectedPOI(selectedFeaturePoi) < Constants.DISTANCE_VISITABLE ){
                        // The selected POI is already visited but close by. The first unvisited
                        // feature in range, if there is one, replaces it, so one press moves on to
                        // the next nearby POI.
                        if(featureCollection!= null && featureCollection.features()!=null){
                            for(Feature feature : featureCollection.features()){
                                if(getCoordinatesSelectedPOI(feature)!=0 && getCoordinatesSelectedPOI(feature) < Constants.DISTANCE_VISITABLE && feature.getStringProperty("visited").equals("0")){
                                    selectPoi(feature, true);
                                    break;
                                }
                            }
                        }
                        // el poi que se esta seleccionado no esta visitado
                        if(selectedFeaturePoi.getStringProperty("visited")!=null && selectedFeaturePoi.getStringProperty("visited").equals("0")){
                            // setVisitPoi plays the visit animation, raises the visited count and
                            // tells the server.
                            setVisitPoi();
                            if(aloneSelection){
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi identified"}, "select_action");
                            }
                            else{
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button poi selected poi identified"}, "select_action");
                            }
                        }else{
                            Toast.makeText(ctx, ctx.getString(R.string.map_visit_poi_visited), Toast.LENGTH_LONG).show();
                            if(aloneSelection){
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi not identified"}, "select_action");
                            }
                            else{
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button poi selected poi not identified"}, "select_action");
                            }
                        }
                    }
                    // selected featurepoi no ha sido marcado como visitado
                    else if(getCoordinatesSelectedPOI(selectedFeaturePoi)!=0 && getCoordinatesSelectedPOI(selectedFeaturePoi) < Constants.DISTANCE_VISITABLE){
                        // The selection is unvisited and in range, so it is visited directly.
                        setVisitPoi();
                        if(aloneSelection){
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi identified"}, "select_action");
                        }
                        else{
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button poi selected poi identified"}, "select_action");
                        }
                    }
                    else if(selectedFeaturePoi.getStringProperty("visited") != null && selectedFeaturePoi.getStringProperty("visited").equals("1")){
                        // The selection is visited and out of range; only the visited message is
                        // shown.
                        if(aloneSelection){
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi not identified"}, "select_action");
                        }
                        else{
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button poi selected poi not identified"}, "select_action");
                        }
                        Toast.makeText(ctx, ctx.getString(R.string.map_visit_poi_visited), Toast.LENGTH_LONG).show();
                    }
                    else{
                        // The selection is unvisited but out of range, or no position is known
                        // yet.
                        if(aloneSelection){
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi not identified"}, "select_action");
                        }
                        else{
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button poi selected poi not identified"}, "select_action");
                        }
                        Toast.makeText(ctx, ctx.getString(R.string.map_visit_poi_distance), Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    // Nothing is selected and no unvisited POI is in range.
                    Toast.makeText(ctx, ctx.getString(R.string.map_visit_poi_no_selected), Toast.LENGTH_LONG).show();
                    if(aloneSelection){
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi not identified"}, "select_action");
                    }
                }
            }
        });

        listenerFloatingUbication = v -> {
            // With the component active, a tap switches the camera to tracking when GPS is on and
            // a position is known. Without GPS or a position, the GPS check runs again; without a
            // component, the permission flow starts.
            if (locationComponent != null) {
                // check if gps is enable
                LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if(gpsEnabled && locationComponent.getLastKnownLocation()!=null){
                    if(locationComponent.getCameraMode() == CameraMode.NONE){
                        mapbox.getUiSettings().setAllGesturesEnabled(true);
                        // Detached until the camera goes idle, so taps during the 2000 ms move to
                        // zoom 16 are ignored.
                        floatingUbication.setOnClickListener(null);
                        floatingUbication.setColorFilter(ContextCompat.getColor(ctx, R.color.colorPrimary));
                        locationComponent.setCameraMode(CameraMode.TRACKING, 2000, 16.0, null, null, null);
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"ubicacion tracking"}, "select_action");
                    }
                }else{
                    checkGPSProviderEnable();
                }
            } else {
                enableLocationComponent();
            }
        };
        floatingUbication.setOnClickListener(listenerFloatingUbication);

        // Debounced progress panel. Guests are sent to sign in. Signed-in users open the route
        // status screen with the current progress, numItems and visitedPois, so it sees counts
        // that include visits made on this screen.
        linearLayoutRoutePercentage.setOnClickListener(v -> {
            // 1 seg para evitar doble click
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", 0);
            int accountId = sharedPreferences.getInt("idUser", 0);

            if(accountId == 0){
                Intent intent = new Intent(ctx, InitialActivity.class);
                intent.putExtra("title", getString(R.string.initial_title_route_status_click));
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest route status map"}, "select_action");
            }
            else{
                Intent intentStatusActivity = new Intent(ctx, RouteStatusActivity.class);
                intentStatusActivity.putExtra("idRoute", idRoute);
                intentStatusActivity.putExtra("percentageIdentified", percentageVisited);
                intentStatusActivity.putExtra("numItems", numItems);
                intentStatusActivity.putExtra("visitedPois", visitedPois);
                startActivity(intentStatusActivity);
                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route status"}, "open");
            }
        });
    }

    /**
     * Handles every selection. Map taps and the visit button call it with setListMap true; the
     * carousel calls it with false. A new POI plays the grow or switch animation. A second tap on
     * the selected POI opens its details, first marking it visited when it is a locked or saved
     * type, the user is signed in and the POI is in range.
     */
    private void selectPoi(Feature feature, boolean setListMap) {
        String idPoi = feature.getStringProperty("id");
        String namePoi = feature.getStringProperty("title");
        String type = feature.getStringProperty("type");

        if(feature.properties()!=null){
            // change selected
            feature.properties().addProperty("selected", true);
        }

        // updated recyclerView list poi map
        boolean foundPoi = scrollToPositionListPoisBottomMap(idPoi); // if it is in the actual elements

        // The card is missing when the list is empty, stale, or the id is already selected.
        // Map-driven selections rebuild the list and scroll again; carousel selections skip this
        // because their feature came from the list.
        if(!foundPoi){
            if(setListMap){
                getListPoisMapLoaded(); // rebuild the list of pois map
                scrollToPositionListPoisBottomMap(idPoi); // scroll to selected poi
            }
        }


        // Shows the carousel when it is hidden.
        if(recyclerViewPoisMap.getVisibility() == View.GONE || recyclerViewPoisMap.getVisibility() == View.INVISIBLE){

            // update buttons constraint position
            if(recyclerViewPoisMap.getVisibility() == View.INVISIBLE){
                // When the carousel is INVISIBLE, the location and map-switch buttons are anchored
                // to its top so they move up with it.
                ConstraintSet set = new ConstraintSet();

                set.clone(parentBottomConstraint);
                set.connect(R.id.myLocationButton, ConstraintSet.BOTTOM,  R.id.recyclerViewPoisMap, ConstraintSet.TOP);
                set.connect(R.id.buttonSwitchMap, ConstraintSet.BOTTOM,  R.id.recyclerViewPoisMap, ConstraintSet.TOP);

                set.applyTo(parentBottomConstraint);
            }

            // show recyclerview
            YoYo.with(Techniques.SlideInUp)
                    .duration(250)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Made visible when the slide starts so the animation plays on a
                            // visible view.
                            recyclerViewPoisMap.setVisibility(View.VISIBLE);
                        }
                    })
                    .playOn(recyclerViewPoisMap);
        }

        // A previous selection exists. A different id moves the highlight; the same id is a second
        // tap that opens the details screen.
        if(selectedFeaturePoi != null){
            // change poi selected
            if(!selectedFeaturePoi.getStringProperty("id").equals(idPoi)){
                switchPoisAnimation(idPoi);
            }else{

                // Details intent. The visited extra is added only when this tap also marks the POI
                // visited.
                Intent updatePoiIntent = new Intent(ctx, PoiDetailsActivity.class);

                // Only locked and saved types, plain or promoted, can be marked visited here.
                // Other types open the details unchanged.
                switch (type) {
                    case "locked":
                    case "saved":
                    case "locked_promoted":
                    case "saved_promoted":
                        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", 0);
                        int accountId = sharedPreferences.getInt("idUser", 0);
                        if(accountId != 0){
                            // Checks the range of the tapped feature and the visited flag of the
                            // current selection. Both refer to the same POI here, because their
                            // ids matched.
                            if(getCoordinatesSelectedPOI(feature)!=0 && getCoordinatesSelectedPOI(feature) < Constants.DISTANCE_VISITABLE && !selectedFeaturePoi.getStringProperty("visited").equals("1")){
                                if(featureCollection.features()!=null){
                                    for(Feature featureCollectionPoi : featureCollection.features()){
                                        if(featureCollectionPoi.getStringProperty("id").equals(idPoi)){

                                            // FEATURE COLLECTION LOADED
                                            if(featureCollectionPoi.properties()!=null){
                                                featureCollectionPoi.properties().addProperty("visited", "1");

                                                // The new type keeps the saved and promoted parts.
                                                // For example, "saved" becomes "visited_saved",
                                                // "saved_promoted" becomes "visited_saved_promoted",
                                                // "locked_promoted" becomes "visited_promoted", and
                                                // anything else becomes "visited".
                                                switch (featureCollectionPoi.getStringProperty("type")) {
                                                    case "locked_saved":
                                                    case "saved":
                                                        featureCollectionPoi.properties().addProperty("type", "visited_saved");
                                                        break;
                                                    case "locked_saved_promoted":
                                                    case "saved_promoted":
                                                        featureCollectionPoi.properties().addProperty("type", "visited_saved_promoted");
                                                        break;
                                                    case "locked_promoted":
                                                        featureCollectionPoi.properties().addProperty("type", "visited_promoted");
                                                        break;
                                                    default:
                                                        featureCollectionPoi.properties().addProperty("type", "visited");
                                                        break;
                                                }
                                            }
                                            idLastPoiVisited = featureCollectionPoi.getStringProperty("id");
                                            // Pushes the changed type to the map so the icon swaps
                                            // to its visited image.
                                            source.setGeoJson(featureCollection);
                                            break;
                                        }
                                    }
                                }

                                // POIMAP LOADED
                                setPoiVisited(idPoi);
                                updatePoiIntent.putExtra("visited", true);
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map"}, "select_action", idPoi, Constants.ANALYTICS_TYPE_POI);
                            }
                        }
                        break;
                }

                updatePoiIntent.putExtra("namePoi", namePoi);
                updatePoiIntent.putExtra("idPoi", idPoi);
                activityResultUpdatePoi.launch(updatePoiIntent);
                Tools.logFirebaseEvent(ctx, new String[]{"to"},new String[]{"map poi two clicks"}, "open", idPoi, Constants.ANALYTICS_TYPE_POI);
            }
        }else{
            // First selection. This feature is flagged and given sort key 0 so it is drawn on top,
            // and then it grows from size 1 to 1.5.
            setSelectedPropertyFeatureCollectionsPois(idPoi);
            animatorSelect.start();
        }

        // Assigned only now, because the branches above compare against the previous selection.
        selectedFeaturePoi = feature;
        // The range of the new selection decides whether the visit button pulses.
        checkIfHasPointsNearbyToIdentify();
    }

    /**
     * Shows one of three card states. The card is hidden when the route has no promotion. For a
     * saved route it shows the pending reward below 100 percent, or the rewarded badge at 100. For
     * an unsaved route it shows a warning and an outlined card that saves the route on tap. It is
     * called at style load and after each successful save.
     */
    private void updateRoutePromotions(){
        // hay alguna promotion en esta ruta
        if(routePromoted){
            textViewPromotionOwner.setText(getString(R.string.user_promotion_reward, usernameOwner));

            // if route saved
            if(saved){
                layoutWarningPromotion.setVisibility(View.GONE);
                // Cards for a saved route do not react to taps.
                layoutPromotion.setOnClickListener(null);

                // if route not identified yet
                String percentage = percentageVisited.substring(0, percentageVisited.length() - 2);
                // The text was stripped of " %" on the line above, so "40 %" parses to 40 here.
                // Below 100 the pending-reward texts are used.
                int numPercentage = Integer.parseInt(percentage);

                if(numPercentage < 100){
                    // styles
                    imageViewRouteRewarded.setVisibility(View.GONE);
                    layoutPromotion.setStrokeWidth(0);
                    textViewPromotionTitle.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                    // set title and description
                    textViewPromotionTitle.setText(getString(R.string.title_promotion_route_saved, rewardName));
                    textViewPromotionDescription.setText(getString(R.string.description_promotion_route_saved));
                }
                else{
                    // styles
                    imageViewRouteRewarded.setVisibility(View.VISIBLE);
                    layoutWarningPromotion.setVisibility(View.GONE);
                    layoutPromotion.setStrokeWidth(0);
                    textViewPromotionTitle.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                    // set title and description
                    textViewPromotionTitle.setText(getString(R.string.title_promotion_route_rewarded));
                    textViewPromotionDescription.setText(getString(R.string.description_promotion_route_rewarded, rewardName));
                }

                // Loads the remote promotion image, cached on disk, and falls back to the default
                // image on error.
                Glide.with(this)
                        .load(imagePromotion)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .error(R.drawable.default_image)
                        .into(imageViewPromotion);
            }
            // if route not saved
            else{
                imageViewRouteRewarded.setVisibility(View.GONE);
                layoutWarningPromotion.setVisibility(View.VISIBLE);

                // styles
                layoutPromotion.setStrokeWidth((int) Tools.convertDpToPixel(2, ctx));
                layoutPromotion.setStrokeColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                textViewPromotionTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black));

                // set title and description
                textViewPromotionTitle.setText(getString(R.string.title_promotion_route_not_saved));
                textViewPromotionDescription.setText(getString(R.string.description_promotion_route_not_saved, rewardName));
                imageViewPromotion.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_perfil_other_private));

                // A guest tap goes to sign-in. A signed-in tap calls setSavedRoute, which toggles
                // the saved flag.
                layoutPromotion.setOnClickListener(v ->{
                    SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", 0);
                    int accountId = sharedPreferences.getInt("idUser", 0);

                    if(accountId == 0){
                        Intent intent = new Intent(ctx, InitialActivity.class);
                        intent.putExtra("title", getString(R.string.initial_title_save_route_click));
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest save route"}, "select_action");
                    }
                    else{
                        setSavedRoute();
                    }
                });
            }

            layoutPromotion.setVisibility(View.VISIBLE);

        }
        // no hay promotion en la ruta
        else{
            layoutPromotion.setVisibility(View.GONE);
        }
    }

    /**
     * Set VISITED A POI
     * */
    private void setVisitPoi() {

        // Update the gson into the source

        if(featureCollection.features()!=null){
            // Marks the selected POI visited. It finds the POI's instance in featureCollection,
            // brings it into view, plays the visit animation and pushes the data, then raises the
            // local count and tells the server. A non-null selection is required.
            for(Feature feature : featureCollection.features()){
                if(feature.getStringProperty("id").equals(selectedFeaturePoi.getStringProperty("id"))){
                    Point point = (Point) selectedFeaturePoi.geometry();

                    LatLngBounds latLngBounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
                    // Intersecting the visible bounds with a zero-size box returns null when the
                    // point lies outside them. Only then does the camera move to the point at zoom
                    // 16 over 750 ms.
                    if(latLngBounds.intersect(point.latitude(), point.longitude(), point.latitude(), point.longitude()) == null){
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(new LatLng(point.latitude(), point.longitude()))
                                .zoom(16.0)
                                .build(); // Creates a CameraPosition from the builder
                        mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 750);
                    }

                    // The selection points at the instance inside featureCollection so the
                    // animation's property changes reach the map source.
                    selectedFeaturePoi = feature;
                    // The animation changes the icon's type part-way through, so it has to start
                    // after selectedFeaturePoi points at the collection instance.
                    visitPoiAnimation();

                    idLastPoiVisited = feature.getStringProperty("id");
                    source.setGeoJson(featureCollection);
                    break;
                }
            }
        }

        // The local count goes up by one before the server answers. For example, "3" becomes "4",
        // and with numItems "10" the progress reads "40 %".
        visitedPois = String.valueOf(Integer.parseInt(visitedPois) + 1);
        recalculatePercentage();

        // Send the update of the poi to Database
        setPoiVisited(selectedFeaturePoi.getStringProperty("id"));
        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map button"}, "select_action", selectedFeaturePoi.getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);
    }

    /**
     * Looks only at the first unvisited feature in range. It counts as nearby when nothing is
     * selected, or when the selection is itself in range. A far-away selection therefore dims the
     * button even if another POI is close.
     */
    private void checkIfHasPointsNearbyToIdentify() {
        boolean POIsNearby = false;
        //check points nearby
        if(featureCollection!= null && featureCollection.features()!= null){
            for(Feature feature : featureCollection.features()){
                if(getCoordinatesSelectedPOI(feature)!=0 && getCoordinatesSelectedPOI(feature) < Constants.DISTANCE_VISITABLE && feature.getStringProperty("visited").equals("0")){
                    if(selectedFeaturePoi == null || (getCoordinatesSelectedPOI(selectedFeaturePoi)!=0 && getCoordinatesSelectedPOI(selectedFeaturePoi) < Constants.DISTANCE_VISITABLE)){
                        POIsNearby = true;
                    }
                    break;
                }
            }
        }

        if(POIsNearby){
            // A pulse that is already running is left alone, so repeated location updates do not
            // restart it.
            if(floatingVisitPoi.getAnimation()==null || !floatingVisitPoi.getAnimation().hasStarted()){
                floatingVisitPoi.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_visit));
                floatingVisitPoi.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.size_big_small_infinite));
            }
        }else{
            // With nothing that qualifies, the button shows the dimmed icon and stops pulsing.
            floatingVisitPoi.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_visit_disabled));
            floatingVisitPoi.clearAnimation();
        }

    }

    /**
     * Scrolls to the card with the given id and returns true. It returns false without scrolling
     * when that id is already selected or has no card, and selectPoi reads that false as a cue to
     * rebuild the list.
     */
    private boolean scrollToPositionListPoisBottomMap(String idPoi) {
        if((selectedFeaturePoi == null || !selectedFeaturePoi.getStringProperty("id").equals(idPoi))){
            for(int i=0; i<listPoisMapLoaded.size();i++){
                if(listPoisMapLoaded.get(i).getId().equals(idPoi)){
                    recyclerViewPoisMap.scrollToPosition(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first call builds the horizontal carousel with a pager snap, so one card centres per
     * swipe. Later calls refresh the data and scroll back to the selection.
     */
    private void setRecyclerViewPoisMap() {
        if(recyclerViewPoisMap.getAdapter()==null){
            POIMapAdapter poiMapAdapter = new POIMapAdapter();
            LinearLayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewPoisMap.setLayoutManager(layoutManager);

            SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerViewPoisMap);

            // The adapter is set in a posted runnable, so it attaches on a later pass of the main
            // thread's queue.
            recyclerViewPoisMap.post(() -> recyclerViewPoisMap.setAdapter(poiMapAdapter));

            // When scrolling settles on a card, that card's feature is selected with setListMap
            // false, because the card already exists.
            MiddleItemFinder.MiddleItemCallback callback = middleItemPosition -> {
                View view = snapHelper.findSnapView(layoutManager);
                if (view != null ) {
                    final int position = layoutManager.getPosition(view);
                    // Guards against a snapped position past the end of a list that was just
                    // replaced.
                    if(position < listPoisMapLoaded.size()){

                        // select Poi from the carousel
                        selectPoi(listPoisMapLoaded.get(position).getFeature(), false);
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select poi cards scroll"}, "select_action", listPoisMapLoaded.get(position).getFeature().getStringProperty("id"),Constants.ANALYTICS_TYPE_POI);
                    }
                }
            };

            recyclerViewPoisMap.addOnScrollListener(new MiddleItemFinder(ctx, layoutManager, callback, 0));

        }else{
            // The adapter reads listPoisMapLoaded directly, so after the field is replaced a full
            // refresh is enough.
            recyclerViewPoisMap.getAdapter().notifyDataSetChanged();

            if(selectedFeaturePoi!=null){
                for(int i=0; i<listPoisMapLoaded.size(); i++){
                    if(listPoisMapLoaded.get(i).getId().equals(selectedFeaturePoi.getStringProperty("id"))){
                        recyclerViewPoisMap.scrollToPosition(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the carousel list from featureCollection in feature order. Each card keeps its
     * Feature and its distance in metres, which is 0 when no position is known. The icon name
     * joins "ic_map_", name_icon_map and type, for example "ic_map_park_saved".
     */
    private void getListPoisMapLoaded() {
        listPoisMapLoaded = new ArrayList<>();

        if(featureCollection!= null && featureCollection.features()!= null){
            for(Feature feature : featureCollection.features()){
                try {

                    String id = feature.getStringProperty("id");
                    String image = feature.getStringProperty("image");
                    String namePoi = feature.getStringProperty("title");
                    String rating = feature.getStringProperty("avg_rating");
                    String totalRatings = feature.getStringProperty("total_ratings");
                    String category = feature.getStringProperty("poi_category");
                    String type = feature.getStringProperty("type");
                    String name_icon = "ic_map_" + feature.getStringProperty("name_icon_map");
                    String nameIconMap= name_icon + "_" + feature.getStringProperty("type");

                    // Features without geometry get no card. A JSON error skips only that feature.
                    if (feature.geometry() != null) {
                        JSONObject jsonObject = new JSONObject(feature.geometry().toJson());
                        JSONArray jsonArray = jsonObject.getJSONArray("coordinates");

                        // GeoJSON coordinates are stored as [longitude, latitude].
                        double lngPoi = Double.parseDouble(jsonArray.get(0).toString());
                        double latPoi = Double.parseDouble(jsonArray.get(1).toString());

                        double distance = calculateDistanceOfPoints(latPoi, lngPoi);

                        POIMap poiMap = new POIMap(id, namePoi, image, category, rating, totalRatings, latPoi,lngPoi, distance, nameIconMap, type, feature, false);
                        listPoisMapLoaded.add(poiMap);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // An empty list leaves the carousel untouched.
        if(!listPoisMapLoaded.isEmpty()){
            setRecyclerViewPoisMap();
        }
    }

    /**
     * The shrink animation plays only when something was selected. Its end listener clears the
     * selected flags, so the icon shrinks before its flag is dropped.
     */
    private void deselectPoi() {
        if(selectedFeaturePoi!=null){
            animatorDeselect.start();
        }

        selectedFeaturePoi = null;
        checkIfHasPointsNearbyToIdentify();

        if(recyclerViewPoisMap.getVisibility() == View.VISIBLE){
            // The carousel slides out over 250 ms and becomes GONE only when the slide ends.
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
     * Returns the distance in metres from the last known location to the feature. With no
     * component, no known position, or a JSON error, it returns DISTANCE_VISITABLE + 1, so each
     * in-range test against DISTANCE_VISITABLE fails.
     */
    private double getCoordinatesSelectedPOI(Feature feature) {

        try {
            if(locationComponent!= null && locationComponent.getLastKnownLocation() != null){
                JSONObject jsonObjectGeometry = (feature.geometry() != null) ? new JSONObject(feature.geometry().toJson()) : null;
                JSONArray jsonArray = (jsonObjectGeometry != null) ? jsonObjectGeometry.getJSONArray("coordinates") : null;

                Double lngPoi = null;
                Double latPoi = null;

                if (jsonArray != null) {
                    lngPoi = Double.parseDouble(jsonArray.get(0).toString());
                    latPoi = Double.parseDouble(jsonArray.get(1).toString());
                }

                return calculateDistanceOfPoints(latPoi, lngPoi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Constants.DISTANCE_VISITABLE + 1;
    }

    /**
     * Turf measures in kilometres by default, and multiplying by 1000 gives metres, so 0.35
     * becomes 350. It returns 0 when no position is known, and callers exclude that case with
     * their != 0 test.
     */
    private double calculateDistanceOfPoints(Double latPoi, Double lngPoi) {

        if(locationComponent != null && locationComponent.getLastKnownLocation()!=null){
            return TurfMeasurement.distance(
                    Point.fromLngLat(lngPoi, latPoi),
                    Point.fromLngLat(locationComponent.getLastKnownLocation().getLongitude(), locationComponent.getLastKnownLocation().getLatitude())
            ) * 1000;
        }

        return 0;
    }

    /**
     * Draws the ring around the user. On first load, the outer radius grows from 0.005 km to
     * OUTER_CIRCLE_KILOMETER_RADIUS over 200 ms, with the inner edge kept
     * MILE_DIFFERENCE_BETWEEN_CIRCLES smaller. Later updates glide a full-size ring from
     * antLocation to the newest position over 2000 ms, or draw it in place when there is no
     * previous position.
     */
    private void createRing(Point position) {
        if(firstLoad){
            ValueAnimator valueAnimator = new ValueAnimator();
            valueAnimator.setObjectValues(0.005f, Constants.OUTER_CIRCLE_KILOMETER_RADIUS);
            valueAnimator.setDuration(200);
            valueAnimator.addUpdateListener(valueAnimatorUpdated -> {

                Polygon polygon = getTurfPolygon((float) valueAnimator.getAnimatedValue(), position);
                // The inner polygon becomes the hole, so the fill covers only the band between the
                // two circles.
                Polygon polygonInner = getTurfPolygon((float) valueAnimator.getAnimatedValue() - Constants.MILE_DIFFERENCE_BETWEEN_CIRCLES, position);

                Feature feature = Feature.fromGeometry(Polygon.fromOuterInner(
                        LineString.fromLngLats(TurfMeta.coordAll(polygon, false)),
                        LineString.fromLngLats(TurfMeta.coordAll(polygonInner, false))));

                sourceCircle.setGeoJson(FeatureCollection.fromFeature(feature));
            });
            valueAnimator.start();
        }
        else{

            if(antLocation != null){
                ValueAnimator valueAnimator = null;

                // The glide needs the component's latest position as its end point. Without one,
                // nothing is drawn for this update.
                if(locationComponent.getLastKnownLocation()!= null){
                    valueAnimator = ValueAnimator.ofObject(new PointEvaluator(), Point.fromLngLat(antLocation.getLongitude(), antLocation.getLatitude()),
                            Point.fromLngLat(locationComponent.getLastKnownLocation().getLongitude(), locationComponent.getLastKnownLocation().getLatitude()) );
                }

                if(valueAnimator!=null){
                    valueAnimator.setDuration(2000);
                    valueAnimator.addUpdateListener(valueAnimatorUpdated -> {
                        Point point = (Point) valueAnimatorUpdated.getAnimatedValue();
                        sourceCircle.setGeoJson(FeatureCollection.fromFeature(createFeatureRing(point)));
                    });
                    valueAnimator.start();
                }
            }
            else{
                sourceCircle.setGeoJson(FeatureCollection.fromFeature(createFeatureRing(position)));
            }
        }
    }

    /**
     * Builds a full-size ring at a fixed point, with the outer and inner circles joined into one
     * polygon with one hole.
     */
    private Feature createFeatureRing(Point position) {
        Polygon polygon = getTurfPolygon(Constants.OUTER_CIRCLE_KILOMETER_RADIUS, position);
        Polygon polygonInner = getTurfPolygon(Constants.OUTER_CIRCLE_KILOMETER_RADIUS - Constants.MILE_DIFFERENCE_BETWEEN_CIRCLES, position);

        return Feature.fromGeometry(Polygon.fromOuterInner(
                LineString.fromLngLats(TurfMeta.coordAll(polygon, false)),
                LineString.fromLngLats(TurfMeta.coordAll(polygonInner, false))));
    }

    /**
     * Interpolates longitude and latitude linearly. At fraction 0.5 between longitudes 2.0 and
     * 2.2, it returns 2.1.
     */
    private static class PointEvaluator implements TypeEvaluator<Point> {
        @Override
        public Point evaluate(float fraction, Point startValue, Point endValue) {
            return Point.fromLngLat(startValue.longitude()+((endValue.longitude()-startValue.longitude())*fraction),  startValue.latitude()+((endValue.latitude()-startValue.latitude())*fraction));
        }
    }

    /*
     * create circle layer
     * */
    private Polygon getTurfPolygon(double radius, Point position) {
        // Approximates a circle with CIRCLE_STEPS vertices. The radius is read in kilometres.
        return TurfTransformation.circle(position, radius, Constants.CIRCLE_STEPS, "kilometers");
    }

    /**
     * Registers the community icon once. The remote image is loaded at the size of the restaurant
     * marker drawable, drawn over that marker into a new bitmap, and added to the style under
     * nameIconCommunity. It is called from the style callback, so getStyle is already set.
     */
    private void createImageCommunity(String nameIconCommunity, String imageCommunity) {
        if(Objects.requireNonNull(mapbox.getStyle()).getImage(nameIconCommunity)==null){
            Bitmap bitmapPoi = Tools.drawableToBitmap(ContextCompat.getDrawable(ctx, R.drawable.ic_map_restaurants));
            int width = bitmapPoi.getWidth();
            int height = bitmapPoi.getHeight();

            Glide.with(ctx)
                    .asBitmap()
                    .load(imageCommunity)
                    .into(new CustomTarget<Bitmap>(width, height) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            Bitmap cs;
                            cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas comboImage = new Canvas(cs);
                            comboImage.drawBitmap(bitmapPoi, 0f, 0f, null);
                            comboImage.drawBitmap(bitmap, 0f, 0f, null);

                            mapbox.getStyle().addImage(nameIconCommunity, cs);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {}
                    });
        }
    }

    /**
     * Clears the selection on every feature and sets sort key 1, which the layer maps to 0, then
     * pushes the collection.
     */
    private void setUnSelectedPropertyFeatureCollectionsPois() {
        if(featureCollection!= null && featureCollection.features()!= null){
            for(Feature feature: featureCollection.features()){
                if(feature.properties()!= null){
                    feature.properties().addProperty("selected", false);
                    feature.properties().addProperty("symbol_sort_key", 1);
                }
            }
        }
        source.setGeoJson(featureCollection);
    }
    /**
     * Gives only the feature with the given id selected true and key 0, so it is drawn on top.
     * Every other feature gets false and 1. Pushing the collection applies both the size
     * expression and the sort order.
     */
    private void setSelectedPropertyFeatureCollectionsPois(String idPoi) {
        if(featureCollection.features()!= null){
            for(Feature feature: featureCollection.features()){
                if(feature.getStringProperty("id").equals(idPoi)){
                    if(feature.properties()!= null){
                        feature.properties().addProperty("selected", true);
                        feature.properties().addProperty("symbol_sort_key", 0);
                    }
                    continue;
                }
                if(feature.properties()!= null){
                    feature.properties().addProperty("selected", false);
                    feature.properties().addProperty("symbol_sort_key", 1);
                }
            }
        }
        source.setGeoJson(featureCollection);
    }

    public void hideProgressBar() {

        // A view animation does not change the view's own alpha, so the overlay is set GONE when
        // the fade ends. Otherwise it would appear again at full opacity.
        Animation fadeOut = new AlphaAnimation(1, 0);// The alpha range can be modified to suit the condition
        fadeOut.setDuration(200);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                layoutProgressBar.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        layoutProgressBar.startAnimation(fadeOut);
    }

    private void initAnimationsPOIs() {

        // Builds the two reusable selection animators. On each frame they set myLayer's icon size
        // with an expression that applies the animated value only to features whose selected
        // property is true, and size 1 to the rest.
        animatorSelect = new ValueAnimator();
        animatorSelect.setObjectValues(1f, 1.5f);
        animatorSelect.setDuration(200);
        animatorSelect.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });

        animatorSelect.addUpdateListener(valueAnimator -> {
            myLayer.setProperties(PropertyFactory.iconSize(
                    Expression.switchCase(
                            Expression.eq(Expression.get("selected"), true), Expression.literal((float) valueAnimator.getAnimatedValue()),// si en la propiedad selected es algun objeto, ponemos un tamano concreto
                            Expression.literal(1f)// cualquier otro valor
                    )
            ));
        });

        animatorDeselect = new ValueAnimator();
        animatorDeselect.setObjectValues(1.5f, 1f);
        animatorDeselect.setDuration(200);

        animatorDeselect.addUpdateListener(valueAnimator -> {
            myLayer.setProperties(PropertyFactory.iconSize(
                    Expression.switchCase(
                            Expression.eq(Expression.get("selected"), true), Expression.literal((float) valueAnimator.getAnimatedValue()),// si en la propiedad selected es algun objeto, ponemos un tamano concreto
                            Expression.literal(1f)// cualquier otro valor
                    )
            ));
        });

        // The flags are cleared only when the shrink ends. Clearing them first would make the
        // expression drop the icon to size 1 at once.
        animatorDeselect.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setUnSelectedPropertyFeatureCollectionsPois();
            }
        });
    }

    private void switchPoisAnimation(String idPoiSelected) {

        // Moves the highlight. The current icon shrinks from 1.5 to 1 in 100 ms; when that ends,
        // the selected flag moves to the new id; then the new icon grows from 1 to 1.5 in 200 ms.
        // play().before() keeps the two animations in order, so the flag change falls between
        // them.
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
        animator.addUpdateListener(valueAnimator -> {
            myLayer.setProperties(PropertyFactory.iconSize(
                    Expression.switchCase(
                            Expression.eq(Expression.get("selected"), true), Expression.literal((float) valueAnimator.getAnimatedValue()),// si en la propiedad selected es algun objeto, ponemos un tamano concreto
                            Expression.literal(1f)// cualquier otro valor
                    )
            ));
        });

        ValueAnimator animatorSmall = new ValueAnimator();
        animatorSmall.setObjectValues(1f, 1.5f);
        animatorSmall.setDuration(200);
        animatorSmall.addUpdateListener(valueAnimator -> {
            myLayer.setProperties(PropertyFactory.iconSize(
                    Expression.switchCase(
                            Expression.eq(Expression.get("selected"), true), Expression.literal((float) valueAnimator.getAnimatedValue()),// si en la propiedad selected es algun objeto, ponemos un tamano concreto
                            Expression.literal(1f)// cualquier otro valor
                    )
            ));
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator).before(animatorSmall);
        animatorSet.start();
    }

    private void visitPoiAnimation(){
        // Plays the visit effect at the selected point. A points icon and an explosion play on
        // their own layers, and the selected POI icon bounces and swaps to its visited image. Both
        // animator sets are cancelled first, so a quick second visit does not overlap the first.
        if(animatorSetPoints.isRunning()){
            animatorSetPoints.cancel();
        }
        if(animatorSetAll.isRunning()){
            animatorSetAll.cancel();
        }


        /*
         *  SOURCE POINTS EARN
         */
        Feature feature = Feature.fromGeometry(selectedFeaturePoi.geometry());
        // Both effect sources get the same point, the selected POI's geometry.
        sourcePoints.setGeoJson(feature);
        sourceExplosion.setGeoJson(feature);

        /*
         *  TRANSLATE + AMPLIDUD
         * */
        ValueAnimator translate = new ValueAnimator();
        // Drifts the points icon 25 pixels up over 2000 ms, alongside its size and fade steps.
        translate.setObjectValues(0f, -25f);
        translate.setInterpolator(new AccelerateDecelerateInterpolator());
        translate.setDuration(2000);
        translate.addUpdateListener(valueAnimator -> {
            pointsEarn.setProperties(PropertyFactory.iconTranslate(new Float[] {0f, (float) valueAnimator.getAnimatedValue()}));
        });

        translate.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The points icon is made opaque when the drift starts, because the previous run
                // leaves it at opacity 0.
                pointsEarn.setProperties(PropertyFactory.iconOpacity(1f));
            }
        });

        /*
         *  EXPLOSION ANIMATION
         * */

        // radio
        ValueAnimator explosionRadio = new ValueAnimator();
        // The explosion grows to 1.2 over 750 ms and fades out between 500 ms and 750 ms.
        explosionRadio.setObjectValues(0f, 1.2f);
        explosionRadio.setDuration(750);
        explosionRadio.addUpdateListener(valueAnimator -> {
            explosionPoints.setProperties(PropertyFactory.iconSize((float) valueAnimator.getAnimatedValue()));
        });

        // alpha
        ValueAnimator explosionAlpha = new ValueAnimator();
        explosionAlpha.setObjectValues(1f, 0f);
        explosionAlpha.setStartDelay(500);
        explosionAlpha.setDuration(250);
        explosionAlpha.addUpdateListener(valueAnimator -> {
            explosionPoints.setProperties(PropertyFactory.iconOpacity((float) valueAnimator.getAnimatedValue()));
        });

        /*
         * POINTS EARN ANIMATION
         * */

        // size
        ValueAnimator pointsAppearing = new ValueAnimator();
        // The points icon pops to 1.2 and then settles at 1, taking 250 ms for each step.
        pointsAppearing.setObjectValues(0f, 1.2f);
        pointsAppearing.setDuration(250);
        pointsAppearing.addUpdateListener(valueAnimator -> {
            pointsEarn.setProperties(PropertyFactory.iconSize((float) valueAnimator.getAnimatedValue()));
        });

        ValueAnimator pointsAlpha = new ValueAnimator();
        pointsAlpha.setObjectValues(1.2f, 1f);
        pointsAlpha.setDuration(250);
        pointsAlpha.addUpdateListener(valueAnimator -> {
            pointsEarn.setProperties(PropertyFactory.iconSize((float) valueAnimator.getAnimatedValue()));
        });

        // After a 1500 ms delay, the points icon shrinks to 0.8 and fades out over 250 ms.
        ValueAnimator pointsFinal = new ValueAnimator();
        pointsFinal.setObjectValues(1f, 0.8f);
        pointsFinal.setStartDelay(1500);
        pointsFinal.setDuration(250);
        pointsFinal.addUpdateListener(valueAnimator -> {
            pointsEarn.setProperties(PropertyFactory.iconSize((float) valueAnimator.getAnimatedValue()));
        });

        ValueAnimator pointsFinalAlpha = new ValueAnimator();
        pointsFinalAlpha.setObjectValues(1f, 0f);
        pointsFinalAlpha.setStartDelay(1500);
        pointsFinalAlpha.setDuration(250);
        pointsFinalAlpha.addUpdateListener(valueAnimator -> {
            pointsEarn.setProperties(PropertyFactory.iconOpacity((float) valueAnimator.getAnimatedValue()));
        });

        // Timeline: the pop (500 ms) and the explosion (750 ms) run together. The final shrink and
        // fade then starts 1500 ms later and ends at 2500 ms, while the 2000 ms drift runs from
        // the start.
        AnimatorSet appearingPointsExplosion = new AnimatorSet();
        AnimatorSet appearingPoints = new AnimatorSet();
        AnimatorSet explosion = new AnimatorSet();
        AnimatorSet disappearingPoints = new AnimatorSet();
        AnimatorSet finalPoints = new AnimatorSet();

        animatorSetPoints = new AnimatorSet();
        // At the end, the points icon is reset to size 0, opacity 0 and no offset, and the
        // explosion to size 1 and opacity 1, so the next visit starts from known values.
        animatorSetPoints.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // points
                pointsEarn.setProperties(PropertyFactory.iconOpacity(0f));
                pointsEarn.setProperties(PropertyFactory.iconSize(0f));
                pointsEarn.setProperties(PropertyFactory.iconTranslate(new Float[] {0f, 0f}));
                sourcePoints.setGeoJson(FeatureCollection.fromJson(""));

                // explosion
                explosionPoints.setProperties(PropertyFactory.iconSize(1f));
                explosionPoints.setProperties(PropertyFactory.iconOpacity(1f));
                sourceExplosion.setGeoJson(FeatureCollection.fromJson(""));
            }
        });

        appearingPoints.playSequentially(pointsAppearing, pointsAlpha);
        explosion.playTogether(explosionRadio, explosionAlpha);
        appearingPointsExplosion.playTogether(appearingPoints, explosion);
        finalPoints.playTogether(pointsFinal, pointsFinalAlpha);
        disappearingPoints.playSequentially(appearingPointsExplosion, finalPoints);
        animatorSetPoints.playTogether(translate, disappearingPoints);
        animatorSetPoints.start();


        /*
         *  IDENTIFY ANIMATION
         * */

        // animation all the icons
        ValueAnimator animatorB = new ValueAnimator();
        // The selected icon squeezes from 1.5 to 0.8 and then springs to 1.8, taking 200 ms for
        // each step.
        animatorB.setObjectValues(1.5f, 0.8f);
        animatorB.setDuration(200);
        animatorB.addUpdateListener(valueAnimator -> {
            myLayer.setProperties(PropertyFactory.iconSize(
                    Expression.switchCase(
                            Expression.eq(Expression.get("selected"), true), Expression.literal((float) valueAnimator.getAnimatedValue()),// si en la propiedad selected es algun objeto, ponemos un tamano concreto
                            Expression.literal(1f)// cualquier otro valor
                    )
            ));
        });

        ValueAnimator animatorRemodeled = new ValueAnimator();
        animatorRemodeled.setObjectValues(0.8f, 1.8f);
        animatorRemodeled.setDuration(200);
        animatorRemodeled.addUpdateListener(valueAnimator -> {
            myLayer.setProperties(PropertyFactory.iconSize(
                    Expression.switchCase(
                            Expression.eq(Expression.get("selected"), true), Expression.literal((float) valueAnimator.getAnimatedValue()),// si en la propiedad selected es algun objeto, ponemos un tamano concreto
                            Expression.literal(1f)// cualquier otro valor
                    )
            ));
        });
        // The type switches while the icon is small, at the start of the spring. "locked_saved"
        // and "saved" become "visited_saved", any other type becomes "visited", and visited is set
        // to "1".
        animatorRemodeled.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // poi identified
                if(selectedFeaturePoi.properties()!= null){
                    if(selectedFeaturePoi.getStringProperty("type").equals("locked_saved") || selectedFeaturePoi.getStringProperty("type").equals("saved")){
                        selectedFeaturePoi.properties().addProperty("type", "visited_saved");
                    }
                    else{
                        selectedFeaturePoi.properties().addProperty("type", "visited");
                    }
                    selectedFeaturePoi.properties().addProperty("visited", "1");
                }

                // Pushes the collection so the new icon image appears during the spring.
                source.setGeoJson(featureCollection);
            }
        });

        AnimatorSet animatorRemodeledExplosionPoins = new AnimatorSet();
        animatorRemodeledExplosionPoins.playSequentially(animatorB, animatorRemodeled);

        ValueAnimator animatorSmallIcon = new ValueAnimator();
        // The icon then drops from 1.8 to 1.2 in 250 ms and rises to 1.48 in 200 ms, ending close
        // to the 1.5 selected size. The whole bounce takes 850 ms.
        animatorSmallIcon.setObjectValues(1.8f, 1.2f);
        animatorSmallIcon.setDuration(250);
        animatorSmallIcon.addUpdateListener(valueAnimator -> {
            myLayer.setProperties(PropertyFactory.iconSize(
                    Expression.switchCase(
                            Expression.eq(Expression.get("selected"), true), Expression.literal((float) valueAnimator.getAnimatedValue()),// si en la propiedad selected es algun objeto, ponemos un tamano concreto
                            Expression.literal(1f)// cualquier otro valor
                    )
            ));
        });
        ValueAnimator animatorSmallSizeAgain = new ValueAnimator();
        animatorSmallSizeAgain.setObjectValues(1.2f, 1.48f);
        animatorSmallSizeAgain.setDuration(200);
        animatorSmallSizeAgain.addUpdateListener(valueAnimator -> {
            myLayer.setProperties(PropertyFactory.iconSize(
                    Expression.switchCase(
                            Expression.eq(Expression.get("selected"), true), Expression.literal((float) valueAnimator.getAnimatedValue()),// si en la propiedad selected es algun objeto, ponemos un tamano concreto
                            Expression.literal(1f)// cualquier otro valor
                    )
            ));
        });

        AnimatorSet animatorRemodeledSmall = new AnimatorSet();
        animatorRemodeledSmall.playSequentially(animatorSmallIcon, animatorSmallSizeAgain);
        animatorSetAll = new AnimatorSet();
        animatorSetAll.playSequentially(animatorRemodeledExplosionPoins, animatorRemodeledSmall);
        animatorSetAll.start();
    }

    private void initActivityResultLauncher(){
        // Applies the details screen's result to the selected feature. Visited plus saved gives
        // "visited_saved", visited alone gives "visited", saved alone gives "saved", and neither
        // gives "locked"; saved also sets saved to "1". With no data both flags stay false, so the
        // feature becomes "locked". Only RESULT_OK is handled, and the selection then points at
        // the collection instance.
        activityResultUpdatePoi = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                String idPoi;
                boolean visited = false;
                boolean saved = false;

                if(data!= null){
                    idPoi = data.getStringExtra("idPoi");
                    visited = data.getBooleanExtra("visited", false);
                    saved = data.getBooleanExtra("saved", false);
                }

                if(featureCollection.features()!= null){
                    for(Feature feature : featureCollection.features()){
                        if(feature.getStringProperty("id").equals(selectedFeaturePoi.getStringProperty("id"))){
                            if(feature.properties()!= null){
                                if(visited){
                                    if(saved){
                                        feature.properties().addProperty("saved", "1");
                                        feature.properties().addProperty("type", "visited_saved");
                                    }
                                    else{
                                        feature.properties().addProperty("type", "visited");
                                    }
                                }
                                else{
                                    if(saved){
                                        feature.properties().addProperty("saved", "1");
                                        feature.properties().addProperty("type", "saved");
                                    }
                                    else{
                                        feature.properties().addProperty("type", "locked");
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
    }

    /**
     * Receives location updates from the engine through a weak reference, so the engine's hold on
     * the callback does not keep the activity alive. A result is handled only while both the
     * activity and its map exist.
     */
    private static class RouteMapLocationCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<RouteMapActivity> fragmentWeakReference;

        public RouteMapLocationCallback(RouteMapActivity mapActivity) {
            this.fragmentWeakReference = new WeakReference<>(mapActivity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            RouteMapActivity mapActivity = fragmentWeakReference.get();
            if (mapActivity != null) {
                Location location = result.getLastLocation();

                if (mapActivity.mapbox != null && result.getLastLocation() != null) {
                    // The default engine is off, so this call is what moves the location puck and
                    // updates getLastKnownLocation, which every distance check reads.
                    mapActivity.mapbox.getLocationComponent().forceLocationUpdate(result.getLastLocation());

                    // The ring is drawn only once the features are loaded. The position is stored
                    // as the start of the next glide, and firstLoad is cleared so later updates
                    // glide.
                    if(mapActivity.featureCollection!= null){
                        mapActivity.createRing(Point.fromLngLat(result.getLastLocation().getLongitude(), result.getLastLocation().getLatitude()));
                        mapActivity.antLocation = result.getLastLocation();
                        mapActivity.firstLoad= false;
                    }

                    // Each update checks again whether the visit button should pulse.
                    mapActivity.checkIfHasPointsNearbyToIdentify();
                }
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // On failure, the engine's message is shown as a short toast.
            RouteMapActivity mapActivity = fragmentWeakReference.get();
            if (mapActivity != null) {
                Toast.makeText(mapActivity.ctx, exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * LOCALIZACION
     */
    private LocationEngine locationEngine;
    /**
     * Outcome of the system location-settings dialog. Accepting starts the location component;
     * cancelling shows a prompt and resets the location button's tint. It is registered as a field
     * so it exists before the activity starts.
     */
    private final ActivityResultLauncher<IntentSenderRequest> resultHandlerGPS = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                switch(result.getResultCode()) {
                    case RESULT_OK:
                        initLocationComponent();
                        break;
                    case RESULT_CANCELED:
                        Toast.makeText(ctx, R.string.activate_ubication, Toast.LENGTH_SHORT).show();
                        setUpCancelUbication();
                        break;
                }
            });

    /**
     * With both permissions granted, it moves on to the GPS check. If fine location needs no
     * rationale and coarse location is already granted, it requests both permissions directly. In
     * every other case, a first request included, it shows an explanation dialog that cannot be
     * dismissed and requests from its button. The answer arrives in onRequestPermissionsResult.
     */
    @SuppressLint("MissingPermission")
    private void enableLocationComponent() {

        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            checkGPSProviderEnable();

        } else if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS);
        } else{
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.alert_permission_location_title))
                    .setMessage(getString(R.string.alert_permission_location_description))
                    .setPositiveButton(R.string.ok, (dialog, which) ->
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS))
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * With GPS off, the settings dialog is requested; with GPS on, the location component starts
     * directly.
     */
    private void checkGPSProviderEnable(){
        LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(!gpsEnabled){
            dialogActivateLocation();
        } else{
            initLocationComponent();
        }
    }

    /**
     * Activates the map's location component with the loaded style, a hidden accuracy circle and
     * no built-in engine, because initLocationEngine feeds positions through the callback. The
     * camera follows the user, and the puck shows the compass bearing. It can run more than once,
     * from the settings dialog, the permission result or the GPS check.
     */
    @SuppressLint("MissingPermission")
    private void initLocationComponent() {
        // Get an instance of the component
        locationComponent = mapbox.getLocationComponent();

        LocationComponentOptions options = LocationComponentOptions.builder(ctx)
                .accuracyColor(R.color.transparent)
                .accuracyAlpha(0f)
                .build();

        LocationComponentActivationOptions locationComponentActivationOptions =
                LocationComponentActivationOptions.builder(ctx, mapbox.getStyle())
                        .useDefaultLocationEngine(false)
                        .locationComponentOptions(options)
                        .build();

        // Activate the LocationComponent with options
        locationComponent.activateLocationComponent(locationComponentActivationOptions);

        // Enable to make the LocationComponent visible
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationComponent.setLocationComponentEnabled(true);
        }

        // Set the LocationComponent's camera mode
        locationComponent.setCameraMode(CameraMode.TRACKING);

        // Set the LocationComponent's render mode
        locationComponent.setRenderMode(RenderMode.COMPASS);

        initLocationEngine();

        boolean isSavingLocation = Constants.isSavingLocation;
    }

    /**
     * Removes the previous engine's updates before replacing the engine, so a repeated call does
     * not leave the old engine delivering to the callback. It then requests high-accuracy updates
     * every DEFAULT_INTERVAL_IN_MILLISECONDS, batched up to DEFAULT_MAX_WAIT_TIME on the main
     * looper, plus the last known position for an immediate first result.
     */
    @SuppressLint("MissingPermission")
    private void initLocationEngine(){
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        locationEngine = LocationEngineProvider.getBestLocationEngine(ctx);

        LocationEngineRequest request =
                new LocationEngineRequest.Builder(Constants.DEFAULT_INTERVAL_IN_MILLISECONDS)
                        .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                        .setMaxWaitTime(Constants.DEFAULT_MAX_WAIT_TIME).build();

        // Verifica los permisos concedidos
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationEngine.requestLocationUpdates(request, callback, getMainLooper());
            locationEngine.getLastLocation(callback);
        }
    }

    /**
     * Asks the settings client whether high-accuracy location is available. If the check passes
     * and location is present, the component starts. If it fails with a resolvable error, the
     * system dialog is shown and its answer goes to resultHandlerGPS. Other failures change
     * nothing.
     */
    private void dialogActivateLocation() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(ctx).checkLocationSettings(builder.build());

        task.addOnSuccessListener(locationSettingsResponse -> {
            if(locationSettingsResponse.getLocationSettingsStates() != null){
                if(locationSettingsResponse.getLocationSettingsStates().isLocationPresent()){
                    initLocationComponent();
                }
            }
        });

        task.addOnFailureListener(e -> {
            if (e instanceof ResolvableApiException){
                ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(resolvableApiException.getResolution()).build();
                resultHandlerGPS.launch(intentSenderRequest);
            }
        });
    }

    private void setUpCancelUbication(){
        // The black tint marks the location button as not following the user.
        floatingUbication.setColorFilter(ContextCompat.getColor(ctx, R.color.black));
    }

    private void recalculatePercentage() {
        // Casting to double before dividing avoids integer division. For example, 3 of 7 gives
        // 42.857..., which rounds to 43 and is shown as "43 %", the same form the substring
        // parsers expect.
        int numPercentage = (int) Math.round((double) Integer.parseInt(visitedPois) / Integer.parseInt(numItems) * 100);
        percentageVisited = numPercentage + " %";

        circularProgressBar.setProgress(numPercentage, true);
        textViewPercent.setText(percentageVisited);
    }

    /**
     * Carousel adapter that reads listPoisMapLoaded by position. Each card shows the title,
     * category, image, rating, distance and category icon.
     */
    private class POIMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_details_map_poi, parent, false);

            return new ViewHolderItem(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolderItem myHolder = (ViewHolderItem) holder;

            myHolder.textViewNamePoi.setText(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getTitle());
            myHolder.categoriaPoi.setText(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getCategory());

            Glide.with(ctx)
                    .load(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getImage())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .error(R.drawable.default_image)
                    .into(myHolder.imageViewImagePoi);

            // The rating views hide when total_ratings is "0"; otherwise avg_rating is parsed as a
            // float for the bar.
            if(Integer.parseInt(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getTotalRatings())==0){
                myHolder.ratingBarPoi.setVisibility(View.GONE);
                myHolder.textViewRatingsPoi.setVisibility(View.GONE);
            }else{
                myHolder.ratingBarPoi.setVisibility(View.VISIBLE);
                myHolder.textViewRatingsPoi.setVisibility(View.VISIBLE);
                myHolder.ratingBarPoi.setRating(Float.parseFloat(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getRating()));
                myHolder.textViewRatingsPoi.setText(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getTotalRatings());
            }

            // Distance appears only when a position is known. Below 1000 m it shows whole metres;
            // otherwise it shows kilometres rounded to the nearest whole number, so 1499 m reads
            // as 1 and 2600 m as 3.
            if(locationComponent != null && locationComponent.getLastKnownLocation()!=null){
                myHolder.texViewConcat.setVisibility(View.VISIBLE);
                myHolder.textViewDistancePoi.setVisibility(View.VISIBLE);

                if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getDistance() < 1000){
                    myHolder.textViewDistancePoi.setText(ctx.getString(R.string.distance_to_m,  String.valueOf((Math.round(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getDistance())))));
                }
                else{
                    myHolder.textViewDistancePoi.setText(ctx.getString(R.string.distance_to_km,  String.valueOf((Math.round(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getDistance()/1000)))));
                }
            }else{
                myHolder.texViewConcat.setVisibility(View.GONE);
                myHolder.textViewDistancePoi.setVisibility(View.GONE);
            }

            // The icon is resolved by drawable name, for example "ic_map_park_visited".
            myHolder.imageViewIconPoiCategory.setImageDrawable(Tools.getDrawableByName(ctx, listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getNameIconMap()));

            // animation identifyPoi
            if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).isAnimated()){
                animateIdentifyPoi(myHolder);
                listPoisMapLoaded.get(holder.getBindingAdapterPosition()).setAnimated(false);
            }

            // Debounced card tap. Visited types open the details. Locked and saved types first
            // mark the POI visited locally when it is in range and not yet visited, tell the
            // server if the user is signed in, and then open the details with the visited flag.
            // The intent uses selectedFeaturePoi's title and id, and other type values do nothing.
            myHolder.layoutPoi.setOnClickListener(v -> {

                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                if(!listPoisMapLoaded.isEmpty()){
                    Intent intent;
                    boolean visited ;
                    boolean isNearby;
                    switch (listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getType()){
                        case "visited":
                        case "visited_saved":
                            intent= new Intent(ctx, PoiDetailsActivity.class);
                            intent.putExtra("namePoi", selectedFeaturePoi.getStringProperty("title"));
                            intent.putExtra("idPoi", selectedFeaturePoi.getStringProperty("id"));
                            activityResultUpdatePoi.launch(intent);
                            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi"}, "open", selectedFeaturePoi.getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);
                            break;
                        case "locked":
                        case "saved":
                            visited = false;
                            isNearby = false;
                            if(getCoordinatesSelectedPOI(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getFeature())!=0 && getCoordinatesSelectedPOI(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getFeature()) < Constants.DISTANCE_VISITABLE){
                                isNearby = true;
                            }

                            if(isNearby && !selectedFeaturePoi.getStringProperty("visited").equals("1")){
                                // FEATURE COLLECTION LOADED
                                if(featureCollection.features()!=null){
                                    for(Feature featureCollectionPoi : featureCollection.features()){
                                        if(featureCollectionPoi.getStringProperty("id").equals(selectedFeaturePoi.getStringProperty("id"))){

                                            // FEATURE COLLECTION LOADED
                                            if(featureCollectionPoi.properties()!=null){
                                                // "saved" becomes "visited_saved", and any other
                                                // type becomes "visited".
                                                if(featureCollectionPoi.getStringProperty("type").equals("saved")){
                                                    featureCollectionPoi.properties().addProperty("type", "visited_saved");
                                                }
                                                else{
                                                    featureCollectionPoi.properties().addProperty("type", "visited");
                                                }
                                                featureCollectionPoi.properties().addProperty("visited", "1");
                                            }
                                            idLastPoiVisited = featureCollectionPoi.getStringProperty("id");
                                            source.setGeoJson(featureCollection);
                                            break;
                                        }
                                    }
                                }

                                // POIMAP LOADED
                                SharedPreferences sharedPreferences = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                                int idUser = sharedPreferences.getInt("idUser", 0);
                                // The local map change happens for guests too, but only a
                                // signed-in user is reported to the server and gets visited set to
                                // true.
                                if(idUser!= 0){
                                    setPoiVisited(selectedFeaturePoi.getStringProperty("id"));
                                    visited = true;
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map"}, "select_action", selectedFeaturePoi.getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);
                                }
                            }
                            intent= new Intent(ctx, PoiDetailsActivity.class);
                            intent.putExtra("namePoi", selectedFeaturePoi.getStringProperty("title"));
                            intent.putExtra("idPoi", selectedFeaturePoi.getStringProperty("id"));
                            intent.putExtra("visited", visited);
                            activityResultUpdatePoi.launch(intent);
                            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi"}, "open", selectedFeaturePoi.getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);
                            break;
                    }
                }
            });
        }

        private void animateIdentifyPoi(ViewHolderItem holder){
            // The information panel fades out over 200 ms and is set GONE at the end.
            ValueAnimator fadeOutInformation = new ValueAnimator();
            fadeOutInformation.setObjectValues(1f, 0f);
            fadeOutInformation.setDuration(200);
            fadeOutInformation.addUpdateListener(valueAnimator -> {
                holder.layoutInformation.setAlpha((Float) valueAnimator.getAnimatedValue());
            });
            fadeOutInformation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    holder.layoutInformation.setVisibility(View.GONE);
                }
            });

            // The identify overlay fades in over 250 ms. It becomes visible and its confetti
            // starts when this fade starts.
            ValueAnimator animatorFadeInIdentify = new ValueAnimator();
            animatorFadeInIdentify.setObjectValues(0f, 1f);
            animatorFadeInIdentify.setDuration(250);
            animatorFadeInIdentify.addUpdateListener(valueAnimator -> {
                holder.layoutIdentify.setAlpha((Float) valueAnimator.getAnimatedValue());
            });
            animatorFadeInIdentify.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    holder.layoutIdentify.setVisibility(View.VISIBLE);
                    holder.confettiLottie.playAnimation();
                }
            });

            // The overlay scales from 0.5 to 1.1 in 150 ms, and then from 1.1 back to 1 in 100 ms.
            ValueAnimator initialSizeIdentify = new ValueAnimator();
            initialSizeIdentify.setObjectValues(0.5f, 1.1f);
            initialSizeIdentify.setDuration(150);
            initialSizeIdentify.addUpdateListener(valueAnimator -> {
                holder.layoutIdentify.setScaleX((Float) valueAnimator.getAnimatedValue());
                holder.layoutIdentify.setScaleY((Float) valueAnimator.getAnimatedValue());
            });
            initialSizeIdentify.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    holder.layoutIdentify.setVisibility(View.VISIBLE);
                }
            });

            ValueAnimator sizeAgainIdentify = new ValueAnimator();
            sizeAgainIdentify.setObjectValues(1.1f, 1f);
            sizeAgainIdentify.setDuration(100);
            sizeAgainIdentify.addUpdateListener(valueAnimator -> {
                holder.layoutIdentify.setScaleX((Float) valueAnimator.getAnimatedValue());
                holder.layoutIdentify.setScaleY((Float) valueAnimator.getAnimatedValue());
            });

            // After a 1500 ms delay, the overlay fades out over 200 ms, is hidden, and its
            // confetti stops.
            ValueAnimator fadeOutIdentify = new ValueAnimator();
            fadeOutIdentify.setObjectValues(1f, 0f);
            fadeOutIdentify.setStartDelay(1500);
            fadeOutIdentify.setDuration(200);
            fadeOutIdentify.addUpdateListener(valueAnimator -> {
                holder.layoutIdentify.setAlpha((Float) valueAnimator.getAnimatedValue());
            });
            fadeOutIdentify.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    holder.layoutIdentify.setVisibility(View.GONE);
                    holder.confettiLottie.cancelAnimation();
                }
            });

            // The information panel becomes visible again and fades back in over 100 ms.
            ValueAnimator fadeInInformation = new ValueAnimator();
            fadeInInformation.setObjectValues(0f, 1f);
            fadeInInformation.setDuration(100);
            fadeInInformation.addUpdateListener(valueAnimator -> {
                holder.layoutInformation.setAlpha((Float) valueAnimator.getAnimatedValue());
            });
            fadeInInformation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    holder.layoutInformation.setVisibility(View.VISIBLE);
                }
            });

            AnimatorSet sizeIdentify = new AnimatorSet();
            sizeIdentify.playSequentially(initialSizeIdentify, sizeAgainIdentify);
            AnimatorSet animatorSetIdentify = new AnimatorSet();
            animatorSetIdentify.playTogether(animatorFadeInIdentify, sizeIdentify);
            AnimatorSet animatorSetIdentifyFade = new AnimatorSet();
            animatorSetIdentify.playSequentially(fadeOutIdentify, fadeInInformation);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(fadeOutInformation, animatorSetIdentify, animatorSetIdentifyFade);
            animatorSet.start();
        }

        @Override
        public int getItemCount() {
            // The count follows the current list, so replacing the field and notifying the adapter
            // is enough.
            return listPoisMapLoaded.size();
        }

        /**
         * Looks up each card's views once per inflated item, so binds do not search the layout
         * again.
         */
        public class ViewHolderItem extends RecyclerView.ViewHolder {
            private final TextView textViewNamePoi ;
            private final TextView categoriaPoi ;
            private final ImageView imageViewImagePoi ;
            private final RatingBar ratingBarPoi ;
            private final TextView textViewRatingsPoi ;
            private final TextView texViewConcat;
            private final TextView textViewDistancePoi;
            private final CircularImageView imageViewIconPoiCategory;
            private final LinearLayout layoutPoi;
            private final ConstraintLayout layoutIdentify;
            private final ConstraintLayout layoutInformation;
            private final LottieAnimationView confettiLottie;

            public ViewHolderItem(@NonNull View itemView) {
                super(itemView);

                layoutPoi = itemView.findViewById(R.id.layoutPoi);
                textViewNamePoi = itemView.findViewById(R.id.namePoi);
                categoriaPoi = itemView.findViewById(R.id.categoriaPoi);
                imageViewImagePoi = itemView.findViewById(R.id.imagePoi);
                ratingBarPoi = itemView.findViewById(R.id.ratingBarValoracionTotal);
                textViewRatingsPoi = itemView.findViewById(R.id.totalValoracion);
                texViewConcat = itemView.findViewById(R.id.texViewConcat);
                textViewDistancePoi = itemView.findViewById(R.id.textViewDistancePoi);
                imageViewIconPoiCategory = itemView.findViewById(R.id.imageViewIconPoiCategory);
                layoutIdentify = itemView.findViewById(R.id.layoutIdentify);
                layoutInformation = itemView.findViewById(R.id.layoutInformation);
                confettiLottie = itemView.findViewById(R.id.confettiLottie);
            }
        }
    }

    /***
     * GET ROUTES
     */
    private void getRouteGeoJson() {
        // Posts the route id. On rc 100 it stores the feature collection, the first and last
        // coordinates, and the optional path and community, then loads the style. rc 101 and 500
        // show error toasts, and a network error shows the server-error toast.
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("idRoute", idRoute);

            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.poimap.example/v19/routes/getRouteGeoJson.php", jsonBody,
                    response -> {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(response.data));

                            switch (jsonObject.getInt("rc")) {
                                case 100:
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    geojson = data.getJSONObject("featureCollection");

                                    JSONArray jsonArray = geojson.getJSONArray("features");
                                    // An empty features array makes getJSONObject(0) throw; the
                                    // catch below prints the exception, and the style is not
                                    // loaded.
                                    numPoisRoute= jsonArray.length();

                                    // coordenadas del primer poi
                                    JSONObject jsonObjectPoiOne = jsonArray.getJSONObject(0);
                                    JSONObject jsonObjectPoiOneGeometry = jsonObjectPoiOne.getJSONObject("geometry");
                                    JSONArray jsonArrayPoiOne = jsonObjectPoiOneGeometry.getJSONArray("coordinates");
                                    // GeoJSON order is [lng, lat], so [2.17, 41.38] becomes
                                    // LatLng(41.38, 2.17).
                                    locationOne = new LatLng(jsonArrayPoiOne.getDouble(1), jsonArrayPoiOne.getDouble(0));

                                    // coordenadas del ultimo poi
                                    JSONObject jsonObjectPoiTwo = jsonArray.getJSONObject(jsonArray.length()-1);
                                    JSONObject jsonObjectGeometryPoiTwo = jsonObjectPoiTwo.getJSONObject("geometry");
                                    JSONArray jsonArrayPoiTwo = jsonObjectGeometryPoiTwo.getJSONArray("coordinates");
                                    locationTwo = new LatLng(jsonArrayPoiTwo.getDouble(1), jsonArrayPoiTwo.getDouble(0));

                                    // path
                                    if(data.has("polyline")) {
                                        String polyline = data.getString("polyline");
                                        // The encoded polyline is decoded at precision 5, meaning
                                        // five decimal places per coordinate.
                                        featurePath = Feature.fromGeometry(LineString.fromPolyline(polyline, 5));
                                    }

                                    // community
                                    String nameIconCommunity = null;
                                    String imageCommunity = null;

                                    if(data.has("community")){
                                        // Only the first community feature supplies the title
                                        // (decoded from URL encoding), the icon name and the
                                        // image. The whole object becomes
                                        // featureCollectionCommunity.
                                        JSONObject jsonObjectCommunity = data.getJSONObject("community");
                                        JSONArray jsonArrayCommunity = jsonObjectCommunity.getJSONArray("features");
                                        JSONObject jsonObjectcommunity = new JSONObject(jsonArrayCommunity.get(0).toString());
                                        JSONObject jsonObjectCommunityProperties = jsonObjectcommunity.getJSONObject("properties");
                                        nameCommunity = URLDecoder.decode(jsonObjectCommunityProperties.getString("title"),"UTF-8");
                                        nameIconCommunity = jsonObjectCommunityProperties.getString("name_icon_map");
                                        imageCommunity = jsonObjectCommunityProperties.getString("image");
                                        featureCollectionCommunity= FeatureCollection.fromJson(String.valueOf(jsonObjectCommunity));
                                    }

                                    // Called last, so loadMapStyle sees every field set above.
                                    loadMapStyle(nameIconCommunity, imageCommunity);
                                    break;
                                case 101:
                                    Toast.makeText(ctx, getString(R.string.error_loading_route_map), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            // Added to the app's shared request queue; the callbacks above run when it completes.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /***
     * POI VISITED API
     */
    private void setPoiVisited(String idPoi){

        // Reports one POI as visited. On rc 100 the matching carousel item is updated and
        // animated. rc 118 does the same and also opens the reward screen from the response data.
        // rc 101 and 500 show toasts.
        try {

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("idPoi", idPoi);

            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.poimap.example/v19/places/setPoiVisited.php", jsonBody,
                    response -> {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(response.data));

                            switch (jsonObject.getInt("rc")) {
                                case 100:

                                    for(int i= 0; i<listPoisMapLoaded.size();i++){
                                        if(listPoisMapLoaded.get(i).getId().equals(idPoi)){
                                            if(listPoisMapLoaded.get(i).getFeature().properties()!= null){
                                                // "locked_saved" becomes "visited_saved", and any
                                                // other type becomes "visited".
                                                listPoisMapLoaded.get(i).getFeature().properties().addProperty("visited", "1");
                                                if(listPoisMapLoaded.get(i).getFeature().getStringProperty("type").equals("locked_saved")){
                                                    listPoisMapLoaded.get(i).getFeature().properties().addProperty("type", "visited_saved");
                                                }
                                                else{
                                                    listPoisMapLoaded.get(i).getFeature().properties().addProperty("type", "visited");
                                                }
                                            }

                                            // The icon name uses the type up to its first "-". For
                                            // example, type "visited" with name_icon_map "park"
                                            // gives "ic_map_park_visited".
                                            String[] typePoi = listPoisMapLoaded.get(i).getFeature().getStringProperty("type").split("-");
                                            String nameIcon = "ic_map_" + listPoisMapLoaded.get(i).getFeature().getStringProperty("name_icon_map");
                                            listPoisMapLoaded.get(i).setNameIconMap(nameIcon + "_" + typePoi[0]);

                                            // animated makes the next bind play the identify
                                            // effect, and notifyItemChanged triggers that bind.
                                            listPoisMapLoaded.get(i).setAnimated(true);
                                            if(recyclerViewPoisMap.getAdapter() != null){
                                                recyclerViewPoisMap.getAdapter().notifyItemChanged(i, listPoisMapLoaded.get(i));
                                            }
                                        }
                                    }

                                    break;
                                case 101:
                                    Toast.makeText(ctx, ctx.getString(R.string.error_ko), Toast.LENGTH_SHORT).show();
                                    break;
                                case 118:
                                    for(int i= 0; i<listPoisMapLoaded.size();i++){
                                        if(listPoisMapLoaded.get(i).getId().equals(idPoi)){
                                            if(listPoisMapLoaded.get(i).getFeature().properties()!= null){
                                                listPoisMapLoaded.get(i).getFeature().properties().addProperty("visited", "1");
                                                if(listPoisMapLoaded.get(i).getFeature().getStringProperty("type").equals("locked_saved")){
                                                    listPoisMapLoaded.get(i).getFeature().properties().addProperty("type", "visited_saved");
                                                }
                                                else{
                                                    listPoisMapLoaded.get(i).getFeature().properties().addProperty("type", "visited");
                                                }
                                            }

                                            String[] typePoi = listPoisMapLoaded.get(i).getFeature().getStringProperty("type").split("-");
                                            String nameIcon = "ic_map_" + listPoisMapLoaded.get(i).getFeature().getStringProperty("name_icon_map");
                                            listPoisMapLoaded.get(i).setNameIconMap(nameIcon + "_" + typePoi[0]);

                                            listPoisMapLoaded.get(i).setAnimated(true);
                                            if(recyclerViewPoisMap.getAdapter() != null){
                                                recyclerViewPoisMap.getAdapter().notifyItemChanged(i, listPoisMapLoaded.get(i));
                                            }
                                        }
                                    }

                                    // Reward data from the response. sameRoute is set when the
                                    // reward belongs to the route shown on this screen.
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    String idRouteReward = data.getString("routeId");
                                    String nameRoute = URLDecoder.decode(data.getString("routeName"), "UTF-8");
                                    String ownerName = URLDecoder.decode(data.getString("ownerName"), "UTF-8");
                                    String rewardIcon = data.getString("icon");
                                    String rewardName= URLDecoder.decode(data.getString("rewardName"), "UTF-8");
                                    Intent intentRewardWon = new Intent(ctx, RewardWonActivity.class);

                                    Log.d("idRoute", idRoute);
                                    Log.d("idRouteReward", idRouteReward);

                                    if(idRoute.equals(idRouteReward)){
                                        intentRewardWon.putExtra("sameRoute", true);
                                    }

                                    intentRewardWon.putExtra("idRoute", idRoute);
                                    intentRewardWon.putExtra("routeName", nameRoute);
                                    intentRewardWon.putExtra("ownerName", ownerName);
                                    intentRewardWon.putExtra("icon", rewardIcon);
                                    intentRewardWon.putExtra("rewardName", rewardName);
                                    startActivity(intentRewardWon);
                                    break;

                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // Once the response is handled, the visit button state is checked
                            // again.
                            checkIfHasPointsNearbyToIdentify();
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setSavedRoute() {
        try {
            // Toggles saved before the request and sends the new value. On rc 100, a route that is
            // now saved and at 100 percent also claims the promotion reward, and then the card is
            // redrawn. rc 500 or a network error flips the flag back: false becomes true, the
            // server fails, and it returns to false.
            saved = saved == false;

            if(saved){
                if(routePromoted){
                    // Only saves are logged, not unsaves.
                    Tools.logFirebaseEvent(ctx, new String[]{"type"},new String[]{"save route promoted"}, "select_action");
                }else{
                    Tools.logFirebaseEvent(ctx, new String[]{"type"},new String[]{"save route"}, "select_action");
                }
            }

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("idRoute", idRoute);
            jsonBody.put("saved", saved);

            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.poimap.example/v19/routes/setRouteSaved.php", jsonBody,
                    response -> {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(response.data));

                            switch (jsonObject.getInt("rc")) {
                                case 100:
                                    if(saved){
                                        Toast.makeText(ctx, ctx.getResources().getString(R.string.alert_route_saved), Toast.LENGTH_SHORT).show();
                                        String percentage = percentageVisited.substring(0, percentageVisited.length() - 2);
                                        int numPercentage = Integer.parseInt(percentage);
                                        if(numPercentage == 100){
                                            assignRoutePromoted();
                                        }
                                    }
                                    updateRoutePromotions();
                                    break;
                                case 500:
                                    saved = !saved;
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        saved = !saved;
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    });

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * assing code promotion route
     * */

    private void assignRoutePromoted(){
        // Requests the promotion reward for this route. On rc 100 it opens the reward screen with
        // the promotion data from the intent extras and sameRoute set to true.
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("idRoute", idRoute);

            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.poimap.example/v19/promotions/asignRoutePromotedReward.php", jsonBody,
                    response -> {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(response.data));

                            switch (jsonObject.getInt("rc")) {
                                case 100:
                                    Intent intentRewardWon = new Intent(ctx, RewardWonActivity.class);
                                    intentRewardWon.putExtra("idRoute", idRoute);
                                    intentRewardWon.putExtra("routeName", nameRoute);
                                    intentRewardWon.putExtra("ownerName", usernameOwner);
                                    intentRewardWon.putExtra("icon", imagePromotion);
                                    intentRewardWon.putExtra("rewardName", rewardName);
                                    intentRewardWon.putExtra("sameRoute", true);
                                    startActivity(intentRewardWon);
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"},new String[]{"assign code promotion route"}, "select_action", idRoute, Constants.ANALYTICS_TYPE_ROUTE);
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * LIFECICLE ACTIVITY
     * */

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this activity's request code counts, and only when the first result, fine location,
        // was granted. Fine location is checked again before the component starts.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED){
                initLocationComponent();
            }
            else{
                Toast.makeText(this, R.string.permissions_ubication, Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Returns the ids of features whose visited property is "1" as the activity result. When
        // no features are loaded, no result is set.
        if(featureCollection!= null){
            ArrayList<String> listPoisVisited = new ArrayList<>();

            if(featureCollection.features()!= null){
                for(Feature feature : featureCollection.features()){
                    if(feature.getStringProperty("visited").equals("1")){
                        listPoisVisited.add(feature.getStringProperty("id"));
                    }
                }
            }
            Intent returnIntent = new Intent();
            returnIntent.putExtra("listPoisVisited",listPoisVisited);
            setResult(RESULT_OK, returnIntent);
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the last known position again when the activity resumes, for example after the
        // details screen, provided the engine exists and both permissions are still granted.
        if (locationEngine != null &&
                ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationEngine.getLastLocation(callback);
        }
        mapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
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
        // Stops updates using the same callback instance that initLocationEngine registered,
        // before the map view is destroyed.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        mapView.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed, so it returns the visited list as well.
        onBackPressed();
        return true;
    }
}
