/*
 * Sets up process-wide services at startup and ties user sessions, screen analytics and location
 * tracking to the process and activity lifecycles. onCreate registers this object as both a
 * process lifecycle observer and an activity callback. It then starts location events only when a
 * token is stored, enables Crashlytics, starts AppsFlyer attribution and opens a user session
 * through Tools. Process resume and pause reopen and close the session, while each activity start
 * and stop records a screen open or close. On a first launch the attribution listener fills the
 * UTM values in Constants and posts them to the server. Static helpers register geofences with
 * Play services and report each one to the server.
 */
package com.lanranex.CustomClasses;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.Request;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.type.LatLng;
import com.lanranex.Activities.Profile.Activities.ProfileOtherActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomClasses.ForegroundLocation.CallbackUbicationForeground;
import com.lanranex.CustomClasses.Geofences.GeofenceHelper;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomApplication extends Application implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    //INDICAMOS SI ESTA EN MI RUTA O EN OTRAS
    //SI SE REINICIA LA APP O SE ACTUALIZA CAMBIA EL VALOR A TRUE YA QUE SOLO SERA IMPORTANTE EN LA RUTA CUANDO EL USUARIO SE CIERRE EN INACTIVIDAD
    //SI FALLA EN ESE CASO EL CLOSE SOLO PASA POR ONSTOP.
    public static boolean myRoute = true;

    /**
     * Created lazily by addGeofence and then reused by every later call, including its failure
     * listener.
     */
    public static GeofenceHelper geofenceHelper;
    /**
     * Created on the first addGeofence call that passes the permission check, then reused.
     */
    public static GeofencingClient geofencingClient;
    public static float GEOFENCE_RADIUS = 50;

    /**
     * Set to this application in onCreate; getContext and the request callbacks below read it, so
     * it is null until onCreate has run.
     */
    private static Context ctx;

    public String idSession = "";
    // Session records (path and params) made while idSession is unknown, sent with the next session's id
    public final ArrayList<Pair<String, JSONObject>> recordsWithoutSession = new ArrayList<>();

    private String utmCampaign;
    private String utmMedium;
    private String utmSource;
    private String utmContent;

    private int promotion;

    //COJO LA ACTIVIDAD ANTERIOR PARA REALIZAR ANALITICA DE RUTAS
    public String lastScreenOpen = "";
    //INDICA QUE APP SE HA ABIERTO POR PRIMERA VEZ ANTES DE PASAR AL MAIN O LOGIN
    //EVITA PROBLEMAS AL INICIARSE LA VERSION DESDE CERO
    private boolean firstTimeOpened = true;

    private boolean firstLaunch = false;
    /**
     * Created in onCreate only when a token is stored, otherwise on the second process resume;
     * onStop checks it for null because it may still be missing.
     */
    private CallbackUbication callbackUbication;
    private CallbackUbicationForeground callbackUbicationForeground;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that static helpers and callbacks calling getContext see a non-null
        // context.
        CustomApplication.ctx = this; //TODO: Deberíamos liberar esto cuando no se use en onDestroy

        // Process events drive session open and close and location, while activity events drive
        // the per-screen analytics in onActivityStarted and onActivityStopped.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        registerActivityLifecycleCallbacks(this);

        // A stored token marks a logged-in user; a missing key yields the empty default, so
        // location events are not started.
        SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String token = sp.getString("token", "");

        //Solo arrancamos la geolocalización si hay usuario en sesión
        if (token != null && !token.isEmpty()) {
            callbackUbication = new CallbackUbication(this);
            callbackUbication.startLocationEvents();
        }


        // Crashlytics needs the default FirebaseApp, so Firebase is initialised before collection
        // is enabled.
        FirebaseApp.initializeApp(getApplicationContext());
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {

                // af_status and is_first_launch are both required: a missing key makes
                // requireNonNull throw, and is_first_launch is cast to boolean.
                String afStatus = Objects.requireNonNull(conversionData.get("af_status")).toString();

                // Attribution is stored and sent only on the first launch; on later launches the
                // attributes are only logged.
                if ((boolean) Objects.requireNonNull(conversionData.get("is_first_launch"))) {

                    if (afStatus.equals("Organic")) {

                        // In this branch afStatus is "Organic", so all four UTM values in
                        // Constants become "Organic".
                        Constants.utmCampaign = Objects.requireNonNull(conversionData.get("af_status")).toString();
                        Constants.utmMedium = Objects.requireNonNull(conversionData.get("af_status")).toString();
                        Constants.utmSource = Objects.requireNonNull(conversionData.get("af_status")).toString();
                        Constants.utmContent = Objects.requireNonNull(conversionData.get("af_status")).toString();

                    } else {

                        // For non-organic installs, a missing campaign or channel becomes an empty
                        // string, media_source is required, and utmContent keeps its earlier
                        // value.
                        Object campaign = conversionData.get("campaign");
                        Constants.utmCampaign = campaign != null ? campaign.toString() : "";

                        // When af_c_id is present it is used as a community code, and
                        // getCommunityByCode stores the joined community's id in
                        // Constants.idCommunity.
                        Object campaignId = conversionData.get("af_c_id");
                        String codeCommunity = campaignId != null ? campaignId.toString() : null;

                        Object channel = conversionData.get("af_channel");
                        Constants.utmMedium = channel != null ? channel.toString() : "";
                        Constants.utmSource = Objects.requireNonNull(conversionData.get("media_source")).toString();

                        if (codeCommunity != null) {
                            getCommunityByCode(codeCommunity);
                        }
                    }

                    //Le mandamos al servidor los datos de instalación
                    setInstallReference();

                }

                // Every attribute is logged on every callback, whether or not it is a first
                // launch.
                for (String attrName : conversionData.keySet())
                    Log.d("onConversionDataSuccess", "Conversion attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("onConversionDataFail", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("onAttributionFailure", "error onAttributionFailure : " + errorMessage);
            }
        };

        AppsFlyerLib.getInstance().setDebugLog(true);
        // init registers the listener with the key from resources before start begins tracking;
        // the listener methods above fire later, asynchronously.
        AppsFlyerLib.getInstance().init(getResources().getString(R.string.key_appsflyer), conversionDataListener, this);
        AppsFlyerLib.getInstance().start(this);
        // The first session is opened here, so the first ON_RESUME skips reopening it through
        // firstTimeOpened.
        Tools.openUserSession(this);

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // firstTimeOpened is true only for the first resume after onCreate, which already opened a
        // session; each later resume reopens the session and restarts location.
        if (!firstTimeOpened) {
            Tools.openUserSession(this);
            //NECESITAMOS VALIDAR SI PORQUE SI NO PONE EN DESBANDA LA EJECUCIÓN DE LA APP SE QUEDARIA SIN LOCALIZACIÓN SIEMPRE
            if (callbackUbication == null) {
                // callbackUbication is still null when onCreate found no token, so from the second
                // resume on, location starts whether or not a token exists.
                callbackUbication = new CallbackUbication(this);
            }

            callbackUbication.startLocationEvents();
        } else {
            firstTimeOpened = false;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // Pairs with the openUserSession call in onResume, so each foreground period maps to one
        // session.
        Tools.closeUserSession(this,false,null);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        // App in background

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (callbackUbication != null) {
                callbackUbication.stopLocationEvents();
            }
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        Tools.closeUserSession(this,false,null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A RouteActivity close is tagged with the current myRoute flag, while any other activity
        // is tagged true.
        if (activity instanceof RouteActivity) {
            Tools.saveAndSetScreenClose(this, activity, myRoute);
        } else {
            Tools.saveAndSetScreenClose(this, activity, true);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Unlike the stop side, every started activity is tagged with myRoute, whatever its class.
        Tools.saveAndSetScreenOpen(this, activity, myRoute);
    }

    public static Context getContext() {
        return ctx;
    }

    /**
     * Posts Constants.idCommunity as the promotion id; on rc 100 it stores the returned profile id
     * in Constants.idProfilePromotion and opens that profile. rc 500 or a network error shows the
     * server error toast, and any other rc is ignored.
     */
    private void getPromotionInfo() {

        try {
            JSONObject data = new JSONObject();
            data.put("promotion", Constants.idCommunity);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sampleapp.example/v19/promotions/getPromotionInfo.php", data,
                    response -> {

                        try {
                            // The response bytes are decoded as a JSON object carrying an rc
                            // status; a malformed body ends in the JSONException catch.
                            JSONObject obj = new JSONObject(new String(response.data));
                            int status = obj.getInt("rc");

                            switch (status) {

                                case 100:

                                    JSONObject promotion = obj.getJSONObject("data");

                                    Constants.idProfilePromotion = promotion.getString("id_profile");

                                    Intent intent = new Intent(this, ProfileOtherActivity.class);
                                    intent.putExtra("idUserProfile", Constants.idProfilePromotion);
                                    intent.putExtra("openedByPromotion", true);
                                    // startActivity is called from the application context, which
                                    // needs FLAG_ACTIVITY_NEW_TASK; the clear flags replace
                                    // whatever task is already open.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);

                                    break;

                                case 500:

                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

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

    /**
     * Sends the campaign, source and medium values from Constants, without utmContent; the
     * returned rc is read but not acted on, and request errors are dropped.
     */
    private void setInstallReference() {

        try {
            JSONObject data = new JSONObject();
            data.put("campaign", Constants.utmCampaign);
            data.put("source", Constants.utmSource);
            data.put("medium", Constants.utmMedium);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sampleapp.example/v19/analytics/setInstallAttribution.php", data,
                    response -> {

                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            obj.getInt("rc");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    , error -> {});


            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Joins the community with the given code; on rc 100 the data field is parsed as an integer
     * into Constants.idCommunity, the value getPromotionInfo posts. A non-numeric value throws
     * NumberFormatException, which the JSONException catch does not cover.
     */
    private void getCommunityByCode(String code) {

        try {
            JSONObject data = new JSONObject();
            data.put("code", code);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sampleapp.example/v19/communities/setJoinCommunityByCode.php", data,
                    response -> {

                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int status = obj.getInt("rc");

                            switch (status) {

                                case 100:

                                    Constants.idCommunity = Integer.parseInt(obj.getString("data"));

                                    break;

                                case 500:

                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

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

    /**
     * Static and given an explicit context because it runs from addGeofence's success listener;
     * only rc 500 gives feedback, and request errors are ignored.
     */
    private static void setUserGeofence(Context context, String idGeofence) {

        try {

            JSONObject data = new JSONObject();
            data.put("idGeofence", idGeofence);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sampleapp.example/v19/geofences/setUserGeofence.php", data,
                    response -> {

                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int status = obj.getInt("rc");

                            if (status == 500) {
                                Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }, error -> {});

            ApiRequestQueue.getInstance(context).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }




    }

    /**
     * Registers one geofence reporting enter, dwell and exit transitions, then reports it to the
     * server on success. radius is multiplied by 1000 first, so 0.05 becomes 50. Without fine
     * location permission it returns before registering, though the helper may already exist.
     */
    public static void addGeofence(Context context, String name, LatLng latLng, float radius){

        radius *= 1000;
        if (geofenceHelper == null) {
            geofenceHelper = new GeofenceHelper(context);
        }

        Geofence geofence = geofenceHelper.getGeofence(name, latLng, radius, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT);

        GeofencingRequest geofencingRequest = geofenceHelper.getGeofencingRequest(geofence);
        PendingIntent pendingIntent = geofenceHelper.getPendingIntent();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return ;
        }

        if(geofencingClient == null) geofencingClient = LocationServices.getGeofencingClient(context);
        geofencingClient.addGeofences(geofencingRequest, pendingIntent)
                .addOnSuccessListener(unused -> {
                    Log.d("addGeofence", "onSuccess: Geofence Added...");

                    List<Geofence> geofences = geofencingRequest.getGeofences();
                    for (Geofence g: geofences) {
                        // Only the part of the request id before the first underscore is sent, so
                        // "12_home" is reported as "12"; an id without an underscore is sent
                        // whole.
                        setUserGeofence(context, g.getRequestId().split("_")[0]);
                    }
                })
                .addOnFailureListener(e -> {
                    String errorMessage = geofenceHelper.getErrorString(e);
                    Log.d("addGeofence", "onFailure: " + errorMessage);
                });

    }

}
