package com.lanranex.Fragments.Map.Fragments;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.android.volley.Request;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Map.Models.POIMap;
import com.lanranex.Fragments.Map.Models.PlacesSearch;
import com.lanranex.Fragments.Map.Models.RouteMap;
import com.lanranex.R;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment  implements OnMapReadyCallback {


    private Context ctx;

    private MapboxMap mapbox;
    private LocationComponent locationComponent;
    private LatLngBounds boundsOld;

    private RecyclerView recyclerViewSearchMap;
    private RecyclerView recyclerViewHistorySearch;
    private RecyclerView recyclerViewFilters;

    private LinearLayout layoutHistoryResults;
    private LinearLayout layoutSearchMap;

    private TextView textViewEmptyResults;

    private ProgressBar progressLoadingSearch;

    private BottomSheetBehavior bottomSheetBehavior;

    private boolean typeMapRoutes;

    private FeatureCollection featureCollection;
    private FeatureCollection featureCollectionRoutes;

    private ArrayList<PlacesSearch> listPlacesSearch;
    private ArrayList<PlacesSearch> listHistorySearch;
    private ArrayList<POIMap> listPoisMapLoaded;
    private ArrayList<RouteMap> listRoutesMapLoaded;

    private boolean cancelRequest;
    private boolean filterVisited;
    private boolean filterSaved;
    private boolean filterLocked;

    private Feature selectedFeaturePoi;
    private Feature selectedFeatureRoute;

    private AdapterSearchMap adapterSearchMap;
    private HistorySearchMap adapterHistorySearch;

    //Obtenemos los puntos de interes del mapa cargados anteriormente comprobando que esten dentro de las coordenadas
    private void getListPoisMapLoaded(){

        // The list is rebuilt on every call; a null or empty collection leaves it empty.
        listPoisMapLoaded = new ArrayList<>();

        if(featureCollection != null && featureCollection.features() != null){
            for(Feature f: featureCollection.features()){
                try {
                    String id = f.getStringProperty("id");
                    String image = f.getStringProperty("image");
                    String title = f.getStringProperty("title");
                    String rating = f.getStringProperty("avg_rating");
                    String totalRating = f.getStringProperty("total_ratings");
                    String poiCategory = f.getStringProperty("poi_category");
                    String typePin = f.getStringProperty("type");
                    //Se guarda el nombre con el icono correspondiente
                    String namePinIcon = "ic_map_" + f.getStringProperty("name_icon_map") + "_" + f.getStringProperty("type");
                    String communityName = f.getStringProperty("community_name");
                    f.getStringProperty("community_image");
                    boolean promoted = f.getBooleanProperty("promoted");


                    // Features without geometry are never added to the list.
                    if(f.geometry() != null){
                        // GeoJSON stores coordinates longitude first, then latitude, so index 0 is
                        // read as longitude and index 1 as latitude.
                        JSONObject jsonObject = new JSONObject(f.geometry().toJson());
                        JSONArray jsonArray = jsonObject.getJSONArray("coordinates");

                        double longitude = Double.parseDouble(jsonArray.get(0).toString());
                        double latitude = Double.parseDouble(jsonArray.get(1).toString());

                        // calculateDistanceOfPoints takes latitude before longitude, the reverse
                        // of the GeoJSON array order.
                        double distance = calculateDistanceOfPoints(latitude, longitude);

                        POIMap p = new POIMap(id, title, image, poiCategory, rating, totalRating, latitude, longitude, distance , namePinIcon, typePin, f, promoted);

                        // Both null and "" leave the POI outside any community route, because
                        // TextUtils.isEmpty treats them the same.
                        if(!TextUtils.isEmpty(communityName)){
                            p.setInRouteCommunity(true);
                        }

                        listPoisMapLoaded.add(p);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        LatLngBounds bounds = mapbox.getProjection().getVisibleRegion().latLngBounds;

        //Debo volver a comprobar que esten dentro de las coordenadas
        ArrayList<POIMap> listTemp = new ArrayList<>();

        for(POIMap index : listPoisMapLoaded){

            // The selected POI is always kept, even outside the visible region, so the selection
            // survives panning it off screen. It is matched by its "id" string.
            if(selectedFeaturePoi != null && selectedFeaturePoi.getStringProperty("id").equals(index.getId())){
                listTemp.add(index);
            }else{
                // All four edges are inclusive, so a point lying exactly on the border is kept.
                if (index.getLatitude() <= bounds.getLatNorth() && index.getLatitude() >= bounds.getLatSouth()) {
                    if (index.getLongitude() <= bounds.getLonEast() && index.getLongitude() >= bounds.getLonWest()) {
                        listTemp.add(index);
                    }
                }
            }
        }

        listPoisMapLoaded = listTemp;

        // When no POI remains, setRecyclerViewPoisMap is not called and the list view is left as
        // it was.
        if (!listPoisMapLoaded.isEmpty()) {
            setRecyclerViewPoisMap();
        }

    }

    //Obtenemos las rutas del mapa cargadas anteriormente comprobando que esten dentro de las coordenadas
    private void getListMapRoutesLoaded() {

        // The route list is rebuilt on every call, like the POI list.
        listRoutesMapLoaded = new ArrayList<>();

        if(featureCollectionRoutes != null && featureCollectionRoutes.features() != null){
            for(Feature f : featureCollectionRoutes.features()){
                try {
                    String id = f.getStringProperty("id");
                    // Titles and owner usernames arrive URL-encoded and are decoded as UTF-8, so
                    // "+" becomes a space and "%20" a space.
                    String title = URLDecoder.decode(f.getStringProperty("title"), "UTF-8");
                    String image = f.getStringProperty("image");
                    String totalRating = f.getStringProperty("total_ratings");
                    String distance = f.getStringProperty("distance");
                    String usernameOwner = URLDecoder.decode(f.getStringProperty("owner_username"), "UTF-8");
                    String profilePicOwner = f.getStringProperty("owner_profile_pic");
                    String numItems = f.getStringProperty("num_items");
                    boolean itsMine = f.getBooleanProperty("is_mine");
                    boolean promoted = f.getBooleanProperty("promoted");
                    String communityName = f.getStringProperty("community_name");
                    String communityMapIcon = f.getStringProperty("community_map_icon");

                    String namePathIconInactive;
                    // Only the text before the first underscore of name_icon_map is used.
                    // "park_blue" gives "ic_map_park_no_selected" or
                    // "ic_map_park_no_selected_promoted". A name with no underscore is used whole.
                    if(promoted){
                        namePathIconInactive = "ic_map_" + f.getStringProperty("name_icon_map").split("_")[0] + "_no_selected_promoted";
                    }else{
                        namePathIconInactive = "ic_map_" + f.getStringProperty("name_icon_map").split("_")[0] + "_no_selected";
                    }

                    String namePathIconInactiveCommunity = f.getStringProperty("name_icon_map");
                    String typePathAPI = f.getStringProperty("type");

                    // Both icon calls run before the geometry check, so they also happen for
                    // routes that are later skipped for lacking geometry.
                    createImageCommunity(communityName, communityMapIcon, namePathIconInactiveCommunity, typePathAPI, namePathIconInactive, 2);

                    String namePathIconSelected = "ic_map_" + f.getStringProperty("name_icon_map").split("_")[0] + "_selected";

                    // This call passes the base name plus "_selected" instead of the full
                    // name_icon_map that the inactive call uses.
                    createImageCommunity(communityName, communityMapIcon, f.getStringProperty("name_icon_map").split("_")[0] + "_selected", f.getStringProperty("type"), namePathIconSelected, 3);

                    if(f.geometry() != null){
                        JSONObject jsonObject = new JSONObject(f.geometry().toJson());
                        JSONArray jsonArray = jsonObject.getJSONArray("coordinates");

                        double longitude = Double.parseDouble(jsonArray.get(0).toString());
                        double latitude = Double.parseDouble(jsonArray.get(1).toString());

                        // The route distance is the server's "distance" string, not a value
                        // calculated on the device as it is for POIs.
                        RouteMap r = new  RouteMap(id, title, image, totalRating, "", latitude, longitude, usernameOwner, profilePicOwner, distance, numItems, itsMine, f, promoted);

                        // The community flag comes from "show_community_icon", independent of
                        // whether community_name is set.
                        r.setFromCommunity(f.getBooleanProperty("show_community_icon"));

                        this.listRoutesMapLoaded.add(r);
                    }

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        LatLngBounds bounds = mapbox.getProjection().getVisibleRegion().latLngBounds;

        //Debo volver a comprobar que esten dentro de las coordenadas
        ArrayList<RouteMap> listTemp = new ArrayList<>();

        for(RouteMap index : this.listRoutesMapLoaded){

            // The selected route is kept regardless of position, matching the rule used for POIs.
            if(selectedFeatureRoute != null && selectedFeatureRoute .getStringProperty("id").equals(index.getId())){
                listTemp.add(index);
            }else{
                if (index.getLatitude() <= bounds.getLatNorth() && index.getLatitude() >= bounds.getLatSouth()) {
                    if (index.getLongitude() <= bounds.getLonEast() && index.getLongitude() >= bounds.getLonWest()) {
                        listTemp.add(index);
                    }
                }
            }
        }

        this.listRoutesMapLoaded = listTemp;

        // When no route remains, setRecyclerViewRoutesMap is not called.
        if (!this.listRoutesMapLoaded.isEmpty()) {
            setRecyclerViewRoutesMap();
        }

    }

    //Buscamos los datos del mapa por medio del servidor
    private void searchMapText(String textSearch) {

        try {

            JSONObject jsonObject = new JSONObject();
            // The search text is URL-encoded as UTF-8 before it is placed in the JSON body.
            jsonObject.put("text", URLEncoder.encode(textSearch, "UTF-8"));
            jsonObject.put("typeMapRoutes", typeMapRoutes);

            // Without a known location, the search sends 0 for both latitude and longitude.
            if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {
                jsonObject.put("latitude", locationComponent.getLastKnownLocation().getLatitude());
                jsonObject.put("longitude", locationComponent.getLastKnownLocation().getLongitude());
            } else {
                jsonObject.put("latitude", 0);
                jsonObject.put("longitude", 0);
            }

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.mapsearch.example/v19/places/searchMapPois.php", jsonObject,
                    response -> {
                        try {

                            // The list is replaced before rc is checked, so 101 and 500 responses
                            // also leave it empty.
                            listPlacesSearch = new ArrayList<>();

                            JSONObject jsonObject1 = new JSONObject(new String(response.data));
                            // 100 fills the results, 101 shows the empty-results view, and 500
                            // shows an error toast. Any other code runs only the shared cleanup
                            // below the switch.
                            int rc = jsonObject1.getInt("rc");

                            switch (rc) {
                                case 100:

                                    JSONArray jsonArray = jsonObject1.getJSONArray("data");

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        String id = "";
                                        String name = null;
                                        String description = null;
                                        String latitude = null;
                                        String longitude = null;
                                        String category = null;

                                        JSONObject jObject = jsonArray.getJSONObject(i);

                                        String type = jObject.getString("type");

                                        JSONObject notifyJSONObject = new JSONObject();

                                        // Place-type entries take their description from
                                        // "country". Route and POI entries take a URL-decoded
                                        // description and their "feature" object. Only POI sets a
                                        // category.
                                        switch (type) {
                                            case "country":
                                            case "region":
                                            case "district":
                                            case "locality":
                                            case "neighborhood":
                                            case "place":

                                                id = jObject.getString("id");
                                                name = jObject.getString("name");
                                                description = jObject.getString("country");
                                                latitude = jObject.getString("latitude");
                                                longitude = jObject.getString("longitude");
                                                break;

                                            case "route":

                                                id = jObject.getString("id");
                                                // Route names are URL-decoded, while POI and place
                                                // names are used as received.
                                                name = URLDecoder.decode(jObject.getString("name"), "UTF-8");
                                                description = URLDecoder.decode(jObject.getString("description"), "UTF-8");
                                                longitude = jObject.getString("longitude");
                                                latitude = jObject.getString("latitude");

                                                notifyJSONObject = jObject.getJSONObject("feature");

                                                break;

                                            case "POI":

                                                id = jObject.getString("id");
                                                name = jObject.getString("name");
                                                description = URLDecoder.decode(jObject.getString("description"), "UTF-8");
                                                longitude = jObject.getString("longitude");
                                                latitude = jObject.getString("latitude");
                                                category = jObject.getString("category");

                                                notifyJSONObject = jObject.getJSONObject("feature");

                                                break;

                                            case "city":

                                                id = jObject.getString("id");
                                                name = jObject.getString("name");
                                                description = jObject.getString("country");
                                                latitude = jObject.getString("latitude");
                                                longitude = jObject.getString("longitude");

                                                break;
                                        }

                                        // Entries without a "feature" object carry "{}" as their
                                        // feature text.
                                        PlacesSearch place = new PlacesSearch(id, name, description, Double.parseDouble(latitude), Double.parseDouble(longitude), type, category, notifyJSONObject.toString());
                                        listPlacesSearch.add(place);
                                    }

                                    // A response that arrives after cancelRequest is set is still
                                    // parsed, but it changes none of the result views.
                                    if (!cancelRequest) {

                                        if (listPlacesSearch.size() > 0) {

                                            if (recyclerViewSearchMap.getVisibility() == View.GONE) {
                                                recyclerViewSearchMap.setVisibility(View.VISIBLE);
                                            }

                                            if (textViewEmptyResults.getVisibility() == View.VISIBLE) {
                                                textViewEmptyResults.setVisibility(View.GONE);
                                            }

                                            // The layout animation is scheduled only when the
                                            // results panel was hidden, so it plays when the panel
                                            // first appears.
                                            if (layoutSearchMap.getVisibility() == View.GONE) {

                                                layoutSearchMap.scheduleLayoutAnimation();
                                                showLayoutResultsSearch();
                                            }

                                            // The adapter and its layout manager are created once
                                            // and then reused, receiving each new result list.
                                            if (adapterSearchMap != null) {
                                                adapterSearchMap.setArrayListResults(listPlacesSearch);
                                                adapterSearchMap.notifyDataSetChanged();
                                            } else {
                                                adapterSearchMap = new AdapterSearchMap();
                                                recyclerViewSearchMap.setLayoutManager(new LinearLayoutManager(ctx));
                                                adapterSearchMap.setArrayListResults(listPlacesSearch);
                                                recyclerViewSearchMap.setAdapter(adapterSearchMap);
                                            }

                                            // This collapse is only an intermediate state, because
                                            // the sheet is set to hidden after the switch for
                                            // every response.
                                            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                            }

                                        } else {

                                            if (layoutSearchMap.getVisibility() == View.GONE) {
                                                showLayoutResultsSearch();
                                            }

                                            recyclerViewSearchMap.setVisibility(View.GONE);
                                            textViewEmptyResults.setVisibility(View.VISIBLE);
                                        }

                                    }
                                    break;
                                case 101:

                                    if (!cancelRequest) {

                                        if (layoutSearchMap.getVisibility() == View.GONE) {
                                            showLayoutResultsSearch();
                                        }

                                        recyclerViewSearchMap.setVisibility(View.GONE);
                                        textViewEmptyResults.setVisibility(View.VISIBLE);

                                        if (adapterSearchMap != null) {
                                            adapterSearchMap.notifyDataSetChanged();
                                        }

                                    }
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;

                            }

                            if (!cancelRequest) {
                                if (recyclerViewFilters.getVisibility() == View.VISIBLE) {
                                    recyclerViewFilters.setVisibility(View.GONE);
                                }
                            }

                            // The spinner and bottom sheet are cleared for every rc, including
                            // when the request was cancelled. A parse exception skips both steps.
                            progressLoadingSearch.setVisibility(View.GONE);

                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }, error ->
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    //Insertamos un elemento al historial de busqueda
    private void setUserHistorySearch(String idRelated, String textSearch, double latitude, double longitude, String typeSearch) {

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idRelated", idRelated);
            // The history text is URL-encoded like the search text, while coordinates are sent as
            // plain numbers.
            jsonObject.put("textSearch", URLEncoder.encode(textSearch, "UTF-8"));
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("typeSearch", typeSearch);
            jsonObject.put("typeMapRoutes", typeMapRoutes);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.mapsearch.example/v19/users/setUserHistorySearch.php", jsonObject,
                    response -> {
                        try {

                            JSONObject jsonObject1 = new JSONObject(new String(response.data));
                            int rc = jsonObject1.getInt("rc");

                            // A 100 response needs no action here; only 500 produces a message.
                            switch (rc) {
                                case 100:

                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }, error ->
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    //Obtenemos el historial de busqueda del usuario
    private void getUserHistorySearch() {

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("typeMapRoutes", typeMapRoutes);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.mapsearch.example/v19/users/getUserHistorySearch.php", jsonObject,
                    response -> {
                        try {

                            // The history list is replaced before rc is checked, so it is left
                            // empty unless rc is 100.
                            listHistorySearch = new ArrayList<>();

                            JSONObject jsonObject1 = new JSONObject(new String(response.data));
                            int rc = jsonObject1.getInt("rc");

                            switch (rc) {
                                case 100:

                                    JSONArray jsonArray = jsonObject1.getJSONArray("data");

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        String id = "";
                                        String name = null;
                                        String description = null;
                                        String latitude = null;
                                        String longitude = null;
                                        String category = null;

                                        JSONObject jObject = jsonArray.getJSONObject(i);

                                        String type = jObject.getString("type");

                                        JSONObject notifyJSONObject = new JSONObject();

                                        // In history, "city" is grouped with the other place types
                                        // and no description is read, so it stays null, unlike
                                        // search, which uses "country".
                                        switch (type) {
                                            case "city":
                                            case "country":
                                            case "region":
                                            case "district":
                                            case "locality":
                                            case "neighborhood":
                                            case "place":

                                                id = jObject.getString("id");
                                                name = jObject.getString("name");
                                                latitude = jObject.getString("latitude");
                                                longitude = jObject.getString("longitude");
                                                break;

                                            case "route":

                                                id = jObject.getString("id");
                                                name = URLDecoder.decode(jObject.getString("name"), "UTF-8");
                                                description = URLDecoder.decode(jObject.getString("description"), "UTF-8");
                                                longitude = jObject.getString("longitude");
                                                latitude = jObject.getString("latitude");

                                                notifyJSONObject = jObject.getJSONObject("feature");

                                                break;

                                            case "POI":

                                                id = jObject.getString("id");
                                                name = jObject.getString("name");
                                                description = URLDecoder.decode(jObject.getString("description"), "UTF-8");
                                                longitude = jObject.getString("longitude");
                                                latitude = jObject.getString("latitude");
                                                category = jObject.getString("category");

                                                notifyJSONObject = jObject.getJSONObject("feature");

                                                break;
                                        }

                                        PlacesSearch place = new PlacesSearch(id, name, description, Double.parseDouble(latitude), Double.parseDouble(longitude), type, category, notifyJSONObject.toString());
                                        listHistorySearch.add(place);
                                    }

                                    // A new adapter is created and attached on every successful
                                    // history response.
                                    adapterHistorySearch = new HistorySearchMap();
                                    recyclerViewHistorySearch.setLayoutManager(new LinearLayoutManager(ctx));
                                    recyclerViewHistorySearch.setAdapter(adapterHistorySearch);

                                    // Both the history and search layouts become visible only on a
                                    // 100 response.
                                    layoutHistoryResults.setVisibility(View.VISIBLE);
                                    layoutSearchMap.setVisibility(View.VISIBLE);

                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;

                            }

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }, error ->
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //Recibimos los cambios de las coordenadas de las rutas y pedimos las rutas de la zona visible ampliada
    public void updateGeoJsonRoutesWithNewParameters() {

        // The bounds stored here are the previous region that updateGeoJsonWithNewParameters later
        // compares against. Calling this method therefore affects the next POI load's routesNear
        // flag.
        boundsOld = mapbox.getProjection().getVisibleRegion().latLngBounds;

        // Each edge is widened by 0.005 degrees, so the request covers 0.01 degrees more per axis
        // than the screen. A visible north edge of 40.000 is requested as 40.005.
        double latNorth = boundsOld.getLatNorth() + 0.005;
        double latSouth = boundsOld.getLatSouth() - 0.005;
        double lonEast = boundsOld.getLonEast() + 0.005;
        double lonWest = boundsOld.getLonWest() - 0.005;

        //Obtenemos las nuevas rutas con las nuevas coordenadas
        getMapRoutes(latNorth, latSouth, lonEast, lonWest);
    }

    //Recibimos los cambios de las coordenadas de los pois, al moverse, se obtienen datos nuevos de los puntos
    public void updateGeoJsonWithNewParameters() {

        LatLngBounds bounds = mapbox.getProjection().getVisibleRegion().latLngBounds;
        // Zoom is rounded to one decimal before loading POIs. For example, 14.37 becomes 143.7,
        // rounds to 144, and gives 14.4.
        double zoom = Math.round(mapbox.getCameraPosition().zoom * 10.0) / 10.0;

        boolean routesNear = false;

        // routesNear is true only when an earlier region exists and intersect gives a non-null
        // overlap with the current one. The first call always passes false.
        if (boundsOld != null) {

            if (boundsOld.intersect(bounds) != null) {
                routesNear = true;
            }
        }

        //Obtenemos los nuevos puntos con las nuevas coordenadas
        boundsOld = bounds;

        // The same 0.005 degree padding as the routes request, so POIs just off screen are already
        // loaded when panning starts.
        double latNorth = boundsOld.getLatNorth() + 0.005;
        double latSouth = boundsOld.getLatSouth() - 0.005;
        double lonEast = boundsOld.getLonEast() + 0.005;
        double lonWest = boundsOld.getLonWest() - 0.005;

        loadPois(latNorth, latSouth, lonEast, lonWest, zoom, filterVisited, filterSaved, filterLocked, routesNear);
    }

}
