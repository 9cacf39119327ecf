package com.lanranex.Fragments.Map.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.MiddleItemFinder;
import com.lanranex.Fragments.Map.Models.POIMap;
import com.lanranex.Fragments.Map.Models.RouteMap;
import com.lanranex.R;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import java.util.ArrayList;

/**
 * Map screen fragment. It keeps POI and route features in GeoJSON sources and syncs the selection
 * between map features and the horizontal card lists.
 */
public class MapFragment  extends Fragment implements OnMapReadyCallback {

    private ValueAnimator animatorSelect, animatorDeselect;
    private LinearLayout buttonSwitchMap, layoutEmptyDiscover;
    private ConstraintLayout parentBottomConstraint;
    private FloatingActionButton floatingAddToRoute, navigationButton;
    private SharedPreferences sharedPreferences;
    private Context ctx;
    private ArrayList<POIMap> listPoisMapLoaded;
    private ArrayList<RouteMap> listRoutesMapLoaded;

    private String idLastPoiVisited; // Store the id of the last poi visited,

    private RecyclerView recyclerViewPoisMap, recyclerViewRoutesMap, recyclerViewFilters, recyclerViewDiscover;
    private TextView textViewViewMore;

    private FeatureCollection featureCollection; // Json Source of the pois with the feature Collections,
    private FeatureCollection featureCollectionRoutes; // Json Source of the routes with the feature Collections,
    private GeoJsonSource geoJsonSourceRoutesRouting; // This will store the routing lines,
    private GeoJsonSource sourceItemsRoute; // This will store the routing items,
    private GeoJsonSource sourceStartFinishRoute; // This will store the routing start and finish,

    /**
     * These are the currently selected features, or null when nothing is selected. The select and
     * deselect methods compare their "id" with incoming ids.
     */
    private Feature selectedFeaturePoi, selectedFeatureRoute;

    private boolean displayTutorial, displayTutorialLocation;
    private final Mapa_FragmentLocationCallback callback;
    private BottomSheetBehavior bottomSheetBehavior;
    private boolean enableFilters;
    private ActivityResultLauncher<Intent> activityResultUpdatePoi;

    private GeoJsonSource source;
    private GeoJsonSource sourceRoutes;

