// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The map view: an empty FrameLayout holding the compass child (tag "compassView"). A tap on it
 * goes to the map's click listeners as a LatLng.
 */
public class MapView extends FrameLayout {
    private final MapboxMap mapboxMap;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;
    private float downX;
    private float downY;
    private boolean tap;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ImageView compassView = new ImageView(context);
        compassView.setTag("compassView");
        compassView.setVisibility(INVISIBLE);
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        params.setMargins(margin, margin, margin, margin);
        addView(compassView, params);
        mapboxMap = new MapboxMap(this, new UiSettings(compassView));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    /** Pending map and style callbacks are dropped after this. */
    public void onDestroy() {
        destroyed = true;
    }

    /** Calls back with the map on the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        postUnlessDestroyed(() -> callback.onMapReady(mapboxMap));
    }

    /** Runs the task on the main looper unless the view has been destroyed by then. */
    void postUnlessDestroyed(Runnable task) {
        postUnlessDestroyed(0, task);
    }

    /** Runs the task on the main looper after the delay unless the view has been destroyed by then. */
    void postUnlessDestroyed(long delayMs, Runnable task) {
        handler.postDelayed(() -> {
            if (!destroyed) {
                task.run();
            }
        }, delayMs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tap = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    tap = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                tap = false;
                break;
            case MotionEvent.ACTION_UP:
                if (tap && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
                    performClick();
                    mapboxMap.notifyOnMapClick(new PointF(event.getX(), event.getY()));
                }
                tap = false;
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
