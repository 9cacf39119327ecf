// Stand-in for Android Image Cropper, com.theartofdev.edmodo.cropper.CropImageView (no registry serves it).
// A plain view: the image fitted to the view, a crop box over it that a drag moves, and the crop.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    /** When the thirds lines are drawn inside the crop box. */
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint overlayPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    private Bitmap bitmap;
    // The crop box in the bitmap's pixels.
    private final RectF cropRect = new RectF();
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixAspectRatio;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private boolean showCropOverlay = true;
    private boolean touching;
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        overlayPaint.setColor(Color.argb(119, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.argb(170, 255, 255, 255));
        borderPaint.setStrokeWidth(3 * density);
        guidelinePaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setColor(Color.argb(170, 255, 255, 255));
        guidelinePaint.setStrokeWidth(density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropRect();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        this.fixAspectRatio = true;
        resetCropRect();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        resetCropRect();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setShowCropOverlay(boolean showCropOverlay) {
        this.showCropOverlay = showCropOverlay;
        invalidate();
    }

    /** The colour drawn over the image outside the crop box. */
    public void setBackgroundOverlayColor(int color) {
        overlayPaint.setColor(color);
        invalidate();
    }

    /** The part of the image inside the crop box. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.round(cropRect.left);
        int top = Math.round(cropRect.top);
        int width = Math.max(1, Math.min(Math.round(cropRect.width()), bitmap.getWidth() - left));
        int height = Math.max(1, Math.min(Math.round(cropRect.height()), bitmap.getHeight() - top));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    // Default box: the largest box of the aspect ratio, centred, or the whole image when the
    // ratio is not fixed.
    private void resetCropRect() {
        // The default box has no inset: it fills the whole image, or is the largest centred box of
        // the ratio. The library pads its initial window by a fraction of the image on each side.
        if (bitmap != null) {
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            if (fixAspectRatio && aspectRatioX > 0 && aspectRatioY > 0) {
                float ratio = (float) aspectRatioX / aspectRatioY;
                if (width / height > ratio) {
                    width = height * ratio;
                } else {
                    height = width / ratio;
                }
            }
            float left = (bitmap.getWidth() - width) / 2f;
            float top = (bitmap.getHeight() - height) / 2f;
            cropRect.set(left, top, left + width, top + height);
        }
        invalidate();
    }

    // Fits the image centred into the view.
    private float updateMatrix() {
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        if (!showCropOverlay) {
            return;
        }
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF box = new RectF();
        matrix.mapRect(image);
        matrix.mapRect(box, cropRect);

        canvas.drawRect(image.left, image.top, image.right, box.top, overlayPaint);
        canvas.drawRect(image.left, box.bottom, image.right, image.bottom, overlayPaint);
        canvas.drawRect(image.left, box.top, box.left, box.bottom, overlayPaint);
        canvas.drawRect(box.right, box.top, image.right, box.bottom, overlayPaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (int i = 1; i < 3; i++) {
                float x = box.left + box.width() * i / 3f;
                float y = box.top + box.height() * i / 3f;
                canvas.drawLine(x, box.top, x, box.bottom, guidelinePaint);
                canvas.drawLine(box.left, y, box.right, y, guidelinePaint);
            }
        }
        // Only the border is drawn; the library also draws thicker corner marks.
        canvas.drawRect(box, borderPaint);
    }

    // A drag moves the crop box, kept inside the image.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                float scale = updateMatrix();
                float dx = (event.getX() - lastX) / scale;
                float dy = (event.getY() - lastY) / scale;
                lastX = event.getX();
                lastY = event.getY();
                dx = Math.max(-cropRect.left, Math.min(dx, bitmap.getWidth() - cropRect.right));
                dy = Math.max(-cropRect.top, Math.min(dy, bitmap.getHeight() - cropRect.bottom));
                cropRect.offset(dx, dy);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
