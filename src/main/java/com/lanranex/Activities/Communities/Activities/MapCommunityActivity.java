/*
 * Shows one community's points of interest, routes, activities, restaurants and community marker
 * on a Mapbox map, lets the user select and open them, and marks nearby points as visited. Control
 * runs onCreate → getMapAsync → onMapReady → getCommunityMap, whose POST response feeds
 * loadMapStyle, which builds the GeoJSON sources, symbol layers, click listeners and scale
 * animators. selectItem, the animators and deselectAll share the selection through
 * selectedFeature, idSourceSelected and symbolLayerSelected. The feature collections are changed
 * in place and pushed back to their sources. A separate location engine's callback moves the user
 * puck and the animated ring around the user.
 */
package com.lanranex.Activities.Communities.Activities;

import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.match;
import static com.mapbox.mapboxsdk.style.expressions.Expression.not;
import static com.mapbox.mapboxsdk.style.expressions.Expression.switchCase;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconPadding;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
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
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.lanranex.Activities.General.RewardWonActivity;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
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
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.turf.TurfMeasurement;
import com.mapbox.turf.TurfMeta;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate calls back into onMapReady; every
 * map object is created from that point on and is null before it.
 */
public class MapCommunityActivity extends AppCompatActivity implements OnMapReadyCallback {

    public MapView mapView;
    /**
     * Set to this in onCreate and used as the Context by helpers, dialogs, Glide loads and the
     * static location callback.
     */
    public Context ctx;
    /**
     * Assigned in onMapReady; the code that needs a style runs inside the setStyle callback in
     * loadMapStyle, after this is set.
     */
    public MapboxMap mapbox;
    private FloatingActionButton compass, floatingLocation, floatingVisitPoi, floatingNavigation;
    private LinearLayout layoutProgressBar, layoutPoi, layoutLikelySellOut, layoutRecommendation, layoutPriceWithoutDiscount;
    private ConstraintLayout layoutParent;

    /**
     * style holds the style URI built in onCreate; idSourceSelected names the layer of the current
     * selection ('id pois', 'id routes', 'id activities', 'id restaurants', 'id community') and
     * drives the switch statements; the bounds strings are filled from the backend response in
     * getCommunityMap.
     */
    private String style, idSourceSelected, nameCommunity, boundsSouthWestLat, boundsSouthWestLng, boundsNorthEastLat, boundsNorthEastLng, boundsZoom;
    private LottieAnimationView progressLottie, confettiLottie;
    /**
     * Community coordinates from the intent extras; both stay 0 without extras, which makes
     * zoomToCommunity skip the camera move, and they are also the point the community bubble
     * measures distance to.
     */
    private double latitude, longitude;
    private int idCommunity;

    // Layers
    private SymbolLayer layerPois, layerRoutes, layerRestaurants, layerActivities, layerCommunity, layerStartFinishRoute, symbolLayerSelected;
    private LineLayer routePath;
    private FillLayer circleLocation;

    // Layouts
    private ConstraintLayout layoutInformation, layoutIdentify, layoutRestaurant, layoutRoute, layoutActivity;

    // Location
    private LocationEngine locationEngine;
    private LocationComponent locationComponent;
    /**
     * zoomInit lets zoomToCommunity move the camera once; firstLoad makes createRing play the
     * growing ring for the first fix; isAnimCircle is true while a ring move runs, so the location
     * callback does not start a second one on top of it.
     */
    private boolean zoomInit = true, firstLoad = true, isAnimCircle;
    /**
     * Created once with the activity; the same instance is registered on the location engine and
     * later removed from it, so removeLocationUpdates in initLocationEngine and onDestroy matches
     * the earlier request.
     */
    private final CommunityMapLocationCallback callback = new CommunityMapLocationCallback(this);
    /**
     * Previous fix, stored by the location callback after each ring update; createRing animates
     * the ring from this point to the newest fix.
     */
    private Location antLocation;

    // Variables poi/routes layout
    private TextView textViewDistancePoi, texViewConcat, categoriaPoi, textViewNamePoi, textViewRatingsPoi;
    private ImageView imageViewImagePoi, imageViewRestaurant, imageViewActivity;
    private RatingBar ratingBarPoi, ratingBarRating;

    // Variables activity layout
    private TextView textViewNameActivity, textViewTotalRatings, textViewPrice, textViewLocation, textViewRecommended, textViewPriceOld, textViewFrom, textViewMoney;

    // Variables restaurant layout
    private TextView textViewNameRestaurant, textViewDistanceRestaurant, textViewLocationRestaurant;

    // Variables route layout
    private TextView textViewNameRoute, textViewUsername, textViewDistanceRoute, textViewNumItemsRoute;
    private ImageView imageViewImageRoute, imageViewUser;
    private RatingBar ratingBarRoute;


    /**
     * Per-layer select and deselect scale animators built by initAnimationsSelectDeselect; they
     * are assigned in the same style callback that registers the map click listener, so they exist
     * before any tap is handled.
     */
    private ValueAnimator animatorSelectPoi, animatorSelectRoute, animatorSelectActivity, animatorSelectRestaurant, animatorSelectCommunity, animatorDeselectPoi, animatorDeselectRoute, animatorDeselectActivity, animatorDeselectRestaurant, animatorDeselectCommunity;
    /**
     * One AnimatorSet per layer from initSwitchItems, reused every time the selection moves into
     * that layer: shrink the previous icon, move the selected flags, then grow the new icon.
     */
    private AnimatorSet animatorSwitchPois, animatorSwitchRoutes, animatorSwitchActivities, animatorSwitchRestaurants, animatorSwitchCommunity;

    // Features y features collections
    private Feature selectedFeature;
    /**
     * Parsed once in loadMapStyle and kept; selection and visit code changes their feature
     * properties in place and re-sends the whole collection with setGeoJson, so these collections
     * hold the 'selected', 'symbol_sort_key', 'visited' and 'type' values that the layers render.
     */
    private FeatureCollection featureCollectionRoutes, featureCollectionActivities, featureCollectionRestaurants, featureCollectionPois, featureCollectionCommunity;
    /**
     * sourceCircle holds the ring around the user; sourceRoutesRouting and sourceStartFinishRoute
     * hold the selected route's line and its start/finish markers and are reset by hideAllLayouts
     * on every tap.
     */
    private GeoJsonSource sourceRoutes, sourceActivities, sourceRestaurants, sourcePois, sourceCommunity, sourceCircle, sourceRoutesRouting, sourceStartFinishRoute;

    /**
     * Minimum gap in milliseconds between two accepted taps on an info panel; it is compared with
     * mLastClickTime using SystemClock.elapsedRealtime, which is not affected by wall clock
     * changes.
     */
    private final Integer delayClick = 1000;
    private long mLastClickTime = 0;
    private CircularImageView imageViewIconPoiCategory;

    // Generate bounds route
    private LatLngBounds bounds;


