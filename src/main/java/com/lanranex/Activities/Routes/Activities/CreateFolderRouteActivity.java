/*
 * Runs a three-page wizard that collects a folder name, a description and an optional cropped
 * image, then posts them to create a folder under the route id taken from the launch intent.
 * currentPage records which of the three layouts is visible, and the back button and close dialog
 * use it to step backwards or finish. Picking an image goes through a permission check, a
 * camera/gallery chooser, the result launcher and the crop library, and ends in onActivityResult,
 * which fills bitmapToUpload and imageToUpload. On a success code the activity returns the new
 * folder id, name and image path to its caller and finishes, while creatingFolder blocks a second
 * submission as long as a request is pending.
 */
package com.lanranex.Activities.Routes.Activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.CustomEditTextCreatePost;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateFolderRouteActivity extends AppCompatActivity {

    /**
     * Holds the application context, not the activity, assigned in onCreate; toasts and the
     * request queue use it.
     */
    private Context ctx;

    /**
     * Values 1 to 3 name the visible page; 4 is set only by the discard dialog, so that
     * onBackPressed falls through to its default branch and closes the activity.
     */
    private Integer currentPage = 1;
    private ConstraintLayout createRouteFolderPage1, createRouteFolderPage2, createRouteFolderPage3;
    private CustomEditTextCreatePost editTextName, editTextDescription;
    private LinearLayout progressBarLoading;
    private LottieAnimationView progressLottie;

    /**
     * Stays null when the intent has no extras or no such key; JSONObject.put with a null value
     * removes the key, so the request then carries no idRoute.
     */
    private String idRoute;

    //image picker
    private ActivityResultLauncher<Intent> activityResultPickerImage;
    String currentPhotoPath;
    /**
     * Content URI of the temp file the camera writes to, used when the picker result comes back
     * without data.
     */
    private Uri photoURI;
    /**
     * Null until a crop succeeds; after that it holds the reduced bitmap, and getByteData attaches
     * an image part only when it is non-null.
     */
    private Bitmap bitmapToUpload;
    /**
     * Filesystem path of the gallery copy of the cropped image; it stays empty when no image was
     * chosen and is returned to the caller as imageFolder.
     */
    private String imageToUpload = "";
    /**
     * True from queueing the create request until its response or error handler runs;
     * createRouteFolder returns at once while it is set.
     */
    private boolean creatingFolder = false;

    //multiple click prevention
    private long mLastClickTime = 0;
    /**
     * Debounce window in milliseconds; mLastClickTime is shared by the close and image buttons, so
     * a tap on either within one second of a tap on the other is ignored too.
     */
    private final Integer delayClick = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_folder_route);
        Tools.setLightStatusBar(this);
        ctx = getApplication();

        if(getIntent().getExtras() != null){
            idRoute = getIntent().getExtras().getString("idRoute");
        }

        ((ImageView) findViewById(R.id.closeActivity)).setOnClickListener(v -> {
            // Example: a tap at 5000 ms elapsed and another at 5600 ms give 600 < 1000, so the
            // second tap returns without opening the dialog.
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            showCloseDialog();
        });

        // registerForActivityResult must be called before the activity reaches STARTED, so the
        // launcher is registered here rather than when the image is tapped.
        initActivityResultLauncher();

        createRouteFolderPage1 = findViewById(R.id.createRouteFolderPage1);
        editTextName = findViewById(R.id.editTextName);
        TextView textViewNextPage1 = findViewById(R.id.textViewNextPage1);

        createRouteFolderPage2 = findViewById(R.id.createRouteFolderPage2);
        editTextDescription = findViewById(R.id.editTextDescription);
        TextView textViewNextPage2 = findViewById(R.id.textViewNextPage2);
        TextView textViewPreviousPage2 = findViewById(R.id.textViewPreviousPage2);

        createRouteFolderPage3 = findViewById(R.id.createRouteFolderPage3);
        TextView textViewNextPage3 = findViewById(R.id.textViewNextPage3);
        TextView textViewPreviousPage3 = findViewById(R.id.textViewPreviousPage3);

        progressBarLoading = findViewById(R.id.progressBarLoading);
        progressLottie = findViewById(R.id.progressLottie);

