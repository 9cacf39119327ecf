/*
 * Shows the detail screen of one community, chosen by the "idCommunity" extra, and lets the user
 * join or leave it. onCreate binds the views, registers the result launcher, sets the initial
 * header and attaches the listeners, in that order. getCommunityInfo then posts the id. On a
 * success code it fills the fields, builds the route, activity and restaurant lists, and calls
 * initLayoutsCommunity. Membership lives in isMember, which both the join request's response and
 * the calendar screen's result flip. A single click timestamp throttles every button, and the app
 * bar offset listener restyles the toolbar once the options menu exists.
 */
package com.lanranex.Activities.Communities.Activities;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.lanranex.Activities.Communities.Adapters.RestaurantsAdapter;
import com.lanranex.Activities.Communities.Models.Restaurant;
import com.lanranex.Activities.General.WebViewActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.CircleImageView;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Activities.Adapters.ActivitiesAdapter;
import com.lanranex.Fragments.Activities.Models.Activity;
import com.lanranex.Fragments.Communities.Adapters.RoutesCommunitiesAdapter;
import com.lanranex.Fragments.Explore.Models.Route;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state is filled in two stages: intent extras at creation, then the server response. Fields
 * read by listeners, such as the count strings, stay at their defaults until the response arrives.
 * For that reason the header listeners check the counts for null before parsing them.
 */
public class CommunityActivity extends AppCompatActivity {

    /**
     * Holds this activity as a Context, so lambdas and the anonymous listener can pass it to
     * intents, Glide, toasts and the request queue.
     */
    private Context ctx;

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;

    //Componentes del layout de la cabecera
    private ImageView imageViewHeaderCompany;
    private ConstraintLayout layoutImageCommunityTop, layoutImageCommunityBottom;
    private CircleImageView imageViewCommunityTop, imageViewCommunityBottom;
    private TextView textViewNameCommunity, textViewLocation, textViewTitle, textViewDescription, textViewWeb, textViewTitleToolbar,
            textViewNumRoutes, textViewNumRestaurants, textViewNumActivities, textViewNumMembers;
    private LinearLayout layoutButtons, layoutMoreResultsRoutes, layoutMoreResultsActivities, layoutHeaderRoutes, layoutHeaderActivities,
            layoutMoreResultsRestaurants, communityProgressBar, layoutHeaderRestaurants, layoutHeaderMembers;
    private ConstraintLayout layoutBodyCommunity, layoutRoutes, layoutActivities, layoutRestaurants;
    private Button buttonJoinCommunity, buttonViewMap;
    private RecyclerView recyclerViewRoutes, recyclerViewRestaurants, recyclerViewActivities;
    private LottieAnimationView progressLottie;

    //Adaptador de las listas
    private RoutesCommunitiesAdapter adapterRoutes;
    private ActivitiesAdapter adapterActivities;
    private RestaurantsAdapter adapterRestaurants;

    //Datos de la comunidad
    private int idCommunity, typeCommunity;
    /**
     * Filled by a success response: text fields are stored URL-decoded, and counts stay as digit
     * strings. All of them remain null until that response arrives.
     */
    private String nameCommunity, imageCommunity, imageCover, descriptionTitle, description, website, websiteAlias, location, numRoutes,
            numActivities, numRestaurants, numMembers;
    private double latitude, longitude;
    /**
     * isMember starts from the server's is_member flag and is then toggled locally after each
     * confirmed join or leave. showReviewDialog comes from show_review_dialog and opens the rating
     * screen once the data is loaded.
     */
    private boolean isMember, showReviewDialog;

    /**
     * Must be registered during onCreate, because the Activity Result API rejects registrations
     * made after the activity has reached STARTED.
     */
    private ActivityResultLauncher<Intent> activityResultUpdateMember;

    /**
     * Set in onCreateOptionsMenu and null until then. The app bar listener does nothing while it
     * is null, because it changes the icon of item 0.
     */
    private Menu optionsMenu;
    /**
     * Scroll distance in pixels past which the toolbar takes its collapsed look. It is the app bar
     * height divided by 1.75, so a 700 px app bar gives 400.
     */
    private double heightAnimation;

