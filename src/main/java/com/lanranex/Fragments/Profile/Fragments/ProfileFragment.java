/*
 * Shows the signed-in user's own profile screen inside a drawer layout. On view creation it reads
 * the cached id, user type, name and picture from the "UserInfo" preferences, then posts the id to
 * the profile endpoint and fills the counters, description, level badge, route thumbnails and
 * drawer header from the JSON reply. The first reply (refresh false) also builds the toolbar, the
 * profile-picture click handler and the pull-to-refresh listener; later pull-to-refresh replies
 * only re-fill the views. Four result launchers copy edited name, bio, picture, following count,
 * notification settings or last route image back into the shared fields and views, and those
 * fields are passed out again the next time an editor opens.
 */
package com.lanranex.Fragments.Profile.Fragments;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;
import com.lanranex.Activities.General.ImageExpandedActivity;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Activities.Initial.Activities.MainActivity;
import com.lanranex.Activities.Profile.Activities.Configuration.ConfigurationProfileActivity;
import com.lanranex.Activities.Profile.Activities.EditProfileActivity;
import com.lanranex.Activities.Profile.Activities.Help.HelpPerfilActivity;
import com.lanranex.Activities.Profile.Activities.IdentifiedActivity;
import com.lanranex.Activities.Profile.Activities.Legal.LegalActivity;
import com.lanranex.Activities.Profile.Activities.Notifications.NotificationsProfileActivity;
import com.lanranex.Activities.Profile.Activities.ProfileFollowersActivity;
import com.lanranex.Activities.Profile.Activities.ProgressUserActivity;
import com.lanranex.Activities.Profile.Activities.ShareCodeSingInActivity;
import com.lanranex.Activities.Routes.Activities.MyRoutesActivity;
import com.lanranex.Activities.Routes.Activities.SavedRoutesActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.CircleImageView;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the profile screen and the drawer's item listener; createToolbar casts the host to
 * MainActivity, so the fragment must be hosted there.
 */
