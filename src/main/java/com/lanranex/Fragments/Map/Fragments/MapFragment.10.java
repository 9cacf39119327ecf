package com.lanranex.Fragments.Map.Fragments;

import static android.app.Activity.RESULT_OK;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.Fragments.Map.Models.RouteMap;
import com.lanranex.R;
import com.mapbox.android.core.location.LocationEngine;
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
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Shows points of interest or routes on a Mapbox map, depending on typeMapRoutes. It keeps the
 * user's selection when the map data is reloaded. The MapView has no lifecycle of its own, so
 * every lifecycle callback below must forward to it.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {

    private Context ctx;
    private MapView mapView;
    private MapboxMap mapbox;
    private boolean displayTutorial;
    private FeatureCollection featureCollection;
    private GeoJsonSource source;
    private ArrayList<RouteMap> listRoutesMapLoaded;
    private boolean firstLoad;
    private final ActivityResultLauncher<IntentSenderRequest> resultHandlerGPS;

    private Feature selectedFeaturePoi;
    private String idLastPoiVisited;

    private ActivityResultLauncher<Intent> activityResultMapList;
    private final Integer delayClick;
    private long mLastClickTime;
    private ActivityResultLauncher<Intent> activityResultUpdatePoi;
    private boolean loadPoisInit;
    private boolean avoidRequestLocationUpdate;
    private boolean typeMapRoutes;
    private ActivityResultLauncher<Intent> activityResultCreateRoute;
    private Feature selectedFeatureRoute;
    private FeatureCollection featureCollectionRoutes;
    private GeoJsonSource sourceRoutes;

    private JSONObject geojson;
    private JSONObject geojsonRoutes;
    private LatLngBounds boundsOld;
    private FloatingActionButton floatingLocation;
    private LocationComponent locationComponent;
    private LocationEngine locationEngine;
    private final Mapa_FragmentLocationCallback callback;
    private boolean filterVisited;
    private boolean filterSaved;
    private boolean filterLocked;

    /**
     * Reloads points of interest for the area currently on screen. Nothing loads in routes mode or
     * while the tutorial is shown.
     */
    public void resetPoisMap() {
        LatLngBounds bounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
        // Rounds the zoom to one decimal, e.g. 14.37 becomes 143.7, then 144, then 14.4.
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
     * Rebuilds the point source from geojson. When contentFiltered is false, the new response
     * replaces the collection. When it is true, new points are appended to the ones already shown.
     * Features are matched only by their "id" property.
     */
    private void resetFeatureCollection(boolean contentFiltered) {
        if (geojson != null) {
            if (featureCollection != null) {
                if (featureCollection.features() != null) {
                    if (!contentFiltered) {
                        Feature poi_selected = null;

                        // Looks for the selected point in the old collection before it is
                        // replaced. Only a match there causes the old instance to be carried over.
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
                                    // Removing while iterating is only safe because the loop
                                    // breaks right after. Without the break, the next iteration
                                    // would throw ConcurrentModificationException.
                                    featureCollection.features().remove(feature);
                                    break;
                                }
                            }

                            // The old instance goes back in place of the fresh copy, so properties
                            // already set on it survive the reload.
                            featureCollection.features().add(poi_selected);
                        }

                    } else {
                        List<Feature> featureCollectionAux = FeatureCollection.fromJson(String.valueOf(geojson)).features();

                        // Append only the features that are not already shown
                        if (featureCollectionAux != null) {
                            ArrayList<Feature> points = new ArrayList<>();

                            // Any id already on the map is dropped from the new batch. For
                            // example, with [A, B] shown and [B, C] received, only C is added and
                            // the shown B is left untouched.
                            for (Feature feature : featureCollectionAux) {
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
                // First load: the collection is built straight from the response with no merging.
                featureCollection = FeatureCollection.fromJson(String.valueOf(geojson));
            }

            // The point stored in idLastPoiVisited is forced to visited after every rebuild, so
            // older server data cannot show it as locked again. Only the first match is changed.
            if (featureCollection.features() != null) {
                for (Feature feature : featureCollection.features()) {
                    if (feature.getStringProperty("id").equals(idLastPoiVisited)) {

                        if (feature.properties() != null) {
                            feature.properties().addProperty("visited", "1");

                            // Saved and promoted variants keep those flags. Every other type,
                            // including "locked" and "saved", becomes plain "visited".
                            switch (feature.getStringProperty("type")) {
                                case "locked_saved":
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
            animateLottieFinal();
            // The map click listener is attached once, after the first data set is on the source.
            // The flag is then cleared so later reloads do not attach it again.
            if (loadPoisInit){
                listenerMapClick();
                loadPoisInit = false;
            }
            getListPoisMapLoaded();
        }
    }

    /**
     * Rebuilds the route source from geojsonRoutes and keeps the selected route marked as
     * selected, even when the new response no longer contains it.
     */
    private void resetFeatureCollectionRoutes() {
        if (geojsonRoutes != null) {
            featureCollectionRoutes = FeatureCollection.fromJson(String.valueOf(geojsonRoutes));

            if (featureCollectionRoutes != null && featureCollectionRoutes.features() != null) {
                boolean found = false;

                for (Feature feature : featureCollectionRoutes.features()) {
                    // When the selected route is in the new data, the fresh copy gets the
                    // selection flags and a symbol_sort_key of 1.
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

        // This runs even when geojsonRoutes is null, and then the source gets the previous
        // collection again.
        sourceRoutes.setGeoJson(featureCollectionRoutes);

        if (loadPoisInit) {
            listenerMapClick();
            loadPoisInit = false;
        }
        getListMapRoutesLoaded();
    }

    /**
     * Checks that high-accuracy location is enabled. If it is, the location component starts. If
     * the check fails with a resolvable error, the system dialog is shown through
     * resultHandlerGPS. Any other failure is ignored.
     */
    private void dialogActivateLocation() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client     = LocationServices.getSettingsClient(ctx);
        Task<LocationSettingsResponse> locationSettingsResponseTask = client.checkLocationSettings(builder.build());

        locationSettingsResponseTask.addOnSuccessListener((OnSuccessListener<LocationSettingsResponse>) locationSettingsResponse -> {
            // Success alone is not enough; the location component also needs a location to be
            // present.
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
     * Returns the location button to its inactive tint. It reloads the map data unless the
     * tutorial is showing.
     */
    private void setUpCancelUbication() {
        floatingLocation.setColorFilter(ContextCompat.getColor(ctx, R.color.black));

        if (!displayTutorial) {
            updateGeoJsonWithNewParameters();
        }
    }

    public void setBlackButtonLocation() {
        floatingLocation.setColorFilter(ContextCompat.getColor(ctx, R.color.black));
    }

    /**
     * These launchers have to be registered while the fragment is being created.
     * registerForActivityResult throws once the fragment has reached STARTED.
     */
    private void initActivityResultLauncher() {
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

                if (featureCollection.features() != null) {
                    for (Feature feature : featureCollection.features()) {
                        // The point to update is found by the id of selectedFeaturePoi, not by the
                        // idPoi extra. selectedFeaturePoi is then pointed at the updated instance.
                        if (feature.getStringProperty("id").equals(selectedFeaturePoi.getStringProperty("id"))) {

                            if (feature.properties() != null) {
                                // Maps the three flags to a type. visited gives the "visited"
                                // family, saved without visited gives "saved", and neither gives
                                // "locked". A "_promoted" or "_saved" suffix is added as the flags
                                // apply. "saved" is only ever set to "1" here, never cleared.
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
            // Gestures are turned back on whatever the result code is, but only when the camera is
            // tracking the compass.
            if (locationComponent != null && locationComponent.getCameraMode() == CameraMode.TRACKING_COMPASS) {
                mapbox.getUiSettings().setAllGesturesEnabled(true);
            }

            Intent intent = result.getData();

            if (result.getResultCode() == RESULT_OK) {
                String selectedPoi= null;

                // With no intent data, the camera still flies, to latitude 0 and longitude 0.
                double latitude = 0.0;
                double longitude = 0.0;

                if (intent != null) {
                    selectedPoi = intent.getStringExtra("idPoi");
                    latitude = intent.getDoubleExtra("latitude", 0.0);
                    longitude = intent.getDoubleExtra("longitude", 0.0);
                }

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

                // Zooms close in on the chosen point over 2000 ms with the map flat (tilt 0).
                mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position), 2000);
            }
        });

        activityResultCreateRoute = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                updateGeoJsonRoutesWithNewParameters();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // firstLoad lets the first resume be logged as a screen view before the fragment counts as
        // visible. The location engine starts only when the fragment is actually visible.
        if (isVisible() || firstLoad) {
            Tools.saveAndSetScreenOpen(ctx, this);
            Tools.logFirebaseEvent(ctx, new String[]{"screen_class", "screen_name"}, new String[]{getClass().getSimpleName(), "main"}, "screen_view");
        }

        if(isVisible()){
            initLocationEngine();
        }

        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }

        Tools.saveAndSetScreenClose(ctx, this);
    }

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

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }

        // Pending requests on the shared queue are cancelled so their responses do not reach a
        // destroyed fragment.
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
     * Fragments switched with show and hide get no onPause or onResume, so location updates and
     * screen tracking are toggled here instead.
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
            // Updates restart only if an engine already exists and avoidRequestLocationUpdate does
            // not block them.
            if (locationEngine != null && !avoidRequestLocationUpdate) {
                initLocationEngine();
            }
            Tools.saveAndSetScreenOpen(ctx, this);
        }
    }

    /**
     * Binds the routes currently loaded on the map. Each row opens RouteActivity.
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
            // The current binding position is read instead of the position parameter. This stays
            // correct when the click listener runs after items have moved.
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
                // Clicks within delayClick milliseconds of the last accepted click are ignored, so
                // a double tap does not open the route twice. mLastClickTime is shared by all
                // rows.
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(ctx, RouteActivity.class);

                // The logged category goes by precedence: own route first, then promoted, then
                // community, then a plain route.
                if (listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).isPropertyRoute()) {
                    intent.putExtra("myRoute", true);
                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"my route"}, "open", listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getId(), "2");
                } else {
                    intent.putExtra("myRoute", false);
                    if (listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).isPromoted()) {
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route promoted"}, "open", listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getId(), "2");
                    } else if(listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).isFromCommunity()) {
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route community"}, "open", listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getId(), "2");
                    } else{
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route"}, "open", listRoutesMapLoaded.get(holder.getBindingAdapterPosition()).getId(), "2");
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
}
