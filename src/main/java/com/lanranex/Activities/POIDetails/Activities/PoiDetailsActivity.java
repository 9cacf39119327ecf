/*
 * Shows the detail screen for one point of interest and fills every section from a single details
 * request. The id comes from an intent extra or from a deep link. onCreate binds the views, wires
 * the shared MediaPlayer and its 100 ms progress runnable, then calls getPOIDetails. Its success
 * handler fills header, attributes, gallery, reviews, tags, languages and promotion, then runs
 * initLoadLayoutContent, loadTabs, listenersButtons, initOpenAnimation, selectLanguage,
 * listenersImages, animationHeader and getPoiRelatedItems in that order. The description sections
 * live in a ViewPager2 whose adapter stores each page fragment in the tabs list, where the audio
 * and pager-height methods find them by page position. Other requests store the saved flag, a
 * review and a report, each answered with an rc code where 100 means success and 500 shows a
 * server error.
 */
package com.lanranex.Activities.POIDetails.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.lanranex.Activities.General.ImageExpandedGalleryActivity;
import com.lanranex.Activities.General.WebViewActivity;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.POIDetails.Models.PoiImage;
import com.lanranex.Activities.POIDetails.Models.PoiLanguage;
import com.lanranex.Activities.POIDetails.Models.PoiSection;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.BuildConfig;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.CircleImageView;
import com.lanranex.CustomViews.CustomEditTextEditInfo;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.POIDetails.Adapters.ListReviewsAdapter;
import com.lanranex.Fragments.POIDetails.Fragments.PoiDetailsTabInfoFragment;
import com.lanranex.Fragments.POIDetails.Models.PoiRelatedItem;
import com.lanranex.Fragments.POIDetails.Models.Review;
import com.lanranex.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields hold null or defaults until the details response arrives, so any code that reads
 * them must run after that callback.
 */
public class PoiDetailsActivity extends AppCompatActivity {

    // Context
    private Context ctx = null;

    // Toolbar
    private Toolbar toolbar;
    /**
     * Set in onCreateOptionsMenu. The scroll listener in animationHeader recolours item 0 of this
     * menu, so it does nothing while this is still null.
     */
    private Menu optionsMenu;
    public TextView textViewTitleToolbar;
    /**
     * Passed to every page fragment that CustomViewPagerAdapter creates. It becomes true when a
     * translated language or the server translation is shown, and false again in
     * setLanguageTranslatedFrom.
     */
    private boolean isTranslate = false;
    public AppBarLayout appBarLayout;

    // Header
    public TextView textViewName;
    private ImageView imageViewImage;
    /**
     * The identified badge. changeIdentifiedBy and initLayoutAnimationIdentify both rebuild the
     * constraints of the text and the confetti inside it with a ConstraintSet.
     */
    private ConstraintLayout linearLayoutNumVisited;
    private ImageView imageViewEye;
    private TextView textViewTotalIdentified;
    private LinearLayout layoutRatingHeader;
    private RatingBar ratingBarHeaderPoi;
    private TextView textViewNumRatings;

    // Buttons of action
    private FloatingActionButton buttonOpenMap;
    private FloatingActionButton buttonSave;
    private FloatingActionButton buttonShare;
    private FloatingActionButton buttonAddToRoute;
    /**
     * Language spinner. selectLanguage fills it and the listener set in animationHeader reacts to
     * choices.
     */
    private Spinner dropDown;
    private TextView textViewSave;

    // Attributes
    private LinearLayout layoutShimmerAttributes;
    private TextView textViewCategory;
    private TextView textViewLocation;
    private LinearLayout linearLayoutAttributes;
    private LinearLayout linearLayoutOptionalAttributes;
    private TextView textViewArchitect;
    private TextView textViewYear;

    // Description POI
    public LinearLayout progressBar;
    private LinearLayout layoutShimmerDescription;
    /**
     * Its height is set by hand from the measured height of the page in view, see
     * updatePagerHeightForChild.
     */
    public ViewPager2 viewPager;
    public TabLayout tabLayout;
    private View viewDividerChipGroup;
    private View viewDividerMoreInfo;

    // Tags
    private ChipGroup chipGroupTags;

    // More info
    private LinearLayout linearLayoutMoreInfo;
    private TextView textViewWebsite;
    private TextView textViewPhone;
    private TextView textViewAccessibility;

    // Image gallery
    private LinearLayout linearLayoutImageGallery;
    private ConstraintLayout constraintLayoutGallery1;
    private CircleImageView imageViewGallery1;
    private TextView textViewNumImages1;
    private ConstraintLayout constraintLayoutGallery2;
    private CircleImageView imageViewGallery2;
    private TextView textViewNumImages2;
    private ConstraintLayout constraintLayoutGallery3;
    private CircleImageView imageViewGallery3;
    private TextView textViewNumImages3;

    // Ratings
    private TextView textViewNumReviews;
    private LinearLayout linearLayoutHeaderReviews;
    private LinearLayout linearLayoutTotalReviews;
    private TextView textViewAvgRating;
    private RatingBar ratingBarAvgRating;
    private TextView textViewTotalRatings;
    private TextView textViewTitleReview;
    private TextView textViewSubtitleReview;
    private RatingBar ratingBarReview;
    private CustomEditTextEditInfo editTextReview;
    private Button buttonMakeReview;
    private Button buttonEditReview;
    private ConstraintLayout constraintLayoutUserReview;
    private RecyclerView recyclerViewRelatedItems;
    private ConstraintLayout layoutRecommendationCommunity;
    private TextView textViewRecommendation;

    // Audio
    public ConstraintLayout constraintLayoutAudio;
    public LinearLayout progressBarAudio;
    public ImageView imageViewPlayAudio;
    /**
     * The prepared listener sets its max to the duration in milliseconds, so progress,
     * getCurrentPosition and seekTo all share milliseconds as their unit.
     */
    private SeekBar seekBarAudio;
    private TextView textViewAudioTime;
    private TextView textViewNameAudio;

    // Warning promotion
    private ImageView layoutWarningPromotion;

    // Botón promoción
    private LinearLayout buttonPromotion;

    // Shimmer effect
    private ShimmerFrameLayout container;

    // Lista valoraciones
    private RecyclerView recyclerViewReviews;

    // Scroll
    private NestedScrollView nestedScrollView;

    // Vista previa imagen
    private int heightAnimation;

    // Adapters
    private ListReviewsAdapter adapter;
    /**
     * Rebuilt by each call to selectLanguage. The spinner listener swaps its list when the null
     * "more" entry is picked.
     */
    private DropDownAdapter dropDownAdapterSpinner;
    /**
     * Reads listRelatedItems directly, so replacing that list must be followed by a notify call.
     */
    private CustomAdapterRecyclerHorizontal adapterRelatedItems;
    /**
     * Replaced whenever the sections are reset, each time with a fresh page count and section
     * list.
     */
    private CustomViewPagerAdapter customViewPagerAdapter;

    // General POI
    private Double latitude;
    /**
     * Boxed together with latitude above, and null until the details load. Both go to the map
     * screen and into the related items request, so those paths must run afterwards.
     */
    private Double longitude;
    /**
     * Starts false. The save button toggles it before the server replies, and setSaved flips it
     * back when the request fails. onBackPressed returns it in the result.
     */
    public Boolean saved = false;
    public Boolean visited = false;
    /**
     * Null until the details response sets it. setReviewPOI unboxes it, so a review can only be
     * handled after the details load. It turns true after the first successful review.
     */
    public Boolean rated;
    private String imagePoi;
    public String namePoi;
    public String namePoiTranslated;
    /**
     * The count as the server sends it. The exact value "0" selects the empty badge in
     * changeIdentifiedBy.
     */
    private String totalVisited;
    private String phone;
    /**
     * ISO code of the language shown. Each new page fragment receives it, and selectLanguage
     * selects the spinner entry whose code matches it.
     */
    public String languageSelected;
    /**
     * The language a translation was made from. setLanguageTranslatedFrom copies it back into
     * languageSelected.
     */
    public String languageSelectedTranslated;
    private String website;
    private String accessibility;
    /**
     * Boxed count from the details response. setReviewPOI increments it after each successful
     * review, which unboxes it and so needs the details loaded.
     */
    private Integer totalRatings;
    public String type;
    public String idPoi;
    public String nameIconMap;

    /**
     * userRating is the user's own stars from the details, ratingPoi the average. idCommunity is
     * set only when the POI is recommended by a community and stays 0 otherwise.
     */
    public Float userRating;
    public Float ratingPoi;
    public int idCommunity;

    /**
     * Read from the "fromShare" extra and false when the extra is absent.
     */
    private Boolean fromShare;

    // Promoción
    private boolean promoted = false;
    /**
     * Together with promoted above: the promotion button shows only while the code has not been
     * received, and onBackPressed reports promoted as false once it has.
     */
    private boolean codeReceived = false;

    // Flags para eliminar varias llamadas del setOnItemSelectedListener
    private Boolean checkMoreDropMenu = true;
    /**
     * Counts onItemSelected calls so the spinner's first one is ignored. checkMoreDropMenu above
     * is false only for the one call caused by restoring lastPositionSpinner after the list was
     * expanded.
     */
    private Integer check = 0;

    // Lista de imágenes galería
    private ArrayList<PoiImage> imagesPoiArr = new ArrayList<>();

    // Área POI
    private String area = "";

    // Animación identified
    private boolean visitedAnimation = false;

    // Flag para el tab selected
    private boolean firstTimeTabSelected = true;

    // Last position dropdown
    private Integer lastPositionSpinner = 0;

    // Texts
    public ArrayList<PoiLanguage> languagesPOIS = new ArrayList<>();
    /**
     * languagesPOIS above is what the spinner shows. After the details load this field points at
     * the same list, and selectLanguage then gives languagesPOIS a new short list of three entries
     * plus a null "more" entry, so this field keeps the full set.
     */
    private ArrayList<PoiLanguage> allLanguagesPOIS = new ArrayList<>();
    /**
     * poiSections holds the sections of the language shown and is replaced on each language
     * change. poiSectionsTranslated below is filled by the translation request and reused
     * afterwards.
     */
    private ArrayList<PoiSection> poiSections = new ArrayList<>();
    private ArrayList<PoiSection> poiSectionsTranslated = new ArrayList<>();
    /**
     * Indexed by page position and filled by createFragment. Positions of pages not built yet hold
     * null, and the list is replaced whenever the pages are rebuilt.
     */
    private ArrayList<PoiDetailsTabInfoFragment> tabs = new ArrayList<>();

    // Reviews
    private ArrayList<Review> listReviews = new ArrayList<>();

    // Related items
    private ArrayList<PoiRelatedItem> listRelatedItems = new ArrayList<>();

    // Audio
    public MediaPlayer mediaPlayerAudio = new MediaPlayer();
    /**
     * Playback time in ms estimated from updater ticks, 100 per tick. It is logged and reset to 0
     * when the user pauses.
     */
    private int totalTimePlayed = 0;
    /**
     * A Handler built with no arguments binds to the thread that constructs the activity, the main
     * thread, so the runnable it posts may touch views.
     */
    public Handler handlerAudio = new Handler();
    /**
     * Page position whose audio is loaded, -1 for none. stopAudio uses it to reset that page's
     * button, and the section resets set it back to -1.
     */
    public int currentSectionAudioLoadedPosition = -1;
    public String currentSectionAudioLoaded = "";
    public String currentSectionAudioLoadedUrl = "";

    // Fix visible views
    private boolean tabLayoutFirstTimeVisible = true;
    /**
     * Each of these first-time flags, including the one above, starts true. checkSectionsShown
     * clears it the first time its section is on screen, so each section impression is logged at
     * most once per screen instance.
     */
    private boolean chipGroupTagsFirstTimeVisible = true;
    private boolean linearLayoutMoreInfoFirstTimeVisible = true;
    private boolean linearLayoutImageGalleryFirstTimeVisible = true;
    private boolean recyclerViewReviewsFirstTimeVisible = true;
    private boolean recyclerViewRelatedItemsFirstTimeVisible = true;

    // Flag para el reporte del poi
    private Integer selectedReportReason = 0;

    // Control of clicks
    private long mLastClickTime = 0;
    /**
     * Debounce window in ms, used by most click listeners together with mLastClickTime. A click
     * within 1000 ms of the last accepted one is ignored: clicks at 0 and 600 ms open one screen,
     * a click at 1200 ms opens another.
     */
    private final Integer delayClick = 1000;

    // ***************************************** MAIN CODE ******************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The info pages take their sections in their constructors, which a restored page would
        // lack, so a recreated screen restores no page and its pager keeps no saved state: the
        // pages are built again once the details load.
        super.onCreate(null);
        // Must run before every findViewById below, since they all look up views of this layout.
        setContentView(R.layout.activity_poi_details);
        // Kept as a field so lambdas and inner classes can use the activity as a Context.
        ctx = this;

        // Get variables
        idPoi = getIntent().getStringExtra("idPoi");
        // Defaults to false when the extra is missing.
        fromShare = getIntent().getBooleanExtra("fromShare", false);
        // Objects.toString turns a missing extra into "". initOpenAnimation reads "" as "take the
        // name from the server".
        namePoi = Objects.toString(getIntent().getStringExtra("namePoi"), "");
        // When true, the badge starts in its celebration form and animationVisitedPoi runs once
        // the details arrive.
        visitedAnimation = getIntent().getBooleanExtra("visited", false);

        // Shows the id only in builds whose SHOW_IDS flag is set.
        if(BuildConfig.SHOW_IDS)
            Toast.makeText(ctx, idPoi, Toast.LENGTH_LONG).show();

        // Set poi name
        textViewName = findViewById(R.id.fichaEdificioName);
        // Shows the name passed by the caller at once, before the request returns.
        textViewName.setText(namePoi);

        // Accessed by Deeplink
        Uri data = getIntent().getData();
        // A deep link wins over the extra: its last path segment becomes the id, so a path ending
        // in /poi/42 loads id "42".
        if (data != null) {
            // Extraer el dato después del último slash
            idPoi = data.getLastPathSegment();
        }

        // Controles header POI
        imageViewImage = findViewById(R.id.fichaEdificioImage);

        // Idiomas
        dropDown = findViewById(R.id.dropdown);

        // Valoraciones usuario
        textViewTotalIdentified = findViewById(R.id.textViewTotalIdentified);
        layoutRatingHeader = findViewById(R.id.layoutRatingHeader);
        ratingBarHeaderPoi = findViewById(R.id.ratingBarHeaderPoi);
        textViewNumRatings = findViewById(R.id.textViewNumRatings);

