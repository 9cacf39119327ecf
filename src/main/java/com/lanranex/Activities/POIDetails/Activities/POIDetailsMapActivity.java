package com.lanranex.Activities.POIDetails.Activities;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanranex.Constants.Tools;
import com.lanranex.R;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

/**
 * Shows one POI on its own map, opened from the POI details screen. The POI is drawn with the
 * same map icon as on the main map ("<name_icon_map>_<type>", registered by
 * Tools.importImagesMaps) and the camera starts centred on it.
 */
public class POIDetailsMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    // General activity params
    private Context ctx;
    private double latitude, longitude;
    private String nameIconMap, type, idPoi;

    // Mapbox params
    private String style;
    private MapView mapView;
    private MapboxMap mapbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        // Load Mapbox Style
        this.style = "mapbox://styles/" + getResources().getString(R.string.mapbox_user) + "/" + getResources().getString(R.string.mapbox_style_id);

        // Mapbox must be initialised with the token before a layout containing a MapView is
        // inflated.
        Mapbox.getInstance(this, this.getString(R.string.mapbox_access_token_V2));
        setContentView(R.layout.activity_poi_details_map);

        // The caller sends the coordinates as Doubles, which getDoubleExtra reads back. The saved
        // and visited state is already part of the type, so those extras are not needed here.
        this.latitude = getIntent().getDoubleExtra("latitude", 0.0);
        this.longitude = getIntent().getDoubleExtra("longitude", 0.0);
        this.nameIconMap = getIntent().getStringExtra("nameIconMap");
        this.type = getIntent().getStringExtra("type");
        this.idPoi = getIntent().getStringExtra("idPoi");

        Toolbar maintoolbar = findViewById(R.id.toolbar);
        maintoolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), this));
        setSupportActionBar(maintoolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        maintoolbar.setNavigationIcon(R.drawable.ic_back);

        // Load map
        mapView = findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {
        this.mapbox = mapboxMap;
        // The camera opens centred on the POI at zoom 16.
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(this.latitude, this.longitude))
                .zoom(16)
                .build();
        this.mapbox.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        loadMapStyle();
    }

    private void loadMapStyle() {
        mapbox.setStyle(new Style.Builder().fromUri(style), style -> {
            // The images must be registered under the names the iconImage template builds, or the
            // icon is not drawn.
            Tools.importImagesMaps(ctx, style);

            // GeoJSON points are longitude first, then latitude.
            Feature feature = Feature.fromGeometry(Point.fromLngLat(this.longitude, this.latitude));
            feature.addStringProperty("id", this.idPoi);
            feature.addStringProperty("name_icon_map", this.nameIconMap);
            feature.addStringProperty("type", this.type);

            style.addSource(new GeoJsonSource("SOURCE_ID_GEOJSON", FeatureCollection.fromFeature(feature)));

            SymbolLayer layerPoi = new SymbolLayer("POI_ID", "SOURCE_ID_GEOJSON");
            layerPoi.withProperties(
                    iconImage("{name_icon_map}_{type}"),
                    iconAllowOverlap(true)
            );
            style.addLayer(layerPoi);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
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
        onBackPressed();
        return true;
    }
}
