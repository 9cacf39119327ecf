package com.lanranex.Fragments.Map.Fragments;

import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconTranslate;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanranex.Activities.Map.Models.MapListItem;
import com.lanranex.Fragments.Map.Models.DiscoverItem;
import com.lanranex.R;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen with POI pins, the discover list, search, and the user's location.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {

    private Context ctx;

    private RecyclerView recyclerViewDiscover;

    private ImageView layoutRanking;

    private ArrayList<DiscoverItem> listItemsDiscover;

    private GeoJsonSource source;

    private SymbolLayer myLayer;

    private TextView textViewSubtitleDiscover;

    private Feature selectedFeaturePoi;
    private FeatureCollection featureCollection;

    private AnimatorSet animatorSetAll;

    private AnimatorSet animatorSetPoints;
    private SymbolLayer explosionPoints;
    private GeoJsonSource sourceExplosion;
    private SymbolLayer pointsEarn;
    private GeoJsonSource sourcePoints;
    private LinearLayout layoutEmptyDiscover;

    private ArrayList<MapListItem> listMapListItems;

    private BottomSheetBehavior bottomSheetBehavior;
    private EditText editTextSearchMapa;
    private LinearLayout layoutSearchMap;
    private RecyclerView recyclerViewFilters;
    private RecyclerView recyclerViewPoisMap;
    private RecyclerView recyclerViewRoutesMap;

    /**
     * True while the map shows routes instead of POIs. Back in checkBackState clears it.
     */
    private boolean typeMapRoutes;

    /**
     * Anima los puntos ganados y el pin del POI al visitarlo
     */

    private void visitPoiAnimation() {
        // Cancelling a running set also fires its end listeners, so the points and explosion
        // layers are reset before the new run reuses them. Both sets must already exist before the
        // first call.
        if (animatorSetPoints.isRunning()) {
            animatorSetPoints.cancel();
        }

        if (animatorSetAll.isRunning()) {
            animatorSetAll.cancel();
        }

        Feature singleFeature = Feature.fromGeometry(selectedFeaturePoi.geometry());
        sourcePoints.setGeoJson(singleFeature); // Aquí estableces en qué ubicación quieres que se vean los puntos ganados
        sourceExplosion.setGeoJson(singleFeature); // Aquí establezco la explosión en esa misma ubicación

        ValueAnimator animatorEarnedPoints = new ValueAnimator();
        animatorEarnedPoints.setObjectValues(0f, -25f);
        animatorEarnedPoints.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorEarnedPoints.setDuration(2000);
        // Negative y moves the points icon upward, 25 px at the end.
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
                // Runs when the fade ends at 750 ms, while the points are still rising.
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


        // Runs on normal end and on cancel. It puts the points and explosion layers back to the
        // state a new run expects.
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
        // Timeline in ms: the rise runs 0-2000. Alongside it, the pop (0-500) and explosion
        // (0-750) run, then the shrink and fade run 2250-2500. The whole set ends at 2500.
        animatorSetPoints.playTogether(animatorEarnedPoints, animatorSetDosLineas5);
        animatorSetPoints.start();

        //----------------------- ANIMACION PIN -------------------------------

        ValueAnimator animationTamEsquinasPin = new ValueAnimator();
        animationTamEsquinasPin.setObjectValues(1.5f, 0.8f);
        animationTamEsquinasPin.setDuration(200);
        // Only features whose "selected" property is true take the animated size. All others are
        // held at 1.0 on every frame.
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

        // The visited state is applied as the second step starts, when the selected pin is at its
        // smallest (0.8), so the icon swap falls between shrinking and growing.
        animationTamEsquinasPin2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (selectedFeaturePoi.properties() != null) {
                    selectedFeaturePoi.properties().addProperty("visited", "1");
                    String poiType = selectedFeaturePoi.getStringProperty("type");
                    // Locked types keep their saved and promoted flags when they turn visited. Any
                    // other type, including one already visited, becomes plain "visited".
                    switch (poiType) {
                        case "locked_promoted":
                            selectedFeaturePoi.properties().addProperty("type", "visited_promoted");
                            break;
                        case "locked_saved":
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
                // The map changes only if selectedFeaturePoi is one of the features in
                // featureCollection, because the whole collection is what gets re-sent to the
                // source.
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
        // Pin timeline in ms: 1.5 to 0.8 (0-200), 0.8 to 1.8 (200-400), 1.8 to 1.2 (400-650), 1.2
        // to 1.48 (650-850). The selected pin stays at 1.48, and every other pin stays at 1.0.
        animatorSetAll.playSequentially(animatorSetEsquinas, animatorSetEsquinas2);
        animatorSetAll.start();
    }

    /**
     * Comprueba si se puede volver atrás
     *
     * @return boolean
     */

    public boolean checkBackState() {

        // The first back press closes any open panel, and the second leaves routes mode. True,
        // meaning the caller may go back, is returned only when no panel is open and the map is in
        // POI mode.
        if (layoutSearchMap.getVisibility() == View.VISIBLE || recyclerViewPoisMap.getVisibility() == View.VISIBLE || recyclerViewRoutesMap.getVisibility() == View.VISIBLE) {

            if (layoutSearchMap.getVisibility() == View.VISIBLE) {
                editTextSearchMapa.clearFocus();
                resetAndHideLayoutResultsSearch();
                // In routes mode the filter list stays hidden.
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
     * Rebuilds the discover list from featureCollection: at most 10 POIs inside the visible
     * region, shuffled, with default-image POIs last. If none are found, the empty state is shown
     * instead.
     */
    private void getMapPoisDiscover() {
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
                        // GeoJSON point coordinates are ordered longitude first, then latitude.
                        JSONArray coordinatesArray = new JSONObject(feature.geometry().toJson()).getJSONArray("coordinates");
                        double longitude = Double.parseDouble(coordinatesArray.get(0).toString());
                        double latitude = Double.parseDouble(coordinatesArray.get(1).toString());

                        DiscoverItem discoverItem = new DiscoverItem(id, title, image, 1, false, promoted);

                        discoverItem.setLatitude(latitude);
                        discoverItem.setLongitude(longitude);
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
            // The first ten features inside the visible bounds, in collection order, are kept.
            // Shuffling happens only after this cut, so which ten are kept does not change between
            // calls.
            if (c < 10 && object.getLatitude() <= latLngBounds.getLatNorth() && object.getLatitude() >= latLngBounds.getLatSouth() && object.getLongitude() <= latLngBounds.getLonEast() && object.getLongitude() >= latLngBounds.getLonWest()) {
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
                // The file name is the last path segment, e.g. "a/b/testDefault.jpg" gives
                // "testDefault.jpg".
                String[] stringSplit = image.split("/");
                if (stringSplit[stringSplit.length - 1].equals("testDefault.jpg"))
                    listItemsDiscoverTest.add(object);
                else listItemsDiscoverUnSort.add(object);
            }
            // Both names now point to the same list, so the addAll below appends the default-image
            // items after the others. Shuffled order is kept inside each group.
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
     * Final, so it is set once when the fragment is created and reused for every engine request.
     */
    private final Mapa_FragmentLocationCallback callback;

    private LocationComponent locationComponent;
    private MapboxMap mapbox;
    private LocationEngine locationEngine;

    private void enableLocationComponent() {

        // Both fine and coarse permissions are needed, and both are asked for together.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            checkGPSProviderEnable();

        } else {

            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // The dialog cannot be dismissed, so its only way out is OK, which sends the
                // request.
                AlertDialog dialog = new AlertDialog.Builder(requireContext()).setTitle(ctx.getString(R.string.alert_permission_location_title)).setMessage(ctx.getString(R.string.alert_permission_location_description)).setPositiveButton(R.string.ok, (dialog1, which) -> {
                    // The result comes back to the activity's permission callback under request
                    // code 2006.
                    ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2006);
                }).setCancelable(false).create();
                dialog.show();

            } else {

                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2006);
            }
        }
    }

    public void checkGPSProviderEnable() {

        final LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked, so a device with just network location counts as off.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            dialogActivateLocation();
        } else {
            initLocationComponent();
        }
    }

    public void initLocationComponent() {
        // Get an instance of the component
        locationComponent = mapbox.getLocationComponent();

        // Transparent color and zero alpha hide the accuracy circle around the user's position.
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

        // Must run after activation, because the engine set up here is what feeds positions
        // through the callback.
        initLocationEngine();
    }

    private void initLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(ctx);

        // Asks for updates every 500 ms, batched at most 1000 ms, at high accuracy.
        LocationEngineRequest request = new LocationEngineRequest.Builder(500L).setDisplacement(3.0f).setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).setMaxWaitTime(1000L).build();  // Set the minimum displacement between location updates in meters

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates are delivered on the main looper, so the callback runs on the UI thread.
            locationEngine.requestLocationUpdates(request, callback, Looper.getMainLooper());
            // Asks for the last known fix as well, so a position can show before the first update
            // arrives.
            locationEngine.getLastLocation(callback);
        }
    }
}
