// Stand-in for FancyShowCaseView, me.toptas.fancyshowcase.FancyShowCaseView (no registry serves it).
// A plain overlay on the activity's decor view: the background colour over the whole screen with a
// clear, outlined hole around the focus, the custom view on top; a tap dismisses it.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import me.toptas.fancyshowcase.listener.OnViewInflateListener;

/**
 * Draws one dimmed overlay with a clear, outlined hole around the focus view or the given circle,
 * and removes it on a tap; the library's own Builder also offers title(), which this stub has none
 * of, so an overlay here shows no title text.
 */
public class FancyShowCaseView extends FrameLayout {

    private final Activity activity;
    private final View focusView;
    private final int focusX, focusY, focusRadius;
    private final FocusShape focusShape;
    private final int delay;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Runnable onHiddenListener;

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        focusView = builder.focusView;
        focusX = builder.focusX;
        focusY = builder.focusY;
        focusRadius = builder.focusRadius;
        focusShape = builder.focusShape;
        delay = builder.delay;
        backgroundPaint.setColor(builder.backgroundColor);
        path.setFillType(Path.FillType.EVEN_ODD);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.argb(200, 255, 255, 255));
        outlinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
        setClickable(true);
        setOnClickListener(v -> hide());
        if (builder.customViewRes != 0) {
            View view = LayoutInflater.from(activity).inflate(builder.customViewRes, this, false);
            addView(view);
            if (builder.viewInflateListener != null) {
                builder.viewInflateListener.onViewInflated(view);
            }
        }
    }

    /** Adds the overlay to the activity's decor view, after the delay if one is set, unless one is there. */
    void show() {
        // The library's show() is public and called straight from app code after build(); here it
        // is package-private, so code outside this package can show a view only by adding it to a
        // FancyShowCaseQueue.
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        Runnable attach = () -> {
            // None is shown while another one is on screen.
            for (int i = 0; i < decorView.getChildCount(); i++) {
                if (decorView.getChildAt(i) instanceof FancyShowCaseView) return;
            }
            decorView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        };
        if (delay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(attach, delay);
        } else {
            attach.run();
        }
    }

    /** Removes the overlay and tells the queue, if any, to show the next one. */
    void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (onHiddenListener != null) {
            onHiddenListener.run();
        }
    }

    void setOnHiddenListener(Runnable onHiddenListener) {
        this.onHiddenListener = onHiddenListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        Path focus = focusPath();
        if (focus != null) {
            path.addPath(focus);
        }
        canvas.drawPath(path, backgroundPaint);
        if (focus != null) {
            canvas.drawPath(focus, outlinePaint);
        }
    }

    // The focused area in this overlay's coordinates: around the focus view, or the circle given
    // by focusCircleAtPosition.
    private Path focusPath() {
        RectF bounds;
        float radius;
        if (focusView != null) {
            int[] viewLocation = new int[2];
            int[] ownLocation = new int[2];
            focusView.getLocationInWindow(viewLocation);
            getLocationInWindow(ownLocation);
            float left = viewLocation[0] - ownLocation[0];
            float top = viewLocation[1] - ownLocation[1];
            bounds = new RectF(left, top, left + focusView.getWidth(), top + focusView.getHeight());
            radius = (float) Math.hypot(focusView.getWidth(), focusView.getHeight()) / 2f;
        } else if (focusRadius > 0) {
            bounds = new RectF(focusX - focusRadius, focusY - focusRadius, focusX + focusRadius, focusY + focusRadius);
            radius = focusRadius;
        } else {
            return null;
        }
        Path focus = new Path();
        if (focusShape == FocusShape.ROUNDED_RECTANGLE) {
            float corner = 8 * getResources().getDisplayMetrics().density;
            focus.addRoundRect(bounds, corner, corner, Path.Direction.CW);
        } else {
            focus.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CW);
        }
        return focus;
    }

    public static class Builder {

        private final Activity activity;
        private View focusView;
        private int focusX, focusY, focusRadius;
        private FocusShape focusShape = FocusShape.CIRCLE;
        private int backgroundColor = Color.argb(187, 0, 0, 0);
        private int customViewRes;
        private OnViewInflateListener viewInflateListener;
        private int delay;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public Builder focusCircleAtPosition(int x, int y, int radius) {
            focusX = x;
            focusY = y;
            focusRadius = radius;
            return this;
        }

        public Builder focusShape(FocusShape focusShape) {
            this.focusShape = focusShape;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder customView(int layoutResource, OnViewInflateListener listener) {
            customViewRes = layoutResource;
            viewInflateListener = listener;
            return this;
        }

        public Builder delay(int delayInMillis) {
            delay = delayInMillis;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
