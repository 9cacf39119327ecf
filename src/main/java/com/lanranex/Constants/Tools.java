package com.lanranex.Constants;

import android.Manifest;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.DrawableCrossFadeTransition;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.transition.TransitionFactory;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.CustomClasses.CustomApplication;
import com.lanranex.CustomClasses.CustomSpannableViewMore;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfTransformation;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the whole app: session and screen analytics, device registration,
 * sharing, toolbar and keyboard handling, unit and bitmap conversions, and a few RecyclerView,
 * Glide and map helpers.
 */
public class Tools {

    //Activities whose screens are tracked by their fragments (see addTrackingFragment)
    private static final ArrayList<String> trackingFragments = new ArrayList<>();

    //idScreen returned by the server for every open screen, by screen name
    private static final HashMap<String, String> idScreens = new HashMap<>();

    //Largest font scale the layouts accept
    private static final float MAX_FONT_SCALE = 1.3f;

    /**
     * Signals that a request has finished, so the caller can go on.
     */
    public interface VolleyCallBack {
        void onSuccess();
    }

    private interface ServerResponse {
        void onResponse(JSONObject data) throws JSONException;
    }

    /**
     * POSTs params to SERVER_URL + SERVER_VERSION + path. onOk gets the "data" of an answer with
     * rc 100; onFinish runs once the answer, or the error, has arrived. Both may be null.
     */
    private static void sendRequest(Context ctx, String path, JSONObject params, ServerResponse onOk, VolleyCallBack onFinish) throws JSONException {
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, ConstantsServer.SERVER_URL + ConstantsServer.SERVER_VERSION + path, params,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(new String(response.data));
                        if (obj.getInt("rc") == 100 && onOk != null) {
                            onOk.onResponse(obj.getJSONObject("data"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (onFinish != null) onFinish.onSuccess();
                }, error -> {
                    if (onFinish != null) onFinish.onSuccess();
                });

        ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);
    }