//Step - Create new folder ////////////////////////////////////////////////////////////////////////////////////////////

        textViewNextPage1.setOnClickListener(v -> {
            // The name is mandatory and trim makes whitespace-only input count as empty; the
            // description on page 2 has no such check.
            if(editTextName.getEditTextValue().trim().equals("")){
                Toast.makeText(this.getBaseContext(), getString(R.string.write_name_to_continue), Toast.LENGTH_SHORT).show();
            }else{
                page1ToPage2();
            }
        });

        textViewPreviousPage2.setOnClickListener(v -> page2ToPage1());

        textViewNextPage2.setOnClickListener(v -> page2ToPage3());

        textViewPreviousPage3.setOnClickListener(v -> page3ToPage2());

        textViewNextPage3.setOnClickListener(v -> {
            // No click debounce here; repeated taps are stopped by the creatingFolder check inside
            // createRouteFolder.
            createRouteFolder();
        });

        ((ImageView) findViewById(R.id.imageViewImageFolder)).setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            checkAndroidVersion();
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

//Image details
    public void checkAndroidVersion() {
        //verification for android >=6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                int cameraPermission = ContextCompat
                        .checkSelfPermission(CreateFolderRouteActivity.this, Manifest.permission.CAMERA);

                int externalStoragePermissionWrite = ContextCompat
                        .checkSelfPermission(CreateFolderRouteActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                int externalStoragePermissionRead = ContextCompat
                        .checkSelfPermission(CreateFolderRouteActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);

                // If any of the three permissions is missing, an explanation is shown first;
                // otherwise the request is still made, the system reports them granted, and
                // onRequestPermissionsResult opens the picker.
                if (!(cameraPermission == PackageManager.PERMISSION_GRANTED
                        && externalStoragePermissionWrite == PackageManager.PERMISSION_GRANTED
                        && externalStoragePermissionRead == PackageManager.PERMISSION_GRANTED)) {

                    // The dialog cannot be cancelled, so the only way out is OK, which issues the
                    // request with code 555.
                    AlertDialog show = new AlertDialog.Builder(CreateFolderRouteActivity.this)
                            .setTitle(getString(R.string.alert_permission_camera_files_title))
                            .setMessage(getString(R.string.alert_permission_camera_files_description))
                            .setPositiveButton(R.string.ok, (dialog, which) -> requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 555)).setCancelable(false).create();
                    show.show();

                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 555);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Below API 23 permissions are granted at install, so the picker opens directly.
            pickImage();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 555 matches the request code used in checkAndroidVersion; when the permissions are
        // denied nothing further happens.
        if (requestCode == 555) {
            if (Tools.photoPermissionsGranted(permissions, grantResults)) {
                pickImage();
            }
        }
    }

    //new capture/crop image
    public void pickImage() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent filePicker = new Intent(Intent.ACTION_GET_CONTENT);
        filePicker.setType("image/*");

        // Both the camera and the gallery intent must resolve to an app; if either does not, the
        // tap does nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null && filePicker.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // A failure to create the temp file is swallowed and leaves photoFile null, which
                // skips the picker entirely.
                photoFile = createImageFile();
            } catch (IOException ignored) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a FileProvider the app registers, or
                // getUriForFile throws.
                photoURI = FileProvider.getUriForFile(CreateFolderRouteActivity.this,
                        "com.lanranex.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoURI);
                // The chooser is built around the gallery intent and the camera intent is added as
                // an initial intent, so both appear in one list.
                Intent chooserIntent = Intent.createChooser(filePicker, this.getResources().getString(R.string.select_option_intent));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
                activityResultPickerImage.launch(chooserIntent);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile inserts random characters between this prefix and the suffix, so two
        // photos taken within the same second still get distinct names.
        String imageFileName = "JPEG_" + timeStamp + "_";

// Save path
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void croprequest(Uri imageUri) {
        // start(this) launches the crop screen with startActivityForResult, so its result arrives
        // in onActivityResult and not in the launcher; the 12:12 ratio fixes the crop to a square.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .setActivityMenuIconColor(getResources().getColor(R.color.black))
                .setCropMenuCropButtonIcon(R.drawable.ic_check_editar_perfil)
                .setAutoZoomEnabled(true)
                .setShowCropOverlay(true)
                .setAspectRatio(12, 12)
                .start(this);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Grows page 1 from scale 0 to 1 over 200 ms once the window transition ends, making it
        // visible when the animation starts.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                createRouteFolderPage1.setVisibility(View.VISIBLE);
            }
        });
        animator.addUpdateListener(animation -> {
            createRouteFolderPage1.setScaleX((Float) animation.getAnimatedValue());
            createRouteFolderPage1.setScaleY((Float) animation.getAnimatedValue());
        });
        animator.start();

    }

    private void initActivityResultLauncher() {

        activityResultPickerImage = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // Cancelled picks are ignored, so any earlier image stays in place.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // A gallery pick returns a data intent carrying the chosen URI; a null
                        // data intent is taken as a camera capture written to photoURI.
                        if (result.getData() != null) {
                            Uri imageUri = CropImage.getPickImageResultUri(this, result.getData());
                            croprequest(imageUri);
                        } else {// photo taken with the camera
                            croprequest(photoURI);
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the crop screen's result is handled; the chooser result goes through the launcher
        // instead.
        if ((requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if ((resultCode == Activity.RESULT_OK)) {
                try {
                    // Decodes the full-size crop, which is shown as the preview before it is
                    // reduced.
                    bitmapToUpload = MediaStore.Images.Media.getBitmap(getContentResolver(), result.getUri());
                    ((ImageView) findViewById(R.id.imageViewImageFolder)).setImageBitmap(bitmapToUpload);
                    // Inserts a copy of the bitmap into the MediaStore and resolves that copy to a
                    // file path, which becomes imageToUpload.
                    Uri tmpUri = getImageUri(getApplicationContext(), bitmapToUpload);

                    // CALL THIS METHOD TO GET THE ACTUAL PATH
                    String photoPath = getRealPathFromURI(tmpUri);
                    imageToUpload = photoPath;

                    // Reduction happens after the preview and the gallery copy, so only the
                    // uploaded bytes use the reduced bitmap, with 1000000 as the size passed to
                    // the reducer.
                    bitmapToUpload = Tools.reduceBitmapSize(bitmapToUpload, 1000000);//1mb

                } catch (IOException e) {
                    // An IOException after the first step leaves bitmapToUpload updated while
                    // imageToUpload may still hold the previous path.
                    e.printStackTrace();
                }
            }
        }
    }

    //image to uri
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage stores the bitmap with the title "IMG_" plus the current time and returns
        // the new item's content URI as a string.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "IMG_" + Calendar.getInstance().getTime(), null);
        return Uri.parse(path);
    }

    //get image real path
    public String getRealPathFromURI(Uri contentUri) {
        // Returns an empty string when there is no content resolver or the query yields no cursor.
        String path = "";
        if (getContentResolver() != null) {
            Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                // The DATA column of an image row holds its filesystem path.
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                path = cursor.getString(idx);
                cursor.close();
            }
        }
        return path;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {

        // Pages 2 and 3 step back one page, page 1 asks before discarding, and only the value 4
        // reaches super, which finishes the activity.
        switch (currentPage) {
            case 1:
                showCloseDialog();
                break;
            case 2:
                page2ToPage1();
                break;
            case 3:
                page3ToPage2();
                break;
            default:
                super.onBackPressed();
        }
    }

    private void showCloseDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
        builder.setTitle(getString(R.string.discard))
                .setMessage(getString(R.string.discard_changes))
                .setPositiveButton(getString(R.string.yes),
                        (dialog, which) -> {
                            // Setting page 4 and calling onBackPressed reuses its default branch
                            // to close the activity.
                            currentPage = 4;
                            onBackPressed();
                            dialog.cancel();
                        })
                .setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());
        builder.create().show();

    }

    private void page1ToPage2() {
        createRouteFolderPage1.setVisibility(View.GONE);
        createRouteFolderPage2.setVisibility(View.VISIBLE);
        // Moves focus into the description field as soon as page 2 appears.
        editTextDescription.requestFocus();
        currentPage = 2;
    }

    private void page2ToPage3() {
        createRouteFolderPage2.setVisibility(View.GONE);
        createRouteFolderPage3.setVisibility(View.VISIBLE);
        // Hides the keyboard opened for the description before page 3 is shown.
        Tools.hideKeyboardFrom(this.getBaseContext(), editTextDescription);
        currentPage = 3;
    }

    private void page2ToPage1() {
        createRouteFolderPage2.setVisibility(View.GONE);
        createRouteFolderPage1.setVisibility(View.VISIBLE);
        currentPage = 1;
    }

    private void page3ToPage2() {
        createRouteFolderPage3.setVisibility(View.GONE);
        createRouteFolderPage2.setVisibility(View.VISIBLE);
        currentPage = 2;
    }

    //TO FILE
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value of 80 here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    private void createRouteFolder(){
        // Stops a second request while one is pending, as the submit button has no debounce.
        if (creatingFolder){
            return;
        }
        try {

            // Runs of line breaks collapse to one newline, e.g. "a\r\n\r\nb" becomes "a\nb", and
            // the result is URL-encoded, so a space is sent as "+".
            String name = URLEncoder.encode(editTextName.getEditTextValue().trim().replaceAll("[\r\n]+", "\n"), "UTF-8");
            String description = URLEncoder.encode(editTextDescription.getEditTextValue().trim().replaceAll("[\r\n]+", "\n"), "UTF-8");

            JSONObject postData = new JSONObject();

            postData.put("idRoute", idRoute);
            postData.put("name", name);
            postData.put("description", description);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.placeholder.example/v19/routes/createRouteFolder.php",
                    postData,
                    response -> {

                        JSONObject obj;
                        try {
                            obj = new JSONObject(new String(response.data));

                            // Only 100, 101 and 500 are handled; any other rc shows no message but
                            // still hides the overlay and clears the flag below.
                            switch (obj.getInt("rc")) {
                                case 100:
                                    JSONObject jsonData = obj.getJSONObject("data");
                                    Toast.makeText(ctx, getString(R.string.folder_added), Toast.LENGTH_SHORT).show();

                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("idFolder", jsonData.getString("idFolder"));
                                    // The caller receives the trimmed plain name, not the
                                    // URL-encoded one that was sent.
                                    returnIntent.putExtra("nameFolder", editTextName.getEditTextValue().trim());
                                    // Empty when no image was cropped.
                                    returnIntent.putExtra("imageFolder", imageToUpload);
                                    // A custom result code, not RESULT_OK, tells the caller a
                                    // folder was created.
                                    setResult(Constants.RESULT_CODE_CREATE_FOLDER_ROUTE,returnIntent);
                                    finish();

                                    break;
                                case 101:
                                    Toast.makeText(ctx, getString(R.string.error_adding_folder), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            // The overlay is hidden here after a response that parses as JSON,
                            // and also when parsing fails or the request errors.
                            progressBarLoading.setVisibility(View.GONE);
                            creatingFolder = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            creatingFolder = false;
                            progressBarLoading.setVisibility(View.GONE);
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        creatingFolder = false;
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        progressBarLoading.setVisibility(View.GONE);
                    }) {

                /*
                 * Here we are passing image by renaming it with a unique name
                 * */
                @Override
                protected Map<String, DataPart> getByteData() {
                    // With no cropped image the method returns null instead of a map of parts.
                    if(bitmapToUpload != null) {
                        Map<String, DataPart> params = new HashMap<>();
                        long imagename = System.currentTimeMillis();
                        // The part is named "image" and its file name is the current time in
                        // milliseconds plus ".png".
                        params.put("image", new DataPart(imagename + ".png", getFileDataFromDrawable(bitmapToUpload)));
                        return params;
                    }else
                    return null;
                }
            };

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);
            // The flag and overlay are set after the request is queued and stay until the
            // response handler resets them.
            creatingFolder = true;
            progressBarLoading.setVisibility(View.VISIBLE);
            // Plays the loading animation inside the overlay just shown; the response handlers
            // hide the overlay again.
            progressLottie.playAnimation();

            // Logs an analytics event each time a create request is queued, whatever its outcome.
            Tools.logFirebaseEvent(ctx, new String[]{"type"},
                    new String[]{"create route folder"}, "select_action");
        }catch (JSONException | UnsupportedEncodingException e) {
            // An encoding or JSON failure here happens before the flag is set, so the user can
            // press submit again.
            e.printStackTrace();
        }
    }

}