public class ProfileFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Public so the host can reach it; it only gets its menu, navigation icon and styling once
     * createToolbar runs.
     */
    public Toolbar toolbar;
    /**
     * Filled by initLayoutsPerfilAndDrawer after a successful reply; nombreDrawer and emailDrawer
     * live in the navigation view header, not in the main layout.
     */
    private TextView textViewNumFollowers, textViewNumFollowing, textViewPlacesVisited, textViewTitleToolbar, textViewLevel, textViewRegistrationCode,
            descripcionPerfil, emailDrawer, nombreDrawer;
    private LinearLayout followingLayout, followersLayout, progressBar, linearLayoutidentificados, layoutHeaderInfo, linearLayoutRegistrationCode;
    private ConstraintLayout constraintLayoutLevel, itemMyRoutes, itemSavedRoutes;
    private ImageView backheader, imageViewLevel, informationRegisterCode, imageViewMyRoutes, imageViewSavedRoutes  ;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    /**
     * Holds the toolbar menu after createToolbar; it stays null until the first profile reply
     * arrives.
     */
    public Menu mMenu;

    private CircleImageView imageViewProfilePic, profileDrawer;

    /**
     * Set to the application context in onCreateView, so Glide loads, toasts and Tools calls made
     * with it are tied to the application rather than to the activity.
     */
    private Context ctx = null;

    /**
     * Hold the last values read from the server or returned by an editor. Each stays null until
     * the first successful reply, except profilePic and username, which are seeded from
     * preferences.
     */
    private String username, description, profilePic, numFollowers, numFollowing, numPlaces, email, level, notificationPushComment, registrationCode,
            notificationPushLike, notificationPushReminder, notificationPushFollow, notificationPushChat, notificationPushRouteReview, perfilPrivado;

    /**
     * Only overwritten when the reply contains the matching key, so a reply without it keeps the
     * previous thumbnail address, which may be null.
     */
    public String lastRouteCreatedImage, lastRouteSavedImage;

    /**
     * idUserApp is 0 when preferences have no "idUser"; that 0 is still sent to the server as is.
     */
    private Integer idUserApp, userType;

    // LAUNCHER
    private ActivityResultLauncher<Intent> activityResultEditProfile, activityResultUpdateFollowers, activityResultUpdateConfiguration, activityResultModifyNumRoutes;

    /**
     * Shared by every guarded click handler, so one tap blocks all guarded views for delayClick
     * ms. Example: a tap at 5000 ms elapsed sets it to 5000; a tap at 5600 gives 600 < 1000 and is
     * ignored; a tap at 6100 gives 1100 and goes through.
     */
    private long mLastClickTime = 0;
    /**
     * Window in milliseconds compared against SystemClock.elapsedRealtime differences in the click
     * guards.
     */
    private final Integer delayClick = 1000; // Delay 1000 miliseconds (1 seconds)

    /**
     * Both default to 0 and are only replaced when the server reply has "gender"/"age" or the
     * profile editor returns them; they are forwarded to EditProfileActivity.
     */
    private int gender = 0;
    private int age = 0;

    /**
     * Steps run in a fixed order: read cached prefs, register the result launchers, bind every
     * view, wire listeners, then request the profile. The request must come last because its
     * callback writes into the bound views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // We init the fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // The application context outlives the fragment; it is later used for Glide and toasts
        // inside network callbacks.
        ctx = requireActivity().getApplication();

        // Values here are written elsewhere at sign-in; the defaults (0, normal user, default
        // picture address) apply when a key is missing.
        SharedPreferences preferences = requireActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        idUserApp = preferences.getInt("idUser", 0);
        userType = preferences.getInt("userType", Constants.USER_TYPE_NORMAL);
        profilePic = preferences.getString("profilePic", "https://api.photoroutes.example/admin/img/places/default_image.jpg");
        // Launchers must be registered before the fragment reaches STARTED, which the Activity
        // Result API requires; onCreateView runs before that point.
        initActivityResultLauncher();

        try {
            // Stored names are URL-encoded, so decoding turns "%20" and "+" into spaces, e.g.
            // "Ana%20Luz" becomes "Ana Luz". If the exception were thrown, username would keep its
            // previous value.
            username = URLDecoder.decode(preferences.getString("userName", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        progressBar = view.findViewById(R.id.perfilProgressBar);

        LottieAnimationView animationView = view.findViewById(R.id.progressLottie);
        // Starts the loading animation; the surrounding progressBar is hidden at the end of
        // initLayoutsPerfilAndDrawer or by the request's error handler.
        animationView.playAnimation();

        // Raises the loader above sibling views so it covers the profile content while the request
        // is pending.
        progressBar.bringToFront();

        textViewNumFollowers = view.findViewById(R.id.numFollowers);
        textViewNumFollowing = view.findViewById(R.id.numFollowing);
        textViewPlacesVisited = view.findViewById(R.id.numIdentifiedRoutes);

        imageViewProfilePic = view.findViewById(R.id.profileImageUser);
        navigationView = view.findViewById(R.id.nav_view);

        swipeRefreshLayout = view.findViewById(R.id.perfilSwipeRefreshLayout);
        // Pull-to-refresh stays disabled until the first successful reply enables it, so no
        // refresh can start before the views have data.
        swipeRefreshLayout.setEnabled(false);

        followersLayout = view.findViewById(R.id.followers);
        followingLayout = view.findViewById(R.id.following);
        descripcionPerfil = view.findViewById(R.id.textViewDescriptionProfile);
        textViewTitleToolbar = view.findViewById(R.id.main_toolbar_title);
        toolbar = view.findViewById(R.id.toolbar);
        drawer = view.findViewById(R.id.drawer_layout);
        imageViewLevel = view.findViewById(R.id.imageViewLevel);
        textViewLevel = view.findViewById(R.id.textViewLevel);
        linearLayoutidentificados = view.findViewById(R.id.linearLayoutidentificados);
        layoutHeaderInfo = view.findViewById(R.id.layoutHeaderInfo);
        constraintLayoutLevel = view.findViewById(R.id.constraintLayoutLevel);
        itemMyRoutes = view.findViewById(R.id.itemMyRoutes);
        itemSavedRoutes = view.findViewById(R.id.itemSavedRoutes);
        imageViewMyRoutes = view.findViewById(R.id.imageViewMyRoutes);
        imageViewSavedRoutes = view.findViewById(R.id.imageViewSavedRoutes);

        // Header views belong to the NavigationView, not to the inflated fragment layout, so they
        // must be looked up through header 0.
        View headerView = navigationView.getHeaderView(0);
        profileDrawer = headerView.findViewById(R.id.profilePic);
        nombreDrawer = headerView.findViewById(R.id.userNameProfile);
        emailDrawer = headerView.findViewById(R.id.emailProfile);
        backheader = headerView.findViewById(R.id.backdrawer);
        textViewRegistrationCode = headerView.findViewById(R.id.textViewRegistrationCode);
        linearLayoutRegistrationCode = headerView.findViewById(R.id.linearLayoutRegistrationCode);
        informationRegisterCode = headerView.findViewById(R.id.informationRegisterCode);

        // Glide for "profilePic"
        Glide.with(ctx).load(profilePic).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(imageViewProfilePic);
        // Clips the drawn picture to the view's outline so the image follows the view's shape.
        imageViewProfilePic.setClipToOutline(true);

        // Listener layouts header
        listenerLayoutsPerfil();

        // We get the profile
        getProfile(false);

        return view;
    }

    /**
     * Wires all click handlers once per view creation. Every handler except the drawer's back
     * button goes through the shared mLastClickTime guard to drop double taps.
     */
    private void listenerLayoutsPerfil() {

        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the drawer icons in their own drawable colours instead of the
        // default tint.
        navigationView.setItemIconTintList(null);

        // The header's back image only closes the drawer; it does not use the click guard.
        backheader.setOnClickListener(view -> drawer.closeDrawer(GravityCompat.START));

        followersLayout.setOnClickListener(view -> {

            // Returns early when the last accepted tap was less than delayClick ms ago.
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;

            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(getActivity(), ProfileFollowersActivity.class);
            // Concatenating with "" turns the Integer id into a string, e.g. 42 becomes "42". Me
            // and Other get the same id because this list belongs to the signed-in user.
            intent.putExtra("idUserMe", idUserApp+"");
            intent.putExtra("nameUser", username);
            intent.putExtra("idUserOther", idUserApp+"");
            intent.putExtra("seguidores", numFollowers);
            intent.putExtra("seguidos", numFollowing);
            // typeOnClick distinguishes the two entry points: 1 here for followers, 2 in the
            // following handler.
            intent.putExtra("typeOnClick", 1);
            // The result comes back through activityResultUpdateFollowers, which only refreshes
            // the following count.
            activityResultUpdateFollowers.launch(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"seguidores"}, "open");

        });

        followingLayout.setOnClickListener(view -> {

            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;

            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(getActivity(), ProfileFollowersActivity.class);
            intent.putExtra("idUserMe", idUserApp+"");
            intent.putExtra("nameUser", username);
            intent.putExtra("idUserOther", idUserApp+"");
            intent.putExtra("seguidores", numFollowers);
            intent.putExtra("seguidos", numFollowing);
            intent.putExtra("typeOnClick", 2);
            activityResultUpdateFollowers.launch(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"seguidores"}, "open");
        });

        // The level badge opens the progress screen with no extras and without expecting a result.
        imageViewLevel.setOnClickListener(view -> {

            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;

            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(ctx, ProgressUserActivity.class);
            startActivity(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"progreso usuario"}, "open");
        });

        linearLayoutidentificados.setOnClickListener(view -> {

            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;

            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(ctx, IdentifiedActivity.class);
            intent.putExtra("idUser", idUserApp.toString());
            // numPlaces is the string from the last profile reply, so it is null if the request
            // has not succeeded yet.
            intent.putExtra("identificados", numPlaces);
            startActivity(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"identificados"}, "open");

        });

        // Passes the current registrationCode, which is only set after a successful profile reply.
        informationRegisterCode.setOnClickListener(view -> {

            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;

            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(ctx, ShareCodeSingInActivity.class);
            intent.putExtra("shareCode", registrationCode);
            startActivity(intent);

        });

        // My routes is opened through activityResultModifyNumRoutes, so returning with RESULT_OK
        // can replace the "my routes" thumbnail.
        itemMyRoutes.setOnClickListener(v -> {

            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;

            mLastClickTime = SystemClock.elapsedRealtime();

            Tools.logFirebaseEvent(requireActivity().getApplicationContext(),new String[]{"to"},new String[]{"my routes"}, "open");

            Intent intent = new Intent(getActivity(), MyRoutesActivity.class);
            activityResultModifyNumRoutes.launch(intent);

        });

        // Saved routes is started without a result launcher, so its thumbnail only changes on the
        // next profile load.
        itemSavedRoutes.setOnClickListener(v -> {

            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;

            mLastClickTime = SystemClock.elapsedRealtime();

            Tools.logFirebaseEvent(requireActivity().getApplicationContext(),new String[]{"to"},new String[]{"saved routes"}, "open");

            startActivity(new Intent(getActivity(), SavedRoutesActivity.class));
        });
    }

    /**
     * Runs only from loadLayoutsHeaderPerfil, which getProfile calls only when refresh is false,
     * so the menu is inflated once per view creation.
     */
    public void createToolbar(){
        // The network callback can arrive after the fragment has left its activity; the
        // getActivity check skips toolbar setup in that case.
        if (getActivity() != null) {

            toolbar.inflateMenu(R.menu.menu_profile);
            mMenu = toolbar.getMenu();

            // Reads the host's newNotifications flag to pick the badge or plain bell icon for menu
            // item 0.
            if (((MainActivity) requireActivity()).newNotifications)
                mMenu.getItem(0).setIcon(R.drawable.ic_notificaciones_perfil_notification);
            else
                mMenu.getItem(0).setIcon(R.drawable.ic_notificaciones_perfil);

            // Returning false leaves the click unconsumed after the notifications branch has run.
            toolbar.setOnMenuItemClickListener(item -> {

                if (item.getItemId() == R.id.notifications) {

                    Intent intent = new Intent(getActivity(), NotificationsProfileActivity.class);
                    startActivity(intent);

                    // Opening the notifications screen clears the badge here, resets the host
                    // flag, and switches bottom navigation item 2 back to its selected profile
                    // icon.
                    mMenu.getItem(0).setIcon(R.drawable.ic_notificaciones_perfil);
                    ((MainActivity) requireActivity()).newNotifications = false;
                    ((MainActivity) requireActivity()).bottomNavigationView.getMenu().getItem(2).setIcon(R.drawable.ic_navbar_profile_selected);

                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"notificaciones"}, "open");
                }

                return false;
            });

            toolbar.setNavigationIcon(R.drawable.ic_hamburguer_perfil);
            // Toggles the start drawer: closes it if open, otherwise opens it, then logs the
            // action through Tools.
            toolbar.setNavigationOnClickListener(view -> {

                if (drawer.isDrawerOpen(GravityCompat.START))
                    drawer.closeDrawer(GravityCompat.START);
                else
                    drawer.openDrawer(GravityCompat.START);

                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"open hamburger profile"}, "select_action");
            });

            // Forces a white toolbar with no elevation so it blends with the profile header.
            toolbar.setBackgroundColor(getResources().getColor(R.color.white));
            toolbar.setElevation(0);
            textViewTitleToolbar.setText(username);
            textViewTitleToolbar.setTypeface(ResourcesCompat.getFont(ctx,R.font.firasans_bold));
            textViewTitleToolbar.setLetterSpacing(0);
            // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid
            // scaling it a second time.
            textViewTitleToolbar.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_toolbar));
        }
    }

    /* Main methods to load some stuff */
    private void loadLayoutsHeaderPerfil(){

        // Create the Toolbar
        createToolbar();

        // Select a new image profile
        selectImagePerfil();

        // Set the listener of the SwipeRefreshLayout
        refreshSwipe();
    }

    /* Method to open the profile picture, or the profile editor if it is the default one */
    private void selectImagePerfil() {
        // Tapping the picture opens the profile editor when profilePic equals the fixed
        // default-image address, so the user can pick a new one; any other picture opens full
        // screen instead.
        imageViewProfilePic.setOnClickListener(view -> {

            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;

            mLastClickTime = SystemClock.elapsedRealtime();

            // If user has a default profile image, we open to set a new one on edit profile
            if (profilePic.equals("https://api.photoroutes.example/admin/img/users/testDefault.jpg")){
                // Intent to "EditProfileActivity"
                Intent intentEditPerfil = new Intent(getActivity(), EditProfileActivity.class);
                // Same extras as the drawer's edit item, so both paths hand the editor the current
                // name, email, bio, gender and age.
                intentEditPerfil.putExtra("imageperfil", profilePic);
                intentEditPerfil.putExtra("nameUser", username);
                intentEditPerfil.putExtra("emailUser", email);
                intentEditPerfil.putExtra("descripcionUser", description);
                intentEditPerfil.putExtra("gender", gender);
                intentEditPerfil.putExtra("age", age);
                activityResultEditProfile.launch(intentEditPerfil);

                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"edit profile"}, "open");
            }else { //Else, show the current one expanded

                // Intent to "ImageExpandedActivity"
                Intent intent = new Intent(ctx, ImageExpandedActivity.class);
                intent.putExtra("idUser", String.valueOf(idUserApp)); // = User's id
                intent.putExtra("title", username); // = User's name profile
                intent.putExtra("image", profilePic); // = User's current profile image
                intent.putExtra("circle", true);
                // A scene transition bundle from the host activity animates the move into the
                // expanded image screen.
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());

                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"profile image"}, "open");
            }
        });
    }

    /**
     * Registers the four launchers. Each callback acts only on RESULT_OK, so a cancelled screen
     * leaves fields and views unchanged.
     */
    private void initActivityResultLauncher(){

        // LAUNCHER TO UPDATE USER'S PROFILE INFORMATION (BIO, ETC...) (IF IT CONTAINS CHANGES)
        activityResultEditProfile = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        // With a null Intent the old field values are kept, yet the views below
                        // are still refreshed from them.
                        if (data != null) {

                            // We take the new values of the user's profile
                            username = data.getStringExtra("nameProfile");
                            description = data.getStringExtra("description");
                            // The returned address replaces profilePic, which the picture click
                            // handler then compares against the default address.
                            profilePic = data.getStringExtra("imageProfile");
                            gender = data.getIntExtra("gender", 0);
                            age = data.getIntExtra("age", 0);
                        }

                        // We edit Profile UI (NAME USER, DESCRIPTION USER & PROFILE IMAGE)
                        textViewTitleToolbar.setText(username);

                        // An empty description hides the text view instead of showing a blank
                        // line.
                        if (!description.isEmpty()){
                            descripcionPerfil.setText(description);
                            descripcionPerfil.setVisibility(View.VISIBLE);
                        } else descripcionPerfil.setVisibility(View.GONE);

                        // The new picture is loaded into both the header image and the drawer
                        // avatar, with a default drawable on error.
                        Glide.with(ctx).load(profilePic).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(imageViewProfilePic);

                        // We edit Drawer UI (NAME USER & PROFILE IMAGE)
                        nombreDrawer.setText(username);
                        Glide.with(ctx).load(profilePic).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(profileDrawer);
                    }
                });

        // LAUNCHER TO UPDATE THE NUMBER OF FOLLOWING
        activityResultUpdateFollowers = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        if (data != null) { // We get the new number of following
                            // A missing "numFollowing" extra yields 0, so the counter would show
                            // "0".
                            numFollowing = String.valueOf(data.getIntExtra("numFollowing", 0));
                        }

                        // And set the new number of following
                        textViewNumFollowing.setText(numFollowing);
                    }
                }
        );

        // LAUNCHER TO UPDATE THE CONFIGURATION (NOTIFICATIONS & PRIVATE PROFILE)
        activityResultUpdateConfiguration = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only the stored settings change here; nothing is shown. They are read again
                    // when the configuration item next builds its Intent.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();

                        // The new settings are only stored here, not shown. They are passed back
                        // to ConfigurationProfileActivity the next time it opens.
                        if (data != null && data.getExtras() != null){

                            // getStringExtra yields null for any key the settings screen did not
                            // return, overwriting the previous value.
                            notificationPushChat = data.getStringExtra("notificationPushChat");
                            notificationPushComment = data.getStringExtra("notificationPushComment");
                            notificationPushFollow = data.getStringExtra("notificationPushFollow");
                            notificationPushLike = data.getStringExtra("notificationPushLike");
                            notificationPushRouteReview = data.getStringExtra("notificationPushRouteReview");
                            notificationPushReminder = data.getStringExtra("notificationPushReminder");
                            perfilPrivado = data.getStringExtra("perfilPrivado");

                        }
                    }
                }
        );

        // LAUNCHER TO UPDATE THE IMAGE OF THE LAST CREATED ROUTE
        activityResultModifyNumRoutes = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();

                        // The thumbnail is reloaded even when data is null, using whatever address
                        // lastRouteCreatedImage already held.
                        if (data != null) lastRouteCreatedImage = data.getStringExtra("imageRouteCreated");

                        //Update data
                        Glide.with(ProfileFragment.this).load(lastRouteCreatedImage).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(imageViewMyRoutes);
                    }
                }
        );
    }

    /**
     * Handles drawer taps. Every branch makes its item non-checkable so the drawer does not keep
     * it highlighted, and the drawer is closed after the switch whichever item was chosen.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){

            case R.id.help:
                // The item is not kept as checked
                item.setCheckable(false);

                // Help and legal are plain launches with no result handling.
                Intent intent = new Intent(getActivity(), HelpPerfilActivity.class);
                startActivity(intent);

                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"help profile"}, "open");

                break;
            case R.id.legal:
                // The item is not kept as checked
                item.setCheckable(false);

                startActivity(new Intent(getActivity(), LegalActivity.class));

                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"legal profile"}, "open");

                break;
            case R.id.configuration:
                // The item is not kept as checked
                item.setCheckable(false);

                // Passes the stored notification and privacy values; the edited ones return
                // through activityResultUpdateConfiguration.
                Intent intentConfiguration = new Intent(getActivity(), ConfigurationProfileActivity.class);
                intentConfiguration.putExtra("notificationPushChat", notificationPushChat);
                intentConfiguration.putExtra("notificationPushComment", notificationPushComment);
                intentConfiguration.putExtra("notificationPushFollow", notificationPushFollow);
                intentConfiguration.putExtra("notificationPushLike", notificationPushLike);
                intentConfiguration.putExtra("notificationPushRouteReview", notificationPushRouteReview);
                intentConfiguration.putExtra("notificationPushReminder", notificationPushReminder);
                intentConfiguration.putExtra("perfilPrivado", perfilPrivado);
                activityResultUpdateConfiguration.launch(intentConfiguration);

                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"configuracion profile"}, "open");

                break;
            // Mirrors the default-picture branch of selectImagePerfil, sharing
            // activityResultEditProfile so both paths refresh the same views.
            case R.id.editarPerfil:
                // The item is not kept as checked
                item.setCheckable(false);

                // Intent to "EditProfileActivity"
                Intent intentEditPerfil = new Intent(getActivity(), EditProfileActivity.class);
                intentEditPerfil.putExtra("imageperfil", profilePic);
                intentEditPerfil.putExtra("nameUser", username);
                intentEditPerfil.putExtra("emailUser", email);
                intentEditPerfil.putExtra("descripcionUser", description);
                intentEditPerfil.putExtra("gender", gender);
                intentEditPerfil.putExtra("age", age);
                activityResultEditProfile.launch(intentEditPerfil);

                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"edit profile"}, "open");

                break;
            case R.id.cerrarSesion:
                // The item is not kept as checked
                item.setCheckable(false);

                // The themed wrapper gives the platform AlertDialog the app's dialog style.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyle));

                builder.setTitle(getString(R.string.sign_out)).setMessage(getString(R.string.close_app_question))
                        .setPositiveButton(getString(R.string.yes), (dialog, which) -> {

                            // Sign-out clears local data first: cache, app data, the device token,
                            // and the Google session when userType marks a Google account.
                            Tools.deleteCache(getActivity()); // Delete cache
                            Tools.clearApplicationData(ctx); // Delete cache and storage of app

                            // Remove the token device if exists (we will create a new one when login again)
                            Tools.removeDeviceToken(ctx);

                            if (userType == Constants.USER_TYPE_GOOGLE) Tools.signOutGoogle(ctx); // If user is connected with google, we sign out from google server

                            // We also remove the id and uuid user
                            SharedPreferences prefs = requireActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                            // Removes only the id and uuid keys from "UserInfo"; other keys in
                            // that file are left as they are.
                            prefs.edit().remove("idUser").remove("uuid").apply();

                            // We close session in server configuration
                            Tools.closeUserSession(ctx,true, () -> {
                                // Update firstTimeLoginOpen
                                Constants.firstTimeLoginOpen = true;

                                // We close this dialog
                                dialog.cancel();

                                // finishAffinity closes every activity in this task, then
                                // InitialActivity starts with "closeSession" set so it can tell it
                                // was reached by signing out.
                                requireActivity().finishAffinity();
                                Intent intentInitial = new Intent(requireActivity().getApplicationContext(), InitialActivity.class);
                                intentInitial.putExtra("closeSession", true);
                                requireActivity().startActivity(intentInitial);

                                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"log out"}, "open");

                            });
                        })
                        .setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());

                AlertDialog alert = builder.create();
                // The drawer is closed right after this line while the dialog stays open.
                alert.show();
                break;
        }

        drawer.closeDrawer(GravityCompat.START);

        // Returning true reports the item as handled; because each branch made the item
        // non-checkable, it is not left selected.
        return true;

    }

    /**
     * Pull-to-refresh requests the profile with refresh true, which re-fills the views without
     * rebuilding the toolbar or click handlers.
     */
    private void refreshSwipe(){
        swipeRefreshLayout.setOnRefreshListener(() -> getProfile(true));
    }

    /**
     * Copies the fields from the last reply into the header, drawer, level badge and route tiles,
     * then hides the loader. Called on every successful reply, first load or refresh.
     */
    private void initLayoutsPerfilAndDrawer(){

        // Counts arrive as strings from the server and are shown as received.
        textViewNumFollowers.setText(numFollowers); // Set number of followers
        textViewNumFollowing.setText(numFollowing); // Set number of following
        textViewPlacesVisited.setText(numPlaces); // Set number of places visieted
        layoutHeaderInfo.setVisibility(View.VISIBLE);

        // Uses equals("") here, while the edit-result callback uses isEmpty; both hide the view
        // for an empty description.
        if (!description.equals("")){
            descripcionPerfil.setText(description); // Description
            descripcionPerfil.setVisibility(View.VISIBLE);
        }else{
            descripcionPerfil.setVisibility(View.GONE);
        }

        // Set the nameProfile, email profile and the profile image
        nombreDrawer.setText(username);
        Glide.with(ctx).load(profilePic).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(profileDrawer);
        emailDrawer.setText(email);

        textViewRegistrationCode.setText(registrationCode);
        // The share listener is set again on each load, replacing the previous one, and always
        // reads the current registrationCode.
        linearLayoutRegistrationCode.setOnClickListener(v -> {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Sends a fixed invitation text with the code appended as plain text; no chooser is
            // built, so the system picks how to resolve ACTION_SEND.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Regístrate en Identify usando mi código. ¡Ambos recibiremos una recompensa! Código: "+registrationCode+"\nhttps://play.google.com/store/apps/details?id=com.mapify&hl=es_419");
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        });


        // Set nivel Profile
        int levelUser = Integer.parseInt(level);
        // Picks the first band whose upper bound is at or above the level; a level above
        // USER_RANGE_LEVEL_5 sets no drawable, leaving the previous badge.
        if (levelUser <= Constants.USER_RANGE_LEVEL_1) imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_1));
        else if (levelUser <= Constants.USER_RANGE_LEVEL_2) imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_2));
        else if (levelUser <= Constants.USER_RANGE_LEVEL_3) imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_3));
        else if (levelUser <= Constants.USER_RANGE_LEVEL_4) imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_4));
        else if (levelUser <= Constants.USER_RANGE_LEVEL_5) imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_5));

        // The raw level string is shown next to the badge.
        textViewLevel.setText(level);
        // The fade only runs while the level block is not visible, so a refresh does not replay
        // it.
        if (constraintLayoutLevel.getVisibility() != View.VISIBLE){
            // Fade in animation for the level layout
            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            // Fades from alpha 0 to 1 over 400 ms, slowing toward the end.
            fadeInAnimation.setDuration(400);
            fadeInAnimation.setInterpolator(new DecelerateInterpolator());
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The block is made visible only when the animation starts, so it never
                    // appears at full opacity before fading.
                    constraintLayoutLevel.setVisibility(View.VISIBLE);
                }

                @Override public void onAnimationEnd(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }
            });

            constraintLayoutLevel.startAnimation(fadeInAnimation);
        }

        // Route tiles load with a cross-fade; a null address falls back to the default drawable
        // through error().
        Glide.with(this).load(lastRouteCreatedImage).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).transition(DrawableTransitionOptions.withCrossFade()).error(R.drawable.default_image).into(imageViewMyRoutes);

        Glide.with(this).load(lastRouteSavedImage).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).transition(DrawableTransitionOptions.withCrossFade()).error(R.drawable.default_image).into(imageViewSavedRoutes);

        // Hiding the loader last means it covers the header until every view above has been
        // filled.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Posts the user id to the profile endpoint and handles the reply on Volley's callbacks. With
     * refresh false it also builds the toolbar and listeners after the reply, whether the server
     * succeeded, failed or returned an unknown code.
     */
    private void getProfile(Boolean refresh){

        try {

            // Data to send
            JSONObject params = new JSONObject();
            // idUserApp is boxed; JSONObject puts it as a number.
            params.put("idUser", idUserApp);

            // Request Queue
            VolleyMultipartRequest requestProfile = new VolleyMultipartRequest(Request.Method.POST, "https://api.photoroutes.example/v19/users/getProfile.php", params, response -> {
                try {
                    // new String(byte[]) decodes the body with the platform default charset before
                    // JSON parsing.
                    String rs = new String(response.data);
                    JSONObject resultResponse = new JSONObject(rs);

                    // We get the 'rc' value
                    int rc = resultResponse.getInt("rc");
                    // rc 100 fills the fields and views, 500 shows a toast and stops the spinner;
                    // any other rc changes nothing. After the switch, loadLayoutsHeaderPerfil runs
                    // whenever refresh is false.
                    switch (rc){

                        // After filling the views, this branch stops the refresh spinner if it is
                        // running or refresh was requested, and enables pull-to-refresh the first
                        // time.
                        case 100:

                            // We get data values from the server
                            JSONObject profileData = resultResponse.getJSONObject("data");

                            // Name, description and email are URL-decoded; the picture address,
                            // counts and flags are used as received.
                            username = URLDecoder.decode(profileData.getString("username"), "UTF-8");
                            description = URLDecoder.decode(profileData.getString("description"), "UTF-8");
                            profilePic = profileData.getString("profile_pic");

                            numFollowers = profileData.getString("num_followers");
                            numFollowing = profileData.getString("num_following");
                            numPlaces = profileData.getString("places_visited");
                            email = URLDecoder.decode(profileData.getString("user_email"), "UTF-8");

                            // Privacy and notification flags are kept as strings and forwarded
                            // unchanged to ConfigurationProfileActivity.
                            perfilPrivado = profileData.getString("private");

                            // Optional keys: without them the thumbnail fields keep their earlier
                            // values.
                            if (profileData.has("last_route_created_image")) {
                                lastRouteCreatedImage = profileData.getString("last_route_created_image");
                            }

                            if (profileData.has("last_route_saved_image")) {
                                lastRouteSavedImage = profileData.getString("last_route_saved_image");
                            }

                            notificationPushLike = profileData.getString("post_like_notification");
                            notificationPushComment = profileData.getString("post_comment_notification");
                            notificationPushRouteReview = profileData.getString("route_review_notification");
                            notificationPushReminder = profileData.getString("reminder_notification");
                            notificationPushFollow = profileData.getString("follow_notification");
                            notificationPushChat = profileData.getString("chat_notification");

                            // getString throws JSONException for any missing required key, so one
                            // absent field skips the rest of the branch.
                            level = profileData.getString("level");
                            registrationCode = profileData.getString("code");

                            // gender and age arrive as strings and are parsed to int; a
                            // non-numeric value throws NumberFormatException, which this catch
                            // block does not handle.
                            if (profileData.has("gender"))gender = Integer.parseInt(profileData.getString("gender"));

                            if (profileData.has("age")) age = Integer.parseInt(profileData.getString("age"));

                            // We init all the layouts
                            initLayoutsPerfilAndDrawer();

                            // If the swipeRefreshLayout is active
                            if (swipeRefreshLayout.isRefreshing() || refresh) swipeRefreshLayout.setRefreshing(false);
                            // If the swipeRefreshLayout is disabled
                            if (!swipeRefreshLayout.isEnabled()) swipeRefreshLayout.setEnabled(true);

                            break;
                        // A server-reported error leaves the previous values on screen and only
                        // stops the refresh spinner.
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            swipeRefreshLayout.setRefreshing(false);
                            break;
                    }
                    // We try to load the layout onlt if is not refreshing
                    if (!refresh) loadLayoutsHeaderPerfil();

                } catch (JSONException | UnsupportedEncodingException e) {
                    // A JSON or decoding failure is only logged; the steps after it in this
                    // callback, including loadLayoutsHeaderPerfil, do not run.
                    e.printStackTrace();
                }
            }, error -> {
                // Network or HTTP failure: toast, stop the spinner and hide the loader so the
                // screen is not stuck loading.
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                // Still builds the toolbar and listeners on a first-load failure, so the screen
                // stays usable without profile data.
                if (!refresh) loadLayoutsHeaderPerfil();
            });

            // Add the request to the queue
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(requestProfile);
        } catch (JSONException e) {
            // Only building the params can throw here; the request is then never queued.
            e.printStackTrace();
        }
    }

    /**
     * Logs a screen_view and marks the screen open only while the fragment is visible; switches
     * between hidden and shown fragments go through onHiddenChanged instead.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (this.isVisible()) {
            Tools.logFirebaseEvent(ctx, new String[]{"screen_class", "screen_name"}, new String[]{this.getClass().getSimpleName(), "main"}, "screen_view");
            Tools.saveAndSetScreenOpen(ctx, this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Marks the screen closed on every pause, whether or not it was visible.
        Tools.saveAndSetScreenClose(ctx, this);
    }

    /**
     * Called when the host hides or shows this fragment, so open and close are recorded when tabs
     * switch without a lifecycle change.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) Tools.saveAndSetScreenClose(ctx, this);
        else Tools.saveAndSetScreenOpen(ctx, this);
    }
}
