package com.lanranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.lanranex.CustomClasses.CustomApplication;
import com.lanranex.DB.ApiRequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Store;

/**
 * Each test is a fresh process on a phone whose backend is up: the backend stand-in starts on 127.0.0.1
 * and the app points at it before the Application is created (BackendRunner), then the process's
 * providers are set up before the first screen, as Android does.
 */
@RunWith(BackendRunner.class)
public abstract class BackendTestBase {

    protected static BackendServer server;

    /** Called by BackendRunner before the Application is created. */
    public static void beforeApplication() throws ReflectiveOperationException {
        // Static state a new process would not have: the storage roots FileProvider kept, the process
        // lifecycle (its counts of started screens and its observers) and the app's geofencing client and helper.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Object owner = ProcessLifecycleOwner.get();
        set(owner, "mRegistry", new LifecycleRegistry((LifecycleOwner) owner));
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
        CustomApplication.geofencingClient = null;
        CustomApplication.geofenceHelper = null;
        server = BackendServer.start();
        System.setProperty("backend.url", server.url());
        playServedAudio();
    }

    /**
     * Robolectric's media player decodes no audio: for each WAV the stand-in serves, the player is given
     * the duration read from the file's header, as a device's decoder would.
     */
    private static void playServedAudio() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> server.store.audio.entrySet().stream()
                .filter(wav -> DataSource.toDataSource(server.url() + wav.getKey()).equals(source)).findFirst()
                .map(wav -> new ShadowMediaPlayer.MediaInfo(wavDuration(wav.getValue()), 0)).orElse(null));
    }

    /** The length in ms of a WAV, from its header: the data's size over the byte rate. */
    protected static int wavDuration(byte[] wav) {
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        return (int) (header.getInt(40) * 1000L / header.getInt(28));
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The manifest's process-lifecycle provider, which Robolectric does not create by itself. */
    @Before
    public void startProcess() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.lanranex.lifecycle-process");
    }

    @After
    public void stopBackend() {
        // Requests still on their way (the screens' polling) must not reach the next test.
        ApiRequestQueue.getInstance(RuntimeEnvironment.getApplication()).cancelAllRequest();
        server.stop();
        System.clearProperty("backend.url");
    }

    /** The condition, checked while no request is at work on the server. */
    private boolean holds(BooleanSupplier condition) {
        synchronized (server.store) {
            return condition.getAsBoolean();
        }
    }

    /** Runs the main looper, letting Volley's replies arrive, until the condition holds. */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!holds(condition)) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the replies on their way arrive (those the test cannot watch for). */
    protected void settle() {
        long end = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** The user leaves the app from this screen: once it has stopped, the process's lifecycle follows (after its 700 ms delay). */
    protected static void toBackground(ActivityController<?> screen) {
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a view as a person would: after the screen's double-tap guard (1 s) has passed. */
    protected void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one launched, as Android would. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected SharedPreferences userInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    /** The stand-in's record of the app's session with the given id, or null before it has one. */
    protected static Store.Session session(String idSession) {
        return server.store.userSessions.stream().filter(s -> String.valueOf(s.id).equals(idSession)).findFirst().orElse(null);
    }

    /** The phone's GPS is on and the app may use it. */
    protected static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A GPS fix of the device at the place, which Robolectric's location manager hands to its listeners. */
    protected static void gpsFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a session for the seeded user, as the app does after logging in. */
    protected void signIn(int idUser) {
        storeUser(RuntimeEnvironment.getApplication(), idUser);
    }

    static void storeUser(Context context, int idUser) {
        String token = "test-token-" + idUser;
        server.store.sessions.put(token, idUser);
        context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putInt("idUser", idUser).putString("token", token)
                .putString("userName", server.store.user(idUser).username).commit();
    }

    /**
     * Like waitUntil, but the looper's clock keeps pace with the wall clock, so the screen's timers run
     * (the map compares System.currentTimeMillis with delays it posts, e.g. once the camera settles).
     */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!holds(condition)) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            long start = System.currentTimeMillis();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - start));
        }
    }

    /** The screen the given one started last for a result (taken off both lists of starts), checked by class. */
    protected static Intent launched(Activity from, Class<?> expected) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** The intent of the screen the given one started last, checked by class (the screen itself is not built). */
    protected static Intent started(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Builds the screen the given one started last for a result, as Android would. */
    protected static <T extends Activity> T open(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, launched(from, expected)).setup().get();
    }

    /** Another app on the device (a camera, a gallery) that answers an intent. */
    protected static ResolveInfo appInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".PickActivity";
        return info;
    }

    /** A width x height PNG in the app's cache, as a gallery would hand it over. */
    protected static Uri picture(Application app, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(app.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