    /**
     * Wires up the views and starts the asynchronous map setup; no sources or layers are created
     * here, only after onMapReady and the backend response.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_community);

        ctx = this;

        Mapbox.getInstance(this, getString(R.string.mapbox_access_token_V2));
        style = "mapbox://styles/" + getResources().getString(R.string.mapbox_user) + "/" + getResources().getString(R.string.mapbox_style_id);

        Bundle extras = getIntent().getExtras();
        // Without extras latitude, longitude and idCommunity keep their default 0, so the backend
        // is asked for community 0 and zoomToCommunity does nothing.
        if (extras != null) {
            latitude = extras.getDouble("latitude");
            longitude = extras.getDouble("longitude");
            idCommunity = extras.getInt("idCommunity");
        }

        mapView = findViewById(R.id.mapView);

        // Configurar toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle = findViewById(R.id.main_toolbar_title);
        // The toolbar shows the back icon; its home button reaches onOptionsItemSelected, which
        // finishes the activity.
        Tools.createToolbar(ctx, this, toolbar, mTitle, getString(R.string.map_community), R.drawable.ic_back, false, true, false);

        layoutParent = findViewById(R.id.layoutParent);
        // Enabling CHANGING transitions animates the parent layout when a panel's visibility
        // changes and when setInfoLayout moves the floating buttons above a panel with a
        // ConstraintSet.
        layoutParent.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        compass = findViewById(R.id.compass);
        floatingLocation = findViewById(R.id.myLocationButton);
        floatingVisitPoi = findViewById(R.id.visitButton);
        layoutProgressBar = findViewById(R.id.layoutProgressBar);
        floatingNavigation = findViewById(R.id.navigationButton);

        // Show progress bar
        layoutProgressBar.setVisibility(View.VISIBLE);
        // The overlay made visible just above stays up with its animation until the style callback
        // in loadMapStyle calls hideProgressBar; if the backend call fails or returns another
        // code, it is never hidden.
        progressLottie = findViewById(R.id.progressLottie);
        progressLottie.playAnimation();

        // Variables poi layout
        layoutPoi = findViewById(R.id.layoutPoi);
        textViewNamePoi = findViewById(R.id.namePoi);
        categoriaPoi = findViewById(R.id.categoriaPoi);
        imageViewImagePoi = findViewById(R.id.imagePoi);
        ratingBarPoi = findViewById(R.id.ratingBarValoracionTotal);
        textViewRatingsPoi = findViewById(R.id.totalValoracion);
        texViewConcat = findViewById(R.id.texViewConcat);
        textViewDistancePoi = findViewById(R.id.textViewDistancePoi);
        imageViewIconPoiCategory = findViewById(R.id.imageViewIconPoiCategory);

        layoutInformation = findViewById(R.id.layoutInformation);
        layoutIdentify = findViewById(R.id.layoutIdentify);
        confettiLottie = findViewById(R.id.confettiLottie);

        layoutRoute = findViewById(R.id.layoutRoute);
        textViewNameRoute = findViewById(R.id.nameRoute);
        imageViewImageRoute = findViewById(R.id.imageRoute);
        textViewDistanceRoute = findViewById(R.id.distanceRoute);
        textViewNumItemsRoute = findViewById(R.id.numItemsRoute);
        textViewUsername = findViewById(R.id.textViewUsername);
        imageViewUser = findViewById(R.id.imageViewUser);
        ratingBarRoute = findViewById(R.id.ratingBarRoute);

        layoutActivity = findViewById(R.id.layoutActivity);
        imageViewActivity = findViewById(R.id.imageViewActivity);
        textViewNameActivity = findViewById(R.id.textViewNameActivity);
        ratingBarRating = findViewById(R.id.ratingBarRating);
        textViewTotalRatings = findViewById(R.id.textViewTotalRatings);
        textViewLocation = findViewById(R.id.textViewLocation);
        textViewPrice = findViewById(R.id.textViewPrice);

        layoutLikelySellOut = findViewById(R.id.layoutLikelySellOut);
        layoutRecommendation = findViewById(R.id.layoutRecommendation);
        textViewRecommended = findViewById(R.id.textViewRecommended);
        layoutPriceWithoutDiscount = findViewById(R.id.layoutPriceWithoutDiscount);
        textViewPriceOld = findViewById(R.id.textViewPriceOld);
        textViewFrom = findViewById(R.id.textViewFrom);
        textViewMoney = findViewById(R.id.textViewMoney);

        layoutRestaurant = findViewById(R.id.layoutRestaurant);
        imageViewRestaurant = findViewById(R.id.imageViewRestaurant);
        textViewNameRestaurant = findViewById(R.id.textViewNameRestaurant);
        textViewDistanceRestaurant = findViewById(R.id.textViewDistanceRestaurant);
        textViewLocationRestaurant = findViewById(R.id.textViewLocationRestaurant);

        // MapView needs onCreate forwarded before getMapAsync; the lifecycle overrides at the end
        // of the class forward the other events.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

    }

    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        // Stores the map and starts the backend request; the style and every layer are built only
        // when the response with rc 100 arrives.
        mapbox = mapboxMap;
        getCommunityMap();
        // The built-in compass is disabled in loadMapStyle, so this custom button follows the
        // camera: while it moves with a non-zero bearing the button is shown and rotated by that
        // bearing (45 degrees turns it by 45), and the idle listener hides it once the bearing is
        // back at exactly 0.
        mapbox.addOnCameraMoveListener(() -> {

            if (mapbox.getCameraPosition().bearing != 0) {
                compass.show();
                compass.setRotation((float) mapbox.getCameraPosition().bearing);
            }
        });
        mapbox.addOnCameraIdleListener(() -> {

            if (mapbox.getCameraPosition().bearing == 0) {
                compass.hide();
            }
        });
    }

    /**
     * Runs once per successful getCommunityMap response. The setStyle callback registers images,
     * creates sources and layers, listeners and animators in that order. Layers are added bottom
     * to top: route line, restaurants, POIs, activities, routes, start/finish markers, community,
     * community bubble, user ring, so later ones draw above earlier ones.
     */
    private void loadMapStyle(JSONObject jsonObjectPois, JSONObject jsonObjectRoutes, JSONObject jsonObjectActivities, JSONObject jsonObjectRestaurants, JSONObject jsonObjectCommunity, String nameIconCommunity, String imageCommunity) {

        mapbox.setStyle(new Style.Builder().fromUri(style), style -> {

            // Starts the permission and GPS chain here, because initLocationComponent needs the
            // loaded style for its activation options.
            enableLocationComponent();

            UiSettings uiSettings = mapbox.getUiSettings();
            uiSettings.setCompassEnabled(false);
            // Tapping the compass animates bearing and tilt back to 0 over 200 ms; once the camera
            // is idle at bearing 0 the idle listener hides the button.
            compass.setOnClickListener(view -> {
                compass.setRotation(0);
                CameraPosition position = new CameraPosition.Builder()
                        .bearing(0) // Rotate the camera
                        .tilt(0) // Set the camera tilt
                        .build(); // Creates a CameraPosition from the builder
                mapbox.animateCamera(CameraUpdateFactory
                        .newCameraPosition(position), 200);

                mapbox.getUiSettings().setAllGesturesEnabled(true);
            });

            // Importar imágenes del mapa
            Tools.importImagesMaps(ctx, style);
            // Checks the style for an image named nameIconCommunity and composes one only when
            // none is registered, so it runs after the bulk import.
            createImageCommunity(nameIconCommunity, imageCommunity);

            //*** Add features ***
            featureCollectionPois = FeatureCollection.fromJson(String.valueOf(jsonObjectPois));
            // String.valueOf turns each JSONObject back into JSON text for the GeoJSON parser;
            // each object must be a FeatureCollection from the backend response.
            featureCollectionRoutes = FeatureCollection.fromJson(String.valueOf(jsonObjectRoutes));
            featureCollectionActivities = FeatureCollection.fromJson(String.valueOf(jsonObjectActivities));
            featureCollectionRestaurants = FeatureCollection.fromJson(String.valueOf(jsonObjectRestaurants));
            featureCollectionCommunity = FeatureCollection.fromJson(String.valueOf(jsonObjectCommunity));

            // These source ids are the names the layers below refer to; the layer ids such as 'id
            // pois' are what the click handler queries and what idSourceSelected holds.
            sourcePois = new GeoJsonSource("source pois", featureCollectionPois);
            sourceRoutes = new GeoJsonSource("source routes", featureCollectionRoutes);
            sourceActivities = new GeoJsonSource("source activities", featureCollectionActivities);
            sourceRestaurants = new GeoJsonSource("source restaurants", featureCollectionRestaurants);
            sourceCommunity = new GeoJsonSource("source community", featureCollectionCommunity);
            // Sources created without data start empty: createRing fills the ring, and
            // setInfoLayout fills the route line and start/finish markers when a route is
            // selected.
            sourceCircle = new GeoJsonSource("CIRCLE_SOURCE_ID");
            sourceRoutesRouting = new GeoJsonSource("source path route community");
            sourceStartFinishRoute = new GeoJsonSource("source sf route community");

            // Sources must be in the style before any layer that references their ids is added.
            style.addSource(sourcePois);
            style.addSource(sourceRoutes);
            style.addSource(sourceActivities);
            style.addSource(sourceRestaurants);
            style.addSource(sourceCommunity);
            style.addSource(sourceCircle);
            style.addSource(sourceRoutesRouting);
            style.addSource(sourceStartFinishRoute);

            //** Ruta-path//
            routePath = new LineLayer("id path route", "source path route community");
            // Line for the selected route's decoded polyline; it is added first, so every icon
            // layer draws above it.
            routePath.withProperties(lineCap(Property.LINE_CAP_ROUND), lineJoin(Property.LINE_JOIN_ROUND), lineOpacity(1f),
                    lineWidth(2f), PropertyFactory.lineColor(ContextCompat.getColor(ctx, R.color.colorPrimary)), lineGapWidth(0f));
            style.addLayer(routePath);

            //** Restaurantes **//
            layerRestaurants = new SymbolLayer("id restaurants", "source restaurants");
            // The icon name comes straight from the feature's name_icon_map property;
            // symbolSortKey reads symbol_sort_key, which setSelectedFeature sets to 1 for the
            // selected feature and 0 for the others so the selected icon draws on top, and overlap
            // is allowed so collision does not hide icons.
            layerRestaurants.withProperties(
                    PropertyFactory.iconImage("{name_icon_map}"),
                    iconPadding(0f),
                    symbolZOrder(Property.SYMBOL_Z_ORDER_AUTO),
                    symbolSortKey(get("symbol_sort_key")),
                    iconAllowOverlap(true)
            );
            style.addLayer(layerRestaurants);

            //** POI's **//
            layerPois = new SymbolLayer("id pois", "source pois");
            // POI icons join two properties: a feature with name_icon_map 'castle' and type
            // 'locked_saved' uses the image 'castle_locked_saved'; after setPoiVisited rewrites
            // type to 'visited_saved', the next setGeoJson switches it to 'castle_visited_saved'.
            layerPois.withProperties(
                    PropertyFactory.iconImage("{name_icon_map}_{type}"),
                    symbolZOrder(Property.SYMBOL_Z_ORDER_AUTO),
                    symbolSortKey(get("symbol_sort_key")),
                    iconAllowOverlap(true)
            );
            style.addLayer(layerPois);

            //** Actividades **//
            layerActivities = new SymbolLayer("id activities", "source activities");
            layerActivities.withProperties(
                    PropertyFactory.iconImage("{name_icon_map}"),
                    iconPadding(0f),
                    symbolZOrder(Property.SYMBOL_Z_ORDER_AUTO),
                    symbolSortKey(get("symbol_sort_key")),
                    iconAllowOverlap(true)
            );
            style.addLayer(layerActivities);

            //** Rutas **//
            layerRoutes = new SymbolLayer("id routes", "source routes");
            // Route icons append the community_name property to name_icon_map, so the image must
            // be registered under the joined name.
            layerRoutes.withProperties(
                    PropertyFactory.iconImage("{name_icon_map}{community_name}"),
                    iconPadding(0f),
                    symbolZOrder(Property.SYMBOL_Z_ORDER_AUTO),
                    symbolSortKey(get("symbol_sort_key")),
                    iconAllowOverlap(true)
            );
            // A zero-length icon-opacity transition, so a route icon appears or disappears at once
            // when the filter below changes.
            layerRoutes.setIconOpacityTransition(new TransitionOptions(0, 0, false));
            // The selected route leaves this layer once setSelectedFeature sets its 'selected'
            // property to true; it is then shown by its line and start/finish markers instead.
            layerRoutes.setFilter(not(get("selected")));
            style.addLayer(layerRoutes);

            //** Start Finish **//
            layerStartFinishRoute = new SymbolLayer("id sf route", "source sf route community");
            // Start/finish markers come from the featureCollectionSF property of the selected
            // route; their image name joins name_icon_map, '_', type and community_name.
            layerStartFinishRoute.withProperties(
                    PropertyFactory.iconImage("{name_icon_map}_{type}{community_name}"),
                    iconPadding(0f),
                    symbolZOrder(Property.SYMBOL_Z_ORDER_AUTO),
                    symbolSortKey(get("symbol_sort_key")),
                    iconAllowOverlap(true)
            );
            style.addLayer(layerStartFinishRoute);

            //** Comunidad **//
            layerCommunity = new SymbolLayer("id community", "source community");
            // The sort key here is reversed by match: 0.0 maps to 1, 1.0 maps to 0 and any other
            // value to 0, so an unselected community feature (key 0) sorts above a selected one
            // (key 1), the opposite of the other layers.
            layerCommunity.withProperties(
                    PropertyFactory.iconImage("{name_icon_map}"),
                    symbolZOrder(Property.SYMBOL_Z_ORDER_AUTO),
                    symbolSortKey(match(get("symbol_sort_key"), literal(0.0), literal(1), literal(1.0), literal(0), literal(0))),
                    iconAllowOverlap(true)
            );
            style.addLayer(layerCommunity);

            // A second layer on the community source draws the 'dialogCommunity' bubble image that
            // setInfoLayout registers, anchored at its bottom and lifted 30 pixels above the
            // marker.
            SymbolLayer symbolLayerCommunity = new SymbolLayer("id info windows community", "source community");
            /* Add the bubble image to map */
            symbolLayerCommunity.withProperties(
                    PropertyFactory.iconImage("dialogCommunity"),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                    PropertyFactory.iconOffset(new Float[]{0f, -30f})
            );
            // Because of this filter the bubble appears only after setSelectedFeature marks the
            // community feature selected, and disappears when setDeselectFeatures resets it.
            symbolLayerCommunity.withFilter(get("selected"));
            style.addLayer(symbolLayerCommunity);

            // Fill layer for sourceCircle; the polygons put there have a hole, so only the band
            // between the two radii is painted in the translucent primary color.
            circleLocation = new FillLayer("ID_CIRCLE", "CIRCLE_SOURCE_ID");
            circleLocation.withProperties(
                    PropertyFactory.fillColor(ContextCompat.getColor(ctx, R.color.colorPrimary_transparent))
            );
            style.addLayer(circleLocation);

            //get listeners map
            listenerMap();
            hideProgressBar();
            // The camera moves to the community only after the style is loaded; the four-second
            // animation runs once because zoomToCommunity clears zoomInit.
            zoomToCommunity();

            // Each layer gets its own select/deselect pair and its own switch set bound to that
            // layer; the id string decides which collection the deselect end listener resets.
            ValueAnimator[] animatorSelectDeselect = initAnimationsSelectDeselect(layerPois, "id pois");
            animatorSelectPoi = animatorSelectDeselect[0];
            animatorDeselectPoi = animatorSelectDeselect[1];
            animatorSwitchPois = initSwitchItems(layerPois, "id pois");

            animatorSelectDeselect = initAnimationsSelectDeselect(layerRoutes, "id routes");
            animatorSelectRoute = animatorSelectDeselect[0];
            animatorDeselectRoute = animatorSelectDeselect[1];
            animatorSwitchRoutes = initSwitchItems(layerRoutes, "id routes");

            animatorSelectDeselect = initAnimationsSelectDeselect(layerActivities, "id activities");
            animatorSelectActivity = animatorSelectDeselect[0];
            animatorDeselectActivity = animatorSelectDeselect[1];
            animatorSwitchActivities = initSwitchItems(layerActivities, "id activities");

            animatorSelectDeselect = initAnimationsSelectDeselect(layerRestaurants, "id restaurants");
            animatorSelectRestaurant = animatorSelectDeselect[0];
            animatorDeselectRestaurant = animatorSelectDeselect[1];
            animatorSwitchRestaurants = initSwitchItems(layerRestaurants, "id restaurants");

            animatorSelectDeselect = initAnimationsSelectDeselect(layerCommunity, "id community");
            animatorSelectCommunity = animatorSelectDeselect[0];
            animatorDeselectCommunity = animatorSelectDeselect[1];
            animatorSwitchCommunity = initSwitchItems(layerCommunity, "id community");



        });

    }

