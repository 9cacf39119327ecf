package com.lanranex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.stream.Collectors;

import backend.Store;

/**
 * The start command's host (README): with the backend stand-in up (BackendTestBase), launches the
 * manifest's launcher activity as Android would (the Application first, then the launcher intent),
 * follows the screens the app opens until it settles, then prints the screen it reached, the session
 * the stand-in holds, and writes target/screenshot.png.
 * Surefire's name patterns skip this class; run it with `mvn test -Dtest=AppHost`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends BackendTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = settle(launch);
        System.out.println("Screen reached: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Holding the store's monitor, as BackendTestBase.holds does, keeps requests from changing
        // the sessions while they print.
        synchronized (server.store) {
            for (Store.Session session : server.store.userSessions) {
                // A null closed time means the session is still open; screens are matched to a
                // session by its id.
                System.out.println("Session " + session.id + (session.closed == null ? " (open)" : " (closed)")
                        + ", user " + session.idUser + ", screens " + server.store.screens.stream()
                        .filter(s -> s.idSession == session.id).map(s -> s.screen).collect(Collectors.toList())
                        + ", events " + session.events);
            }
        }
        screenshot(root, new File("target/screenshot.png"));
        System.out.println("Screenshot: target/screenshot.png");
    }

    /** Starts the intent's activity and each one it opens in turn, until none opens for a few seconds. */
    @SuppressWarnings("unchecked")
    private static Activity settle(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Cleared so the inner loop waits for a start made by this new activity, not the one
            // that led to it.
            intent = null;
            // The five-second window restarts for every new screen, so a splash that forwards
            // after 2 s is followed, while one that waits 6 s becomes the final screen.
            long end = System.currentTimeMillis() + 5000;
            while (intent == null && System.currentTimeMillis() < end) {
                // idleFor moves the looper's clock ahead so delayed posts run, and the sleep gives
                // Volley's threads real time to deliver replies.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                intent = shadowOf(activity).getNextStartedActivity();
                // An intent with no component is not one of the app's screens, so it is logged and
                // dropped and the loop keeps waiting.
                if (intent != null && intent.getComponent() == null) {
                    System.out.println("Opened outside the app: " + intent);
                    intent = null;
                }
            }
        }
        return activity;
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void screenshot(View root, File file) throws IOException {
        // EXACTLY forces the size whatever the window asked for, and layout must follow measure
        // before draw can place anything.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
