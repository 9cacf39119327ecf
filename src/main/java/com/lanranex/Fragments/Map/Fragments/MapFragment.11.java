package com.lanranex.Fragments.Map.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Map.Models.POIMap;
import com.lanranex.Fragments.Map.Models.PlacesSearch;
import com.lanranex.R;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import java.util.ArrayList;

public class MapFragment extends Fragment implements OnMapReadyCallback {
    private ActivityResultLauncher<Intent> activityResultUpdatePoi;

    //Interfaz principal
    private Context ctx;
    private ArrayList<POIMap> listPoisMapLoaded;
    private Feature selectedFeaturePoi;
    /**
     * Elapsed-realtime time of the last accepted click. It starts at 0 and is compared against
     * delayClick in milliseconds.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick;

    //Provider
    private GeoJsonSource source;
    /**
     * Data behind source. It is edited in place and then set on the source again.
     */
    private FeatureCollection featureCollection;

    /**
     * Id of the feature most recently marked visited from a list click.
     */
    private String idLastPoiVisited;
    private SharedPreferences sharedPreferences;

    // Location;
    private LocationComponent locationComponent;

    /**
     * The adapter reads the fragment's listPoisMapLoaded directly, so changes to that list must be
     * followed by a notify call.
     */
    private class POIMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class ViewHolderItem extends RecyclerView.ViewHolder {
            private final LinearLayout layoutPoi;
            private final TextView textViewNamePoi;
            private final TextView categoriaPoi;
            private final ImageView imageViewImagePoi;
            private final RatingBar ratingBarPoi;
            private final TextView textViewRatingsPoi;
            private final TextView texViewConcat;
            private final TextView textViewDistancePoi;
            private final CircularImageView imageViewIconPoiCategory;

            private final ConstraintLayout layoutIdentify;
            private final ConstraintLayout layoutInformation;
            private final LottieAnimationView confettiLottie;

            public ViewHolderItem(View view) {
                super(view);

                layoutPoi = view.findViewById(R.id.layoutPoi);
                textViewNamePoi = view.findViewById(R.id.namePoi);
                categoriaPoi = view.findViewById(R.id.categoriaPoi);
                imageViewImagePoi = view.findViewById(R.id.imagePoi);
                ratingBarPoi = view.findViewById(R.id.ratingBarValoracionTotal);
                textViewRatingsPoi = view.findViewById(R.id.totalValoracion);
                texViewConcat = view.findViewById(R.id.texViewConcat);
                textViewDistancePoi = view.findViewById(R.id.textViewDistancePoi);
                imageViewIconPoiCategory = view.findViewById(R.id.imageViewIconPoiCategory);

                layoutIdentify = view.findViewById(R.id.layoutIdentify);
                layoutInformation = view.findViewById(R.id.layoutInformation);
                confettiLottie = view.findViewById(R.id.confettiLottie);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_details_map_poi, parent, false);
            return new POIMapAdapter.ViewHolderItem(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from onCreateViewHolder, which only builds ViewHolderItem, so
            // this cast holds.
            ViewHolderItem item = (ViewHolderItem) holder;
            // getBindingAdapterPosition is read again inside the click listener, so a click uses
            // the item's position at click time, not at bind time.
            item.textViewNamePoi.setText(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getTitle());
            item.categoriaPoi.setText(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getCategory());

            // If loading the image fails, default_image is shown. DiskCacheStrategy.ALL keeps both
            // the source and the resized image on disk.
            Glide.with(ctx)
                    .load(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getImage())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .error(R.drawable.default_image)
                    .into(item.imageViewImagePoi);

            // The rating count arrives as a string and must parse as an integer, or this throws.
            // Both branches set visibility because recycled rows keep whatever state the previous
            // item left.
            if(Integer.parseInt(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getTotalRatings()) == 0) {
                item.ratingBarPoi.setVisibility(View.GONE);
                item.textViewRatingsPoi.setVisibility(View.GONE);
            }else{
                item.ratingBarPoi.setVisibility(View.VISIBLE);
                item.textViewRatingsPoi.setVisibility(View.VISIBLE);
                item.ratingBarPoi.setRating(Float.parseFloat(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getRating()));
                item.textViewRatingsPoi.setText(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getTotalRatings());
            }

            // Distance is shown only when a last known location exists. Both branches set
            // visibility for the same recycling reason.
            if (locationComponent == null || locationComponent.getLastKnownLocation() == null) {
                item.texViewConcat.setVisibility(View.GONE);
                item.textViewDistancePoi.setVisibility(View.GONE);
            }else{
                item.texViewConcat.setVisibility(View.VISIBLE);
                item.textViewDistancePoi.setVisibility(View.VISIBLE);
                // Distance is in metres. Below 1000 it is shown rounded in metres, otherwise
                // rounded to whole km. For example, 999.6 shows as 1000 m, 1499 shows as 1 km and
                // 1500 shows as 2 km.
                if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getDistance() < 1000) {
                    item.textViewDistancePoi.setText(ctx.getString(R.string.distance_to_m, String.valueOf(Math.round(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getDistance()))));
                }else{
                    item.textViewDistancePoi.setText(ctx.getString(R.string.distance_to_km, String.valueOf(Math.round(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getDistance() / 1000.0))));
                }
            }

