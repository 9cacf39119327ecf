package com.lanranex.Fragments.Map.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanranex.Constants.Tools;
import com.lanranex.Fragments.Map.Models.PlacesSearch;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.turf.TurfMeasurement;
import com.mapbox.turf.TurfMeta;
import com.mapbox.turf.TurfTransformation;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.lanranex.Constants.Constants.DISTANCE_VISITABLE;
import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.switchCase;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;

/**
 * Map screen that shows POIs as symbols, a ring around the user, search results and a visit button
 * enabled by distance.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {
    //VARIABLES
    private Context ctx;
    private MapboxMap mapbox;
    private FeatureCollection featureCollection;
    private LocationComponent locationComponent;
    private Feature selectedFeaturePoi;
    private GeoJsonSource sourceCircle;
    private FloatingActionButton floatingVisitPoi;
    private TextView textViewViewMore;
    private SymbolLayer myLayer;
    private Location antLocation;
    private boolean isAnimCircle, firstLoad, firstLoadResults;
    private ArrayList<PlacesSearch> listPlacesSearch;
    private ValueAnimator animatorSelect, animatorDeselect;

    //WIDGETS
    private LottieAnimationView progressLottie;
    private LinearLayout layoutHistoryResults, layoutSearchMap;
    private ConstraintLayout layoutSearchMapBar;
    private AdapterSearchMap adapterSearchMap;

    //Interpola linealmente entre dos puntos
    private static class PointEvaluator implements TypeEvaluator<Point> {
        @Override
        public Point evaluate(float fraction, Point startValue, Point endValue) {
            // Interpolates longitude and latitude separately in degrees; for example, fraction 0.5
            // between longitudes 2 and 4 gives 3.
            return Point.fromLngLat(
                    startValue.longitude() + fraction * (endValue.longitude() - startValue.longitude()),
                    startValue.latitude() + fraction * (endValue.latitude() - startValue.latitude()));
        }
    }

    //Activo el boton de visitar si hay algun poi no visitado a distancia visitable
    private void checkIfHasPointsNearbyToIdentify() {
        boolean hasPointsnearby = false;
        if (featureCollection != null && featureCollection.features() != null) {
            for (Feature feature : featureCollection.features()) {
                // A distance of 0 means there is no last known location, so 0 is treated as
                // unknown rather than as standing on the POI.
                if (getCoordinatesSelectedPOI(feature) != 0 && getCoordinatesSelectedPOI(feature) < DISTANCE_VISITABLE) {
                    if (feature.getStringProperty("visited").equals("0")) {
                        // When a POI is selected but is out of range or its distance is unknown,
                        // the search stops without enabling the button, so it only lights up if
                        // nothing is selected or the selected POI is itself in range.
                        if (selectedFeaturePoi != null &&
                                (getCoordinatesSelectedPOI(selectedFeaturePoi) == 0 ||
                                        !(getCoordinatesSelectedPOI(selectedFeaturePoi) < DISTANCE_VISITABLE))) {
                            break;
                        }
                        hasPointsnearby = true;
                        // Only the first unvisited POI in range is checked; one is enough to
                        // enable the button.
                        break;
                    }
                }
            }
        }

        if (hasPointsnearby) {
            // The pulse is started only if it is not already running, so repeated checks do not
            // restart it.
            if (floatingVisitPoi.getAnimation() == null || !floatingVisitPoi.getAnimation().hasStarted()) {
                floatingVisitPoi.setImageDrawable(ContextCompat.getDrawable(ctx, com.lanranex.R.drawable.ic_map_visit));
                floatingVisitPoi.startAnimation(AnimationUtils.loadAnimation(ctx, com.lanranex.R.anim.size_big_small_infinite));
            }
        } else {
            floatingVisitPoi.setImageDrawable(ContextCompat.getDrawable(ctx, com.lanranex.R.drawable.ic_map_visit_disabled));
            floatingVisitPoi.clearAnimation();
        }
    }

    //Calculo de distancia
    private double calculateDistanceOfPoints(Double latitudeItem, Double longitudeItem) {
        if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {
            Point destinationPoint = Point.fromLngLat(longitudeItem, latitudeItem);
            Point originPoint = Point.fromLngLat(locationComponent.getLastKnownLocation().getLongitude(),
                    locationComponent.getLastKnownLocation().getLatitude());
            double distance = TurfMeasurement.distance(destinationPoint, originPoint);

            // Turf returns kilometres by default, so 0.25 km becomes 250 m, the unit
            // DISTANCE_VISITABLE is compared in.
            return distance * 1000; //metros
        } else {
            // 0 signals that there is no fix; callers must not read it as zero metres.
            return 0;
        }
    }

    //Obtengo la distancia al item
    private double getCoordinatesSelectedPOI(Feature feature) {
        try {
            // Defaults to just over the visitable distance, so a missing location component or a
            // JSON error counts as out of range.
            double distance = DISTANCE_VISITABLE + 1;
            if (locationComponent != null) {
                JSONArray jsonArray = null;
                if (feature.geometry() != null) {
                    jsonArray = new JSONObject(feature.geometry().toJson()).getJSONArray("coordinates");
                }

                Double destinationLongitude = null, destinationLatitude = null;
                if (jsonArray != null) {
                    // GeoJSON stores coordinates as [longitude, latitude], so index 0 is longitude
                    // and index 1 is latitude.
                    destinationLongitude = Double.parseDouble(jsonArray.get(0).toString());
                    destinationLatitude = Double.parseDouble(jsonArray.get(1).toString());
                }
                distance = calculateDistanceOfPoints(destinationLatitude, destinationLongitude);
            }
            return distance;
        } catch (JSONException e) {
            e.printStackTrace();
            return DISTANCE_VISITABLE + 1;
        }
    }

    private Polygon getTurfPolygon(float circleRadius, Point center) {
        // The radius is in kilometres and the circle has 360 vertices, so 0.1f draws a 100 m
        // circle.
        return TurfTransformation.circle(center, circleRadius, 360, "kilometers");
    }

    //Guardo las imagenes de las comunidades
    private void createImageCommunity(String idPoi, String imageUrl, String idCommunity, String nameCommunity, String placeHolder, int status) {
        String nameIconCommunity;
        // Status 1 icons include the community name in their key, so they are stored apart from
        // other statuses for the same POI.
        if (status == 1) {
            nameIconCommunity = idCommunity + "_" + nameCommunity + idPoi;
        } else {
            nameIconCommunity = idCommunity + idPoi;
        }

        // The placeholder is looked up by drawable name and must exist in this package.
        int idDrawablePlaceHolder = getResources().getIdentifier(placeHolder, "drawable", ctx.getPackageName());

        // An icon is built only once per key; later calls with the same key do nothing.
        if (Objects.requireNonNull(mapbox.getStyle()).getImage(nameIconCommunity) == null) {
            //Agrego la imagen a la capa
            final Bitmap[] bitmapPoi = {Tools.drawableToBitmap(ContextCompat.getDrawable(ctx, idDrawablePlaceHolder))};

            int widthImageAnimation, heightImageAnimation;
            if (status == 3) {
                widthImageAnimation = bitmapPoi[0].getWidth();
                // Status 3 loads the remote image at half the placeholder height.
                heightImageAnimation = bitmapPoi[0].getHeight() / 2;
            } else {
                widthImageAnimation = bitmapPoi[0].getWidth();
                heightImageAnimation = bitmapPoi[0].getHeight();
            }

            Glide.with(ctx)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new CustomTarget<Bitmap>(widthImageAnimation, heightImageAnimation) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // The canvas is twice the placeholder width: the placeholder sits on
                            // the left and the remote image is drawn after it.
                            Bitmap resultBitmap = Bitmap.createBitmap(bitmapPoi[0].getWidth() + bitmapPoi[0].getWidth(),
                                    bitmapPoi[0].getHeight(),
                                    Bitmap.Config.ARGB_8888);
                            Canvas canvasBitmap = new Canvas(resultBitmap);
                            canvasBitmap.drawBitmap(bitmapPoi[0], 0f, 0f, null);

                            // Offset is two thirds of the loaded width; a 90 px image starts at x
                            // = 60.
                            float space = resource.getWidth() / 1.5f;
                            canvasBitmap.drawBitmap(resource, space, 0f, null);

                            mapbox.getStyle().addImage(nameIconCommunity, resultBitmap);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
    }

    //Animo el circulo que aparece cuando busco en el mapa
    private void animateLottieStart() {
        //Animo agrandar el circulo
        ValueAnimator animator = ValueAnimator.ofFloat(0.5f, 2);
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Shown and played at the start, so the circle grows from 0.5x to 2x while
                // visible.
                progressLottie.setVisibility(View.VISIBLE);
                progressLottie.playAnimation();
            }
        });
        animator.addUpdateListener(animation -> {
            progressLottie.setScaleX((Float) animation.getAnimatedValue());
            progressLottie.setScaleY((Float) animation.getAnimatedValue());
        });
        animator.start();
    }

    //Escondo el circulo
    private void animateLottieFinal() {
        //Animo achicar el circulo que aparece al buscar en el mapa
        ValueAnimator animator = ValueAnimator.ofFloat(2, 0.5f);
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationStart(animation);
                // Hidden only after shrinking from 2x back to 0.5x.
                progressLottie.setVisibility(View.GONE);
            }
        });
        animator.addUpdateListener(animation -> {
            progressLottie.setScaleX((Float) animation.getAnimatedValue());
            progressLottie.setScaleY((Float) animation.getAnimatedValue());
        });
        animator.start();
    }

    //Creo el anillo, para que aparezca al buscar en el mapa
    private void createRing(Point center) {
        if (firstLoad) {
            //Creo un anillo de buscando de inicio
            ValueAnimator circleAnimator = new ValueAnimator();
            // Grows the ring radius from 5 m to 100 m in 200 ms.
            circleAnimator.setObjectValues(0.005f, 0.1f);
            circleAnimator.setDuration(200);
            circleAnimator.addUpdateListener(animation -> {
                Polygon polygonCircle = getTurfPolygon((Float) animation.getAnimatedValue(), center);
                // The inner hole is 0.002 km smaller, giving a ring 2 m thick; at the first frame
                // the rings are 5 m and 3 m.
                Polygon polygonCircle2 = getTurfPolygon((Float) animation.getAnimatedValue() - 0.002f, center);
                Feature circleUserFeature = Feature.fromGeometry(Polygon.fromOuterInner(
                        LineString.fromLngLats(TurfMeta.coordAll(polygonCircle, false)), LineString.fromLngLats(
                                TurfMeta.coordAll(polygonCircle2, false))));
                sourceCircle.setGeoJson(FeatureCollection.fromFeature(circleUserFeature));
            });
            circleAnimator.start();
        } else if (antLocation != null) {
            ValueAnimator pointValueAnimation = null;
            // Without a current fix no slide is built and the ring stays where it was.
            if (locationComponent != null && locationComponent.getLastKnownLocation() != null) {
                pointValueAnimation = ValueAnimator.ofObject(new PointEvaluator(),
                        Point.fromLngLat(antLocation.getLongitude(), antLocation.getLatitude()),
                        Point.fromLngLat(locationComponent.getLastKnownLocation().getLongitude(), locationComponent.getLastKnownLocation().getLatitude()));
            }

            if (pointValueAnimation != null) {
                pointValueAnimation.setDuration(2000);
                pointValueAnimation.setInterpolator(new DecelerateInterpolator());
                pointValueAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // isAnimCircle stays true only while the ring is sliding.
                        isAnimCircle = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        isAnimCircle = false;
                    }
                });
                pointValueAnimation.addUpdateListener(valueAnimator -> {
                    Point animatedPoint = ((Point) valueAnimator.getAnimatedValue());
                    sourceCircle.setGeoJson(FeatureCollection.fromFeature(createFeatureRing(animatedPoint)));
                });
                pointValueAnimation.start();
            }
        } else {
            sourceCircle.setGeoJson(FeatureCollection.fromFeature(createFeatureRing(center)));
        }


    }

    //Muestro u oculto el textview de discover un nuevo poi
    private void showHideViewMoreDiscover(boolean isShow) {
        if (isShow) {
            textViewViewMore.animate().alpha(1.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Made visible at the start so the fade-in can be seen.
                    textViewViewMore.setVisibility(View.VISIBLE);
                }
            });
        } else {
            textViewViewMore.animate().alpha(0.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Set to GONE only after the fade-out ends.
                    textViewViewMore.setVisibility(View.GONE);
                }
            });
        }
    }

    //Esconde el layout para los resultados de la busqueda
    private void resetAndHideLayoutResultsSearch() {
        // A new empty list is handed to the adapter instead of clearing the one it already holds.
        listPlacesSearch = new ArrayList<>();
        if (adapterSearchMap != null) {
            adapterSearchMap.setArrayListResults(listPlacesSearch);
            adapterSearchMap.notifyDataSetChanged();
        }

        if (layoutHistoryResults.getVisibility() == View.VISIBLE) {
            layoutHistoryResults.setVisibility(View.GONE);
        }

        // Slides back to 0 and only then sets GONE, so the slide is visible.
        layoutSearchMap.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                layoutSearchMap.setVisibility(View.GONE);
            }
        });
    }

    //Muestro el layout para los resultados de la busqueda
    private void showLayoutResultsSearch() {
        layoutSearchMap.setVisibility(View.VISIBLE);
        // Starts transparent so the alpha animation fades it in.
        layoutSearchMap.setAlpha(0);
        int heightLayoutInit;
        // The first time, the layout is offset by its full height; after that the search bar
        // height is subtracted.
        if (firstLoadResults) {
            heightLayoutInit = layoutSearchMap.getHeight();
            firstLoadResults = false;
        } else {
            heightLayoutInit = layoutSearchMap.getHeight() - layoutSearchMapBar.getHeight();
        }
        // Clearing the listener stops a pending GONE from resetAndHideLayoutResultsSearch from
        // hiding the layout again after it is shown.
        layoutSearchMap.animate().translationY(heightLayoutInit).alpha(1).setListener(null);
    }

    //ANIMACIONES POI'S
    private void initAnimationsPOIs() {
        animatorSelect = new ValueAnimator();
        animatorSelect.setObjectValues(1f, 1.5f);
        animatorSelect.setDuration(200);
        animatorSelect.addUpdateListener(animation -> {
            // Only features whose selected property is true take the animated size; all others
            // stay at 1.
            myLayer.setProperties(
                    iconSize(
                            switchCase(
                                    eq(get("selected"), true), literal((Float) animation.getAnimatedValue()),
                                    literal((float) 1f)
                            )
                    )
            );
        });

        animatorDeselect = new ValueAnimator();
        animatorDeselect.setObjectValues(1.5f, 1f);
        animatorDeselect.setDuration(200);
        animatorDeselect.addUpdateListener(animation -> {
            myLayer.setProperties(
                    iconSize(
                            switchCase(
                                    eq(get("selected"), true), literal((Float) animation.getAnimatedValue()),
                                    literal((float) 1f)
                            )
                    )
            );
        });

        animatorDeselect.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The selected flag is cleared only after the shrink ends, so the shrink stays
                // visible.
                setUnSelectedPropertyFeatureCollectionsPois();
            }
        });
    }

    /**
     * Shrinks the current selection, moves the selected flag to idPoiSelected, then grows the new
     * selection.
     */
    private void switchPoisAnimation(String idPoiSelected) {
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues(1.5f, 1f);
        animator.setDuration(100);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The flags change between the two animations, so the shrink applies to the old
                // POI and the growth to the new one.
                setUnSelectedPropertyFeatureCollectionsPois();
                setSelectedPropertyFeatureCollectionsPois(idPoiSelected);
            }
        });
        animator.addUpdateListener(animation -> {
            myLayer.setProperties(
                    iconSize(
                            switchCase(
                                    eq(get("selected"), true), literal((Float) animation.getAnimatedValue()),
                                    literal((float) 1f)
                            )
                    )
            );
        });

        ValueAnimator animator2 = new ValueAnimator();
        animator2.setObjectValues(1f, 1.5f);
        animator2.setDuration(200);
        animator2.addUpdateListener(animation -> {
            myLayer.setProperties(
                    iconSize(
                            switchCase(
                                    eq(get("selected"), true), literal((Float) animation.getAnimatedValue()),
                                    literal((float) 1f)
                            )
                    )
            );
        });


        AnimatorSet animatorSet = new AnimatorSet();
        // The set starts the growth only after the 100 ms shrink has ended.
        animatorSet.play(animator).before(animator2);
        animatorSet.start();
    }
}
