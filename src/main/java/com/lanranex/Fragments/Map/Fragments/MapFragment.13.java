package com.lanranex.Fragments.Map.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Map.Models.POIMap;
import com.lanranex.Fragments.Map.Models.PlacesSearch;
import com.lanranex.Fragments.Map.Models.RouteMap;
import com.lanranex.R;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen. The map, the two GeoJSON sources and their feature collections must all be set
 * before a history row can be clicked, because the click handler uses them directly.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {
    private ArrayList<PlacesSearch> listHistorySearch;
    private EditText editTextSearchMapa;
    private ImageView searchBarCross;
    private TextWatcher textWatcher;

    private BottomSheetBehavior bottomSheetBehavior;

    private RecyclerView recyclerViewPoisMap;

    private GeoJsonSource source;
    private GeoJsonSource sourceRoutes;

    private FeatureCollection featureCollection;
    private FeatureCollection featureCollectionRoutes;

    private ArrayList<POIMap> listPoisMapLoaded;
    private ArrayList<RouteMap> listRoutesMapLoaded;

    private Feature selectedFeaturePoi;
    private Feature selectedFeatureRoute;

    private Context ctx;

    private long mLastClickTime = 0;
    private final Integer delayClick;

    private boolean typeMapRoutes;

    private MapboxMap mapbox;

    /*
     *  ADAPTERS SEARCHES
     */


    // ADAPTER HISTORY SEARCHES

    private class HistorySearchMap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Row holder for the search history list. It holds only the title view, which also
         * receives the click.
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
            // The row count comes straight from listHistorySearch, so the adapter must be notified
            // whenever that list changes.
            return listHistorySearch.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches row views itself.
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_search, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolderVisits = (ViewHolder) holder;
            viewHolderVisits.textViewTitle.setText(listHistorySearch.get(holder.getAbsoluteAdapterPosition()).getTitle());
            viewHolderVisits.textViewTitle.setOnClickListener(v -> {
                // Clicks that arrive within delayClick ms of the last accepted one are ignored.
                // mLastClickTime belongs to the fragment, so one fast click throttles every row,
                // not just this one.
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) return;
                mLastClickTime = SystemClock.elapsedRealtime();
                // Default zoom for place, neighborhood, locality and city entries, and for entries
                // whose search type is null.
                double zoom = 12;
                // A null search type skips every branch, but the camera still moves and the search
                // bar is still filled below.
                if(listHistorySearch.get(holder.getBindingAdapterPosition()).getTypeSearch() != null){
                switch (listHistorySearch.get(holder.getBindingAdapterPosition()).getTypeSearch())   {
                    case "POI":
                        Feature featureSelected = Feature.fromJson(Objects.requireNonNull(listHistorySearch.get(holder.getBindingAdapterPosition()).getFeature()));
                            // The POI is matched by its "id" property so that a feature already on
                            // the map is not added to the list or the source a second time.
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
                                    // Icon resource name. For example, name_icon_map "museum" and
                                    // type "poi" give "ic_map_museum_poi".
                                    String new_icon = "ic_map_" + featureSelected.getStringProperty("name_icon_map") + "_" + featureSelected.getStringProperty("type");

                                    //SPONSOR
                                    boolean sponsor = featureSelected.getBooleanProperty("promoted");

                                    if (featureSelected.geometry() != null) {
                                        // GeoJSON stores a point as [longitude, latitude], so
                                        // index 0 is longitude and index 1 is latitude.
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

                                        // The whole collection is pushed back to the source so the
                                        // map redraws it with the added feature.
                                        source.setGeoJson(featureCollection);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Selection runs only when a different POI, or none, is currently
                            // selected, so clicking the selected POI again does not select it
                            // twice.
                            if (selectedFeaturePoi != null) {
                                if (!selectedFeaturePoi.getStringProperty("id").equals(featureSelected.getStringProperty("id"))) {
                                    selectPoi(featureSelected, true);
                                }
                            } else {
                                selectPoi(featureSelected, true);
                            }

                            setRecyclerViewPoisMap();

                            // The slide-in plays only when the list is hidden. The bottom sheet is
                            // hidden as the animation starts, so the two are not shown at the same
                            // time.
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

                            // The event label depends on the map mode. The last argument is "1"
                            // for POI results, "2" for routes and "11" for place results.
                            if(typeMapRoutes){
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map routes select result history poi"}, "select_action", listHistorySearch.get(holder.getAbsoluteAdapterPosition()).getId(), "1");
                            }else{
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map pois select result history poi"}, "select_action", listHistorySearch.get(holder.getAbsoluteAdapterPosition()).getId(), "1");
                            }
                        // POIs get a close street-level zoom, nearer than the default 12.
                        zoom = 17.75;
                        break;

                    case "place":
                    case "country":
                    case "region":
                    case "neighborhood":
                    case "locality":
                    case "city":
                        // An expanded sheet would cover the map, so it is collapsed before the
                        // camera moves.
                        if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                        // Only country (5) and region (8) change the zoom. The other place types
                        // keep 12.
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
                        // Unlike the POI branch, this branch expects featureCollectionRoutes to be
                        // non-null.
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
                                // The title and owner name are stored URL-encoded in the feature
                                // and are decoded as UTF-8.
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
                                    // Only the part of name_icon_map before the first underscore
                                    // is used. For example, "hiking_red" gives
                                    // "ic_map_hiking_no_selected", or
                                    // "ic_map_hiking_no_selected_promoted" when the route is
                                    // promoted.
                                    icon = "ic_map_" + routeSelected.getStringProperty("name_icon_map").split("_")[0] + "_no_selected_promoted";
                                }else{
                                    icon = "ic_map_" + routeSelected.getStringProperty("name_icon_map").split("_")[0] + "_no_selected";
                                }

                                createImageCommunity(commImage, commIcon, routeSelected.getStringProperty("name_icon_map"), routeSelected.getStringProperty("type"), icon, 2);

                                // Name of the selected icon variant, built from the same prefix,
                                // for example "ic_map_hiking_selected".
                                String icon2 = "ic_map_" + routeSelected.getStringProperty("name_icon_map").split("_")[0] + "_selected";
                                createImageCommunity(commImage, commIcon, routeSelected.getStringProperty("name_icon_map").split("_")[0] + "_selected", routeSelected.getStringProperty("type"), icon2, 3);

                                if(routeSelected.geometry() != null){
                                    JSONObject jsonObjectRoute = new JSONObject(routeSelected.geometry().toJson());
                                    JSONArray jsonArrayCoordinatesRoute = jsonObjectRoute.getJSONArray("coordinates");
                                    double longitudeRoute = Double.parseDouble(jsonArrayCoordinatesRoute.get(0).toString());
                                    double latitudeRoute = Double.parseDouble(jsonArrayCoordinatesRoute.get(1).toString());
                                    RouteMap newRoute = new RouteMap(idRoute, nameRoute, thumbnailRoute, totalPoisRoute, "", latitudeRoute, longitudeRoute, owner, ownerThumbnailRoute,  distanceRoute,  zoneRoute, isMine, routeSelected, sponsor);
                                    newRoute.setFromCommunity(routeSelected.getBooleanProperty("show_community_icon"));
                                    // The route enters the list only when it has a geometry, but
                                    // its feature is added to the source either way.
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


                        // Same rule as for POIs: the route is selected only when it is not already
                        // the selected one.
                        if(selectedFeatureRoute != null){
                            if(!selectedFeatureRoute.getStringProperty("id").equals(routeSelected.getStringProperty("id"))){
                                selectRoute(routeSelected, true, true);
                            }
                        }else{
                            selectRoute(routeSelected, true, true);
                        }

                        // Route results are always logged under the routes label, whatever the map
                        // mode.
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map routes select result route"}, "select_action", listHistorySearch.get(holder.getAbsoluteAdapterPosition()).getId(), "2");
                        break;
                    }

                    // Any non-null type other than "POI" and "route" reaches this block, including
                    // types not listed in the switch. It clears the selection for the current
                    // mode.
                    if(!(listHistorySearch.get(holder.getBindingAdapterPosition()).getTypeSearch().equals(("POI"))) && !(listHistorySearch.get(holder.getBindingAdapterPosition()).getTypeSearch().equals(("route")))){
                        if(typeMapRoutes){
                            deselectRoutes();
                            try {
                                // The title is URL-encoded so that spaces and other special
                                // characters survive in the event id. UTF-8 is always available on
                                // Java, so the catch is not reached in practice.
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map routes select result history mapbox"}, "select_action", URLEncoder.encode(listHistorySearch.get(holder.getAbsoluteAdapterPosition()).getTitle(),"UTF-8"),"11");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }else{
                            deselectPoi();
                            try {
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map pois select result history mapbox"}, "select_action",  URLEncoder.encode(listHistorySearch.get(holder.getAbsoluteAdapterPosition()).getTitle(),"UTF-8"), "11");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            }

                // The camera target comes from the coordinates stored in the history entry, not
                // from the feature geometry.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(listHistorySearch.get(holder.getBindingAdapterPosition()).getLatitude(), listHistorySearch.get(holder.getBindingAdapterPosition()).getLongitude())) // Sets the new camera position
                        .zoom(zoom) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder
                // The camera moves to the target in a 2000 ms animation.
                mapbox.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition), 2000);

                // The watcher is removed before the text is set and added back afterwards, so that
                // filling in the title does not start a new search.
                editTextSearchMapa.removeTextChangedListener(textWatcher);
                editTextSearchMapa.setText(listHistorySearch.get(holder.getBindingAdapterPosition()).getTitle());
                editTextSearchMapa.addTextChangedListener(textWatcher);
                // The field now contains text, so the clear button is shown.
                searchBarCross.setVisibility(View.VISIBLE);
                resetAndHideLayoutResultsSearch();
                editTextSearchMapa.clearFocus();
                Tools.hideKeyboardFrom(ctx, editTextSearchMapa);
            });
        }
    }
}
