/*
 * Displays another user's or a company's profile: header data, follow state and a paged list of
 * the routes that user created. onCreate reads the profile id, name and picture from the launching
 * intent, binds the views, and calls getProfile. When getProfile succeeds it fills the String and
 * Boolean fields, calls initLayoutsProfileOther to draw them, and then calls getUserRoutes for the
 * first page. That first page builds the adapter and a scroll listener that asks for further
 * pages. Follow, follow-request, block and report actions post their own requests; unfollowing
 * goes through a confirmation activity whose result a launcher registered in onCreate reads back.
 * On back, the final follow, pending and block state goes back to the caller, unless the screen
 * was opened from a promotion.
 */
package com.lanranex.Activities.Profile.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.lanranex.Activities.General.ImageExpandedActivity;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.Initial.Activities.MainActivity;
import com.lanranex.Activities.Profile.Adapters.ProfileRoutesAdapter;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Profile.Models.ProfileRoute;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost all the fields below are copied from the profile response and only hold real values after
 * getProfile has succeeded once. initLayoutsProfileOther, loadRoutes and the click listeners all
 * read them, so any new caller of those methods must run after that first response.
 */
public class ProfileOtherActivity extends AppCompatActivity {

    /**
     * Set to the application context in onCreate. It serves Glide, toasts, intents and
     * preferences, while the dialog, the tutorial views and the scene transition pass the activity
     * itself.
     */
    private Context ctx;
    private ConstraintLayout layoutTitle;
    private LinearLayout linearLayoutIdentifiedRoutes;
    /**
     * Kept as the string from the intent extras and sent as-is in every request; it is also parsed
     * with Integer.parseInt wherever it is compared with idUserApp, so it has to hold a numeric
     * id.
     */
    private String idUserProfile;
    private String nameUser;
    private String fullname;
    private String description;
    private String profilePic;
    /**
     * The counters stay as the server's strings: numFollowers, numFollowing and numRoutes are
     * shown raw, while numPlaces goes through Tools.formatDotNumber before display.
     */
    private String numFollowers;
    private String numFollowing;
    private String numRoutes;
    private String numPlaces;
    private String imageHeader; //Imagen cabecera empresas
    private String level; //Nivel de usuario
    private String dateLastConnectionStr;
    /**
     * Filled only when the profile shown is the logged-in user's own, from the last created and
     * last saved route image keys of the response; they are public, so code outside the class can
     * read them.
     */
    public String lastRouteCreatedImage;
    public String lastRouteSavedImage;

    /**
     * True when the app user follows this profile. It is loaded from i_am_following, set to true
     * at once when a follow is sent, and replaced by the value returned from the unfollow
     * confirmation screen. onBackPressed hands it back to the caller.
     */
    private Boolean typeFollow = false;
    /**
     * Changed only after a block or unblock request succeeds, then overwritten again by the
     * profile reload that follows; it decides the label of the block menu entry.
     */
    private Boolean blockedUser = false;
    private boolean ambassador; //Usuario embajador o no
    private LinearLayout layoutRoutesEmpty;
    private ConstraintLayout constraintLayoutLevel;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProfileRoutesAdapter adapter;
    /**
     * When true, back opens MainActivity instead of returning a result to the screen that launched
     * this one.
     */
    private boolean openedByPromotion = false;
    private FancyShowCaseView tutorialCompanyPage1, tutorialCompanyPage2;
    /**
     * Seeded from the displayProfileCompanyTutorial preference and cleared, and saved, once the
     * company tutorial queue completes, so the tutorial is shown at most until it has been
     * finished once.
     */
    private boolean displayTutorial = true; //Mostrar tutorial empresas o no

    private Menu optionsMenu;
    /**
     * Half the appbar height in pixels, measured after layout. The company toolbar fades in over
     * this much scroll, for example 300 px when the appbar is 600 px tall.
     */
    private int heightAnimation;
    /**
     * Boxed Booleans that stay null until the first profile response; the follow click handler and
     * onBackPressed read pendingFollowRequest, and the block check in initLayoutsProfileOther
     * reads otherBlockedMe.
     */
    private Boolean otherBlockedMe, pendingFollowRequest;
    private TextView textViewUserBlock;
    private LinearLayout layoutPerfilOtherBlock, layoutPerfilOtherPrivat, perfilProgressBarSeguir;
    /**
     * Holds the server's private flag as a string; the code treats only the value "1" as private
     * and compares it with equals, so it must be loaded before any follow tap or render.
     */
    private String perfilPrivado; //Perfil privado?
    private Toolbar toolbar;
    private ImageView imageViewProfilePic;
    private Button buttonFollow, buttonJoinCommunity;
    private TextView textViewTitleToolbar;
    private TextView textViewDescriptionProfile;
    private TextView textViewNameCompany;
    private TextView textViewNumFollowers;
    private TextView textViewNumFollowing;
    private TextView textViewNumIdentifiedRoutes;
    private TextView textViewLayoutIdentifiedRoutes;

    private LinearLayout followersLayout;
    private LinearLayout followingLayout;
    private SharedPreferences settings;
    /**
     * Read from the idUser preference; the value 0 is what the code treats as not logged in, and
     * then it sends follow, block and report taps to the login screen.
     */
    private Integer idUserApp; //Id del usuario loggeado en la app
    private AppBarLayout appbar;
    private ImageView imageViewLevel, imageViewAmbassador, imageViewProfileCompany, imageViewHeaderCompany;
    private TextView textViewLevel;
    private LinearLayout linearLayoutToolbar,layoutHeaderDetailUser;
    private ConstraintLayout layoutHeaderUser;
    /**
     * Page size for route pagination. The scroll listener receives it, and a page that returns
     * fewer than LIMIT routes marks the end of the data.
     */
    private final Integer LIMIT = 20;
    private LinearLayoutManager linearLayoutManager; //Definición de LayoutManager
    private RecyclerView recyclerViewRoutes;
    /**
     * Routes in display order. Each page is appended here, and the impression logging indexes it
     * by adapter position, so list index and adapter position are assumed to match.
     */
    private ArrayList<ProfileRoute> listRoutes = new ArrayList<>();
    /**
     * Always the first route of the most recent page that was parsed, not of the whole list.
     */
    private ProfileRoute firstItemRoute;
    /**
     * Cleared when a short page or a 101 response arrives during pagination; while false the
     * scroll listener stops requesting pages. Pull to refresh sets it back to true.
     */
    private Boolean loadMore = true; //Para saber si se ha llegado al final de los datos en la paginación infinita
    private Boolean connected; //Usuario conectado
    private boolean isCompany = false;
    private boolean hasReward = true;
    private int countList = 0;
    /**
     * One shared debounce for every click listener in this screen: a tap within delayClick (1000
     * ms) of the previous accepted tap on any of these views is ignored.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;
    /**
     * Index into the report dialog's choices (0 spam, 1 inappropriate), sent as the report reason.
     * It stays set between dialog openings, so the last choice is preselected.
     */
    private Integer selectedReportReason = 0;
    private ImageView profileImageUserBorder;