    /**
     * Handles a tap or card snap on a POI feature. loadMore allows one reload of the card list
     * when the POI is not found in it.
     */
    private void selectPoi(Feature feature, boolean loadMore){
        String idPoiSelected = feature.getStringProperty("id");
        String namePoi = feature.getStringProperty("title");
        String typePoiSelected = feature.getStringProperty("type");
        String communityName = feature.getStringProperty("community_name");
        boolean isPromoted = feature.getBooleanProperty("promoted");

        if (feature.properties() != null) {
            feature.properties().addProperty("selected", true);
        }

        // Track event - Select POI/map item
        if (isPromoted) {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select poi promoted"}, "select_action", feature.getStringProperty("id"), "1");
        } else if (communityName != null && !communityName.isEmpty()) {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select poi community"}, "select_action", feature.getStringProperty("id"), "1");
        } else {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select poi"}, "select_action", feature.getStringProperty("id"), "1");
        }

        // The scroll helper returns false both when the id is not in the loaded list and when it
        // is already the selected POI. Only then, and only if loadMore is true, is the list
        // reloaded and the scroll retried once.
        if (!scrollToPositionListPoisBottomMap(idPoiSelected) && loadMore){
            getListPoisMapLoaded();
            scrollToPositionListPoisBottomMap(idPoiSelected);
        }

        // When the list is GONE it only slides in. When it is INVISIBLE, myLocationButton and
        // buttonSwitchMap are first re-anchored to its top edge.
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
                            // Visibility changes when the slide starts, so the list first appears
                            // at the animation's starting offset rather than in place.
                            recyclerViewPoisMap.setVisibility(View.VISIBLE);
                        }
                    })
                    .playOn(recyclerViewPoisMap);
        }

        // If we dont have a selected feature previously, we add it directly
        if(selectedFeaturePoi != null){
            // If we dont have the same selected Feature, we update the feature collection as well,
            if(!selectedFeaturePoi.getStringProperty("id").equals(idPoiSelected)) {
                switchPoisAnimation(idPoiSelected);
            } else {
                // Open POI Details, it is already selected

                Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                // Only these four types can be marked as visited. Any other type opens the details
                // screen without the visited extra.
                switch (typePoiSelected){
                    case "locked":
                    case "locked_promoted":
                    case "saved":
                    case "saved_promoted":
                        // An idUser of 0, which is also the default when the key is absent, is
                        // treated as no signed-in user, so nothing is marked visited.
                        if(sharedPreferences.getInt("idUser",0) != 0){
                            // Check if the point is within the visitable distance and not visited yet
                            if(getCoordinatesSelectedPOI(feature) != 0 && getCoordinatesSelectedPOI(feature) < Constants.DISTANCE_VISITABLE
                                    && !selectedFeaturePoi.getStringProperty("visited").equals("1")){

                                //Change the selected feature for the new one
                                if(featureCollection.features() != null) {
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
                                            // This is recorded only when the POI is found in the
                                            // collection. setPoiVisited below runs either way.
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
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map promoted"}, "select_action", idPoiSelected, "1");
                                } else if (communityName != null && !communityName.isEmpty()) {
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map community"}, "select_action", idPoiSelected, "1");
                                } else {
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map"}, "select_action", idPoiSelected, "1");
                                }
                            }
                        }
                        break;
                }

                intent.putExtra("namePoi", namePoi);
                intent.putExtra("idPoi", idPoiSelected);
                activityResultUpdatePoi.launch(intent);

                if (isPromoted) {
                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi promoted"}, "open", idPoiSelected, "1");
                } else if (communityName != null && !communityName.isEmpty()) {
                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi community"}, "open", idPoiSelected, "1");
                } else {
                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"map poi two clicks"}, "open", idPoiSelected, "1");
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

        // The route and navigation buttons are shown for any selected POI and hidden again in
        // deselectPoi.
        floatingAddToRoute.show();
        navigationButton.show();
        checkIfHasPointsNearbyToIdentify();

    }

    private void selectRoute(Feature feature, boolean loadMore, boolean loadRouting){
        // Selects a route feature: logs the event, loads its routing, scrolls and reveals the
        // route cards, and marks it selected in the route source.
        animateLottieStart();

        String idRouteSelected = feature.getStringProperty("id");
        boolean isPromoted = feature.getBooleanProperty("promoted");
        boolean isCommunityRoute = feature.getBooleanProperty("show_community_icon");

        if (feature.properties() != null) {
            feature.properties().addProperty("selected", true);
        }

        // Track event - Select POI/map item
        if (isPromoted) {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select route promoted"}, "select_action", feature.getStringProperty("id"), "2");

        } else if (isCommunityRoute) {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select route community"}, "select_action", feature.getStringProperty("id"), "2");
        } else {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select route"}, "select_action", feature.getStringProperty("id"), "2");
        }

        // Routing info is requested on every selection, including a repeat of the current route,
        // before the list is scrolled.
        getRouteRoutingInfo(idRouteSelected, loadRouting);
        if (!scrollToPositionListRouteBottomMap(idRouteSelected) && loadMore){
            getListMapRoutesLoaded();
            scrollToPositionListRouteBottomMap(idRouteSelected);
        }

        if (recyclerViewRoutesMap.getVisibility() == View.GONE || recyclerViewRoutesMap.getVisibility() == View.INVISIBLE) {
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
            // Re-selecting the current route changes no properties and, unlike POIs, opens
            // nothing.
            if(!selectedFeatureRoute.getStringProperty("id").equals(idRouteSelected)) {
                // If we dont have the same selected Feature, we update the feature collection as well,
                setSelectedPropertyFeatureCollectionsRoute(idRouteSelected);
            }
        } else {
            // Change the selected feature for the new one
            setSelectedPropertyFeatureCollectionsRoute(idRouteSelected);
        }

        // As with POIs, this must come after the comparison above, which needs the previous route.
        selectedFeatureRoute = feature;
    }

    // Scroll the poi list to the selected POI id,
    private boolean scrollToPositionListPoisBottomMap(String idPoiSelected){
        // Scrolling is skipped when the id equals the current selection. The result is true only
        // when a matching item was found and scrolled to.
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
     * animatorDeselect plays only when a POI was selected. The selection is cleared before
     * checkIfHasPointsNearbyToIdentify runs, so that check sees no selection.
     */
    private void deselectPoi(){
        // Start Animation for deselect
        if(selectedFeaturePoi != null) {
            // The deselect animation needs a prior selection to animate from.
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
            // While the tutorial is shown, the bottom sheet is left in its current state after the
            // list hides.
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

    private void deselectRoutes(){
        // Unselect the routes of the feature collection
        if(selectedFeatureRoute != null) {
            // The route source is rewritten only when a route was selected. The routing, item and
            // start/finish sources are cleared on every call.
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

        if(featureCollection != null && featureCollection.features() != null) {
            for(Feature f : featureCollection.features()){
                // Every feature is read for an "id" string and compared with equals. Features
                // without properties are skipped and keep their old values.
                if(f.getStringProperty("id").equals(idPoiSelected)){
                    if(f.properties() != null ) {
                        f.properties().addProperty("selected", true);
                        // POIs use sort key 0 for the selected feature and 1 for the others.
                        // setUnSelectedPropertyFeatureCollectionsPois resets every POI to 1 to
                        // match.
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
        if(featureCollectionRoutes != null && featureCollectionRoutes.features() != null) {
            for(Feature f : featureCollectionRoutes.features()){
                if(f.getStringProperty("id").equals(idRouteSelected)){
                    if(f.properties() != null ) {
                        f.properties().addProperty("selected", true);
                        // Routes use the opposite order to POIs: 1 for the selected route and 0
                        // for the others. setUnSelectedPropertyFeatureCollectionsRoutes resets
                        // every route to 0 to match.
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
        FilterMapAdapter filterMapAdapter = new FilterMapAdapter();
        LinearLayoutManager layoutManagerFilters = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewFilters.setLayoutManager(layoutManagerFilters);
        recyclerViewFilters.setAdapter(filterMapAdapter);
        // While enableFilters is true, this listener claims the gesture. SimpleOnItemTouchListener
        // ignores the events it then receives, so the filter items and the list's scrolling do not
        // react.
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
        // The adapter is created only on the first call. Later calls refresh the existing
        // adapter's data.
        if(recyclerViewDiscover.getAdapter() == null) {
            DiscoverAdapter discoverAdapter = new DiscoverAdapter();
            LinearLayoutManager layoutManagerPoisMap = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewDiscover.setLayoutManager(layoutManagerPoisMap);
            recyclerViewDiscover.setAdapter(discoverAdapter);
        } else {
            // Visible discover items are reported to analytics only while the bottom sheet is not
            // hidden, and before the data is refreshed.
            if(bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                setVisibleItemsDiscoverAnalytics();
            }
            recyclerViewDiscover.getAdapter().notifyDataSetChanged();
        }

        // Hide empty view and show the discover recycler
        layoutEmptyDiscover.setVisibility(View.GONE);
        recyclerViewDiscover.setVisibility(View.VISIBLE);
    }

    private void setRecyclerViewPoisMap(){
        // The snap helper and scroll listener are attached only in this one-time branch, so
        // repeated calls do not stack listeners.
        if(recyclerViewPoisMap.getAdapter() == null) {
            POIMapAdapter adapterPoisMap = new POIMapAdapter();
            LinearLayoutManager layoutManagerPoisMap = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewPoisMap.setLayoutManager(layoutManagerPoisMap);

            // Add snap linear helper
            SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerViewPoisMap);

            // Set the adapter on the next pass of the UI thread
            recyclerViewPoisMap.post(() -> recyclerViewPoisMap.setAdapter(adapterPoisMap));

            // Select the poi of the card snapped in the middle
            MiddleItemFinder.MiddleItemCallback callback = middleItemPosition -> {
                // The position is taken from the snapped view rather than middleItemPosition, so
                // the selected POI is the card PagerSnapHelper centres.
                View snapView = snapHelper.findSnapView(layoutManagerPoisMap);
                if (snapView != null) {
                    int newPosition = layoutManagerPoisMap.getPosition(snapView);
                    // This guards against a snapped position past the end of the list, for example
                    // after the list shrinks. loadMore is false, so a snap never triggers a
                    // reload.
                    if(newPosition < listPoisMapLoaded.size()){
                        selectPoi(listPoisMapLoaded.get(newPosition).getFeature(),false);
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[] {"select poi cards scroll"}, "select_action", listPoisMapLoaded.get(newPosition).getFeature().getStringProperty("id"), "1");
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
            // After a data refresh, the list is scrolled back to the selected POI if it is still
            // in the loaded list.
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

}
