/*
 * Draws the drawable through two matrices: baseMatrix fits it into the content area, and
 * zoomMatrix holds the user's zoom and pan. applyMatrix joins them into drawMatrix, corrects that
 * with keepImageInView and passes it to the ImageView. Each touch event feeds a
 * ScaleGestureDetector (pinch) and a GestureDetector (taps and drags), and both lead to zoomTo or
 * a translation followed by applyMatrix. currentScale is the zoom over the fitted image, kept
 * between 1 and MAX_SCALE.
 */
package com.lanranex.CustomViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Full-screen image that can be zoomed with two fingers (up to 4x) or a double tap, and dragged
 * while zoomed. The image starts fitted and centred, and goes back to that whenever a new
 * drawable is set or the view changes size. A single tap is delivered as a click, so
 * setOnClickListener works as on a plain ImageView. While zoomed, the parent (e.g. a ViewPager)
 * is kept from taking the drag.
 */
public class ImageExpanded extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /** Fits the drawable into the view, centred. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and drag, applied after baseMatrix. */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    /**
     * Zoom over the fitted image: 1 means fitted, dragging is off and the parent may intercept.
     */
    private float currentScale = 1f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ImageExpanded(Context context) {
        super(context);
        init(context);
    }

    public ImageExpanded(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageExpanded(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Only with ScaleType.MATRIX does the ImageView draw with the matrix given to
        // setImageMatrix; other scale types compute their own.
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the previous scale event, so multiplying
                // builds the total; e.g. at 2x a factor of 1.1 asks for 2.2x.
                zoomTo(currentScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles: any zoom above fitted goes back to 1x, otherwise it zooms to 2.5x
                // around the tapped point.
                zoomTo(currentScale > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // When not zoomed the drag is ignored, so the fitted image stays put and a parent
                // can take the swipe.
                if (currentScale <= 1f) {
                    return false;
                }
                // The distances are the previous position minus the current one, so they are
                // negated to move the image with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    private void resetZoom() {
        // Called from the super constructor through setImageDrawable, before the fields exist.
        if (zoomMatrix == null) {
            return;
        }
        baseMatrix.reset();
        zoomMatrix.reset();
        currentScale = 1f;

        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no drawable, a drawable with no intrinsic size, or a view not laid out yet (size
        // 0), baseMatrix stays the identity.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            baseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight),
                    Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // Clamps to [1, MAX_SCALE]. zoomMatrix already holds currentScale, so only the ratio is
        // applied: at 2x, a request for 6x becomes 4x with factor 2.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale));
        float factor = newScale / currentScale;
        currentScale = newScale;
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        if (currentScale == 1f) {
            // At fitted size the whole zoom and pan is cleared, so no pan offset is left over.
            zoomMatrix.reset();
        }
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies the zoom after the fit, in view coordinates, so gesture focus points
        // and drag distances can be used as they are.
        drawMatrix.postConcat(zoomMatrix);
        keepImageInView();
        setImageMatrix(drawMatrix);
    }

    /**
     * Moves the image back so no empty band shows on a side it covers, and centres it along a side
     * it does not fill.
     */
    private void keepImageInView() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(rect);

        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0;
        float dy = 0;

        if (rect.width() <= viewWidth) {
            // Narrower than the view: centred; e.g. view 1000, image 800 with left 50 gives dx =
            // 100 - 50 = 50.
            dx = (viewWidth - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            // Wider than the view: a gap at the left is closed, e.g. left 100 gives dx = -100; a
            // gap at the right is handled the same way.
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }

        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }

        if (dx != 0 || dy != 0) {
            zoomMatrix.postTranslate(dx, dy);
            // Written into zoomMatrix so the correction lasts into the next gesture, and into
            // drawMatrix so the frame drawn now already uses it.
            drawMatrix.postTranslate(dx, dy);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // Set again on each event. While the image is zoomed or a second finger is down, the
            // parent may not intercept. At 1x with one finger, the parent can take the swipe.
            getParent().requestDisallowInterceptTouchEvent(currentScale > 1f || event.getPointerCount() > 1);
        }
        return true;
    }
}