    private TextView textViewLayoutFollowersMembers;
    private TextView textViewTitleDivider;
    /**
     * Last vertical offset given by the appbar listener; 0 means fully expanded and negative
     * values mean collapsed by that many pixels.
     */
    private Integer scrollAppbarLayout;

    /**
     * Opens the unfollow confirmation screen and receives its result; it is registered in onCreate
     * through initActivityResultLauncher.
     */
    private ActivityResultLauncher<Intent> activityResultUnfollowUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_other);
        // The application context outlives this activity, which is why it is used for the
        // asynchronous Glide and request callbacks below.
        ctx = getApplication();

        settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        idUserApp = settings.getInt("idUser", 0);
        displayTutorial = settings.getBoolean("displayProfileCompanyTutorial", true);

        // The extras must be read before initOpenActivity and listenerLayoutsPerfil, because both
        // use idUserProfile, nameUser and profilePic.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            idUserProfile = bundle.getString("idUserProfile");
            nameUser = bundle.getString("name");
            profilePic = bundle.getString("image");

            openedByPromotion = bundle.getBoolean("openedByPromotion", false);
        }
        // Registered during onCreate because AndroidX only accepts registerForActivityResult
        // before the activity reaches the STARTED state; registering it later inside a click
        // handler would throw.
        initActivityResultLauncher();
        appbar = findViewById(R.id.appbar);
        toolbar = findViewById(R.id.toolbar);
        linearLayoutToolbar = findViewById(R.id.main_toolbar_layout);
        textViewTitleToolbar = findViewById(R.id.main_toolbar_title);

        imageViewAmbassador = findViewById(R.id.imageViewAmbassador);
        buttonFollow = findViewById(R.id.follow);
        buttonJoinCommunity = findViewById(R.id.buttonJoinCommunity);
        textViewDescriptionProfile = findViewById(R.id.textViewDescriptionProfile);
        textViewNameCompany = findViewById(R.id.textViewNameCompany);
        imageViewProfilePic = findViewById(R.id.profileImageUser);
        profileImageUserBorder = findViewById(R.id.profileImageUserBorder);
        textViewNumFollowers = findViewById(R.id.numFollowers);
        textViewNumFollowing = findViewById(R.id.numFollowing);
        textViewNumIdentifiedRoutes = findViewById(R.id.numIdentifiedRoutes);
        textViewLayoutIdentifiedRoutes = findViewById(R.id.textViewLayoutIdentifiedRoutes);
        swipeRefreshLayout = findViewById(R.id.perfilOtherSwipeRefresh);
        // Pull to refresh stays off until the profile has loaded; after that the appbar offset
        // listeners turn it on only while the appbar is fully expanded.
        swipeRefreshLayout.setEnabled(false);
        followersLayout = findViewById(R.id.followers);
        followingLayout = findViewById(R.id.following);

        layoutPerfilOtherPrivat = findViewById(R.id.layoutPerfilOtherPrivat);
        perfilProgressBarSeguir = findViewById(R.id.perfilProgressBarSeguir);
        LottieAnimationView progressLottie = findViewById(R.id.progressLottie);
        layoutPerfilOtherBlock = findViewById(R.id.layoutPerfilOtherBlock);
        textViewUserBlock = findViewById(R.id.textViewUserBlocked);
        imageViewLevel = findViewById(R.id.imageViewLevel);
        textViewLevel = findViewById(R.id.textViewLevel);
        linearLayoutIdentifiedRoutes = findViewById(R.id.linearLayoutIdentifiedRoutes);
        layoutHeaderDetailUser = findViewById(R.id.layoutHeaderDetailUser);
        constraintLayoutLevel = findViewById(R.id.constraintLayoutLevel);
        recyclerViewRoutes = findViewById(R.id.recyclerViewRoutes);
        layoutRoutesEmpty = findViewById(R.id.layoutRoutesEmpty);
        imageViewProfileCompany = findViewById(R.id.imageViewProfileCompany);
        layoutTitle = findViewById(R.id.layoutTitle);
        imageViewProfilePic = findViewById(R.id.profileImageUser);
        layoutHeaderUser = findViewById(R.id.layoutHeaderUser);
        imageViewHeaderCompany = findViewById(R.id.imageViewHeaderCompany);
        textViewLayoutFollowersMembers = findViewById(R.id.textViewLayoutFollowersMembers);
        textViewTitleDivider = findViewById(R.id.textViewTitleDivider);

        //Guardo la mitad del alto del appbar para la animación
        appbar.post(() -> heightAnimation = appbar.getHeight() / 2);

        progressLottie.playAnimation(); //Animación de la carga
        // Order matters: initOpenActivity sets up the toolbar and the provisional picture,
        // listenerLayoutsPerfil attaches the taps, and getProfile(false) starts the network load
        // that renders everything else.
        initOpenActivity();
        listenerLayoutsPerfil();
        getProfile(false);
    }

    private void initOpenActivity() {


        // On one's own profile onCreateOptionsMenu inflates no menu, and this case is the one that
        // gets extra right padding on the toolbar layout, using the spacing_item_toolbar integer
        // converted from dp.
        if (idUserApp == Integer.parseInt(idUserProfile)) {
            linearLayoutToolbar.setPadding(0,0,(int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar),ctx),0);
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Shows the picture passed in the intent right away while the profile request is running;
        // initLayoutsProfileOther loads the server's picture into the same view later.
        if (profilePic != null) {
            Glide.with(ctx)
                    .load(profilePic)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .error(R.drawable.default_image)
                    .into(imageViewProfilePic);
        }

    }

    /**
     * Attaches the follower, following, routes and follow-button taps. It runs once from onCreate
     * and again from initLayoutsProfileOther for a visible profile, because the blocked and
     * private branches there remove some of these listeners with null, and calling this again
     * restores them.
     */
    private void listenerLayoutsPerfil() {
        followersLayout.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(ctx, ProfileFollowersActivity.class);
            // Both ids travel as strings; the concatenation with "" turns the Integer id into
            // text.
            intent.putExtra("idUserMe", idUserApp + "");
            intent.putExtra("nameUser", nameUser);
            intent.putExtra("idUserOther", idUserProfile + "");
            intent.putExtra("seguidores", numFollowers);
            intent.putExtra("seguidos", numFollowing);
            // typeOnClick tells ProfileFollowersActivity which tab to open: 1 here for followers,
            // 0 in the next listener for following.
            intent.putExtra("typeOnClick",1);//Se ha pulsado en seguidores o esguidos. Por defecto seguidores
            startActivity(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"seguidores"}, "open", idUserProfile, Constants.ANALYTICS_TYPE_PROFILE);

        });

        followingLayout.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(ctx, ProfileFollowersActivity.class);
            intent.putExtra("idUserMe", idUserApp + "");
            intent.putExtra("nameUser", nameUser);
            intent.putExtra("idUserOther", idUserProfile + "");
            intent.putExtra("seguidores", numFollowers);
            intent.putExtra("seguidos", numFollowing);
            intent.putExtra("typeOnClick", 0);//Se ha pulsado en seguidores o esguidos. Por defecto seguidores
            startActivity(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"seguidos"}, "open", idUserProfile, Constants.ANALYTICS_TYPE_PROFILE);
        });

        linearLayoutIdentifiedRoutes.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // For a company this counter shows routes instead of identified places, so the tap is
            // ignored and no screen opens.
            if (!isCompany) {
                Intent intent = new Intent(ctx, IdentifiedActivity.class);
                intent.putExtra("idUser", idUserProfile);
                intent.putExtra("identificados", numPlaces);
                startActivity(intent);
            }
        });

        // One handler serves both the user follow button and the company join button; isCompany
        // decides which of them is restyled.
        View.OnClickListener followSaveAction = v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // An id of 0 counts as not logged in, so the tap opens the login screen with a title
            // explaining why instead of sending a follow.
            if (idUserApp == 0) { //El usuario ha hecho click en seguir y no está logueado en la app
                Intent intent = new Intent(ctx, InitialActivity.class);
                intent.putExtra("title",getString(R.string.initial_title_profile_click));
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            } else {
                // When not following there are three cases, checked in this order: a pending
                // request is cancelled, a private profile gets a follow request, and anything else
                // is followed directly. In each case the button is restyled before the server
                // answers; a failure only shows a toast and leaves the button as it is.
                if (typeFollow == false) { //Sigo al usuario o no
                    if (pendingFollowRequest) {
                        deleteFollowRequest();
                        if (isCompany) {
                            buttonJoinCommunity.setText(getString(R.string.button_join_community));
                            buttonJoinCommunity.setBackground(ContextCompat.getDrawable(ctx, R.drawable.muro_follow_button));
                            buttonJoinCommunity.setSelected(false);
                        } else {
                            buttonFollow.setText(getString(R.string.follow));
                            buttonFollow.setBackground(ContextCompat.getDrawable(ctx, R.drawable.muro_follow_button));
                            buttonFollow.setSelected(false);
                        }
                    } else if (perfilPrivado.equals("1")) {
                        setFollowRequest();
                        buttonFollow.setText(getString(R.string.pending));
                        buttonFollow.setBackground(ContextCompat.getDrawable(ctx, R.drawable.follow_pending));
                        buttonFollow.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                        buttonFollow.setSelected(true);
                    } else {
                        if (isCompany) {
                            buttonJoinCommunity.setText(getString(R.string.button_joined_community));
                            buttonJoinCommunity.setSelected(true);
                        }else {
                            buttonFollow.setText(getString(R.string.unfollow));
                            buttonFollow.setSelected(true);
                        }
                        // Set before the request is sent, so the next tap already goes to the
                        // unfollow confirmation even if setFollow has not answered yet.
                        typeFollow = true;
                        setFollow();
                    }
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"follow user"}, "select_action");

                }else{//Si está siguiendo, antes de dejar de seguir mostrar ventana de confirmación
                    Intent intent = new Intent(ctx, UnfollowUserActivity.class);
                    intent.putExtra("idUserMe",idUserApp.toString());
                    intent.putExtra("idOther", idUserProfile);
                    intent.putExtra("profileUserOther", profilePic);
                    intent.putExtra("statFollowUser", typeFollow);
                    intent.putExtra("userName", nameUser);
                    activityResultUnfollowUser.launch(intent);

                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"unfollow user"}, "select_action");

                }
            }
        };

        buttonFollow.setOnClickListener(followSaveAction);
        buttonJoinCommunity.setOnClickListener(followSaveAction);

    }

    private void loadLayoutsHeaderProfile() {
        // Runs at the end of every profile response, including refreshes and code 500. The
        // listener enables pull to refresh only at offset 0, so the swipe gesture does not compete
        // with collapsing the appbar.
        appbar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, verticalOffset) -> {
            scrollAppbarLayout = verticalOffset;
            if (verticalOffset == 0) {
                // Expanded
                swipeRefreshLayout.setEnabled(true);

            } else {

                // Not expanded
                swipeRefreshLayout.setEnabled(false);
            }
        });

        //Refrescar el contenido con el swipe
        refreshSwipe();

        //Selección de la imagen de perfil
        selectImagePerfil();

    }

    //Al hacer click sobre la imagen de perfil, se amplia ésta
    private void selectImagePerfil() {
        // The expanded image screen gets the picture URL held at tap time, which is the server's
        // value once the profile has loaded.
        imageViewProfilePic.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(ctx, ImageExpandedActivity.class);
            intent.putExtra("idUser", idUserProfile);
            intent.putExtra("title", nameUser);
            intent.putExtra("image", profilePic);
            intent.putExtra("circle", true);
            // The scene transition options are built from the activity, not from ctx, because
            // shared element transitions need an activity window.
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(ProfileOtherActivity.this).toBundle());

            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"profile image"}, "open", idUserProfile, Constants.ANALYTICS_TYPE_PROFILE);

        });
    }

    //Refrescar el contenido con el swipe
    private void refreshSwipe() {
        // A refresh starts from an empty list with pagination reopened; getProfile(true) redraws
        // the header and then calls getUserRoutes(false, 0, true), which builds a new adapter on
        // this list and skips the company tutorial.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            listRoutes = new ArrayList<>();
            loadMore = true;
            getProfile(true);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so the company toolbar code can swap the icon of item 0. On one's own
        // profile nothing is inflated, which is why that code checks optionsMenu.size() first.
        optionsMenu = menu;
        if (idUserApp != Integer.parseInt(idUserProfile)) { //El usuario no es el mismo
            getMenuInflater().inflate(R.menu.menu_profile_other, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // In the promotion case MainActivity is started and no result is set; in both cases
        // super.onBackPressed then finishes this screen.
        if (openedByPromotion) { //El perfil se abrió desde una promoción
            Intent intent = new Intent(ctx, MainActivity.class);
            startActivity(intent);

        } else {
            // The caller receives the final follow, pending request and block state, so it can
            // update its own row for this user without loading it again.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("idUser", idUserProfile);
            returnIntent.putExtra("follow", typeFollow);
            returnIntent.putExtra("pendingFollowRequest", pendingFollowRequest); //Solicitud de seguimiento pendiente
            returnIntent.putExtra("blocked", blockedUser);
            setResult(Activity.RESULT_OK, returnIntent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Opciones del menú
        if (item.getItemId() == R.id.menuProfile) {
            // Tapping the parent menu entry relabels the second submenu item just before the
            // submenu opens, so it reads unlock while the user is blocked and block otherwise.
            SubMenu subMenu = item.getSubMenu();
            if (blockedUser) {
                subMenu.getItem(1).setTitle(R.string.unlock);
            } else {
                subMenu.getItem(1).setTitle(R.string.block);
            }
        }

        switch (item.getItemId()) {

            //Flecha atrás del toolbar
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.perfilMenuBlock:
                // Login state is read from the preferences again here, with the same idUser key
                // and the same 0 meaning as idUserApp.
                if(settings.getInt("idUser",0) == 0){ //El usuario no está logueado en la app
                    Intent intent = new Intent(ctx, InitialActivity.class);
                    intent.putExtra("title",getString(R.string.initial_title_other_user_click));
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }else{ //Ejecuta cuando la aplicación está loguada
                    // blockedUser itself is not changed here; setBlockUser flips it only after the
                    // server confirms and then reloads the profile.
                    if (blockedUser) { //Desbloquear usuario
                        setBlockUser(false);
                    } else { //Bloquear usuario
                        setBlockUser(true);
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"block user"}, "select_action");

                    }
                }
                break;

            case R.id.perfilMenuDenunciar:
                if(settings.getInt("idUser",0) == 0){ //El usuario no está logueado en la app
                    Intent intent = new Intent(ctx, InitialActivity.class);
                    intent.putExtra("title",getString(R.string.initial_title_other_user_click));
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }else{ //Ejecuta cuando la aplicación está loguada
                    reportUserSelect();
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"report user"}, "select_action");

                }

                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //Muestra cuadro de selección de los motivos por los que denunciar al usuario
    private void reportUserSelect() {
        //Muestro en una ventana emergente de selección los motivos por los que se puede reportar al usuario
        String[] choices =  {getString(R.string.spam), getString(R.string.inappropriate)};
        // The dialog is built on the activity rather than ctx, because an AlertDialog needs an
        // activity context for its window and theme.
        AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
        choiceDialog.setTitle(getString(R.string.report_for));
        // Each tap on a choice only records its index; nothing is sent until the positive button
        // is pressed.
        choiceDialog.setSingleChoiceItems(choices, selectedReportReason, (dialog, which) -> selectedReportReason = which);

        // The report sends whichever index was last selected, and the analytics event is chosen by
        // the same index, so new reasons need both a choices entry and a case here.
        choiceDialog.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            reportUser(selectedReportReason);
            dialog.dismiss();

            switch (selectedReportReason) {
                case 0:
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"report spam user"}, "select_action");
                    break;
                case 1:
                    Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"report inappropriate user"}, "select_action");
                    break;
                default:
                    break;

            }
        });
        choiceDialog.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        choiceDialog.show();
    }

    //Inicializar elementos del Layout perfil
    private void initLayoutsProfileOther() {

        // Draws the profile from the loaded fields and is called again on every reload. The
        // company branch uses a transparent toolbar, a header image and the join button, while the
        // user branch shows the level badge and the follow button; the shared tail handles
        // description, counts, follow labels, blocking and privacy.
        if (isCompany) {
            toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent));
            toolbar.setElevation(0);
            toolbar.setNavigationIcon(R.drawable.ic_back_route);
            // optionsMenu.getItem(0) is set only when onCreateOptionsMenu has inflated the menu,
            // which it does not on one's own profile.
            if (optionsMenu.size() > 0) {
                optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(ctx, R.drawable.ic_points_route));
            }

            textViewTitleDivider.setText(R.string.routes_community);

            Glide.with(ctx)
                    .load(imageHeader)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .error(R.drawable.default_image)
                    .into(imageViewHeaderCompany);
            imageViewHeaderCompany.setVisibility(View.VISIBLE);
            // The 36 dp top padding moves the user header down below the company header image,
            // which is made visible just above.
            layoutHeaderUser.setPadding(0,(int)Tools.convertDpToPixel(36,ctx),0,0);

            profileImageUserBorder.setVisibility(View.VISIBLE);
            textViewNameCompany.setText(nameUser);
            textViewNameCompany.setVisibility(View.VISIBLE);

            //Aparición suave de la imagen de la empresa
            imageViewProfileCompany.setAlpha(0f);
            // The company image fades in over 250 ms; it becomes VISIBLE only when the animation
            // starts, so it never shows at full opacity before fading.
            imageViewProfileCompany.animate().alpha(1.0f).setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        imageViewProfileCompany.setVisibility(View.VISIBLE);
                    }
                });

            buttonFollow.setVisibility(View.GONE);

            textViewLayoutIdentifiedRoutes.setText(getString(R.string.routes));
            textViewNumIdentifiedRoutes.setText(numRoutes);
            textViewLayoutFollowersMembers.setText(getString(R.string.members));


            // This listener only exists for companies. At offset 0 the toolbar is transparent with
            // no title; once scrolled it turns white with the name. The isShow flag makes the
            // icon, elevation and title-visibility changes happen once per switch between the two
            // states instead of on every offset.
            appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                boolean isShow = true;

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // Offsets are negative while collapsing, so the absolute value is the distance
                    // scrolled; for example an offset of -150 with heightAnimation 300 gives alpha
                    // 0.5.
                    int scrollRange = Math.abs(verticalOffset);
                    if (scrollRange == 0) {
                        swipeRefreshLayout.setEnabled(true);
                        toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent));
                        textViewTitleToolbar.setText("");
                    } else {
                        swipeRefreshLayout.setEnabled(false);
                        toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                        textViewTitleToolbar.setText(nameUser);
                    }
                    if (scrollRange > 0) {
                        // Alpha rises linearly up to heightAnimation and stays at 1 past it; if
                        // heightAnimation is still 0, any scroll goes straight to alpha 1.
                        if (scrollRange <= heightAnimation) {
                            toolbar.setAlpha(scrollRange / (float) heightAnimation);
                        } else {
                            toolbar.setAlpha(1f);
                        }
                        if (isShow) {
                            toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
                            toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));
                            toolbar.setNavigationIcon(R.drawable.ic_back);
                            if (optionsMenu.size() > 0) {
                                optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(ctx, R.drawable.ic_points_black));
                            }
                            textViewTitleToolbar.setVisibility(View.VISIBLE);
                            isShow = false;
                        }
                    } else {
                        // Runs only when coming back to fully expanded after a collapse, and
                        // restores the transparent look set at the top of the company branch.
                        if (!isShow) {
                            toolbar.setAlpha(1f);
                            toolbar.setBackgroundColor(ContextCompat.getColor(ctx, R.color.transparent));
                            toolbar.setElevation(0);
                            toolbar.setNavigationIcon(R.drawable.ic_back_route);
                            if (optionsMenu.size() > 0) {
                                optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(ctx, R.drawable.ic_points_route));
                            }
                            textViewTitleToolbar.setVisibility(View.INVISIBLE);
                            isShow = true;
                        }
                    }
                }
            });

        } else {
            toolbar.setNavigationIcon(R.drawable.ic_back);
            textViewTitleToolbar.setText(nameUser);
            textViewTitleDivider.setText(R.string.routes_user);

            //Nivel
            if (constraintLayoutLevel.getVisibility() != View.VISIBLE) { //Solo realizo la animación la primera vez que se accede

                //Aparición suave del nivel del usuario
                constraintLayoutLevel.setAlpha(0f);
                constraintLayoutLevel.animate().alpha(1.0f).setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            constraintLayoutLevel.setVisibility(View.VISIBLE);
                        }
                    });

                // The ambassador badge sits inside the first-time block, so a later reload does
                // not change it.
                if (ambassador) {
                    imageViewAmbassador.setVisibility(View.VISIBLE);
                } else {
                    imageViewAmbassador.setVisibility(View.GONE);
                }
            }

            // level must be a numeric string; it is compared with the range constants in ascending
            // order, so the first limit it does not exceed picks the badge, and anything above the
            // fourth limit gets the fifth badge.
            int levelInt = Integer.parseInt(level);
            //Si nivel del 1 al 9
            if (levelInt <= Constants.USER_RANGE_LEVEL_1) {
                imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_1));
                //Si nivel del 10 al 19
            } else if (levelInt <= Constants.USER_RANGE_LEVEL_2) {
                imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_2));
                //Si nivel del 20 al 29
            } else if (levelInt <= Constants.USER_RANGE_LEVEL_3) {
                imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_3));
                //Si nivel del 30 al 39
            } else if (levelInt <= Constants.USER_RANGE_LEVEL_4) {
                imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_4));
                //Si nivel mayor o igual a 40
            } else {
                imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_5));
            }

            // The raw level string is shown next to the badge chosen above.
            textViewLevel.setText(level);

            buttonJoinCommunity.setVisibility(View.GONE);

            textViewLayoutIdentifiedRoutes.setText(getString(R.string.identified));
            // For users the counter shows identified places with Tools.formatDotNumber applied,
            // while the company branch shows the raw route count in the same view.
            textViewNumIdentifiedRoutes.setText(Tools.formatDotNumber(numPlaces));
        }

        //Descripción del usuario
        if (!description.equals("")) {
            textViewDescriptionProfile.setText(description);
            textViewDescriptionProfile.setVisibility(View.VISIBLE);
        } else {
            textViewDescriptionProfile.setVisibility(View.GONE);
        }

        layoutHeaderDetailUser.setVisibility(View.VISIBLE);
        Glide.with(ctx)
                .load(profilePic)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image)
                .into(imageViewProfilePic);

        textViewNumFollowers.setText(numFollowers);
        textViewNumFollowing.setText(numFollowing);

        // On one's own profile neither button is shown, so no follow, block or privacy handling
        // applies and the routes are shown without checks.
        if (idUserApp == Integer.parseInt(idUserProfile)) { //El usuario es el mismo
            buttonFollow.setVisibility(View.GONE);
            buttonJoinCommunity.setVisibility(View.GONE);
        } else {

            // Both buttons get labels matching typeFollow, even though only one of them will be
            // visible.
            if (typeFollow) { //Usuario seguido
                buttonFollow.setText(getString(R.string.unfollow));
                buttonFollow.setSelected(true);
                buttonJoinCommunity.setText(R.string.button_joined_community);
                buttonJoinCommunity.setSelected(true);
            } else {
                buttonFollow.setText(getString(R.string.follow));
                buttonFollow.setSelected(false);
                buttonJoinCommunity.setText(R.string.button_join_community);
                buttonJoinCommunity.setSelected(false);
            }

            // When either side has blocked the other, the block panel replaces the routes, the
            // stat taps are removed and the method returns early, so the privacy checks below are
            // skipped. The panel text changes only when the other user blocked the app user;
            // otherwise it keeps its layout text.
            if (blockedUser || otherBlockedMe) { //El usuario está bloqueado
                layoutPerfilOtherBlock.setVisibility(View.VISIBLE);

                if (isCompany) {
                    buttonJoinCommunity.setVisibility(View.VISIBLE);
                }else {
                    buttonFollow.setVisibility(View.VISIBLE);
                }
                layoutTitle.setVisibility(View.GONE);
                recyclerViewRoutes.setVisibility(View.GONE);
                layoutPerfilOtherPrivat.setVisibility(View.GONE);
                linearLayoutIdentifiedRoutes.setOnClickListener(null);
                followersLayout.setOnClickListener(null);
                followingLayout.setOnClickListener(null);

                if (otherBlockedMe) {
                    textViewUserBlock.setText(getString(R.string.other_user_blocked_you));
                }

                return;

            } else { //El usuario NO está bloqueado
                layoutPerfilOtherBlock.setVisibility(View.GONE);
                //Si el usuario NO es una empresa se mostrará el botón seguir
                if (isCompany) {
                    buttonJoinCommunity.setVisibility(View.VISIBLE);
                }else {
                    buttonFollow.setVisibility(View.VISIBLE);
                }
            }

            // A private profile that is not followed hides its routes and stat taps. For users
            // with a request still pending the follow button is restyled as pending, matching what
            // a tap on it would cancel.
            if (perfilPrivado.equals("1") && typeFollow == false) { //Perfil privado

                layoutTitle.setVisibility(View.GONE);
                layoutPerfilOtherPrivat.setVisibility(View.VISIBLE);
                linearLayoutIdentifiedRoutes.setOnClickListener(null);
                recyclerViewRoutes.setVisibility(View.GONE);
                followersLayout.setOnClickListener(null);
                followingLayout.setOnClickListener(null);
                if (!isCompany) {
                    if (pendingFollowRequest) {
                        buttonFollow.setText(getString(R.string.pending));
                        buttonFollow.setBackground(ContextCompat.getDrawable(ctx, R.drawable.follow_pending));
                        buttonFollow.setTextColor(ContextCompat.getColor(ctx, R.color.white));
                        buttonFollow.setSelected(true);
                    }
                }
            } else { //Perfil público o seguido por el usuario
                //Para usuarios que les sigues
                layoutTitle.setVisibility(View.VISIBLE);
                layoutPerfilOtherPrivat.setVisibility(View.GONE);
                recyclerViewRoutes.setVisibility(View.VISIBLE);
                // Listeners removed by an earlier blocked or private render are attached again
                // here, for example after an unblock triggers a reload.
                listenerLayoutsPerfil();
            }

        }


    }

    //Paginación infinita en Rutas
    private void listenerScrollRecyclerView() {
        // Created each time the first page builds a new layout manager. The page value the
        // listener reports is sent to getUserRoutes as the offset, with pullToRefresh true so the
        // company tutorial is not shown again during paging.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // After a short page or a 101 end of data, loadMore stays false, and later scroll
                // callbacks send nothing until a refresh resets it.
                if (loadMore) { //Sigue habiendo datos
                    getUserRoutes(true, page,true);

                    Tools.logFirebaseEvent(ctx, new String[]{"screen_name"}, new String[]{"profile other routes"}, "scroll", idUserProfile);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                setVisibleRoutesAnalytics(false);
            }
        };
        recyclerViewRoutes.addOnScrollListener(scrollListener);
    }

    //Carga de las rutas generadas por el usuario
    private void loadRoutes() {
        // The empty-routes panel appears only when routes would otherwise be visible: not blocked
        // either way, and public or followed. In the blocked and private cases their own panels
        // already explain the empty area, so it stays hidden.
        if (listRoutes.size() == 0) {
            if (!blockedUser && !otherBlockedMe && (!perfilPrivado.equals("1") || typeFollow == true)) {
                textViewTitleDivider.setVisibility(View.GONE);
                layoutRoutesEmpty.setVisibility(View.VISIBLE);
            } else {
                layoutRoutesEmpty.setVisibility(View.GONE);
            }
        } else {
            layoutRoutesEmpty.setVisibility(View.GONE);
        }
    }

    //Función para las impressiones
    //Comprobar los ítems visibles del recyclerview
    public void setVisibleRoutesAnalytics(boolean initAnalytics) {
        // Logs one impression per route the first time its row is completely visible; the route's
        // isVisible flag stops repeats. With false it does nothing.
        if (initAnalytics) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerViewRoutes.getLayoutManager();
            int firstItem = 0, lastItem = 0;

            if (linearLayoutManager != null) {
                // Both calls return -1 when no row is completely visible, and the firstItem check
                // below then skips the loop; for example, rows 2 to 5 fully visible log each of
                // those not yet flagged.
                firstItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                lastItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
            }

            if (firstItem > -1) {
                for (int i = firstItem; i <= lastItem; i++) {
                    RecyclerView.ViewHolder viewHolder = recyclerViewRoutes.findViewHolderForAdapterPosition(i);
                    // The progress row used for pagination is skipped; for the other rows,
                    // position i is used directly as an index into listRoutes.
                    if (!(viewHolder instanceof  ProfileRoutesAdapter.ViewHolderItemProgress) && listRoutes.size() > 0 && !listRoutes.get(i).isVisible()) {
                        listRoutes.get(i).setVisible(true);

                        Tools.logFirebaseEvent(ctx, new String[]{"impression_type"}, new String[]{"impression other user profile route"}, "impressions", listRoutes.get(i).getId(), Constants.ANALYTICS_TYPE_ROUTE);
                    }
                }
            }
        }
    }

    //API --> Obtener el perfil de la otra persona que se ha abierto
    private void getProfile(boolean pullToRefresh) {

        // Sends the profile id and parses the response on Volley's callback. Code 100 fills every
        // field, renders, and chains into the first route page; code 500 shows a toast. Any
        // missing key or unreadable date throws into the catch below, which skips the rest of the
        // handler, including rendering.
        try {
            JSONObject request = new JSONObject();
            request.put("idUser",idUserProfile);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.app.example/v19/users/getProfile.php",
                    request, response -> {

                try {
                    JSONObject result = new JSONObject(new String(response.data));

                    switch (result.getInt("rc")) {
                        case 100:

                            Date today = new Date();
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(today);
                            // Yesterday is today minus one calendar day, so the comparison below
                            // can label the last connection as today, yesterday, or its own date.
                            cal.add(Calendar.DATE, -1);

                            Date yesterday = cal.getTime();
                            // Both sides are formatted as day/month/year strings before comparing,
                            // so the time of day never affects the match.
                            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

                            JSONObject data = result.getJSONObject("data");

                            // Only username, full name and description are URL-decoded as UTF-8;
                            // the picture, header image and counters are stored exactly as
                            // received.
                            nameUser = URLDecoder.decode(data.getString("username"), "UTF-8");
                            fullname = URLDecoder.decode(data.getString("full_name"), "UTF-8");
                            description = URLDecoder.decode(data.getString("description"), "UTF-8");
                            profilePic = data.getString("profile_pic");
                            imageHeader = data.getString("image_header");
                            numFollowers = data.getString("num_followers");
                            numFollowing = data.getString("num_following");
                            numPlaces = data.getString("places_visited");
                            numRoutes = data.getString("num_routes");

                            // JSONObject.getBoolean throws when a key is missing or not a boolean,
                            // which sends control to the catch and leaves the previous screen
                            // state in place.
                            typeFollow = data.getBoolean("i_am_following");
                            blockedUser = data.getBoolean("blocked");
                            otherBlockedMe = data.getBoolean("other_blocked_me");
                            pendingFollowRequest = data.getBoolean("pending_follow_request");

                            perfilPrivado = data.getString("private");
                            level = data.getString("level");
                            connected = data.getBoolean("connected");
                            ambassador = data.getBoolean("ambassador");
                            isCompany = data.getBoolean("company");
                            hasReward = data.getBoolean("has_rewards");

                            //Última conexión
                            String dateLastConnection = data.getString("last_connection_date");
                            String hourLastConnection = data.getString("last_connection_hour");

                            // A last-connection date equal to today's gives the today-at label
                            // plus the hour, one equal to yesterday's gives yesterday-at, and any
                            // other date is shown as received followed by the at label and the
                            // hour.
                            if (format.format(today).equals(format.format(Objects.requireNonNull(format.parse(dateLastConnection))))) {
                                dateLastConnectionStr = getString(R.string.today_at) + " " + hourLastConnection;
                            } else if (format.format(yesterday).equals(format.format(Objects.requireNonNull(format.parse(dateLastConnection))))) {
                                dateLastConnectionStr = getString(R.string.yesterday_at) + " " + hourLastConnection;
                            } else {
                                dateLastConnectionStr = dateLastConnection + " " + getString(R.string.at) + " " + hourLastConnection;
                            }

                            // The last-route images are read only for one's own profile.
                            if (idUserApp == Integer.parseInt(idUserProfile)) { //El usuario es el mismo
                                lastRouteCreatedImage = data.getString("last_route_created_image");
                                lastRouteSavedImage = data.getString("last_route_saved_image");

                            }

                            // Rendering comes before stopping the refresh indicator and before
                            // loading routes, because getUserRoutes and loadRoutes read
                            // perfilPrivado, typeFollow and the block flags set above.
                            initLayoutsProfileOther();
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            // The first page always uses offset 0 without appending; pullToRefresh
                            // is passed along only to decide whether the company tutorial may
                            // show.
                            getUserRoutes(false, 0, pullToRefresh);
                            break;
                        
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            swipeRefreshLayout.setRefreshing(false);
                            break;
                        default:
                            break;
                    }

                    // Runs for every response code the JSON parse reaches, including 500, so the
                    // offset listener, refresh handler and picture tap are attached again on each
                    // response.
                    loadLayoutsHeaderProfile();

                } catch (JSONException | ParseException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


            }, error -> {
                // Network or HTTP errors only show a toast and stop the refresh indicator, so the
                // screen keeps whatever was shown before.
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                swipeRefreshLayout.setRefreshing(false);
            });

            // Requests go through the shared ApiRequestQueue instance obtained with the
            // application context.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //API --> Obtener las rutas generadas por la otra persona
    private void getUserRoutes(Boolean append, Integer offset, boolean pullToRefresh) {

        // Requests one page of routes with order "-1" and the given offset. With append false it
        // builds a new adapter and scroll listener on listRoutes; with append true it adds the
        // rows to the existing adapter. Code 101 stands for no routes at the start, or for the end
        // of the data while paging.
        try {
            JSONObject request = new JSONObject();
            request.put("idUser",idUserProfile);
            request.put("order","-1");
            request.put("offset",offset);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.app.example/v19/routes/getUserCreatedRoutes.php",
                    request, response -> {

                try {
                    JSONObject result = new JSONObject(new String(response.data));

                    switch (result.getInt("rc")) {
                        case 100:
                            JSONArray data = result.getJSONArray("data");

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject acts = data.getJSONObject(i);
                                String routeId = acts.getString("id");
                                // Name and image are URL-decoded as UTF-8; the distance, item
                                // count and rating strings are passed on unchanged.
                                String routeName = URLDecoder.decode(acts.getString("name"), "UTF-8");
                                String routeImage = URLDecoder.decode(acts.getString("image"), "UTF-8");
                                String routeDistance = acts.getString("distance");
                                // The visited percentage is stored already formatted, with " %"
                                // appended to the server value.
                                String routePercentage = acts.getString("percentage_visited") + " %";
                                String numItems = acts.getString("num_items");
                                boolean promoted = acts.getBoolean("promoted");
                                String rating = acts.getString("avg_rating");

                                // Two constructor arguments are given as null; promoted, distance
                                // and item count come from this route's entry.
                                ProfileRoute profileRoute = new ProfileRoute(routeId, routeName, routeImage, routePercentage, null, null, promoted, routeDistance, numItems);
                                profileRoute.setRating(rating);

                                if (i == 0) {
                                    firstItemRoute = profileRoute;
                                }

                                listRoutes.add(profileRoute);
                                // countList always equals listRoutes.size() after each added
                                // route.
                                countList = listRoutes.size();
                            }

                            if (append) {
                                // A page shorter than LIMIT ends pagination: for example, 20
                                // routes already listed and a page of 7 give 27 rows, loadMore
                                // false and the adapter's last-page mode on.
                                if (data.length() < LIMIT) { //Se ha llegado al final de los datos
                                    loadMore = false;
                                    adapter.lastLoadPagination(true);
                                }

                                adapter.setListRoutes(listRoutes);
                                // The inserted range starts at the old size: with 20 rows and a
                                // page of 20, positions 20 to 39 are announced as inserted.
                                adapter.notifyItemRangeInserted(listRoutes.size() - data.length(), data.length());

                            } else {
                                // The first page, or a refresh, gets a new adapter, layout manager
                                // and scroll listener; listRoutes is not cleared here, because
                                // refreshSwipe has already replaced it with an empty list.
                                adapter = new ProfileRoutesAdapter(ctx, listRoutes, idUserApp.toString(), idUserProfile);
                                linearLayoutManager = new LinearLayoutManager(ctx);
                                recyclerViewRoutes.setLayoutManager(linearLayoutManager);
                                recyclerViewRoutes.setAdapter(adapter);

                                listenerScrollRecyclerView();
                            }

                            break;
                        case 101:
                            // With no routes on the first load, the list is replaced with an empty
                            // one and given to the adapter, creating the adapter if none exists
                            // yet.
                            if (!append) {
                                listRoutes = new ArrayList<>();
                                if (adapter == null) {
                                    adapter = new ProfileRoutesAdapter(ctx, listRoutes, idUserApp.toString(), idUserProfile);
                                } else {
                                    adapter.setListRoutes(listRoutes);
                                    adapter.notifyDataSetChanged();
                                }
                            } else { //El usuario ha llegado al final de la paginación infinita
                                // A 101 while paging means there are no more routes: pagination
                                // stops and the adapter switches to its last-page mode.
                                loadMore = false;
                                adapter.lastLoadPagination(true);
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }

                    // Runs after every parsed response, so the empty-routes panel matches the list
                    // whatever the response code.
                    loadRoutes();

                    //Tutorial perfil empresas
                    if (!pullToRefresh && isCompany && displayTutorial && hasReward) {
                        //Tutorial en la página 1
                        tutorialCompanyPage1 = new FancyShowCaseView.Builder(ProfileOtherActivity.this)
                                .focusOn(imageViewProfilePic)
                                .backgroundColor(ContextCompat.getColor(ctx, R.color.black_tutorial_transparent))
                                .customView(R.layout.custom_tutorial_profile_company_page_1, view -> {
                                    TextView textViewDescription = view.findViewById(R.id.textViewDescription);
                                    textViewDescription.setText(getString(R.string.tutorial_profile_company_page_1,nameUser));
                                })
                                .build();

                        //Tutorial en la página 2
                        tutorialCompanyPage2 = new FancyShowCaseView.Builder(ProfileOtherActivity.this)
                                .focusOn(recyclerViewRoutes)
                                .backgroundColor(ContextCompat.getColor(ctx, R.color.black_tutorial_transparent))
                                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                .customView(R.layout.custom_tutorial_profile_company_page_2, view -> {

                                })
                                .build();

                        // The two pages show in order: first the profile picture with a text built
                        // from nameUser, then the route list in a rounded rectangle.
                        FancyShowCaseQueue queue = new FancyShowCaseQueue()
                                .add(tutorialCompanyPage1)
                                .add(tutorialCompanyPage2);
                        queue.show();

                        // Only completing the whole queue saves the preference as false; until
                        // then the tutorial can show again on a later first load.
                        queue.setCompleteListener(() -> {
                            displayTutorial = false;
                            SharedPreferences.Editor editor = ctx.getSharedPreferences("UserInfo", MODE_PRIVATE).edit();
                            editor.putBoolean("displayProfileCompanyTutorial", displayTutorial);
                            editor.apply();

                        });

                        //Evento firebase de apertura del tutorial del perfil de empresa
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"tutorial promotion profile"}, "open", idUserProfile, Constants.ANALYTICS_TYPE_PROFILE);

                    }

                    // The progress panel is hidden after any parsed response; only an exception or
                    // a network error leaves it on screen.
                    perfilProgressBarSeguir.setVisibility(View.GONE);

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            //Muestra la barra de progreso en la carga inicial
            if (!append) {
                perfilProgressBarSeguir.setVisibility(View.VISIBLE);
            }

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //API --> Hacer seguimiento de la otra persona
    private void setFollow() {

        // Sends the follow for idUserProfile. The button and typeFollow were already updated by
        // the caller, so success needs no further action, and a 500 or network error only shows a
        // toast.
        try {
            JSONObject request = new JSONObject();
            request.put("idOtherUser",idUserProfile);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.app.example/v19/users/setFollow.php",
                    request, response -> {

                try {
                    JSONObject result = new JSONObject(new String(response.data));

                    switch (result.getInt("rc")) {
                        case 100:
                            //Nothing
                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //API --> Bloquear a la otra persona
    private void setBlockUser(Boolean block) {

        // Sends the block flag for idUserProfile. On success it shows the matching toast, flips
        // blockedUser, shows the refresh indicator and reloads the profile, so
        // initLayoutsProfileOther redraws the block or visible state from the server's values.
        try {
            JSONObject request = new JSONObject();
            request.put("idUserBlocked",idUserProfile);
            request.put("block",block);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.app.example/v19/users/blockUser.php",
                    request, response -> {

                try {
                    JSONObject result = new JSONObject(new String(response.data));

                    switch (result.getInt("rc")) {
                        case 100:
                            String toastBlock;

                            if (block) {
                                toastBlock = getString(R.string.user_blocked);
                                Toast.makeText(getApplicationContext(), toastBlock, Toast.LENGTH_SHORT).show();
                            } else {
                                toastBlock = getString(R.string.user_unlocked);
                                Toast.makeText(getApplicationContext(), toastBlock, Toast.LENGTH_SHORT).show();
                            }

                            // The flip lets the menu label change at once; the reload below then
                            // overwrites blockedUser with the server's blocked value anyway.
                            blockedUser = !blockedUser;
                            swipeRefreshLayout.setRefreshing(true);
                            getProfile(false);

                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    //Fin llamada API para bloquear al usuario

    //Reporta a otro usuario
    private void reportUser(Integer reason) {
        // Sends the reason index chosen in reportUserSelect; success only shows a confirmation
        // toast, and nothing on screen changes.
        try {
            JSONObject data = new JSONObject();
            data.put("idUserReported", idUserProfile);
            data.put("reason", reason);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.app.example/v19/users/reportUser.php",
                    data, response -> {

                try {
                    JSONObject result = new JSONObject(new String(response.data));

                    switch (result.getInt("rc")) {
                        case 100:
                            String toastReport;
                            toastReport = getString(R.string.user_reported);
                            Toast.makeText(getApplicationContext(), toastReport, Toast.LENGTH_SHORT).show();

                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //API --> Solicitar seguir a la otra persona (por privacidad)
    private void setFollowRequest() {

        // Sends a follow request for a private profile. pendingFollowRequest becomes true only
        // after a successful response, although the button already showed pending when it was
        // tapped.
        try {
            JSONObject request = new JSONObject();
            request.put("idOtherUser",idUserProfile);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.app.example/v19/users/setFollowRequest.php",
                    request, response -> {

                try {
                    JSONObject result = new JSONObject(new String(response.data));

                    switch (result.getInt("rc")) {
                        case 100:
                            pendingFollowRequest = true;
                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //API --> Borrar la solicitud privada para seguir a la otra persona
    private void deleteFollowRequest() {

        // Cancels a pending follow request; pendingFollowRequest goes back to false only on
        // success, while the button was restored to follow as soon as it was tapped.
        try {
            JSONObject request = new JSONObject();
            request.put("idUserOther",idUserProfile);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.app.example/v19/users/deleteFollowRequest.php",
                    request, response -> {

                try {
                    JSONObject result = new JSONObject(new String(response.data));

                    switch (result.getInt("rc")) {
                        case 100:
                            pendingFollowRequest = false;
                            break;
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void initActivityResultLauncher() {
        activityResultUnfollowUser = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only an OK result is used. When it carries extras, typeInit replaces
                    // typeFollow; without extras the current value stays, and both buttons are
                    // relabelled either way, whichever of them is visible.
                    if (result.getResultCode() == Activity.RESULT_OK){

                        Intent data = result.getData();

                        if (data != null && data.getExtras() != null) {
                            typeFollow = data.getExtras().getBoolean("typeInit");
                        }

                        if (typeFollow) {
                            buttonFollow.setText(getString(R.string.unfollow));
                            buttonFollow.setSelected(true);
                            buttonJoinCommunity.setText(R.string.button_joined_community);
                            buttonJoinCommunity.setSelected(true);
                        } else {
                            buttonFollow.setText(getString(R.string.follow));
                            buttonFollow.setSelected(false);
                            buttonJoinCommunity.setText(R.string.button_join_community);
                            buttonJoinCommunity.setSelected(false);
                        }
                    }
                });
    }

}