    //Variables para el tiempo entre pulsaciones en milisegundos, para evitar el doble click
    private long mLastClickTime = 0;
    /**
     * One timestamp serves every click listener, so a tap on any control within 1000 ms of an
     * accepted tap on any other is ignored. If a tap is accepted at 5000 ms, a tap at 5600 ms
     * gives 600 < 1000 and returns; one at 6100 ms passes and becomes the new stamp.
     */
    private final Integer delayClick = 1000;

    /**
     * Comes from the "joinCommunity" extra. When it is true and the loaded data says the user is
     * not yet a member, the join flow starts by itself after loading.
     */
    private boolean joinCommunity = false;

    /**
     * These lists are created once and only appended to by getCommunityInfo, which onCreate calls
     * once. The adapters are built over these same instances.
     */
    private final ArrayList<Route> listRoutes = new ArrayList<>();
    private final ArrayList<Activity> listActivities = new ArrayList<>();
    private final ArrayList<Restaurant> listRestaurants = new ArrayList<>();

    /**
     * Binds every view before any other method runs, since initLayoutsBeforeRequest,
     * initListenersCommunity and the response handler all use the view fields directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);

        ctx = this;
        // Extras are optional. With no bundle, idCommunity stays 0, nameCommunity stays null and
        // joinCommunity stays false, and the request still runs with id 0.
        Bundle iBundle = getIntent().getExtras();
        if (iBundle != null) {
            idCommunity = iBundle.getInt("idCommunity");
            nameCommunity = iBundle.getString("nameCommunity");
            joinCommunity = iBundle.getBoolean("joinCommunity");
        }

        //Toolbar
        appBarLayout = findViewById(R.id.appbar);
        toolbar = findViewById(R.id.toolbar);
        textViewTitleToolbar = findViewById(R.id.main_toolbar_title);

        //Cabecera
        imageViewHeaderCompany = findViewById(R.id.imageViewHeaderCompany);
        layoutImageCommunityTop = findViewById(R.id.layoutImageCommunityTop);
        layoutImageCommunityBottom = findViewById(R.id.layoutImageCommunityBottom);
        imageViewCommunityTop = findViewById(R.id.imageViewCommunityTop);
        imageViewCommunityBottom = findViewById(R.id.imageViewCommunityBottom);
        textViewNameCommunity = findViewById(R.id.textViewNameCommunity);

        //Body community
        recyclerViewRoutes = findViewById(R.id.recyclerViewRoutes);
        textViewLocation = findViewById(R.id.textViewLocation);
        textViewTitle = findViewById(R.id.textViewTitle);
        textViewDescription = findViewById(R.id.textViewDescription);
        textViewWeb = findViewById(R.id.textViewWeb);
        textViewNumRoutes = findViewById(R.id.textViewNumRoutes);
        textViewNumActivities = findViewById(R.id.textViewNumActivities);
        textViewNumRestaurants = findViewById(R.id.textViewNumRestaurants);
        layoutMoreResultsRoutes = findViewById(R.id.layoutMoreResultsRoutes);
        buttonJoinCommunity = findViewById(R.id.buttonJoinCommunity);
        buttonViewMap = findViewById(R.id.buttonViewMap);
        layoutHeaderRoutes = findViewById(R.id.layoutHeaderRoutes);
        recyclerViewActivities = findViewById(R.id.recyclerViewActivities);
        layoutMoreResultsActivities = findViewById(R.id.layoutMoreResultsActivities);
        layoutHeaderActivities = findViewById(R.id.layoutHeaderActivities);
        layoutBodyCommunity = findViewById(R.id.layoutBodyCommunity);
        layoutButtons = findViewById(R.id.layoutButtons);
        recyclerViewRestaurants = findViewById(R.id.recyclerViewRestaurants);
        communityProgressBar = findViewById(R.id.communityProgressBar);
        layoutRoutes = findViewById(R.id.layoutRoutes);
        layoutActivities = findViewById(R.id.layoutActivities);
        layoutRestaurants = findViewById(R.id.layoutRestaurants);
        progressLottie = findViewById(R.id.progressLottie);
        layoutHeaderRestaurants = findViewById(R.id.layoutHeaderRestaurants);
        layoutMoreResultsRestaurants = findViewById(R.id.layoutMoreResultsRestaurants);
        layoutHeaderMembers = findViewById(R.id.layoutHeaderMembers);
        textViewNumMembers = findViewById(R.id.textViewNumMembers);

        // Starts the loading animation at once; communityProgressBar is shown in
        // initLayoutsBeforeRequest and hidden after the response is handled.
        progressLottie.playAnimation();

        //Funcion para animar el cambio de tamaño del layout-layoutBody
        layoutBodyCommunity.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Posted to the view's queue so the height is read after layout, not while it is still 0.
        // Until the runnable runs, heightAnimation stays 0.
        appBarLayout.post(() -> heightAnimation = appBarLayout.getHeight()/1.75);

        // Registered before any click or response can launch it; both the join button and the
        // auto-join path in getCommunityInfo use it.
        initActivityResultLauncher();

        // Runs before the request so the progress bar and the name passed in the extras show while
        // loading.
        initLayoutsBeforeRequest();
        // Listeners are attached before any data arrives. Each one reads the fields at tap time,
        // so it sees whatever values are in place when tapped.
        initListenersCommunity();

        // Called last so the views, launcher and listeners its response handler relies on are
        // ready when the answer arrives.
        getCommunityInfo();
    }

    /**
     * Lanzador para recoger el resultado de actualizar el estado de la comunidad a unida o a no unida
     */
    private void initActivityResultLauncher() {
        // Uses the StartActivityForResult contract; the calendar screen is launched through it for
        // accommodation communities.
        activityResultUpdateMember = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            // Only RESULT_OK counts as a completed join; any other result code leaves isMember and
            // the button unchanged.
            if (result.getResultCode() == RESULT_OK) {
                // Flips the flag rather than setting it to true, so it stays in step with the last
                // state setJoinCommunity confirmed. The launcher sends no request of its own.
                isMember = !isMember;
                if (isMember) {
                    buttonJoinCommunity.setText(R.string.button_joined_community);
                    buttonJoinCommunity.setSelected(true);
                } else {
                    buttonJoinCommunity.setText(R.string.button_join_community);
                    buttonJoinCommunity.setSelected(false);
                }
            }
        });
    }

    /**
     * Inicializamos los layouts y componentes que no se reciben de la consulta
     */
    private void initLayoutsBeforeRequest() {
        // Stays visible until getCommunityInfo's response handler hides it.
        communityProgressBar.setVisibility(View.VISIBLE);

        Tools.createToolbar(ctx, this, toolbar, textViewTitleToolbar, "",
                R.drawable.ic_back_route, true, false, true, 0);

        // Shows the name from the extras right away; initLayoutsCommunity later overwrites it with
        // the decoded server name.
        textViewNameCommunity.setText(nameCommunity);
    }

    /**
     * Inicializamos los layouts de la comunidad con los datos obtenidos de la consulta
     */
    private void initLayoutsCommunity() {
        // Glide loads the cover into the header image. DiskCacheStrategy.ALL caches both the
        // source and the resized result, the Tools crossfade factory animates each load, and a
        // failed load shows default_image.
        Glide.with(ctx)
                .load(imageCover)
                .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image)
                .into(imageViewHeaderCompany);

        // The profile picture goes into both circle views, top and bottom, with the same options,
        // so both show the same image or both fall back to default_image.
        Glide.with(ctx)
                .load(imageCommunity)
                .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image)
                .into(imageViewCommunityTop);

        Glide.with(ctx)
                .load(imageCommunity)
                .transition(DrawableTransitionOptions.with(new Tools.DrawableAlwaysCrossFadeFactory()))
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image)
                .into(imageViewCommunityBottom);

        // Set again because the decoded server name may differ from the one passed in the extras;
        // the toolbar title gets the same value.
        textViewNameCommunity.setText(nameCommunity);
        textViewLocation.setText(location);
        textViewWeb.setVisibility(View.VISIBLE);
        textViewLocation.setVisibility(View.VISIBLE);
        textViewTitle.setText(descriptionTitle);
        textViewDescription.setText(description);
        // Prefers the alias as the visible text: a web_alias of "" shows the full website, and any
        // other alias replaces it. The click listener still opens website, not the alias.
        if (websiteAlias.equals("")) {
            textViewWeb.setText(website);
        } else {
            textViewWeb.setText(websiteAlias);
        }
        textViewWeb.setVisibility(View.VISIBLE);
        textViewTitleToolbar.setText(nameCommunity);

        textViewNumRoutes.setText(numRoutes);
        textViewNumActivities.setText(numActivities);
        textViewNumRestaurants.setText(numRestaurants);

        // Three outcomes. A member of an identify-type community sees the restaurants and members
        // headers with the count, and no join button. Any other member sees the joined label with
        // the button selected. A non-member sees the join label, unselected.
        if (isMember) {
            if (typeCommunity == Constants.TYPE_COMMUNITY_IDENTIFY) {
                //Si la comunidad es de tipo 3 mostramos el número de miembros y ocultamos el botón de unirse
                layoutHeaderRestaurants.setVisibility(View.VISIBLE);
                layoutHeaderMembers.setVisibility(View.VISIBLE);
                textViewNumMembers.setText(numMembers);
                buttonJoinCommunity.setVisibility(View.GONE);
            } else {
                buttonJoinCommunity.setText(R.string.button_joined_community);
                buttonJoinCommunity.setSelected(true);
            }
        } else {
            buttonJoinCommunity.setText(R.string.button_join_community);
            buttonJoinCommunity.setSelected(false);
        }

        //Mostramos el botón Ver más si hay más rutas
        layoutMoreResultsRoutes.setVisibility(Integer.parseInt(numRoutes) > 2 ? View.VISIBLE : View.GONE);
        //Mostramos el botón Ver más si hay más actividades
        layoutMoreResultsActivities.setVisibility(Integer.parseInt(numActivities) > 2 ? View.VISIBLE : View.GONE);

        // The "see more" links set just above use a threshold of 2: numRoutes "3" shows the link,
        // while "2" or "0" hides it, and both counts are parsed as integers. The button row is
        // shown only now, after all data is applied.
        layoutButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Inicializacion de los listener y callbacks de los botones
     */
    private void initListenersCommunity() {
        // The anonymous listener keeps its own state across calls. isShow is true while the
        // toolbar has its expanded look and switches only when the offset crosses heightAnimation.
        // That way the icon, elevation and title changes run once per crossing, not on every
        // scroll event.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = true;
            boolean reverseArr = false;
            ArrayList<Integer> offset = new ArrayList<>();
            ArrayList<Integer> auxArr = new ArrayList<>();
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Does nothing until onCreateOptionsMenu has stored the menu, since the share item
                // is reached through it.
                if(optionsMenu != null) {
                    // Runs on every event: at or past the threshold the background is white; below
                    // it the background is transparent and the title hidden. With heightAnimation
                    // 400, an offset of -450 gives 450 and white, while -300 gives 300 and
                    // transparent.
                    if (Math.abs(verticalOffset) >= heightAnimation ) {
                        toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                    } else {
                        toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent));
                        textViewTitleToolbar.setVisibility(View.INVISIBLE);
                        Log.d("verticalOffset", "" + Math.abs(verticalOffset));
                    }
                    // Strictly past the threshold, this applies the collapsed look once: white
                    // background, elevation from R.integer.elevation_toolbar converted from dp,
                    // ic_back icon, scroll share icon and visible title. Going back to or below
                    // the threshold restores the expanded look once. Item 0 is the first entry of
                    // menu_community.
                    if (Math.abs(verticalOffset) > heightAnimation) {
                        toolbar.setAlpha(1.0f);
                        if(isShow) {
                            toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                            toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));
                            toolbar.setNavigationIcon(R.drawable.ic_back);
                            optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(ctx, R.drawable.ic_share_community_scroll));
                            textViewTitleToolbar.setVisibility(View.VISIBLE);
                            isShow = false;
                        }
                    } else {
                        if(!isShow) {
                            toolbar.setAlpha(1.0f);
                            toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent));
                            toolbar.setElevation(0);
                            toolbar.setNavigationIcon(R.drawable.ic_back_route);
                            optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(ctx, R.drawable.ic_share_community));
                            textViewTitleToolbar.setVisibility(View.INVISIBLE);
                            isShow = true;
                        }
                    }
                }
            }
        });

        // Opens the map screen with the id and the coordinates parsed from the response; before
        // that response they are 0.0.
        buttonViewMap.setOnClickListener(v -> {
            // This throttle repeats in every listener, and the shared timestamp is updated only
            // when a tap is accepted.
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent(ctx, MapCommunityActivity.class);
            intent.putExtra("idCommunity", idCommunity);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivity(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"},
                    new String[]{"map community"}, "open", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
        });

        // Members get a confirmation dialog before leaving. Non-members join directly, or, for
        // accommodation communities, through the calendar screen, whose result flips isMember.
        buttonJoinCommunity.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // isMember is read at tap time. setJoinCommunity reads it again to choose between join
            // and leave, so a member confirming the dialog sends a leave.
            if (isMember) {
                //Account already joined
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, R.style.AppCompatAlertDialogStyle));
                builder.setTitle(getString(R.string.leave_community_dialog_title))
                        .setMessage(getString(R.string.leave_community_dialog_description))
                        .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                            setJoinCommunity();
                            dialog.cancel();

                            Tools.logFirebaseEvent(ctx, new String[]{"type"},
                                    new String[]{"leave community"}, "select_action", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
                        })
                        .setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());
                // The dialog is themed through a ContextThemeWrapper; "yes" sends the leave
                // request and closes it, while "no" only closes it.
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                //Account not joined
                if (typeCommunity == Constants.TYPE_COMMUNITY_ACCOMMODATION) {
                    //Community that needs calendar dates to be selected
                    Intent intent = new Intent(ctx, CalendarDatesCommunityActivity.class);
                    // The calendar screen gets the id and name. Its RESULT_OK is taken as the join
                    // having completed, since the launcher callback only toggles isMember.
                    intent.putExtra("idCommunity", idCommunity);
                    intent.putExtra("nameCommunity", nameCommunity);
                    activityResultUpdateMember.launch(intent);

                    Tools.logFirebaseEvent(ctx, new String[]{"to"},
                            new String[]{"calendar dates community"}, "open", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
                } else {
                    // Other community types join with one request; isMember and the button update
                    // only after the server answers rc 100.
                    setJoinCommunity();
                    Tools.logFirebaseEvent(ctx, new String[]{"type"},
                            new String[]{"join community"}, "select_action", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
                }
            }
        });

        // Opens website in the in-app WebView, even when the visible text is websiteAlias.
        textViewWeb.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent(ctx, WebViewActivity.class);
            // website is null if the response has not arrived yet, and it is passed as the "URL"
            // extra as is.
            intent.putExtra("URL", website);
            startActivity(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"},
                    new String[]{"webview community"}, "open", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
        });

        layoutHeaderRoutes.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Guards against a count not loaded yet (null) and against zero: "0" shows the
            // empty-routes toast and "5" opens the full list. The activities and restaurants
            // headers below follow the same pattern with their own counts and toasts.
            if (numRoutes != null && Integer.parseInt(numRoutes) > 0) {
                Intent intent = new Intent(ctx, ListRoutesCommunityActivity.class);
                intent.putExtra("idCommunity", idCommunity);
                // Launched through ctx, which is this activity, so it behaves the same as
                // startActivity.
                ctx.startActivity(intent);

                Tools.logFirebaseEvent(ctx, new String[]{"to"},
                        new String[]{"routes community header"}, "open", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.communities_empty_routes), Toast.LENGTH_SHORT).show();
            }
        });

        layoutHeaderActivities.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            if (numActivities != null && Integer.parseInt(numActivities) > 0) {
                Intent intent = new Intent(ctx, ListActivitiesActivity.class);
                intent.putExtra("idCommunity", idCommunity);
                startActivity(intent);

                Tools.logFirebaseEvent(ctx, new String[]{"to"},
                        new String[]{"activities community header"}, "open", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.communities_empty_activities), Toast.LENGTH_SHORT).show();
            }
        });

        layoutHeaderRestaurants.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            if (numRestaurants != null && Integer.parseInt(numRestaurants) > 0) {
                Intent intent = new Intent(ctx, ListRestaurantsCommunityActivity.class);
                intent.putExtra("idCommunity", idCommunity);
                startActivity(intent);

                Tools.logFirebaseEvent(ctx, new String[]{"type"},
                        new String[]{"restaurants community header"}, "select_action", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
            } else {
                Toast.makeText(ctx, ctx.getString(R.string.communities_empty_restaurants), Toast.LENGTH_SHORT).show();
            }
        });

        // The "see more" links skip the count check. initLayoutsCommunity shows the routes and
        // activities links only when their count exceeds 2. Their analytics calls pass no id or
        // type arguments.
        layoutMoreResultsRoutes.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent(ctx, ListRoutesCommunityActivity.class);
            intent.putExtra("idCommunity", idCommunity);
            ctx.startActivity(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"},
                    new String[]{"view more routes community"}, "open");
        });

        layoutMoreResultsActivities.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent(ctx, ListActivitiesActivity.class);
            intent.putExtra("idCommunity", idCommunity);
            startActivity(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"},
                    new String[]{"view more activities community"}, "open");
        });

        layoutMoreResultsRestaurants.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent(ctx, ListRestaurantsCommunityActivity.class);
            intent.putExtra("idCommunity", idCommunity);
            startActivity(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"},
                    new String[]{"view more restaurants community"}, "open");
        });
    }

    /**
     * Obtenemos los datos de la comunidad de BD
     */
    public void getCommunityInfo() {
        // The request body holds only idCommunity; a JSONException while building it skips the
        // request entirely.
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("idCommunity", idCommunity);

            // A POST through VolleyMultipartRequest; the success lambda receives the raw bytes in
            // response.data, and the error lambda handles network or HTTP failures.
            VolleyMultipartRequest stringRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.example/v19/communities/getCommunity.php",
                    jsonParam, response ->
            {
                try {
                    // new String(bytes) uses the platform default charset, which is UTF-8 on
                    // Android.
                    JSONObject jsonResponse = new JSONObject(new String(response.data));
                    // rc 100 is success and fills everything, while rc 500 shows the server error
                    // toast. Any other rc falls through the switch with no action. The steps after
                    // the switch run for every rc.
                    switch (jsonResponse.getInt("rc")) {
                        case 100:
                            JSONObject jsonRes = jsonResponse.getJSONObject("data");
                            jsonRes.getString("id");
                            // Text fields arrive URL-encoded and are decoded as UTF-8, so
                            // "Casa%20Rural+Norte" becomes "Casa Rural Norte". Image URLs,
                            // location and counts are used as received.
                            nameCommunity = URLDecoder.decode(jsonRes.getString("name"), "UTF-8");
                            // type arrives as a string and is parsed to int. It is compared with
                            // Constants.TYPE_COMMUNITY_IDENTIFY and TYPE_COMMUNITY_ACCOMMODATION
                            // elsewhere in the class.
                            typeCommunity = Integer.parseInt(jsonRes.getString("type"));
                            imageCommunity = jsonRes.getString("profile_pic");
                            imageCover = jsonRes.getString("cover_pic");
                            descriptionTitle = URLDecoder.decode(jsonRes.getString("description_title"), "UTF-8");
                            description = URLDecoder.decode(jsonRes.getString("description"), "UTF-8");
                            website = URLDecoder.decode(jsonRes.getString("website"), "UTF-8");
                            websiteAlias = URLDecoder.decode(jsonRes.getString("web_alias"), "UTF-8");
                            location = jsonRes.getString("location");
                            // getBoolean accepts a JSON boolean or the strings "true" and "false".
                            isMember = jsonRes.getBoolean("is_member");
                            numMembers = jsonRes.getString("num_members");
                            // Coordinates arrive as strings and are parsed to doubles for the map
                            // screen.
                            latitude = Double.parseDouble(jsonRes.getString("latitude"));
                            longitude = Double.parseDouble(jsonRes.getString("longitude"));
                            // Counts stay strings: they are shown as text and parsed with
                            // Integer.parseInt only where a threshold is checked.
                            numRoutes = jsonRes.getString("total_routes");
                            numActivities = jsonRes.getString("total_activities");
                            numRestaurants = jsonRes.getString("total_restaurants");
                            showReviewDialog = jsonRes.getBoolean("show_review_dialog");

                            // All three arrays follow the same shape. An empty array hides its
                            // whole section; otherwise every element becomes a model appended to
                            // its list, and a new adapter and layout manager are set.
                            JSONArray dataRoutes = jsonRes.getJSONArray("routes");
                            if (dataRoutes.length() > 0) {
                                for (int i = 0; i < dataRoutes.length(); i++) {
                                    JSONObject routeInfo = dataRoutes.getJSONObject(i);

                                    String id = routeInfo.getString("id");
                                    String name = URLDecoder.decode(routeInfo.getString("name"), "UTF-8");
                                    String image = routeInfo.getString("image");
                                    String distance = routeInfo.getString("distance");
                                    String avgRatingText = routeInfo.getString("avg_rating");
                                    // Empty or JSON null ratings become 0f, and "4.5" becomes
                                    // 4.5f. getString on a JSON null returns the text "null",
                                    // which the isNull check catches before parseFloat sees it.
                                    float avgRating = avgRatingText.isEmpty() || routeInfo.isNull("avg_rating") ? 0f : Float.parseFloat(avgRatingText);
                                    String numItems = routeInfo.getString("num_items");
                                    routeInfo.getString("percentage_visited");

                                    // Builds the route from the parsed values; the two arguments
                                    // passed as empty strings get no data from the response.
                                    Route route = new Route(id, name, image, avgRating, "", "",
                                            numItems, distance);
                                    listRoutes.add(route);
                                }

                                // The routes adapter also receives idCommunity, and routes are
                                // listed vertically.
                                adapterRoutes = new RoutesCommunitiesAdapter(ctx, listRoutes, idCommunity);
                                recyclerViewRoutes.setLayoutManager(new LinearLayoutManager(ctx));
                                recyclerViewRoutes.setAdapter(adapterRoutes);
                            } else {
                                //Si no hay rutas ocultamos el layout
                                layoutRoutes.setVisibility(View.GONE);
                            }

                            JSONArray dataActivities = jsonRes.getJSONArray("activities");
                            if (dataActivities.length() > 0) {
                                for (int i = 0; i < dataActivities.length(); i++) {
                                    JSONObject activityInfo = dataActivities.getJSONObject(i);
                                    String idActivity = activityInfo.getString("product_code");
                                    String title = URLDecoder.decode(activityInfo.getString("title"), "UTF-8");
                                    int totalReviews = activityInfo.getInt("total_reviews");
                                    // These numbers are read as JSON numbers with getDouble and
                                    // narrowed to float, unlike route ratings, which arrive as
                                    // strings.
                                    float averageRating = (float) activityInfo.getDouble("average_rating");
                                    float price = (float) activityInfo.getDouble("price");
                                    float priceDiscount = (float) activityInfo.getDouble("price_discount");
                                    String currency = activityInfo.getString("currency");
                                    String image = activityInfo.getString("image");
                                    String location = activityInfo.getString("location");
                                    String url = activityInfo.getString("product_url");
                                    boolean hasDiscount = activityInfo.getBoolean("has_discount");
                                    boolean likelySellOut = activityInfo.getBoolean("likely_sell_out");
                                    boolean isRecommended = activityInfo.getBoolean("recommended");
                                    String community_name = URLDecoder.decode(activityInfo.getString("name_community"), "UTF-8");

                                    Activity activity = new Activity(idActivity, title, totalReviews, averageRating, price, currency, image, location, url,
                                            priceDiscount, community_name, isRecommended, likelySellOut, hasDiscount);
                                    listActivities.add(activity);
                                }

                                // Activities use a vertical LinearLayoutManager, and
                                // lastLoadPagination(true) is called on the adapter before it is
                                // attached.
                                adapterActivities = new ActivitiesAdapter(ctx, listActivities);
                                adapterActivities.lastLoadPagination(true);
                                recyclerViewActivities.setLayoutManager(new LinearLayoutManager(ctx));
                                recyclerViewActivities.setAdapter(adapterActivities);
                            } else {
                                //Si no hay actividades ocultamos el layout
                                layoutActivities.setVisibility(View.GONE);
                            }

                            JSONArray dataRestaurants = jsonRes.getJSONArray("restaurants");
                            if (dataRestaurants.length() > 0) {
                                for (int i = 0; i < dataRestaurants.length(); i++) {
                                    JSONObject restaurantInfo = dataRestaurants.getJSONObject(i);

                                    String id = restaurantInfo.getString("id");
                                    String name = URLDecoder.decode(restaurantInfo.getString("name"), "UTF-8");
                                    String image = restaurantInfo.getString("image");
                                    String url = restaurantInfo.getString("url");

                                    Restaurant restaurant = new Restaurant(id, name, image, url, 0, 0);
                                    listRestaurants.add(restaurant);
                                }

                                adapterRestaurants = new RestaurantsAdapter(ctx, listRestaurants, true);
                                // Restaurants scroll horizontally, separated by a 12 dp gap
                                // converted to pixels with Tools.convertDpToPixel.
                                recyclerViewRestaurants.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false));
                                recyclerViewRestaurants.addItemDecoration(new Tools.SpaceItemDecoration((int) Tools.convertDpToPixel(12, ctx), false));
                                recyclerViewRestaurants.setAdapter(adapterRestaurants);
                            } else {
                                //Si no hay restaurantes ocultamos el layout
                                layoutRestaurants.setVisibility(View.GONE);
                            }

                            // Applied only after the lists are built, so the header and counts
                            // appear together with the sections. It also runs only on rc 100, so
                            // no count is parsed from an unset field.
                            initLayoutsCommunity();
                            break;
                        // On a server error the fields keep their defaults and
                        // initLayoutsCommunity is not called.
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // Hidden for every rc. A JSONException or decoding failure earlier in the
                    // handler jumps to the catch and leaves it showing.
                    communityProgressBar.setVisibility(View.GONE);

                    // On rc 100 this reflects show_review_dialog; otherwise it is still false from
                    // the field default, so no rating screen opens.
                    if (showReviewDialog) {
                        Intent intent = new Intent(ctx, RatingCommunityActivity.class);
                        intent.putExtra("idCommunity", idCommunity);
                        startActivity(intent);
                    }
                    // Auto-join from the extra runs only when the loaded data says the user is not
                    // a member. Accommodation communities go to the calendar screen through the
                    // launcher; others send the join request at once.
                    if (!isMember && joinCommunity) {
                        if (typeCommunity == Constants.TYPE_COMMUNITY_ACCOMMODATION) {
                            //Abrimos el activity con el calendario para unirse a la comunidad
                            Intent intent = new Intent(ctx, CalendarDatesCommunityActivity.class);
                            intent.putExtra("idCommunity", idCommunity);
                            intent.putExtra("nameCommunity", nameCommunity);
                            activityResultUpdateMember.launch(intent);
                        } else {
                            setJoinCommunity();
                        }
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    // Parsing or decoding failures only print the stack trace; no toast is shown.
                    e.printStackTrace();
                }
            }, error -> {
                // Network or HTTP failures show the server error toast; the progress bar is not
                // hidden on this path.
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });
            // Queued on the queue from ApiRequestQueue.getInstance; the response lambdas run later
            // and update the views.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(stringRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unimos a la comunidad o nos eliminamos en función de si estábamos unidos o no
     */
    public void setJoinCommunity() {
        try {
            // join is computed from isMember when the request is sent: a member sends false
            // (leave), and a non-member sends true.
            boolean join = !isMember;

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("idCommunity", idCommunity);
            jsonParam.put("join", join);

            VolleyMultipartRequest stringRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.example/v19/communities/setJoinCommunity.php",
                    jsonParam, response ->
            {
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response.data));
                    // Only rc 100 changes state. isMember is flipped rather than set from join,
                    // matching the launcher's handling. Only a join shows a toast; leaving updates
                    // the button without one.
                    switch (jsonResponse.getInt("rc")) {
                        case 100:
                            isMember = !isMember;
                            if (isMember) {
                                //Account joined
                                buttonJoinCommunity.setText(R.string.button_joined_community);
                                buttonJoinCommunity.setSelected(true);
                                Toast.makeText(ctx, R.string.joined_community, Toast.LENGTH_SHORT).show();
                            } else {
                                //Account not joined
                                buttonJoinCommunity.setText(R.string.button_join_community);
                                buttonJoinCommunity.setSelected(false);
                            }
                            break;
                        // rc 500 and any other code leave isMember and the button as they were.
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(stringRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Every back navigation, including the toolbar's home button, returns RESULT_OK with an
        // empty intent to the caller.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_community, menu);

        // Stored so the app bar listener can swap the share icon; returning true makes the menu
        // show.
        optionsMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home item is the toolbar's navigation button, and it is routed to onBackPressed so
        // the same result is set.
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.shareCommunity) {
            // Sharing uses the community id, the community shared-item type, and a text formatted
            // with the current name, which is the extras name until the response arrives.
            Tools.getShareCode(ctx, String.valueOf(idCommunity), Constants.TYPE_SHARED_ITEM_COMMUNITY, getString(R.string.share_community,
                    nameCommunity));

            Tools.logFirebaseEvent(ctx, new String[]{"type"},
                    new String[]{"share community"}, "select_action", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
        }
        // Returns the superclass's value even after this method has handled the item.
        return super.onOptionsItemSelected(item);
    }
}