    private void listenerMap() {

        // Hit-test order sets priority when icons overlap: community, then routes, activities,
        // POIs and restaurants; only the first feature of the first non-empty list is used. A hit
        // consumes the click; an empty tap hides the navigation button and panels, clears the
        // selection and returns false.
        mapbox.addOnMapClickListener(point -> {

            // Taps that arrive before a style is set are ignored, since the layers and animators
            // don't exist yet.
            if (mapbox.getStyle() == null) {
                return false;
            }
            // queryRenderedFeatures works in screen pixels, so the tapped LatLng is projected
            // first and each layer is then queried by its layer id.
            final PointF pixel = mapbox.getProjection().toScreenLocation(point);

            List<Feature> poiFeatures = mapbox.queryRenderedFeatures(pixel, "id pois");
            List<Feature> routeFeatures = mapbox.queryRenderedFeatures(pixel, "id routes");
            List<Feature> activityFeatures = mapbox.queryRenderedFeatures(pixel, "id activities");
            List<Feature> restaurantFeatures = mapbox.queryRenderedFeatures(pixel, "id restaurants");
            List<Feature> communityFeatures = mapbox.queryRenderedFeatures(pixel, "id community");

            if (!communityFeatures.isEmpty()) {
                // hideAllLayouts runs before selectItem so the previous panel and any route line
                // are cleared before setInfoLayout shows the new panel.
                hideAllLayouts("id community");
                selectItem(communityFeatures.get(0), animatorSelectCommunity, animatorSwitchCommunity, featureCollectionCommunity, sourceCommunity, "id community", layerCommunity);
                return true;
            } else if (!routeFeatures.isEmpty()) {
                hideAllLayouts("id routes");
                selectItem(routeFeatures.get(0), animatorSelectRoute, animatorSwitchRoutes, featureCollectionRoutes, sourceRoutes, "id routes", layerRoutes);
                return true;
            } else if (!activityFeatures.isEmpty()) {
                hideAllLayouts("id activities");
                selectItem(activityFeatures.get(0), animatorSelectActivity, animatorSwitchActivities, featureCollectionActivities, sourceActivities, "id activities", layerActivities);
                return true;
            } else if (!poiFeatures.isEmpty()) {
                hideAllLayouts("id pois");
                selectItem(poiFeatures.get(0), animatorSelectPoi, animatorSwitchPois, featureCollectionPois, sourcePois, "id pois", layerPois);
                return true;
            } else if (!restaurantFeatures.isEmpty()) {
                hideAllLayouts("id restaurants");
                selectItem(restaurantFeatures.get(0), animatorSelectRestaurant, animatorSwitchRestaurants, featureCollectionRestaurants, sourceRestaurants, "id restaurants", layerRestaurants);
                return true;
            } else {
                floatingNavigation.hide();
                hideAllLayouts("");
                deselectAll();
            }

            return false;
        });

        // Three cases: with no location component yet, the permission and GPS chain restarts; with
        // GPS on and a known fix, the camera switches to tracking; anything else goes through
        // checkGPSProviderEnable, which either asks to turn GPS on or re-initialises the
        // component.
        floatingLocation.setOnClickListener(view -> {
            // Check location component
            if (locationComponent != null) {

                if (((LocationManager) ctx.getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER) && locationComponent.getLastKnownLocation() != null) {

                    // In GPS_PROVIDER enabled
                    if (locationComponent.getCameraMode() == CameraMode.NONE) {

                        // Tracking starts only from CameraMode.NONE; the tint marks the button as
                        // active, and the transition takes 2000 ms and ends at zoom 16.
                        floatingLocation.setColorFilter(ContextCompat.getColor(ctx, R.color.colorPrimary));
                        locationComponent.setCameraMode(CameraMode.TRACKING, 2000L, 16.0, null, null, null);

                    }
                } else {
                    checkGPSProviderEnable();
                }
            } else {
                enableLocationComponent();
            }
        });

        // Users without a stored id are treated as guests and sent to InitialActivity; signed-in
        // users can mark the selected POI only when it is within range and still unvisited.
        floatingVisitPoi.setOnClickListener(view -> {

            // Check if exist user logged
            SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
            // getInt falls back to 0 when no user id was saved, so a fresh install counts as a
            // guest.
            int idUser = prefs.getInt("idUser", 0);

            if (idUser == 0) {
                // Guest user
                Intent intent = new Intent(ctx, InitialActivity.class);
                intent.putExtra("title", getString(R.string.initial_title_identify_poi_click));
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest identify poi"}, "select_action");

            } else {

                // Check distance to poiSelected
                if (getCoordinatesSelectedPOI(selectedFeature) != 0 && getCoordinatesSelectedPOI(selectedFeature) < Constants.DISTANCE_VISITABLE) {

                    // 'visited' is a string property where '0' means not yet visited;
                    // setPoiVisited sets it to '1' once the backend accepts the visit, so a second
                    // tap shows the already-visited toast.
                    if (selectedFeature.getStringProperty("visited") != null && selectedFeature.getStringProperty("visited").equals("0")) {

                        // Set poi visited
                        setPoiVisited();

                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"visit button poi community map"}, "open", selectedFeature.getStringProperty("id"), Constants.ANALYTICS_TYPE_POI);
                    } else {
                        Toast.makeText(ctx, getString(R.string.map_visit_poi_visited), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(ctx, getString(R.string.map_visit_poi_distance), Toast.LENGTH_LONG).show();
                }

            }

        });

        // Shows a dialog built from the navigation_under_development strings and logs an analytics
        // event for the kind of the current selection.
        floatingNavigation.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.AppCompatAlertDialogStyle));
            builder.setTitle(getString(R.string.navigation_under_development_title))
                    .setMessage(getString(R.string.navigation_under_development_description))
                    .setPositiveButton(getString(R.string.ok), (dialog, id) -> {
                        // Cerrar el dialog
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            // Firebase
            String itemID = selectedFeature.getStringProperty("id");

            // idSourceSelected picks the analytics type; a value outside the five cases logs no
            // event.
            switch(idSourceSelected) {
                case "id activities":
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"navigation under development activity"}, "select_action", itemID, Constants.ANALYTICS_TYPE_ACTIVITY);
                    break;
                case "id restaurants":
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"navigation under development restaurant"}, "select_action", itemID, Constants.ANALYTICS_TYPE_RESTAURANTS);
                    break;
                case "id pois":
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"navigation under development poi"}, "select_action", itemID, Constants.ANALYTICS_TYPE_POI);
                    break;
                case "id routes":
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"navigation under development route"}, "select_action", itemID, Constants.ANALYTICS_TYPE_ROUTE);
                    break;
                case "id community":
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"navigation under development community"}, "select_action", itemID, Constants.ANALYTICS_TYPE_COMMUNITY);
                    break;
            }

        });

    }

    /**
     * Three outcomes: with nothing selected, the feature is flagged in its collection and the
     * select animator grows it; with another feature selected, the switch set shrinks the old
     * icon, moves the flags and grows the new one; tapping the selected feature again opens it
     * through openItem. In each case selectedFeature ends as the tapped feature.
     */
    @SuppressLint("StringFormatMatches")
    private void selectItem(Feature feature, ValueAnimator valueAnimatorSelect, AnimatorSet animatorSet, FeatureCollection featureCollection, GeoJsonSource source, String idSource, SymbolLayer symbolLayer) {

        String itemID = feature.getStringProperty("id");

        // Sets 'selected' on the queried feature object; the map sources change only through
        // setSelectedFeature or the switch animator, which find features in the collections by id.
        if (feature.properties() != null) {
            feature.properties().addProperty("selected", true);
        }

        if (selectedFeature != null) {

            String selectedPoiID = selectedFeature.getStringProperty("id");
            // The comparison uses the 'id' property only, so features with the same id in two
            // layers count as the same item.
            if (!selectedPoiID.equals(itemID)) {

                // The switch set runs asynchronously; its middle step reads selectedFeature, which
                // is already the tapped feature by then because the assignment below runs as soon
                // as start returns.
                animatorSet.start();

                setInfoLayout(feature, idSource);

            } else {
                // Navigate here
                openItem(idSource, feature);
            }
        } else {

            // First selection: flags this id in its own collection (all other features get
            // selected false and sort key 0) and pushes the collection before the grow animation
            // reads 'selected'.
            setSelectedFeature(itemID, featureCollection, source);

            valueAnimatorSelect.start();

            setInfoLayout(feature, idSource);

        }

        selectedFeature = feature;

        // Only POIs have the identify button, so its icon and pulse are refreshed only for them.
        if (Objects.equals(idSource, "id pois")){
            checkStateButtonIdentify();

        }

        // Set only on a first selection; after a switch the initSwitchItems end listener updates
        // idSourceSelected and symbolLayerSelected when its shrink step finishes, and deselectAll
        // clears both.
        if (idSourceSelected == null) {
            idSourceSelected = idSource;
        }

        if (symbolLayerSelected == null) {
            symbolLayerSelected = symbolLayer;
        }

    }

    /**
     * Clears the shared selection state first, then shrinks every layer; each deselect animator
     * resets its own collection's flags when it ends, 200 ms later.
     */
    private void deselectAll() {

        selectedFeature = null;
        idSourceSelected = null;
        symbolLayerSelected = null;

        // All five run, even for layers with nothing selected; there the expression finds no
        // selected icon, so sizes stay at 1.0 and the end listener rewrites flags that are already
        // false.
        animatorDeselectPoi.start();
        animatorDeselectRoute.start();
        animatorDeselectActivity.start();
        animatorDeselectRestaurant.start();
        animatorDeselectCommunity.start();

    }

    /**
     * Empties the route line and start/finish sources, then hides the panels of other kinds and,
     * for every kind but POIs, the visit button. Each target becomes GONE when the POI panel is
     * visible and otherwise copies the POI panel's visibility; the non-POI cases hide the POI
     * panel first, so later lines read GONE. The panel for idSource is left for setInfoLayout, and
     * an empty id hides all four.
     */
    private void hideAllLayouts(String idSource) {

        // Remove routing ruta if exists
        sourceRoutesRouting.setGeoJson(FeatureCollection.fromJson(""));
        sourceStartFinishRoute.setGeoJson(FeatureCollection.fromJson(""));

        switch (idSource) {
            case "id pois":

                layoutRoute.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutActivity.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutRestaurant.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                break;

            case "id routes":

                floatingVisitPoi.hide();
                layoutPoi.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutActivity.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutRestaurant.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                break;

            case "id activities":

                floatingVisitPoi.hide();
                layoutPoi.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutRoute.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutRestaurant.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                break;

            case "id restaurants":

                floatingVisitPoi.hide();
                layoutPoi.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutRoute.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutActivity.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                break;

            case "id community":

                floatingVisitPoi.hide();
                layoutPoi.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutRoute.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutActivity.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutRestaurant.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                break;

            default:
                floatingVisitPoi.hide();

                layoutPoi.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutRoute.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutActivity.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                layoutRestaurant.setVisibility(layoutPoi.getVisibility() == View.VISIBLE ? View.GONE : layoutPoi.getVisibility());
                break;
        }
    }

    /**
     * Fills and shows the panel for the selected kind, moves the location and map-switch buttons
     * above it with a ConstraintSet, installs a debounced tap handler that opens the item, and
     * logs a selection event. Parsing errors are caught per case and only printed, so a panel can
     * stay partly filled.
     */
    @SuppressLint("SetTextI18n")
    private void setInfoLayout(Feature feature, String idSource) {

        // The navigation button appears for every kind; an empty map tap hides it again.
        floatingNavigation.show();

        switch (idSource) {
            case "id pois":

                try {

                    // The drawable name mirrors the map icon with an 'ic_map_' prefix:
                    // name_icon_map 'castle' and type 'visited' give ic_map_castle_visited;
                    // getIdentifier returns 0 when no such drawable exists.
                    String nameIconCategory = "ic_map_" + feature.getStringProperty("name_icon_map") + "_" + feature.getStringProperty("type");
                    int resID = getResources().getIdentifier(nameIconCategory, "drawable", ctx.getPackageName());

                    // Variables
                    String id = feature.getStringProperty("id");
                    // Titles arrive URL-encoded; UTF-8 decoding turns '+' into a space and %XX
                    // sequences into characters, so 'Old+Town%20Hall' becomes 'Old Town Hall'.
                    String title = URLDecoder.decode(feature.getStringProperty("title"), "UTF-8");
                    String image = feature.getStringProperty("image");
                    String category = feature.getStringProperty("poi_category");
                    // avg_rating is stored as a string and must parse as a float, for example
                    // '4.5'.
                    float rating = Float.parseFloat(feature.getStringProperty("avg_rating"));
                    String totalRating = feature.getStringProperty("total_ratings");

                    // Coordinates
                    double lngPoi = 0, latPoi = 0;
                    if (feature.geometry() != null) {

                        // GeoJSON Point coordinates are ordered [longitude, latitude], so index 0
                        // is the longitude and index 1 the latitude.
                        JSONObject jsonObject = new JSONObject(feature.geometry().toJson());
                        JSONArray jsonArray = jsonObject.getJSONArray("coordinates");

                        lngPoi = Double.parseDouble(jsonArray.get(0).toString());
                        latPoi = Double.parseDouble(jsonArray.get(1).toString());
                    }
                    // Meters from the last known fix, or 0 without one; the distance text below is
                    // shown only when a fix exists.
                    double distance = calculateDistanceOfPoints(latPoi, lngPoi);

                    // The visit button is shown for every POI; checkStateButtonIdentify decides
                    // whether it looks active.
                    floatingVisitPoi.show();

                    // Set constraints the relative layout
                    ConstraintSet constraintSet = new ConstraintSet();
                    // Re-anchors the bottoms of the location and map-switch buttons to the top of
                    // the POI panel so they sit above it; each kind anchors them to its own panel.
                    constraintSet.clone(layoutParent);
                    constraintSet.connect(R.id.myLocationButton, ConstraintSet.BOTTOM, R.id.layoutPoi, ConstraintSet.TOP);
                    constraintSet.connect(R.id.buttonSwitchMap, ConstraintSet.BOTTOM, R.id.layoutPoi, ConstraintSet.TOP);
                    constraintSet.applyTo(layoutParent);

                    layoutPoi.setVisibility(View.VISIBLE);

                    textViewNamePoi.setText(title);

                    Glide.with(ctx).load(image).transition(DrawableTransitionOptions.withCrossFade())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(imageViewImagePoi);

                    categoriaPoi.setText(category);
                    ratingBarPoi.setRating(rating);
                    textViewRatingsPoi.setText(totalRating);

                    if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {
                        // Under 1000 m the rounded meters are shown (742.6 gives '743'); otherwise
                        // whole kilometers from Math.round(distance / 1000), so 2340 m shows '2'
                        // and 2600 m shows '3'.
                        if (distance < 1000.0) {
                            textViewDistancePoi.setText(ctx.getString(R.string.distance_to_m, String.valueOf(Math.round(distance))));
                        } else {
                            textViewDistancePoi.setText(ctx.getString(R.string.distance_to_km, String.valueOf(Math.round(distance / 1000))));
                        }
                        texViewConcat.setVisibility(View.VISIBLE);
                        textViewDistancePoi.setVisibility(View.VISIBLE);
                    } else {
                        texViewConcat.setVisibility(View.GONE);
                        textViewDistancePoi.setVisibility(View.GONE);
                    }

                    imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, resID));

                    // Taps within delayClick of the last accepted one are dropped: after a tap at
                    // 5000 ms, one at 5600 ms returns early and one at 6100 ms opens the detail
                    // screen. The same check as the identify button runs first, so opening a
                    // nearby unvisited POI also marks it visited and passes visited=true.
                    layoutPoi.setOnClickListener(v -> {

                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                            return;
                        }

                        mLastClickTime = SystemClock.elapsedRealtime();

                        Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                        intent.putExtra("idPoi", id);
                        intent.putExtra("namePoi", title);

                        // Visita el poi
                        if (getCoordinatesSelectedPOI(selectedFeature) != 0 && getCoordinatesSelectedPOI(selectedFeature) < Constants.DISTANCE_VISITABLE && selectedFeature.getStringProperty("visited") != null && selectedFeature.getStringProperty("visited").equals("0")) {

                            intent.putExtra("visited", true);

                            // Set poi visited
                            setPoiVisited();

                            // Firebase
                            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"visit poi community map"}, "open", id, Constants.ANALYTICS_TYPE_POI);
                        }

                        startActivity(intent);

                        // Firebase
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi community"}, "open", id, Constants.ANALYTICS_TYPE_POI);

                    });

                    // Firebase
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select poi community map"}, "select_action", id, Constants.ANALYTICS_TYPE_POI);

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

            case "id routes":

                try {
                    // Variables
                    String id = feature.getStringProperty("id");
                    String name = URLDecoder.decode(feature.getStringProperty("title"), "UTF-8");
                    String image = feature.getStringProperty("image");
                    String username = feature.getStringProperty("owner_username");
                    String userImage = feature.getStringProperty("owner_profile_pic");
                    String numItems = feature.getStringProperty("num_items");
                    String distance = feature.getStringProperty("distance");
                    float rating = Float.parseFloat(feature.getStringProperty("avg_rating"));

                    // Coordinates polyline encode
                    Feature featurePolyline = Feature.fromGeometry(LineString.fromPolyline(feature.getStringProperty("polyline"), 5));
                    // The route geometry arrives as an encoded polyline with precision 5 (five
                    // decimal places); it is decoded into a LineString and becomes the only data
                    // of the route line source.
                    sourceRoutesRouting.setGeoJson(featurePolyline);

                    // Start finish route marker
                    try {
                        // featureCollectionSF is a nested GeoJSON FeatureCollection of
                        // start/finish points; the Gson JsonObject is turned into text and parsed
                        // to give the markers for the start/finish layer.
                        JsonObject jsonObjectSF = feature.properties().getAsJsonObject("featureCollectionSF");
                        JSONObject jsonObject = new JSONObject(jsonObjectSF.toString());
                        sourceStartFinishRoute.setGeoJson(FeatureCollection.fromJson(String.valueOf(jsonObject)));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Set constraints the relative layout
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(layoutParent);
                    constraintSet.connect(R.id.myLocationButton, ConstraintSet.BOTTOM, R.id.layoutRoute, ConstraintSet.TOP);
                    constraintSet.connect(R.id.buttonSwitchMap, ConstraintSet.BOTTOM, R.id.layoutRoute, ConstraintSet.TOP);
                    constraintSet.applyTo(layoutParent);

                    layoutRoute.setVisibility(View.VISIBLE);

                    textViewNameRoute.setText(name);
                    Glide.with(ctx).load(image).transition(DrawableTransitionOptions.withCrossFade())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(imageViewImageRoute);
                    textViewUsername.setText(username);
                    Glide.with(ctx).load(userImage).transition(DrawableTransitionOptions.withCrossFade())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(imageViewUser);
                    // distance and num_items are inserted into the formatted strings as received;
                    // no unit conversion happens for routes.
                    textViewDistanceRoute.setText(ctx.getString(R.string.layout_route_distance, distance));
                    textViewNumItemsRoute.setText(ctx.getString(R.string.layout_route_num_pois, numItems));

                    // A rating of 0 hides the bar instead of showing empty stars.
                    if (rating > 0) {
                        ratingBarRoute.setRating(rating);
                        ratingBarRoute.setVisibility(View.VISIBLE);
                    } else {
                        ratingBarRoute.setVisibility(View.GONE);
                    }

                    // Opens the route screen as someone else's route (myRoute false) with the id,
                    // decoded name and image URL; taps are debounced the same way as on the POI
                    // panel.
                    layoutRoute.setOnClickListener(v -> {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                            return;
                        }

                        mLastClickTime = SystemClock.elapsedRealtime();

                        // Abrir la ruta desde map community
                        Intent intent = new Intent(ctx, RouteActivity.class);
                        intent.putExtra("myRoute", false);
                        intent.putExtra("idRoute", id);
                        intent.putExtra("nameRoute", name);
                        intent.putExtra("imageRoute", image);
                        startActivity(intent);

                        // Firebase
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route community"}, "open", id, Constants.ANALYTICS_TYPE_ROUTE);
                    });

                    // Firebase
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select route community map"}, "select_action", id, Constants.ANALYTICS_TYPE_ROUTE);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

            case "id activities":

                try {

                    // Variables
                    String id = feature.getStringProperty("id");
                    String title = URLDecoder.decode(feature.getStringProperty("name"), "UTF-8");
                    String image = feature.getStringProperty("image");
                    // getProperty returns null for a missing key and a JSON null element for an
                    // explicit null; String.valueOf prints 'null' for both, so both become an
                    // empty location.
                    String location = !String.valueOf(feature.getProperty("location")).equals("null") ? feature.getStringProperty("location") : "";

                    // Activities carry numeric rating and price properties, converted here with
                    // intValue and floatValue, while POIs carry ratings as strings.
                    int totalRatings = feature.getNumberProperty("total_reviews").intValue();
                    float rating = feature.getNumberProperty("average_rating").floatValue();
                    String price = String.valueOf(feature.getNumberProperty("price"));

                    // URL
                    String productURL = feature.getStringProperty("product_url");

                    // Set constraints the relative layout
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(layoutParent);
                    constraintSet.connect(R.id.myLocationButton, ConstraintSet.BOTTOM, R.id.layoutActivity, ConstraintSet.TOP);
                    constraintSet.connect(R.id.buttonSwitchMap, ConstraintSet.BOTTOM, R.id.layoutActivity, ConstraintSet.TOP);
                    constraintSet.applyTo(layoutParent);

                    layoutActivity.setVisibility(View.VISIBLE);

                    textViewNameActivity.setText(title);

                    Glide.with(ctx).load(image).transition(DrawableTransitionOptions.withCrossFade())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(imageViewActivity);

                    textViewLocation.setText(location);

                    if (totalRatings > 0) {
                        ratingBarRating.setRating(rating);
                        textViewTotalRatings.setText(ctx.getString(R.string.parenthesis, Tools.formatDotNumber(String.valueOf(totalRatings))));
                        ratingBarRating.setVisibility(View.VISIBLE);
                        textViewTotalRatings.setVisibility(View.VISIBLE);

                    } else {
                        ratingBarRating.setVisibility(View.GONE);
                        textViewTotalRatings.setVisibility(View.GONE);
                    }

                    // Remove decimals
                    String[] split = price.split("\\.");
                    // Drops a trailing '.0': a price of 25.0 prints as '25.0', splits into '25'
                    // and '0' and shows '25'; 25.5 keeps '25.5', and a value printed without a dot
                    // stays as it is.
                    if (split.length > 1 && split[1].equals("0")) {
                        textViewPrice.setText(split[0]);
                    } else {
                        textViewPrice.setText(price);
                    }

                    layoutActivity.setOnClickListener(v -> {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                            return;
                        }

                        mLastClickTime = SystemClock.elapsedRealtime();

                        // Open external navigator
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(productURL));
                        // ACTION_VIEW on the product URL lets the system choose a browser or app;
                        // NEW_TASK opens it in its own task, and setPackage(null) leaves the
                        // handler choice open.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setPackage(null);
                        startActivity(intent);

                        // Firebase
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"activity community"}, "open", id, Constants.ANALYTICS_TYPE_ACTIVITY);

                    });

                    // Firebase
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select activity community map"}, "select_action", id, Constants.ANALYTICS_TYPE_ACTIVITY);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

            case "id restaurants":

                try {
                    // Variables
                    String id = feature.getStringProperty("id");
                    String title = URLDecoder.decode(feature.getStringProperty("name"), "UTF-8");
                    String image = feature.getStringProperty("image");
                    // Restaurants carry their link in 'url', where activities use 'product_url'.
                    String url = feature.getStringProperty("url");
                    String location = !String.valueOf(feature.getProperty("location")).equals("null") ? feature.getStringProperty("location") : "";

                    // Coordinates
                    double lng = 0, lat = 0;
                    if (feature.geometry() != null) {

                        JSONObject jsonObject = new JSONObject(feature.geometry().toJson());
                        JSONArray jsonArray = jsonObject.getJSONArray("coordinates");

                        lng = Double.parseDouble(jsonArray.get(0).toString());
                        lat = Double.parseDouble(jsonArray.get(1).toString());
                    }

                    double distance = calculateDistanceOfPoints(lat, lng);

                    // Set constraints the relative layout
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(layoutParent);
                    constraintSet.connect(R.id.myLocationButton, ConstraintSet.BOTTOM, R.id.layoutRestaurant, ConstraintSet.TOP);
                    constraintSet.connect(R.id.buttonSwitchMap, ConstraintSet.BOTTOM, R.id.layoutRestaurant, ConstraintSet.TOP);
                    constraintSet.applyTo(layoutParent);

                    layoutRestaurant.setVisibility(View.VISIBLE);

                    textViewNameRestaurant.setText(title);
                    Glide.with(ctx).load(image).transition(DrawableTransitionOptions.withCrossFade())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(imageViewRestaurant);

                    textViewLocationRestaurant.setText(location);

                    if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {
                        if (distance < 1000.0) {
                            textViewDistanceRestaurant.setText(ctx.getString(R.string.distance_m, String.valueOf(Math.round(distance))));
                        } else {
                            textViewDistanceRestaurant.setText(ctx.getString(R.string.distance_km, String.valueOf(Math.round(distance / 1000))));
                        }
                        textViewDistanceRestaurant.setVisibility(View.VISIBLE);
                    } else {
                        textViewDistanceRestaurant.setVisibility(View.GONE);
                    }

                    layoutRestaurant.setOnClickListener(v -> {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                            return;
                        }

                        mLastClickTime = SystemClock.elapsedRealtime();

                        // Open external navigator
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setPackage(null);
                        // When no app can handle the URL the tap ends here and no open event is
                        // logged.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            return;
                        }

                        // Firebase
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"restaurant"}, "open", id, Constants.ANALYTICS_TYPE_RESTAURANTS);

                    });

                    // Firebase
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select restaurant community map"}, "select_action", id, Constants.ANALYTICS_TYPE_RESTAURANTS);

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

            case "id community":

                // The bubble is a layout inflated without a parent and filled with the community
                // name and the user's distance to the intent coordinates; it is then rendered into
                // a bitmap and registered as 'dialogCommunity', so each selection draws it with
                // the current distance.
                @SuppressLint("InflateParams") View viewMapDialog = LayoutInflater.from(ctx).inflate(R.layout.annotation_community_map, null);
                TextView title = viewMapDialog.findViewById(R.id.textAnnotation);
                TextView textViewDistance = viewMapDialog.findViewById(R.id.textDistance);

                double distance = calculateDistanceOfPoints(latitude, longitude);

                title.setText(nameCommunity);

                // Without a fix calculateDistanceOfPoints returns 0, so the bubble then reads as 0
                // meters.
                if (distance < 1000.0) {
                    textViewDistance.setText(ctx.getString(R.string.distance_to_m, String.valueOf(Math.round(distance))));
                } else {
                    textViewDistance.setText(ctx.getString(R.string.distance_to_km, String.valueOf(Math.round(distance / 1000))));
                }

                // Bitmap from view
                Bitmap icon = SymbolGenerator.generate(viewMapDialog);
                // Re-adding the image under the same name replaces the earlier bubble; the
                // filtered bubble layer picks it up for the selected community feature.
                mapbox.getStyle().addImage("dialogCommunity", icon);

                // Firebase

                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select community community map"}, "select_action", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);

                break;

        }

    }

    /**
     * Runs on a second tap on the feature that is already selected. POIs open the detail screen
     * with the same visit check as the panel tap, activities and restaurants open their URL
     * outside the app, and routes do nothing here; their panel opens them instead.
     */
    private void openItem(String idSource, Feature feature) {

        switch (idSource) {
            case "id pois":

                try {
                    // Variables
                    String id = feature.getStringProperty("id");
                    String title = URLDecoder.decode(feature.getStringProperty("title"), "UTF-8");

                    Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                    intent.putExtra("idPoi", id);
                    intent.putExtra("namePoi", title);

                    // Visita el poi
                    if (getCoordinatesSelectedPOI(selectedFeature) != 0 && getCoordinatesSelectedPOI(selectedFeature) < Constants.DISTANCE_VISITABLE && selectedFeature.getStringProperty("visited") != null && selectedFeature.getStringProperty("visited").equals("0")) {

                        intent.putExtra("visited", true);

                        // Set poi visited
                        setPoiVisited();

                        // Firebase
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"visit poi community map"}, "open", id, Constants.ANALYTICS_TYPE_POI);
                    }

                    startActivity(intent);

                    // Firebase
                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"map poi two clicks"}, "open", id, Constants.ANALYTICS_TYPE_POI);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;

            case "id routes":
                break;

            case "id activities": {

                String id = feature.getStringProperty("id");
                String productURL = feature.getStringProperty("product_url");

                // Open external navigator
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(productURL));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(null);
                startActivity(intent);

                // Firebase
                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"map activity two clicks"}, "open", id, Constants.ANALYTICS_TYPE_ACTIVITY);

                break;
            }

            case "id restaurants":

                String id = feature.getStringProperty("id");
                String url = feature.getStringProperty("url");

                // Open external navigator
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(null);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    return;
                }

                // Firebase
                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"map restaurant two clicks"}, "open", id, Constants.ANALYTICS_TYPE_RESTAURANTS);

                break;

        }

    }


    //-----------//
    // Functions //
    //-----------//
    private Feature createFeatureRing(Point point) {
        // Builds the ring shown around the user: an outer circle of OUTER_CIRCLE_KILOMETER_RADIUS
        // and an inner circle of fixed radius, both from Tools.getTurfPolygon around point; their
        // coordinates become the outer and inner rings of one polygon, so the fill layer paints
        // only the band between them.
        Polygon polygonExt = Tools.getTurfPolygon(Constants.OUTER_CIRCLE_KILOMETER_RADIUS, point);
        Polygon polygonBorder = Tools.getTurfPolygon(0.098000005f, point);

        // coordAll with excludeWrapCoord false keeps the closing coordinate, so each list is a
        // closed ring as Polygon.fromOuterInner expects.
        List<Point> pointExt = TurfMeta.coordAll(polygonExt, false);
        List<Point> pointBorder = TurfMeta.coordAll(polygonBorder, false);

        // Create a geogson polygon based on the original and buffer line.
        return Feature.fromGeometry(Polygon.fromOuterInner(
                LineString.fromLngLats(pointExt), LineString.fromLngLats(pointBorder)));

    }

    /**
     * Distance in meters from the last fix to the feature's point. Callers see three kinds of
     * result: 0 when there is a component but no fix, DISTANCE_VISITABLE + 1 when there is no
     * component or the geometry JSON fails, and the real distance otherwise; they accept only a
     * non-zero value below DISTANCE_VISITABLE.
     */
    private double getCoordinatesSelectedPOI(Feature feature) {

        try {
            if (locationComponent != null) {

                Double latPoi = null, lngPoi = null;
                JSONArray jsonArray = null;

                if (feature.geometry() != null) {

                    JSONObject jsonObject = new JSONObject(feature.geometry().toJson());
                    jsonArray = jsonObject.getJSONArray("coordinates");
                }

                if (jsonArray != null) {
                    lngPoi = Double.parseDouble(jsonArray.get(0).toString());
                    latPoi = Double.parseDouble(jsonArray.get(1).toString());
                }

                return calculateDistanceOfPoints(latPoi, lngPoi);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Constants.DISTANCE_VISITABLE + 1; // control para que dé false
    }

    /**
     * Uses Turf's distance, which defaults to kilometers, and multiplies by 1000 to get meters, so
     * 0.35 km becomes 350. Without a component or a last fix it returns 0, which callers read as
     * unknown.
     */
    private double calculateDistanceOfPoints(Double latPoi, Double lngPoi) {

        if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {

            double distance = TurfMeasurement.distance(Point.fromLngLat(lngPoi, latPoi),
                    Point.fromLngLat(locationComponent.getLastKnownLocation().getLongitude(), locationComponent.getLastKnownLocation().getLatitude()));

            return distance * 1000;

        } else {
            return 0;
        }
    }

    /**
     * The identify button gets the active icon and an endless size pulse only when the selected
     * POI is within DISTANCE_VISITABLE and still has visited '0'; otherwise it shows the disabled
     * icon with no animation. It is called after each POI selection and after a visit response.
     */
    private void checkStateButtonIdentify() {

        if (getCoordinatesSelectedPOI(selectedFeature) != 0 && getCoordinatesSelectedPOI(selectedFeature) < Constants.DISTANCE_VISITABLE && selectedFeature.getStringProperty("visited") != null && selectedFeature.getStringProperty("visited").equals("0")) {
            floatingVisitPoi.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_visit));
            floatingVisitPoi.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.size_big_small_infinite));
        } else {
            floatingVisitPoi.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_visit_disabled));
            floatingVisitPoi.clearAnimation();
        }

    }

    private void zoomToCommunity() {

        // Both coordinates must be non-zero, so missing extras, or a community exactly on the
        // equator or the prime meridian, skip the move; zoomInit limits it to one call, a 4000 ms
        // flight to zoom 15.
        if (latitude != 0 && longitude != 0 && zoomInit) {

            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude)) // Sets the new camera position
                    .zoom(15) // Sets the zoom
                    .build(); // Creates a CameraPosition from the builder

            mapbox.animateCamera(CameraUpdateFactory
                    .newCameraPosition(position), 4000);

            zoomInit = false;
        }
    }

    /**
     * Composes the community marker: Glide loads the remote image at the size of the restaurants
     * drawable, the drawable is drawn first and the remote image on top in a bitmap of that size,
     * and the result is added under the name the community layer's '{name_icon_map}' resolves to.
     * Nothing happens if the style already has that image.
     */
    private void createImageCommunity(String nameIconCommunity, String urlImage) {

        if (Objects.requireNonNull(mapbox.getStyle()).getImage(nameIconCommunity) == null) {

            // A one-element array so the anonymous target below can read the bitmap through an
            // effectively final variable.
            Bitmap[] bitmapPoi = {Tools.drawableToBitmap(ContextCompat.getDrawable(ctx, R.drawable.ic_map_restaurants))};


            // The drawable's width and height set both the Glide target size and the combined
            // bitmap, so the remote image is requested at the marker's size.
            final int width = bitmapPoi[0].getWidth();
            final int height = bitmapPoi[0].getHeight();

            Glide.with(ctx)
                    .asBitmap()
                    .load(urlImage)
                    .into(new CustomTarget<Bitmap>(width, height) {
                        // Glide delivers onResourceReady on the main thread, where the style may
                        // be edited; the image reaches the already built community layer when the
                        // download finishes.
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                            // ARGB_8888 keeps an alpha channel, so transparent areas of the marker
                            // stay see-through where the remote image does not cover them.
                            Bitmap bitmapCombined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmapCombined);

                            canvas.drawBitmap(bitmapPoi[0], 0f, 0f, null);
                            canvas.drawBitmap(resource, 0f, 0f, null);
                            mapbox.getStyle().addImage(nameIconCommunity, bitmapCombined);

                        }

                        // Nothing to release here: the loaded pixels have already been drawn into
                        // the combined bitmap.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }

    }

    /**
     * Flags every feature whose 'id' equals id with selected true and sort key 1 and every other
     * feature with false and 0, then re-sends the whole collection; several features sharing the
     * id would all be flagged.
     */
    private void setSelectedFeature(String id, FeatureCollection featureCollection, GeoJsonSource source) {

        // A null feature list leaves the collection unchanged, but it is still pushed to the
        // source.
        if (featureCollection.features() != null) {
            for (Feature fe : featureCollection.features()) {
                String idItem = fe.getStringProperty("id");

                if (idItem.equals(id)) {

                    if (fe.properties() != null) {
                        fe.properties().addProperty("selected", true);
                        fe.properties().addProperty("symbol_sort_key", 1);
                    }

                } else {

                    if (fe.properties() != null) {
                        fe.properties().addProperty("selected", false);
                        fe.properties().addProperty("symbol_sort_key", 0);

                    }
                }
            }
        }

        // Changes to the collection reach the map only through this setGeoJson call.
        source.setGeoJson(featureCollection);

    }

    /**
     * Called when a deselect or switch shrink ends: until then the flags must stay true so the
     * size expression keeps giving the shrinking icon the animated value instead of snapping it to
     * 1.0.
     */
    private void setDeselectFeatures(FeatureCollection featureCollection, GeoJsonSource source) {

        if (featureCollection != null && featureCollection.features() != null) {
            for (Feature fe : featureCollection.features()) {

                if (fe.properties() != null) {
                    fe.properties().addProperty("selected", false);
                    fe.properties().addProperty("symbol_sort_key", 0);

                }

            }
        }

        source.setGeoJson(featureCollection);
    }

    /**
     * AlphaAnimation changes only how the overlay is drawn, not its visibility, so the end
     * listener sets GONE after the 200 ms fade to keep it gone.
     */
    public void hideProgressBar() {

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(200);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layoutProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        layoutProgressBar.startAnimation(fadeOut);

    }

    /**
     * Keeps the ring at the user's position. The first fix grows the ring over 200 ms; later fixes
     * move a full-size ring from the previous fix to the current one over 2 s, and without a
     * previous fix the ring is drawn in place.
     */
    private void createRing(Point point) {

        // First check if it's the first location load , show circle
        if (firstLoad) {

            ValueAnimator outerCircleAnimator = new ValueAnimator();
            // The outer radius grows from 0.005 to OUTER_CIRCLE_KILOMETER_RADIUS, and the inner
            // radius stays MILE_DIFFERENCE_BETWEEN_CIRCLES smaller on every frame, so the band
            // keeps its width while it grows.
            outerCircleAnimator.setObjectValues(0.005f, Constants.OUTER_CIRCLE_KILOMETER_RADIUS);
            outerCircleAnimator.setDuration(200);
            outerCircleAnimator.addUpdateListener(animator -> {

                // getAnimatedValue is cast to Float because setObjectValues was given float
                // values; both circles are centred on the first fix.
                Polygon polygonExt = Tools.getTurfPolygon((Float) outerCircleAnimator.getAnimatedValue(), point);
                Polygon polygonBorder = Tools.getTurfPolygon((Float) outerCircleAnimator.getAnimatedValue() - Constants.MILE_DIFFERENCE_BETWEEN_CIRCLES, point);
                List<Point> polygonAreaExt = TurfMeta.coordAll(polygonExt, false);
                List<Point> polygonAreaBorder = TurfMeta.coordAll(polygonBorder, false);

                Feature featureExt = Feature.fromGeometry(Polygon.fromOuterInner(LineString.fromLngLats(polygonAreaExt), LineString.fromLngLats(polygonAreaBorder)));

                sourceCircle.setGeoJson(FeatureCollection.fromFeature(featureExt));

            });
            outerCircleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // firstLoad becomes false only when the growth ends, so fixes that arrive
                    // during those 200 ms also take this branch.
                    firstLoad = false;

                }
            });
            outerCircleAnimator.start();

        } else {
            ValueAnimator animator = null;
            // With no previous fix there is nothing to animate from, so the ring is drawn straight
            // at point.
            if (antLocation != null) {

                if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {
                    // Tools.PointEvaluator interpolates from the previous fix to the component's
                    // latest fix, which the callback has just set through forceLocationUpdate.
                    animator = ValueAnimator.ofObject((new Tools.PointEvaluator()),
                            Point.fromLngLat(antLocation.getLongitude(), antLocation.getLatitude()), Point.fromLngLat(locationComponent.getLastKnownLocation().getLongitude(), locationComponent.getLastKnownLocation().getLatitude()));
                }
                if (animator != null) {
                    animator.setDuration(2000);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // The location callback reads isAnimCircle and skips createRing while
                            // a move runs, so fixes arriving within the 2 s do not stack
                            // animations.
                            isAnimCircle = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            isAnimCircle = false;
                        }
                    });
                    animator.addUpdateListener(valueAnimator -> {
                        Point animatedPoint = (Point) valueAnimator.getAnimatedValue();
                        sourceCircle.setGeoJson(FeatureCollection.fromFeature(createFeatureRing(animatedPoint)));
                    });
                    animator.start();
                }
            } else {
                sourceCircle.setGeoJson(FeatureCollection.fromFeature(createFeatureRing(point)));
            }
        }

    }

    /**
     * Returns [select, deselect] animators for one layer, 200 ms each. Every frame sets the
     * layer's icon size to an expression: features with 'selected' true take the animated value
     * and all others 1.0, so select grows only the flagged icon from 1.0 to 1.5 and deselect
     * shrinks it back.
     */
    private ValueAnimator[] initAnimationsSelectDeselect(SymbolLayer symbolLayer, String idSource) {

        Float sizeSmall = 1.0f;
        Float sizeBig = 1.5f;

        // Select Animation
        ValueAnimator selectAnimator = new ValueAnimator();
        selectAnimator.setObjectValues(sizeSmall, sizeBig);
        selectAnimator.setDuration(200);
        // switchCase compares the 'selected' property with true; unselected icons take
        // literal(sizeSmall), the 1.0 base size.
        selectAnimator.addUpdateListener(animationUpdate -> {
            symbolLayer.setProperties(PropertyFactory.iconSize(switchCase(eq((get("selected")), literal(true)), literal((Float) animationUpdate.getAnimatedValue()), literal(sizeSmall))));
        });

        // Deselect animation
        ValueAnimator deselectAnimator = new ValueAnimator();
        deselectAnimator.setObjectValues(sizeBig, sizeSmall);
        deselectAnimator.setDuration(200);
        deselectAnimator.addUpdateListener(animationUpdate -> {
            symbolLayer.setProperties(PropertyFactory.iconSize(switchCase(eq((get("selected")), literal(true)), literal((Float) animationUpdate.getAnimatedValue()), literal(sizeSmall))));
        });
        // After the shrink, clears the flags of this layer's collection, chosen by the idSource
        // string given when the animators were built.
        deselectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                switch (idSource) {
                    case "id pois":

                        setDeselectFeatures(featureCollectionPois, sourcePois);

                        break;
                    case "id routes":
                        setDeselectFeatures(featureCollectionRoutes, sourceRoutes);

                        break;
                    case "id activities":

                        setDeselectFeatures(featureCollectionActivities, sourceActivities);

                        break;
                    case "id restaurants":

                        setDeselectFeatures(featureCollectionRestaurants, sourceRestaurants);

                        break;
                    case "id community":

                        setDeselectFeatures(featureCollectionCommunity, sourceCommunity);

                        break;
                }
            }
        });

        return new ValueAnimator[]{selectAnimator, deselectAnimator};
    }

    /**
     * Builds the set used when the selection moves to a feature in symbolLayer: a 100 ms shrink of
     * the old icon followed by a 200 ms grow of the new one, 300 ms in all. The shrink's update
     * listener reads symbolLayerSelected on each frame, so it shrinks the layer that held the
     * selection when the set started, which may be a different kind.
     */
    private AnimatorSet initSwitchItems(SymbolLayer symbolLayer, String idSource) {


        Float sizeSmall = 1f;
        Float sizeBig = 1.5f;
        ValueAnimator animatorDeselect = new ValueAnimator();
        animatorDeselect.setObjectValues(sizeBig, sizeSmall);
        animatorDeselect.setDuration(100);
        animatorDeselect.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The end of the shrink is where the selection actually changes: the layer and
                // idSourceSelected move to this kind, the old kind's flags are cleared, and
                // selectedFeature, already the new feature, is flagged in this kind's collection
                // before the grow step reads it.
                symbolLayerSelected = symbolLayer;

                // idSourceSelected still names the old kind here, so this switch clears the old
                // collection; the switch after the assignment selects in the new one.
                switch (idSourceSelected) {
                    case "id pois":

                        setDeselectFeatures(featureCollectionPois, sourcePois);

                        break;
                    case "id routes":

                        setDeselectFeatures(featureCollectionRoutes, sourceRoutes);

                        break;
                    case "id activities":

                        setDeselectFeatures(featureCollectionActivities, sourceActivities);

                        break;
                    case "id restaurants":

                        setDeselectFeatures(featureCollectionRestaurants, sourceRestaurants);

                        break;
                    case "id community":

                        setDeselectFeatures(featureCollectionCommunity, sourceCommunity);

                        break;
                }

                idSourceSelected = idSource;

                switch (idSourceSelected) {
                    case "id pois":

                        setSelectedFeature(selectedFeature.getStringProperty("id"), featureCollectionPois, sourcePois);
                        break;

                    case "id routes":

                        setSelectedFeature(selectedFeature.getStringProperty("id"), featureCollectionRoutes, sourceRoutes);
                        break;

                    case "id activities":

                        setSelectedFeature(selectedFeature.getStringProperty("id"), featureCollectionActivities, sourceActivities);

                        break;

                    case "id restaurants":
                        setSelectedFeature(selectedFeature.getStringProperty("id"), featureCollectionRestaurants, sourceRestaurants);

                        break;

                    case "id community":
                        setSelectedFeature(selectedFeature.getStringProperty("id"), featureCollectionCommunity, sourceCommunity);

                        break;
                }
            }
        });
        animatorDeselect.addUpdateListener(animatorUpdate -> {
            symbolLayerSelected.setProperties(PropertyFactory.iconSize(switchCase(eq((get("selected")), literal(true)), literal((Float) animatorUpdate.getAnimatedValue()), literal(sizeSmall))));
        });

        ValueAnimator animatorSelect = new ValueAnimator();
        animatorSelect.setObjectValues(sizeSmall, sizeBig);
        animatorSelect.setDuration(200);
        animatorSelect.addUpdateListener(animatorUpdate -> {
            // The grow step always works on this set's own layer, after the flags have moved to
            // the new feature.
            symbolLayer.setProperties(PropertyFactory.iconSize(switchCase(eq((get("selected")), literal(true)), literal((Float) animatorUpdate.getAnimatedValue()), literal(sizeSmall))));
        });

        AnimatorSet animatorSet = new AnimatorSet();
        // play(...).before(...) starts the grow only after the shrink, and with it the end
        // listener that moves the flags, has finished.
        animatorSet.play(animatorDeselect).before(animatorSelect);

        return animatorSet;

    }

    //------------//
    // Permission //
    //------------//
    private void enableLocationComponent() {

        // Both fine and coarse location permissions must be granted to go on to the GPS check;
        // otherwise a rationale dialog, which only closes through OK, or a direct request asks for
        // both under REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Check if GPS is enable
            checkGPSProviderEnable();

        } else { // Ask for permission

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {

                new AlertDialog.Builder(ctx)
                        .setTitle(ctx.getString(R.string.alert_permission_location_title))
                        .setMessage(ctx.getString(R.string.alert_permission_location_description))
                        .setPositiveButton(R.string.ok,
                                (dialogInterface, i) -> ActivityCompat.requestPermissions(MapCommunityActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS))
                        .setCancelable(false)
                        .create()
                        .show();

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS);
            }
        }
    }

    /**
     * The GPS provider state decides the branch: off leads to the Play services settings dialog,
     * on initialises the location component.
     */
    public void checkGPSProviderEnable() {

        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        assert locationManager != null;
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            // Gps no active, show dialog to enable
            dialogActivateLocation();

        } else {
            initLocationComponent();
        }
    }

    /**
     * Asks Google Play services whether the device settings satisfy a high-accuracy request. On
     * success with location present the component is initialised; on a resolvable failure the
     * system dialog for turning location on is launched through resultHandlerGPS; other failures
     * have no effect.
     */
    private void dialogActivateLocation() {

        // Create Location request and Accuracy priority
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Create builder to location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(ctx);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // Gps active
        task.addOnSuccessListener((OnSuccessListener<LocationSettingsResponse>) locationSettingsResponse -> {
            if (locationSettingsResponse.getLocationSettingsStates() != null) {

                LocationSettingsStates locationSettings = locationSettingsResponse.getLocationSettingsStates();
                // Check if the location services is available in order to request location update
                if (locationSettings.isLocationPresent()) {
                    initLocationComponent();
                }
            }
        });
        // No Gps active
        task.addOnFailureListener(e -> {

            // we can prompt the dialog to turn the Location settings on
            if (e instanceof ResolvableApiException) {

                ResolvableApiException apiException = (ResolvableApiException) e;

                IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(apiException.getResolution()).build();
                resultHandlerGPS.launch(intentSenderRequest);

            }

        });

    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. RESULT_OK continues with initLocationComponent and
     * RESULT_CANCELED shows a toast; both record the outcome in avoidRequestLocationUpdate.
     */
    private final ActivityResultLauncher<IntentSenderRequest> resultHandlerGPS = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            (result) -> {
                switch (result.getResultCode()) {
                    case Activity.RESULT_OK:
                        initLocationComponent();
                        avoidRequestLocationUpdate = false;
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(ctx, R.string.activate_ubication, Toast.LENGTH_SHORT).show();
                        avoidRequestLocationUpdate = true;
                        break;
                }
            });

    /**
     * Set by resultHandlerGPS: true after the user declines turning location on, false after
     * accepting.
     */
    private boolean avoidRequestLocationUpdate = false;

    /**
     * Activates the map's location component with the loaded style, a hidden accuracy circle and
     * no built-in engine, so the puck moves only when the callback calls forceLocationUpdate; it
     * is enabled only with both permissions, renders in COMPASS mode and then starts the engine.
     */
    public void initLocationComponent() {

        // Initialize the location component options
        locationComponent = mapbox.getLocationComponent();

        // A transparent color with alpha 0 hides the accuracy circle; the ring that createRing
        // draws is the visible marker around the user instead.
        LocationComponentOptions customLocationComponentOptions = LocationComponentOptions.builder(ctx)
                .accuracyColor(R.color.transparent)
                .accuracyAlpha(0)
                .build();

        if (mapbox != null) {
            // Create and setup the component customOptions
            LocationComponentActivationOptions customLocationComponentOptions2 = LocationComponentActivationOptions.builder(ctx, Objects.requireNonNull(mapbox.getStyle()))
                    .useDefaultLocationEngine(false)
                    .locationComponentOptions(customLocationComponentOptions)
                    .build();

            locationComponent.activateLocationComponent(customLocationComponentOptions2);

        }

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Enable component
            locationComponent.setLocationComponentEnabled(true);
        }

        // Set the component's render mode
        locationComponent.setRenderMode(RenderMode.COMPASS);

        initLocationEngine();

    }

    /**
     * Unregisters the callback from any earlier engine before making a new one, since this runs
     * again whenever checkGPSProviderEnable finds GPS on; otherwise two engines could deliver
     * every fix. Updates use DEFAULT_INTERVAL_IN_MILLISECONDS, at least 3 m of movement, high
     * accuracy and DEFAULT_MAX_WAIT_TIME.
     */
    private void initLocationEngine() {

        // Initialize location engine
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        locationEngine = LocationEngineProvider.getBestLocationEngine(ctx);
        LocationEngineRequest request = new LocationEngineRequest.Builder(Constants.DEFAULT_INTERVAL_IN_MILLISECONDS)
                .setDisplacement(3)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(Constants.DEFAULT_MAX_WAIT_TIME).build();

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates arrive on the main looper, so the callback can touch views and the style
            // directly; getLastLocation adds an immediate fix instead of waiting for the first
            // interval.
            locationEngine.requestLocationUpdates(request, callback, getMainLooper());
            locationEngine.getLastLocation(callback);
        }

    }

    /**
     * Static with a weak reference, so the engine, which keeps the callback, does not keep a
     * finished activity alive; each callback checks that the activity still exists.
     */
    private static class CommunityMapLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<MapCommunityActivity> fragmentWeakReference;

        public CommunityMapLocationCallback(MapCommunityActivity activity) {
            this.fragmentWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {

            final MapCommunityActivity activity = fragmentWeakReference.get();

            // Fixes are used only while the GPS provider is on and the component is activated: the
            // puck moves, the ring is updated unless a ring move is running, and the fix becomes
            // antLocation for the next move.
            if (activity != null && ((LocationManager) activity.ctx.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                Location location = result.getLastLocation();

                if (activity.mapbox != null && result.getLastLocation() != null && activity.mapbox.getLocationComponent().isLocationComponentActivated()) {

                    // forceLocationUpdate is how fixes reach the puck, because the component was
                    // activated without its default engine.
                    activity.mapbox.getLocationComponent().forceLocationUpdate(result.getLastLocation());

                    if (!activity.isAnimCircle && location != null) {
                        activity.createRing(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
                    }

                    // Stored after createRing, so that call still animates from the previous fix
                    // to this one.
                    activity.antLocation = result.getLastLocation();
                }

            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            MapCommunityActivity activity = fragmentWeakReference.get();
            if (activity != null) {

                // A failed location request surfaces the engine's localized message as a short
                // toast; nothing else changes.
                Toast.makeText(activity.ctx, exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //--------------//
    // Call Backend //
    //--------------//
    private void getCommunityMap() {

        // Posts the community id and handles the response by its 'rc' code: 100 loads the map, 101
        // and 500 only show a toast, and other codes do nothing. Network errors also only show a
        // toast, so in those cases no style is set and the progress overlay stays.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idCommunity", idCommunity);

            // Creating a new volley request
            VolleyMultipartRequest stringRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.mapapp.example/v19/communities/getCommunityMap.php", jsonObject, response -> {
                try {
                    JSONObject obj = new JSONObject(new String(response.data));
                    // The raw response bytes are turned into text with the platform default
                    // charset, then rc is read as an integer field of the JSON body.
                    switch (obj.getInt("rc")) {
                        case 100:

                            JSONObject data = obj.getJSONObject("data");
                            // Bounds and zoom are kept as strings in fields; the camera move in
                            // zoomToCommunity uses the intent coordinates.
                            boundsSouthWestLat = data.getString("bounds_south_west_lat");
                            boundsSouthWestLng = data.getString("bounds_south_west_lng");
                            boundsNorthEastLat = data.getString("bounds_north_east_lat");
                            boundsNorthEastLng = data.getString("bounds_north_east_lng");
                            boundsZoom = data.getString("bounds_zoom");

                            JSONObject featurePois = data.getJSONObject("pois");
                            JSONObject featureRoutes = data.getJSONObject("routes");
                            JSONObject featureActivities = data.getJSONObject("activities");
                            JSONObject featureRestaurants = data.getJSONObject("restaurants");
                            JSONObject featureCommunity = data.getJSONObject("community");

                            // Icon community
                            JSONArray featuresCommunity = featureCommunity.getJSONArray("features");
                            // The community's first feature supplies the decoded title for the
                            // bubble and the icon name and image for createImageCommunity; an
                            // empty features array makes get(0) throw JSONException, which is
                            // caught and printed, and the map is not loaded.
                            JSONObject featureCommunityPropertiesObj = new JSONObject(featuresCommunity.get(0).toString());
                            JSONObject featureCommunityProperties = featureCommunityPropertiesObj.getJSONObject("properties");
                            nameCommunity = URLDecoder.decode(featureCommunityProperties.getString("title"), "UTF-8");

                            // Cargar estilo del mapa
                            loadMapStyle(featurePois, featureRoutes, featureActivities, featureRestaurants, featureCommunity, featureCommunityProperties.getString("name_icon_map"), featureCommunityProperties.getString("image"));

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
            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            // Add the request to the RequestQueue
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(stringRequest);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Posts the selected POI's id. On rc 100 or 118 the matching POI gets visited '1' and its type
     * changed to the visited one, the source is refreshed so its icon changes, and a
     * still-selected POI is pointed at the updated feature; 118 also opens RewardWonActivity with
     * the route reward details.
     */
    private void setPoiVisited() {

        try {
            // The id is read once when the request is built and captured, so the response updates
            // that POI even if the selection changes meanwhile.
            final String idPoi = selectedFeature.getStringProperty("id");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idPoi", idPoi);

            // Creating a new volley request
            VolleyMultipartRequest stringRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.mapapp.example/v19/places/setPoiVisited.php", jsonObject, response -> {
                try {
                    JSONObject obj = new JSONObject(new String(response.data));
                    switch (obj.getInt("rc")) {
                        case 100:

                            // Change features poi properties
                            if (featureCollectionPois.features() != null) {
                                for (Feature fe : featureCollectionPois.features()) {

                                    String idItem = fe.getStringProperty("id");
                                    if (idItem.equals(idPoi)) {

                                        if (fe.properties() != null) {
                                            fe.properties().addProperty("visited", "1");
                                            // The type mapping keeps the saved/promoted suffixes:
                                            // locked_saved becomes visited_saved, locked_promoted
                                            // becomes visited_promoted, locked_saved_promoted
                                            // becomes visited_saved_promoted, and any other type
                                            // becomes plain 'visited'.
                                            switch (fe.getStringProperty("type")) {
                                                case "locked_saved":
                                                    fe.properties().addProperty("type", "visited_saved");
                                                    break;
                                                case "locked_promoted":
                                                    fe.properties().addProperty("type", "visited_promoted");
                                                    break;
                                                case "locked_saved_promoted":
                                                    fe.properties().addProperty("type", "visited_saved_promoted");
                                                    break;
                                                default:
                                                    fe.properties().addProperty("type", "visited");
                                                    break;
                                            }
                                        }

                                        // While this POI is still selected, points selectedFeature
                                        // at the collection entry, now with visited "1", so
                                        // checkStateButtonIdentify below disables the identify button.
                                        if (selectedFeature != null && idPoi.equals(selectedFeature.getStringProperty("id"))) {
                                            selectedFeature = fe;
                                        }

                                        sourcePois.setGeoJson(featureCollectionPois);
                                        // Stops at the first feature with the matching id.
                                        break;
                                    }

                                }
                            }

                            Toast.makeText(ctx, getString(R.string.poi_identified_dialog), Toast.LENGTH_LONG).show();
                            break;
                        case 101:
                            Toast.makeText(ctx, ctx.getString(R.string.error_ko), Toast.LENGTH_SHORT).show();
                            break;
                        case 118:

                            // Celebración conseguir código de promoción en las rutas

                            // Change features poi properties
                            if (featureCollectionPois.features() != null) {
                                for (Feature fe : featureCollectionPois.features()) {

                                    String idItem = fe.getStringProperty("id");
                                    if (idItem.equals(idPoi)) {

                                        if (fe.properties() != null) {
                                            fe.properties().addProperty("visited", "1");
                                            switch (fe.getStringProperty("type")) {
                                                case "locked_saved":
                                                    fe.properties().addProperty("type", "visited_saved");
                                                    break;
                                                case "locked_promoted":
                                                    fe.properties().addProperty("type", "visited_promoted");
                                                    break;
                                                case "locked_saved_promoted":
                                                    fe.properties().addProperty("type", "visited_saved_promoted");
                                                    break;
                                                default:
                                                    fe.properties().addProperty("type", "visited");
                                                    break;
                                            }
                                        }

                                        if (selectedFeature != null && idPoi.equals(selectedFeature.getStringProperty("id"))) {
                                            selectedFeature = fe;
                                        }

                                        sourcePois.setGeoJson(featureCollectionPois);
                                        break;
                                    }

                                }
                            }

                            // Reward data is URL-decoded like other backend text before it is
                            // passed to RewardWonActivity.
                            JSONObject data = obj.getJSONObject("data");
                            String routeId = data.getString("routeId");
                            String routeName = URLDecoder.decode(data.getString("routeName"), "UTF-8");
                            String ownerName = URLDecoder.decode(data.getString("ownerName"), "UTF-8");
                            String icon = data.getString("icon");
                            String rewardName = URLDecoder.decode(data.getString("rewardName"), "UTF-8");

                            // The reward screen opens after the visited update above, so the map
                            // already shows the visited icon when the user returns.
                            Intent intent = new Intent(ctx, RewardWonActivity.class);
                            intent.putExtra("idRoute", routeId);
                            intent.putExtra("routeName", routeName);
                            intent.putExtra("ownerName", ownerName);
                            intent.putExtra("icon", icon);
                            intent.putExtra("rewardName", rewardName);
                            startActivity(intent);

                            // Firebase
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"assign code promotion route"}, "select_action", routeId, Constants.ANALYTICS_TYPE_ROUTE);

                            break;
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // Runs after every handled code; with a selection it redraws the identify
                    // button, which after a visit finds visited '1' and shows the disabled icon.
                    if (selectedFeature != null) {
                        checkStateButtonIdentify();
                    }

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            // Add the request to the RequestQueue
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(stringRequest);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    //------//
    // Life //
    //------//
    @Override
    public void onResume() {
        // Asks the existing engine for its last fix so the puck and ring catch up after the
        // activity was in the background; before initLocationEngine has run there is no engine to
        // ask.
        super.onResume();
        if (locationEngine != null) {
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationEngine.getLastLocation(callback);
            }
        }
        // MapView must receive every lifecycle event; this override and the ones below forward
        // them one by one.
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
    public void onSaveInstanceState(@NonNull Bundle outState) {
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
        // Removes the callback from the engine before the map is destroyed, so no later fix
        // reaches a destroyed map.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        mapView.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's back arrow arrives as android.R.id.home and closes the screen.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Renders a view that is not attached to any window into a bitmap, so it can be registered as
     * a map image.
     */
    private static class SymbolGenerator {

        /**
         * Generate a Bitmap from an Android SDK View.
         *
         * @param view the View to be drawn to a Bitmap
         * @return the generated bitmap
         */
        static Bitmap generate(@NonNull View view) {
            // UNSPECIFIED lets the view take its natural size; without measure and layout an
            // unattached view has zero size and draws nothing.
            int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(measureSpec, measureSpec);

            int measuredWidth = view.getMeasuredWidth();
            int measuredHeight = view.getMeasuredHeight();

            view.layout(0, 0, measuredWidth, measuredHeight);
            Bitmap bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
            // Clearing the bitmap to transparent keeps the pixels the layout does not paint
            // see-through on the map.
            bitmap.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            return bitmap;
        }
    }

}
