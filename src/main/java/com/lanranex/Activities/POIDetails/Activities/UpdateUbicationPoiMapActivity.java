/*
 * Lets the user pick a new position for a point of interest on a map and hands it back, with a
 * looked-up address, to the activity that started this one. onCreate reads the starting
 * coordinates from the intent, onMapReady centres the camera on them, and loadMapStyle draws one
 * marker from a GeoJSON source. Each map tap moves that marker and overwrites latSelected and
 * lngSelected. Location is set up in the order enableLocationComponent, initLocationComponent,
 * initLocationEngine, and the static callback feeds each fix back to the map. Choosing the menu
 * item posts the selected coordinates, and a reply with rc 100 sets RESULT_OK and finishes.
 */
package com.lanranex.Activities.POIDetails.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.lang.ref.WeakReference;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in onCreate calls onMapReady once the
 * map exists; every map-dependent step starts from there.
 */
public class UpdateUbicationPoiMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    // General activity params
    private Context ctx;
    /**
     * latitude and longitude keep the received coordinates; latSelected and lngSelected start
     * equal to them and then follow each tap, so only the selected pair is sent and returned.
     */
    private double latitude, longitude, latSelected, lngSelected;
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;

    // UI params
    private LinearLayout progressBarLoading;
    /**
     * Played together with progressBarLoading while the address request is in flight.
     */
    private LottieAnimationView loadingMapLottie;
    private FloatingActionButton floatingUbication;

    // Mapbox params
    private String style;
    private MapView mapView;
    /**
     * Null until onMapReady runs; the location callback checks it before pushing a fix.
     */
    private MapboxMap mapbox;
    /**
     * Null until initLocationComponent runs; the location button uses that null to restart the
     * permission flow instead of tracking.
     */
    private LocationComponent locationComponent;
    /**
     * Null until initLocationEngine runs; onStart, onStop and the settings check in
     * dialogActivateLocation all branch on it.
     */
    private LocationEngine locationEngine;
    /**
     * A single instance lives as long as the activity, so the object given to
     * requestLocationUpdates is the same one later given to removeLocationUpdates.
     */
    private final UpdateUbicationPoiMapCallback callback = new UpdateUbicationPoiMapCallback(this);
    /**
     * Holds the single marker feature; every tap replaces its whole content rather than adding to
     * it.
     */
    private GeoJsonSource sourceSelected;
    /**
     * Draws sourceSelected with the new_poi_marker icon.
     */
    private SymbolLayer myLayerSelected;

    // GPS activation params
    private final ActivityResultLauncher<IntentSenderRequest> resultHandlerGPS =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> {
                        // Runs after the system location-settings dialog closes; only an OK result
                        // sets up the location component, and any other result leaves things as
                        // they were so the button can try again.
                        if( result.getResultCode() == Activity.RESULT_OK ) {
                            initLocationComponent();
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself, used by the listeners and read by the callback as activity.ctx.
        ctx = this;
        // Load Mapbox Style
        this.style = "mapbox://styles/" + getResources().getString(R.string.mapbox_user) + "/" + getResources().getString(R.string.mapbox_style_id);

        // Create map
        Mapbox.getInstance(this, this.getString(R.string.mapbox_access_token_V2));
        // The Mapbox instance is created before the layout is inflated because the layout contains
        // the MapView.
        setContentView(R.layout.activity_update_ubication_poi_map);

        // Get coordinates
        Bundle extras = getIntent().getExtras();

        // Without extras both values stay 0.0, so the camera and marker start at latitude 0,
        // longitude 0; getDouble also returns 0.0 for a missing key.
        if( extras != null ) {
            this.latitude = extras.getDouble("latitude");
            this.longitude = extras.getDouble("longitude");
        }
        // Copied so that confirming without tapping sends the received coordinates unchanged.
        this.latSelected = this.latitude;
        this.lngSelected = this.longitude;

        Toolbar maintoolbar = findViewById(R.id.toolbar);
        // Elevation is an integer resource in dp converted to pixels for the current screen.
        maintoolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), this));
        // Set toolbar title
        TextView toolbarTitle = findViewById(R.id.main_toolbar_title);
        toolbarTitle.setText(ctx.getResources().getString(R.string.edit_poi_update_location_title));
        setSupportActionBar(maintoolbar);
        if( getSupportActionBar() != null ) {
            // The built-in title is hidden because the custom TextView set above shows it.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Pressing this icon goes through onSupportNavigateUp.
        maintoolbar.setNavigationIcon(R.drawable.ic_back);

        // Bind views from XML
        mapView = findViewById(R.id.mapView);
        floatingUbication = findViewById(R.id.myLocationButton);
        // Views loading
        progressBarLoading = findViewById(R.id.progressBarInitLoading);
        loadingMapLottie = findViewById(R.id.progressInitLottie);

        // Load map
        mapView.onCreate(savedInstanceState);
        // Must follow mapView.onCreate; the map is delivered asynchronously to onMapReady.
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {
        this.mapbox = mapboxMap;
        // Centres on the received coordinates at zoom 16 with an instant move, before any style is
        // loaded.
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(this.latitude, this.longitude))
                .zoom(16)
                .build();
        // Positioning camera
        this.mapbox.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        // The style is set only once the map object exists.
        loadMapStyle();
    }

    private void loadMapStyle() {
        // The lambda parameter named style shadows the field: inside this callback it is the
        // loaded Style object, not the URI string.
        mapbox.setStyle(new Style.Builder().fromUri(style), style -> {
            // Started only after the style has loaded, because initLocationComponent passes
            // mapbox.getStyle() to the activation options.
            enableLocationComponent();
            // Style map
            // Compass
            mapbox.getUiSettings().setCompassMargins((int) (Tools.convertDpToPixel(12, ctx)), (int) (Tools.convertDpToPixel(72, ctx)), (int) (Tools.convertDpToPixel(12, ctx)), 0);
            // requireNonNull throws at this point if the drawable cannot be loaded.
            mapbox.getUiSettings().setCompassImage(Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_compass_full)));

            // The compass view is found by its tag; a click animates bearing and tilt back to 0
            // over 200 ms, but only once a location fix exists.
            mapView.findViewWithTag("compassView").setOnClickListener(view -> {
                if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {
                    CameraPosition position1 = new CameraPosition.Builder()
                            .bearing(0)
                            .tilt(0)
                            .build();
                    mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position1), 200);
                }
            });

            // Map style customization

            //Markers (POIs Staticos)
            //Make icons markers
            style.addImage("new_poi_marker", Objects.requireNonNull(ContextCompat.getDrawable(ctx, R.drawable.ic_map_suggested_marker)));

            //Create the source POIS
            style.addSource(sourceSelected = new GeoJsonSource("SELECTED_SOURCE_ID"));

            //Create the layer symbol POIS
            myLayerSelected = new SymbolLayer("SELECTED_POI", "SELECTED_SOURCE_ID");
            // The icon id must match the one passed to addImage above, or the layer has no image
            // to draw.
            myLayerSelected.withProperties(
                    PropertyFactory.iconImage("new_poi_marker")
            );
            // Added after its source, which the layer references by the id SELECTED_SOURCE_ID.
            style.addLayer(myLayerSelected);

            // Builds a GeoJSON Feature by hand, placing the marker at the received coordinates.
            JSONObject geoJson = new JSONObject();
            JSONObject geometry = new JSONObject();
            JSONObject properties = new JSONObject();

            JSONArray coordinates = new JSONArray();
            try {
                // GeoJSON stores longitude first: for latitude 40.4 and longitude -3.7 the array
                // is [-3.7, 40.4].
                coordinates.put(this.longitude);
                coordinates.put(this.latitude);

                geometry.put("coordinates", coordinates);
                geometry.put("type", "Point");

                // Fixed strings; the layer only reads iconImage, so they do not change what is
                // drawn.
                properties.put("title", "mark");
                properties.put("description", "description");

                geoJson.put("type", "Feature");
                geoJson.put("properties", properties);
                geoJson.put("geometry", geometry);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Get source selected and add geoJson
            Feature myFeature = Feature.fromJson(geoJson.toString());
            // A collection of one feature replaces whatever the source held.
            sourceSelected.setGeoJson(FeatureCollection.fromFeature(myFeature));
            // Registered only after the source exists, so taps always have a source to write to.
            listenerMapClick();

        });

    }

    private void listenerMapClick() {
        // Each tap replaces the single marker and records the tapped coordinates as the ones to
        // send.
        mapbox.addOnMapClickListener(point -> {
            // Click over map
            if (mapbox.getStyle() != null && sourceSelected != null) {
                JSONObject geoJson = new JSONObject();
                JSONObject geometry = new JSONObject();
                JSONObject properties = new JSONObject();
                // Save coordinates into a JSON Array
                JSONArray coordinates = new JSONArray();
                try {
                    // The fields are written before the JSON is built, so a later send uses the
                    // tap even if building the feature fails.
                    this.latSelected = point.getLatitude();
                    this.lngSelected = point.getLongitude();
                    // Save latitude and longitude into JSON Array
                    coordinates.put(this.lngSelected);
                    coordinates.put(this.latSelected);

                    // Save JSON Array into GeoJson Object
                    geometry.put("coordinates", coordinates);
                    geometry.put("type", "Point");

                    properties.put("title", "mark");
                    properties.put("description", "description");

                    // Save type JSON Object
                    geoJson.put("type", "Feature");
                    // Save properties JSON Object
                    geoJson.put("properties", properties);
                    // Save geometry JSON Object
                    geoJson.put("geometry", geometry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Get source selected and add geoJson
                Feature myFeature = Feature.fromJson(geoJson.toString());
                // Replaces the previous marker, so at most one marker is shown at a time.
                sourceSelected.setGeoJson(FeatureCollection.fromFeature(myFeature));
            }

            // Returning true marks the tap as handled, so later map click listeners are not
            // notified.
            return true;
        });

        // Three cases: no component yet restarts the permission flow, no fix yet checks the device
        // location settings, and otherwise the camera starts tracking.
        floatingUbication.setOnClickListener(view -> {
            if( locationComponent != null ) {
                if( this.locationComponent.getLastKnownLocation() != null ) {

                    // Tracks the user with a 2000 ms transition to zoom 16; the camera then
                    // follows later fixes.
                    locationComponent.setCameraMode(CameraMode.TRACKING, 2000L, 16.0, null, null, null);
                    String[] keys = { "type" };
                    String[] values = { "ubicacion tracking"};
                    // Logs an analytics event with a single key, type.
                    Tools.logFirebaseEvent(ctx, keys, values, "select_action");
                } else {
                    // A component exists but has no fix, so the device location settings are
                    // checked.
                    dialogActivateLocation();
                }
            } else {
                // No component yet, usually because permission was refused; asks again.
                enableLocationComponent();
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shows the loader and starts the address request; the result arrives asynchronously in
        // getAddressFromLatLng's listeners.
        if( item.getItemId() == R.id.editarFicha ) {
            progressBarLoading.setVisibility(View.VISIBLE);
            loadingMapLottie.playAnimation();
            getAddressFromLatLng();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_edit_poi_details, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    // Mapbox required methods
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
        // The engine exists only if it was created earlier; onStop removed its updates, so they
        // are registered again here.
        if( locationEngine != null ) {
            initLocationEngine();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
        if( locationEngine != null ) {
            // Stops fixes while the activity is not visible.
            locationEngine.removeLocationUpdates(callback);
        }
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
        mapView.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like back; setResult is never called on this path, so the caller
        // receives RESULT_CANCELED.
        onBackPressed();
        return true;
    }

    // Location permissions
    private void enableLocationComponent() {

        // Request permissions
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier refusal; the explanation dialog cannot be cancelled, so the
            // only way out is its button, which requests permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.alert_permission_location_title))
                        .setMessage(getString(R.string.alert_permission_location_description))
                        .setPositiveButton(R.string.ok, (di, i) -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS))
                        .setCancelable(false)
                        .create();
                builder.show();
            } else {
                // The answer arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS);
            }
        } else {
            // Init location
            initLocationComponent();
        }

    }

    @SuppressLint("MissingPermission")
    private void initLocationComponent() {
        // Requires mapbox and a loaded style, both of which exist on every path that reaches here.
        locationComponent = mapbox.getLocationComponent();

        // Transparent colour and alpha 0 hide the accuracy circle; with the default engine turned
        // off below, the component receives fixes only through forceLocationUpdate in the
        // callback.
        LocationComponentOptions customLocationComponentOptions = LocationComponentOptions.builder(ctx)
                .accuracyColor(R.color.transparent)
                .accuracyAlpha(0.0f)
                .build();

        // Get an instance of the component
        LocationComponentActivationOptions locationComponentActivationOptions =
                LocationComponentActivationOptions.builder(ctx, mapbox.getStyle())
                        .useDefaultLocationEngine(false)
                        .locationComponentOptions(customLocationComponentOptions)
                        .build();

        // Activate with options
        locationComponent.activateLocationComponent(locationComponentActivationOptions);

        // Enable to make component visible
        if( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Shown only when both fine and coarse permission are granted.
            locationComponent.setLocationComponentEnabled(true);
        }

        // Set the component's camera mode
        locationComponent.setCameraMode(CameraMode.NONE);

        // Set the component's render mode
        locationComponent.setRenderMode(RenderMode.COMPASS);

        // Init Location Engine and start tracking
        initLocationEngine();
    }

    private void initLocationEngine() {
        // The previous engine's updates are removed before it is replaced so that the callback is
        // not registered twice.
        if( locationEngine != null ) {
            locationEngine.removeLocationUpdates(callback);
        }
        // Picks the best location engine available on the device.
        locationEngine = LocationEngineProvider.getBestLocationEngine(ctx);

        // The update interval and the maximum batching wait both come from Constants.
        LocationEngineRequest request = new LocationEngineRequest.Builder(Constants.DEFAULT_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(Constants.DEFAULT_MAX_WAIT_TIME)
                .build();

        // Both permissions are required; without them no updates are requested and the component
        // receives no fixes.
        if( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationEngine.requestLocationUpdates(request, callback, getMainLooper());
            // Asks for an immediate fix through the same callback; a null fix there triggers the
            // settings check.
            locationEngine.getLastLocation(callback);
        }
    }

    /**
     * This checks the device location settings for high accuracy. If location is present and no
     * engine has been started yet, the component is initialised. If the failure is resolvable, the system dialog is launched
     * through resultHandlerGPS. Any other failure is ignored.
     */
    private void dialogActivateLocation() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder locationBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient settingsClient = LocationServices.getSettingsClient(ctx);
        // Asynchronous; exactly one of the two listeners below handles the outcome.
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationBuilder.build());
        task.addOnSuccessListener(locationSettingsResponse -> {
            if (locationSettingsResponse.getLocationSettingsStates() != null) {
                LocationSettingsStates states = locationSettingsResponse.getLocationSettingsStates();
                if (states.isLocationPresent() && locationEngine == null) {
                    initLocationComponent();
                }
            }
        });
        task.addOnFailureListener(e -> {
            if (e instanceof ResolvableApiException) {
                // Wraps the resolution PendingIntent so that the registered launcher can show the
                // system dialog.
                IntentSenderRequest intentSenderRequest = new IntentSenderRequest
                        .Builder(((ResolvableApiException) e).getResolution())
                        .build();

                resultHandlerGPS.launch(intentSenderRequest);
            }
        });
    }

    /**
     * latSelected and lngSelected start at the received coordinates and are then written by the map
     * click listener, so the coordinates sent here are those of the last tap, if any.
     */
    private void getAddressFromLatLng() {
        try {
            // Create JSONObject
            JSONObject params = new JSONObject();
            // Put in params latitude and longitude
            params.put("lat", this.latSelected);
            params.put("lng", this.lngSelected);

            // Multipart POST; both the response and error listeners run on the main thread, so
            // they touch views directly.
            VolleyMultipartRequest addressFromLatLngRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.poiservice.example/v19/places/getAddressFromLatLng.php", params, response -> {
                try {
                    // "response.data" holds the raw response bytes
                    JSONObject result = new JSONObject(new String(response.data));

                    // getInt throws if rc is missing or not a number, which leads to the catch
                    // below and its server-error toast.
                    int rc = result.getInt("rc");

                    switch( rc ) {
                        // The address is read from data.address; a missing field throws and shows
                        // the server error.
                        case 100:
                            // Get address
                            JSONObject data = result.getJSONObject("data");
                            String address = data.getString("address");

                            // Return address and latLng
                            Intent themeData = new Intent();
                            themeData.putExtra("address", address);
                            // The selected coordinates are returned, not the ones originally
                            // received.
                            themeData.putExtra("latitude", this.latSelected);
                            themeData.putExtra("longitude", this.lngSelected);
                            setResult(RESULT_OK, themeData);
                            finish();

                            Toast.makeText(ctx, ctx.getString(R.string.edit_poi_ubication_update), Toast.LENGTH_SHORT).show();
                            break;
                        // Shows the generic server-error message.
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                        // A toast appears only when message_error matches that exact string; any
                        // other message closes the loader silently.
                        case 101:
                            JSONObject dataError = result.getJSONObject("data");

                            if( dataError.getString("message_error").equals("Error Nominatim") ) {
                                Toast.makeText(ctx, ctx.getString(R.string.edit_poi_error_nominatim), Toast.LENGTH_SHORT).show();
                            }

                            break;
                        // Any other rc value shows nothing, but the loader is still hidden below.
                        default:
                            break;

                    }

                    // Runs after every rc branch, including the one that has already called
                    // finish.
                    progressBarLoading.setVisibility(View.GONE);


                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBarLoading.setVisibility(View.GONE);
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                // Reached on network or HTTP errors from the request queue.
                progressBarLoading.setVisibility(View.GONE);
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });

            // Added to the app-wide singleton queue, which sends it.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(addressFromLatLngRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Resolve Permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code is handled; any other result is left to super.
        if( requestCode == Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS ) {
            // Checks the current permission state instead of reading grantResults, which can be
            // empty when the request is interrupted.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Init location
                initLocationComponent();
            } else {
                // The component is not created, so a later tap on the location button asks for
                // permission again.
                Toast.makeText(this, R.string.permissions_ubication, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Location engine callback
    private static class UpdateUbicationPoiMapCallback implements LocationEngineCallback<LocationEngineResult> {
        /**
         * Weak, so the engine holding this callback does not keep a destroyed activity alive; each
         * method returns quietly once it has been cleared.
         */
        private final WeakReference<UpdateUbicationPoiMapActivity> activityWeakReference;

        public UpdateUbicationPoiMapCallback(UpdateUbicationPoiMapActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * The LocationEngineCallback interface's method which fires when the device's location has changed.
         *
         * @param result the LocationEngineResult object which has the last known location within it.
         */
        @Override
        public void onSuccess(LocationEngineResult result) {
            UpdateUbicationPoiMapActivity activity = activityWeakReference.get();

            if (activity != null) {
                // A null fix means no location is available, so the device location settings are
                // checked instead.
                if( result.getLastLocation() == null ) {
                    activity.dialogActivateLocation();
                    return;
                }
                // Pass the new location to the Maps SDK's LocationComponent
                if (activity.mapbox != null && result.getLastLocation() != null) {
                    // The component has no engine of its own, so each fix must be pushed to it
                    // here.
                    activity.mapbox.getLocationComponent().forceLocationUpdate(result.getLastLocation());
                }
            }
        }

        /**
         * The LocationEngineCallback interface's method which fires when the device's location can't be captured
         *
         * @param exception the exception message
         */
        @Override
        public void onFailure(@NonNull Exception exception) {
            UpdateUbicationPoiMapActivity activity = activityWeakReference.get();
            if (activity != null) {
                // Shows the engine's localized error message.
                Toast.makeText(activity.ctx, exception.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
