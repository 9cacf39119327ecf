// Stand-in for Android Image Cropper, com.theartofdev.edmodo.cropper.CropImageActivity (no registry serves it).
// The crop screen: the picked image in a CropImageView and a "Crop" button; the crop is written as a
// JPEG to the cache dir and handed back as CropImage.ActivityResult. Views are built in code.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Bundle options = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);

        cropImageView = new CropImageView(this);
        // Only the guidelines, overlay, background colour and aspect ratio options are applied;
        // multi-touch, menu icon colour, crop button icon and auto-zoom are ignored.
        cropImageView.setGuidelines(CropImageView.Guidelines.valueOf(options.getString(CropImage.OPTION_GUIDELINES)));
        cropImageView.setShowCropOverlay(options.getBoolean(CropImage.OPTION_SHOW_CROP_OVERLAY));
        if (options.containsKey(CropImage.OPTION_BACKGROUND_COLOR)) {
            cropImageView.setBackgroundOverlayColor(options.getInt(CropImage.OPTION_BACKGROUND_COLOR));
        }
        cropImageView.setAspectRatio(options.getInt(CropImage.OPTION_ASPECT_RATIO_X), options.getInt(CropImage.OPTION_ASPECT_RATIO_Y));
        cropImageView.setFixedAspectRatio(options.getBoolean(CropImage.OPTION_FIX_ASPECT_RATIO));

        // A plain "Crop" button stands in for the library's toolbar menu, so there is no rotate or
        // flip.
        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(v -> cropImage());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(cropButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        Bitmap bitmap = null;
        // The image is decoded at full size on the main thread with no EXIF rotation; the library
        // samples large images down and applies their rotation.
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            finishWithError(e);
            return;
        }
        if (bitmap == null) {
            finishWithError(new IOException("Failed to load image: " + source));
            return;
        }
        cropImageView.setImageBitmap(bitmap);
    }

    // Writes the crop box's part of the image to the cache dir and returns its uri.
    private void cropImage() {
        try {
            Bitmap cropped = cropImageView.getCroppedImage();
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, resultIntent(new CropImage.ActivityResult(Uri.fromFile(file), null)));
            finish();
        } catch (IOException e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, resultIntent(new CropImage.ActivityResult(null, error)));
        finish();
    }

    private static Intent resultIntent(CropImage.ActivityResult result) {
        Intent intent = new Intent();
        intent.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result);
        return intent;
    }
}