            // The icon is resolved by name at runtime. The name must match a drawable in this
            // package, because getIdentifier returns 0 when nothing matches.
            int idResource = getResources().getIdentifier(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getNameIconMap(),"drawable", ctx.getPackageName());
            item.imageViewIconPoiCategory.setImageDrawable(ContextCompat.getDrawable(ctx, idResource));

            // The animated flag is one-shot. Clearing it after starting keeps the animation from
            // replaying when the row is rebound on scroll.
            if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).isAnimated()) {
                animateIdentifyPoi(item);
                listPoisMapLoaded.get(holder.getBindingAdapterPosition()).setAnimated(false);
            }

            item.layoutPoi.setOnClickListener(view ->{

                // Lets prevent double clicking
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                // Only accepted clicks move the timestamp, so taps inside the window do not extend
                // it. The timestamp is shared by every row, so the debounce covers the whole list.
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(ctx, PoiDetailsActivity.class);
                if (!listPoisMapLoaded.isEmpty()) {
                        // Only these four list types can mark a POI as visited. Any other type
                        // just opens the details screen.
                        switch (listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getType()) {
                        case "locked":
                        case "saved":
                        case "locked_promoted":
                        case "saved_promoted":
                            if(sharedPreferences.getInt("idUser",0) != 0) {
                                // The visit is recorded only when this value is nonzero and below
                                // Constants.DISTANCE_VISITABLE; a stored idUser of 0, or none at
                                // all, skips the whole block.
                                if(getCoordinatesSelectedPOI(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getFeature()) != 0 && getCoordinatesSelectedPOI(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getFeature()) < Constants.DISTANCE_VISITABLE) {
                                    // Actualiza en el mapa el poi visitado
                                    if(!selectedFeaturePoi.getStringProperty("visited").equals("1")) {
                                        if (featureCollection.features() != null) {
                                            for(Feature feature : featureCollection.features()) {
                                                if (feature.getStringProperty("id").equals(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId())) {
                                                    if (feature.properties() != null) {
                                                        feature.properties().addProperty("visited", "1");
                                                        // The "type" property picks the marker style, so
                                                        // each locked variant maps to its visited
                                                        // counterpart: locked_saved becomes visited_saved,
                                                        // locked_promoted becomes visited_promoted,
                                                        // locked_saved_promoted becomes
                                                        // visited_saved_promoted, and any other value
                                                        // becomes plain visited.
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
                                                    idLastPoiVisited = feature.getStringProperty("id");
                                                    // Editing feature properties in place does not
                                                    // redraw the map. The collection has to be handed
                                                    // back to the source for the new style to show.
                                                    source.setGeoJson(featureCollection);
                                                    // Only the first feature with a matching id is
                                                    // updated.
                                                    break;
                                                }
                                            }
                                        }
                                        // This runs even when no feature in the collection matched
                                        // the id, so the visit is stored whether or not the map
                                        // marker changed.
                                        setPoiVisited(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId());
                                        // The details screen gets "visited" only on the click that
                                        // recorded the visit, not on later opens.
                                        intent.putExtra("visited",true);

                                        // Promoted takes priority over community when choosing the
                                        // analytics label.
                                        if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).isPromoted()) {
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map promoted"}, "select_action", listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId(), "1");
                                        }else if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).isInRouteCommunity()){
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map community"}, "select_action", listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId(), "1");
                                        }else{
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"visit poi map"}, "select_action", listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId(), "1");
                                        }
                                    }
                                }
                            }
                            break;
                    }

                    intent.putExtra("namePoi", listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getTitle());
                    intent.putExtra("idPoi", listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId());
                    // The details screen is opened through the result launcher so the fragment can
                    // react when it returns. The open event is logged after launching.
                    activityResultUpdatePoi.launch(intent);

                    if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).isPromoted()) {
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi promoted"}, "open",  listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId(), "1");
                    }else if(listPoisMapLoaded.get(holder.getBindingAdapterPosition()).isInRouteCommunity()){
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi community"}, "open",  listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId(), "1");
                    }else{
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"poi"}, "open",  listPoisMapLoaded.get(holder.getBindingAdapterPosition()).getId(), "1");
                    }
                }
            });
        }

        /**
         * Timeline: information fades out (200 ms), then the identify badge fades in while it
         * scales 0.5 to 1.1 to 1 (150 + 100 ms, in step with the 250 ms fade). It holds for 1500
         * ms, fades out (200 ms), and information fades back (100 ms). Total is about 200 + 250 +
         * 1700 + 100 = 2250 ms.
         */
        private void animateIdentifyPoi(ViewHolderItem holder) {
            ValueAnimator alphaOut = new ValueAnimator();
            alphaOut.setObjectValues(1f, 0f);
            alphaOut.setDuration(200);
            alphaOut.addUpdateListener(animation -> {
                holder.layoutInformation.setAlpha((float) animation.getAnimatedValue());
            });
            alphaOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Information becomes GONE rather than just transparent, so the identify
                    // layout takes its place in the row.
                    holder.layoutInformation.setVisibility(View.GONE);
                }
            });

            ValueAnimator alphaIn = new ValueAnimator();
            alphaIn.setObjectValues(0f, 1f);
            alphaIn.setDuration(250);
            alphaIn.addUpdateListener(animation -> {
                holder.layoutIdentify.setAlpha((float) animation.getAnimatedValue());
            });
            alphaIn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    holder.layoutIdentify.setVisibility(View.VISIBLE);
                    // The confetti starts with the badge fade-in. It is cancelled when the badge
                    // fades out.
                    holder.confettiLottie.playAnimation();
                }
            });

            ValueAnimator maxScale = new ValueAnimator();
            // Overshooting to 1.1 and settling back to 1 makes the badge pop in.
            maxScale.setObjectValues(0.5f, 1.1f);
            maxScale.setDuration(150);
            maxScale.addUpdateListener(animation -> {
                holder.layoutIdentify.setScaleX((float) animation.getAnimatedValue());
                holder.layoutIdentify.setScaleY((float) animation.getAnimatedValue());
            });
            maxScale.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    holder.layoutIdentify.setVisibility(View.VISIBLE);
                }
            });

            ValueAnimator normalScale = new ValueAnimator();
            normalScale.setObjectValues(1.1f, 1f);
            normalScale.setDuration(100);
            normalScale.addUpdateListener(animation -> {
                holder.layoutIdentify.setScaleX((float) animation.getAnimatedValue());
                holder.layoutIdentify.setScaleY((float) animation.getAnimatedValue());
            });

            ValueAnimator alphaOutIdentify = new ValueAnimator();
            alphaOutIdentify.setObjectValues(1f, 0f);
            // The badge stays fully visible for 1500 ms before fading.
            alphaOutIdentify.setStartDelay(1500);
            alphaOutIdentify.setDuration(200);
            alphaOutIdentify.addUpdateListener(animation -> {
                holder.layoutIdentify.setAlpha((float) animation.getAnimatedValue());
            });
            alphaOutIdentify.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    holder.layoutIdentify.setVisibility(View.GONE);
                    holder.confettiLottie.cancelAnimation();
                }
            });

            ValueAnimator alphaInVisited = new ValueAnimator();
            alphaInVisited.setObjectValues(0f, 1f);
            alphaInVisited.setDuration(100);
            alphaInVisited.addUpdateListener(animation -> {
                holder.layoutInformation.setAlpha((float) animation.getAnimatedValue());
            });
            alphaInVisited.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    holder.layoutInformation.setVisibility(View.VISIBLE);
                }
            });

            AnimatorSet grow = new AnimatorSet();
            grow.playSequentially(maxScale, normalScale);

            AnimatorSet maxEntryAndGrow = new AnimatorSet();
            maxEntryAndGrow.playTogether(alphaIn, grow);

            AnimatorSet finishAnimation = new AnimatorSet();
            finishAnimation.playSequentially(alphaOutIdentify, alphaInVisited);

            AnimatorSet entireAnimation = new AnimatorSet();
            // The three stages run strictly one after another, and the middle stage runs its fade
            // and scale together.
            entireAnimation.playSequentially(alphaOut, maxEntryAndGrow, finishAnimation);
            entireAnimation.start();
        }

        @Override
        public int getItemCount() {
            return listPoisMapLoaded.size();
        }
    }

    private class AdapterSearchMap extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView textViewtitle;
            private final TextView textViewDescription;
            private final ImageView imageViewTypePlace;
            private final ConstraintLayout itemSearchPlaces;

            public ViewHolder(View view) {
                super(view);
                itemSearchPlaces = view.findViewById(R.id.itemSearchPlaces);
                imageViewTypePlace = view.findViewById(R.id.imageViewTypePlace);
                textViewtitle = view.findViewById(R.id.textViewTitle);
                textViewDescription = view.findViewById(R.id.textViewDescription);
            }
        }

        /**
         * Starts empty so the count is 0 before any search results arrive.
         */
        private ArrayList<PlacesSearch> listResults = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_places_search_map, parent, false);
            return new ViewHolder(view);
        }

    }

}
