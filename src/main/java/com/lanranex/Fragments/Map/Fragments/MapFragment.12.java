package com.lanranex.Fragments.Map.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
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
     * Map screen showing POIs and routes as GeoJSON sources, with a search field whose results can
     * add features to those sources and move the camera.
     */
    public class MapFragment extends Fragment implements OnMapReadyCallback {

        private MapboxMap mapbox;

        private Context ctx;

        private BottomSheetBehavior bottomSheetBehavior;

        private RecyclerView recyclerViewPoisMap;

        //Declaration of POI's sources and features to add to the map

        private GeoJsonSource source;
        private FeatureCollection featureCollection;

        //Declaration of ROUTE's sources and features to add to the map

        private GeoJsonSource sourceRoutes;
        private FeatureCollection featureCollectionRoutes;

        /**
         * Current selections. They are compared with new picks by their "id" property.
         */
        private Feature selectedFeaturePoi;
        private Feature selectedFeatureRoute;

        private TextWatcher textWatcher;

        /**
         * Kept in step with the POI and route feature collections when search results are added to
         * the map.
         */
        private ArrayList<POIMap> listPoisMapLoaded;
        private ArrayList<RouteMap> listRoutesMapLoaded;


        private final Handler handler;

        private final Runnable inputFinishChecker;

        private EditText editTextSearchMapa;

        private ProgressBar progressLoadingSearch;


        /**
         * Milliseconds, compared against SystemClock.elapsedRealtime() differences.
         */
        private final Integer delayClick;

        /**
         * Shared by every result row, so the debounce window covers the whole list, not one item.
         */
        private long mLastClickTime;

        private boolean cancelRequest;

        /**
         * Chooses which selection is cleared and which analytics label is sent for place results.
         */
        private boolean typeMapRoutes;

        /*Adapter used by the RecyclerView to add search results*/
        private class AdapterSearchMap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            /**
             * Starts empty, so getItemCount is 0 until setArrayListResults is called.
             */
            private ArrayList<PlacesSearch> listResults = new ArrayList<>();


            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_resultados_search_map, parent, false);
                return new ViewHolder(view);
            }

            /*Method used to bind the elements of a RecyclerView item with the list and perform some actions*/
            @SuppressLint({"NotifyDataSetChanged", "SetTextI18n"})
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ViewHolder viewHolder = (ViewHolder) holder;

                //Setting the texts of the search results.
                viewHolder.textViewtitle.setText(listResults.get(holder.getBindingAdapterPosition()).getTitle());
                viewHolder.textViewDescription.setText(listResults.get(holder.getBindingAdapterPosition()).getDescription());

                // An unlisted POI category sets no drawable here, so the row keeps whatever icon
                // its view already had.
                if (listResults.get(holder.getBindingAdapterPosition()).getTypeSearch().equals("POI")) {
                    switch (listResults.get(holder.getBindingAdapterPosition()).getCategory()) {
                        case "park":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_park));
                            break;
                        case "fountain":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_fountain));
                            break;
                        case "attraction":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_attraction));
                            break;
                        case "administrative":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_administrative));
                            break;
                        case "cultural":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_cultural));
                            break;
                        case "religious":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_religious));
                            break;
                        case "bridge":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_bridge));
                            break;
                        case "monument":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_monument));
                            break;
                        case "historical":
                            viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_filter_historical));
                            break;
                    }

                } else if (listResults.get(holder.getBindingAdapterPosition()).getTypeSearch().equals("route")) {
                    viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_route_search_map));
                } else {
                    viewHolder.imageViewTypePlace.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_poi_search_map));
                }
                // Every row icon is tinted black whatever drawable was chosen.
                viewHolder.imageViewTypePlace.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.black)));

                //ClickListener to the search result option
                viewHolder.itemSearchPlaces.setOnClickListener(view -> {
                    // Taps closer together than delayClick milliseconds are dropped.
                    // elapsedRealtime is monotonic, so changing the wall clock cannot block or
                    // allow a tap.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                        return;
                    }

                    mLastClickTime = SystemClock.elapsedRealtime();

                    cancelRequest = true;
                    // Drops any pending inputFinishChecker on the handler, so a delayed search
                    // check queued while typing cannot run after a result has been picked.
                    handler.removeCallbacks(inputFinishChecker);
                    progressLoadingSearch.setVisibility(View.GONE);

                    setUserHistorySearch(listResults.get(holder.getBindingAdapterPosition()).getId(), listResults.get(holder.getBindingAdapterPosition()).getTitle(), listResults.get(holder.getBindingAdapterPosition()).getLatitude(), listResults.get(holder.getBindingAdapterPosition()).getLongitude(), listResults.get(holder.getBindingAdapterPosition()).getTypeSearch());

                    // Default zoom for neighborhood, place, city, locality and any type not listed
                    // below. Region uses 8, country 5, route 15 and POI 17.75.
                    double zoomSearch = 12;
                    // With a null type the switch and the deselect step are skipped, but the
                    // camera still moves to the result at zoom 12.
                    if (listResults.get(holder.getBindingAdapterPosition()).getTypeSearch() != null) {
                        switch (listResults.get(holder.getBindingAdapterPosition()).getTypeSearch()) {
                            case "neighborhood":
                            case "place":
                            case "city":
                            case "locality":
                                // The sheet is collapsed only from the expanded state. Any other
                                // state is left unchanged.
                                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                }
                                break;
                            case "region":
                                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                }
                                zoomSearch = 8;
                                break;
                            case "country":
                                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                }
                                zoomSearch = 5;
                                break;
                            case "POI": {
                                zoomSearch = 17.75;
                                // Throws NullPointerException if a POI result carries no feature
                                // JSON.
                                Feature feature = Feature.fromJson(Objects.requireNonNull(listResults.get(holder.getBindingAdapterPosition()).getFeature()));
                                //check whether the poi is already on the map source
                                boolean resultIsPoiOnSourceMap = false;
                                // Matches on the "id" property, so a POI already loaded is not
                                // added twice to the source or to listPoisMapLoaded.
                                if (featureCollection.features() != null) {
                                    for (Feature feature2 : featureCollection.features()) {
                                        if (feature2.getStringProperty("id").equals(feature.getStringProperty("id"))) {
                                            resultIsPoiOnSourceMap = true;
                                            break;
                                        }
                                    }
                                }
                                if (!resultIsPoiOnSourceMap) {
                                    try {
                                        String id = feature.getStringProperty("id");
                                        String idImage = feature.getStringProperty("image");
                                        String title = feature.getStringProperty("title");
                                        String rating = feature.getStringProperty("avg_rating");
                                        String ratingTotal = feature.getStringProperty("total_ratings");
                                        String category = feature.getStringProperty("poi_category");
                                        String type = feature.getStringProperty("type");
                                        // For example, name_icon_map "x" and type "y" give
                                        // "ic_map_x_y".
                                        String imageIcon = "ic_map_" + feature.getStringProperty("name_icon_map") + "_" + feature.getStringProperty("type");
                                        boolean isPromoted = feature.getBooleanProperty("promoted");

                                        // A feature without geometry is not added to the list or
                                        // to the source, so the two stay in step.
                                        if (feature.geometry() != null) {
                                            JSONArray jsonArrayCoordinate = new JSONObject(
                                                    Objects.requireNonNull(feature.geometry()).toJson()
                                            ).getJSONArray("coordinates");
                                            // GeoJSON point coordinates are ordered [longitude,
                                            // latitude], so index 0 is longitude.
                                            double longitude = Double.parseDouble(jsonArrayCoordinate.get(0).toString());
                                            double latitude = Double.parseDouble(jsonArrayCoordinate.get(1).toString());

                                            double distance = calculateDistanceOfPoints(latitude, longitude);

                                            POIMap poiMap = new POIMap(id, title, idImage, category, rating, ratingTotal, latitude, longitude, distance, imageIcon, type, feature, isPromoted);
                                            listPoisMapLoaded.add(poiMap);

                                            // If features() is null the feature is not stored, but
                                            // setGeoJson still republishes the collection.
                                            if (featureCollection.features() != null) {
                                                featureCollection.features().add(feature);
                                            }

                                            // Pushes the mutated collection to the map. Adding to
                                            // the list alone does not redraw the layer.
                                            source.setGeoJson(featureCollection);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // selectPoi runs only when nothing is selected or a POI with a
                                // different id is selected. Re-picking the selected POI leaves the
                                // selection as it is.
                                if (selectedFeaturePoi != null) {
                                    if (!selectedFeaturePoi.getStringProperty("id").equals(feature.getStringProperty("id"))) {
                                        selectPoi(feature, true);
                                    }
                                } else {
                                    selectPoi(feature, true);
                                }

                                // Rebuilt after the possible add, so the new POI appears in the
                                // carousel.
                                setRecyclerViewPoisMap();

                                // The slide-in plays only when the carousel is not already
                                // visible. At animation start the bottom sheet is hidden and the
                                // carousel shown, so the two never overlap.
                                if (recyclerViewPoisMap.getVisibility() != View.VISIBLE) {
                                    YoYo.with(Techniques.SlideInUp).
                                            duration(250)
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
                                if (typeMapRoutes) {
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map routes select result poi"}, "select_action", listResults.get(holder.getAbsoluteAdapterPosition()).getId(), "1");
                                } else {
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map pois select result poi"}, "select_action", listResults.get(holder.getAbsoluteAdapterPosition()).getId(), "1");
                                }
                                break;
                            }
                            case "route": {
                                zoomSearch = 15;
                                Feature feature = Feature.fromJson(Objects.requireNonNull(listResults.get(holder.getBindingAdapterPosition()).getFeature()));
                                //check whether the route is already on the map source
                                boolean resultRouteIsOnSourceMap = false;
                                // Same id check as for POIs, against the route collection.
                                if (featureCollectionRoutes.features() != null) {
                                    for (Feature feature2 : featureCollectionRoutes.features()) {
                                        if (feature2.getStringProperty("id").equals(feature.getStringProperty("id"))) {
                                            resultRouteIsOnSourceMap = true;
                                            break;
                                        }
                                    }
                                }
                                //route not yet on the map source
                                if (!resultRouteIsOnSourceMap) {
                                    try {
                                        String id = feature.getStringProperty("id");
                                        // title and owner_username are URL-decoded before display.
                                        // "UTF-8" is always supported, but the checked exception
                                        // must still be caught.
                                        String title = URLDecoder.decode(feature.getStringProperty("title"), "UTF-8");
                                        String idImage = feature.getStringProperty("image");
                                        String ratingTotal = feature.getStringProperty("total_ratings");
                                        String distance = feature.getStringProperty("distance");
                                        String ownerUsername = URLDecoder.decode(feature.getStringProperty("owner_username"), "UTF-8");
                                        String profilePic = feature.getStringProperty("owner_profile_pic");
                                        String numSteps = feature.getStringProperty("num_items");
                                        boolean isMine = feature.getBooleanProperty("is_mine");
                                        boolean isRoutePromoted = feature.getBooleanProperty("promoted");

                                        String community_name = feature.getStringProperty("community_name");
                                        String iconCommunity = feature.getStringProperty("community_map_icon");

                                        String routeRegular_NoSelectedIcon;

                                        if (isRoutePromoted) {
                                            // Only the text before the first "_" of name_icon_map
                                            // is used. For example "abc_def" gives
                                            // "ic_map_abc_no_selected", or
                                            // "ic_map_abc_no_selected_promoted" when promoted.
                                            routeRegular_NoSelectedIcon = "ic_map_" + feature.getStringProperty("name_icon_map").split("_")[0] + "_no_selected_promoted";
                                        } else {
                                            routeRegular_NoSelectedIcon = "ic_map_" + feature.getStringProperty("name_icon_map").split("_")[0] + "_no_selected";
                                        }
                                        createImageCommunity(community_name, iconCommunity, feature.getStringProperty("name_icon_map"), feature.getStringProperty("type"), routeRegular_NoSelectedIcon, 2);

                                        String routeSelected = "ic_map_" + feature.getStringProperty("name_icon_map").split("_")[0] + "_selected";
                                        createImageCommunity(community_name, iconCommunity, feature.getStringProperty("name_icon_map").split("_")[0] + "_selected", feature.getStringProperty("type"), routeSelected, 3);

                                        // Unlike POIs, the route feature is added to the source
                                        // even without geometry. Only the RouteMap list entry
                                        // depends on geometry.
                                        if (feature.geometry() != null) {
                                            JSONArray jsonArrayCoordinate = new JSONObject(Objects.requireNonNull(feature.geometry()).toJson()).getJSONArray("coordinates");
                                            double longitude = Double.parseDouble(jsonArrayCoordinate.get(0).toString());
                                            double latitude = Double.parseDouble(jsonArrayCoordinate.get(1).toString());

                                            RouteMap routeMap = new RouteMap(id, title, idImage, ratingTotal, "", latitude, longitude, ownerUsername, profilePic, distance, numSteps, isMine, feature, isRoutePromoted);
                                            routeMap.setFromCommunity(feature.getBooleanProperty("show_community_icon"));
                                            listRoutesMapLoaded.add(routeMap);
                                        }

                                        if (featureCollectionRoutes.features() != null) {
                                            featureCollectionRoutes.features().add(feature);
                                        }

                                        sourceRoutes.setGeoJson(featureCollectionRoutes);
                                    } catch (UnsupportedEncodingException | JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                                setRecyclerViewRoutesMap();

                                // selectRoute runs only when no route is selected or a route with
                                // a different id is selected.
                                if (selectedFeatureRoute != null) {
                                    if (!selectedFeatureRoute.getStringProperty("id").equals(feature.getStringProperty("id")))
                                        selectRoute(feature, true, true);
                                } else {
                                    selectRoute(feature, true, true);
                                }

                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map routes select result route"}, "select_action", listResults.get(holder.getAbsoluteAdapterPosition()).getId(), "2");

                                break;
                            }
                        }

                        // Any result that is neither a POI nor a route clears the current
                        // selection for the active map mode. The title is URL-encoded before it is
                        // logged.
                        if (!listResults.get(holder.getBindingAdapterPosition()).getTypeSearch().equals("POI") && !listResults.get(holder.getBindingAdapterPosition()).getTypeSearch().equals("route")) {
                            if (typeMapRoutes) {
                                deselectRoutes();
                                try {
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map routes select result mapbox"}, "select_action", URLEncoder.encode(listResults.get(holder.getAbsoluteAdapterPosition()).getTitle(), "UTF-8"), "11");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                deselectPoi();
                                try {
                                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"map pois select result mapbox"}, "select_action", URLEncoder.encode(listResults.get(holder.getAbsoluteAdapterPosition()).getTitle(), "UTF-8"), "11");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // The camera targets the search result's own coordinates, not the feature
                    // geometry, with a 2000 ms animation.
                    CameraPosition positionCamera = new CameraPosition.Builder()
                            .target(new LatLng(listResults.get(holder.getBindingAdapterPosition()).getLatitude(), listResults.get(holder.getBindingAdapterPosition()).getLongitude()))
                            .zoom(zoomSearch)
                            .build();

                    mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(positionCamera), 2000);

                    // The listener is detached while the chosen title is written, so this
                    // programmatic change does not trigger a new search. It must be re-added right
                    // after, or typing stops searching.
                    editTextSearchMapa.removeTextChangedListener(textWatcher);
                    editTextSearchMapa.setText(listResults.get(holder.getBindingAdapterPosition()).getTitle());
                    editTextSearchMapa.addTextChangedListener(textWatcher);


                    // After a pick, the results panel is reset, the field loses focus and the
                    // keyboard is hidden.
                    resetAndHideLayoutResultsSearch();

                    editTextSearchMapa.clearFocus();

                    Tools.hideKeyboardFrom(ctx, editTextSearchMapa);
                });

            }

            @Override
            public int getItemCount() {
                return listResults.size();
            }

            /**
             * Only swaps the list reference. The RecyclerView shows the new rows only after the
             * adapter is notified.
             */
            public void setArrayListResults(ArrayList<PlacesSearch> listResults) {
                this.listResults = listResults;
            }


            public class ViewHolder extends RecyclerView.ViewHolder {

                private final TextView textViewtitle;
                private final TextView textViewDescription;
                private final ConstraintLayout itemSearchPlaces;
                private final ImageView imageViewTypePlace;

                public ViewHolder(View view) {
                    super(view);

                    textViewtitle = view.findViewById(R.id.textViewTitle);
                    textViewDescription = view.findViewById(R.id.textViewDescription);
                    itemSearchPlaces = view.findViewById(R.id.itemSearchPlaces);
                    imageViewTypePlace = view.findViewById(R.id.imageViewTypePlace);
                }
            }
        }
    }