    private static SharedPreferences getUserInfo(Context ctx) {
        return ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    private static CustomApplication getApplication(Context ctx) {
        return (CustomApplication) ctx.getApplicationContext();
    }

    /*
     * SESSION
     */

    /**
     * Opens a session for this device, and for the user when one is logged in. The server's
     * idSession is kept in CustomApplication.idSession, where screens and events read it.
     */
    public static void openUserSession(Context ctx) {
        try {
            JSONObject params = new JSONObject();
            params.put("uuid", getUserInfo(ctx).getString("uuid", ""));
            int idUser = getUserInfo(ctx).getInt("idUser", 0);
            if (idUser != 0) params.put("idUser", idUser);
            params.put("platform", Constants.PLATFORM);

            CustomApplication app = getApplication(ctx);
            sendRequest(ctx, Constants.OPEN_USER_SESSION_URL, params, data -> {
                app.idSession = data.getString("idSession");
                // Records made while no session id was known are filed in this session.
                for (Pair<String, JSONObject> record : app.recordsWithoutSession) {
                    sendSessionRecord(ctx, record.first, record.second.put("idSession", app.idSession));
                }
                app.recordsWithoutSession.clear();
            }, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the current session and forgets its id, so that records made until the next session
     * is answered wait for it; then runs callBack (null for none). openNewSession is set when
     * the user signs out while the app stays open: the closed session is replaced at once by a new
     * one without the user, since no resume of the app will open it.
     */
    public static void closeUserSession(Context ctx, boolean openNewSession, VolleyCallBack callBack) {
        try {
            JSONObject params = new JSONObject();
            params.put("idSession", getApplication(ctx).idSession);
            getApplication(ctx).idSession = "";

            sendRequest(ctx, Constants.CLOSE_USER_SESSION_URL, params, null, () -> {
                if (openNewSession) {
                    openUserSession(ctx);
                }
                if (callBack != null) callBack.onSuccess();
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks an activity whose screens are its fragments: they record their own open and close,
     * so the activity itself is left out of the screen records.
     */
    public static void addTrackingFragment(String activityName) {
        if (!trackingFragments.contains(activityName)) trackingFragments.add(activityName);
    }

    /**
     * RouteActivity shows both the user's own routes and other users' routes; myRoute tells which,
     * and the two are recorded as different screens.
     */
    private static String getScreenName(Activity activity, boolean myRoute) {
        String screen = activity.getClass().getSimpleName();
        if (activity instanceof RouteActivity && !myRoute) screen = "Other" + screen;
        return screen;
    }

    public static void saveAndSetScreenOpen(Context ctx, Activity activity, boolean myRoute) {
        if (!trackingFragments.contains(activity.getClass().getSimpleName())) {
            saveAndSetScreenOpen(ctx, getScreenName(activity, myRoute));
        }
    }

    public static void saveAndSetScreenOpen(Context ctx, Fragment fragment) {
        saveAndSetScreenOpen(ctx, fragment.getClass().getSimpleName());
    }

    public static void saveAndSetScreenClose(Context ctx, Activity activity, boolean myRoute) {
        if (!trackingFragments.contains(activity.getClass().getSimpleName())) {
            saveAndSetScreenClose(ctx, getScreenName(activity, myRoute));
        }
    }

    public static void saveAndSetScreenClose(Context ctx, Fragment fragment) {
        saveAndSetScreenClose(ctx, fragment.getClass().getSimpleName());
    }

    /**
     * Records the screen as open in the current session, with the screen open before it, and saves
     * the idScreen the server returns so that the close can refer to it.
     */
    private static void saveAndSetScreenOpen(Context ctx, String screen) {
        CustomApplication customApplication = getApplication(ctx);
        try {
            JSONObject params = new JSONObject();
            params.put("idSession", customApplication.idSession);
            params.put("screen", screen);
            params.put("lastScreen", customApplication.lastScreenOpen);
            customApplication.lastScreenOpen = screen;

            sendSessionRecord(ctx, Constants.SET_SCREEN_OPEN_URL, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a record that carries the session id (screen open, event, location, attribution). While
     * its idSession is empty, it waits in CustomApplication.recordsWithoutSession for
     * openUserSession's answer.
     */
    private static void sendSessionRecord(Context ctx, String path, JSONObject params) throws JSONException {
        if (params.optString("idSession").isEmpty()) {
            getApplication(ctx).recordsWithoutSession.add(new Pair<>(path, params));
        } else if (path.equals(Constants.SET_SCREEN_OPEN_URL)) {
            String screen = params.getString("screen");
            sendRequest(ctx, path, params, data -> idScreens.put(screen, data.getString("idScreen")), null);
        } else {
            sendRequest(ctx, path, params, null, null);
        }
    }

    /**
     * Records the close of a screen opened before. A screen whose open has not been answered yet
     * has no idScreen and nothing is sent.
     */
    private static void saveAndSetScreenClose(Context ctx, String screen) {
        String idScreen = idScreens.remove(screen);
        if (idScreen == null) return;
        try {
            JSONObject params = new JSONObject();
            params.put("idScreen", idScreen);

            sendRequest(ctx, Constants.SET_SCREEN_CLOSE_URL, params, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setSessionLocation(Context ctx, double latitude, double longitude, double altitude, double accuracy, double speed) {
        try {
            JSONObject params = new JSONObject();
            params.put("idSession", getApplication(ctx).idSession);
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            params.put("altitude", altitude);
            params.put("accuracy", accuracy);
            params.put("speed", speed);

            sendSessionRecord(ctx, Constants.SET_SESSION_LOCATION_URL, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setSessionAttribution(Context ctx, String campaign, String medium, String source, String content, String idSession) {
        try {
            JSONObject params = new JSONObject();
            params.put("idSession", idSession);
            params.put("campaign", campaign);
            params.put("medium", medium);
            params.put("source", source);
            params.put("content", content);

            sendSessionRecord(ctx, Constants.SET_SESSION_ATTRIBUTION_URL, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setLogsDb(Context ctx, String log) {
        try {
            JSONObject params = new JSONObject();
            params.put("log", log);

            sendRequest(ctx, Constants.SET_LOGS_DB_URL, params, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * EVENTS
     */

    public static void logFirebaseEvent(Context ctx, String[] keys, String[] values, String event) {
        logFirebaseEvent(ctx, keys, values, event, null, null, null);
    }

    public static void logFirebaseEvent(Context ctx, String[] keys, String[] values, String event, String idItem) {
        logFirebaseEvent(ctx, keys, values, event, idItem, null, null);
    }

    public static void logFirebaseEvent(Context ctx, String[] keys, String[] values, String event, int idItem, String typeItem) {
        logFirebaseEvent(ctx, keys, values, event, String.valueOf(idItem), typeItem, null);
    }

    public static void logFirebaseEvent(Context ctx, String[] keys, String[] values, String event, String idItem, String typeItem) {
        logFirebaseEvent(ctx, keys, values, event, idItem, typeItem, null);
    }

    /**
     * Logs the event with the key/value pairs (keys null for none) to Firebase Analytics (not on
     * test devices) and records it in the current session, with the item it concerns (idItem, of
     * type typeItem: 1 poi, 2 route, 3 user, ...) and a value, each of them optional.
     */
    public static void logFirebaseEvent(Context ctx, String[] keys, String[] values, String event, String idItem, String typeItem, String value) {
        try {
            Bundle bundle = new Bundle();
            JSONObject eventParams = new JSONObject();
            for (int i = 0; keys != null && i < keys.length; i++) {
                bundle.putString(keys[i], values[i]);
                eventParams.put(keys[i], values[i]);
            }
            if (!isDeviceForTesting(ctx)) {
                FirebaseAnalytics.getInstance(ctx).logEvent(event, bundle);
            }

            JSONObject params = new JSONObject();
            params.put("idSession", getApplication(ctx).idSession);
            params.put("event", event);
            params.put("params", eventParams.toString());
            params.put("idItem", idItem);
            params.put("typeItem", typeItem);
            params.put("value", value);

            sendSessionRecord(ctx, Constants.SET_SESSION_EVENT_URL, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Firebase Test Lab devices say so in this system setting.
     */
    public static boolean isDeviceForTesting(Context ctx) {
        return "true".equals(Settings.System.getString(ctx.getContentResolver(), "firebase.test.lab"));
    }

    /*
     * DEVICE
     */

    /**
     * Gives the device a new uuid, stored as "uuid", and registers it with the device data; then
     * runs callBack (null for none).
     */
    public static void setDeviceUuid(Context ctx, VolleyCallBack callBack) {
        String uuid = UUID.randomUUID().toString();
        getUserInfo(ctx).edit().putString("uuid", uuid).apply();
        try {
            JSONObject params = new JSONObject();
            params.put("uuid", uuid);
            params.put("brand", Build.BRAND);
            params.put("model", Build.MODEL);
            params.put("os", Build.VERSION.RELEASE);
            params.put("platform", Constants.PLATFORM);

            sendRequest(ctx, Constants.SET_DEVICE_UUID_URL, params, null, callBack);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Links the device uuid to the user just logged in; the answer's jwt is stored as "token".
     */
    public static void setUserToDeviceUuid(Context ctx) {
        try {
            JSONObject params = new JSONObject();
            params.put("uuid", getUserInfo(ctx).getString("uuid", ""));
            params.put("idUser", getUserInfo(ctx).getInt("idUser", 0));

            sendRequest(ctx, Constants.SET_USER_TO_DEVICE_UUID_URL, params,
                    data -> getUserInfo(ctx).edit().putString("token", data.getString("jwt")).apply(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlinks this device from the user signing out.
     */
    public static void removeDeviceToken(Context ctx) {
        try {
            JSONObject params = new JSONObject();
            params.put("uuid", getUserInfo(ctx).getString("uuid", ""));
            params.put("idUser", getUserInfo(ctx).getInt("idUser", 0));

            sendRequest(ctx, Constants.REMOVE_DEVICE_TOKEN_URL, params, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void signOutGoogle(Context ctx) {
        try {
            GoogleSignIn.getClient(ctx, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteCache(Context ctx) {
        deleteDir(ctx.getCacheDir());
    }

    /**
     * Deletes everything the app keeps in its data folder (cache, files, databases, stored
     * preferences), except the native libraries.
     */
    public static void clearApplicationData(Context ctx) {
        File appDir = ctx.getCacheDir().getParentFile();
        String[] children = appDir != null ? appDir.list() : null;
        if (children != null) {
            for (String child : children) {
                if (!child.equals("lib")) deleteDir(new File(appDir, child));
            }
        }
    }

    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) deleteDir(new File(dir, child));
            }
        }
        return dir != null && dir.delete();
    }

    /*
     * SHARE
     */

    /**
     * Asks the server for the share code of an item (type 1 poi, 2 route, 3 community) and opens
     * the share sheet with the text followed by the link.
     */
    public static void getShareCode(Context ctx, String idItem, String typeItem, String text) {
        try {
            JSONObject params = new JSONObject();
            params.put("idItem", idItem);
            params.put("idType", typeItem);

            sendRequest(ctx, Constants.GET_SHARE_CODE_URL, params, data -> {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + ConstantsServer.SHARE_URL + data.getString("code"));
                sendIntent.setType("text/plain");
                ctx.startActivity(sendIntent);
            }, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * UI
     */

    /**
     * Sets toolbar as the action bar with the navigation icon and the title shown in
     * textViewTitle (null for none). background gives the toolbar a white background, elevation
     * the toolbar elevation (none otherwise). Without menu items the title is padded at the end so
     * it stays centred against the icon.
     */
    public static void createToolbar(Context ctx, AppCompatActivity activity, Toolbar toolbar, TextView textViewTitle, String title, int idNavigationIcon,
                                     boolean background, boolean elevation, boolean withMenu) {
        createToolbar(ctx, activity, toolbar, textViewTitle, title, idNavigationIcon, background, elevation, withMenu, ContextCompat.getColor(ctx, R.color.white));
    }

    /**
     * As above, with background giving the toolbar backgroundColor (0 is transparent, for a
     * toolbar over a header image).
     */
    public static void createToolbar(Context ctx, AppCompatActivity activity, Toolbar toolbar, TextView textViewTitle, String title, int idNavigationIcon,
                                     boolean background, boolean elevation, boolean withMenu, int backgroundColor) {
        activity.setSupportActionBar(toolbar);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(idNavigationIcon);
        if (background) toolbar.setBackgroundColor(backgroundColor);
        toolbar.setElevation(elevation ? convertDpToPixel(ctx.getResources().getInteger(R.integer.elevation_toolbar), ctx) : 0);

        if (textViewTitle != null) {
            textViewTitle.setText(title);
            if (!withMenu) {
                textViewTitle.setPadding(0, 0, (int) convertDpToPixel(ctx.getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);
            }
        }
    }

    /**
     * Whether the photo picker may open after the storage and camera request: the camera result
     * is always checked, storage results only before Android 10, where they are still granted. An
     * empty array (a cancelled request) opens nothing.
     */
    public static boolean photoPermissionsGranted(String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            boolean storage = !Manifest.permission.CAMERA.equals(permissions[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !(storage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                granted = false;
            }
        }
        return granted;
    }

    /**
     * The drawable of this package with the given name, or null when none has that name
     * (getIdentifier gives 0 for it).
     */
    public static Drawable getDrawableByName(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        return id != 0 ? ContextCompat.getDrawable(ctx, id) : null;
    }

    /**
     * Dark status bar icons, for screens with a light status bar.
     */
    public static void setLightStatusBar(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void hideKeyboardFrom(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the keyboard for the view that has the focus.
     */
    public static void showKeyboardFrom(Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Keeps the system font scale at MAX_FONT_SCALE at most, so that large system fonts do not
     * break the layouts.
     */
    public static void adjustFontScale(Configuration configuration, Context ctx) {
        if (configuration.fontScale > MAX_FONT_SCALE) {
            configuration.fontScale = MAX_FONT_SCALE;
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            ctx.getResources().updateConfiguration(configuration, metrics);
        }
    }

    public static float convertDpToPixel(float dp, Context ctx) {
        return dp * ((float) ctx.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Scales the bitmap down, keeping its proportions, to maxSize pixels at most.
     */
    public static Bitmap reduceBitmapSize(Bitmap bitmap, int maxSize) {
        double ratioSquare = (double) bitmap.getWidth() * bitmap.getHeight() / maxSize;
        if (ratioSquare <= 1) return bitmap;
        double ratio = Math.sqrt(ratioSquare);
        return Bitmap.createScaledBitmap(bitmap, (int) Math.round(bitmap.getWidth() / ratio), (int) Math.round(bitmap.getHeight() / ratio), true);
    }

    /**
     * 1234567 gives "1.234.567".
     */
    public static String formatDotNumber(String number) {
        return String.format(Locale.GERMANY, "%,d", Long.parseLong(number));
    }

    /**
     * Name of the device language, as shown to the user ("English").
     */
    public static String getDeviceDisplayLanguage() {
        return Locale.getDefault().getDisplayLanguage();
    }

    /**
     * ISO code of the device language ("en"), the language texts are translated to.
     */
    public static String getDeviceTranslatableLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Shows the html text. With viewMore, once laid out it is cut after maxLine lines and ends in
     * the expandText link (underlined or not); the link shows the whole text. maxLinesCollapsed
     * caps the lines of the cut text. The POI tab is resized to the new height each time.
     */
    public static void makeTextViewResizable(TextView textView, String text, int maxLine, String expandText, boolean viewMore,
                                             PoiDetailsActivity parentActivity, boolean underline, int maxLinesCollapsed) {
        Spanned fullText = Html.fromHtml(text);
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setText(fullText);

        if (!viewMore) {
            textView.post(parentActivity::updateCurrentTabHeight);
            return;
        }

        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (textView.getLayout() == null || textView.getLineCount() <= maxLine) {
                    textView.post(parentActivity::updateCurrentTabHeight);
                    return;
                }

                int lineEnd = textView.getLayout().getLineEnd(maxLine - 1);
                int cut = Math.max(0, lineEnd - expandText.length() - 1);
                SpannableStringBuilder builder = new SpannableStringBuilder(fullText.subSequence(0, cut)).append(" ");
                int start = builder.length();
                builder.append(expandText);
                builder.setSpan(new CustomSpannableViewMore(underline) {
                    @Override
                    public void onClick(View widget) {
                        makeTextViewResizable(textView, text, maxLine, expandText, false, parentActivity, underline, maxLinesCollapsed);
                    }
                }, start, builder.length(), 0);

                textView.setMaxLines(maxLinesCollapsed);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(builder, TextView.BufferType.SPANNABLE);
                textView.post(parentActivity::updateCurrentTabHeight);
            }
        });
    }

    /*
     * MAP
     */

    /**
     * Adds to the map style the icons the symbol layers name: every ic_map_<name> drawable as
     * "<name>" (for instance "park_visited"), and the points won and explosion icons.
     */
    public static void importImagesMaps(Context ctx, Style style) {
        for (Field field : R.drawable.class.getFields()) {
            if (field.getName().startsWith("ic_map_")) {
                try {
                    Drawable drawable = ContextCompat.getDrawable(ctx, field.getInt(null));
                    if (drawable != null) style.addImage(field.getName().substring("ic_map_".length()), drawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        style.addImage("points_earn_map", ContextCompat.getDrawable(ctx, R.drawable.ic_points_earn_map));
        style.addImage("explosion_points", ContextCompat.getDrawable(ctx, R.drawable.ic_explosion_points));
    }

    /**
     * Circle of radiusKm kilometres around center, with 360 vertices.
     */
    public static Polygon getTurfPolygon(float radiusKm, Point center) {
        return TurfTransformation.circle(center, radiusKm, Constants.CIRCLE_STEPS, TurfConstants.UNIT_KILOMETERS);
    }

    /**
     * Moves a point along the straight line between two points, for ValueAnimator.ofObject.
     */
    public static class PointEvaluator implements TypeEvaluator<Point> {

        @Override
        public Point evaluate(float fraction, Point startValue, Point endValue) {
            return Point.fromLngLat(
                    startValue.longitude() + (endValue.longitude() - startValue.longitude()) * fraction,
                    startValue.latitude() + (endValue.latitude() - startValue.latitude()) * fraction);
        }
    }

    /*
     * GLIDE AND RECYCLERVIEW
     */

    /**
     * Cross-fades every image, also the ones Glide takes from its memory cache, which it would
     * otherwise show at once.
     */
    public static class DrawableAlwaysCrossFadeFactory implements TransitionFactory<Drawable> {

        private final DrawableCrossFadeTransition transition = new DrawableCrossFadeTransition(300, true);

        @Override
        public Transition<Drawable> build(DataSource dataSource, boolean isFirstResource) {
            return transition;
        }
    }

    /**
     * Space between the items of a list, horizontal or vertical, or of a grid. With includeEdge
     * the same space is also left between the items and the list's edges.
     */
    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int space;
        private final boolean includeEdge;

        public SpaceItemDecoration(int space, boolean includeEdge) {
            this.space = space;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int count = parent.getAdapter() != null ? parent.getAdapter().getItemCount() : 0;
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

            if (layoutManager instanceof GridLayoutManager) {
                int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
                int column = position % spanCount;
                if (includeEdge) {
                    outRect.left = space - column * space / spanCount;
                    outRect.right = (column + 1) * space / spanCount;
                    if (position < spanCount) outRect.top = space;
                    outRect.bottom = space;
                } else {
                    outRect.left = column * space / spanCount;
                    outRect.right = space - (column + 1) * space / spanCount;
                    if (position >= spanCount) outRect.top = space;
                }
            } else if (layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.HORIZONTAL) {
                if (position > 0 || includeEdge) outRect.left = space;
                if (includeEdge && position == count - 1) outRect.right = space;
            } else {
                if (position > 0 || includeEdge) outRect.top = space;
                if (includeEdge && position == count - 1) outRect.bottom = space;
            }
        }
    }

    /**
     * The same space around every item, so two items are 2 * space apart.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private final int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.set(space, space, space, space);
        }
    }
}
