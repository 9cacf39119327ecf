/*
 * Lets the user edit a folder's name, description and image, then saves them with a multipart
 * POST. onCreate fills the fields from the launching intent's extras and wires the image tap. A
 * tap runs checkAndroidVersion, then pickImage opens a camera-or-gallery chooser, croprequest
 * starts the crop screen, and onActivityResult stores the cropped bitmap in bitmapToUpload. The
 * save menu item calls updateFolder, which URL-encodes the texts, attaches bitmapToUpload when
 * set, and on success hands the server's decoded values back through setResult before finishing.
 * Back and up navigation both pass through the discard dialog, which is gated by closeActivity.
 */
package com.lanranex.Activities.Routes.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.CustomEditTextEditInfo;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditFolderActivity extends AppCompatActivity {

    /**
     * Stays false until the user answers yes in the discard dialog; while it is false, back and up
     * open the dialog instead of leaving.
     */
    private Boolean closeActivity = false;
    private CustomEditTextEditInfo customEditTextName, customEditTextescription;
    private Context ctx;

    //Intent
    private ActivityResultLauncher<Intent> activityResultPickerImage;

    //Image
    private ImageView imageViewImage;
    /**
     * Null until a crop succeeds; getByteData in updateFolder adds an image part only when this is
     * non-null, so saving without picking a picture sends just the texts.
     */
    private Bitmap bitmapToUpload;
    /**
     * Written by pickImage before the chooser launches and read by the launcher callback when no
     * result data comes back, so it has to persist between those two calls.
     */
    private Uri photoURI;
    String currentPhotoPath;

    /**
     * Comes only from the launching extras, stays null when there are none, and is returned to the
     * caller as the "id" extra.
     */
    private String idFolder;

    private LinearLayout progressBarLoading;
    private LottieAnimationView progressLottie;

    //Avoid double clicks
    private long mLastClickTime = 0;
    /**
     * Milliseconds that must pass between two image taps before the second one is acted on.
     */
    private final Integer delayClick = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_folder);
        ctx = this;

        //Get data
        String name = "", description = "", image = "";
        // The "" defaults remain only when there are no extras at all; a present bundle without
        // one of these keys makes getString return null instead.
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            idFolder = extras.getString("idFolder");
            name = extras.getString("name");
            description = extras.getString("description");
            image = extras.getString("image");
        }

        //Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        //Put X icon
        toolbar.setNavigationIcon(R.drawable.ic_cross_editar_perfil);

        //Intent
        initActivityResultLauncher();

        //Edit texts
        customEditTextName = findViewById(R.id.editTextName);
        customEditTextescription = findViewById(R.id.editTextDescription);
        customEditTextName.setEditTextValue(name);
        customEditTextescription.setEditTextValue(description);

        //Add action
        imageViewImage = findViewById(R.id.imageViewImage);
        // Shows the current folder image from the passed URL, caching it on disk and falling back
        // to default_image when loading fails.
        Glide.with(ctx).load(image).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).error(R.drawable.default_image).into(imageViewImage);
        imageViewImage.setOnClickListener(view -> {
            // Example: with a tap at 5000 ms and another at 5600 ms since boot, 600 < 1000, so the
            // second tap is ignored and mLastClickTime stays at 5000.
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            //Check the Android version
            checkAndroidVersion();
        });

        progressBarLoading = findViewById(R.id.progressBarLoading);
        progressLottie = findViewById(R.id.progressLottie);
    }

    //Convert image to bytes
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value 80 here and the bytes are a full
        // PNG of the bitmap.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public void updateFolder(){
        try {
            // Trims the text, then collapses every run of CR/LF characters into one "\n"; for
            // example "a\r\n\r\nb " becomes "a\nb".
            String nameStr = customEditTextName.getEditTextValue().trim().replaceAll("[\r\n]+", "\n");
            String descriptionStr = customEditTextescription.getEditTextValue().trim().replaceAll("[\r\n]+", "\n");

            // The server receives form-encoded text (for example "My folder" becomes "My+folder")
            // and returns it the same way, which is why the success branch URL-decodes name and
            // description.
            nameStr = URLEncoder.encode(nameStr, "UTF-8");
            descriptionStr = URLEncoder.encode(descriptionStr, "UTF-8");

            JSONObject parameters = new JSONObject();
            parameters.put("idFolder", idFolder);
            parameters.put("name", nameStr);
            parameters.put("description", descriptionStr);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-backend.example/v19/routes/updateRouteFolder.php",
                    parameters, response -> {
                try {
                    JSONObject obj = new JSONObject(new String(response.data));
                    int responseCode = obj.getInt("rc");
                    // 100 means success, 101 an update failure and 500 a server error; any other
                    // code only hides the progress overlay below.
                    switch (responseCode){
                        case 100:
                            Toast.makeText(this.ctx, getString(R.string.folder_updated), Toast.LENGTH_SHORT).show();

                            JSONObject object = obj.getJSONObject("data");

                            String name = URLDecoder.decode(object.getString("name"), "UTF-8");
                            String description = URLDecoder.decode(object.getString("description"), "UTF-8");
                            String image = object.getString("image");

                            Intent intent = new Intent();
                            intent.putExtra("id", idFolder);
                            intent.putExtra("name", name);
                            intent.putExtra("description", description);
                            intent.putExtra("image", image);
                            // The result is set before finish() so the calling screen receives the
                            // decoded name, description and image URL.
                            setResult(RESULT_OK, intent);

                            finish();
                            break;

                        case 101:
                            Toast.makeText(this.ctx, getString(R.string.error_updating_folder), Toast.LENGTH_SHORT).show();
                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // Runs after each handled code, including after finish() on success, so the
                    // overlay is hidden on every parsed response.
                    progressBarLoading.setVisibility(View.GONE);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    progressBarLoading.setVisibility(View.GONE);
                }
            }, error -> {
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                progressBarLoading.setVisibility(View.GONE);
            }) {

                @Override
                protected Map<String, DataPart> getByteData() {
                    // Returning null means this override contributes no file part, which is how a
                    // save without a new picture is sent.
                    if(bitmapToUpload != null) {
                        Map<String, DataPart> params = new HashMap<>();
                        // The part is named "image", and the file name is the current time in
                        // milliseconds followed by ".png".
                        params.put("image", new DataPart((System.currentTimeMillis()) + ".png", getFileDataFromDrawable(bitmapToUpload)));
                        return params;
                    } else {
                        return null;
                    }
                }
            };

            // The overlay is shown only after the request has been built, so an encoding or JSON
            // exception above never leaves it visible.
            progressBarLoading.setVisibility(View.VISIBLE);
            progressLottie.playAnimation();

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);
        }catch (JSONException | UnsupportedEncodingException e){
            e.printStackTrace();
        }
    }


    //Button to check version
    public void checkAndroidVersion() {
        // Before API 23 (M), runtime permissions do not exist, so the picker opens straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // If camera and both storage permissions are already granted, they are requested
                // again with code 555, whose callback opens the picker. Otherwise an explanatory
                // dialog appears first, and its OK button makes the same request.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 555);
                } else {
                    //Alert dialog explaining the permissions before asking for them
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.alert_permission_camera_files_title))
                            .setMessage(getString(R.string.alert_permission_camera_files_description))
                            .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 555);
                            }).setCancelable(false).create().show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            pickImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 555 matches both requestPermissions calls above; the picker opens only when
        // Tools.photoPermissionsGranted accepts the returned arrays.
        if (requestCode == 555) {
            if (Tools.photoPermissionsGranted(permissions, grantResults)) {
                pickImage();
            }
        }
    }

    //Get image
    public void pickImage() {
        Intent pickPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent getPictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getPictureIntent.setType("image/*");

        // Nothing happens unless both a camera app and a content picker can handle their intents.
        if (pickPhoto.resolveActivity(getPackageManager()) != null && (getPictureIntent.resolveActivity(getPackageManager()) != null)) {
            //Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // A FileProvider content URI lets the camera app write into this app's own
                // pictures folder; the authority string must match the provider declared in the
                // manifest.
                photoURI = FileProvider.getUriForFile(this, "com.lanranex.fileprovider", photoFile);
                pickPhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                Intent chooserIntent = Intent.createChooser(getPictureIntent, getResources().getString(R.string.select_option_intent));
                // The camera is offered beside the gallery only when CAMERA is granted; otherwise
                // the chooser lists only content pickers.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickPhoto});
                }

                // We start camera and gallery
                activityResultPickerImage.launch(chooserIntent);
            }
        }
    }

    private File createImageFile() throws IOException {
        //Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts generated characters between prefix and suffix, so two captures
        // within the same second still get distinct files.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        //Remember the path of the created file
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Opens the crop screen on the given image with a 12:12, meaning square, aspect ratio; its
     * result comes back through onActivityResult, not through the launcher.
     */
    private void croprequest(Uri imageuri) {
        CropImage.activity(imageuri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .setCropMenuCropButtonIcon(R.drawable.ic_check_editar_perfil)
                .setActivityMenuIconColor(ContextCompat.getColor(this, R.color.black))
                .setAutoZoomEnabled(true)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.white))
                .setShowCropOverlay(true)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.CropImageBackgrund))
                .setAspectRatio(12, 12)
                .start(this);
    }

    private void initActivityResultLauncher(){

        // registerForActivityResult has to be called before the activity is started, which is why
        // onCreate calls this method rather than pickImage.
        activityResultPickerImage = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                // A gallery pick returns data holding the chosen URI; when no data comes back, the
                // photo the camera wrote to photoURI is cropped instead.
                if(result.getData() != null){
                    // Resolve the uri of the picked image
                    Uri imageuri = CropImage.getPickImageResultUri(this, result.getData());
                    croprequest(imageuri);
                }else{
                    // No data returned: use the camera output file
                    croprequest(photoURI);
                }
            }
        });
    }

    //Used only for cropimage
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The crop library reports through the classic request-code callback, so this override is
        // still needed next to the launcher.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    // The preview shows the full-size cropped bitmap, and bitmapToUpload is then
                    // replaced by the output of Tools.reduceBitmapSize, so the upload uses that
                    // reduced copy.
                    bitmapToUpload = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    imageViewImage.setImageBitmap(bitmapToUpload);
                    bitmapToUpload = Tools.reduceBitmapSize(bitmapToUpload, 1000000);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //Close activity alert
    private void showCloseDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
        dialog.setTitle(getString(R.string.discard))
                .setMessage(getString(R.string.discard_changes))
                .setPositiveButton(getString(R.string.yes), (dialog1, which) -> {
                    // The flag is set before onBackPressed is called so that this second pass
                    // reaches super.onBackPressed and actually closes the screen.
                    closeActivity = true;
                    onBackPressed();
                    dialog1.cancel();
                })
                .setNegativeButton(getString(R.string.no), (dialog2, which) -> dialog2.cancel());
        dialog.create().show();
    }

    @Override
    public void onBackPressed() {
        if(!closeActivity) 	showCloseDialog();
        else super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation follows the same discard flow as the back button, and returning true marks
        // the event as handled.
        if(!closeActivity) 	showCloseDialog();
        else onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_route, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.saveButton) {
            // The name is required after trimming; for example "   " trims to "" and only shows
            // the toast, while the description may be empty.
            if(!customEditTextName.getEditTextValue().trim().equals("")){
                updateFolder();
            }else{
                Toast.makeText(ctx, getString(R.string.route_name_must_not_be_empty), Toast.LENGTH_SHORT).show();
            }
        }

        // Other items, including the home/up button, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
