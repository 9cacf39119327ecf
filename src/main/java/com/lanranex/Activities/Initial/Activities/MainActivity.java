/*
 * Hosts the bottom navigation bar and switches three fragments (explore, map and profile) in one
 * container. Each fragment is added once and afterwards only hidden or shown, while activeFragment
 * and positionClicked track what is on screen. Tapping a tab runs itemSelect, which logs real tab
 * changes, switches fragments, sends map display through checkPermissions and redraws icons with
 * resetItemBackground. When a token or user id is stored, onCreate also queues server requests for
 * last connection, update info, notifications and rating reminders. Two Handler loops repeat the
 * connection and notification calls; onPause stops both, and every resume after the first restarts
 * them.
 */
package com.lanranex.Activities.Initial.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Explore.Fragments.ExploreFragment;
import com.lanranex.Fragments.Map.Fragments.MapFragment;
import com.lanranex.Fragments.Profile.Fragments.ProfileFragment;
import com.lanranex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Set in onCreate and returned by getInstance: the most recently created MainActivity, or null
     * before any onCreate has run.
     */
    static MainActivity instance;

    private Context ctx;
    /**
     * Loaded from the displayMapTutorial preference in onCreate; it is true when that preference
     * was never written.
     */
    private boolean displayTutorialMap = true;
    private SharedPreferences settings;

    private Fragment fragmentExplore;
    /**
     * Public, and created lazily by checkPermissions the first time the map tab is shown, so it is
     * null until then.
     */
    public Fragment fragmentMapa;
    private Fragment fragmentPerfil;
    private Fragment fragmentCommunities;

    /**
     * Fragment currently visible in the container; every switch hides it before showing the new
     * one, so it must be reassigned after each transaction or two fragments stay visible.
     */
    private Fragment activeFragment;
    final FragmentManager fm = getSupportFragmentManager();
    /**
     * Menu index of the selected tab: 0 explore, 1 map, 2 profile. itemSelect compares it with the
     * tapped tab so analytics fire only on a real change, and resetItemBackground reads it to pick
     * icons.
     */
    private Integer positionClicked = 1; // Mapa Fragment

    private boolean userDemographicsDialog;
    /**
     * Written by checkNewNotifications; decides whether resetItemBackground uses the badge variant
     * of the profile icon.
     */
    public Boolean newNotifications = false;
    /**
     * Runs the one-minute notification loop; handlerLastConnection runs the 15-minute
     * last-connection loop.
     */
    private final Handler handler = new Handler();
    private final Handler handlerLastConnection = new Handler();

    public BottomNavigationView bottomNavigationView;
    /**
     * Lets onResume skip the resume that directly follows onCreate, which has already started the
     * loops; without it each loop would be posted twice.
     */
    private Boolean firstLoad = true;
    FusedLocationProviderClient fusedLocationProviderClient;
    LocationRequest locationRequest;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Tools.addTrackingFragment(this.getClass().getSimpleName());

        ctx = this;
        instance = this;

        // A caller may pick the starting tab by menu index through positionToOpen; without it the
        // map (index 1) opens.
        if (getIntent().getExtras() != null) {
            positionClicked = getIntent().getExtras().getInt("positionToOpen", positionClicked);
            userDemographicsDialog = getIntent().getExtras().getBoolean("userDemographicsDialog", false);
        }
        SharedPreferences settings = ctx.getSharedPreferences("UserInfo", 0);
        displayTutorialMap = settings.getBoolean("displayMapTutorial", true);

        // Instanciamos objetos
        bottomNavigationView = findViewById(R.id.navigationView);

        // Listenes
        bottomNavigationView.setOnItemSelectedListener(itemSelect);

        // A null tint keeps each drawable's own colours, which resetItemBackground swaps per
        // state.
        bottomNavigationView.setItemIconTintList(null);
        // Selecting the item goes through itemSelect, so the listener must already be attached;
        // this call is what creates and shows the first fragment. An index outside the menu makes
        // getItem throw.
        bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(positionClicked).getItemId());

        // Calls that need a session token run only when one is stored.
        if (!ctx.getSharedPreferences("UserInfo", 0).getString("token", "").isEmpty()) {
            updateUserLastConnection();
            updateUserLastConnectionRefresh();
            checkUpdateInfo();
        }
        // Calls tied to a user need a stored idUser; 0 means no user.
        if (getSharedPreferences("UserInfo", 0).getInt("idUser", 0) != 0) {
            if (fragmentPerfil != null)
                checkNewNotifications();
            checkNewNotificationsRefresh();
            remindUserRatingApp();
        }

        // Contador de lanzamientos de la aplicación
        int timesOpenApp = getSharedPreferences("UserInfo", 0).getInt("timesOpenApp", 0);
        // The counter is incremented before the check, so the check sees 1 on the very first
        // launch. Example: stored 0, written 1, and with displayMapTutorial still true the bar is
        // locked.
        getSharedPreferences("UserInfo", 0).edit().putInt("timesOpenApp", timesOpenApp + 1).apply();
        if ((getSharedPreferences("UserInfo", 0).getInt("timesOpenApp", 0) == 1) && displayTutorialMap) {
            // Without the listener and with items disabled, the user stays on the tab opened above
            // until the tutorial calls setListenerNavbar.
            bottomNavigationView.setOnItemSelectedListener(null);
            setEnableItemsBottomNavBar(false);
        }
    }

    /**
     * Chequear permisos
     */
    private void checkPermissions() {

        // The array is empty, so requestPermissions has nothing to check, returns true, and the
        // map branch below runs.
        String[] PERMISSION_ZERO = {};

        // Request permissions
        if (!requestPermissions(this, PERMISSION_ZERO)) {
            // The dialog cannot be dismissed; OK starts the system request with request code 1.
            new AlertDialog.Builder(ctx)
                    .setTitle(getString(R.string.alert_permission_location_title))
                    .setMessage(getString(R.string.alert_permission_location_description))
                    .setPositiveButton(R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(this, PERMISSION_ZERO, 1))
                    .setCancelable(false)
                    .create()
                    .show();
        } else if (positionClicked == 1) {
            // Map tab only: the map fragment is added once under tag MAPA and reused afterwards,
            // with whatever was active hidden so only one fragment is visible.
            if (fragmentMapa == null) {
                if (activeFragment != null) {
                    fragmentMapa = new MapFragment();
                    // commitAllowingStateLoss lets the switch run even after the activity state
                    // has been saved, at the cost of losing the transaction if that state is later
                    // restored.
                    fm.beginTransaction().add(R.id.container, fragmentMapa, "MAPA").hide(activeFragment).show(fragmentMapa).commitAllowingStateLoss();
                } else {
                    fragmentMapa = new MapFragment();
                    fm.beginTransaction().add(R.id.container, fragmentMapa, "MAPA").show(fragmentMapa).commitAllowingStateLoss();
                }
            } else {
                if (activeFragment != null) {
                    fm.beginTransaction().hide(activeFragment).show(fragmentMapa).commitAllowingStateLoss();
                } else
                    fm.beginTransaction().show(fragmentMapa).commitAllowingStateLoss();
            }
            // Map becomes the active fragment, then the icons are redrawn for index 1.
            activeFragment = fragmentMapa;
            resetItemBackground();
        }
    }

    /**
     * Comprueba si todos los permisos están concedidos
     */
    private static boolean requestPermissions(Context activity, String... permissions) {
        // Returns false at the first permission that is not granted; a null context, a null array
        // or an empty array yields true.
        if (activity != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code is handled here. On a grant, fine location is checked
        // again before the GPS check runs; on a denial the location button is reset and a toast is
        // shown. Both paths reload the map POIs.
        if (requestCode == Constants.REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS) {
            // An empty grantResults, which Android returns when the request is interrupted, counts
            // as a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    ((MapFragment) fragmentMapa).checkGPSProviderEnable();
                    ((MapFragment) fragmentMapa).resetPoisMap();
                }
            } else {
                ((MapFragment) fragmentMapa).setBlackButtonLocation();
                // Sin permisos avisamos al usuario
                Toast.makeText(this, R.string.permissions_ubication, Toast.LENGTH_LONG).show();
                ((MapFragment) fragmentMapa).resetPoisMap();
            }
        }
        // super is called for every request code, after the map handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Volver a añadir el listener cuando finaliza el tutorial del mapa
     */
    public void setListenerNavbar() {
        // Restores the listener removed in onCreate for the first-launch tutorial and makes the
        // items tappable again.
        bottomNavigationView.setOnItemSelectedListener(itemSelect);
        setEnableItemsBottomNavBar(true);
    }

    /**
     * Seleccionar el elemento del mapa de la barra de navegación
     */
    public void changeToMapFragment() {
        // Selecting item 1 runs itemSelect's map case, which refreshes POIs and shows the map.
        bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(1).getItemId());
    }

    /**
     * Habilitar o deshabilitar el 'click' en el bottomnavbar
     */
    private void setEnableItemsBottomNavBar(boolean enable) {
        // Disabled items ignore taps; this goes together with removing the listener during the
        // tutorial.
        Menu menu = bottomNavigationView.getMenu();
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            item.setEnabled(enable);
        }
    }

    /**
     * Listener que muestra cada fragment según su posición en el bottomnavbar
     */
    private final NavigationBarView.OnItemSelectedListener itemSelect = new NavigationBarView.OnItemSelectedListener() {
        // Returning true marks the tapped item as selected. Returning false, which happens for
        // profile without a user, leaves the previous tab highlighted.
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // 0 means no logged-in user.
            int idUser = getSharedPreferences("UserInfo", 0).getInt("idUser", 0);

            switch (item.getItemId()) {
                case R.id.navigation_explore:
                    // Analytics
                    if (positionClicked != 0)
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"explore"}, "open");
                    // The index is updated after the analytics check so the comparison sees the
                    // previous tab.
                    positionClicked = 0;
                    // The explore fragment is added once under tag EXPLORE and later only shown,
                    // so its state survives tab switches.
                    if (fragmentExplore == null) {
                        if (activeFragment != null) {
                            fragmentExplore = new ExploreFragment();
                            fm.beginTransaction().add(R.id.container, fragmentExplore, "EXPLORE").hide(activeFragment).show(fragmentExplore).commitAllowingStateLoss();
                        } else {
                            fragmentExplore = new ExploreFragment();
                            fm.beginTransaction().add(R.id.container, fragmentExplore, "EXPLORE").show(fragmentExplore).commitAllowingStateLoss();
                        }
                    } else {
                        if (activeFragment != null) {
                            fm.beginTransaction().hide(activeFragment).show(fragmentExplore).commitAllowingStateLoss();
                        } else
                            fm.beginTransaction().show(fragmentExplore).commitAllowingStateLoss();
                    }

                    // Obtenemos la ubicación del usuario
                    checkPermissions();

                    // positionClicked is already 0, so checkPermissions above ran only its
                    // permission check and not the map branch. Icons are then redrawn for explore.
                    resetItemBackground();
                    activeFragment = fragmentExplore;
                    break;
                // This case does not touch the container itself; checkPermissions adds or shows
                // the map and updates activeFragment and the icons.
                case R.id.navigation_mapa:
                    // Analytics
                    if (positionClicked != 1) {
                        Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"map"}, "open");
                    }
                    positionClicked = 1;
                    // Refrescamos los POI's del mapa.
                    if (fragmentMapa != null) {
                        ((MapFragment) fragmentMapa).resetPoisMap();
                    }

                    // Obtenemos la ubicación del usuario
                    checkPermissions();

                    break;
                case R.id.navigation_perfil:
                    // With no user the profile is not shown: InitialActivity opens with a title
                    // for this entry point, and the false return keeps the current tab selected.
                    if (idUser == 0) {
                        Intent intent = new Intent(ctx, InitialActivity.class);
                        intent.putExtra("title", getString(R.string.initial_title_profile_click));
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        return false;
                    } else {
                        // Analytics
                        if (positionClicked != 2)
                            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"profile"}, "open");
                        positionClicked = 2;
                        // The profile fragment uses the same pattern: added once under tag PERFIL,
                        // then only hidden or shown.
                        if (fragmentPerfil == null) {
                            if (activeFragment != null) {
                                fragmentPerfil = new ProfileFragment();
                                fm.beginTransaction().add(R.id.container, fragmentPerfil, "PERFIL").hide(activeFragment).show(fragmentPerfil).commitAllowingStateLoss();
                            } else {
                                fragmentPerfil = new ProfileFragment();
                                fm.beginTransaction().add(R.id.container, fragmentPerfil, "PERFIL").show(fragmentPerfil).commitAllowingStateLoss();
                            }
                        } else {
                            if (activeFragment != null) {
                                fm.beginTransaction().hide(activeFragment).show(fragmentPerfil).commitAllowingStateLoss();
                            } else
                                fm.beginTransaction().show(fragmentPerfil).commitAllowingStateLoss();
                        }

                        resetItemBackground();
                        activeFragment = fragmentPerfil;
                        break;
                    }
            }
            return true;
        }
    };

    /**
     * Funcion para reiniciar el estado de cada icono según sea el seleccionado
     */
    private void resetItemBackground() {
        // Redraws all three icons for the selected index, with the profile icon also reflecting
        // newNotifications. Example: positionClicked 2 with newNotifications true gives the
        // selected-with-badge profile icon and plain explore and map icons.
        switch (positionClicked) {
            case 0:
                bottomNavigationView.getMenu().getItem(0).setIcon(R.drawable.ic_navbar_explore_selected);
                bottomNavigationView.getMenu().getItem(1).setIcon(R.drawable.ic_navbar_map);
                if (newNotifications)
                    bottomNavigationView.getMenu().getItem(2).setIcon(R.drawable.ic_navbar_profile_notification);
                else
                    bottomNavigationView.getMenu().getItem(2).setIcon(R.drawable.ic_navbar_profile);
                break;
            case 1:
                bottomNavigationView.getMenu().getItem(0).setIcon(R.drawable.ic_navbar_explore);
                bottomNavigationView.getMenu().getItem(1).setIcon(R.drawable.ic_navbar_map_selected);
                if (newNotifications)
                    bottomNavigationView.getMenu().getItem(2).setIcon(R.drawable.ic_navbar_profile_notification);
                else
                    bottomNavigationView.getMenu().getItem(2).setIcon(R.drawable.ic_navbar_profile);
                break;
            case 2:
                bottomNavigationView.getMenu().getItem(0).setIcon(R.drawable.ic_navbar_explore);
                bottomNavigationView.getMenu().getItem(1).setIcon(R.drawable.ic_navbar_map);
                if (newNotifications)
                    bottomNavigationView.getMenu().getItem(2).setIcon(R.drawable.ic_navbar_profile_selected_notification);
                else
                    bottomNavigationView.getMenu().getItem(2).setIcon(R.drawable.ic_navbar_profile_selected);
                break;
            case 3:
                bottomNavigationView.getMenu().getItem(0).setIcon(R.drawable.ic_navbar_explore);
                bottomNavigationView.getMenu().getItem(1).setIcon(R.drawable.ic_navbar_map);
                if (newNotifications)
                    bottomNavigationView.getMenu().getItem(2).setIcon(R.drawable.ic_navbar_profile_selected_notification);
                else
                    bottomNavigationView.getMenu().getItem(2).setIcon(R.drawable.ic_navbar_profile_selected);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On the map tab, back finishes the activity only when MapFragment.checkBackState returns
        // true. On any other tab it returns to the map through itemSelect. super is never called,
        // so the default back behaviour does not run.
        if (bottomNavigationView.getSelectedItemId() == bottomNavigationView.getMenu().getItem(1).getItemId()) {
            if (((MapFragment) fragmentMapa).checkBackState())
                finish();
        } else {
            bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(1).getItemId());
        }
    }

    /*
     * Comprobar información y comunicados recibidos en las notificaciones.
     */
    public void checkNewNotifications() {
        try {
            // The request body is an empty JSON object; the reply is read for its result code rc.
            JSONObject parámetros = new JSONObject();

            VolleyMultipartRequest jsonOblect = new VolleyMultipartRequest(Request.Method.POST, "https://api.appserver.example/v19/notifications/checkNewNotifications.php", parámetros,
                    response -> {
                        try {
                            // The raw response bytes are turned into a string with the platform
                            // default charset.
                            JSONObject jsonResponse = new JSONObject(new String(response.data));
                            // rc 101 means no new notifications and 100 means there are some. Each
                            // sets newNotifications and picks the profile tab icon for whether
                            // profile is selected. It also updates the first item of the profile
                            // fragment's menu once that menu is built. 500 shows a toast, and any
                            // other code is ignored.
                            switch (jsonResponse.getInt("rc")) {
                                // No hay nuevas notificaciones.
                                case 101 -> {
                                    newNotifications = false;
                                    if (positionClicked == 2)
                                        bottomNavigationView.getMenu().getItem(2).setIcon(R.drawable.ic_navbar_profile_selected);
                                    else
                                        bottomNavigationView.getMenu().getItem(2).setIcon(R.drawable.ic_navbar_profile);

                                    if (fragmentPerfil != null && ((ProfileFragment) fragmentPerfil).mMenu != null && ((ProfileFragment) fragmentPerfil).mMenu.size() > 0)
                                        ((ProfileFragment) fragmentPerfil).mMenu.getItem(0).setIcon(R.drawable.ic_notificaciones_perfil);
                                }
                                // Hay nuevas notificaciones.
                                case 100 -> {
                                    newNotifications = true;
                                    if (positionClicked == 2)
                                        bottomNavigationView.getMenu().getItem(2).setIcon(R.drawable.ic_navbar_profile_selected_notification);
                                    else
                                        bottomNavigationView.getMenu().getItem(2).setIcon(R.drawable.ic_navbar_profile_notification);

                                    if (fragmentPerfil != null && ((ProfileFragment) fragmentPerfil).mMenu != null && ((ProfileFragment) fragmentPerfil).mMenu.size() > 0)
                                        ((ProfileFragment) fragmentPerfil).mMenu.getItem(0).setIcon(R.drawable.ic_notificaciones_perfil_notification);
                                }
                                case 500 ->
                                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
            };
            // The request is queued on the shared ApiRequestQueue, so its callbacks run after this
            // method has returned.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonOblect);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void checkNewNotificationsRefresh() {
        // Self-rescheduling runnable: the first check runs after 60 000 ms and then every 60 000
        // ms, until onPause or onDestroy clears the handler. A second call without clearing would
        // start a second loop.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkNewNotifications();
                handler.postDelayed(this, (1000 * 60));
            }
        }, (1000 * 60));
    }

    /**
     * Función para dialog de review app
     */
    private void dialogReviewApp() {
        // Play In-App Review needs a ReviewInfo from requestReviewFlow before launchReviewFlow can
        // run. A failure at either step is silent, and only a successful launch is reported
        // through setUserRatingApp.
        ReviewManager manager = ReviewManagerFactory.create(this);

        final Task<ReviewInfo> flow = manager.requestReviewFlow();
        flow.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {

                final ReviewInfo reviewInfo = task.getResult();
                Task<Void> flowReview = manager.launchReviewFlow(this, reviewInfo);
                flowReview.addOnCompleteListener(task2 -> {
                    if (task2.isSuccessful()) {
                        setUserRatingApp();
                    }
                });
            }
        });
    }

    /**
     * Comprobar nueva version
     */
    public void checkUpdateInfo() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            SharedPreferences settings = getSharedPreferences("UserInfo", 0);
            String latestVersion = settings.getString("latestVersionUpdate", "");
            // The server is asked only when the current versionName differs from the last version
            // whose update info was shown. Example: nothing stored yet and versionName X sends a
            // request; after rc 100, X is stored and later launches skip the request until the
            // version changes.
            if (!latestVersion.equals(version)) {

                JSONObject parámetros = new JSONObject();
                parámetros.put("version", version);

                String finalVersion = version;
                VolleyMultipartRequest jsonOblect = new VolleyMultipartRequest(Request.Method.POST, "https://api.appserver.example/v19/misc/checkUpdateInfo.php", parámetros,
                        response -> {
                            try {
                                JSONObject jsonResponse = new JSONObject(new String(response.data));
                                switch (jsonResponse.getInt("rc")) {
                                    case 100 -> {
                                        // Guardar la versión para no volver a llamar al popup
                                        settings.edit().putString("latestVersionUpdate", finalVersion).apply();
                                        // The version is saved before UpdateInfoActivity opens.
                                        // Any rc other than 100 leaves it unsaved, so the check
                                        // repeats on the next launch.
                                        startActivity(new Intent(ctx, UpdateInfoActivity.class));
                                    }
                                    case 500 ->
                                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
                };
                ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonOblect);
            }
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Actualizar fecha última conexión del usuario.
     */
    public void updateUserLastConnection() {
        try {
            JSONObject parámetros = new JSONObject();

            VolleyMultipartRequest jsonOblect = new VolleyMultipartRequest(Request.Method.POST, "https://api.appserver.example/v19/users/updateUserLastConnection.php", parámetros,
                    response -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(response.data));
                            // Only rc 500 is shown to the user; 100 needs no action.
                            switch (jsonResponse.getInt("rc")) {
                                case 100 -> {
                                }
                                case 500 ->
                                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
            };
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonOblect);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Comprobar si hay que mostrar el diálogo de puntuar
     */
    public void remindUserRatingApp() {
        try {
            JSONObject parámetros = new JSONObject();

            VolleyMultipartRequest jsonOblect = new VolleyMultipartRequest(Request.Method.POST, "https://api.appserver.example/v19/users/remindUserRatingApp.php", parámetros,
                    response -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(response.data));
                            switch (jsonResponse.getInt("rc")) {
                                case 100 -> {
                                    // With rc 100, a data value of true opens the in-app review
                                    // flow and false does nothing.
                                    if (jsonResponse.getBoolean("data"))
                                        dialogReviewApp();
                                }
                                case 500 ->
                                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
            };
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonOblect);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Guardar que el usuario ya ha completado el flujo de review de la aplicación.
     */
    public void setUserRatingApp() {
        try {
            JSONObject parámetros = new JSONObject();

            VolleyMultipartRequest jsonOblect = new VolleyMultipartRequest(Request.Method.POST, "https://api.appserver.example/v19/users/setUserRatingApp.php", parámetros,
                    response -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(response.data));
                            switch (jsonResponse.getInt("rc")) {
                                case 100 -> {
                                }
                                case 500 ->
                                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
            };
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonOblect);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Función para actualizar fecha última conexión del usuario cada 15 minutos.
     */
    public void updateUserLastConnectionRefresh() {
        // Uses the same self-rescheduling pattern as the notification loop, with a 900 000 ms (15
        // min) period. onCreate makes the first update directly, so the loop only covers the later
        // ones.
        handlerLastConnection.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUserLastConnection();
                handlerLastConnection.postDelayed(this, (1000 * 60 * 15));
            }
        }, (1000 * 60 * 15));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes restart both loops after onPause cleared them, without the token or user
        // id checks made in onCreate.
        if (firstLoad) {
            firstLoad = false;
        } else {
            updateUserLastConnectionRefresh();
            checkNewNotificationsRefresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every pending runnable on each handler, which stops both loops
        // while the activity is in the background.
        handler.removeCallbacksAndMessages(null);
        handlerLastConnection.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ensures no runnable stays queued once the activity is gone.
        handler.removeCallbacksAndMessages(null);
        handlerLastConnection.removeCallbacksAndMessages(null);
    }
}
