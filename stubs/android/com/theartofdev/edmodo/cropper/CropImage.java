// Stand-in for Android Image Cropper, com.theartofdev.edmodo.cropper.CropImage (no registry serves it).
// Only the members the app calls: the activity builder, the picked-image uri helper and the result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    // Keys of the options bundle the builder fills and CropImageActivity reads.
    static final String OPTION_GUIDELINES = "guidelines";
    static final String OPTION_MULTI_TOUCH = "multiTouchEnabled";
    static final String OPTION_MENU_ICON_COLOR = "activityMenuIconColor";
    static final String OPTION_CROP_BUTTON_ICON = "cropMenuCropButtonIcon";
    static final String OPTION_AUTO_ZOOM = "autoZoomEnabled";
    static final String OPTION_SHOW_CROP_OVERLAY = "showCropOverlay";
    static final String OPTION_BACKGROUND_COLOR = "backgroundColor";
    static final String OPTION_ASPECT_RATIO_X = "aspectRatioX";
    static final String OPTION_ASPECT_RATIO_Y = "aspectRatioY";
    static final String OPTION_FIX_ASPECT_RATIO = "fixAspectRatio";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The uri of a picked image: the intent's data for a gallery pick, otherwise the camera
     * output file in the external cache dir.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera || data.getData() == null ? getCaptureImageOutputUri(context) : data.getData();
    }

    private static Uri getCaptureImageOutputUri(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? Uri.fromFile(new File(dir.getPath(), "pickImageResult.jpeg")) : null;
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data != null ? (ActivityResult) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT) : null;
    }

    public static final class ActivityBuilder {

        private final Uri source;
        private final Bundle options = new Bundle();

        private ActivityBuilder(Uri source) {
            this.source = source;
            options.putString(OPTION_GUIDELINES, CropImageView.Guidelines.ON_TOUCH.name());
            options.putBoolean(OPTION_SHOW_CROP_OVERLAY, true);
            options.putInt(OPTION_ASPECT_RATIO_X, 1);
            options.putInt(OPTION_ASPECT_RATIO_Y, 1);
        }

        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, source);
            intent.putExtra(CROP_IMAGE_EXTRA_OPTIONS, options);
            return intent;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.putString(OPTION_GUIDELINES, guidelines.name());
            return this;
        }

        /**
         * Stored in the options, but this stub's crop screen never reads the key, so it has no
         * effect; in the library it lets two fingers resize the crop window.
         */
        public ActivityBuilder setMultiTouchEnabled(boolean multiTouchEnabled) {
            options.putBoolean(OPTION_MULTI_TOUCH, multiTouchEnabled);
            return this;
        }

        /**
         * Never read by this stub's crop screen, which has no menu, only a plain text button; the
         * library tints its menu icons with this colour.
         */
        public ActivityBuilder setActivityMenuIconColor(int activityMenuIconColor) {
            options.putInt(OPTION_MENU_ICON_COLOR, activityMenuIconColor);
            return this;
        }

        /**
         * Ignored by this stub's crop screen, whose crop action is a text button; the library
         * shows this drawable as the crop menu item's icon.
         */
        public ActivityBuilder setCropMenuCropButtonIcon(int drawableResource) {
            options.putInt(OPTION_CROP_BUTTON_ICON, drawableResource);
            return this;
        }

        /**
         * Never read here, so the stub's view never zooms; the library zooms in and out as the
         * crop window is resized.
         */
        public ActivityBuilder setAutoZoomEnabled(boolean autoZoomEnabled) {
            options.putBoolean(OPTION_AUTO_ZOOM, autoZoomEnabled);
            return this;
        }

        public ActivityBuilder setShowCropOverlay(boolean showCropOverlay) {
            options.putBoolean(OPTION_SHOW_CROP_OVERLAY, showCropOverlay);
            return this;
        }

        /** The colour drawn over the image outside the crop box. */
        public ActivityBuilder setBackgroundColor(int backgroundColor) {
            options.putInt(OPTION_BACKGROUND_COLOR, backgroundColor);
            return this;
        }

        /** Sets the crop box's aspect ratio and fixes it. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.putInt(OPTION_ASPECT_RATIO_X, aspectRatioX);
            options.putInt(OPTION_ASPECT_RATIO_Y, aspectRatioY);
            options.putBoolean(OPTION_FIX_ASPECT_RATIO, true);
            return this;
        }
    }

    /** The crop screen's result: the cropped image's uri, or the error that stopped it. */
    public static final class ActivityResult implements Parcelable {

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                return new ActivityResult((Uri) in.readParcelable(Uri.class.getClassLoader()), (Exception) in.readSerializable());
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };

        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(uri, flags);
            dest.writeSerializable(error);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
