/*
 * Shows the detail screen for one route: header image, name, description, tags, items, reviews, a
 * save button and an optional promotion card, in an owner version and a visitor version. onCreate
 * reads the intent extras, wires the views and click handlers, then calls getRouteDetails. A
 * successful details response fills the shared fields and then runs updateLayoutsRoute,
 * animationHeader and initRecyclerViews, in that order. Result launchers registered at the start
 * of onCreate reload or patch the screen when the map, item-editing, info-editing or review
 * screens return. Saving, reviewing, reporting, deleting and claiming a promotion reward each post
 * a request through ApiRequestQueue and react to the response code, where 100 means success.
 */
package com.lanranex.Activities.Routes.Activities;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.lanranex.Activities.Communities.Activities.CommunityActivity;
import com.lanranex.Activities.General.RewardWonActivity;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.Profile.Activities.ProfileOtherActivity;
import com.lanranex.Activities.Routes.Adapters.RouteItemsAdapter;
import com.lanranex.Activities.Routes.Models.RouteItem;
import com.lanranex.BuildConfig;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomClasses.CustomApplication;
import com.lanranex.CustomViews.CircleImageView;
import com.lanranex.CustomViews.CustomEditTextEditInfo;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.POIDetails.Adapters.ListReviewsAdapter;
import com.lanranex.Fragments.POIDetails.Models.Review;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All screen state lives in fields shared by the click handlers, the network callbacks and the
 * result launchers. A reload empties the item and review lists and calls getRouteDetails again
 * instead of creating new state, so any field a handler reads keeps the value from the latest
 * successful response.
 */
public class RouteActivity extends AppCompatActivity {

    private CircleImageView imageViewRouteOwner;
    private ImageView imageViewRoute;
    private RecyclerView recyclerViewItemsRoute, recyclerViewReviews;
    private TextView textViewRouteName, textViewDescription, textViewNumReviews, textViewAvgRating, textViewTotalRatings,
            textViewPercentageVisited, textViewRouteOwner, textViewItemsRoute, textViewLoadingRoute, textViewSaveRoute,
            textViewTitleReview, textViewSubtitleReview, textViewPromotionOwner, textViewPromotionTitle,
            textViewPromotionDescription, textViewPromotedItems, textViewTitleToolbar;
    private Toolbar toolbar;
    private Context ctx = null;
    private RouteItemsAdapter adapterItems;
    private ListReviewsAdapter adapterReviews;
    private LinearLayout progressBar, buttonListPoisAdded, linearLayoutRoutePercentage, linearLayoutHeaderReviews,
            buttonSaveRoute, linearLayoutRouteOwner, linearLayoutTotalReviews, layoutOtherRouteButtons,
            layoutEmptyReviewsOwner, layoutTitleReviews;
    /**
     * Stays null until the first details response arrives. The map link in onCreate ignores taps
     * while it is null, and shows a toast instead of the map when it is true.
     */
    public Boolean emptyRoute;
    /**
     * Item count and capacity, parsed from total_pois and max_items. Both are null until details
     * load, and the handlers that call toString on them or compare them rely on that load having
     * finished. Example: 7 and 10 let the add-items menu open, while 10 and 10 show the
     * not-enough-space toast.
     */
    public Integer numItems, maxItems;
    private RatingBar ratingBarReview, ratingBarAvgRating;
    private CustomEditTextEditInfo editTextReview;
    private Button buttonMakeReview;
    private ConstraintLayout constraintLayoutUserReview, layoutPromotionProgress, layoutBodyRoute;
    private NestedScrollView nestedScrollView;
    private ChipGroup chipGroupTags;
    private ArrayList<Chip> chips;
    /**
     * Route, owner and promotion values filled by getRouteDetails. percentageVisited keeps a
     * trailing " %", which other code strips with substring(0, length - 2). userRating holds the
     * rating from the user's own review entry.
     */
    private String idRoute, nameRoute, descriptionRoute, usernameOwner, profilePicOwner, idRouteOwner, idUserPromotion,
            rewardName, rewardDescription, imagePromotion, percentageVisited, userRating, imageRoute, namePromotion,
            imageHeader;
    /**
     * Scroll distance over which the toolbar fades in. onCreate sets it to half the layout height
     * of the header image.
     */
    private int heightAnimation;
    private ShimmerFrameLayout shimmerView;
    /**
     * myRoute selects the owner or visitor layout and menu. rated and saved start from the server
     * flags and change when the user reviews or toggles saving. routeFromCommunity makes a tap on
     * the owner open the community screen instead of a user profile.
     */
    private boolean myRoute, rated, saved, routeFromCommunity = false;
    private float avgReviews;
    /**
     * selectedReportReason keeps the last choice made in the report dialog, 0 or 1 for the two
     * listed reasons, so reopening the dialog preselects that choice. visitedPois is null until
     * details load.
     */
    private Integer selectedReportReason = 0, initialPercentageCompleted, visitedPois;
    private int totalReviews;
    /**
     * routePromoted becomes true when a response contains a promotion object. displayTutorial
     * starts from the stored preference, and the completion listener of the promotion tutorial
     * clears it.
     */
    private boolean routePromoted = false, displayTutorial = true;
    /**
     * Route items in display order. The list can hold one null entry before the sixth item, which
     * the adapter draws as a different row, so counts of real items subtract it with
     * Collections.frequency.
     */
    public ArrayList<RouteItem> routeItems = new ArrayList<>();
    /**
     * Ids of the selected items. The public add, remove and reset methods change this list, and
     * the delete and move requests send it as it is.
     */
    private ArrayList<String> routeItemsSelected = new ArrayList<>();
    /**
     * The user's own review, from my_rating, is added before everyone else's, so index 0 is the
     * user's review whenever rated is true.
     */
    private ArrayList<Review> listReviews = new ArrayList<>();
    /**
     * Registered in initActivityResultLauncher. Each callback decides how the screen refreshes
     * when the screen it launched returns.
     */
    private ActivityResultLauncher<Intent> activityResultBackMapRoute;
    private ActivityResultLauncher<Intent> activityResultReviewRoute;
    private ActivityResultLauncher<Intent> activityResultEditedItemsRoute;
    private ActivityResultLauncher<Intent> activityResultEditedInfoRoute;
    /**
     * Set in onCreateOptionsMenu. The scroll listener does nothing until this is set, because it
     * swaps the icon of item 0.
     */
    private Menu optionsMenu;
    /**
     * activityResult becomes true once the edit-info screen returns OK. After that, onBackPressed
     * hands the edited name, description and image back to the caller.
     */
    private Boolean fromShare, activityResult = false;
    private MaterialCardView layoutPromotion;
    private ImageView imageViewPromotion, layoutWarningPromotion, imageViewPromotionOwner, imageViewOwnRouteReviewed,
            imageViewRouteRewarded;
    private ProgressBar horizontalProgressBarPromotion;
    public String idFolder;

