package com.lanranex.Fragments.Map.Fragments;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.android.volley.Request;
import com.lanranex.Activities.General.RewardWonActivity;
import com.lanranex.Activities.Map.Activities.MapListActivity;
import com.lanranex.Activities.Map.Models.MapListItem;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Map.Models.FilterMap;
import com.lanranex.Fragments.Map.Models.POIMap;
import com.lanranex.R;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen that shows either POIs or routes, depending on typeMapRoutes. Each server call posts
 * JSON and branches on the rc code in the reply: 100 means success and 500 means a server error.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {

    //VARS
    private Context ctx;
    /**
     * True while a loadPois request is pending.
     */
    private boolean enableFilters;
    private boolean displayTutorial;
    private ArrayList<POIMap> listPoisMapLoaded;
    private ArrayList<MapListItem> listMapListItems;
    private JSONObject geojson, geojsonRoutes;
    //MAP
    private LocationComponent locationComponent;
    private MapboxMap mapbox;
    private FeatureCollection featureCollection;
    private Feature selectedFeaturePoi, selectedFeatureRoute;
    private ActivityResultLauncher<Intent> activityResultMapList;

    //SOURCES MAP
    private GeoJsonSource source, sourceRoutes;
    /**
     * True when the map shows routes, false when it shows POIs. The response handlers check it
     * again when a reply arrives.
     */
    private boolean typeMapRoutes;

    //ROUTING INFO
    private GeoJsonSource geoJsonSourceRoutesRouting, sourceItemsRoute, sourceStartFinishRoute;


    //VIEWS
    private LinearLayout buttonSwitchMap, progressBarViewMore;
    private RecyclerView recyclerViewPoisMap, recyclerViewFilters;
    private ArrayList<MapListItem> listMapListRoutes;
    private ArrayList<FilterMap> listFilterMapQUERY;
    private TextView textViewViewMore;

    //UTILS
    private boolean firstLoad;

    /**
     * Posts the visible bounds and zoom, then opens the list screen with the POIs inside the
     * current visible region plus all loaded routes. A toast is shown instead when that list is
     * empty.
     */
    private void getMapListPois(Double latNorth, Double latSouth, Double lngEast, Double lngWest, Double zoom) {
        try {
            JSONObject data = new JSONObject();
            data.put("latNorth", latNorth);
            data.put("latSouth", latSouth);
            data.put("lngEast", lngEast);
            data.put("lngWest", lngWest);
            data.put("zoom", zoom);

            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.example/v19/places/getMapPois.php", data,
                    response -> {
                        try {
                            listMapListItems = new ArrayList<>();
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    if (featureCollection != null) {
                                        if (featureCollection.features() != null) {
                                            // Items are built from the feature collection already
                                            // loaded on the map, not from this response body. The
                                            // response is only read for its rc.
                                            for (Feature f : featureCollection.features()) {

                                                try {
                                                    String idPoi = f.getStringProperty("id");
                                                    String imagePoi = f.getStringProperty("image");
                                                    String namePoi = f.getStringProperty("title");
                                                    String avgRatingPoi = f.getStringProperty("avg_rating");
                                                    String totalRatingPoi = f.getStringProperty("total_ratings");
                                                    String category = f.getStringProperty("poi_category");
                                                    String placeName = f.getStringProperty("name_icon_map");
                                                    String type = f.getStringProperty("type");
                                                    // Icon name pattern. Example: name_icon_map "museum"
                                                    // and type "visited" give "ic_map_museum_visited".
                                                    String nameIconMap = "ic_map_" + placeName + "_" + type;
                                                    //EXTRACT LOCATION
                                                    if (f.geometry() != null) {
                                                        JSONObject jsonGeometry = new JSONObject(f.geometry().toJson());
                                                        JSONArray arrayLatLng = jsonGeometry.getJSONArray("coordinates");
                                                        // GeoJSON stores a point as [longitude, latitude],
                                                        // so index 0 is the longitude and index 1 the
                                                        // latitude.
                                                        Double lng = Double.parseDouble(arrayLatLng.get(0).toString());
                                                        Double lat = Double.parseDouble(arrayLatLng.get(1).toString());
                                                        // A feature counts as visited or saved only when the
                                                        // property is exactly the string "1".
                                                        boolean visited = f.getStringProperty("visited").equals("1");
                                                        boolean saved = f.getStringProperty("saved").equals("1");
                                                        listMapListItems.add(new MapListItem(idPoi, imagePoi, namePoi, avgRatingPoi, totalRatingPoi, category,
                                                                nameIconMap, lat, lng, visited, saved, null, null, null, null, 1));
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    //CHECK EMPTY  AND CHECK VISIBLE BOUNDS
                                    LatLngBounds latLngBounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
                                    ArrayList<MapListItem> finalList = new ArrayList<>();
                                    for (MapListItem m : listMapListItems) {
                                        //Only pois
                                        if (m.getType() == 1) {
                                            //Check is bounds
                                            if (m.getLatitude() <= latLngBounds.getLatNorth() && m.getLatitude() >= latLngBounds.getLatSouth() && m.getLongitude() <= latLngBounds.getLonEast() && m.getLongitude() >= latLngBounds.getLonWest()) {
                                                finalList.add(m);
                                            }
                                        }
                                    }

                                    //ADD ROUTES
                                    finalList.addAll(listMapListRoutes);

                                    //Open activity list with all features
                                    if (finalList.isEmpty()) {
                                        Toast.makeText(ctx, ctx.getString(R.string.map_empty_pois), Toast.LENGTH_SHORT).show();
                                    } else {

                                        // Rounds the zoom to one decimal. Example: 14.37 * 10 =
                                        // 143.7, rounds to 144, and 144 / 10 = 14.4. The cast
                                        // before the division keeps it from being an integer
                                        // division.
                                        double zoomM = (double) Math.round(mapbox.getCameraPosition().zoom * 10) / 10;
                                        Intent intent = new Intent(ctx, MapListActivity.class);
                                        // The list order is random on every open, so the order in
                                        // the list screen carries no meaning.
                                        Collections.shuffle(finalList);
                                        intent.putExtra("listMapItems", finalList);
                                        // userLat and userLng are only put in the intent when a
                                        // last known location exists, so the list screen must
                                        // handle them being absent.
                                        if (locationComponent != null) {
                                            if (locationComponent.getLastKnownLocation() != null) {
                                                double lat = locationComponent.getLastKnownLocation().getLatitude();
                                                double lng = locationComponent.getLastKnownLocation().getLongitude();
                                                intent.putExtra("userLat", lat);
                                                intent.putExtra("userLng", lng);
                                            }
                                        }
                                        intent.putExtra("latNorth", latLngBounds.getLatNorth());
                                        intent.putExtra("latSouth", latLngBounds.getLatSouth());
                                        intent.putExtra("lngEast", latLngBounds.getLonEast());
                                        intent.putExtra("lngWest", latLngBounds.getLonWest());
                                        intent.putExtra("zoom", zoomM);
                                        activityResultMapList.launch(intent);
                                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"discover map"}, "open");
                                    }


                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // Runs for every rc, including codes not handled above, but not when
                            // parsing the response throws.
                            textViewViewMore.setEnabled(true);
                            progressBarViewMore.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //MARKS THE POI AS VISITED AND UNLOCKS IT
    private void setPoiVisited(String idPoi) {
        try {
            JSONObject data = new JSONObject();
            data.put("idPoi", idPoi);
            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.example/v19/places/setPoiVisited.php", data,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));

                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 101:
                                    Toast.makeText(ctx, ctx.getString(R.string.error_ko), Toast.LENGTH_SHORT).show();
                                    break;
                                case 100:
                                // 100 and 118 share the local update on purpose. Only 118 also
                                // opens the reward screen below.
                                case 118:
                                    //UPDATE THE VISITED POI
                                    for (int i = 0; i < listPoisMapLoaded.size(); i++) {
                                        if (listPoisMapLoaded.get(i).getId().equals(idPoi)) {
                                            Feature feature = listPoisMapLoaded.get(i).getFeature();
                                            if (feature.properties() != null) {
                                                feature.properties().addProperty("visited", "1");
                                                String type = feature.getStringProperty("type");
                                                // Only the three listed locked variants keep their
                                                // suffix. Any other type, including ones already
                                                // visited, becomes plain "visited".
                                                switch (type) {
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

                                                String nameIconMap = "ic_map_" + feature.getStringProperty("name_icon_map") + "_" + feature.getStringProperty("type");
                                                String nameCommunity = feature.getStringProperty("community_name");
                                                String imageCommunity = feature.getStringProperty("community_image");

                                            }
                                            String typePoi = feature.getStringProperty("type");
                                            // Only the part of the type before the first "-" goes
                                            // into the icon name. Example: type "a-b" gives
                                            // "ic_map_<name>_a". A type with no "-" is used whole.
                                            String[] typeVals = typePoi.split("-");
                                            String nameIconMap = "ic_map_" + feature.getStringProperty("name_icon_map") + "_" + typeVals[0];
                                            listPoisMapLoaded.get(i).setNameIconMap(nameIconMap);
                                            listPoisMapLoaded.get(i).setAnimated(true);

                                            //UPDATE POIS MAP LOADED
                                            if (recyclerViewPoisMap.getAdapter() != null) {
                                                // The item is passed as payload so the adapter can
                                                // rebind just that row, for example to play the
                                                // unlock animation set above.
                                                recyclerViewPoisMap.getAdapter().notifyItemChanged(i, listPoisMapLoaded.get(i));
                                            }

                                        }
                                    }

                                    if (rc == 118) {
                                        //TROPHY WON
                                        JSONObject dataReward = obj.getJSONObject("data");
                                        String idRoute = dataReward.getString("routeId");
                                        // These reward fields come URL-encoded and are decoded as
                                        // UTF-8. A decoding failure lands in the catch below and
                                        // stops the reward screen from opening.
                                        String routeName = URLDecoder.decode(dataReward.getString("routeName"), "UTF-8");
                                        String ownerName = URLDecoder.decode(dataReward.getString("ownerName"), "UTF-8");
                                        String icon = dataReward.getString("icon");
                                        String rewardName = URLDecoder.decode(dataReward.getString("rewardName"), "UTF-8");

                                        Intent intent = new Intent(ctx, RewardWonActivity.class);
                                        intent.putExtra("idRoute", idRoute);
                                        intent.putExtra("routeName", routeName);
                                        intent.putExtra("ownerName", ownerName);
                                        intent.putExtra("icon", icon);
                                        intent.putExtra("rewardName", rewardName);
                                        startActivity(intent);

                                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"assign code promotion route"}, "select_action", idRoute, "2");
                                    }

                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // Runs after every rc that parses, including 101 and 500, so the
                            // nearby-points check is refreshed even when marking failed.
                            checkIfHasPointsNearbyToIdentify();
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests POIs for the given bounds, visit, save and lock flags, and the selected categories.
     * On success it redraws the POI layer and refreshes the discover list.
     */
    private void loadPois(Double latNorth, Double latSouth, Double lngEast, Double lngWest, Double zoom, Boolean filterVisited, Boolean filterSaved, Boolean filterLocked, boolean resize) {
        try {
            // enableFilters is true while this request is pending and is set back to false once a
            // response is parsed.
            enableFilters = true;

            JSONObject data = new JSONObject();
            data.put("latNorth", latNorth);
            data.put("latSouth", latSouth);
            data.put("lngEast", lngEast);
            data.put("lngWest", lngWest);
            data.put("zoom", zoom);
            data.put("filterVisited", filterVisited);
            data.put("filterSaved", filterSaved);
            data.put("filterLocked", filterLocked);
            //FILTERS
            JSONArray filters = new JSONArray();
            // Every entry in listFilterMapQUERY is sent by its database name. An empty list sends
            // an empty categories array.
            for (FilterMap f : listFilterMapQUERY) {
                filters.put(f.getNameDB());
            }
            data.put("categories", filters);


            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.example/v19/places/getMapPois.php", data,
                    response -> {
                        try {
                            //CLEAR ALL ROUTES INFO
                            sourceRoutes.setGeoJson(FeatureCollection.fromJson(""));
                            geoJsonSourceRoutesRouting.setGeoJson(FeatureCollection.fromJson(""));
                            sourceItemsRoute.setGeoJson(FeatureCollection.fromJson(""));
                            sourceStartFinishRoute.setGeoJson(FeatureCollection.fromJson(""));
                            selectedFeatureRoute = null;

                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:

                                    JSONObject dataPois = obj.getJSONObject("data");
                                    // geojson is kept as its own parsed copy of the data object.
                                    // It is stored even in routes mode, where it is not drawn.
                                    geojson = new JSONObject(dataPois.toString());

                                    //RESET MAP LIST ITEMS
                                    listMapListItems = new ArrayList<>();

                                    //REFRESH FEATURE COLLECTION AND RELOAD INFO
                                    if (!typeMapRoutes) {
                                        if (source != null) {
                                            resetFeatureCollection(resize);

                                            //DRAW RING AT USER LOCATION ON FIRST LOAD
                                            if (featureCollection != null && locationComponent != null && locationComponent.getLastKnownLocation() != null && firstLoad) {
                                                Double latUser = locationComponent.getLastKnownLocation().getLatitude();
                                                Double lngUser = locationComponent.getLastKnownLocation().getLongitude();
                                                Point point = Point.fromLngLat(lngUser, latUser);
                                                createRing(point);
                                                firstLoad = false;
                                            }

                                            //CHECK IF HAS POIS TO IDENTIFY
                                            checkIfHasPointsNearbyToIdentify();

                                        }

                                        // LOAD DISCOVER MAP LIST
                                        getMapPoisDiscover();
                                    }

                                    //TUTORIAL
                                    if (displayTutorial) {
                                        showTutorialMap();
                                    }

                                    break;
                                case 101:
                                    break;
                                case 500:
                                    //SHOW SERVER ERROR
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            buttonSwitchMap.setEnabled(true);
                            enableFilters = false;


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> {
                buttonSwitchMap.setEnabled(true);
                recyclerViewFilters.setEnabled(true);
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });
            //SHOW LOADING LOTTIE
            animateLottieStart();
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //GET ALL ROUTES IN THE GIVEN BOUNDS
    private void getMapRoutes(Double latNorth, Double latSouth, Double lngEast, Double lngWest) {
        try {
            JSONObject data = new JSONObject();
            data.put("latNorth", latNorth);
            data.put("latSouth", latSouth);
            data.put("lngEast", lngEast);
            data.put("lngWest", lngWest);

            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.example/v19/routes/getMapRoutes.php", data,
                    response -> {
                        try {
                            //CLEAR ALL POIS SOURCE
                            source.setGeoJson(FeatureCollection.fromJson(""));
                            selectedFeaturePoi = null;

                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:

                                    JSONObject dataRoutes = obj.getJSONObject("data");
                                    geojsonRoutes = new JSONObject(dataRoutes.toString());

                                    //REFRESH FEATURE COLLECTION AND RELOAD INFO
                                    if (typeMapRoutes) {
                                        resetFeatureCollectionRoutes();
                                    }
                                    break;
                                case 101:
                                    break;
                                case 500:
                                    //SHOW SERVER ERROR
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            buttonSwitchMap.setEnabled(true);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Placed outside the try, so the loading animation ends even when parsing
                        // throws.
                        animateLottieFinal();
                    }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            animateLottieStart();
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //GET ROUTE ROUTING INFO
    private void getRouteRoutingInfo(String idRoute, boolean resize) {
        try {
            JSONObject data = new JSONObject();
            data.put("idRoute", idRoute);
            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.example/v19/routes/getRouteRoutingInfo.php", data,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    JSONObject data1 = obj.getJSONObject("data");
                                    String polyline = data1.getString("polyline");
                                    // The polyline is decoded at precision 5, meaning coordinates
                                    // were encoded with five decimal places.
                                    Feature feature = Feature.fromGeometry(LineString.fromPolyline(polyline, 5));
                                    geoJsonSourceRoutesRouting.setGeoJson(feature);

                                    //ROUTE INFO
                                    JSONObject featureCollectionJSON = data1.getJSONObject("featureCollection");
                                    JSONObject object = new JSONObject(featureCollectionJSON.toString());
                                    sourceItemsRoute.setGeoJson(FeatureCollection.fromJson(String.valueOf(object)));

                                    //START AND FINISH ROUTE INFO
                                    JSONObject featureCollectionJSONSF = data1.getJSONObject("featureCollectionSF");
                                    JSONObject objectSF = new JSONObject(featureCollectionJSONSF.toString());
                                    sourceStartFinishRoute.setGeoJson(FeatureCollection.fromJson(String.valueOf(objectSF)));


                                    //RESIZE CAMERA
                                    JSONArray coordinatesStart = data1.getJSONArray("coordinatesStart");
                                    JSONArray coordinatesFinish = data1.getJSONArray("coordinatesFinish");

                                    //POSITION
                                    double zoom = resize ? 13.0 : mapbox.getCameraPosition().zoom;
                                    CameraPosition cameraPosition = new CameraPosition.Builder()
                                            .target(new LatLng((double) coordinatesStart.get(1), (double) coordinatesStart.get(0)))
                                            .zoom(zoom)
                                            .build();
                                    // The camera move to the route start is animated over 2000 ms.
                                    mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000);
                                    break;

                                case 101:
                                    Toast.makeText(ctx, ctx.getString(R.string.error_ko), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    //SHOW SERVER ERROR
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            // Inside the try, so a parse error skips ending the animation, unlike
                            // in getMapRoutes.
                            animateLottieFinal();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
