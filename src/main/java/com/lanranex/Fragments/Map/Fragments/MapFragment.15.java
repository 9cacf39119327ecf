package com.lanranex.Fragments.Map.Fragments;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Map.Models.FilterMap;
import com.lanranex.R;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MapFragment extends Fragment implements OnMapReadyCallback {
    private Context ctx;
    private SharedPreferences sharedPreferences;
    private MapboxMap mapbox;

    private boolean zoomInit, isAnimCircle, displayTutorial, displayTutorialLocation;
    private FeatureCollection featureCollection;
    private Location antLocation;

    /**
     * listFilter holds every chip shown. listFilterMapQUERY holds only the dynamic filters that
     * are currently selected.
     */
    private ArrayList<FilterMap> listFilter;
    private ArrayList<FilterMap> listFilterMapQUERY;
    /**
     * These are the on/off states of the programmed "saved", "visited" and "locked" chips.
     */
    private boolean filterSaved, filterVisited, filterLocked;
    /**
     * When both values are non-zero, the first camera move targets these coordinates instead of
     * the user's fix.
     */
    private double latitudeCommunity, longitudeCommunity;

    private GeoJsonSource source;

    /**
     * Renders listFilter as chips. typeFilter 0 marks programmed filters with a fixed style per
     * name. Any other value is a dynamic filter with the primary style.
     */
    private class FilterMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class ViewHolderItem extends RecyclerView.ViewHolder {
            private final LinearLayout layoutFilter;
            private final ImageView imageViewIconFilter;
            private final TextView textViewTitle;

            public ViewHolderItem(View itemView) {
                super(itemView);
                this.layoutFilter = itemView.findViewById(R.id.layoutFilter);
                this.imageViewIconFilter = itemView.findViewById(R.id.imageViewIconFilter);
                this.textViewTitle = itemView.findViewById(R.id.textViewTitle);
            }
        }

        @NonNull
        @Override
        public ViewHolderItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the item view itself.
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chip_filter, parent, false);
            return new ViewHolderItem(layoutView);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            ViewHolderItem holderItem = (ViewHolderItem) holder;

            // SET TEXT
            holderItem.textViewTitle.setText(listFilter.get(holder.getBindingAdapterPosition()).getNameDislay());

            // SET ICON
            Resources res = ctx.getResources();
            // The drawable is found by name from nameDB. An unknown name gives id 0, and loading
            // id 0 fails, so every filter needs a matching ic_map_filter_ drawable.
            int resID = res.getIdentifier("ic_map_filter_" + listFilter.get(holder.getBindingAdapterPosition()).getNameDB(), "drawable", ctx.getPackageName());
            holderItem.imageViewIconFilter.setImageDrawable(ContextCompat.getDrawable(ctx, resID));

            // SET TYPE FILTER
            if (listFilter.get(holder.getBindingAdapterPosition()).getTypeFilter() == 0) {

                // PROGRAMMED FILTER ITEMS
                switch (listFilter.get(holder.getBindingAdapterPosition()).getNameDB()) {
                    // Views are recycled, so both the selected and the unselected branch set the
                    // icon tint, text colour and background tint. Otherwise a chip would keep the
                    // colours of the item it showed before.
                    case "locked":
                        holderItem.layoutFilter.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect));
                        if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IF IS SELECTED
                            holderItem.imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                            holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                            holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey_filter)); // COLOR BACKGROUND
                        } else { // IS NO SELETED
                            // A null tint list removes the white tint and shows the icon in its
                            // own colours.
                            holderItem.imageViewIconFilter.setImageTintList(null); // COLOR ICON
                            holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                            holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND
                        }
                        break;

                    case "saved":
                        holderItem.layoutFilter.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect));
                        if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IF IS SELECTED
                            holderItem.imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                            holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                            holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.black)); // COLOR BACKGROUND
                        } else { // IS NO SELETED
                            holderItem.imageViewIconFilter.setImageTintList(null); // COLOR ICON
                            holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                            holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND
                        }
                        break;

                    case "visited":
                        holderItem.layoutFilter.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect_primary));
                        if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IF IS SELECTED
                            holderItem.imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                            holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                            holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary)); // COLOR BACKGROUND
                        } else { // IS NO SELETED
                            holderItem.imageViewIconFilter.setImageTintList(null); // COLOR ICON
                            holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                            holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND
                        }
                        break;
                }

            } else {

                // DYNAMIC FILTERS
                holderItem.layoutFilter.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect_primary));
                holderItem.textViewTitle.setVisibility(View.VISIBLE);
                if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IF IS SELECTED
                    holderItem.imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                    holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                    holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary)); // COLOR BACKGROUND
                } else { // IS NO SELETED
                    holderItem.imageViewIconFilter.setImageTintList(null); // COLOR ICON
                    holderItem.textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                    holderItem.layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND
                }

            }

            // CLICK EVENT
            holderItem.layoutFilter.setOnClickListener(view -> {
                // A user id of 0 counts as a guest. Guests may not toggle programmed filters
                // (typeFilter 0), so they are sent to the sign-in screen instead. The return comes
                // before the selection flip, so the chip and the flags stay unchanged. Dynamic
                // filters skip this check and stay usable by guests.
                if (listFilter.get(holder.getBindingAdapterPosition()).getTypeFilter() == 0 && sharedPreferences.getInt("idUser", 0) == 0) { // IF IS GUEST
                    Intent intentInitial = new Intent(ctx, InitialActivity.class);
                    intentInitial.putExtra("title", getString(R.string.initial_title_filter_click));
                    startActivity(intentInitial);
                    requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    // LOG EVENT FIREBASE ANALYTICS
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest filter map"}, "select_action");

                    return; // NO RUN CODE BELOW
                }

                // The selection is flipped first. Every branch below reads the new state, so the
                // styling, the flags and the query list all follow the value after the click.
                if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IS SELECTED
                    listFilter.get(holder.getBindingAdapterPosition()).setSelected(false);
                } else {
                    listFilter.get(holder.getBindingAdapterPosition()).setSelected(true);
                }

                // IF IS PROGRAMMED FILTER
                if (listFilter.get(holder.getBindingAdapterPosition()).getTypeFilter() == 0) {

                    // Only the exact names "saved", "visited" and "locked" drive the three boolean
                    // flags. Any other programmed name still flips its selection but changes no
                    // flag and no styling here.
                    switch (listFilter.get(holder.getBindingAdapterPosition()).getNameDB()) {
                        case "saved":
                            if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IS SELECTED
                                filterSaved = true;
                                ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                                ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                                ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.black)); // COLOR BACKGROUND

                                // LOG EVENT FIREBASE ANALYTICS
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter saved map"}, "select_action");

                            } else {
                                filterSaved = false;
                                ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null); // COLOR ICON
                                ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                                ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND

                                // LOG EVENT FIREBASE ANALYTICS
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"unselect filter saved map"}, "select_action");

                            }
                            break;

                        case "visited":
                            if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IS SELECTED
                                filterVisited = true;
                                ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                                ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                                ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary)); // COLOR BACKGROUND

                                // LOG EVENT FIREBASE ANALYTICS
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter identified map"}, "select_action");

                            } else {
                                filterVisited = false;
                                ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null); // COLOR ICON
                                ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                                ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND

                                // LOG EVENT FIREBASE ANALYTICS
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"unselect filter identified map"}, "select_action");

                            }
                            break;

                        case "locked":
                            if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IS SELECTED
                                filterLocked = true;
                                ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                                ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                                ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.grey_filter)); // COLOR BACKGROUND

                                // LOG EVENT FIREBASE ANALYTICS
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter not identified map"}, "select_action");

                            } else {
                                filterLocked = false;
                                ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null); // COLOR ICON
                                ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                                ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND

                                // LOG EVENT FIREBASE ANALYTICS
                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"unselect filter not identified map"}, "select_action");

                            }
                            break;
                    }

                } else {

                    if (listFilter.get(holder.getBindingAdapterPosition()).isSelected()) { // IS SELECTED
                        // Selected dynamic filters are kept in listFilterMapQUERY. Because each
                        // click alternates between adding and removing, an object is added once
                        // and removed once. remove drops the first element equal to it, and does
                        // nothing if none is found.
                        listFilterMapQUERY.add(listFilter.get(holder.getBindingAdapterPosition()));

                        ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white))); // COLOR ICON
                        ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.white)); // COLOR TEXT
                        ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.colorPrimary)); // COLOR BACKGROUND

                        // LOG EVENT FIREBASE ANALYTICS
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"filter " + listFilter.get(holder.getBindingAdapterPosition()).getNameDB() + " map"}, "select_action");

                    } else {
                        listFilterMapQUERY.remove(listFilter.get(holder.getBindingAdapterPosition()));

                        ((ViewHolderItem) holder).imageViewIconFilter.setImageTintList(null); // COLOR ICON
                        ((ViewHolderItem) holder).textViewTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black)); // COLOR TEXT
                        ((ViewHolderItem) holder).layoutFilter.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.white)); // COLOR BACKGROUND

                        // LOG EVENT FIREBASE ANALYTICS
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"unselect filter " + listFilter.get(holder.getBindingAdapterPosition()).getNameDB() + " map"}, "select_action");

                    }
                }

                // RESTART AND NEW QUERY GEOJSON FILTERS
                featureCollection = FeatureCollection.fromJson("");
                source.setGeoJson(featureCollection);
                // This runs after the flag or the query list above has changed, so it sees the
                // selection that includes this click.
                updateGeoJsonWithNewParameters();
            });
        }

        @Override
        public int getItemCount() {
            // The chip count always equals the size of listFilter.
            return listFilter.size();
        }
    }

    /**
     * This is a static class holding only a weak reference, so a pending location engine callback
     * does not keep the fragment alive. Each callback does nothing once the fragment has been
     * collected.
     */
    private static class Mapa_FragmentLocationCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<MapFragment> fragmentWeakReference;

        public Mapa_FragmentLocationCallback(MapFragment mapFragment) {
            this.fragmentWeakReference = new WeakReference<>(mapFragment);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            MapFragment activity = fragmentWeakReference.get();
            if (activity != null) {
                LocationManager systemService = (LocationManager) activity.ctx.getSystemService(Context.LOCATION_SERVICE);
                // Fixes are ignored entirely while the GPS provider is off. In that case the puck,
                // ring, camera and nearby check are not updated.
                boolean statusOfGPS = systemService.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (statusOfGPS) {
                    Location location = result.getLastLocation();
                    if (activity.mapbox != null && result.getLastLocation() != null) {
                        // The location component is pushed a fix only after it has been activated.
                        if (activity.mapbox.getLocationComponent().isLocationComponentActivated()) {
                            activity.mapbox.getLocationComponent().forceLocationUpdate(result.getLastLocation());
                            // The ring and antLocation are set only once featureCollection exists.
                            if (activity.featureCollection != null) {

                                // ANIMATION RING
                                if (!activity.isAnimCircle) {
                                    activity.createRing(Point.fromLngLat(result.getLastLocation().getLongitude(), result.getLastLocation().getLatitude()));
                                }

                                activity.antLocation = result.getLastLocation();
                            }

                            // ANIMATE CAMERA MAP
                            if (!activity.displayTutorial && !activity.displayTutorialLocation && activity.zoomInit && location != null) {
                                // zoomInit is cleared before animating, so the camera centres only
                                // on the first usable fix. Later fixes leave the user's panning
                                // alone. The move is also held back while either tutorial is
                                // shown.
                                activity.zoomInit = false;

                                CameraPosition position;
                                // A value of 0 means no community was given, and both coordinates
                                // must be non-zero. A community lying exactly on the equator or
                                // the prime meridian would fall back to the user's location.
                                if (activity.latitudeCommunity != 0 && activity.longitudeCommunity != 0) { // IF IS COMMUNITY
                                    position = new CameraPosition.Builder()
                                            .target(new LatLng(activity.latitudeCommunity, activity.longitudeCommunity))
                                            .zoom(15.0)
                                            .build();
                                } else { // IF IS MY LOCATION
                                    position = new CameraPosition.Builder()
                                            .target(new LatLng(location.getLatitude(), location.getLongitude()))
                                            .zoom(15.0)
                                            .build();
                                }
                                // The camera eases over 4000 ms to zoom 15.0.
                                activity.mapbox.animateCamera(CameraUpdateFactory.newCameraPosition(position), 4000);
                            }

                            // CHECK IF HASPOINTS NEARBY TO IDENTIFY
                            activity.checkIfHasPointsNearbyToIdentify();
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            MapFragment activity = fragmentWeakReference.get();
            if (activity != null) {
                // Failures are only reported to the user as a short toast.
                Toast.makeText(activity.ctx, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This linearly interpolates longitude and latitude for animating a Point. For example, start
     * (2.0, 41.0), end (2.2, 41.4) and fraction 0.25 give (2.05, 41.1). A fraction of 0 returns
     * the start and 1 returns the end.
     */
    private static class PointEvaluator implements TypeEvaluator<Point> {
        @Override
        public Point evaluate(float fraction, Point startValue, Point endValue) {
            return Point.fromLngLat(startValue.longitude() + (endValue.longitude() - startValue.longitude()) * fraction,
                    startValue.latitude() + (endValue.latitude() - startValue.latitude()) * fraction);
        }
    }
}
