package com.lanranex.Fragments.Map.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.Map.Activities.RankingActivity;
import com.lanranex.Activities.POIDetails.Activities.AddPoiToRouteActivity;
import com.lanranex.Activities.Routes.Activities.CreateRouteActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Map.Models.DiscoverItem;
import com.lanranex.R;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import java.util.ArrayList;

/**
 * Map screen that switches between a POI mode and a routes mode, sharing one map and one bottom
 * sheet.
 */
public class MapFragment extends Fragment
    implements OnMapReadyCallback {

    // << region Properties >>
    private final Integer delayClick;
    private Context ctx;
    private SharedPreferences sharedPreferences;
    private MapboxMap mapbox;
    private String style;
    private LocationComponent locationComponent;
    private BottomSheetBehavior bottomSheetBehavior;
    private RecyclerView recyclerViewFilters, recyclerViewSearchMap, recyclerViewPoisMap, recyclerViewRoutesMap;
    private FloatingActionButton floatingLocation, floatingVisitPoi, navigationButton, floatingAddToRoute, createRouteButton;
    private View.OnClickListener listenerFloatingLocation;
    private FeatureCollection featureCollection;
    private Feature selectedFeaturePoi, selectedFeatureRoute;
    private EditText editTextSearchMapa;
    private GeoJsonSource source, sourceRoutes, geoJsonSourceRoutesRouting, sourceItemsRoute, sourceStartFinishRoute;
    private LinearLayout progressBarViewMore, buttonSwitchMap;
    private TextView textViewViewMore, textViewTitleSwitch;
    /**
     * typeMapRoutes is true in routes mode and false in POI mode. Analytics labels and the ranking
     * screen read it.
     */
    private boolean typeMapRoutes, displayTutorialLocation;
    private ImageView layoutRanking;
    private String idLastPoiVisited;
    private ConstraintLayout layoutParentDiscover, parentBottomConstraint;
    private ArrayList<DiscoverItem> listItemsDiscover;
    private ActivityResultLauncher<Intent> activityResultCreateRoute;
    /**
     * Time of the last accepted tap, in elapsedRealtime milliseconds, shared by several buttons.
     */
    private long mLastClickTime;

    // << endregion >>

    /**
     * Construye los listeners de los elementos generales del mapa.
     */
    private void listenersGeneralMap() {
        // With a location component, a tap either asks for GPS or starts tracking. Without one, it
        // sets the component up.
        listenerFloatingLocation = v -> {
            if (locationComponent != null) {
                LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // Prompt for GPS instead of tracking when the provider is off or there is no fix
                // yet. Otherwise the camera would follow a missing location.
                if (!isGpsEnabled || locationComponent.getLastKnownLocation() == null) {
                    checkGPSProviderEnable();
                } else {
                    if (locationComponent.getCameraMode() == CameraMode.NONE) {
                        mapbox.getUiSettings().setAllGesturesEnabled(true);
                        // Tracking is on from here, so the location button stops reacting to taps.
                        // The listener is kept in a field, so the same instance is still available
                        // after this clears it.
                        floatingLocation.setOnClickListener(null);
                        floatingLocation.setColorFilter(ContextCompat.getColor(ctx, R.color.colorPrimary));
                        // Switches the camera to follow the user, with a 2000 ms transition to
                        // zoom 16.0. It is reached only when the camera was not already following.
                        locationComponent.setCameraMode(CameraMode.TRACKING, 2000L, 16.0, null, null, null);
                        if (typeMapRoutes) {
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"ubicacion tracking map routes"}, "select_action");
                        } else {
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"ubicacion tracking"}, "select_action");
                        }

                    }
                    if (displayTutorialLocation) {
                        showTutorialLocation();
                    }
                }
            } else {
                // The location component is not set up yet, so this tap only starts that setup. A
                // later tap is needed to track.
                enableLocationComponent();
            }
        };
        floatingLocation.setOnClickListener(listenerFloatingLocation);

        floatingAddToRoute.setOnClickListener(v -> {
            // An idUser of 0, which is also the default when none is stored, is treated as a
            // guest. Guests are sent to the initial screen instead of the feature.
            int myUser = sharedPreferences.getInt("idUser", 0);
            if (myUser == 0) {
                Intent intent = new Intent(ctx, InitialActivity.class);
                intent.putExtra("title", getString(R.string.initial_title_create_route_click));
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest add to route map"}, "select_action");
            } else {
                Intent intent = new Intent(ctx, AddPoiToRouteActivity.class);
                // Requires a selected POI; with no selection this call fails on the null feature.
                intent.putExtra("idPoi", this.selectedFeaturePoi.getStringProperty("id"));
                startActivity(intent);
                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"add poi to route map"}, "open", this.selectedFeaturePoi.getStringProperty("id"), "1");
            }
        });

        navigationButton.setOnClickListener(v -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.AppCompatAlertDialogStyle));
            alertDialog.setTitle(getString(R.string.navigation_under_development_title))
                    .setMessage(getString(R.string.navigation_under_development_description))
                    .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                    });
            AlertDialog dialog = alertDialog.create();
            dialog.show();
            // Same precondition as the add-to-route button: a POI must be selected when this is
            // tapped.
            String poiId = this.selectedFeaturePoi.getStringProperty("id");
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"navigation under development poi"}, "select_action", poiId, "1");
        });

        createRouteButton.setOnClickListener(v -> {
            // mLastClickTime is shared with the view-more and ranking taps, so a tap on any of the
            // three within the window suppresses the others. This one waits delayClick
            // milliseconds, while the other two wait a fixed 500.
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
            if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // The button stays disabled and the progress bar stays shown; this listener never
            // restores either.
            textViewViewMore.setEnabled(false);
            progressBarViewMore.setVisibility(View.VISIBLE);
            LatLngBounds latLngBounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
            // Rounds the zoom to one decimal before the request. For example, 14.37 becomes 143.7,
            // then 144, then 14.4. Math.round returns a long, so the cast to double is needed
            // before dividing to keep the decimal.
            Double zoom = (double) Math.round(mapbox.getCameraPosition().zoom * 10) / 10;
            // Bounds are passed in the order north, south, east, west, taken from the region
            // currently on screen.
            getMapListPois(latLngBounds.getLatNorth(), latLngBounds.getLatSouth(), latLngBounds.getLonEast(), latLngBounds.getLonWest(), zoom);
        });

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
                // Nothing is selected, so pick the first feature that is within DISTANCE_VISITABLE
                // and not visited. A distance of exactly 0.0 is always skipped. pressButtonAlone
                // only changes which analytics label is sent.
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
                if (this.selectedFeaturePoi != null) {
                    // The selected POI is already visited but within range. Try to move the
                    // selection to the first unvisited POI in range. The visited flag is read
                    // again after the search, so that result decides between visiting and the
                    // already-visited toast.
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
                        setVisitPoi();
                        if (pressButtonAlone) {
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi identified"}, "select_action");
                        } else {
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button poi selected poi identified"}, "select_action");
                        }
                    } else {
                        // Out of range, or at distance 0.0. The toast depends only on whether the
                        // POI is already marked visited.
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
                    // Reaching here means the search above ran and selected nothing, so
                    // pressButtonAlone is always true at this point.
                    Toast.makeText(getActivity(), ctx.getString(R.string.map_visit_poi_no_selected),
                            Toast.LENGTH_LONG).show();
                    if (pressButtonAlone) {
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"click identify button alone poi not identified"}, "select_action");
                    }
                }
            }
        });

        // A tap anywhere on the discover header expands the sheet.
        layoutParentDiscover.setOnClickListener(v -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED));

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    // View-more is shown on expand only when there are discover items, but
                    // collapsing always hides it.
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

        // Ranking opens for guests and users alike; only the analytics label differs.
        layoutRanking.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent(ctx, RankingActivity.class);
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
            // The mode flag flips before either switch method runs, because both methods and later
            // listeners read it. The search text is cleared after the hint changes.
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
            editTextSearchMapa.setText("");
        });
    }

    /**
     * Cambia el mapa a las rutas.
     */
    private void switchMapToRoutes() {
        textViewTitleSwitch.setText(ctx.getString(R.string.button_switch_map_pois));
        textViewTitleSwitch.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
        buttonSwitchMap.setBackgroundResource(R.drawable.rounded_background_5dp_ripple_effect_border);
        // The switch button is disabled during the change; nothing in this method enables it
        // again.
        buttonSwitchMap.setEnabled(false);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        this.recyclerViewFilters.setVisibility(View.GONE);
        this.floatingVisitPoi.hide();
        this.floatingAddToRoute.hide();
        this.navigationButton.hide();
        this.createRouteButton.show();
        // Anchor the location and switch buttons to the top of the routes list, unless that list
        // is INVISIBLE.
        if (recyclerViewRoutesMap.getVisibility() != View.INVISIBLE) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(parentBottomConstraint);
            constraintSet.connect(R.id.myLocationButton, ConstraintSet.BOTTOM, R.id.recyclerViewRoutesMap, ConstraintSet.TOP);
            constraintSet.connect(R.id.buttonSwitchMap, ConstraintSet.BOTTOM, R.id.recyclerViewRoutesMap, ConstraintSet.TOP);
            constraintSet.applyTo(parentBottomConstraint);
        }

        // The list is set to GONE only after the 250 ms slide-out ends, so it keeps its space
        // while animating.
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
        this.source.setGeoJson(FeatureCollection.fromJson(""));
        // The POI selection is dropped with the POI layer, so POI-only buttons cannot act on a
        // stale feature.
        this.selectedFeaturePoi = null;
        updateGeoJsonRoutesWithNewParameters();
    }

    /**
     * Cambia el mapa a los pois.
     */
    private void switchMapToPois() {
        textViewTitleSwitch.setText(ctx.getString(R.string.button_switch_map_routes));
        textViewTitleSwitch.setTextColor(ContextCompat.getColor(ctx, R.color.white));
        buttonSwitchMap.setBackgroundResource(R.drawable.rounded_background_5dp_ripple_effect_orange);
        // As with the routes switch, the button is left disabled here.
        buttonSwitchMap.setEnabled(false);

        if (recyclerViewPoisMap.getVisibility() != View.INVISIBLE) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(parentBottomConstraint);
            constraintSet.connect(R.id.myLocationButton, ConstraintSet.BOTTOM, R.id.recyclerViewPoisMap, ConstraintSet.TOP);
            constraintSet.connect(R.id.buttonSwitchMap, ConstraintSet.BOTTOM, R.id.recyclerViewPoisMap, ConstraintSet.TOP);
            constraintSet.applyTo(parentBottomConstraint);
        }

        this.createRouteButton.hide();

        // When the routes list is showing, collapsing the sheet waits for its slide-out to end.
        // Otherwise the sheet collapses at once.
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
        // The route selection is cleared along with all four route sources before the POIs are
        // reloaded.
        this.selectedFeatureRoute = null;
        resetPoisMap();
    }

    /**
     * Marca el poi seleccionado como visitado.
     */
    private void setVisitPoi() {
        // Requires featureCollection and selectedFeaturePoi to be non-null. Only the list of
        // features is checked for null.
        if (this.featureCollection.features() != null) {
            for (Feature feature : featureCollection.features()) {
                if (feature.getStringProperty("id").equals(selectedFeaturePoi.getStringProperty("id"))) {
                    LatLngBounds latLngBounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
                    Point coordinates = (Point) selectedFeaturePoi.geometry();
                    // Intersecting with a zero-area box at the POI gives null only when the POI is
                    // outside the visible region. Only then does the camera move to it, at zoom 16
                    // over 750 ms.
                    boolean checkStatus = latLngBounds.intersect(coordinates.latitude(), coordinates.longitude(), coordinates.latitude(), coordinates.longitude()) == null;
                    if (checkStatus) {
                        CameraPosition newPosition = new CameraPosition.Builder()
                                .target(new LatLng(coordinates.latitude(), coordinates.longitude()))
                                .zoom(16.0)
                                .build();
                        mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(newPosition), 750);
                    }
                    visitPoiAnimation();
                    // The id comes from the matching feature, which has the same id as the
                    // selection.
                    idLastPoiVisited = feature.getStringProperty("id");
                    // The whole collection is pushed back to the source so the POI layer redraws.
                    source.setGeoJson(featureCollection);
                    break;
                }
            }
        }
        // This runs even when no feature in the collection matched the selected id. In that case
        // there is no camera move and no animation.
        setPoiVisited(selectedFeaturePoi.getStringProperty("id"));
        if (selectedFeaturePoi.getBooleanProperty("promoted")) {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map button promoted"}, "select_action", selectedFeaturePoi.getStringProperty("id"), "1");
        } else {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map button"}, "select_action", selectedFeaturePoi.getStringProperty("id"), "1");
        }
    }


}