    /**
     * Several click guards share this value, so a tap on any guarded view blocks taps on every
     * other guarded view for delayClick milliseconds. Example: a tap at 5,000 ms of elapsed time
     * followed by one at 5,600 ms gives 600 < 1000, so the second tap is ignored.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);
        ctx = this;

        // Must run before the activity starts, because registerForActivityResult accepts
        // registrations only before the lifecycle reaches STARTED. That is why it comes first in
        // onCreate.
        initActivityResultLauncher();

        //Obtener extras del intent
        idRoute = getIntent().getStringExtra("idRoute");
        fromShare = getIntent().getBooleanExtra("fromShare", false);
        nameRoute = getIntent().getStringExtra("nameRoute");
        imageRoute = getIntent().getStringExtra("imageRoute");
        myRoute = getIntent().getBooleanExtra("myRoute", false);
        // Copies the ownership flag into a static field on CustomApplication, where other code can
        // read it while this screen is open. onDestroy sets it back to true.
        CustomApplication.myRoute = myRoute;

        // When this build flag is on, the route id is shown in a long toast.
        if (BuildConfig.SHOW_IDS) {
            Toast.makeText(ctx, idRoute, Toast.LENGTH_LONG).show();
        }

        // Read once here. The promoted-route tutorial appears only while this is true and the
        // loaded route turns out to be promoted.
        displayTutorial = getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("displayRoutePromotedTutorial", true);

        //Añadir toolbar y elevación al hacer scroll, el resto se hace en funcion de la animacion
        toolbar = findViewById(R.id.toolbar);
        textViewTitleToolbar = findViewById(R.id.main_toolbar_title);
        // The toolbar starts transparent with its title hidden. The scroll listener in
        // animationHeader shows the title and a white background once the content scrolls.
        textViewTitleToolbar.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // A transparent background and the light back icon suit the header image behind the
        // toolbar. animationHeader switches both when scrolling starts.
        toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent));
        toolbar.setNavigationIcon(R.drawable.ic_back_route);

        //Seteamos los componentes de la pantalla
        textViewPercentageVisited = findViewById(R.id.textViewPercentageVisited);
        linearLayoutRouteOwner = findViewById(R.id.linearLayoutRouteOwner);
        textViewRouteOwner = findViewById(R.id.textViewRouteOwner);
        imageViewRouteOwner = findViewById(R.id.imageViewRouteOwner);
        shimmerView = findViewById(R.id.shimmerView);
        imageViewRoute = findViewById(R.id.collapsing_toolbar_image_view);
        textViewRouteName = findViewById(R.id.textViewNameRoute);
        textViewDescription = findViewById(R.id.textViewDescription);
        linearLayoutRoutePercentage = findViewById(R.id.linearLayoutRoutePercentage);
        textViewItemsRoute = findViewById(R.id.textViewItemsRoute);
        layoutOtherRouteButtons = findViewById(R.id.layoutOtherRouteButtons);
        TextView textViewViewMap = findViewById(R.id.textViewViewMap);
        recyclerViewItemsRoute = findViewById(R.id.recyclerViewItemsRoute);
        textViewNumReviews = findViewById(R.id.textViewNumReviews);
        linearLayoutTotalReviews = findViewById(R.id.linearLayoutTotalReviews);
        linearLayoutHeaderReviews = findViewById(R.id.linearLayoutHeaderReviews);
        constraintLayoutUserReview = findViewById(R.id.constraintLayoutUserReview);
        textViewAvgRating = findViewById(R.id.textViewAvgRating);
        ratingBarAvgRating = findViewById(R.id.ratingBarAvgRating);
        ratingBarReview = findViewById(R.id.ratingBarReview);
        textViewTotalRatings = findViewById(R.id.textViewTotalRatings);
        editTextReview = findViewById(R.id.editTextReview);
        buttonMakeReview = findViewById(R.id.buttonMakeReview);
        textViewTitleReview = findViewById(R.id.textViewTitleReview);
        textViewSubtitleReview = findViewById(R.id.textViewSubtitleReview);
        recyclerViewReviews = findViewById(R.id.recyclerViewReviews);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        chipGroupTags = findViewById(R.id.chipGroupTags);
        LinearLayout buttonShareOtherRoute = findViewById(R.id.buttonShareOtherRoute);
        buttonSaveRoute = findViewById(R.id.buttonSaveRoute);
        textViewSaveRoute = findViewById(R.id.textViewSaveRoute);
        Button buttonEditReview = findViewById(R.id.buttonEditReview);
        layoutEmptyReviewsOwner = findViewById(R.id.layoutEmptyReviewsOwner);
        imageViewOwnRouteReviewed = findViewById(R.id.imageViewOwnRouteReviewed);
        layoutTitleReviews = findViewById(R.id.layoutTitleReviews);
        layoutBodyRoute = findViewById(R.id.layoutBodyRoute);
        layoutPromotion = findViewById(R.id.layoutPromotion);
        LinearLayout layoutSchedule = findViewById(R.id.layoutSchedule);
        textViewPromotionTitle = findViewById(R.id.textViewPromotionTitle);
        textViewPromotionDescription = findViewById(R.id.textViewPromotionDescription);
        imageViewPromotion = findViewById(R.id.imageViewPromotion);
        textViewPromotedItems = findViewById(R.id.textViewPromotedItems);
        horizontalProgressBarPromotion = findViewById(R.id.horizontalProgressBarPromotion);
        layoutPromotionProgress = findViewById(R.id.layoutPromotionProgress);
        textViewPromotionOwner = findViewById(R.id.textViewPromotionOwner);
        imageViewPromotionOwner = findViewById(R.id.imageViewPromotionOwner);
        layoutWarningPromotion = findViewById(R.id.layoutWarningPromotion);
        imageViewRouteRewarded = findViewById(R.id.imageViewRouteRewarded);

        //Animar los cambios de tamaño de estos layouts
        layoutSchedule.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        // Enables CHANGING transitions so these containers animate when a child changes size, for
        // example when the promotion card switches between its states.
        layoutPromotion.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        //Configurar componentes de la ruta.
        heightAnimation = imageViewRoute.getLayoutParams().height / 2;
        buttonListPoisAdded = findViewById(R.id.buttonListPoisAdded);

        // When the caller passed an image URL, it is loaded at once with a cross-fade and the
        // shimmer placeholder is hidden. Otherwise the shimmer stays until animationHeader loads
        // the image from the details response.
        if (imageRoute != null) {
            shimmerView.setVisibility(View.GONE);
            Glide.with(ctx).load(imageRoute)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.default_image)
                    .into(imageViewRoute);
        }

        // A name passed in the intent is shown at once. updateLayoutsRoute fills the name from the
        // response only if the view is still empty.
        if (nameRoute != null) {
            textViewRouteName.setText(nameRoute);
            textViewTitleToolbar.setText(nameRoute);
        }

        //Todo el LinearLayout es clicable
        linearLayoutRoutePercentage.setOnClickListener(v -> {

            // Preventing multiple clicks, using threshold of specific delay miliseconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;
            mLastClickTime = SystemClock.elapsedRealtime();

            //Obtener ID usuario
            SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            // A stored id of 0 marks a guest. Guests are sent to the initial screen with a title
            // explaining why, and only signed-in users reach the route status screen.
            int idUser = sharedPreferences.getInt("idUser", 0);
            if (idUser == 0) {
                Intent intent = new Intent(ctx, InitialActivity.class);
                intent.putExtra("title",getString(R.string.initial_title_route_status_click));
                startActivity(intent);

                //Set the transition for launching activity
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest route status"}, "select_action");
            } else {
                // The counts travel as strings, so numItems and visitedPois must be non-null here,
                // which holds only after a successful details response.
                Intent intent = new Intent(ctx, RouteStatusActivity.class);
                intent.putExtra("idRoute", idRoute);
                intent.putExtra("percentageIdentified", percentageVisited);
                intent.putExtra("numItems", numItems.toString());
                intent.putExtra("visitedPois", visitedPois.toString());
                startActivity(intent);

                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route status"}, "open");
            }
        });

        //Añadir listener al ImageView para ver el mapa de la ruta
        imageViewRoute.setOnClickListener(v -> {

            // Preventing multiple clicks, using threshold of specific delay miliseconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;
            mLastClickTime = SystemClock.elapsedRealtime();

            // Opens the map with the same extras that every map launch in this class sends. It
            // goes through activityResultBackMapRoute so that an OK result reloads the route.
            Intent intent = new Intent(getBaseContext(), RouteMapActivity.class);
            intent.putExtra("idRoute", idRoute);
            intent.putExtra("routePromoted", routePromoted);
            intent.putExtra("saved", saved);
            intent.putExtra("imagePromotion", imagePromotion);
            intent.putExtra("rewardName", rewardName);
            intent.putExtra("usernameOwner", usernameOwner);
            intent.putExtra("nameRoute", nameRoute);
            intent.putExtra("percentageVisited", percentageVisited);
            intent.putExtra("numItems", numItems.toString());
            intent.putExtra("visitedPois", visitedPois.toString());
            activityResultBackMapRoute.launch(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route map from image"}, "open");
        });

        // Full-screen loading overlay with a Lottie animation. It stays visible until a successful
        // details response hides it, and bringToFront keeps it above the content views.
        progressBar = findViewById(R.id.routeProgressBar);
        textViewLoadingRoute = findViewById(R.id.textViewLoadingRoute);
        LottieAnimationView progressLottie = findViewById(R.id.progressLottie);
        progressLottie.playAnimation();
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();

        textViewViewMap.setOnClickListener(v -> {

            // Preventing multiple clicks, using threshold of specific delay miliseconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;
            mLastClickTime = SystemClock.elapsedRealtime();


            // Does nothing before the details load. Once loaded, an empty route gets a toast
            // instead of the map.
            if (emptyRoute != null) {
                if (!emptyRoute) {
                    Intent intent = new Intent(getBaseContext(), RouteMapActivity.class);
                    intent.putExtra("idRoute", idRoute);
                    intent.putExtra("routePromoted", routePromoted);
                    intent.putExtra("saved", saved);
                    intent.putExtra("imagePromotion", imagePromotion);
                    intent.putExtra("rewardName", rewardName);
                    intent.putExtra("usernameOwner", usernameOwner);
                    intent.putExtra("nameRoute", nameRoute);
                    intent.putExtra("percentageVisited", percentageVisited);
                    intent.putExtra("numItems", numItems.toString());
                    intent.putExtra("visitedPois", visitedPois.toString());
                    activityResultBackMapRoute.launch(intent);

                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"mapa ruta"}, "open");
                } else {
                    Toast.makeText(ctx, getString(R.string.empty_route), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Owners and visitors get different listeners. An owner's screen never wires the visitor
        // buttons (edit review, share, save), and the add-items button is wired only for owners.
        if (myRoute) {
            //Containers en las rutas propias
            buttonListPoisAdded.setOnClickListener(v -> {
                // Opens the add-items screen with the current counts. Its launcher reloads the
                // route only for the move or add result codes.
                Intent intent = new Intent(getBaseContext(), AddItemRouteContainerActivity.class);
                intent.putExtra("maxItems", maxItems);
                intent.putExtra("numItems", numItems);
                intent.putExtra("idRoute", idRoute);
                activityResultEditedItemsRoute.launch(intent);

                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"button add pois to route"}, "select_action");
            });
        } else {
            //Editar review
            buttonEditReview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Uses listReviews.get(0), which is the user's own review because my_rating
                    // entries are added first. It therefore expects a non-empty list with that
                    // review at the top.
                    Intent intent = new Intent(ctx, InputRouteResenaActivity.class);
                    intent.putExtra("valoracion", listReviews.get(0).getRatingUsuarioReview());
                    intent.putExtra("reseña", listReviews.get(0).getTextReview());
                    intent.putExtra("idRoute", idRoute);
                    intent.putExtra("nameRoute", nameRoute);
                    activityResultReviewRoute.launch(intent);

                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"edit review route"},
                            "open",listReviews.get(0).getIdReview(), Constants.ANALYTICS_TYPE_REVIEW);
                }
            });

            //Compartir ruta
            buttonShareOtherRoute.setOnClickListener(v -> {

                // Tools.getShareCode gets the route id, the route item type and the share title.
                Tools.getShareCode(ctx, idRoute, Constants.TYPE_SHARED_ITEM_ROUTE, getString(R.string.share_route));

                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"share other route"}, "select_action");
            });

            //Guardar Ruta
            buttonSaveRoute.setOnClickListener(v -> {
                SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                int idUser = sharedPreferences.getInt("idUser", 0);
                // Guests go to the initial screen with a save-specific title. Signed-in users
                // toggle the saved state through setSavedRoute.
                if (idUser == 0) {
                    Intent intent = new Intent(ctx, InitialActivity.class);
                    intent.putExtra("title",getString(R.string.initial_title_save_route_click));
                    startActivity(intent);

                    //Set the transition for launching activity
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest save route"}, "select_action");
                } else {
                    setSavedRoute();
                }
            });
        }

        // The first load passes update false, so a successful response also installs the scroll
        // animation and creates the recycler adapters.
        getRouteDetails(false);
    }

    /**
     * Runs once, after the first successful details response. It installs the scroll listener that
     * fades the toolbar in and switches its colours and icons. If the shimmer is still showing
     * because no image came with the intent, it loads the response image and hides the shimmer.
     */
    private void animationHeader() {
        nestedScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            // True while the toolbar has its transparent style. It makes the style switch run once
            // per crossing of the top edge instead of on every scroll event.
            boolean isShow = true;

            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                if (optionsMenu != null) {

                    // Alpha grows linearly over the first heightAnimation pixels. Example: with
                    // heightAnimation 300, scrollY 150 gives alpha 0.5, and any scrollY past 300
                    // gives 1.
                    if (scrollY > 0) {
                        if (scrollY <= heightAnimation) {
                            toolbar.setAlpha((float) scrollY / heightAnimation);
                        } else {
                            toolbar.setAlpha(1);
                        }
                        if (isShow) {
                            toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                            toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));
                            toolbar.setNavigationIcon(R.drawable.ic_back);
                            optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(ctx, R.drawable.ic_points_black));
                            textViewTitleToolbar.setVisibility(View.VISIBLE);
                            isShow = false;
                        }
                    } else {
                        // Back at the top, the toolbar returns to full alpha with a transparent
                        // background and light icons, and the title becomes INVISIBLE.
                        if (!isShow) {
                            toolbar.setAlpha(1);
                            toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent));
                            toolbar.setElevation(0);
                            toolbar.setNavigationIcon(R.drawable.ic_back_route);
                            optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(ctx, R.drawable.ic_points_route));
                            textViewTitleToolbar.setVisibility(View.INVISIBLE);
                            isShow = true;
                        }
                    }
                }
            }
        });

        //Si la request de la imagen todavia no ha acabado, el shimmer sigue activo y cuadno acabe la request lo cancela.
        if (shimmerView.getVisibility() == View.VISIBLE) {
            // Uses Tools.DrawableAlwaysCrossFadeFactory for the transition and hides the shimmer
            // right after queuing the load.
            Glide.with(ctx).load(imageRoute)
                    .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.default_image)
                    .into(imageViewRoute);

            shimmerView.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the fields from the details response into the views. It needs descriptionRoute,
     * numItems, maxItems, visitedPois and percentageVisited, plus userRating when rated is true.
     * It also calls checkRoutePromotion, setProgressPercentage and orderTagsBySpaceAndAddInView,
     * and may start the promotion tutorial, so every reload runs all of these again.
     */
    private void updateLayoutsRoute() {

        if (textViewRouteName.getText().toString().isEmpty()) {
            textViewRouteName.setText(nameRoute);
            textViewTitleToolbar.setText(nameRoute);
        }
        textViewDescription.setText(descriptionRoute);

        // An empty description is set to GONE so it takes no space.
        if (descriptionRoute.isEmpty()) {
            textViewDescription.setVisibility(View.GONE);
        } else {
            textViewDescription.setVisibility(View.VISIBLE);
        }


        Resources.Theme theme = getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        // Applies the theme's selectableItemBackground, resolved to a resource id, first. The
        // saved or unsaved branch below then replaces it with its own drawable.
        buttonSaveRoute.setBackgroundResource(typedValue.resourceId);

        if (saved) {
            textViewSaveRoute.setText(getString(R.string.saved_route));
            textViewSaveRoute.setTextColor(ContextCompat.getColor(ctx, R.color.white));
            buttonSaveRoute.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect_orange));
        } else {
            textViewSaveRoute.setText(getString(R.string.save_route));
            buttonSaveRoute.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp_ripple_effect_border));
            textViewSaveRoute.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
        }

        checkRoutePromotion();

        // Fills the reviews title with the total count from the response.
        textViewNumReviews.setText(getString(R.string.num_ratings_title, Integer.toString(totalReviews)));
        // Owners cannot review their own route, so the review input is hidden and the item line
        // shows used and maximum spaces. With no reviews, the empty-owner block replaces the
        // reviews header.
        if (myRoute) {
            editTextReview.setVisibility(View.GONE);
            buttonMakeReview.setVisibility(View.GONE);
            textViewItemsRoute.setText(getString(R.string.number_spaces_route, String.valueOf(numItems), String.valueOf(maxItems)));

            if (totalReviews == 0) {
                layoutEmptyReviewsOwner.setVisibility(View.VISIBLE);
                linearLayoutHeaderReviews.setVisibility(View.GONE);
            } else {
                layoutTitleReviews.setVisibility(View.VISIBLE);
                imageViewOwnRouteReviewed.setVisibility(View.VISIBLE);
                textViewTitleReview.setVisibility(View.GONE);
                textViewSubtitleReview.setText(getString(R.string.own_route_reviewed_message));
                ratingBarReview.setVisibility(View.GONE);
                textViewAvgRating.setText(String.valueOf(avgReviews));
                ratingBarAvgRating.setRating(avgReviews);
                textViewTotalRatings.setText(getString(R.string.num_ratings, String.valueOf(totalReviews)));

            }
        } else {
            editTextReview.setVisibility(View.VISIBLE);
            buttonMakeReview.setVisibility(View.VISIBLE);
            // Visitors see only the item count, without the maximum.
            textViewItemsRoute.setText(getString(R.string.number_spaces_route_other, String.valueOf(numItems)));
            buttonMakeReview.setOnClickListener(v -> {
                // Preventing multiple clicks, using threshold of specific delay miliseconds
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                    return;
                mLastClickTime = SystemClock.elapsedRealtime();

                SharedPreferences sharedPreferences = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                int idUser = sharedPreferences.getInt("idUser", 0);
                if (idUser == 0) {
                    Intent intent = new Intent(ctx, InitialActivity.class);
                    intent.putExtra("title",getString(R.string.initial_title_review_route_click));
                    startActivity(intent);

                    //Set the transition for launching activity
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest create route review"}, "select_action");
                } else {
                    // Sends the bar's rating and the editor text. setReviewRoute turns a rating
                    // below 1 into 4.
                    setReviewRoute(ratingBarReview.getRating(), editTextReview.getEditTextValue());
                }
            });
            // With no reviews, the total column is hidden and the header's weight sum drops to 3.
            // setReviewRoute sets it back to 4 and shows the column after the first review.
            if (totalReviews == 0) {
                layoutEmptyReviewsOwner.setVisibility(View.GONE);
                linearLayoutTotalReviews.setVisibility(View.GONE);
                linearLayoutHeaderReviews.setWeightSum(3);
            } else {
                layoutTitleReviews.setVisibility(View.VISIBLE);
                textViewAvgRating.setText(String.valueOf(avgReviews));
                ratingBarAvgRating.setRating(avgReviews);
                textViewTotalRatings.setText(getString(R.string.num_ratings, String.valueOf(totalReviews)));
            }

            if (rated) {
                textViewTitleReview.setText(getString(R.string.thanks_for_your_review));
                textViewSubtitleReview.setText(getString(R.string.thanks_for_sharing));
                // Parsing userRating here relies on the response having supplied a my_rating entry
                // whenever rated is true.
                ratingBarReview.setRating(Float.parseFloat(userRating));
                ratingBarReview.setIsIndicator(true);
                editTextReview.setVisibility(View.GONE);
                buttonMakeReview.setVisibility(View.GONE);
                layoutTitleReviews.setVisibility(View.GONE);
                constraintLayoutUserReview.setVisibility(View.VISIBLE);
            }
        }

        if (myRoute) {
            buttonListPoisAdded.setVisibility(View.VISIBLE);

        } else {
            // Visitors see the owner's name and picture and the share and save buttons. The
            // picture falls back to the default image on error.
            linearLayoutRouteOwner.setVisibility(View.VISIBLE);
            textViewRouteOwner.setText(usernameOwner);
            Glide.with(ctx).load(profilePicOwner)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .error(R.drawable.default_image)
                    .into(imageViewRouteOwner);

            layoutOtherRouteButtons.setVisibility(View.VISIBLE);

            linearLayoutRouteOwner.setOnClickListener(v -> {
                // Preventing multiple clicks, using threshold of specific delay miliseconds
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                    return;
                mLastClickTime = SystemClock.elapsedRealtime();
                SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                int idUserApp = sharedPreferences.getInt("idUser", 0);
                if (idUserApp == 0) {

                    Intent intent = new Intent(ctx, InitialActivity.class);
                    intent.putExtra("title",getString(R.string.initial_title_other_user_click));
                    startActivity(intent);

                    //Set the transition for launching activity
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest route owner"}, "select_action");
                } else {
                    // A community-owned route opens the community screen, whose id extra is
                    // idRouteOwner parsed as an int. Otherwise the owner's profile opens with the
                    // id, name and picture.
                    if (routeFromCommunity) {
                        Intent intent = new Intent(ctx, CommunityActivity.class);
                        intent.putExtra("idCommunity", Integer.parseInt(idRouteOwner));
                        intent.putExtra("nameCommunity", usernameOwner);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ctx, ProfileOtherActivity.class);
                        intent.putExtra("idUserProfile", idRouteOwner);
                        intent.putExtra("name", usernameOwner);
                        intent.putExtra("image", profilePicOwner);
                        startActivity(intent);

                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"other profile"}, "open", idRouteOwner,Constants.ANALYTICS_TYPE_PROFILE);
                    }

                }
            });
        }
        // Both run after the texts are set. The badge needs visitedPois and numItems, and the tag
        // packing measures chips against the ChipGroup's current width.
        setProgressPercentage();
        orderTagsBySpaceAndAddInView();

        // The tutorial can start on any run of this method while the field is still true.
        if (displayTutorial && routePromoted) {
            showTutorialRoutePromoted();
        }
    }

    /**
     * Shows a two-step overlay, first around the promotion card and then around the header image,
     * using custom layouts with empty binders. When the queue completes, it opens the map with
     * displayTutorial set to true and clears the field here, so later reloads on this screen do
     * not start it again. The stored preference is not written in this class.
     */
    private void showTutorialRoutePromoted() {
        FancyShowCaseView firstPage = new FancyShowCaseView.Builder(this)
                .focusOn(layoutPromotion)
                .backgroundColor(ContextCompat.getColor(ctx, R.color.black_tutorial_transparent))
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .customView(R.layout.custom_tutorial_route_promoted_page_1, view -> {
                })
                .build();

        FancyShowCaseView secondPage = new FancyShowCaseView.Builder(this)
                .focusOn(imageViewRoute)
                .backgroundColor(ContextCompat.getColor(ctx, R.color.black_tutorial_transparent))
                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                .customView(R.layout.custom_tutorial_route_promoted_page_2, view -> {
                })
                .build();

        FancyShowCaseQueue queue = new FancyShowCaseQueue()
                .add(firstPage)
                .add(secondPage);

        queue.show();
        // The completion listener opens the map through activityResultBackMapRoute, so an OK
        // result from the map also reloads the route.
        queue.setCompleteListener(() -> {
            Intent intent = new Intent(getBaseContext(), RouteMapActivity.class);
            intent.putExtra("idRoute", idRoute);
            intent.putExtra("routePromoted", routePromoted);
            intent.putExtra("saved", saved);
            intent.putExtra("imagePromotion", imagePromotion);
            intent.putExtra("rewardName", rewardName);
            intent.putExtra("usernameOwner", usernameOwner);
            intent.putExtra("nameRoute", nameRoute);
            intent.putExtra("percentageVisited", percentageVisited);
            intent.putExtra("numItems", numItems.toString());
            intent.putExtra("visitedPois", visitedPois.toString());
            intent.putExtra("displayTutorial", true);
            activityResultBackMapRoute.launch(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route map from tutorial"}, "open");

            this.displayTutorial = false;
        });
    }

    /**
     * For a promoted route, the card takes one of three states: not saved, saved but under 100
     * percent visited, or saved and fully visited. Each state sets the title, description, image,
     * stroke and tap action. A route without a promotion just hides the card. This runs from
     * updateLayoutsRoute and again after each successful save toggle.
     */
    private void checkRoutePromotion() {
        if (routePromoted) {

            textViewPromotionOwner.setText(getString(R.string.user_promotion_reward, usernameOwner));
            // The card's owner image uses image_portada from the promotion object, not the owner's
            // profile picture.
            Glide.with(this).load(imageHeader)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .error(R.drawable.default_image)
                    .into(imageViewPromotionOwner);


            if (saved) {
                layoutWarningPromotion.setVisibility(View.GONE);

                // Strips the trailing " %" to get the number. Example: "60 %" has length 4,
                // substring(0, 2) gives "60", which is below 100, so the progress state is shown.
                if (Integer.parseInt(percentageVisited.substring(0, percentageVisited.length() - 2)) < 100) {

                    imageViewRouteRewarded.setVisibility(View.GONE);
                    layoutPromotion.setStrokeWidth(0);
                    textViewPromotionTitle.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                    textViewPromotionTitle.setText(getString(R.string.title_promotion_route_saved, rewardName));
                    textViewPromotionDescription.setText(getString(R.string.description_promotion_route_saved));
                    Glide.with(this).load(imagePromotion)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .error(R.drawable.default_image)
                            .into(imageViewPromotion);

                    layoutPromotionProgress.setVisibility(View.VISIBLE);
                    textViewPromotedItems.setText(getString(R.string.promotion_route_items, String.valueOf(visitedPois), String.valueOf(numItems)));
                    // Animates the bar from 0 to the visited percentage over 400 ms. Example: 60
                    // moves the progress through intermediate values up to 60.
                    ValueAnimator progressAnimator = ValueAnimator.ofInt(0, Integer.parseInt(percentageVisited.substring(0, percentageVisited.length() - 2)));
                    progressAnimator.setDuration(400);
                    progressAnimator.addUpdateListener(animation -> horizontalProgressBarPromotion.setProgress((Integer) animation.getAnimatedValue()));
                    progressAnimator.start();

                    // In the progress state, tapping the card opens the map with the standard
                    // extras.
                    layoutPromotion.setOnClickListener(v -> {
                        // Preventing multiple clicks, using threshold of specific delay miliseconds
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                            return;
                        mLastClickTime = SystemClock.elapsedRealtime();

                        Intent intent = new Intent(getBaseContext(), RouteMapActivity.class);
                        intent.putExtra("idRoute", idRoute);
                        intent.putExtra("routePromoted", routePromoted);
                        intent.putExtra("saved", saved);
                        intent.putExtra("imagePromotion", imagePromotion);
                        intent.putExtra("rewardName", rewardName);
                        intent.putExtra("usernameOwner", usernameOwner);
                        intent.putExtra("nameRoute", nameRoute);
                        intent.putExtra("percentageVisited", percentageVisited);
                        intent.putExtra("numItems", numItems.toString());
                        intent.putExtra("visitedPois", visitedPois.toString());
                        activityResultBackMapRoute.launch(intent);

                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route map from promotion"}, "open");
                    });
                } else {
                    // At 100 percent the rewarded badge appears, the description names the reward
                    // and the progress row is hidden. Tapping still opens the map.
                    imageViewRouteRewarded.setVisibility(View.VISIBLE);
                    layoutWarningPromotion.setVisibility(View.GONE);
                    layoutPromotion.setStrokeWidth(0);
                    textViewPromotionTitle.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                    textViewPromotionTitle.setText(getString(R.string.title_promotion_route_rewarded));
                    textViewPromotionDescription.setText(getString(R.string.description_promotion_route_rewarded, rewardName));
                    Glide.with(this).load(imagePromotion)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .error(R.drawable.default_image)
                            .into(imageViewPromotion);
                    layoutPromotionProgress.setVisibility(View.GONE);
                    layoutPromotion.setOnClickListener(v -> {
                        // Preventing multiple clicks, using threshold of specific delay miliseconds
                        if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                            return;
                        mLastClickTime = SystemClock.elapsedRealtime();

                        Intent intent = new Intent(getBaseContext(), RouteMapActivity.class);
                        intent.putExtra("idRoute", idRoute);
                        intent.putExtra("routePromoted", routePromoted);
                        intent.putExtra("saved", saved);
                        intent.putExtra("imagePromotion", imagePromotion);
                        intent.putExtra("rewardName", rewardName);
                        intent.putExtra("usernameOwner", usernameOwner);
                        intent.putExtra("nameRoute", nameRoute);
                        intent.putExtra("percentageVisited", percentageVisited);
                        intent.putExtra("numItems", numItems.toString());
                        intent.putExtra("visitedPois", visitedPois.toString());
                        activityResultBackMapRoute.launch(intent);

                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"route map from promotion"}, "open");
                    });
                }

            } else {
                // Unsaved state: a 2 dp stroke in the primary colour and the warning icon stand
                // out. Tapping the card saves the route, or sends a guest to sign in, just like
                // the save button.
                imageViewRouteRewarded.setVisibility(View.GONE);
                layoutWarningPromotion.setVisibility(View.VISIBLE);
                layoutPromotion.setStrokeWidth((int) Tools.convertDpToPixel(2, ctx));
                layoutPromotion.setStrokeColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                textViewPromotionTitle.setTextColor(ContextCompat.getColor(ctx, R.color.black));
                textViewPromotionTitle.setText(getString(R.string.title_promotion_route_not_saved));
                textViewPromotionDescription.setText(getString(R.string.description_promotion_route_not_saved, rewardName));
                imageViewPromotion.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_perfil_other_private));
                layoutPromotionProgress.setVisibility(View.GONE);
                layoutPromotion.setOnClickListener(v -> {
                    SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    int idUser = sharedPreferences.getInt("idUser", 0);
                    if (idUser == 0) {
                        Intent intent = new Intent(ctx, InitialActivity.class);
                        intent.putExtra("title",getString(R.string.initial_title_save_route_click));
                        startActivity(intent);

                        //Set the transition for launching activity
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest save route"}, "select_action");
                    } else {
                        setSavedRoute();
                    }
                });
            }
            // The card becomes visible only after one of the three states has been applied.
            layoutPromotion.setVisibility(View.VISIBLE);
        } else {
            layoutPromotion.setVisibility(View.GONE);
        }
    }

    /**
     * Creates both adapters over the current list objects. It runs once, after the first load.
     * Later reloads pass the new item list to adapterItems with setListItems, because routeItems
     * then points to a new ArrayList.
     */
    public void initRecyclerViews() {
        //Seteamos el recycle view para los items
        adapterItems = new RouteItemsAdapter(this, idRoute, routeItems, true);
        recyclerViewItemsRoute.setLayoutManager(new LinearLayoutManager(ctx));
        recyclerViewItemsRoute.setAdapter(adapterItems);

        //Seteamos el recycle view para las reviews
        adapterReviews = new ListReviewsAdapter(ctx, listReviews, null, Constants.REVIEW_TYPE_ROUTE);
        recyclerViewReviews.setLayoutManager(new LinearLayoutManager(ctx));
        recyclerViewReviews.setAdapter(adapterReviews);
    }

    /**
     * The first time, the badge is INVISIBLE and fades in; afterwards only its text slides up.
     * Either way, the listener sets the background and the visited-of-total text when the
     * animation starts, and uses the completed background only when percentageVisited equals "100
     * %" exactly.
     */
    private void setProgressPercentage() {
        //Mostrar la view cargada para el mostrar el porcentaje de la ruta
        if (linearLayoutRoutePercentage.getVisibility() == View.INVISIBLE) {

            YoYo.with(Techniques.FadeIn)
                    .duration(200)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // A percentage_visited of "100" becomes "100 %" in getRouteDetails and
                            // matches here. "99 %" keeps the normal background.
                            if (!percentageVisited.equals("100 %"))
                                linearLayoutRoutePercentage.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_owner_route));
                            else
                                linearLayoutRoutePercentage.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_owner_route_completed));
                            textViewPercentageVisited.setText(getString(R.string.num_items_route, visitedPois.toString(), numItems.toString()));
                            linearLayoutRoutePercentage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .playOn(linearLayoutRoutePercentage);
        } else {
            YoYo.with(Techniques.SlideInUp)
                    .duration(200)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (!percentageVisited.equals("100 %"))
                                linearLayoutRoutePercentage.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_owner_route));
                            else
                                linearLayoutRoutePercentage.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_owner_route_completed));
                            textViewPercentageVisited.setText(getString(R.string.num_items_route, visitedPois.toString(), numItems.toString()));
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .playOn(textViewPercentageVisited);
        }
    }

    /**
     * Reorders the tag chips so each row packs tightly, using greedy best fit. It takes the next
     * unplaced chip, then keeps adding whichever remaining chip leaves the least room in the row,
     * until nothing fits. The ChipGroup is then refilled in that order and wraps the rows itself.
     * An empty chips list leaves the group untouched.
     */
    private void orderTagsBySpaceAndAddInView() {

        int padding_chip = (int) Tools.convertDpToPixel(10, ctx);
        // The ChipGroup's width at call time is the row capacity. If the group has not been laid
        // out yet, this is 0 and every chip starts its own row in the original order.
        int maxSpace = chipGroupTags.getWidth();
        // Chips are measured using the display's width and height values before their widths are
        // read.
        Display display = getWindowManager().getDefaultDisplay();

        ArrayList<Chip> tagsToSort = new ArrayList<>(chips);
        ArrayList<Chip> chipsSorted = new ArrayList<>();


        for (Chip tag : chips) {
            String subject = tag.getText().toString();
            // Skips chips that the best-fit search already placed in an earlier row.
            if (!chipsSorted.contains(tag)) {
                tag.measure(display.getWidth(), display.getHeight());
                int measuredTag = tag.getMeasuredWidth();
                // Each placed chip counts as its measured width plus 10 dp of spacing.
                measuredTag += padding_chip;
                chipsSorted.add(tag);
                tagsToSort.remove(tag);

                //Rellenar la fila actual con los tags que mejor encajan en el espacio restante
                for (int index = 0; measuredTag < maxSpace && index < tagsToSort.size(); index++) {
                    int sobranteMenor = maxSpace - measuredTag;
                    int posicionMejorTagPorEspacio = -1;
                    for (int i = 0; i < tagsToSort.size(); i++) {
                        Chip chip = tagsToSort.get(i);
                        chip.measure(display.getWidth(), display.getHeight());
                        // The fit test uses the chip's width without spacing. A candidate must
                        // leave strictly less room than the best so far, so a zero-width chip is
                        // never picked.
                        int espacioRestante = sobranteMenor - chip.getMeasuredWidth();
                        if (espacioRestante >= 0 && espacioRestante < sobranteMenor) {
                            sobranteMenor = espacioRestante;
                            posicionMejorTagPorEspacio = i;
                        }
                    }
                    if (posicionMejorTagPorEspacio != -1) {
                        Chip mejorTagPorEspacio = tagsToSort.get(posicionMejorTagPorEspacio);
                        mejorTagPorEspacio.measure(display.getWidth(), display.getHeight());
                        chipsSorted.add(mejorTagPorEspacio);
                        tagsToSort.remove(mejorTagPorEspacio);
                        measuredTag += mejorTagPorEspacio.getMeasuredWidth();
                        measuredTag += padding_chip;
                        // After a pick, the counter restarts so the search runs again over the
                        // smaller list. The loop ends when the row is full, or when a full pass
                        // finds no chip that fits.
                        index = 0;
                    }
                }

            }
            // The group is cleared and refilled on every pass of the outer loop, so after the last
            // pass it holds each chip once, in packed order.
            chipGroupTags.removeAllViews();
            for (Chip chips : chipsSorted) {
                chipGroupTags.addView(chips);
            }
        }
    }

    /**
     * Public helpers over routeItemsSelected. The reset swaps in a new list instead of clearing
     * the old one.
     */
    public Boolean checkRouteItemsSelectedIsEmpty() {
        return routeItemsSelected.isEmpty();
    }

    public void addItemSelected(String id) {
        routeItemsSelected.add(id);
    }

    public void removeItemSelected(String id) {
        routeItemsSelected.remove(id);
    }

    public void resetItemsSelected() {
        routeItemsSelected = new ArrayList<>();
    }

    /**
     * Registers the four launchers. Map and item-editing results trigger a full reload with update
     * true after both lists are emptied. An edit-info result patches the name, description and
     * image in place. A review result updates or inserts the user's review at the top of the
     * reviews list.
     */
    private void initActivityResultLauncher() {

        activityResultBackMapRoute = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Both lists are replaced before reloading because getRouteDetails appends
                        // to them. Without this, every item and review would appear twice.
                        routeItems = new ArrayList<>();
                        listReviews = new ArrayList<>();
                        getRouteDetails(true);
                    }
                });

        activityResultEditedItemsRoute = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    int resultOK = result.getResultCode();
                    // Only the move or add result codes count as a change. Any other code,
                    // including a plain back, leaves the screen as it is.
                    if (resultOK == Constants.RESULT_CODE_MOVE_POIS_TO_ROUTE || resultOK == Constants.RESULT_CODE_ADD_POIS_TO_ROUTE) {
                        routeItems = new ArrayList<>();
                        listReviews = new ArrayList<>();
                        getRouteDetails(true);
                    }
                });

        activityResultEditedInfoRoute = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        String image = "";
                        // Set before the extras are read, so onBackPressed returns the values to
                        // the caller even if the OK result carried no data.
                        activityResult = true;
                        if (data != null) {
                            nameRoute = data.getStringExtra("name");
                            descriptionRoute = data.getStringExtra("description");
                            image = data.getStringExtra("image");
                        }

                        textViewRouteName.setText(nameRoute);
                        textViewTitleToolbar.setText(nameRoute);
                        textViewDescription.setText(descriptionRoute);

                        // descriptionRoute must be non-null here, either from the result extras or
                        // from the earlier details load.
                        if (descriptionRoute.isEmpty()) {
                            textViewDescription.setVisibility(View.GONE);
                        } else {
                            textViewDescription.setVisibility(View.VISIBLE);
                        }

                        // A missing or empty image extra means the image did not change, so the
                        // current one stays.
                        if (image != null && !image.equals("")) {
                            imageRoute = image;
                            Glide.with(ctx).load(imageRoute)
                                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                    .error(R.drawable.default_image)
                                    .into(imageViewRoute);
                        }
                    }
                });

        activityResultReviewRoute = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            String idReview = data.getStringExtra("idReview");
                            String userName = data.getStringExtra("userName");
                            String rating = data.getStringExtra("newRating");
                            String text = data.getStringExtra("review");
                            String idUser = data.getStringExtra("idUser");
                            String profilePic = data.getStringExtra("profilePic");
                            // The user's own rating arrives as an int extra and is widened to
                            // float. The new average arrives as a string under newRating.
                            float myRating = data.getIntExtra("rating", 0);


                            // If the user already had a review, the top entry is edited in place.
                            // Otherwise a new entry goes in at index 0 and the screen switches to
                            // its thank-you state.
                            if (rated) {
                                listReviews.get(0).setTextReview(text);
                                listReviews.get(0).setRatingUsuarioReview(myRating);
                                listReviews.get(0).setFechaReview(getString(R.string.now));
                                adapterReviews.setListReviews(listReviews);
                                adapterReviews.notifyItemChanged(0);
                                textViewAvgRating.setText(rating);
                                ratingBarAvgRating.setRating(Float.parseFloat(rating));
                                ratingBarReview.setRating(myRating);
                            } else {
                                Review newReview = new Review(idReview, idUser, profilePic, userName, myRating, getString(R.string.now), text, false);
                                listReviews.add(0, newReview);
                                adapterReviews.setListReviews(listReviews);
                                adapterReviews.notifyItemInserted(0);
                                rated = true;

                                if (linearLayoutHeaderReviews.getVisibility() == View.GONE) {
                                    linearLayoutHeaderReviews.setVisibility(View.VISIBLE);
                                }
                                textViewTitleReview.setText(getString(R.string.thanks_for_your_review));
                                textViewSubtitleReview.setText(getString(R.string.thanks_for_sharing));
                                textViewAvgRating.setText(rating);
                                ratingBarAvgRating.setRating(Float.parseFloat(rating));
                                ratingBarReview.setRating(myRating);
                                // Shows totalReviews plus one; the field itself stays unchanged
                                // here.
                                textViewTotalRatings.setText(getString(R.string.num_ratings, String.valueOf(totalReviews + 1)));
                                ratingBarReview.setIsIndicator(true);

                                editTextReview.setVisibility(View.GONE);
                                buttonMakeReview.setVisibility(View.GONE);
                                constraintLayoutUserReview.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // After an info edit, the caller gets RESULT_OK with the id, name, description and image.
        // Otherwise normal back handling applies.
        if (activityResult) {
            Intent intent = new Intent();
            intent.putExtra("id", idRoute);
            intent.putExtra("name", nameRoute);
            intent.putExtra("description", descriptionRoute);
            intent.putExtra("image", imageRoute);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the static flag copied from the intent in onCreate.
        CustomApplication.myRoute = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_route, menu);
        // Kept so the scroll listener can swap the icon of item 0 between its dark and light
        // versions.
        optionsMenu = menu;
        return true;
    }

    /**
     * Sets the visibility of the first seven submenu items. The last two arguments are crossed: p7
     * controls index 5 and p6 controls index 6.
     */
    private void showHideMenuItems(SubMenu menu, Boolean p1, Boolean p2, Boolean p3, Boolean p4, Boolean p5, Boolean p6, Boolean p7) {
        menu.getItem(0).setVisible(p1);
        menu.getItem(1).setVisible(p2);
        menu.getItem(2).setVisible(p3);
        menu.getItem(3).setVisible(p4);
        menu.getItem(4).setVisible(p5);
        menu.getItem(5).setVisible(p7);
        menu.getItem(6).setVisible(p6);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every selection except the home arrow logs the same menu event before it is handled.
        if (item.getItemId() != android.R.id.home) {
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"drop menu my route"}, "select_action");
        }

        // Visibility is recomputed each time the submenu opens. For the owner, indices 0, 1, 2 and
        // 6 are visible. For a visitor, indices 5 and 6 are visible. All others are hidden.
        if (item.getItemId() == R.id.menuRoute) {
            SubMenu menuRoute = item.getSubMenu();
            if (myRoute) {
                showHideMenuItems(menuRoute, true, true, true, false, false, true, false);
            } else {
                showHideMenuItems(menuRoute, false, false, false, false, false, true, true);
            }
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    break;
                case R.id.addPoiRoute:
                    // Opens the add screen only while there is room. Example: 9 of 10 opens it, 10
                    // of 10 shows a toast.
                    if (numItems < maxItems) {
                        Intent intent = new Intent(getBaseContext(), AddItemRouteContainerActivity.class);
                        intent.putExtra("maxItems", maxItems);
                        intent.putExtra("numItems", numItems);
                        intent.putExtra("idRoute", idRoute);
                        activityResultEditedItemsRoute.launch(intent);
                    } else {
                        Toast.makeText(ctx, ctx.getString(R.string.not_enough_space), Toast.LENGTH_SHORT).show();
                    }

                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select menu move items to other route"}, "select_action");

                    break;
                case R.id.deleteRoute:
                    // Confirming starts the delete request. The screen closes when a successful
                    // response arrives.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
                    builder.setTitle(getString(R.string.delete))
                            .setMessage(getString(R.string.delete_route_question))
                            .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                                deleteRoute();
                                dialog.cancel();
                            })
                            .setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());
                    AlertDialog alert = builder.create();
                    alert.show();

                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select menu route delete route"}, "select_action");

                    break;
                case R.id.deleteSelected:
                    AlertDialog.Builder builderDeleteSelected = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
                    builderDeleteSelected.setTitle(getString(R.string.delete))
                            .setMessage(getString(R.string.delete_selected_question))
                            .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                                // Refuses to delete every real item by subtracting the null
                                // placeholder from the list size. Example: 8 items plus one
                                // placeholder give size 9 and frequency 1, so selecting all 8
                                // shows the minimum-one-item warning.
                                if (routeItems.size() - Collections.frequency(routeItems, null) == routeItemsSelected.size()) {
                                    Toast.makeText(ctx, ctx.getString(R.string.warning_route_minimum_one_item), Toast.LENGTH_SHORT).show();
                                } else {
                                    deleteRouteItems();
                                }
                                dialog.cancel();
                            })
                            .setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());
                    AlertDialog alertDeleteSelected = builderDeleteSelected.create();
                    alertDeleteSelected.show();
                    break;
                case R.id.editRoute:
                    Intent intent = new Intent(ctx, EditRouteActivity.class);
                    intent.putExtra("idRoute", idRoute);
                    intent.putExtra("name", nameRoute);
                    intent.putExtra("description", descriptionRoute);
                    intent.putExtra("image", imageRoute);
                    activityResultEditedInfoRoute.launch(intent);

                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select menu route edit route"}, "select_action");
                    break;

                case R.id.moveItemsToRoute:
                    // The same all-selected check guards moving items, so at least one real item
                    // stays in this route.
                    if (routeItems.size() - Collections.frequency(routeItems, null) == routeItemsSelected.size()) {
                        Toast.makeText(ctx, ctx.getString(R.string.warning_route_minimum_one_item), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intentChoose = new Intent(getBaseContext(), MoveItemsToRouteActivity.class);
                        intentChoose.putExtra("idRouteFrom", idRoute);
                        // The selected ids go out as a serializable list extra, and a move result
                        // code from that screen reloads this route.
                        intentChoose.putExtra("items", routeItemsSelected);
                        activityResultEditedItemsRoute.launch(intentChoose);
                    }

                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"select menu route add pois to route"}, "select_action");
                    break;
                case R.id.reportRoute:
                    SharedPreferences sharedPreferences = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    int idUser = sharedPreferences.getInt("idUser", 0);
                    // Guests are sent to sign in. Signed-in users get a single-choice dialog whose
                    // preselected entry is the last reason picked.
                    if (idUser == 0) {
                        Intent intent2 = new Intent(ctx, InitialActivity.class);
                        intent2.putExtra("title",getString(R.string.initial_title_report_route_click));
                        startActivity(intent2);

                        //Set the transition for launching activity
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"guest report route"}, "select_action");
                    } else {
                        // The reason sent is this array's index, 0 or 1.
                        String[] items = {getString(R.string.spam), getString(R.string.inappropriate)};
                        androidx.appcompat.app.AlertDialog.Builder builderReporRoute = new androidx.appcompat.app.AlertDialog.Builder(this);
                        builderReporRoute.setTitle(R.string.report_for);
                        builderReporRoute.setSingleChoiceItems(items, selectedReportReason, (dialog, which) -> selectedReportReason = which);
                        builderReporRoute.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            reportRoute(selectedReportReason);
                            dialog.dismiss();
                        });
                        builderReporRoute.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
                        builderReporRoute.show();

                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"report other route"}, "select_action");
                    }
                    break;
                case R.id.shareRoute:
                    Tools.getShareCode(ctx, idRoute, Constants.TYPE_SHARED_ITEM_ROUTE, getString(R.string.share_route));

                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"share my route"}, "select_action");
                default:
                    break;
            }
        }
        // The superclass call always follows, whichever branch ran.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the route id. On rc 100 it overwrites the route fields, rebuilds the tag chips,
     * appends items and reviews to the current lists, reads any promotion and calls
     * updateLayoutsRoute. update false sets up the header animation and the recyclers for the
     * first time; update true passes the new items to the existing adapter and reloads the header
     * image. Other codes, parse errors and network errors leave the overlay showing, with a toast
     * for 101, 500 and network failure.
     */
    private void getRouteDetails(Boolean update) {
        try {
            JSONObject registerData = new JSONObject();
            registerData.put("idRoute", idRoute);
            VolleyMultipartRequest volleyRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-backend.example/v19/routes/getRouteDetails.php",
                    registerData,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    JSONObject dataJson = obj.getJSONObject("data");
                                    // Text fields arrive URL-encoded and are decoded as UTF-8.
                                    // Image URLs and ids are used as received.
                                    nameRoute = URLDecoder.decode(dataJson.getString("name"), "UTF-8");
                                    descriptionRoute = URLDecoder.decode(dataJson.getString("description"), "UTF-8");
                                    // One value feeds both fields. Example: "40" gives
                                    // initialPercentageCompleted 40 and percentageVisited "40 %".
                                    initialPercentageCompleted = Integer.parseInt(dataJson.getString("percentage_visited"));
                                    percentageVisited = dataJson.getString("percentage_visited") + " %";
                                    imageRoute = dataJson.getString("image");
                                    emptyRoute = dataJson.getBoolean("empty");
                                    usernameOwner = URLDecoder.decode(dataJson.getString("username"), "UTF-8");
                                    profilePicOwner = URLDecoder.decode(dataJson.getString("profile_pic"), "UTF-8");
                                    idRouteOwner = dataJson.getString("id_owner");
                                    numItems = Integer.parseInt(dataJson.getString("total_pois"));
                                    maxItems = Integer.parseInt(dataJson.getString("max_items"));
                                    visitedPois = Integer.parseInt(dataJson.getString("visited_pois"));
                                    totalReviews = Integer.parseInt(dataJson.getString("total_ratings"));
                                    avgReviews = Float.parseFloat(dataJson.getString("avg_rating"));
                                    rated = dataJson.getBoolean("rated");
                                    saved = dataJson.getBoolean("saved");
                                    routeFromCommunity = dataJson.getBoolean("route_from_community");

                                    JSONArray tagsJson = dataJson.getJSONArray("tags");
                                    // Chips are created fresh on every load from the custom chip
                                    // layout. Only orderTagsBySpaceAndAddInView adds them to the
                                    // ChipGroup.
                                    chips = new ArrayList<>();
                                    for (int i = 0; i < tagsJson.length(); i++) {
                                        Chip chip = (Chip) View.inflate(ctx, R.layout.custom_chip_poi_tag, null);
                                        chip.setText(((CharSequence) tagsJson.get(i)));
                                        chips.add(chip);
                                    }

                                    JSONArray jsonArray = dataJson.getJSONArray("items");

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // A null goes in before the sixth item when there is no
                                        // adapter yet or the list is collapsed, and the adapter
                                        // draws it as a separate row. An expanded list gets no
                                        // placeholder.
                                        if (i == 5) {
                                            if (adapterItems == null || !adapterItems.isDeployedList()) {
                                                //Se inserta un nulo para crear un view diferente en el recycler view
                                                routeItems.add(null);
                                            }
                                        }

                                        JSONObject items = jsonArray.getJSONObject(i);
                                        String id = items.getString("id");
                                        String idPoi = items.getString("id_poi");
                                        String namePoi = URLDecoder.decode(items.getString("name"), "UTF-8");
                                        String imagePoi = items.getString("image");
                                        Boolean visited = items.getBoolean("visited");
                                        // This local shadows the field of the same name and holds
                                        // the item's own saved flag.
                                        Boolean saved = items.getBoolean("saved");
                                        String category = items.getString("category");
                                        String locationPoi = items.getString("location");
                                        String iconNameMap = items.getString("name_icon_map");


                                        //Solo metemos los 5 primeros al principio, los demás se añadiran al hacer click sobre el "more"
                                        //DeployedList nos dice si el usuario ha desplegado el listado completo o no.
                                        boolean visibleItem;
                                        // On the first load adapterItems is null, so every item is
                                        // marked visible. On reloads with a collapsed list, only
                                        // indices 0 to 4 are visible.
                                        if (adapterItems != null && !adapterItems.isDeployedList())
                                            visibleItem = (i <= 4);
                                        else
                                            visibleItem = true;

                                        RouteItem routeItem = new RouteItem(id, idPoi, namePoi, "", imagePoi, iconNameMap, locationPoi, visibleItem);
                                        routeItem.setVisited(visited);
                                        routeItem.setSaved(saved);
                                        routeItem.setCategory(category);
                                        routeItems.add(routeItem);
                                    }

                                    //Vamos a crear un formato de calendario, para poder formatear las fechas en forma HOY y AYER
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                    Date dateNow = new Date();
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(dateNow);
                                    cal.add(Calendar.DATE, -1);
                                    Date dateYesterday = cal.getTime();

                                    JSONArray jsonArrayMyRating = dataJson.getJSONArray("my_rating");
                                    for (int i = 0; i < jsonArrayMyRating.length(); i++) {
                                        JSONObject rating = jsonArrayMyRating.getJSONObject(i);
                                        String idReview = rating.getString("id");
                                        String idUser = rating.getString("id_user");
                                        String name = URLDecoder.decode(rating.getString("username"), "UTF-8");
                                        String profilePic = rating.getString("profile_pic");
                                        // Writes the field userRating, which updateLayoutsRoute
                                        // parses when rated is true. The ratings loop below
                                        // declares a local with the same name and leaves the field
                                        // alone.
                                        userRating = rating.getString("rating");
                                        String textRating = URLDecoder.decode(rating.getString("comment"), "UTF-8");
                                        String dateReview = rating.getString("date");
                                        String hourReview = rating.getString("hour");

                                        String temp_str;
                                        if (sdf.format(dateNow).equals(sdf.format(Objects.requireNonNull(sdf.parse(dateReview))))) { //Hoy
                                            temp_str = ctx.getString(R.string.today_at) + " " + hourReview;
                                        } else if (sdf.format(dateYesterday).equals(sdf.format(Objects.requireNonNull(sdf.parse(dateReview))))) {
                                            temp_str = ctx.getString(R.string.yesterday_at) + " " + hourReview;
                                        } else {
                                            temp_str = dateReview + " " + ctx.getString(R.string.at) + " " + hourReview;
                                        }
                                        // Only the presence of the key matters; its value is
                                        // ignored.
                                        boolean firstReview = rating.has("first_review");

                                        Review review = new Review(idReview, idUser, profilePic, name, Float.parseFloat(userRating), temp_str, textRating, firstReview);
                                        listReviews.add(review);
                                    }

                                    // Other users' reviews follow the user's own entries, each
                                    // marked as not a first review.
                                    JSONArray jsonArrayRating = dataJson.getJSONArray("ratings");
                                    for (int i = 0; i < jsonArrayRating.length(); i++) {
                                        JSONObject rating = jsonArrayRating.getJSONObject(i);
                                        String idReview = rating.getString("id");
                                        String idUser = rating.getString("id_user");
                                        String name = URLDecoder.decode(rating.getString("username"), "UTF-8");
                                        String profilePic = rating.getString("profile_pic");
                                        String userRating = rating.getString("rating");
                                        String textRating = URLDecoder.decode(rating.getString("comment"), "UTF-8");
                                        String dateReview = rating.getString("date");
                                        String hourReview = rating.getString("hour");

                                        String temp_str;
                                        if (sdf.format(dateNow).equals(sdf.format(Objects.requireNonNull(sdf.parse(dateReview))))) { //Hoy
                                            temp_str = ctx.getString(R.string.today_at) + " " + hourReview;
                                        } else if (sdf.format(dateYesterday).equals(sdf.format(Objects.requireNonNull(sdf.parse(dateReview))))) {
                                            temp_str = ctx.getString(R.string.yesterday_at) + " " + hourReview;
                                        } else {
                                            temp_str = dateReview + " " + ctx.getString(R.string.at) + " " + hourReview;
                                        }

                                        Review review = new Review(idReview, idUser, profilePic, name, Float.parseFloat(userRating), temp_str, textRating, false);
                                        listReviews.add(review);
                                    }

                                    // A promotion object marks the route as promoted and supplies
                                    // the reward texts and two images: image_detail for the card
                                    // and the map, image_portada for the owner image on the card.
                                    if (dataJson.has("promotion")) {
                                        routePromoted = true;
                                        JSONObject promotion = dataJson.getJSONObject("promotion");
                                        idUserPromotion = promotion.getString("id_user");
                                        namePromotion = URLDecoder.decode(promotion.getString("name_promotion"), "UTF-8");
                                        rewardName = URLDecoder.decode(promotion.getString("reward_name"), "UTF-8");
                                        rewardDescription = URLDecoder.decode(promotion.getString("reward_description"), "UTF-8");
                                        imagePromotion = promotion.getString("image_detail");
                                        imageHeader = promotion.getString("image_portada");
                                    }
                                    updateLayoutsRoute();

                                    // The first load creates the header listener and the adapters.
                                    // A reload reuses the adapters and only swaps in the new item
                                    // list and image.
                                    if (!update) {
                                        animationHeader();
                                        initRecyclerViews();
                                    } else {
                                        adapterItems.setListItems(routeItems);
                                        adapterItems.notifyDataSetChanged();
                                        Glide.with(ctx).load(imageRoute)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .error(R.drawable.default_image)
                                                .into(imageViewRoute);
                                    }
                                    // The overlay is hidden only on a successful response.
                                    progressBar.setVisibility(View.GONE);
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                                case 101:
                                    Toast.makeText(ctx, ctx.getString(R.string.error_ko), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException | UnsupportedEncodingException | ParseException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry point that posts a rating and comment for this route. On rc 100 it increments
     * totalReviews, shows the new server average, locks the rating bar, swaps the input for the
     * thank-you block, and edits the top review or inserts a new one at index 0. rc 101 shows a
     * review-specific error toast.
     */
    public void setReviewRoute(Float rating, String comment) {
        try {
            // A rating below 1 is sent as 4. Example: an untouched bar at 0 posts 4, and the
            // locked bar then shows 4.
            if (rating < 1) rating = 4F;
            float finalRating = rating;
            JSONObject registerData = new JSONObject();
            registerData.put("idRoute", idRoute);
            registerData.put("rating", rating);
            // The comment is sent trimmed and URL-encoded, while the local list shows the raw
            // comment passed in.
            registerData.put("comment", URLEncoder.encode(comment.trim(), "UTF-8"));
            VolleyMultipartRequest volleyRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-backend.example/v19/routes/setRouteRating.php",
                    registerData,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    JSONObject data = obj.getJSONObject("data");
                                    String idReview = data.getString("id_review");
                                    String idUser = data.getString("id_user");
                                    String profilePic = data.getString("profile_pic");
                                    String name = URLDecoder.decode(data.getString("username"), "UTF-8");
                                    String rating1 = data.getString("avg_rating");
                                    totalReviews++;

                                    //Actualizamos los componentes de ratings
                                    textViewAvgRating.setText(rating1);
                                    ratingBarAvgRating.setRating(Float.parseFloat(rating1));
                                    ratingBarReview.setRating(finalRating);
                                    ratingBarReview.setIsIndicator(true);
                                    // Restores the fourth weight and the totals column, which
                                    // updateLayoutsRoute hides when a route has no reviews.
                                    linearLayoutHeaderReviews.setWeightSum(4);
                                    linearLayoutTotalReviews.setVisibility(View.VISIBLE);
                                    textViewNumReviews.setText(getString(R.string.num_ratings_title, String.valueOf(totalReviews)));
                                    textViewTotalRatings.setText(getString(R.string.num_ratings, String.valueOf(totalReviews)));

                                    textViewTitleReview.setText(getString(R.string.thanks_for_your_review));
                                    textViewSubtitleReview.setText(getString(R.string.thanks_for_sharing));
                                    editTextReview.setVisibility(View.GONE);
                                    buttonMakeReview.setVisibility(View.GONE);
                                    layoutTitleReviews.setVisibility(View.GONE);
                                    constraintLayoutUserReview.setVisibility(View.VISIBLE);

                                    // rated decides between editing index 0 and inserting a new
                                    // review, and is set to true after an insert so the next
                                    // submission edits instead.
                                    if (rated) {
                                        listReviews.get(0).setTextReview(comment);
                                        listReviews.get(0).setRatingUsuarioReview(finalRating);
                                        listReviews.get(0).setFechaReview(getString(R.string.now));
                                        adapterReviews.setListReviews(listReviews);
                                        adapterReviews.notifyItemChanged(0);
                                    } else {
                                        Review review = new Review(idReview, idUser, profilePic, name, finalRating, getString(R.string.now), comment, false);
                                        listReviews.add(0, review);
                                        adapterReviews.setListReviews(listReviews);
                                        adapterReviews.notifyItemInserted(0);
                                        rated = true;
                                    }
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                                case 101:
                                    Toast.makeText(ctx, getString(R.string.error_review_route), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
            };

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyRequest);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the chosen reason index. rc 100 shows a fixed confirmation toast through the
     * application context, rc 500 or a network error shows the server error, and any other code
     * does nothing.
     */
    private void reportRoute(Integer selectedReasno) {
        try {
            JSONObject registerData = new JSONObject();
            registerData.put("idRoute", idRoute);
            registerData.put("reason", selectedReasno);
            VolleyMultipartRequest volleyRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-backend.example/v19/routes/reportRoute.php",
                    registerData,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    Toast.makeText(getApplicationContext(), "Ruta denunciada", Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading overlay with its text and posts the selected ids as a JSON array. On rc
     * 100 it loads the new route image from the data string, clears the selection and both lists,
     * and reloads with update true.
     */
    private void deleteRouteItems() {
        textViewLoadingRoute.setVisibility(View.VISIBLE);
        // Alpha is reset to 1 before the overlay is shown again.
        progressBar.setAlpha(1f);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();

        try {
            JSONObject registerData = new JSONObject();
            registerData.put("idRoute", idRoute);
            registerData.put("items", new JSONArray(routeItemsSelected));
            VolleyMultipartRequest volleyRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-backend.example/v19/routes/deleteRouteItems.php",
                    registerData,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    String image_url = obj.getString("data");
                                    Glide.with(ctx).load(image_url)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .error(R.drawable.default_image)
                                            .into(imageViewRoute);
                                    routeItems = new ArrayList<>();
                                    listReviews = new ArrayList<>();
                                    resetItemsSelected();
                                    getRouteDetails(true);
                                    Toast.makeText(ctx, getString(R.string.elements_deleted), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                                case 101:
                                    Toast.makeText(ctx, getString(R.string.error_deleting_elements), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            // Runs once the reload request has been queued, not when it completes,
                            // so the overlay disappears before the fresh details arrive.
                            textViewLoadingRoute.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        textViewLoadingRoute.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    });

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the route id. On rc 100 it returns RESULT_OK with the id and deleted set to true, then
     * finishes. rc 101 and 500 keep the screen open with an error toast. The analytics event is
     * logged when the request is queued, whatever the outcome.
     */
    private void deleteRoute() {
        try {
            JSONObject registerData = new JSONObject();
            registerData.put("idRoute", idRoute);
            VolleyMultipartRequest volleyRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-backend.example/v19/routes/deleteRoute.php",
                    registerData,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    Toast.makeText(ctx, getString(R.string.route_deleted), Toast.LENGTH_SHORT).show();
                                    // The caller receives deleted=true and this screen closes
                                    // only on success.
                                    Intent intent = new Intent();
                                    intent.putExtra("id", idRoute);
                                    intent.putExtra("deleted", true);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                                case 101:
                                    Toast.makeText(ctx, getString(R.string.error_deleting_route), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyRequest);
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"delete route"}, "select_action");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts an empty body. On rc 100 it rewrites the stored user name, picture, type and token
     * while keeping the stored id, then reloads the route with update false. rc 101 stores id 0,
     * which every guest check in this class treats as signed out; commit writes that
     * synchronously.
     */
    private void getInfoUser() {
        JSONObject registerData = new JSONObject();
        try {

            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-backend.example/v19/users/getInfoUser.php", registerData,
                    response -> {
                        try {
                            SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                            int id_user = sharedPreferences.getInt("idUser", 0);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    JSONObject data = obj.getJSONObject("data");
                                    editor.putInt("idUser", id_user);
                                    editor.putString("userName", data.getString("username"));
                                    editor.putString("profilePic", data.getString("profile_pic"));
                                    editor.putInt("userType", Integer.parseInt(data.getString("user_type")));
                                    editor.putString("token", data.getString("jwt"));
                                    editor.apply();
                                    getRouteDetails(false);
                                    break;

                                case 101:
                                    editor.putInt("idUser", 0);
                                    editor.commit();
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
            };

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips saved and redraws the button before the request, so the change shows at once. rc 500
     * or a network error flips it back through restoreSavedRoute. On rc 100, a newly saved route
     * that is 100 percent visited also claims the promotion reward, and the promotion card is
     * redrawn in either case. Other codes keep the flipped state.
     */
    private void setSavedRoute() {
        try {
            saved = !saved;
            showSavedRoute();
            if (saved) {
                if (routePromoted) {
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"save route promoted"}, "select_action");
                } else {
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"save route"}, "select_action");
                }
            }

            JSONObject registerData = new JSONObject();
            registerData.put("idRoute", idRoute);
            registerData.put("saved", saved);

            VolleyMultipartRequest volleyRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-backend.example/v19/routes/setRouteSaved.php",
                    registerData,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    if (saved) {
                                        Toast.makeText(ctx, ctx.getResources().getString(R.string.alert_route_saved), Toast.LENGTH_SHORT).show();
                                        // Example: "100 %" gives "100" and calls
                                        // assignRoutePromoted, while "80 %" does not.
                                        if (Integer.parseInt(percentageVisited.substring(0, percentageVisited.length() - 2)) == 100) {
                                            assignRoutePromoted();
                                        }
                                    }
                                    checkRoutePromotion();
                                    break;
                                case 500:
                                    restoreSavedRoute();
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        restoreSavedRoute();
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    });

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes the optimistic flip made in setSavedRoute and redraws the button.
     */
    private void restoreSavedRoute() {
        saved = !saved;
        showSavedRoute();
    }

    /**
     * Redraws only the save button, with its own pair of background drawables, which differ from
     * those updateLayoutsRoute uses on load.
     */
    private void showSavedRoute() {
        if (saved) {
            textViewSaveRoute.setText(getString(R.string.saved_route));
            textViewSaveRoute.setTextColor(ContextCompat.getColor(ctx, R.color.white));
            buttonSaveRoute.setBackground(ContextCompat.getDrawable(ctx, R.drawable.button_create_poi_post_background));
        } else {
            textViewSaveRoute.setText(getString(R.string.save_route));
            buttonSaveRoute.setBackground(ContextCompat.getDrawable(ctx, R.drawable.button_add_poi_to_route_background));
            textViewSaveRoute.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
        }
    }

    /**
     * Posts the route id to the reward endpoint. On rc 100 it opens RewardWonActivity with the
     * route, owner and reward details and sameRoute set to true, then logs the event with the
     * route id.
     */
    private void assignRoutePromoted() {
        try {
            JSONObject registerData = new JSONObject();
            registerData.put("idRoute", idRoute);
            VolleyMultipartRequest volleyRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-backend.example/v19/promotions/asignRoutePromotedReward.php",
                    registerData,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    Intent intent = new Intent(ctx, RewardWonActivity.class);
                                    intent.putExtra("idRoute", idRoute);
                                    intent.putExtra("routeName", nameRoute);
                                    intent.putExtra("ownerName", usernameOwner);
                                    intent.putExtra("icon", imagePromotion);
                                    intent.putExtra("rewardName", rewardName);
                                    intent.putExtra("sameRoute", true);
                                    startActivity(intent);

                                    Tools.logFirebaseEvent(this.ctx, new String[]{"type"}, new String[]{"assign code promotion route"}, "select_action", idRoute, Constants.ANALYTICS_TYPE_ROUTE);
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
