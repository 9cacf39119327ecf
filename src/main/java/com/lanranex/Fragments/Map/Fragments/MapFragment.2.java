package com.lanranex.Fragments.Map.Fragments;

import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.match;
import static com.mapbox.mapboxsdk.style.expressions.Expression.step;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.expressions.Expression.zoom;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconPadding;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineGapWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.symbolSortKey;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.symbolZOrder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Map.Models.DiscoverItem;
import com.lanranex.Fragments.Map.Models.FilterMap;
import com.lanranex.R;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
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
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Fragment showing POIs and routes on a Mapbox map. Map gestures stay disabled until the startup
 * loading animation has finished.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {
    private View.OnClickListener listenerFloatingLocation;
    private MapboxMap mapbox;
    private MapView mapView;
    
    // Capas y sources
    private GeoJsonSource source;
    private SymbolLayer myLayer;
    private GeoJsonSource sourceItemsRoute;

    private SymbolLayer layerItemsRoute;
    private SymbolLayer layerRoutes;
    private SymbolLayer layerStartFinishRoute;
    
    private FillLayer circleLocation;
    private GeoJsonSource sourceCircle;

    private Context ctx;
    private boolean zoomInit;
    private FeatureCollection featureCollection;
    private ArrayList<FilterMap> listFilter;
    private RecyclerView recyclerViewPoisMap;
    private ArrayList<DiscoverItem> listItemsDiscover;
    private RecyclerView recyclerViewDiscover;
    private LinearLayout layoutInitLoading;
    private LottieAnimationView loadingMapLottie;
    private FloatingActionButton floatingLocation;
    private FloatingActionButton floatingVisitPoi;
    private BottomSheetBehavior bottomSheetBehavior;
    private long mLastClickTime;
    private LocationComponent locationComponent;
    private EditText editTextSearchMapa;

    private long last_camera_move;
    private final Handler handler;
    private final Runnable runnableCameraMove;
    private LinearLayout buttonSwitchMap;
    private boolean typeMapRoutes;
    private FeatureCollection featureCollectionRoutes;
    private GeoJsonSource geoJsonSourceRoutesRouting;

    private String style;
    private JSONObject geojson;
    private JSONObject geojsonRoutes;
    private SymbolLayer explosionPoints;
    private boolean loadDiscoverItems;
    private LatLngBounds boundsOld;
    private SymbolLayer pointsEarn;

    private GeoJsonSource sourcePoints;
    private GeoJsonSource sourceExplosion;
    private FloatingActionButton compass;
    private GeoJsonSource sourceRoutes;
    private boolean displayTutorial;
    private GeoJsonSource sourceStartFinishRoute;



    @Override
    public void onMapReady(final MapboxMap mapboxMap) {

        // Gestures stay off until the loading fade-out ends. They are turned back on in the
        // non-tutorial branch below, or by tapping the compass.
        mapboxMap.getUiSettings().setAllGesturesEnabled(false);
        mapbox = mapboxMap;

        // Cargamos mapa
        loadMap();

        // Listener cuando se mueve la camara
        mapbox.addOnCameraMoveListener(() -> {
            // Every camera move cancels the runnable posted by the idle listener. So it only runs
            // once the camera has stayed still for 750 ms.
            handler.removeCallbacks(runnableCameraMove);
            // This is exact float equality, so the location button only gets its click listener
            // when the camera lands exactly on zoom 16, as the tutorial animation does.
            // hasOnClickListeners keeps it from being set twice.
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
                // Moves made while tracking in compass mode leave mLastClickTime unchanged.
                if (locationComponent.getCameraMode() != CameraMode.TRACKING_COMPASS) mLastClickTime = SystemClock.elapsedRealtime();
                // The button goes back to the plain location icon only when tracking is off and
                // zoomInit is false.
                if (locationComponent.getCameraMode() == CameraMode.NONE && !zoomInit) {
                    floatingLocation.setColorFilter(ContextCompat.getColor(ctx, R.color.black));
                    floatingLocation.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_menu_mylocation));
                }
            }
        });

        // Listener al detenerse la camara
        MapboxMap.OnCameraIdleListener endListenerCameraLoadPois = () -> {
            // The compass is shown on any move with a non-zero bearing, but hidden only here, once
            // the camera stops at a bearing of exactly 0.
            if (mapbox.getCameraPosition().bearing == 0.0){
                compass.hide();
            }

            // This timestamp and the delayed post pair with the removeCallbacks in the move
            // listener.
            last_camera_move = System.currentTimeMillis();
            handler.postDelayed(runnableCameraMove, 750);
            // Marcamos recarga de los items DISCOVER si el centro se ha desplazado mas de 1 km
            LatLngBounds newBounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
            // distanceTo is in metres. While boundsOld is null the flag is never set and the
            // reference never moves. The reference only changes when the flag is set, so small
            // pans add up: three 400 m pans in one direction reach 1200 m and trigger on the
            // third.
            if (boundsOld != null && boundsOld.getCenter().distanceTo(newBounds.getCenter()) > 1000){
                // This flag is consumed by the map click listener when the user taps an empty
                // spot.
                loadDiscoverItems = true;
                boundsOld = newBounds;
            }
        };

        loadingMapLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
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
                                // The listener is registered only after the loading overlay is
                                // gone, so the camera settling during startup neither posts the
                                // runnable nor flags a reload.
                                mapbox.addOnCameraIdleListener(endListenerCameraLoadPois);
                                if (displayTutorial){
                                    // Returning true swallows every touch on the map view, so the
                                    // user cannot move the map during the tutorial. Gestures also
                                    // stay disabled here.
                                    mapView.setOnTouchListener((view, motionEvent) -> true);
                                    CameraPosition position = new CameraPosition.Builder()
                                            .target(new LatLng(41.38090, 2.18247))
                                            .zoom(16)
                                            .build();
                                    mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position), 2500);
                                } else {
                                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                    mapboxMap.getUiSettings().setAllGesturesEnabled(true);

                                }
                            }
                        });
            }
        });


    }

    private void loadMap() {
        // Inside this callback, style is the loaded Style, which shadows the URI field of the same
        // name.
        mapbox.setStyle(new Style.Builder().fromUri(style),
                style -> {
                    enableLocationComponent();
                    initSearchBar();
                    initRecyclerViewFilters();
                    initDiscoverItemsLoad();
                    // Desactivo la brujula nativa del mapa
                    mapbox.getUiSettings().setCompassEnabled(false);
                    // Besides resetting bearing and tilt, a compass tap re-enables all gestures,
                    // even if they were still disabled.
                    compass.setOnClickListener(view -> {
                        compass.setRotation(0.0f);
                        CameraPosition position = new CameraPosition.Builder()
                                .bearing(0.0)
                                .tilt(0)
                                .build();
                        mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position), 200);
                        mapbox.getUiSettings().setAllGesturesEnabled(true);
                    });

                    // The images must be registered under the names the iconImage templates build,
                    // or those icons are not drawn.
                    Tools.importImagesMaps(ctx, style);

                    // Añadimos fuentes a nuestro mapa
                    featureCollection = FeatureCollection.fromJson(String.valueOf(geojson));
                    featureCollectionRoutes = FeatureCollection.fromJson(String.valueOf(geojsonRoutes));

                    // These IDs are also used by the layers below and by queryRenderedFeatures in
                    // the click listener. Renaming one means renaming every use.
                    source = new GeoJsonSource("SOURCE_ID_GEOJSON", featureCollection);
                    sourceRoutes = new GeoJsonSource("ROUTE_SOURCE_ID", featureCollectionRoutes);
                    // The remaining sources start without data and are filled later.
                    geoJsonSourceRoutesRouting = new GeoJsonSource("ROUTE_PATH_SOURCE_ID");
                    sourceItemsRoute = new GeoJsonSource("ROUTE_ITEMS_SOURCE_ID");
                    sourceStartFinishRoute  = new GeoJsonSource("ROUTE_SF_SOURCE_ID");
                    sourceCircle = new GeoJsonSource("CIRCLE_SOURCE_ID");
                    sourcePoints = new GeoJsonSource("POINTS_EARN_SOURCE_ID");
                    sourceExplosion = new GeoJsonSource("EXPLOSION_POINTS_SOURCE_ID");

                    // Every source must be added before any layer that names it.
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
                    // iconImage builds the name from feature properties: name_icon_map "a", type 2
                    // and community_name "x" give "a_2x". Below zoom 14 the sort key comes
                    // straight from the feature. From 14 up, 0 and 1 swap and any other value
                    // becomes 0, so placement priority flips. From 14 up icons also ignore
                    // collisions and all are shown; below that, overlapping icons can be dropped.
                    myLayer.withProperties(
                            iconImage("{name_icon_map}_{type}{community_name}"),
                            iconPadding(0.0f),
                            symbolZOrder("auto"),
                            symbolSortKey(
                                    step(zoom(),
                                            get("symbol_sort_key"),
                                            stop(14.0f,
                                                    match(get("symbol_sort_key"), literal(0.0), literal(1),
                                                            literal(1.0), literal(0), literal(0))))
                            ),
                            iconIgnorePlacement(
                                    step(zoom(),
                                            literal(false),
                                            stop(14.0f, literal(true))))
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
                    // Route icons stop dropping on collision from zoom 12, earlier than POIs,
                    // which switch at 14.
                    layerRoutes.withProperties(
                            iconImage("{name_icon_map}{community_name}"),
                            iconPadding(0.0f),
                            symbolZOrder("auto"),
                            symbolSortKey(get("symbol_sort_key")),
                            iconIgnorePlacement(
                                    step(zoom(),
                                            literal(false),
                                            stop(12.0f, literal(true))))

                    );
                    // Desactivamos animaciones al pintar ROUTES en el mapa
                    layerRoutes.setIconOpacityTransition(new TransitionOptions(
                            0,
                            0,
                            false));

                    // Filtramos para no pintar la ruta seleccionada
                    layerRoutes.setFilter(Expression.not(Expression.get("selected")));
                    // Because of the filter, a route whose "selected" property is true is left out
                    // of this layer, so taps on it produce no ROUTE_ID hit. Layers are drawn in
                    // the order they are added, each later one above the earlier ones, which
                    // leaves explosion points on top.
                    style.addLayer(layerRoutes);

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

                    layerItemsRoute = new SymbolLayer("ROUTE_ITEMS_ID","ROUTE_ITEMS_SOURCE_ID");

                    // Unlike the POI and route layers, this layer keeps the default opacity
                    // transition, and its icons are drawn at 0.6 opacity.
                    layerItemsRoute.withProperties(
                            iconImage("{name_icon_map}_{type}"),
                            iconPadding(0.0f),
                            symbolZOrder("auto"),
                            iconOpacity(0.6f),
                            symbolSortKey(get("symbol_sort_key")),
                            iconIgnorePlacement(
                                    step(zoom(),
                                            literal(false),
                                            stop(14.0f, literal(true))))

                    );

                    style.addLayer(layerItemsRoute);

                    layerStartFinishRoute = new SymbolLayer("ROUTE_SF_ID","ROUTE_SF_SOURCE_ID");


                    // Start and finish markers always ignore placement, so collisions never hide
                    // them at any zoom.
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
                    // A negative y offset lifts the icon above its point. The explosion layer uses
                    // -15 against -10 here.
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

                    // These run last so that every source and layer above already exists when they
                    // are used.
                    listenersGeneralMap();
                    initAnimationsPOIs();

                });
    }

    /**
     * Entries appear in the order they are added. The first nine pass 1 and the last three pass 0.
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
     * The loop adds four placeholders (i from 1 to 4) with a null id. The impression logging skips
     * them because of that null id.
     */
    private void initDiscoverItemsLoad() {
        // Añadimos placeholder discover items
        for (int i = 1; i < 5; i++){
            listItemsDiscover.add(new DiscoverItem(null, null, null,
                    0, false, false));
        }
        setRecyclerViewDiscover();

        recyclerViewDiscover.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                setVisibleItemsDiscoverAnalytics();
            }
        });
    }

    private void setVisibleItemsDiscoverAnalytics() {
        // If the layout manager is null, both positions stay 0 and only position 0 is checked.
        int firstVisible = 0;
        int lastVisible = 0;
        LinearLayoutManager layoutManager;
        layoutManager = ((LinearLayoutManager)recyclerViewDiscover.getLayoutManager());
        if (layoutManager != null) {
            firstVisible =layoutManager.findFirstCompletelyVisibleItemPosition();
            lastVisible=layoutManager.findLastCompletelyVisibleItemPosition();
        }

        // findFirstCompletelyVisibleItemPosition returns -1 when no item is fully visible, and
        // then nothing is logged.
        if(firstVisible > -1){
            // Registramos una impresion por cada item visible aun no registrado
            for(int i = firstVisible; i <= lastVisible && i < listItemsDiscover.size(); i++){
                // The visible flag ensures each item is logged once. Items with a null id, such as
                // the placeholders, are never logged.
                if (listItemsDiscover.size() > 0 && !listItemsDiscover.get(i).isVisible() && listItemsDiscover.get(i).getId() != null){
                    listItemsDiscover.get(i).setVisible(true);
                    // Type 1 is logged as "1" and every other type as "2".
                    Tools.logFirebaseEvent(ctx, new String[]{"impression_type"},
                            new String[]{"impression pois discover bottom map"},
                            "impressions",
                            listItemsDiscover.get(i).getId(),
                            listItemsDiscover.get(i).getType() == 1? "1" : "2");
                }

            }
        }
    }

    private void listenerMapClick() {
        // Listener para saber si hay contenido o no en el punto donde estas clicando
        mapbox.addOnMapClickListener(point -> {
            // Returning true consumes the click. While the style is not loaded, every click is
            // consumed.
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
                // POI hits take precedence over route hits, and only the first feature of each
                // list is used.
                List<Feature> mapTargetsFeatureRoute = mapbox.queryRenderedFeatures(pointf, "ROUTE_ID");

                // Si hay un objeto bajo el punto del clic
                if (!mapTargetsFeaturePoi.isEmpty()) {
                    selectPoi(mapTargetsFeaturePoi.get(0), true);
                    return true;
                } else if (!mapTargetsFeatureRoute.isEmpty()) {
                    selectRoute(mapTargetsFeatureRoute.get(0), true, false);
                    return true;
                } else {
                    // The discover reload waits for a tap on an empty spot and happens only in POI
                    // mode. The flag is cleared before the fetch, so later taps do not fetch again
                    // until the camera moves another kilometre.
                    if (loadDiscoverItems){
                        if (!typeMapRoutes){
                            loadDiscoverItems = false;
                            getMapPoisDiscover();
                        }
                    }

                    if (!typeMapRoutes) {
                        if (recyclerViewPoisMap.getVisibility() != View.VISIBLE){
                            // The sheet is collapsed only when the POI list is hidden and the
                            // sheet is expanded or hidden.
                            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                        deselectPoi();
                    } else {
                        deselectRoutes();
                    }

                    // Returning false leaves taps on empty map to any other click listeners.
                    return false;
                }
            } else {
                return true;
            }
        });
    }

}
