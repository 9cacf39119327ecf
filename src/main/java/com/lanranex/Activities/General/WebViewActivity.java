/*
 * Loads the URL from the "URL" extra in a WebView with JavaScript, cache-first loading and zoom
 * enabled, showing a loader until the page finishes. A Timer armed in onCreate closes the screen
 * with a toast if onPageFinished has not run within 15 seconds. A main-frame load error does the
 * same immediately. Back first walks the page history, and onDestroy cancels the timer.
 */
package com.lanranex.Activities.General;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.lanranex.R;

import java.util.Timer;
import java.util.TimerTask;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView;
    private WebViewActivity activity;
    private Context ctx;
    private boolean isPageLoadedComplete = false;
    private LinearLayout progressBar;
    private Timer loader;

    /**
     * Runs on the Timer's own thread, so the toast and finish are posted to the UI thread. It does
     * nothing once onPageFinished has set the flag.
     */
    private final TimerTask loaderTask = new TimerTask() { // loading duration
        public void run() {

            System.out.println("Times Up");
            if (!isPageLoadedComplete) {
                activity.runOnUiThread(() -> {
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.cant_load_website), Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        ctx = this;
        activity = this;

        loader = new Timer();
        loader.schedule(loaderTask, 15 * 1000); // 15 seconds

        String URL = getIntent().getStringExtra("URL");
        Log.d("WEB", String.valueOf(URL));

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Uses cached content whenever it exists, even if it has expired, and goes to the network
        // only when nothing is cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);

        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        progressBar = findViewById(R.id.progressBar);

        LottieAnimationView lottieView = findViewById(R.id.progressLottie);
        lottieView.playAnimation();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                isPageLoadedComplete = true;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // An error on the main page shows the same message as the timeout and closes the screen.
                if (request.isForMainFrame()) {
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.cant_load_website), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

        // With a null URL nothing loads, so the timer later closes the screen with the error
        // toast.
        if (URL != null) {
            webView.loadUrl(URL);
        }

        imageViewBack.setOnClickListener(view -> finish());
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen only when the WebView has no earlier page to return to.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancelling discards the pending task, so it cannot run after the activity is destroyed.
        loader.cancel();
        super.onDestroy();
    }
}