        // Toolbar header
        toolbar = findViewById(R.id.toolbar);
        // Needed so that onCreateOptionsMenu and the home arrow work through the support action
        // bar.
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null. The built-in title is turned off because the custom
        // title view bound below takes its place.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The toolbar starts transparent and flat, with a white back arrow over the header image.
        // animationHeader switches it to white with dark icons once the page scrolls.
        toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent));
        toolbar.setElevation(0);
        toolbar.setNavigationIcon(R.drawable.ic_back_white);

        textViewTitleToolbar = findViewById(R.id.main_toolbar_title);
        // INVISIBLE rather than GONE keeps the title's space in the toolbar while the spinner is
        // shown.
        textViewTitleToolbar.setVisibility(View.INVISIBLE);

        // Botones fab
        buttonOpenMap = findViewById(R.id.buttonMap);
        buttonAddToRoute = findViewById(R.id.buttonAddToRoute);
        buttonSave = findViewById(R.id.buttonSave);
        textViewSave = findViewById(R.id.textViewSave);
        buttonShare = findViewById(R.id.buttonShare);

        imageViewEye = findViewById(R.id.imageViewEye);

        LinearLayout layoutBody = findViewById(R.id.layoutBody);
        // Animates size changes of the body's children, so sections shown or hidden as data
        // arrives resize smoothly instead of jumping.
        layoutBody.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Descripción POI
        // Atributos del lugar
        layoutShimmerAttributes = findViewById(R.id.layoutShimmerAttributes);
        textViewCategory = findViewById(R.id.textViewCategory);
        textViewLocation = findViewById(R.id.textViewLocation);
        linearLayoutAttributes = findViewById(R.id.linearLayoutAtributes);
        linearLayoutOptionalAttributes = findViewById(R.id.linearLayoutOptionalAtributes);
        textViewArchitect = findViewById(R.id.textViewArchitect);
        textViewYear = findViewById(R.id.textViewYear);

        layoutShimmerDescription = findViewById(R.id.layoutShimmerDescription);
        viewPager = findViewById(R.id.fichaViewPager);
        viewPager.setSaveEnabled(false);
        tabLayout = findViewById(R.id.fichaTabLayout);
        viewDividerChipGroup = findViewById(R.id.viewDividerChipGroup);
        viewDividerMoreInfo = findViewById(R.id.viewDividerMoreInfo);

        // Información adicional
        linearLayoutMoreInfo = findViewById(R.id.linearLayoutMoreInfo);
        textViewWebsite = findViewById(R.id.textViewWebsite);
        textViewPhone = findViewById(R.id.textViewPhone);
        textViewAccessibility = findViewById(R.id.textViewAccessibility);

        //Galería
        linearLayoutImageGallery = findViewById(R.id.linearLayoutImageGallery);

        constraintLayoutGallery1 = findViewById(R.id.constraintLayoutGallery1);
        imageViewGallery1 = findViewById(R.id.imageViewGallery1);
        textViewNumImages1 = findViewById(R.id.textViewNumImages1);

        constraintLayoutGallery2 = findViewById(R.id.constraintLayoutGallery2);
        imageViewGallery2 = findViewById(R.id.imageViewGallery2);
        textViewNumImages2 = findViewById(R.id.textViewNumImages2);

        constraintLayoutGallery3 = findViewById(R.id.constraintLayoutGallery3);
        imageViewGallery3 = findViewById(R.id.imageViewGallery3);
        textViewNumImages3 = findViewById(R.id.textViewNumImages3);

        // Valoraciones
        textViewNumReviews = findViewById(R.id.textViewNumReviews);
        linearLayoutHeaderReviews = findViewById(R.id.linearLayoutHeaderReviews);
        linearLayoutTotalReviews = findViewById(R.id.linearLayoutTotalReviews);
        textViewAvgRating = findViewById(R.id.textViewAvgRating);
        ratingBarAvgRating = findViewById(R.id.ratingBarAvgRating);
        textViewTotalRatings = findViewById(R.id.textViewTotalRatings);
        textViewTitleReview = findViewById(R.id.textViewTitleReview);
        textViewSubtitleReview = findViewById(R.id.textViewSubtitleReview);
        ratingBarReview = findViewById(R.id.ratingBarReview);
        editTextReview = findViewById(R.id.editTextReview);
        buttonMakeReview = findViewById(R.id.buttonMakeReview);
        buttonEditReview = findViewById(R.id.buttonEditReview);
        constraintLayoutUserReview = findViewById(R.id.constraintLayoutUserReview);

        recyclerViewRelatedItems = findViewById(R.id.recyclerViewRelatedItems);
        layoutRecommendationCommunity = findViewById(R.id.layoutRecommendationCommunity);
        textViewRecommendation = findViewById(R.id.textViewRecommendation);

        // Reproducir audio
        constraintLayoutAudio = findViewById(R.id.constraintLayoutAudio);
        progressBarAudio = findViewById(R.id.progressBarAudio);
        LottieAnimationView progressLottieAudio = findViewById(R.id.progressLottieAudio);
        // The audio loading animation plays from the start but is only seen while progressBarAudio
        // is visible.
        progressLottieAudio.playAnimation();

        // Warning promoción
        layoutWarningPromotion = findViewById(R.id.layoutWarningPromotion);

        // Botón promoción
        buttonPromotion = findViewById(R.id.buttonPromotion);

        // Valoraciones
        recyclerViewReviews = findViewById(R.id.recyclerViewReviews);

        // Initialize the ActivityResultLauncher
        activityResultReviewPOI = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a RESULT_OK result carrying extras changes anything. A cancelled edit
                    // leaves the review as it is.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent resultData = result.getData();
                        if (resultData != null && resultData.getExtras() != null) {
                            // The edit screen returns the text under "review", the stars under
                            // "rating" and the new average, as a string, under "newRating".
                            updateUserReview(resultData.getExtras().getString("review"), resultData.getExtras().getInt("rating"), resultData.getExtras().getString("newRating"));
                        }
                    }
                });

        // Chip group
        chipGroupTags = findViewById(R.id.chipGroupTags);

        // Layout loading content
        container = findViewById(R.id.shimmer_view_container);
        // The shimmer placeholder runs until initOpenAnimation hides its container after the
        // details load.
        container.startShimmer();

        progressBar = findViewById(R.id.fichaProgressBar);
        LottieAnimationView progressLottie = findViewById(R.id.progressLottie);
        progressLottie.playAnimation();
        // Keeps the description loading overlay above its siblings until
        // hideProgressBarDescription hides it.
        progressBar.bringToFront();

        linearLayoutNumVisited = findViewById(R.id.linearLayoutNumVisited);
        confettiLottie = findViewById(R.id.confettiLottie);

        // Si es invitado
        if (getSharedPreferences("UserInfo", MODE_PRIVATE).getInt("idUser", 0) == 0) {
            // An idUser of 0 in preferences means a guest. The static counter counts detail
            // screens a guest opens. On reaching 5 this screen closes, the initial screen opens
            // with an explanatory title and the counter returns to 0, so the fifth opening
            // redirects and the sixth counts as 1 again.
            Constants.poiDetailsOpened++;

            if(Constants.poiDetailsOpened >= 5) {
                // Destino y animación entrada
                finish();
                Intent i = new Intent(ctx, InitialActivity.class);
                i.putExtra("title", getString(R.string.initial_title_max_pois_opened));
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                Constants.poiDetailsOpened = 0;

                // Logs
                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"guest max poi details"}, "select_action");
            }
        }

        // Related items
        PoiRelatedItem item = new PoiRelatedItem(null,null,null, null, null, 3, null);
        // Four copies of one item of type 3 make the adapter show four loading placeholders until
        // getPoiRelatedItems replaces the whole list.
        listRelatedItems.add(item);
        listRelatedItems.add(item);
        listRelatedItems.add(item);
        listRelatedItems.add(item);

        // Layout manager del recycler
        LinearLayoutManager llm = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);

        // Adapter
        adapterRelatedItems = new CustomAdapterRecyclerHorizontal();

        // Establecer el layout manager y el adapter en el recycler
        recyclerViewRelatedItems.setLayoutManager(llm);
        // The layout manager scrolls horizontally, so it is dx that changes as the row moves.
        recyclerViewRelatedItems.setAdapter(adapterRelatedItems);

        // Every scroll of the row re-checks which related items are fully visible, so each one can
        // be logged once.
        recyclerViewRelatedItems.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Check analytics related items list
                setVisiblePoiRelatedItemsAnalytics();
            }
        });

        // Audio
        imageViewPlayAudio = findViewById(R.id.imageViewPlayAudio);
        seekBarAudio = findViewById(R.id.seekBarAudio);
        textViewAudioTime = findViewById(R.id.textViewAudioTime);
        ImageView imageViewCloseAudio = findViewById(R.id.imageViewCloseAudio);
        textViewNameAudio = findViewById(R.id.textViewNameAudio);

        // On completion the icon goes back to play and the updater stops. The position stays at
        // the end until the next seek or prepare.
        mediaPlayerAudio.setOnCompletionListener(mp -> {
            handlerAudio.removeCallbacks(updateSeekTime);
            imageViewPlayAudio.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_poi_audio_play));
        });

        // An audio that cannot be played shows a message. Returning false also runs the
        // completion listener.
        mediaPlayerAudio.setOnErrorListener((mp, what, extra) -> {
            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            return false;
        });

        // Hides the loading indicator, re-enables the play button, shows the section name and sets
        // the SeekBar range to the duration in ms. While the screen is resumed it also starts the
        // 100 ms updater and playback.
        mediaPlayerAudio.setOnPreparedListener(mp -> {

            // Ocultar el spinner
            progressBarAudio.setVisibility(View.GONE);
            // Re-enables and re-tints the play button that layoutLoadingAudio(true) disabled
            // during loading.
            layoutLoadingAudio(false);
            textViewNameAudio.setText(currentSectionAudioLoaded);

            // Establecer la duración máxima del SeekBar
            seekBarAudio.setMax(mediaPlayerAudio.getDuration());

            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                return;

            // Comenzar el temporizador para actualizar el SeekBar y el TextView
            handlerAudio.postDelayed(updateSeekTime, 100);

            mediaPlayerAudio.start();
            imageViewPlayAudio.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_poi_audio_pause));
        });

        // Eventos audio
        // Click en el botón de reproducción
        imageViewPlayAudio.setOnClickListener(v -> {
            // Each start posts the updater and each pause removes it, so this button keeps a
            // single update chain running.
            if (!mediaPlayerAudio.isPlaying()) {
                mediaPlayerAudio.start();
                handlerAudio.postDelayed(updateSeekTime, 100);
                imageViewPlayAudio.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_poi_audio_pause));

                // Logs
                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"play poi audio"}, "select_action");
            } else {
                mediaPlayerAudio.pause();
                handlerAudio.removeCallbacks(updateSeekTime);
                imageViewPlayAudio.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_poi_audio_play));

                // Logs
                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"pause poi audio"}, "select_action");
                // Logs the milliseconds the updater counted since the last pause, then the count
                // starts over.
                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"time played poi audio"}, "select_action", null, null, String.valueOf(totalTimePlayed));
                // Reestablecer el tiempo reproducido
                totalTimePlayed = 0;
            }
        });

        // Listener para cuando el usuario actualiza el SeekBar
        seekBarAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. Progress set by the updater every 100 ms arrives
                // with fromUser false and would otherwise seek the player onto its own position.
                if (fromUser) {
                    // Si el usuario ha desplazado manualmente el SeekBar, actualizar la posición de reproducción
                    mediaPlayerAudio.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No se necesita implementación
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // No se necesita implementación
            }
        });

        // Passing true also slides the panel away. The player keeps its prepared source.
        imageViewCloseAudio.setOnClickListener(v -> stopAudio(true));

        // Altura usada para la animación del toolbar
        nestedScrollView = findViewById(R.id.nestedScrollView);
        // Half the header image's layout height in pixels is the scroll distance over which the
        // toolbar fades in. With a 600 px image the toolbar is fully opaque after 300 px.
        heightAnimation = imageViewImage.getLayoutParams().height / 2;

        // Puts the badge into its celebration layout now. The animation itself waits for the
        // details.
        if (visitedAnimation)
            initLayoutAnimationIdentify();

        // Get POI Information
        getPOIDetails();
    }

    // Metodo para actualizar los botones de audio del contenido de las tabs
    public void updateAudioTabButtons() {
        // Only the audio button of the page in view gets the orange background and white icon;
        // every other created page gets the plain style. Null entries and pages without the button
        // are skipped.
        for (PoiDetailsTabInfoFragment tab : tabs) {
            if (tab != null && tab.buttonOpenAudio != null) {
                if (tab == tabs.get(viewPager.getCurrentItem())) {
                    tab.buttonOpenAudio.setBackground(ContextCompat.getDrawable(ctx, R.drawable.circular_button_orange_ripple_effect));
                    tab.buttonOpenAudio.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white)));
                } else {
                    tab.buttonOpenAudio.setBackground(ContextCompat.getDrawable(ctx, R.drawable.circular_button_ripple_effect));
                    tab.buttonOpenAudio.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorPrimary)));
                }
            }
        }
    }

    // Stop audio and restablish elements
    public void stopAudio(boolean destroy) {
        // Detenemos las acciones
        if (mediaPlayerAudio.isPlaying()) {
            // Pausing keeps the position, so the same source can resume. Removing the updater
            // stops the seek bar.
            mediaPlayerAudio.pause();
            handlerAudio.removeCallbacks(updateSeekTime);
            imageViewPlayAudio.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_poi_audio_play));
        }

        // Restablecer los botones de reproducción
        if (currentSectionAudioLoadedPosition != -1) {
            // The page whose audio was loaded gets its plain button back. This needs a fragment
            // stored at that position in tabs.
            tabs.get(currentSectionAudioLoadedPosition).buttonOpenAudio.setBackground(ContextCompat.getDrawable(ctx, R.drawable.circular_button_ripple_effect));
            tabs.get(currentSectionAudioLoadedPosition).buttonOpenAudio.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorPrimary)));
        }

        // Ocultamos con una animación
        if (destroy) {
            // Slides the panel down by its own height while fading it out over 200 ms, then makes
            // it INVISIBLE so it keeps its layout space.
            constraintLayoutAudio.animate()
                    .setDuration(200)
                    .translationY(constraintLayoutAudio.getHeight())
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            constraintLayoutAudio.setVisibility(View.INVISIBLE);
                        }
                    });
        }
    }

    // Check shown sections
    private void checkSectionsShown() {
        // The scroll view's hit rectangle seeds rect. Each getLocalVisibleRect call then
        // overwrites it and returns true when any part of that section is on screen.
        Rect rect = new Rect();
        nestedScrollView.getHitRect(rect);

        // Check if tabLayout is first time viewed
        if (tabLayoutFirstTimeVisible && tabLayout.getLocalVisibleRect(rect)) {
            // Clearing the flag before logging makes this impression fire once for the life of the
            // screen.
            tabLayoutFirstTimeVisible = false;
            // Logs
            Tools.logFirebaseEvent(ctx, new String[] {"impression_type"}, new String[] {"impression section description tabs poi"}, "impressions");
        }

        // Check if chip group tags is first time viewed
        if (chipGroupTagsFirstTimeVisible && chipGroupTags.getLocalVisibleRect(rect)) {
            chipGroupTagsFirstTimeVisible = false;
            // Logs
            Tools.logFirebaseEvent(ctx, new String[] {"impression_type"}, new String[] {"impression section tags poi"}, "impressions");
        }

        // Check if linear layout more info is first time viewed
        if (linearLayoutMoreInfoFirstTimeVisible && linearLayoutMoreInfo.getLocalVisibleRect(rect)) {
            linearLayoutMoreInfoFirstTimeVisible = false;
            // Logs
            Tools.logFirebaseEvent(ctx, new String[] {"impression_type"}, new String[] {"impression section extra info poi"}, "impressions");
        }

        // Check if linear layoutImageGallery is first time viewed
        if (linearLayoutImageGalleryFirstTimeVisible && linearLayoutImageGallery.getLocalVisibleRect(rect)) {
            linearLayoutImageGalleryFirstTimeVisible = false;
            // Logs
            Tools.logFirebaseEvent(ctx, new String[] {"impression_type"}, new String[] {"impression section image gallery poi"}, "impressions");
        }

        // Check if linear layoutReviews is first time viewed
        if (recyclerViewReviewsFirstTimeVisible && recyclerViewReviews.getLocalVisibleRect(rect)) {
            recyclerViewReviewsFirstTimeVisible = false;
            // Logs
            Tools.logFirebaseEvent(ctx, new String[] {"impression_type"}, new String[] {"impression section reviews poi"}, "impressions");
        }

        // Check if recycler view related items is first time viewed
        if (recyclerViewRelatedItemsFirstTimeVisible && recyclerViewRelatedItems.getLocalVisibleRect(rect)) {
            recyclerViewRelatedItemsFirstTimeVisible = false;
            // Logs
            Tools.logFirebaseEvent(ctx, new String[] {"impression_type"}, new String[] {"impression section related items poi"}, "impressions");
        }
    }

    // Prepare audio
    private void prepareAudio(String audioUrl) {
        // Only the IOException from setDataSource is caught here. What happens after prepareAsync
        // is handled by the prepared and error listeners.
        try {
            // Reinicia los valores antes de preparar de nuevo
            stopAudio(false);

            // A used MediaPlayer has to be reset before it accepts a new data source.
            // prepareAsync() returns at once; the section name and the play button are set by the
            // prepared listener. An IOException is printed and shown to the user.
            mediaPlayerAudio.reset();
            mediaPlayerAudio.setDataSource(audioUrl);
            mediaPlayerAudio.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
        }
    }

    // Inicializa el contenido del layout
    private void initLoadLayoutContent() {
        // Limpiar los tabs que ya estén creados antes de crear los nuevos
        tabLayout.removeAllTabs();
        // Builds one tab per section so that loadTabs, which runs next, can size its adapter from
        // getTabCount. The mediator attached there then recreates the tabs from that adapter.
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(ctx, R.color.colorPrimary));

        for (PoiSection section : poiSections) {
            tabLayout.addTab(tabLayout.newTab().setText((section.getTitle())));
        }

        // Color Tabs
        tabLayout.setTabTextColors(ContextCompat.getColor(ctx, R.color.black), ContextCompat.getColor(ctx, R.color.colorPrimary));

        // Hacemos que todos los labels se muestren siempre
        tabLayout.setInlineLabel(true);

        // Entre 2 y 3 items abarcarán todo el ancho
        if (tabLayout.getTabCount() > 1 && tabLayout.getTabCount() <= 3) {
            // Two or three tabs share the full width; one tab, or four and more, scroll. So 3 tabs
            // give MODE_FIXED, while 1 or 5 give MODE_SCROLLABLE.
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
    }

    // Reseteamos los tabs
    private void resetTabsInformation() {

        // The tabs added here only give getTabCount the section count for the new adapter.
        // Attaching the mediator below then repopulates the TabLayout from that adapter.
        tabLayout.removeAllTabs();
        for (PoiSection section : poiSections)
            tabLayout.addTab(tabLayout.newTab().setText((section.getTitle())));

        // Entre 2 y 3 items abarcarán todo el ancho
        if (tabLayout.getTabCount() > 1 && tabLayout.getTabCount() <= 3) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        // Metemos el texto en cada tab
        tabs = new ArrayList<>();

        // tabs was emptied just before, because createFragment stores every new fragment in it. A
        // new mediator re-links titles to the new adapter.
        customViewPagerAdapter = new CustomViewPagerAdapter(this, tabLayout.getTabCount(), poiSections);
        // Setting a new adapter discards the old pages. The new ones are created lazily, and each
        // call to createFragment fills tabs again.
        viewPager.setAdapter(customViewPagerAdapter);

        // A mediator is made for each new adapter. It names tab i after section i of the list
        // passed in.
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(poiSections.get(position).getTitle())
        ).attach();

        // Reinicio los datos de reproducción del audio por si cambia de idioma
        currentSectionAudioLoadedPosition = -1;
        // The old page indices no longer apply, so the loaded-audio record is cleared before
        // stopAudio runs. With the position at -1, stopAudio touches no page button: it only
        // pauses and slides the panel away.
        currentSectionAudioLoaded = "";
        currentSectionAudioLoadedUrl = "";

        stopAudio(true);
    }

    // Reseteamos los tabs con la traducción
    private void resetTabsInformationTranslation() {

        // Mirrors resetTabsInformation but reads poiSectionsTranslated, so the pages show the
        // translated sections.
        tabLayout.removeAllTabs();
        for (PoiSection section : poiSectionsTranslated)
            tabLayout.addTab(tabLayout.newTab().setText((section.getTitle())));

        // Entre 2 y 3 items abarcarán todo el ancho
        if (tabLayout.getTabCount() > 1 && tabLayout.getTabCount() <= 3) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        // Metemos el texto en cada tab
        tabs = new ArrayList<>();

        customViewPagerAdapter = new CustomViewPagerAdapter(this, tabLayout.getTabCount(), poiSectionsTranslated);
        viewPager.setAdapter(customViewPagerAdapter);

        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(poiSectionsTranslated.get(position).getTitle())
        ).attach();

        // Reinicio los datos de reproducción del audio por si cambia de idioma
        currentSectionAudioLoadedPosition = -1;
        // Cleared before stopAudio for the same reason as in resetTabsInformation.
        currentSectionAudioLoaded = "";
        currentSectionAudioLoadedUrl = "";

        stopAudio(true);
    }

    // Update height of the current tab
    public void updateCurrentTabHeight() {
        // Pages are created lazily, so tabs may be shorter than the current position or hold null
        // there; both cases are checked first.
        if (tabs.size() > viewPager.getCurrentItem() && tabs.get(viewPager.getCurrentItem()) != null)
            updatePagerHeightForChild(tabs.get(viewPager.getCurrentItem()).getView());
    }

    // Adjust the pager height to the child view
    public void updatePagerHeightForChild(View view) {
        // A page whose view is not created yet leaves the pager height unchanged.
        if (view == null)
            return;

        // Exact current width with an unspecified height makes the page report its full content
        // height, even when its text is taller than the screen.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int currentHeight = viewPager.getLayoutParams().height;
        int newHeight = view.getMeasuredHeight();

        // Solo actualizar la altura si la nueva es diferente a la actual
        if (currentHeight != newHeight) {
            // Only a change starts a new layout pass. A page measuring 1200 px in a pager of 800
            // px sets the height to 1200; equal heights skip requestLayout.
            ViewGroup.LayoutParams aux = viewPager.getLayoutParams();
            aux.height = newHeight;
            viewPager.setLayoutParams(aux);
            viewPager.requestLayout();
        }
    }

    // Load languages in the dropdown
    public void selectLanguage() {

        // With more than three languages the spinner shows the first three of the full list plus a
        // null entry, which the spinner listener treats as a request for the full list; five
        // languages give four entries. allLanguagesPOIS points at the list languagesPOIS held, so
        // the copy reads the full list after this field is replaced.
        if(this.languagesPOIS.size() > 3) {
            languagesPOIS = new ArrayList<>();
            for (int i = 0; i < 3; i++)
                this.languagesPOIS.add(allLanguagesPOIS.get(i));

            // Añadimos el botón de más idiomas
            this.languagesPOIS.add(null);
        }

        // Built with the application context. Each call sets a fresh adapter.
        dropDownAdapterSpinner = new DropDownAdapter(getApplicationContext(), this.languagesPOIS);
        dropDown.setAdapter(dropDownAdapterSpinner);

        // With several entries, the first one whose ISO code equals languageSelected is selected
        // and the null entry is skipped. If none matches, the spinner keeps its first entry.
        if (this.languagesPOIS.size() != 1) {
            for (int i = 0; i < this.languagesPOIS.size(); i++) {
                if (this.languagesPOIS.get(i) != null && this.languagesPOIS.get(i).getLanguagesISO().equals(languageSelected)) {
                    dropDown.setSelection(i);
                    break;
                }
            }
        } else {
            // A single language cannot be changed, so the spinner gets the plain background and is
            // disabled, though it stays visible.
            dropDown.setBackground(ContextCompat.getDrawable(ctx, R.drawable.spinner_ficha_edificio_default));
            dropDown.setEnabled(false);
        }

        dropDown.setVisibility(View.VISIBLE);
    }

    // Necesario para hacer una traducción de google
    private ArrayList<ArrayList<String>> concatTitleAndDescriptionToTranslate() {
        // Three parallel lists: index i holds section i's title, description and url, each
        // URL-encoded as UTF-8. A title "Old Town" becomes "Old+Town".
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> descriptions = new ArrayList<>();
        ArrayList<String> urlWikis = new ArrayList<>();

        for (PoiSection poiSection : poiSections) {
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below only
                // prints.
                titles.add(URLEncoder.encode(poiSection.getTitle(), "UTF-8"));
                descriptions.add(URLEncoder.encode(poiSection.getDescription(), "UTF-8"));
                urlWikis.add(URLEncoder.encode(poiSection.getUrl(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // getPoiTranslation reads the outer list at index 0 for titles, 1 for descriptions and 2
        // for urls.
        return new ArrayList<>(Arrays.asList(titles, descriptions, urlWikis));
    }

    // OnClickListeners of the buttons
    private void listenersButtons() {
        // Registered once after the details load, so the latitude, longitude, flags, type and area
        // passed below hold server values.
        buttonOpenMap.setOnClickListener(v -> {
            // Control of clicks
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // The map screen gets the same extras as from the location text below; only the logged
            // event differs.
            Intent i = new Intent(ctx, POIDetailsMapActivity.class);
            i.putExtra("latitude", latitude);
            i.putExtra("longitude", longitude);
            i.putExtra("saved", saved);
            i.putExtra("visited", visited);
            i.putExtra("nameIconMap", nameIconMap);
            i.putExtra("type", type);
            i.putExtra("idPoi", idPoi);
            i.putExtra("area", area);
            startActivity(i);

            // Logs
            Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"map poi"}, "select_action");
        });

        // Paints the save button from the loaded flag before any click.
        showSaved();

        buttonSave.setOnClickListener(v -> {
            // Si es invitado
            if (getSharedPreferences("UserInfo", MODE_PRIVATE).getInt("idUser", 0) == 0) {
                // Guests are sent to the initial screen with a title string for the action they
                // tried.
                Intent i = new Intent(ctx, InitialActivity.class);
                i.putExtra("title", getString(R.string.initial_title_save_poi_click));
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                // Logs
                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"guest save poi"}, "select_action");
            } else {
                // The flag and the icon change at once, before the server replies. setSaved sends
                // the new value, and its error callback flips both back.
                saved = !saved;
                showSaved();
                if (saved)
                    Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"save poi"}, "select_action");
                else
                    Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"delete save poi"}, "select_action");

                setSaved();
            }
        });

        buttonAddToRoute.setOnClickListener(v -> {
            // Same guest check. Signed-in users open the route picker with only the POI id.
            if (getSharedPreferences("UserInfo", MODE_PRIVATE).getInt("idUser", 0) == 0) {
                Intent i = new Intent(ctx, InitialActivity.class);
                i.putExtra("title", getString(R.string.initial_title_create_route_click));
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                // Logs
                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"guest add to route"}, "select_action");
            } else {
                Intent i = new Intent(ctx, AddPoiToRouteActivity.class);
                i.putExtra("idPoi", idPoi);
                startActivity(i);

                // Logs
                Tools.logFirebaseEvent(ctx, new String[] {"to"}, new String[]{"add poi to route poi"}, "open");
            }
        });

        buttonShare.setOnClickListener(v -> {
            // The id, its item type and a prompt string go to Tools.getShareCode, which handles
            // the sharing.
            Tools.getShareCode(ctx, idPoi, Constants.TYPE_SHARED_ITEM_POI, getString(R.string.share_poi));
            Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[]{"share poi"}, "select_action");
        });

        // Debounced like the other buttons. A signed-in user's stars are sent as an int, so 3.5
        // becomes 3. The text is trimmed and each run of line breaks is collapsed to one "\n", so
        // "Nice\r\n\r\nview " becomes "Nice\nview".
        buttonMakeReview.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // Si es invitado
            if (ctx.getSharedPreferences("UserInfo", MODE_PRIVATE).getInt("idUser", 0) == 0) {
                Intent i = new Intent(ctx, InitialActivity.class);
                i.putExtra("title", getString(R.string.initial_title_review_poi_click));
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                // Logs
                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"guest create poi review"}, "select_action");
            } else {
                // Enviar la valoración al servidor
                setReviewPOI((int) ratingBarReview.getRating(), editTextReview.getEditTextValue().trim().replaceAll("[\r\n]+", "\n"));

                // Logs
                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"crear review poi button ficha"}, "select_action");
            }
        });

        // Reads entry 0 of listReviews. The user's own review sits there because my_rating entries
        // are added before all others.
        buttonEditReview.setOnClickListener(v -> {

            Intent i = new Intent(ctx, InputReviewActivity.class);
            i.putExtra("valoracion", listReviews.get(0).getRatingUsuarioReview());
            i.putExtra("reseña", listReviews.get(0).getTextReview());
            i.putExtra("idPoi", idPoi);
            i.putExtra("poiName", namePoi);

            // The launcher registered in onCreate receives the edited values and passes them to
            // updateUserReview.
            activityResultReviewPOI.launch(i);

            //Logs
            Tools.logFirebaseEvent(ctx, new String[] {"to"}, new String[]{"edit review poi"}, "open", listReviews.get(0).getIdReview(), Constants.ANALYTICS_TYPE_REVIEW);
        });

        textViewPhone.setOnClickListener(v -> {
            // Control of clicks
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setData(Uri.parse("tel:" + phone));
            startActivity(i);

            // Logs
            Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"click phone ficha"}, "select_action");
        });

        textViewWebsite.setOnClickListener(v -> {
            // Control of clicks
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // The site opens inside the app's WebViewActivity, which also receives the POI id.
            Intent i = new Intent(ctx, WebViewActivity.class);
            i.putExtra("idPoi", idPoi);
            i.putExtra("URL", website);
            startActivity(i);

            // Logs
            Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"click web ficha"}, "select_action");
        });

        // When the user clicks on the map from the location details
        textViewLocation.setOnClickListener(v -> {
            // Control of clicks
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // Same extras as the map button; only the logged event differs.
            Intent i = new Intent(ctx, POIDetailsMapActivity.class);
            i.putExtra("latitude", latitude);
            i.putExtra("longitude", longitude);
            i.putExtra("saved", saved);
            i.putExtra("visited", visited);
            i.putExtra("nameIconMap", nameIconMap);
            i.putExtra("type", type);
            i.putExtra("idPoi", idPoi);
            i.putExtra("area", area);
            startActivity(i);

            // Logs
            Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"map poi from address"}, "select_action");
        });
    }

    // Cargar items relacionados
    private void getPoiRelatedItems() {
        try {
            // maxItems 5 and maxRouteItems 3 cap what the server returns near the POI's
            // coordinates, so this request needs latitude and longitude from the details.
            JSONObject params = new JSONObject();
            params.put("idPoi", idPoi);
            params.put("lat", latitude);
            params.put("lng", longitude);
            params.put("maxItems", 5);
            params.put("maxRouteItems", 3);

            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.poiguide.example/v19/places/getPoiRelatedItems.php",
                    params,
                    response -> {
                        try {
                            // response.data holds raw bytes, turned into a String with the default
                            // charset before parsing.
                            JSONObject responseJson = new JSONObject(new String(response.data));
                            int rc = responseJson.getInt("rc");

                            // Only rc 100 and 500 act. Any other code leaves the list as it is.
                            switch (rc) {
                                case 100:
                                    // Los items relacionados
                                    JSONArray relatedItemsJSON = responseJson.getJSONArray("data");

                                    // A new list drops the loading placeholders. The adapter reads
                                    // this field, so the notify below shows the new items.
                                    listRelatedItems = new ArrayList<>();

                                    for (int i = 0; i < relatedItemsJSON.length(); i++) {
                                        JSONObject jsonItem = relatedItemsJSON.getJSONObject(i);
                                        String id = jsonItem.getString("id");
                                        String image = jsonItem.getString("image");
                                        String rating = jsonItem.getString("rating");
                                        // Locations arrive URL-encoded: "Main%20Square" becomes
                                        // "Main Square".
                                        String location = URLDecoder.decode(jsonItem.getString("location"), "UTF-8");
                                        String category = "";
                                        // A missing category stays "", for which the adapter's
                                        // category switch sets no icon.
                                        if(jsonItem.has("category"))
                                            category = jsonItem.getString("category");
                                        int type = jsonItem.getInt("type");

                                        String name;
                                        // Type 1 items, which the adapter opens as routes, get the
                                        // places string appended to their location and a
                                        // URL-decoded name. Other types keep the name as sent.
                                        if (type == 1) {
                                            location += " " + ctx.getString(R.string.places);
                                            String nameEncoded = jsonItem.getString("name");
                                            name = URLDecoder.decode(nameEncoded, "UTF-8");
                                        } else {
                                            name = jsonItem.getString("name");
                                        }

                                        PoiRelatedItem item = new PoiRelatedItem(id, image, name, location, rating, type, category);
                                        listRelatedItems.add(item);
                                    }

                                    // The whole list is notified because both its size and its
                                    // content changed.
                                    adapterRelatedItems.notifyDataSetChanged();

                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            // Access the RequestQueue through your singleton class.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Set the review of the POI
    public void setReviewPOI(Integer rating, String reseña) {
        try {
            // A rating below 1, such as 0 when no star is set, is sent as 4.
            if (rating < 1)
                rating = 4;

            // The comment is sent URL-encoded as UTF-8, spaces as "+". The local list keeps the
            // plain text.
            String encodedReview = URLEncoder.encode(reseña, "UTF-8");

            JSONObject params = new JSONObject();
            params.put("idPoi", idPoi);
            params.put("rating", rating);
            params.put("comment", encodedReview);

            // Lambdas need an effectively final copy of rating, which was reassigned above.
            Integer finalRating = rating;
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.poiguide.example/v19//places/setPoiRating.php",
                    params,
                    response -> {
                        try {
                            JSONObject responseJson = new JSONObject(new String(response.data));
                            int rc = responseJson.getInt("rc");

                            switch (rc) {
                                case 100:

                                    // Obtener el array de datos
                                    JSONObject ratingData = responseJson.getJSONObject("data");

                                    String id = ratingData.getString("id_review");
                                    String idUser = ratingData.getString("id_user");
                                    String fotoUserReview = ratingData.getString("profilePic");
                                    String userName = URLDecoder.decode(ratingData.getString("username"), "UTF-8");
                                    String avgRating = ratingData.getString("avg_rating");

                                    // The new average comes back as a string and is shown as sent.
                                    // The total goes up by one on each success.
                                    totalRatings++;
                                    textViewAvgRating.setText(avgRating);
                                    ratingBarAvgRating.setRating(Float.parseFloat(avgRating));

                                    // The stars are locked at the rating just stored.
                                    ratingBarReview.setRating(finalRating);
                                    ratingBarReview.setIsIndicator(true);

                                    // Weight sum 4 makes room for the total block shown next,
                                    // which the details handler hides with weight sum 3 when there
                                    // are no ratings.
                                    linearLayoutHeaderReviews.setWeightSum(4);
                                    linearLayoutTotalReviews.setVisibility(View.VISIBLE);
                                    textViewNumReviews.setText(getString(R.string.num_ratings_title, totalRatings.toString()));
                                    textViewTotalRatings.setText(getString(R.string.num_ratings, totalRatings.toString()));
                                    textViewTitleReview.setText(getString(R.string.thanks_for_your_review));
                                    textViewSubtitleReview.setText(getString(R.string.thanks_for_sharing));
                                    editTextReview.setVisibility(View.GONE);
                                    buttonMakeReview.setVisibility(View.GONE);
                                    constraintLayoutUserReview.setVisibility(View.VISIBLE);

                                    // If the user already rated, entry 0 is their review and is
                                    // updated in place. Otherwise a new review is inserted at 0,
                                    // marked as first only when the list was empty.
                                    if (rated) {
                                        listReviews.get(0).setTextReview(reseña);
                                        listReviews.get(0).setRatingUsuarioReview(finalRating);
                                        listReviews.get(0).setFechaReview(getString(R.string.now));
                                        adapter.setListReviews(listReviews);
                                        adapter.notifyItemChanged(0);
                                    } else {
                                        boolean firstReview = listReviews.isEmpty();

                                        Review reviewUserAux = new Review(id, idUser, fotoUserReview, userName, finalRating, getString(R.string.now), reseña, firstReview);
                                        listReviews.add(0, reviewUserAux);
                                        adapter.setListReviews(listReviews);
                                        adapter.notifyItemInserted(0);
                                        // Later submissions on this screen update entry 0 instead
                                        // of inserting.
                                        rated = true;
                                    }

                                    Toast.makeText(ctx, ctx.getString(R.string.thanks_for_sharing), Toast.LENGTH_SHORT).show();

                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
            };

            // Access the RequestQueue through your singleton class.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Load tabs information
    private void loadTabs() {
        // Fix height of the tabs
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Pages are created lazily, so the height is only set here when the selected page
            // already has a view.
            @Override
            public void onPageSelected(int position) {

                // If the page has view update UI
                if (tabs.size() - 1 >= position && tabs.get(position) != null && tabs.get(position).getView() != null)
                    updatePagerHeightForChild(tabs.get(position).getView());

                super.onPageSelected(position);
            }
        });

        // Keeps one page alive on each side, so neighbours are created and stored in tabs before
        // they are swiped in.
        viewPager.setOffscreenPageLimit(1);

        // Creamos el adaptador con tantos items como tabs
        customViewPagerAdapter = new CustomViewPagerAdapter(this, tabLayout.getTabCount(), poiSections);

        // The first selection, made while the tabs are set up, is not logged. Every later one logs
        // a tab event.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!firstTimeTabSelected) {
                    // Logs
                    Tools.logFirebaseEvent(ctx, new String[] {"tab_name"}, new String[] {"poi tab description selected"}, "open_tab");
                } else {
                    firstTimeTabSelected = false;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Asignamos al viewpager el adaptador
        viewPager.setAdapter(customViewPagerAdapter);

        // Generamos la union de ambos mecanismos de control utilizando el objeto TabLayoutMediator.
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(poiSections.get(position).getTitle())
        ).attach();

        // The description shimmer goes away. The pages show as the pager creates them.
        layoutShimmerDescription.setVisibility(View.GONE);
    }

    // Load the description of the POI in the selected language
    private void getDescriptionByLanguage(Boolean wikipediaInfo, String idLanguage, String languageNewSelected, String nameWikipedia) {
        try {
            // The wiki name is sent URL-encoded as UTF-8.
            nameWikipedia = URLEncoder.encode(nameWikipedia, "UTF-8");

            JSONObject params = new JSONObject();
            params.put("idPoi", idPoi);
            params.put("wikipediaInfo", wikipediaInfo);
            params.put("idLanguage", idLanguage);
            params.put("languageWiki", languageNewSelected);
            params.put("nameWiki", nameWikipedia);

            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.poiguide.example/v19/places/getPoiDescriptionByLanguage.php",
                    params,
                    response -> {
                        try {

                            JSONObject responseJson = new JSONObject(new String(response.data));
                            int rc = responseJson.getInt("rc");

                            switch (rc) {
                                case 100:
                                    // Obtenemos el objeto con la descripción
                                    JSONObject desc = responseJson.getJSONObject("data");

                                    // Obtenemos la info, title y la descripción
                                    namePoi = desc.getString("name");

                                    // Sections are rebuilt from scratch in the order the keys of
                                    // the sections object are iterated. Each key becomes a section
                                    // title.
                                    poiSections = new ArrayList<>();
                                    if(desc.has("sections")) {
                                        JSONObject sectionJson = desc.getJSONObject("sections");

                                        // Iterator of sections
                                        Iterator<String> iterator = sectionJson.keys();
                                        while (iterator.hasNext()) {
                                            String key = iterator.next();
                                            String description = ((JSONObject) sectionJson.get(key)).getString("description");
                                            String url = ((JSONObject) sectionJson.get(key)).getString("url_section");
                                            // A section without audio keeps "".
                                            String audio = "";
                                            if(((JSONObject) sectionJson.get(key)).has("audio_section"))
                                                audio = ((JSONObject) sectionJson.get(key)).getString("audio_section");

                                            PoiSection poiSection = new PoiSection(key, description, url, audio);

                                            poiSections.add(poiSection);
                                        }

                                        // Load sections
                                        viewPager.setVisibility(View.VISIBLE);
                                        // Pager and tabs are shown again in case a previous
                                        // language hid them, then the pages are rebuilt.
                                        tabLayout.setVisibility(View.VISIBLE);
                                        resetTabsInformation();
                                    } else {
                                        // A language without sections hides pager and tabs. The
                                        // old pages stay attached but unseen.
                                        viewPager.setVisibility(View.GONE);
                                        tabLayout.setVisibility(View.GONE);
                                    }

                                    textViewTitleToolbar.setText(namePoi);
                                    textViewName.setText(namePoi);
                                    // languageSelected changes only on success, so a failed
                                    // request keeps the previous language code.
                                    languageSelected = languageNewSelected;

                                    hideProgressBarDescription();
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

            // Access the RequestQueue through your singleton class.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Back to the original language
    public void setLanguageTranslatedFrom() {
        // namePoi still holds the untranslated name, because the translation is stored in
        // namePoiTranslated.
        textViewTitleToolbar.setText(namePoi);
        textViewName.setText(namePoi);
        // Restores the language that getPoiTranslation saved before switching to the device
        // language.
        languageSelected = languageSelectedTranslated;

        isTranslate = false;

        // Translation never touches poiSections, so rebuilding the pages from it shows the
        // original text again.
        resetTabsInformation();
    }

    // Translate to the device language
    public void getPoiTranslation() {
        // If translation already done load the translation
        if(this.namePoiTranslated != null) {

            // Get document
            textViewTitleToolbar.setText(namePoiTranslated);
            // Reuses the stored translation without a new request.
            textViewName.setText(namePoiTranslated);

            // languageSelected = clicked language
            // Save language from
            languageSelectedTranslated = languageSelected;
            // Translation to device language
            languageSelected = Constants.DEVICE_LANGUAGE;

            // New pages receive this flag when the adapter creates them.
            isTranslate = true;

            resetTabsInformationTranslation();
        } else {
            // Create translation
            try {
                // Built from poiSections, the sections of the language shown right now.
                ArrayList<ArrayList<String>> poiTitleAndDescription = concatTitleAndDescriptionToTranslate();

                JSONObject params = new JSONObject();
                params.put("idPoi", idPoi);
                params.put("languageFrom", languageSelected);
                params.put("languageTo", Constants.DEVICE_LANGUAGE);
                // The name is URL-encoded like the section fields.
                params.put("name", URLEncoder.encode(namePoi, "UTF-8"));
                params.put("title", new JSONArray(poiTitleAndDescription.get(0)));
                params.put("description", new JSONArray(poiTitleAndDescription.get(1)));
                params.put("urlWiki", new JSONArray(poiTitleAndDescription.get(2)));

                VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                        "https://api.poiguide.example/v19/places/getPoiTranslation.php",
                        params,
                        response -> {
                            try {
                                JSONObject responseJson = new JSONObject(new String(response.data));
                                int rc = responseJson.getInt("rc");

                                switch (rc) {
                                    case 100:

                                        // Obtener el array de datos
                                        JSONObject data = responseJson.getJSONObject("data");

                                        // Obtenemos el objeto con la descripción
                                        namePoiTranslated = data.getString("name_translated");

                                        // The view switches only when the reply carries sections.
                                        if(data.has("sections")) {
                                            JSONObject sectionJson = data.getJSONObject("sections");
                                            // Iterator of sections
                                            Iterator<String> iterator = sectionJson.keys();
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                String description = ((JSONObject) sectionJson.get(key)).getString("description");
                                                String url = ((JSONObject) sectionJson.get(key)).getString("url_section");
                                                String audio = "";
                                                if(((JSONObject) sectionJson.get(key)).has("audio_section"))
                                                    audio = ((JSONObject) sectionJson.get(key)).getString("audio_section");

                                                PoiSection poiSection = new PoiSection(key, description, url, audio);

                                                // Appended to the shared translated list, which
                                                // resetTabsInformationTranslation reads next.
                                                poiSectionsTranslated.add(poiSection);
                                            }

                                            textViewTitleToolbar.setText(namePoiTranslated);
                                            textViewName.setText(namePoiTranslated);

                                            // languageSelected = clicked language
                                            // Save language from
                                            languageSelectedTranslated = languageSelected;
                                            // Translation to device language
                                            languageSelected = Constants.DEVICE_LANGUAGE;

                                            isTranslate = true;

                                            resetTabsInformationTranslation();
                                        }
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

                // Access the RequestQueue through your singleton class.
                ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);

                // Logs
                Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"poi translation google"}, "select_action");
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    // Load POI details
    private void getPOIDetails() {
        try {
            JSONObject params = new JSONObject();
            params.put("idPoi", idPoi);

            // Everything else on the screen waits for this reply.
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.poiguide.example/v19/places/getPoiDetails.php",
                    params,
                    response -> {
                        try {
                            JSONObject responseJson = new JSONObject(new String(response.data));
                            int rc = responseJson.getInt("rc");

                            switch (rc) {
                                case 100:
                                    // Obtener el array de datos
                                    JSONObject jsonPoi = responseJson.getJSONObject("data");

                                    // Cargar atributos básicos
                                    // Categoria
                                    String nameSubtype = jsonPoi.getString("name_subtype");
                                    // The subtype name is shown as the category text.
                                    textViewCategory.setText(nameSubtype);

                                    // Ubicación
                                    String location = URLDecoder.decode(jsonPoi.getString("location"), "UTF-8");
                                    textViewLocation.setText(location);

                                    // Informacion opcional
                                    // Arquitecto
                                    String arquitecto = URLDecoder.decode(jsonPoi.getString("architect"), "UTF-8");
                                    // Architect and year arrive URL-encoded and are decoded before
                                    // display.
                                    textViewArchitect.setText(arquitecto);

                                    // Año creación
                                    String yearConstruction = URLDecoder.decode(jsonPoi.getString("year_construction"),"UTF8");
                                    // A year of "0" means none and shows as empty: "1890" stays,
                                    // "0" becomes "".
                                    if(yearConstruction.equals("0"))
                                        yearConstruction = "";
                                    textViewYear.setText(yearConstruction);


                                    // Ambos campos vacios
                                    if(yearConstruction.isEmpty() && arquitecto.isEmpty()) {
                                        // If both are empty the whole row hides. Otherwise each
                                        // empty value hides its own view, and a missing year sets
                                        // weight sum 1 so the architect fills the row.
                                        linearLayoutOptionalAttributes.setVisibility(View.GONE);
                                    } else {
                                        // Si alguno de los 2 es vacio
                                        if(arquitecto.isEmpty())
                                            textViewArchitect.setVisibility(View.GONE);

                                        if(yearConstruction.isEmpty()) {
                                            textViewYear.setVisibility(View.GONE);
                                            linearLayoutOptionalAttributes.setWeightSum(1);
                                        }

                                        linearLayoutOptionalAttributes.setVisibility(View.VISIBLE);
                                    }

                                    // Swaps the attribute shimmer for the real row.
                                    layoutShimmerAttributes.setVisibility(View.GONE);
                                    linearLayoutAttributes.setVisibility(View.VISIBLE);

                                    // Icono a la izquierda de la categoría
                                    nameIconMap = jsonPoi.getString("name_icon_map");
                                    // Lo necesito para cuando le de al boton de mapa
                                    switch (nameIconMap) {
                                        // The category icon follows this key, and an unknown key
                                        // sets no icon. The key also goes to the map screen.
                                        case "administrative": // Administrativo
                                            textViewCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poi_details_administrative,0,0,0);
                                            break;
                                        case "attraction": // Atracción turística
                                            textViewCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poi_details_others,0,0,0);
                                            break;
                                        case "bridge": // Puentes
                                            textViewCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poi_details_bridge,0,0,0);
                                            break;
                                        case "cultural": // Centro cultural
                                            textViewCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poi_details_cultural,0,0,0);
                                            break;
                                        case "fountain": // Fuentes
                                            textViewCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poi_details_fountain,0,0,0);
                                            break;
                                        case "historical": // Históricos
                                            textViewCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poi_details_historical,0,0,0);
                                            break;
                                        case "monument": // Monumentos
                                            textViewCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poi_details_monument,0,0,0);
                                            break;
                                        case "park": // Parques
                                            textViewCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poi_details_park,0,0,0);
                                            break;
                                        case "religious": // Religiosos
                                            textViewCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poi_details_religious,0,0,0);
                                            break;
                                    }

                                    // ¿Pertenece a una comunidad?
                                    boolean recommendedByCommunity = jsonPoi.getBoolean("recommended_by_community");
                                    URLDecoder.decode(jsonPoi.getString("community_name"), "UTF-8");
                                    if (recommendedByCommunity) {

                                        // The community id is parsed only when the POI is
                                        // recommended by one.
                                        idCommunity = Integer.parseInt(jsonPoi.getString("community_id"));
                                    }

                                    // Manejo de los Tabs
                                    if(jsonPoi.has("sections")) {

                                        // Sections are appended in key iteration order, each key
                                        // becoming a tab title.
                                        JSONObject jsonObjectSections = jsonPoi.getJSONObject("sections");
                                        Iterator<String> keys = jsonObjectSections.keys();

                                        while (keys.hasNext()) {
                                            String key = keys.next();

                                            String description = ((JSONObject) jsonObjectSections.get(key)).getString("description");
                                            String url = ((JSONObject) jsonObjectSections.get(key)).getString("url_section");
                                            String audio = "";
                                            if(((JSONObject) jsonObjectSections.get(key)).has("audio_section"))
                                                audio = ((JSONObject) jsonObjectSections.get(key)).getString("audio_section");
                                            PoiSection poiSection = new PoiSection(key, description, url, audio);

                                            poiSections.add(poiSection);
                                        }

                                    } else {
                                        // All was set visible, now it's gone because we don't need it
                                        viewPager.setVisibility(View.GONE);
                                        // With no sections the pager and tabs hide.
                                        tabLayout.setVisibility(View.GONE);
                                    }

                                    // Galería
                                    imagePoi = jsonPoi.getString("image");

                                    // Imágenes
                                    JSONArray imagesPoi = jsonPoi.getJSONArray("images");

                                    // Every image goes into imagesPoiArr, which the expanded
                                    // gallery receives whole. The three small slots show entries
                                    // 1, 2 and 3.
                                    for (int i = 0; i < imagesPoi.length(); i++) {
                                        JSONObject objectImage = imagesPoi.getJSONObject(i);

                                        String image = objectImage.getString("image");
                                        String user_image = objectImage.getString("user");
                                        String comment_image = objectImage.getString("comment");
                                        String date_upload = objectImage.getString("date_upload");
                                        String license_name = objectImage.getString("license");
                                        String license_url = objectImage.getString("license_url");
                                        PoiImage imagePoi = new PoiImage(image, user_image, comment_image, date_upload, license_name, license_url);

                                        imagesPoiArr.add(imagePoi);
                                    }

                                    // The image count sets the slots: 0 or 1 image hides the
                                    // gallery, 2 show slot 1, 3 show slots 1 and 2, and 4 or more
                                    // show all three. The last slot shown carries the total, so 7
                                    // images put "7" on slot 3.
                                    if (imagesPoi.length() > 1) {

                                        Glide.with(getApplicationContext())
                                                .load(imagesPoiArr.get(1).getImage())
                                                .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                                                .placeholder(R.color.light_grey_max)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .error(R.drawable.default_image)
                                                .timeout(30000)
                                                .listener(new RequestListener<Drawable>() {
                                                    @Override
                                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                        // A failed load swaps this entry's url for the
                                                        // default image url, so the expanded gallery loads
                                                        // that image instead.
                                                        imagesPoiArr.get(1).setImage("https://api.poiguide.example/admin/img/places/default_image.jpg");
                                                        // Returning false lets Glide still put the error
                                                        // drawable into the view.
                                                        return false;
                                                    }

                                                    @Override
                                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                        return false;
                                                    }
                                                }).into(imageViewGallery1);

                                        if (imagesPoi.length() > 2) {
                                            Glide.with(getApplicationContext())
                                                    .load(imagesPoiArr.get(2).getImage())
                                                    .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                                                    .placeholder(R.color.light_grey_max)
                                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                    .error(R.drawable.default_image)
                                                    .timeout(30000)
                                                    .listener(new RequestListener<Drawable>() {
                                                        @Override
                                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                            imagesPoiArr.get(2).setImage("https://api.poiguide.example/admin/img/places/default_image.jpg");
                                                            return false;
                                                        }

                                                        @Override
                                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                            return false;
                                                        }
                                                    }).into(imageViewGallery2);

                                            if (imagesPoi.length() > 3) {
                                                Glide.with(getApplicationContext())
                                                        .load(imagesPoiArr.get(3).getImage())
                                                        .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                                                        .placeholder(R.color.light_grey_max)
                                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                        .error(R.drawable.default_image)
                                                        .timeout(30000)
                                                        .listener(new RequestListener<Drawable>() {
                                                            @Override
                                                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                                imagesPoiArr.get(3).setImage("https://api.poiguide.example/admin/img/places/default_image.jpg");
                                                                return false;
                                                            }

                                                            @Override
                                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                                return false;
                                                            }
                                                        }).into(imageViewGallery3);

                                                textViewNumImages3.setText(getString(R.string.num_images, "" + imagesPoi.length()));
                                            } else {
                                                // Sin imagen 3 se oculta su layout y se muestra el número en la 2
                                                linearLayoutImageGallery.setWeightSum(2);
                                                constraintLayoutGallery3.setVisibility(View.GONE);
                                                textViewNumImages2.setText(getString(R.string.num_images, "" + imagesPoi.length()));
                                                textViewNumImages2.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            // Sin imagen 2 solo se vería la primera ponemos weight a 1
                                            linearLayoutImageGallery.setWeightSum(1);
                                            // Se ocultan las galerías 2 y 3
                                            constraintLayoutGallery2.setVisibility(View.GONE);
                                            constraintLayoutGallery3.setVisibility(View.GONE);
                                            textViewNumImages1.setText(getString(R.string.num_images, "" + imagesPoi.length()));
                                            textViewNumImages1.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        //Sin imágenes
                                        linearLayoutImageGallery.setVisibility(View.GONE);
                                    }

                                    // Comentarios
                                    ratingPoi = Float.parseFloat(jsonPoi.getString("avg_rating"));
                                    // Both values arrive as strings and are parsed. The section
                                    // title shows the count even when it is 0.
                                    totalRatings = Integer.parseInt(jsonPoi.getString("total_ratings"));
                                    textViewNumReviews.setText(getString(R.string.num_ratings_title, totalRatings.toString()));

                                    // With no ratings, the header stars and the total block hide
                                    // and weight sum 3 spreads the rest of the row.
                                    if (totalRatings == 0) {
                                        linearLayoutTotalReviews.setVisibility(View.GONE);
                                        layoutRatingHeader.setVisibility(View.GONE);
                                        linearLayoutHeaderReviews.setWeightSum(3);
                                    } else {
                                        layoutRatingHeader.setVisibility(View.VISIBLE);
                                        ratingBarHeaderPoi.setRating(ratingPoi);
                                        textViewNumRatings.setText(getString(R.string.parenthesis, totalRatings.toString()));
                                        textViewAvgRating.setText(String.valueOf(ratingPoi));
                                        ratingBarAvgRating.setRating(ratingPoi);
                                        textViewTotalRatings.setText(getString(R.string.num_ratings, totalRatings.toString()));
                                    }

                                    // When the user has rated, the input gives way to the
                                    // thank-you texts and locked stars showing their rating.
                                    rated = jsonPoi.getBoolean("rated");
                                    userRating = Float.valueOf(jsonPoi.getString("user_rating"));
                                    if (rated) {
                                        textViewTitleReview.setText(getString(R.string.thanks_for_your_review));
                                        textViewSubtitleReview.setText(getString(R.string.thanks_for_sharing));
                                        ratingBarReview.setRating(userRating);
                                        ratingBarReview.setIsIndicator(true);
                                        editTextReview.setVisibility(View.GONE);
                                        buttonMakeReview.setVisibility(View.GONE);
                                        constraintLayoutUserReview.setVisibility(View.VISIBLE);
                                    }

                                    // Dates are compared as dd/MM/yyyy strings: a review dated
                                    // today reads "today at" plus the hour, one from yesterday
                                    // "yesterday at" plus the hour, any other its date, "at" and
                                    // the hour. A date that cannot be parsed throws
                                    // ParseException, which the outer catch takes, and the rest of
                                    // this reply is not handled.
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

                                    // Obtener la fecha actual
                                    Date fecha_actual = new Date();

                                    // Obtener la fecha de ayer
                                    Calendar calendar = Calendar.getInstance();
                                    // Yesterday is one calendar day before the current date.
                                    calendar.setTime(fecha_actual);
                                    calendar.add(Calendar.DATE, -1);
                                    Date fecha_ayer = calendar.getTime();

                                    // Obtenemos el rating del usuario logueado
                                    JSONArray userRating = jsonPoi.getJSONArray("my_rating");

                                    // The user's own review is added before all others, which
                                    // keeps it at index 0 for the edit button, setReviewPOI and
                                    // updateUserReview.
                                    for (int i = 0; i < userRating.length(); i++) {

                                        JSONObject objectUserRating = userRating.getJSONObject(i);

                                        String id = objectUserRating.getString("id");
                                        String idUser = objectUserRating.getString("id_user");
                                        String userName = URLDecoder.decode(objectUserRating.getString("username"), "UTF-8");
                                        String fotoUserReview = objectUserRating.getString("profile_pic");
                                        String rating = objectUserRating.getString("rating");
                                        String reseña = URLDecoder.decode(objectUserRating.getString("comment"), "UTF-8");

                                        String reviewDate = objectUserRating.getString("date");
                                        String reviewHour = objectUserRating.getString("hour");

                                        // Fecha formateada: hoy, ayer o la fecha completa
                                        String fechaFormateada;

                                        if (sdf.format(fecha_actual).equals(sdf.format(Objects.requireNonNull(sdf.parse(reviewDate)))))
                                            fechaFormateada = ctx.getString(R.string.today_at) + " " + reviewHour;
                                        else if (sdf.format(fecha_ayer).equals(sdf.format(Objects.requireNonNull(sdf.parse(reviewDate)))))
                                            fechaFormateada = ctx.getString(R.string.yesterday_at) + " " + reviewHour;
                                        else
                                            fechaFormateada = reviewDate + " " + ctx.getString(R.string.at) + " " + reviewHour;

                                        // ¿Es su primera review?
                                        boolean firstReview = objectUserRating.has("first_review");

                                        // firstReview is true when the key is present at all,
                                        // whatever its value.
                                        Review reviewUserAux = new Review(id, idUser, fotoUserReview, userName, Float.parseFloat(rating), fechaFormateada, reseña, firstReview);
                                        listReviews.add(reviewUserAux);
                                    }

                                    // Obtenemos los demás ratings de los demás usuarios
                                    JSONArray arrayRatings = jsonPoi.getJSONArray("ratings");
                                    for (int i = 0; i < arrayRatings.length(); i++) {
                                        JSONObject objectRatings = arrayRatings.getJSONObject(i);

                                        String id = objectRatings.getString("id");
                                        String id_user = objectRatings.getString("id_user");
                                        String userName = URLDecoder.decode(objectRatings.getString("username"), "utf-8");
                                        String fotoUserReview = objectRatings.getString("profile_pic");
                                        String rating = objectRatings.getString("rating");
                                        String reseña = URLDecoder.decode(objectRatings.getString("comment"), "UTF-8");

                                        String reviewDate = objectRatings.getString("date");
                                        String reviewHour = objectRatings.getString("hour");

                                        // Fecha formateada: hoy, ayer o la fecha completa
                                        String fechaFormateada;

                                        if (sdf.format(fecha_actual).equals(sdf.format(Objects.requireNonNull(sdf.parse(reviewDate)))))
                                            fechaFormateada = ctx.getString(R.string.today_at) + " " + reviewHour;
                                        else if (sdf.format(fecha_ayer).equals(sdf.format(Objects.requireNonNull(sdf.parse(reviewDate)))))
                                            fechaFormateada = ctx.getString(R.string.yesterday_at) + " " + reviewHour;
                                        else
                                            fechaFormateada = reviewDate + " " + ctx.getString(R.string.at) + " " + reviewHour;

                                        // ¿Es su primera review?
                                        boolean firstReview = objectRatings.has("first_review");

                                        Review reviewUserAux = new Review(id, id_user, fotoUserReview, userName, Float.parseFloat(rating), fechaFormateada, reseña, firstReview);
                                        listReviews.add(reviewUserAux);
                                    }

                                    // The adapter holds this same list, so later inserts and edits
                                    // are followed by setListReviews and a notify call.
                                    adapter = new ListReviewsAdapter(ctx, listReviews, null, Constants.REVIEW_TYPE_POI);
                                    recyclerViewReviews.setLayoutManager(new LinearLayoutManager(ctx));
                                    recyclerViewReviews.setAdapter(adapter);

                                    // Fab action buttons
                                    String poiName = jsonPoi.getString("name");
                                    // Server values replace the defaults. visited picks the badge
                                    // text, and both flags go back to the caller in onBackPressed.
                                    visited = jsonPoi.getBoolean("visited");
                                    saved = jsonPoi.getBoolean("saved");
                                    type = jsonPoi.getString("type");
                                    totalVisited = jsonPoi.getString("total_visited");
                                    // Coordinates arrive as strings and are parsed to Double.
                                    latitude = Double.parseDouble(jsonPoi.getString("latitude"));
                                    longitude = Double.parseDouble(jsonPoi.getString("longitude"));

                                    // The spinner selection and the pages created later follow the
                                    // server's chosen language.
                                    languageSelected = jsonPoi.getString("language_selected");
                                    // area stays "" when absent.
                                    if(jsonPoi.has("area"))
                                        area = jsonPoi.getString("area");

                                    // Telephone and web
                                    website = jsonPoi.getString("website");
                                    phone = jsonPoi.getString("phone");
                                    // Kept as a string: a JSON null read with getString gives
                                    // "null", which here means unknown.
                                    accessibility = jsonPoi.getString("accessibility");


                                    // If none of these details exist, we remove the entire layout
                                    if (website.isEmpty() && phone.isEmpty() && accessibility.equals("null")) {
                                        // The block hides when website and phone are empty and
                                        // accessibility is "null". Its divider also hides when the
                                        // gallery is already gone.
                                        linearLayoutMoreInfo.setVisibility(View.GONE);

                                        // Still we check if the next view is already removed to remove the divider
                                        if (linearLayoutImageGallery.getVisibility() == View.GONE)
                                            viewDividerMoreInfo.setVisibility(View.GONE);
                                    } else {
                                        // Each non-empty field is shown; each empty one is hidden.
                                        if (!website.isEmpty()) {
                                            textViewWebsite.setVisibility(View.VISIBLE);
                                            textViewWebsite.setText(website);
                                        } else
                                            textViewWebsite.setVisibility(View.GONE);

                                        if (!phone.isEmpty()) {
                                            textViewPhone.setVisibility(View.VISIBLE);
                                            textViewPhone.setText(phone);
                                        } else
                                            textViewPhone.setVisibility(View.GONE);

                                        Log.d("accessibility", accessibility);
                                        if (!accessibility.equals("null")) {
                                            textViewAccessibility.setVisibility(View.VISIBLE);
                                            // parseBoolean reads "true" in any letter case as
                                            // accessible. Any other string, such as "false" or
                                            // "1", shows the no-accessibility text.
                                            if (Boolean.parseBoolean(accessibility)) {
                                                textViewAccessibility.setText(R.string.accessibility);
                                            } else {
                                                textViewAccessibility.setText(R.string.no_accessibility);
                                            }
                                        } else
                                            textViewAccessibility.setVisibility(View.GONE);
                                    }

                                    // Metodo que nos genera el layout del numero de visitas o veces identificado
                                    if (visitedAnimation)
                                        animationVisitedPoi();
                                    else
                                        changeIdentifiedBy();

                                    // All chips are built into tagsArr first, protection chips
                                    // before plain ones, and added to the group at the end.
                                    if(jsonPoi.has("tags_protection") || jsonPoi.has("tags")) {

                                        // We will take the new chips we need to create as a list to add them manually to the ChipGroup at the end
                                        ArrayList<Chip> tagsArr = new ArrayList<>();

                                        if(jsonPoi.has("tags_protection")) {
                                            // Tag Protection
                                            JSONArray tagsProtection = jsonPoi.getJSONArray("tags_protection");
                                            for (int i = 0; i < tagsProtection.length(); i++) {
                                                // Create custom chip
                                                @SuppressLint("InflateParams")
                                                Chip chipTagProtection = (Chip) View.inflate(ctx, R.layout.custom_chip_poi_tag_protection, null);
                                                // Protection chips get a white background. Each
                                                // style of chip comes from its own layout.
                                                chipTagProtection.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white)));
                                                // Each array entry is cast to CharSequence, so
                                                // entries must be JSON strings.
                                                chipTagProtection.setText((CharSequence) tagsProtection.get(i));
                                                tagsArr.add(chipTagProtection);
                                            }
                                        }

                                        if(jsonPoi.has("tags")) {
                                            // Otras tags
                                            JSONArray tags = jsonPoi.getJSONArray("tags");

                                            for (int i = 0; i < tags.length(); i++) {
                                                // Create custom chip
                                                @SuppressLint("InflateParams")
                                                Chip tagPOI = (Chip) View.inflate(ctx, R.layout.custom_chip_poi_tag, null);
                                                tagPOI.setText((CharSequence) tags.get(i));
                                                tagsArr.add(tagPOI);
                                            }

                                            // Calculate the combination of Chips so it can take the entire ChipGroup spaces
                                            // A chip isn't allowed to take more than one place
                                            // We add every chip to the left and then check the remaining space to find the chip that fills it best
                                            // Sum the widths while it doesn't reach the width of the chip group
                                            int espaciadoPixels = (int) Tools.convertDpToPixel(10, ctx);

                                            // A group not laid out yet reports width 0. Then no
                                            // fill loop runs and the chips keep their original
                                            // order.
                                            int totalWidth = chipGroupTags.getWidth();

                                            Display display = getWindowManager().getDefaultDisplay();

                                            ArrayList<Chip> selectedChips = new ArrayList<>();
                                            ArrayList<Chip> remainingChips = new ArrayList<>(tagsArr);

                                            // Example with a width of 1000 px, spacing 30 and
                                            // chips A 400, B 300, C 500, D 200. A opens a row at
                                            // 430, the fill adds D (660) and then B (990), and no
                                            // fill runs for the one remaining chip C. C then opens
                                            // its own row, giving the order A, D, B, C.
                                            for (Chip chip : tagsArr) {
                                                String chipText = chip.getText().toString();
                                                // Verificar si el chip ya ha sido colocado
                                                if (selectedChips.contains(chip)) {
                                                    // Chips already placed by an earlier fill are
                                                    // skipped.
                                                    continue; // Si ya se ha seleccionado, pasar al siguiente
                                                }
                                                // Medir el ancho del chip
                                                chip.measure(display.getWidth(), display.getHeight());
                                                int anchoChip = chip.getMeasuredWidth();

                                                // Sumar el ancho del chip con el espaciado
                                                int anchoTeorico = anchoChip + espaciadoPixels;

                                                // Agregar el chip a la lista seleccionada y eliminarlo de la lista de chips restantes
                                                selectedChips.add(chip);
                                                // This chip opens a row and leaves the pool of chips
                                                // still to place.
                                                remainingChips.remove(chip);

                                                // Rellenar la fila con los chips restantes que mejor ajusten al espacio libre
                                                for (int j = 0; anchoTeorico < totalWidth && j < remainingChips.size(); j++) {
                                                    // Space still free in the current row.
                                                    int espacioRestante = totalWidth - anchoTeorico;
                                                    int chipMasCercanoIndex = -1;

                                                    // The scan subtracts every chip that fits from the
                                                    // space and keeps the index of the last one, and
                                                    // only that chip joins the row. With 570 px left, B
                                                    // 300 fits (270 left), C 500 does not and D 200
                                                    // fits, so D is picked.
                                                    for (int k = 0; k < remainingChips.size(); k++) {
                                                        Chip otroChip = remainingChips.get(k);

                                                        // Medir el ancho del otro chip
                                                        otroChip.measure(display.getWidth(), display.getHeight());
                                                        int anchoOtroChip = otroChip.getMeasuredWidth();

                                                        // Calcular la diferencia entre el espacio restante y el ancho del otro chip
                                                        if(espacioRestante - anchoOtroChip >= 0 && espacioRestante - anchoOtroChip < espacioRestante) {
                                                            espacioRestante -= anchoOtroChip;
                                                            chipMasCercanoIndex = k;
                                                        }
                                                    }

                                                    // Si se encontró un chip que cabe, agregarlo a la fila y eliminarlo de la lista de chips restantes
                                                    if (chipMasCercanoIndex != -1) {
                                                        Chip chipMasCercano = remainingChips.get(chipMasCercanoIndex);

                                                        chipMasCercano.measure(display.getWidth(), display.getHeight());
                                                        selectedChips.add(chipMasCercano);
                                                        // The row grows by the chosen chip plus spacing. j
                                                        // is set to 0, and the loop's increment makes it 1
                                                        // before the next test.
                                                        anchoTeorico += chipMasCercano.getMeasuredWidth() + espaciadoPixels;
                                                        remainingChips.remove(chipMasCercano);
                                                        j = 0; // Reiniciar el índice j para buscar el siguiente chip más cercano
                                                    }
                                                }
                                            }

                                            // Agregar los chips seleccionados al ChipGroup
                                            for (Chip chip : selectedChips) {
                                                // Chips go into the group in the computed order; the
                                                // ChipGroup still wraps them into lines itself.
                                                chipGroupTags.addView(chip);
                                            }
                                        } else {
                                            // Only protection tags: they are added in server order
                                            for (Chip chip : tagsArr) {
                                                chipGroupTags.addView(chip);
                                            }
                                        }



                                    } else {
                                        // All was set visible, now it's gone because we don't need it
                                        viewDividerChipGroup.setVisibility(View.GONE);
                                        // With neither tag kind present, the group and its divider
                                        // hide.
                                        chipGroupTags.setVisibility(View.GONE);
                                    }

                                    // Languages
                                    JSONArray languages = jsonPoi.getJSONArray("languages");

                                    // Each language becomes a PoiLanguage. Those marked
                                    // translation also carry their name, wiki url and sections, so
                                    // choosing them needs no request.
                                    for (int i = 0; i < languages.length(); i++) {
                                        JSONObject language = languages.getJSONObject(i);

                                        // Get JSON data
                                        Boolean isWikiLanguage = language.getBoolean("wikipedia");
                                        String wiki_name_lang = language.getString("name_wikipedia");
                                        String lang = language.getString("language");

                                        String id_lang = language.getString("id");

                                        String native_lang = language.getString("native_language");

                                        boolean translation = language.getBoolean("translation");

                                        PoiLanguage poiLanguage = new PoiLanguage(isWikiLanguage, wiki_name_lang, lang, id_lang, native_lang, translation);

                                        // Manejo de los Tabs
                                        if(translation) {

                                            poiLanguage.setName(language.getString("name"));
                                            poiLanguage.setUrlWiki(language.getString("url_wiki"));

                                            JSONObject sectionJson = language.getJSONObject("sections");

                                            // Iterator of sections
                                            ArrayList<PoiSection> languagePoiSections = new ArrayList<>();
                                            Iterator<String> iterator = sectionJson.keys();
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                String description = ((JSONObject) sectionJson.get(key)).getString("description");
                                                String url = ((JSONObject) sectionJson.get(key)).getString("url_section");
                                                String audio = "";
                                                if(((JSONObject) sectionJson.get(key)).has("audio_section"))
                                                    audio = ((JSONObject) sectionJson.get(key)).getString("audio_section");

                                                PoiSection poiSection = new PoiSection(key, description, url, audio);

                                                languagePoiSections.add(poiSection);
                                            }

                                            poiLanguage.setDescription(languagePoiSections);
                                        }

                                        // A translated language equal to the server's choice goes
                                        // to the front and sets isTranslate. The others keep
                                        // server order.
                                        if (languageSelected.equals(lang) && translation) {
                                            isTranslate = true;
                                            languagesPOIS.add(0, poiLanguage);
                                        } else {
                                            languagesPOIS.add(poiLanguage);
                                        }
                                    }

                                    // Save all languages
                                    allLanguagesPOIS = languagesPOIS;

                                    // Check promotion
                                    promoted = jsonPoi.getBoolean("promoted");
                                    // The button and warning show only when the promotion object
                                    // has entries and the code has not been received.
                                    if(promoted) {
                                        JSONObject promotion = jsonPoi.getJSONObject("promotion");

                                        String route_promoted_id = promotion.getString("route_promoted_id");
                                        codeReceived = promotion.getBoolean("code_received");

                                        if(promotion.length() > 0 && !codeReceived) {
                                            buttonPromotion.setVisibility(View.VISIBLE);
                                            layoutWarningPromotion.setVisibility(View.VISIBLE);

                                            // The click opens the promoted route, as another
                                            // user's route, using the id captured here.
                                            buttonPromotion.setOnClickListener(v -> {
                                                Intent i = new Intent(getApplicationContext(), RouteActivity.class);
                                                i.putExtra("idRoute", route_promoted_id);
                                                i.putExtra("myRoute", false);
                                                startActivity(i);

                                                // Logs
                                                Tools.logFirebaseEvent(ctx, new String[] {"to"}, new String[]{"route promoted"}, "open", route_promoted_id, Constants.ANALYTICS_TYPE_ROUTE);
                                            });
                                        }
                                    }

                                    // Cargar contenido del layout
                                    initLoadLayoutContent();

                                    // Carga el viewpager
                                    loadTabs();

                                    // Carga los oyentes de los botones Fab
                                    listenersButtons();

                                    // Carga la imagen y el nombre del POI
                                    initOpenAnimation(poiName);

                                    // Select language
                                    if (languagesPOIS.size() == 0) {
                                        // With no languages the spinner hides and the loading
                                        // overlay goes at once.
                                        dropDown.setVisibility(View.GONE);
                                        // No Wikipedia description
                                        hideProgressBarDescription();
                                    } else {
                                        // Must run after the languages list and languageSelected
                                        // are set, since it selects the entry matching that code.
                                        selectLanguage();
                                    }

                                    // Needs imagesPoiArr filled above; with no images it sets no
                                    // listeners.
                                    listenersImages();

                                    // Animación de la cabecera
                                    animationHeader();

                                    // Items relacionados
                                    getPoiRelatedItems();

                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException | UnsupportedEncodingException | ParseException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            // Access the RequestQueue through your singleton class.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Report POI details
    private void reportPoi(Integer reason, String description) {
        // reason is the dialog index 0 to 3 and comment the free text, which is sent even when
        // empty.
        try {
            JSONObject body = new JSONObject();
            body.put("idPoi", idPoi);
            body.put("reason", reason);
            body.put("comment", description);

            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.poiguide.example/v19/places/reportPoi.php",
                    body,
                    response -> {
                        try {
                            JSONObject responseJson = new JSONObject(new String(response.data));
                            int rc = responseJson.getInt("rc");

                            switch (rc) {
                                // Success only shows a toast, through the application context; the
                                // dialog has already closed.
                                case 100:
                                    String notificationText = getString(R.string.reported_correctly);
                                    Toast.makeText(getApplicationContext(), notificationText, Toast.LENGTH_SHORT).show();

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

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Icon and label follow saved.
     */
    private void showSaved() {
        if (saved) {
            buttonSave.setImageDrawable(getDrawable(R.drawable.ic_ficha_button_save_selected));
            textViewSave.setText(getString(R.string.saved_poi));
        } else {
            buttonSave.setImageDrawable(getDrawable(R.drawable.ic_ficha_button_save));
            textViewSave.setText(getString(R.string.save_poi));
        }
    }

    // Save POI details
    private void setSaved() {
        try {
            JSONObject params = new JSONObject();
            params.put("idPoi", idPoi);
            // saved already holds the new value set by the click.
            params.put("saved", saved);

            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.poiguide.example/v19/places/setPoiSaved.php",
                    params,
                    response -> {
                        try {
                            JSONObject responseJson = new JSONObject(new String(response.data));
                            int rc = responseJson.getInt("rc");

                            switch (rc) {
                                case 100:

                                    // Success confirms only a save; a removal succeeds without a
                                    // toast.
                                    if (saved)
                                        Toast.makeText(ctx, ctx.getResources().getString(R.string.alert_poi_saved), Toast.LENGTH_SHORT).show();

                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        // The request failed, so the flag and the button go back to the previous state
                        saved = !saved;
                        // The reverted flag is painted back onto the button.
                        showSaved();
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    });

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Update the review of the user after editing it
    public void updateUserReview(String review, int rating, String newRating) {
        // Entry 0 is the user's review. Its date becomes the "now" string.
        listReviews.get(0).setTextReview(review);
        listReviews.get(0).setRatingUsuarioReview(rating);
        listReviews.get(0).setFechaReview(getString(R.string.now));

        textViewAvgRating.setText(newRating);
        // newRating must parse as a float, otherwise parseFloat throws.
        ratingBarAvgRating.setRating(Float.parseFloat(newRating));
        ratingBarReview.setRating(rating);

        // Only row 0 is redrawn.
        adapter.setListReviews(listReviews);
        adapter.notifyItemChanged(0);
    }

    // ******************************************* ANIMATION ********************************************

    // Initialize load of POI information
    private void initOpenAnimation(String namePoi) {
        // Cargamos la imagen del edificio
        Glide.with(getApplicationContext())
                .load(imagePoi)
                .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                .dontAnimate()
                .dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.default_image)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // A failed header load records the default image url in imagePoi. Glide
                        // still shows the error drawable.
                        imagePoi = "https://api.poiguide.example/admin/img/places/default_image.jpg";
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageViewImage);

        // Hides the header shimmer once the real image is requested.
        container.setVisibility(View.GONE);

        //Si me han pasado el namePoi por el getIntent se queda como está
        // Si no, se usa el nombre traído de la BBDD
        if (this.namePoi.isEmpty()) {
            // The parameter shadows the field. When the intent gave no name, the server's name is
            // stored and shown; a name passed by the caller stays.
            this.namePoi = namePoi;
            textViewName.setText(namePoi);
            textViewName.setVisibility(View.VISIBLE);
        }

        // Uses the field, so the toolbar shows whichever name was kept.
        textViewTitleToolbar.setText(this.namePoi);
    }

    // Hide progress bar
    public void hideProgressBarDescription() {
        progressBar.setVisibility(View.GONE);
    }

    // Animación de colapsado del header
    private void animationHeader() {

        // The toolbar fades in over heightAnimation px of scrolling: with heightAnimation 300, a
        // scroll of 150 gives alpha 0.5. It switches style once on leaving the top, and scrolling
        // back to 0 restores the transparent style. isShow, local to this listener, records the
        // current style so each switch happens once.
        nestedScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            /**
             * Called when the scroll position of a view changes.
             *
             * @param v          The view whose scroll position has changed.
             * @param scrollX    Current horizontal scroll origin.
             * @param scrollY    Current vertical scroll origin.
             * @param oldScrollX Previous horizontal scroll origin.
             * @param oldScrollY Previous vertical scroll origin.
             */

            // Variable for the actionbar title
            boolean isShow = true;

            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // Nothing happens until the menu exists.
                if (optionsMenu != null) {
                    if (scrollY > 0) {
                        // Fill in until 100% if not already
                        if (scrollY <= heightAnimation) {
                            // Alpha grows in proportion to the scroll until it reaches 1.
                            toolbar.setAlpha((float) scrollY / heightAnimation);
                        } else {
                            toolbar.setAlpha(1f);
                        }

                        //Show title toolbar (if not shown already)
                        if(isShow){

                            // White background of the toolbar
                            toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));

                            // Elevation of the toolbar
                            toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));

                            // Dark icons
                            toolbar.setNavigationIcon(R.drawable.ic_back);
                            // Item 0's icon switches to its dark version for the white toolbar.
                            optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(ctx, R.drawable.ic_points_black));

                            // Hide dropdown and show title
                            dropDown.setVisibility(View.GONE);
                            // The spinner hides while the title shows.
                            textViewTitleToolbar.setVisibility(View.VISIBLE);
                            isShow = false;
                        }

                    }
                    else if(!isShow){

                        // Back at the top the toolbar is fully opaque again but coloured
                        // transparent, so only the header image shows behind it.
                        toolbar.setAlpha(1);

                        // Transparent background of the toolbar
                        toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent));

                        // No elevation
                        toolbar.setElevation(0);

                        toolbar.setNavigationIcon(R.drawable.ic_back_white);
                        optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(ctx, R.drawable.ic_points_white));

                        // The spinner comes back only when there are languages.
                        if (languagesPOIS.size() > 0)
                            dropDown.setVisibility(View.VISIBLE);

                        textViewTitleToolbar.setVisibility(View.INVISIBLE);

                        isShow = true;
                    }

                    //Check analytics sections
                    checkSectionsShown();

                    // Check analytics reviews list
                    setVisiblePoiReviewsAnalytics();

                    // Check analytics related items list
                    setVisiblePoiRelatedItemsAnalytics();
                }
            }
        });

        dropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Skip the initial selection call
                ++check;
                // The spinner reports its initial selection through this listener, and counting
                // calls skips that first one.
                if (check > 1) {

                    // Load all languages
                    if (languagesPOIS.get(i) == null) {
                        // Picking the null "more" entry swaps in the full list, restores the
                        // previous selection and reopens the spinner. The restored selection fires
                        // this listener again; checkMoreDropMenu, set to false, makes that call
                        // skip the reload and then resets the flag.
                        languagesPOIS = allLanguagesPOIS;

                        // Set adapter
                        dropDownAdapterSpinner.setLanguagesPois(languagesPOIS);
                        // Refresh adapter
                        dropDownAdapterSpinner.notifyDataSetChanged();
                        // Manually open the dropdown menu to see all languages

                        dropDown.setSelection(lastPositionSpinner); // Change option to the last selected again
                        // performClick opens the dropdown list so the user sees all languages.
                        dropDown.performClick();

                        checkMoreDropMenu = false;
                    } else {
                        if (checkMoreDropMenu) {
                            // A translated language already carries its name and sections, so it
                            // shows at once. Any other language fetches its sections with
                            // getDescriptionByLanguage.
                            if (languagesPOIS.get(i).getTranslation()) {
                                namePoi = languagesPOIS.get(i).getName();
                                textViewTitleToolbar.setText(languagesPOIS.get(i).getName());
                                textViewName.setText(languagesPOIS.get(i).getName());
                                // poiSections now points at the language's own section list.
                                poiSections = languagesPOIS.get(i).getDescription();
                                languageSelected = languagesPOIS.get(i).getLanguagesISO();
                                resetTabsInformation();

                                hideProgressBarDescription();
                            } else {
                                getDescriptionByLanguage(languagesPOIS.get(i).getWikipedia(), languagesPOIS.get(i).getIdLanguageDB(), languagesPOIS.get(i).getLanguagesISO(), languagesPOIS.get(i).getNameWikipedia());
                            }

                            // Logs
                            Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"language poi"}, "select_action", null, null, languagesPOIS.get(i).getNativeLanguage());
                        }

                        checkMoreDropMenu = true;
                    }

                    // Remembered so a later "more" pick can restore it.
                    lastPositionSpinner = i;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    // Initialize all listeners of the images
    private void listenersImages() {
        // Sólo metemos el setOnClickListener si hay imagenes
        if (!imagesPoiArr.isEmpty()) {
            // One listener serves the header image and the three gallery slots. Each view's tag, a
            // string from "0" to "3", is both the position passed to the gallery and part of the
            // shared transition name.
            View.OnClickListener listener = v -> {
                // Control of clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent i = new Intent(ctx, ImageExpandedGalleryActivity.class);
                i.putExtra("title", textViewName.getText().toString());
                i.putExtra("images", imagesPoiArr);
                // The tag must be a String, or the cast throws.
                String positionToShow = (String) v.getTag();
                i.putExtra("position", positionToShow);
                i.putExtra("idPoi", idPoi);
                // The clicked view and its tag-based transition name drive the shared element
                // animation into the gallery.
                startActivity(i, ActivityOptions.makeSceneTransitionAnimation(this, v, "imageExpanded" + v.getTag()).toBundle());

                // Logs
                switch ((String) v.getTag()) {
                    case "0":
                        Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"photo poi"}, "select_action");
                        break;
                    case "1":
                        Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"first photo gallery poi"}, "select_action");
                        break;
                    case "2":
                        Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"second photo gallery poi"}, "select_action");
                        break;
                    case "3":
                        Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"third photo gallery poi"}, "select_action");
                        break;
                }
            };

            // Set only when images exist, so with no images these views ignore clicks.
            imageViewImage.setOnClickListener(listener);
            constraintLayoutGallery1.setOnClickListener(listener);
            constraintLayoutGallery2.setOnClickListener(listener);
            constraintLayoutGallery3.setOnClickListener(listener);
        }
    }

    // Update exploration information
    private void changeIdentifiedBy() {
        // Puts the badge back into its normal form: eye shown, regular font, alpha and scale 1,
        // and the text placed right of the eye with margins of 6, 5, 10 and 5 dp.
        imageViewEye.setVisibility(View.VISIBLE);
        textViewTotalIdentified.setTypeface(ResourcesCompat.getFont(ctx, R.font.firasans_regular));
        // Alpha must go back to 1 because hideAnimator faded the text to 0 before calling this.
        textViewTotalIdentified.setAlpha(1.f);
        textViewTotalIdentified.setScaleX(1);
        textViewTotalIdentified.setScaleY(1);

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins((int) Tools.convertDpToPixel(6, ctx), (int) Tools.convertDpToPixel(5, ctx), (int) Tools.convertDpToPixel(10, ctx), (int) Tools.convertDpToPixel(5, ctx));
        textViewTotalIdentified.setLayoutParams(layoutParams);

        ConstraintSet set = new ConstraintSet();
        set.clone(linearLayoutNumVisited);
        set.connect(R.id.textViewTotalIdentified, ConstraintSet.START, R.id.imageViewEye, ConstraintSet.END);
        set.connect(R.id.textViewTotalIdentified, ConstraintSet.END, R.id.linearLayoutNumVisited, ConstraintSet.END);
        set.connect(R.id.textViewTotalIdentified, ConstraintSet.TOP, R.id.linearLayoutNumVisited, ConstraintSet.TOP);
        set.connect(R.id.textViewTotalIdentified, ConstraintSet.BOTTOM, R.id.linearLayoutNumVisited, ConstraintSet.BOTTOM);
        set.applyTo(linearLayoutNumVisited);

        textViewTotalIdentified.setTextColor(ContextCompat.getColor(ctx, R.color.white));

        // A count of "0" wins over visited. Otherwise the user's own visit gets the filled badge
        // and a white eye, and a visit by others shows the count, for example "12", in the others
        // text.
        if (totalVisited.equals("0")) {
            // No lo han visitado
            textViewTotalIdentified.setText(getString(R.string.identified_empty));
            linearLayoutNumVisited.setBackground(ContextCompat.getDrawable(ctx, R.drawable.poi_details_identified_empty));
        } else if (visited) {
            // Visitado por usuario
            textViewTotalIdentified.setText(getString(R.string.identified_by_user));
            imageViewEye.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.white)));
            linearLayoutNumVisited.setBackground(ContextCompat.getDrawable(ctx, R.drawable.poi_details_identified_filled));
        } else {
            // Visitado por otros
            textViewTotalIdentified.setText(getString(R.string.identified_by_others, totalVisited));
        }

        // Shows the badge if nothing has made it visible yet.
        if(linearLayoutNumVisited.getVisibility() != View.VISIBLE)
            linearLayoutNumVisited.setVisibility(View.VISIBLE);
    }

    // Animation identify
    private void initLayoutAnimationIdentify() {
        // Celebration form: title text in the primary colour with the medium font, eye hidden,
        // text centred with 75 dp side margins and confetti stretched over the badge.
        textViewTotalIdentified.setText(getString(R.string.poi_identified_title));
        textViewTotalIdentified.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
        textViewTotalIdentified.setTypeface(ResourcesCompat.getFont(ctx, R.font.firasans_medium));

        linearLayoutNumVisited.setBackground(ContextCompat.getDrawable(ctx, R.drawable.rounded_background_5dp));
        imageViewEye.setVisibility(View.GONE);

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins((int) Tools.convertDpToPixel(75, ctx), (int) Tools.convertDpToPixel(5, ctx), (int) Tools.convertDpToPixel(75, ctx), (int) Tools.convertDpToPixel(5, ctx));
        textViewTotalIdentified.setLayoutParams(layoutParams);

        ConstraintSet set = new ConstraintSet();
        set.clone(linearLayoutNumVisited);
        set.connect(R.id.textViewTotalIdentified, ConstraintSet.START, R.id.linearLayoutNumVisited, ConstraintSet.START);
        set.connect(R.id.textViewTotalIdentified, ConstraintSet.END, R.id.linearLayoutNumVisited, ConstraintSet.END);
        set.connect(R.id.textViewTotalIdentified, ConstraintSet.TOP, R.id.linearLayoutNumVisited, ConstraintSet.TOP);
        set.connect(R.id.textViewTotalIdentified, ConstraintSet.BOTTOM, R.id.linearLayoutNumVisited, ConstraintSet.BOTTOM);
        // The confetti view gets the same four edges as the badge, so it plays over it.
        set.connect(R.id.confettiLottie, ConstraintSet.START, R.id.linearLayoutNumVisited, ConstraintSet.START);
        set.connect(R.id.confettiLottie, ConstraintSet.END, R.id.linearLayoutNumVisited, ConstraintSet.END);
        set.connect(R.id.confettiLottie, ConstraintSet.TOP, R.id.linearLayoutNumVisited, ConstraintSet.TOP);
        set.connect(R.id.confettiLottie, ConstraintSet.BOTTOM, R.id.linearLayoutNumVisited, ConstraintSet.BOTTOM);
        set.applyTo(linearLayoutNumVisited);
    }

    /**
     * Bound in onCreate. animationVisitedPoi plays it and then hides it.
     */
    private LottieAnimationView confettiLottie;

    // Animation of the exploration information
    private void animationVisitedPoi() {
        // Opacity
        ValueAnimator alphaAnimator = new ValueAnimator();
        // Timeline: from 0 to 250 ms the badge fades in while the text scales from 0.5 to 1.1.
        // From 250 to 450 ms the text scales back to 1.0. After a 2000 ms delay it fades out over
        // 200 ms, so at about 2650 ms the confetti stops and changeIdentifiedBy shows the normal
        // badge.
        alphaAnimator.setObjectValues(0f, 1f);
        alphaAnimator.setDuration(250);
        alphaAnimator.addUpdateListener(animation -> linearLayoutNumVisited.setAlpha((Float) animation.getAnimatedValue()));
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                linearLayoutNumVisited.setVisibility(View.VISIBLE);
                // The badge becomes visible and the confetti starts as the fade begins.
                confettiLottie.playAnimation();
            }
        });

        // Scale up
        ValueAnimator scaleAnimator = new ValueAnimator();
        scaleAnimator.setObjectValues(.5f, 1.1f);
        scaleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnimator.setDuration(250);
        scaleAnimator.addUpdateListener(animation -> {
            textViewTotalIdentified.setScaleX((float) animation.getAnimatedValue());
            textViewTotalIdentified.setScaleY((float) animation.getAnimatedValue());
        });
        scaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                textViewTotalIdentified.setVisibility(View.VISIBLE);
            }
        });

        // Scale down
        ValueAnimator scaleBackToNormalAnimator = new ValueAnimator();
        scaleBackToNormalAnimator.setObjectValues(1.1f, 1f);
        scaleBackToNormalAnimator.setInterpolator(new DecelerateInterpolator());
        scaleBackToNormalAnimator.setDuration(200);
        scaleBackToNormalAnimator.addUpdateListener(animation -> {
            textViewTotalIdentified.setScaleX((float) animation.getAnimatedValue());
            textViewTotalIdentified.setScaleY((float) animation.getAnimatedValue());
        });

        // Hide
        ValueAnimator hideAnimator = new ValueAnimator();
        hideAnimator.setObjectValues(1f, 0f);
        // The delay counts from the end of the visible set, which lasts 450 ms.
        hideAnimator.setStartDelay(2000);
        hideAnimator.setDuration(200);
        hideAnimator.addUpdateListener(animation -> textViewTotalIdentified.setAlpha((Float) animation.getAnimatedValue()));
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                confettiLottie.cancelAnimation();
                confettiLottie.setVisibility(View.GONE);

                // Restores the normal badge only after the fade has finished.
                changeIdentifiedBy();
            }
        });

        // Play animations
        AnimatorSet animatorSetZoom = new AnimatorSet();
        animatorSetZoom.playSequentially(scaleAnimator, scaleBackToNormalAnimator);
        AnimatorSet animatorSetVisible = new AnimatorSet();

        // The fade (250 ms) and the two-step zoom (450 ms) run together, so this set ends at 450
        // ms.
        animatorSetVisible.playTogether(alphaAnimator, animatorSetZoom);
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(animatorSetVisible, hideAnimator);

        set.start();
    }

    // Check shown views for analytics, reviews
    public void setVisiblePoiReviewsAnalytics() {
        // Positions come from the recycler's own viewport. getLocalVisibleRect then tests whether
        // each row is really on screen inside the scroll view.
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerViewReviews.getLayoutManager());
        int firstPosition = 0;
        int lastPosition = 0;

        if(layoutManager != null) {
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        }

        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and then
        // nothing is checked.
        if (firstPosition > -1) {
            for (int index = firstPosition; index <= lastPosition; index++) {
                // Check if is not loading item
                if(recyclerViewReviews.findViewHolderForAdapterPosition(index) instanceof ListReviewsAdapter.ViewHolderItemLoad)
                    continue;

                Rect rect = new Rect();

                // For analytics tracking, log each review the first time it is visible
                if(listReviews.size() > 0 && listReviews.get(index) != null && !listReviews.get(index).isVisible()) {
                    // The model's visible flag makes each review log only once.
                    if (Objects.requireNonNull(recyclerViewReviews.findViewHolderForAdapterPosition(index)).itemView.getLocalVisibleRect(rect)) {
                        listReviews.get(index).setVisible(true);
                        // Logs
                        Tools.logFirebaseEvent(ctx, new String[] {"impression_type"}, new String[] {"impression review poi"}, "impressions", listReviews.get(index).getIdReview(), Constants.ANALYTICS_TYPE_REVIEW);
                    }
                }
            }
        }
    }

    // Check shown views for analytics, related items
    public void setVisiblePoiRelatedItemsAnalytics() {
        // Same rule as setVisiblePoiReviewsAnalytics, applied to the related items row.
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerViewRelatedItems.getLayoutManager());
        int firstPosition = 0;
        int lastPosition = 0;

        if(layoutManager != null) {
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        }

        if (firstPosition > -1) {
            for (int index = firstPosition; index <= lastPosition; index++) {
                // Same rule as for reviews. Loading items and items without a bound holder are skipped.
                if(recyclerViewRelatedItems.findViewHolderForAdapterPosition(index) instanceof CustomAdapterRecyclerHorizontal.ViewHolderItemLoad)
                    continue;

                Rect rect = new Rect();

                // For analytics tracking, log each related item the first time it is visible
                if(listRelatedItems.size() > 0 && listRelatedItems.get(index) != null && !listRelatedItems.get(index).isVisible() && recyclerViewRelatedItems.findViewHolderForAdapterPosition(index) != null) {
                    if (Objects.requireNonNull(recyclerViewRelatedItems.findViewHolderForAdapterPosition(index)).itemView.getLocalVisibleRect(rect)) {
                        listRelatedItems.get(index).setVisible(true);

                        // Logs
                        Tools.logFirebaseEvent(ctx, new String[] {"impression_type"}, new String[] {"impression related poi"}, "impressions", listRelatedItems.get(index).getId(), Constants.ANALYTICS_TYPE_POI);
                    }
                }
            }
        }
    }

    // ********************************************* MENU ************************************************

    // Acciones del Toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_poi_details, menu);
        // Stored so the scroll listener can change the icon of item 0.
        optionsMenu= menu;
        return true;
    }

    // OnClick del Toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logs
        if (item.getItemId() != android.R.id.home)
            Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[]{"drop menu poi"}, "select_action");

        // Every item except home logs a menu event before this switch.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home behaves like back and returns the same result extras.
                onBackPressed();
                break;

            case R.id.reportPoi:

                if (getSharedPreferences("UserInfo", MODE_PRIVATE).getInt("idUser", 0) == 0) {
                    Intent i = new Intent(ctx, InitialActivity.class);
                    i.putExtra("title", getString(R.string.initial_title_report_poi_click));
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"guest report poi"}, "select_action");
                } else {
                    // The index of each reason is what reportPoi sends. Index 3 is the only one
                    // that requires the free text.
                    final String[] reportReasons = {getString(R.string.inappropriate_image), getString(R.string.wrong_description), getString(R.string.wrong_map_ubication), getString(R.string.others)};
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(getString(R.string.report_poi_for));

                    // Create (order 1)
                    LinearLayout layout = new LinearLayout(PoiDetailsActivity.this);
                    EditText text = new EditText(PoiDetailsActivity.this);
                    text.setSingleLine(true);
                    text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    layout.addView(text);
                    // Horizontal padding of the layout
                    int paddingPixels = (int) Tools.convertDpToPixel(24f, ctx);
                    layout.setPadding(paddingPixels, 0, paddingPixels, 0);
                    // Initial state hidden view
                    if (selectedReportReason != 3)
                        layout.setVisibility(View.GONE);

                    alertDialog.setView(layout); // Add (order 2)

                    // The last chosen reason is preselected, since selectedReportReason keeps its
                    // value between dialogs. Picking index 3 shows the text field; any other hides
                    // it.
                    alertDialog.setSingleChoiceItems(reportReasons, selectedReportReason, (dialog, which) -> {
                        selectedReportReason = which;

                        // Layout with others text visible
                        if (which == 3) {
                            layout.setVisibility(View.VISIBLE);
                        } else {
                            layout.setVisibility(View.GONE);
                        }
                    });

                    // Botón OK
                    alertDialog.setPositiveButton(getString(R.string.ok), null);

                    // Botón cancelar
                    alertDialog.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());

                    // Crea el layout con el AlertDialog
                    final AlertDialog dialog = alertDialog.create(); // Show (order 3)
                    // The dialog must be shown before getButton returns its positive button.
                    dialog.show();
                    // Replacing the positive button's click listener after show() stops the dialog
                    // from closing itself. An empty "others" text leaves it open with a toast, and
                    // a valid report is sent and the dialog dismissed here.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                        // Comprobación de entrada de datos del "others"
                        if (selectedReportReason == 3 && text.getText().toString().isEmpty()) {
                            Toast.makeText(ctx, ctx.getString(R.string.other_text_required), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Enviar el reporte
                        reportPoi(selectedReportReason, text.getText().toString());

                        // Cerrar el diálogo
                        dialog.dismiss();
                    });

                    // Logs
                    Tools.logFirebaseEvent(ctx, new String[] {"type"}, new String[] {"report poi"}, "select_action");
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // ************************************************* LIFECYCLE FUNCTIONS **************************************************

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // The result carries id, visited, saved and promoted. promoted turns false once the
        // promotion code was received, so promoted true with codeReceived true sends false.
        if (visited != null && saved != null) {
            i.putExtra("idPoi", idPoi);
            i.putExtra("visited", visited);
            i.putExtra("saved", saved);

            // Codigo de promoción leído
            if(promoted && codeReceived)
                i.putExtra("promoted", false);
            else
                i.putExtra("promoted", promoted);

            setResult(Activity.RESULT_OK, i);
            super.onBackPressed();
        } else //El edificio no se ha cargado del todo
            setResult(RESULT_CANCELED, i);
    }

    // Stop audio
    @Override
    protected void onPause() {
        // Playback is paused while the panel stays. onStop does the same, and onDestroy also
        // releases the player.
        stopAudio(false);
        super.onPause();
    }

    // Stop audio
    @Override
    protected void onStop() {
        // stopAudio pauses only while the player is playing, so calling it again after onPause
        // does nothing more.
        stopAudio(false);

        super.onStop();
    }

    // Stop audio
    @Override
    protected void onDestroy() {
        // The updater is removed before release, because it reads the player and a released player
        // cannot be used.
        stopAudio(false);
        handlerAudio.removeCallbacks(updateSeekTime);
        mediaPlayerAudio.release();

        super.onDestroy();
    }

    // ************************************************ ADAPTERS **************************************************

    // ViewPager2 Adapter
    class CustomViewPagerAdapter extends FragmentStateAdapter {
        /**
         * The page count is fixed when the adapter is built. The section list is kept by
         * reference.
         */
        private final int tabCount;
        private final ArrayList<PoiSection> poiSections;

        public CustomViewPagerAdapter(FragmentActivity fragment, int tabCount, ArrayList<PoiSection> poiSections) {
            super(fragment);
            this.tabCount = tabCount;
            this.poiSections = poiSections;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Creamos un nuevo fragmento con los datos de la descripción y lo devolvemos.
            PoiDetailsTabInfoFragment fragment = new PoiDetailsTabInfoFragment(poiSections.get(position), idPoi, languageSelected, isTranslate, position);
            // Each created fragment is stored in tabs at its page position. The audio and height
            // methods read that list by pager position.
            while (tabs.size() <= position)
                tabs.add(null);
            // A page built again at the same position replaces the earlier fragment in tabs.
            tabs.set(position, fragment);
            return fragment;
        }

        @Override
        public int getItemCount() {
            return tabCount;
        }
    }

    // Adapter for recyclerViewRelatedItems
    class CustomAdapterRecyclerHorizontal extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * This adapter's own debounce time, separate from the activity's; only delayClick is
         * shared.
         */
        private long mLastClickTime = 0;

        // Item type
        @Override
        public int getItemViewType(int position) {
            // Type 3 items, the placeholders added in onCreate, use view type 0 and the loading
            // layout. All others use type 1.
            if (listRelatedItems.get(position).getType() == 3) {
                // Loading item
                return 0;
            }

            return 1; // Standard item
        }

        // Crea un nuevo holder para un item
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Inflamos el layout correspondiente
            View view;
            RecyclerView.ViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (viewType == 0) {
                view = inflater.inflate(R.layout.item_poi_related_load, parent, false);
                holder = new ViewHolderItemLoad(view);
            } else {
                // Standard item
                view = inflater.inflate(R.layout.item_poi_related, parent, false);
                holder = new ViewHolderItem(view);
            }
            return holder;
        }

        // Remplazar el contenido de la vista
        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Loading holders bind nothing. A rating of exactly "0.0" hides the stars of an item.
            if (holder instanceof ViewHolderItem) {
                // Textviews
                ((ViewHolderItem) holder).textViewNameItem.setText(listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getName());
                ((ViewHolderItem) holder).textViewLocationItem.setText(listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getLocation());

                // ImageView
                Glide.with(ctx)
                        .load(listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getImage())
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                        )
                        .error(R.drawable.default_image)
                        .into(((ViewHolderItem) holder).imageViewItem);


                // Type 2 items are places and get the locked map icon of their category, with none
                // for an unknown one. Every other type gets the route icon.
                if(listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getType() == 2) {
                    switch (listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getCategory()) {
                        case "administrative": // Administrativo
                            ((ViewHolderItem) holder).imageViewTypeItem.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_administrative_locked));
                            break;
                        case "attraction": // Atracción turística
                            ((ViewHolderItem) holder).imageViewTypeItem.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_attraction_locked));
                            break;
                        case "bridge": // Puentes
                            ((ViewHolderItem) holder).imageViewTypeItem.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_bridge_locked));
                            break;
                        case "cultural": // Centro cultural
                            ((ViewHolderItem) holder).imageViewTypeItem.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_cultural_locked));
                            break;
                        case "fountain": // Fuentes
                            ((ViewHolderItem) holder).imageViewTypeItem.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_fountain_locked));
                            break;
                        case "historical": // Históricos
                            ((ViewHolderItem) holder).imageViewTypeItem.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_historical_locked));
                            break;
                        case "monument": // Monumentos
                            ((ViewHolderItem) holder).imageViewTypeItem.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_monument_locked));
                            break;
                        case "park": // Parques
                            ((ViewHolderItem) holder).imageViewTypeItem.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_park_locked));
                            break;
                        case "religious": // Religiosos
                            ((ViewHolderItem) holder).imageViewTypeItem.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_religious_locked));
                            break;
                    }
                } else {
                    ((ViewHolderItem) holder).imageViewTypeItem.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_map_route_no_selected));
                }

                // Set rating
                if (listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getRating().equals("0.0"))
                    ((ViewHolderItem) holder).ratingBarItem.setVisibility(View.GONE);
                else
                    ((ViewHolderItem) holder).ratingBarItem.setVisibility(View.VISIBLE);

                ((ViewHolderItem) holder).ratingBarItem.setRating(Float.parseFloat(listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getRating()));

                ((ViewHolderItem) holder).item.setOnClickListener(v -> {
                    // Control of clicks
                    if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // The position is read when the click happens, so it follows later list
                    // changes.
                    Intent i;
                    // Type 2 opens another instance of this screen with the item's id and name.
                    // Other types open the route screen as another user's route.
                    if(listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getType() == 2) {
                        i = new Intent(ctx, PoiDetailsActivity.class);
                        i.putExtra("idPoi", listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getId());
                        i.putExtra("namePoi", listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getName());

                        // Logs
                        Tools.logFirebaseEvent(ctx, new String[] {"to"}, new String[]{"poi"}, "open", listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_POI);
                    } else {
                        i = new Intent(ctx, RouteActivity.class);
                        i.putExtra("myRoute", false);
                        i.putExtra("idRoute", listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getId());
                        i.putExtra("nameRoute", listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getName());
                        i.putExtra("imageRoute", listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getImage());

                        // Logs
                        Tools.logFirebaseEvent(ctx, new String[] {"to"}, new String[]{"other route"}, "open", listRelatedItems.get(holder.getAbsoluteAdapterPosition()).getId(), Constants.ANALYTICS_TYPE_ROUTE);
                    }
                    startActivity(i);
                });
            }
        }

        @Override
        public int getItemCount() {
            return listRelatedItems.size();
        }

        // Clase que hace referencia al view de cada item
        public class ViewHolderItem extends RecyclerView.ViewHolder {
            // Variables
            private final ImageView imageViewItem;
            private final ImageView imageViewTypeItem;
            private final TextView textViewNameItem;
            private final TextView textViewLocationItem;
            private final RatingBar ratingBarItem;
            private final View item;

            // Constructor
            public ViewHolderItem(View view) {
                super(view);
                this.imageViewItem = view.findViewById(R.id.imageViewItem);
                this.imageViewTypeItem = view.findViewById(R.id.imageViewTypeItem);
                this.textViewNameItem = view.findViewById(R.id.textViewNameItem);
                this.textViewLocationItem = view.findViewById(R.id.textViewLocationItem);
                this.ratingBarItem = view.findViewById(R.id.ratingBarItem);
                this.item = view;
            }
        }

        /**
         * Holder for the placeholder items. The analytics check skips it.
         */
        public class ViewHolderItemLoad extends RecyclerView.ViewHolder {
            // Constructor
            public ViewHolderItemLoad(View view) {
                super(view);
            }
        }
    }

    // ***************************************************** AUDIO ****************************************************

    // ActivityResultLauncher instance
    private ActivityResultLauncher<Intent> activityResultReviewPOI;

    // Colors and set audio
    public void loadSectionAudio(String poiSectionAudio) {
        // Datos de la sección cargada
        currentSectionAudioLoaded = String.valueOf(Objects.requireNonNull(tabLayout.getTabAt(viewPager.getCurrentItem())).getText());
        // Stores the url and, below, the page position. The label read above from the current
        // tab's text appears in the panel when the prepared listener fires.
        currentSectionAudioLoadedUrl = poiSectionAudio;
        // stopAudio and updateAudioTabButtons use this position to reset and highlight the page
        // buttons.
        currentSectionAudioLoadedPosition = viewPager.getCurrentItem();

        // Preparar audio
        prepareAudio(poiSectionAudio);

        // Actualizar los botones de audio de las tabs
        updateAudioTabButtons();
    }

    // Update layout loading audio
    public void layoutLoadingAudio(boolean show) {
        // While loading, the play button is disabled and greyed. The prepared listener re-enables
        // it once the audio is ready.
        if (show) {
            textViewNameAudio.setText(R.string.loading_search);
            imageViewPlayAudio.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.light_grey)));
            imageViewPlayAudio.setEnabled(false);
        } else {
            imageViewPlayAudio.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorPrimary)));
            imageViewPlayAudio.setEnabled(true);
        }
    }

    // Actualiza el tiempo y la barra del audio player cada 100 ms
    public Runnable updateSeekTime = new Runnable() {
        // Each run reads the position, updates the time text and the seek bar, reposts itself 100
        // ms later and adds 100 to totalTimePlayed, so 50 runs count 5000 ms. The chain only stops
        // through removeCallbacks.
        @Override
        public void run() {
            // Obtener el tiempo actual de reproducción en milisegundos
            int currentPosition = mediaPlayerAudio.getCurrentPosition();

            // Actualizar el TextView y la SeekBar
            textViewAudioTime.setText(convertFormat(currentPosition));
            // Progress is in ms, matching the max set from the duration.
            seekBarAudio.setProgress(currentPosition);

            // Volver a programar el temporizador
            handlerAudio.postDelayed(this, 100);

            totalTimePlayed += 100;
        }
    };

    // Convierte de millisegundos a un format de minutos: segundos
    private String convertFormat(int milliSeconds) {
        // Prints minutes and leftover seconds, two digits each. 125000 ms gives 2 minutes and 125
        // - 120 = 5 seconds, "02:05". Minutes are not capped, so 3725000 ms gives "62:05".
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(milliSeconds),
                TimeUnit.MILLISECONDS.toSeconds(milliSeconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));
    }
}
