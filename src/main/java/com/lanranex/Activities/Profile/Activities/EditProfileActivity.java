/*
 * Lets the user edit their profile name, description, picture and three demographic choices
 * (gender, age, location), then posts the changes to the server. On start it fills the name and
 * description from the launching intent's extras, loads the current picture with Glide, and asks
 * the server for the demographic options before it fills the spinners. A picture comes from the
 * camera or gallery, goes through the permission check, a chooser, then a square crop, and the
 * cropped bitmap is kept for upload. Saving checks the name, sends one multipart request and, on
 * success, updates the "UserInfo" preferences and returns the new values to the caller with
 * RESULT_OK.
 */
package com.lanranex.Activities.Profile.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.CustomEditTextEditInfo;
import com.lanranex.CustomViews.CustomSpinnerEditInfo;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose result (RESULT_OK with profile extras, or RESULT_CANCELED) tells the caller
 * whether the profile changed.
 */
public class EditProfileActivity extends AppCompatActivity {

    private CustomEditTextEditInfo
            nombreUsuario,
            editTextDescripcion;


    private String
            profilePic;

    private LottieAnimationView
            progressLottie;

    /**
     * Cropped picture waiting to be sent; it stays null until a crop succeeds, and while it is
     * null getByteData sends no image part.
     */
    private Bitmap
            bitmapToUpload;

    private LinearLayout
            progressBarLoading;

    /**
     * Application context, not the activity, used for Glide, toasts, resources and the request
     * queue.
     */
    private Context
            ctx;

    /**
     * Device path of the newly chosen picture; it stays empty unless a crop succeeds, and the save
     * handler then returns the original profilePic URL instead.
     */
    private String
            imageToUpload = "",
            currentPhotoPath;

    /**
     * Content URI of the temporary camera file, kept so the picker callback can crop it when the
     * camera returns no data intent.
     */
    private Uri
            photoURI;

    private TextView
            textViewErrorName;

    /**
     * Becomes true only after the user confirms the discard dialog; until then every back press
     * opens the dialog instead of leaving.
     */
    private Boolean
            closeActivity = false;

    /**
     * Time of the last accepted tap on the picture; with delayClick (1000 ms) it ignores taps less
     * than one second apart.
     */
    private long
            mLastClickTime = 0;

    private final Integer
            delayClick = 1000;

    private ActivityResultLauncher<Intent>
        activityResultPickerImage;

    //Demographics
    private final ArrayList<String[]>
            listLocationsSpinner = new ArrayList<>();

    private final ArrayList<String[]>
            listAge = new ArrayList<>();

    private final ArrayList<String[]>
            listGender = new ArrayList<>();

    private final ArrayList<String>
            listSpinner = new ArrayList<>();

    /**
     * Demographic ids the server reports as the user's current values, or "0" when it reports
     * none; they are set only in the getDemographics success branch.
     */
    private String
            selectedGender,
            selectedAge,
            selectedLocation;

    private int
    idGender = 0,
    idAge = 0;

    private CustomSpinnerEditInfo
            spinnerGender,
            spinnerAge,
            spinnerLocation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The result launcher is registered here because registerForActivityResult must run before
        // the activity is started.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // Using the application context means toasts and Glide loads are not tied to this
        // activity's lifecycle.
        ctx = getApplication();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        TextView main_toolbar_title = findViewById(R.id.main_toolbar_title);
        main_toolbar_title.setText(ctx.getResources().getString(R.string.edit_profile));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The navigation icon is a cross, and onSupportNavigateUp sends it through the same
        // discard check as the back button.
        toolbar.setNavigationIcon(R.drawable.ic_cross_editar_perfil);

        RoundedImageView perfilImage =  findViewById(R.id.perfil_image_editar);
        nombreUsuario = findViewById(R.id.nombreUsuarioEditar);
        editTextDescripcion = findViewById(R.id.editTextDescripcion);
        textViewErrorName = findViewById(R.id.textViewErrorName);


        spinnerGender = findViewById(R.id.spinnerGender);
        spinnerAge = findViewById(R.id.spinnerAge);
        spinnerLocation = findViewById(R.id.spinnerLocation);

        String profileName;
        String description;

        Bundle extras = getIntent().getExtras();
        // Registered on every creation, whether or not extras are present, so cargarImagen can
        // always launch the picker.
        initActivityResultLauncher();

        // Without extras the fields start empty and profilePic stays null.
        if (extras != null) {
            profileName = extras.getString("nameUser");
            profilePic = extras.getString("imageperfil");
            description = extras.getString("descripcionUser");
            idGender = extras.getInt("gender");
            idAge = extras.getInt("age");
        }
        else {
            profileName = null;
            description = null;
        }

        // DiskCacheStrategy.ALL caches both the original and the resized image, so reopening the
        // screen can reuse the cached picture.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide
                .with(ctx)
                .load(profilePic)
                .apply(options)
                .error(R.drawable.default_image)
                .into(perfilImage);
        nombreUsuario.setEditTextValue(profileName);
        editTextDescripcion.setEditTextValue(description);

        perfilImage.setOnClickListener(view -> {
            // Debounce: a tap within delayClick milliseconds of the last accepted one is dropped,
            // so a double tap cannot open two permission flows.
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;
            mLastClickTime = SystemClock.elapsedRealtime();
            cargarImagen();
        });

        progressBarLoading = findViewById(R.id.progressBarLoading);
        progressLottie = findViewById(R.id.progressLottie);

        // The spinners get no adapter until this request succeeds, so a save made before then
        // sends no demographic fields.
        getDemographics();
    }

    //INICIALIZACION DE LOS VIEWS
    private void initLayouts() {
        // Called only once all three lists and all three selected ids are filled, which is why
        // selectItemSpinner can compare against them.
        spinnerGender.setAdapterSpinner(ctx, listGender);
        spinnerAge.setAdapterSpinner(ctx, listAge);
        spinnerLocation.setAdapterSpinner(ctx, listLocationsSpinner);
        selectItemSpinner(listGender, selectedGender, spinnerGender);
        selectItemSpinner(listAge, selectedAge, spinnerAge);
        selectItemSpinner(listLocationsSpinner, selectedLocation, spinnerLocation);
    }

    /**
     * Selects the first entry whose id equals value. If no id matches, the spinner keeps its
     * default position, so an id the server no longer lists falls back silently.
     */
    private void selectItemSpinner(ArrayList<String[]> list, String value, CustomSpinnerEditInfo spinner) {
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i)[0].equals(value)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    //Requests camera and storage permissions, explaining them first if not all are granted
    public void checkAndroidVersion() {
        try {
            // When all three permissions are already granted it still calls requestPermissions, so
            // the flow always continues through onRequestPermissionsResult with request code 555,
            // the only place pickImage is called.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                //ACTIVO LA CAMARA Y EL ALMACENAMIENTO (PERMISOS)
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA}, 555);
            } else {
                // The dialog cannot be dismissed without pressing OK, so the explanation always
                // leads to the system permission request.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.alert_permission_camera_files_title))
                        .setMessage(getString(R.string.alert_permission_camera_files_description))
                        .setPositiveButton(R.string.ok, (dialog, which) -> {

                            //ENVIO LA PETICION DE LOS PERMISOS
                            requestPermissions(new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA}, 555);
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }

        }
        catch (Exception e) {
            // Any failure here is only logged, and the picker never opens.
            e.printStackTrace();
        }
    }

    /**
     * Builds a chooser whose main option is any gallery or content picker and whose extra option
     * is the camera. Nothing is launched unless both kinds of app exist and the temporary file
     * could be created, so a failure here leaves the screen unchanged with no message.
     */
    private void pickImage() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");

        if (openCameraIntent.resolveActivity(getPackageManager()) != null && pickIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            }
            catch (IOException ignored) {}
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws. The camera app writes its photo through this URI.
                photoURI = FileProvider.getUriForFile(this, "com.lanranex.fileprovider", photoFile);
                openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                Intent chooserIntent = Intent.createChooser(pickIntent, getResources().getString(R.string.select_option_intent));
                // EXTRA_INITIAL_INTENTS adds the camera as an extra entry next to the gallery
                // targets in the same chooser.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { openCameraIntent });
                activityResultPickerImage.launch(chooserIntent);
            }
        }
    }

    /**
     * Creates an empty uniquely named JPEG in the app's own external pictures folder;
     * createTempFile adds random characters after the timestamped prefix, so two files made in the
     * same second do not collide.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        currentPhotoPath = image.getAbsolutePath();

        return image;
    }

    //LIBRERIA PARA EL RECORTE DE LA MINIATURA DE LA FOTO
    private void croprequest(Uri imageUri){
        // Opens the crop screen. Its result comes back through onActivityResult with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE, not through the result launcher.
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If request is cancelled, the result arrays are empty.
        if (requestCode == 555) {
            // The picker opens only if Tools.photoPermissionsGranted accepts the result; if the
            // user refuses, nothing else happens.
            if (Tools.photoPermissionsGranted(permissions, grantResults)) {
                pickImage();
            }
        }
    }

    private void initActivityResultLauncher() {
        activityResultPickerImage = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (result) -> {
                    // A gallery pick returns a data intent holding the chosen URI. A camera
                    // capture writes to photoURI and usually returns no data, so the else branch
                    // crops the temporary file. A cancelled chooser is ignored.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if(result.getData() != null) {
                            Uri imageUri = CropImage.getPickImageResultUri(this, result.getData());
                            croprequest(imageUri);
                        } else {
                            croprequest(photoURI);
                        }
                    }
                });
    }

    //RECUPERO LA FOTO TOMADA/O DE LA GALERIA
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

            // Only crop results are handled here; the picker result goes to the launcher callback.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                try {
                    // Decodes the full-size cropped image first, so the preview and the saved
                    // gallery copy use full resolution, and only then is the bitmap shrunk.
                    bitmapToUpload = MediaStore.Images.Media.getBitmap(getContentResolver(),result.getUri());
                    ImageView perfilImage = findViewById(R.id.perfil_image_editar);
                    perfilImage.setImageBitmap(bitmapToUpload);
                    // Saves the cropped bitmap to the media store and reads back its file path,
                    // which becomes the imageProfile extra returned after a successful save.
                    imageToUpload = getRealPathFromURI(getImageUri(getApplicationContext(), bitmapToUpload));
                    // The reduced bitmap replaces the full one, so it is what getByteData sends;
                    // the argument 1000000 is passed to Tools.reduceBitmapSize as its limit.
                    bitmapToUpload = Tools.reduceBitmapSize(bitmapToUpload, 1000000);
                }
                catch (IOException e) {
                    // On a decoding failure the preview and upload fields may be only partly
                    // updated, and the error is just logged.
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * MediaStore.Images.Media.insertImage stores the bitmap in the shared image collection and
     * returns its content URI as a string, titled "IMG_" plus the current date and time.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "IMG_" + Calendar.getInstance().getTime(), null);
        return Uri.parse(path);
    }

    /**
     * Reads the DATA column of the first row the query returns, which holds a file path. It
     * returns "" when there is no content resolver or the query gives no cursor.
     */
    public String getRealPathFromURI(Uri uri) {
        if(getContentResolver() != null) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String str = cursor.getString(idx);
                cursor.close();
                return str;
            }
        }
        return "";
    }

    /**
     * Entry point for the picture tap; all picture picking starts with the permission check.
     */
    public void cargarImagen(){
        checkAndroidVersion();
    }

    //------infla el menu-----
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return true;
    }

    //-----Boton hecho del editar perfil----
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Saving requires a non-blank name: a name of only spaces fails the trimmed check, shows
        // the inline error and sends nothing.
        if (item.getItemId() == R.id.optionsdrawer) {
            String nameProfil = nombreUsuario.getEditTextValue().trim();
            if (nameProfil.isEmpty()){
                textViewErrorName.setText(getString(R.string.user_name_must_not_be_empty));
                textViewErrorName.setVisibility(View.VISIBLE);
            }
            else {
                setEditProfile();
            }
        }

        // Returns the superclass result for every item, including the save item.
        return super.onOptionsItemSelected(item);
    }

    //----funcion cerrar el Activity editar perfil----
    private void showCloseDialog(){
        // Confirming "yes" returns RESULT_CANCELED with an empty intent, so the caller sees no
        // extras and keeps its old profile values.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
        alertDialogBuilder.setTitle(getString(R.string.discard))
                .setMessage(getString(R.string.discard_changes))
                .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                    closeActivity = true;
                    dialog.cancel();
                    setResult(RESULT_CANCELED, new Intent());
                    finish();

                })
                .setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // The first path always applies until the dialog is confirmed. The else branch runs only
        // if closeActivity is already true, for example on a back press while the activity is
        // finishing.
        if (!closeActivity) {
            showCloseDialog();
        }
        else {
            setResult(RESULT_CANCELED, new Intent());
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar cross through the same discard confirmation as the back button.
        onBackPressed();
        return true;
    }

    //Bitmap to array de bytes
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        // PNG is lossless, so Bitmap.compress ignores the quality value 80 here; the bytes are
        // sized by the already reduced bitmap.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    //Item del spinner seleccionado
    private ArrayList<String[]> getCheckedRadioButton() {
        ArrayList<String[]> list = new ArrayList<>();
        // A spinner without an adapter (demographics not loaded) has no selected item and is
        // left out.
        String[] itemGender = (String[]) spinnerGender.getSelectedItem();
        if (itemGender != null) {
            list.add(new String[]{"gender", itemGender[0]});
            // selectedGender is not null here, because a spinner only has items after
            // getDemographics has set all three selected ids.
            if(!selectedGender.equals(itemGender[0])) {
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"edit profile gender"}, "select_action");
            }
        }

        String[] itemAge = (String[]) spinnerAge.getSelectedItem();
        if (itemAge != null) {
            list.add(new String[]{"age", itemAge[0]});
            if(!selectedAge.equals(itemAge[0])) {
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"edit profile age"}, "select_action");
            }
        }

        String[] itemLocation = (String[]) spinnerLocation.getSelectedItem();
        if (itemLocation != null) {
            list.add(new String[]{"location", itemLocation[0]});
            if(!selectedLocation.equals(itemLocation[0])) {
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"edit profile location"}, "select_action");
            }
        }

        return list;
    }

    /**
     * Adds each {"id", "name"} object to the list as {id, name}, after any entries already in it.
     * A missing key throws JSONException, which ends the caller's parsing and may leave the lists
     * partly filled.
     */
    private void processJSONArray(JSONArray jsonArray, ArrayList<String[]> list) throws JSONException {
        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            list.add(new String[]{jsonObject.getString("id"), jsonObject.getString("name")});
        }
    }

    //GET DEMOGRAPHICS DATA
    private void getDemographics() {
        try {
            JSONObject object = new JSONObject();

            VolleyMultipartRequest volleyMultipartRequest =
                    new VolleyMultipartRequest(Request.Method.POST,
                            "https://api.profiles.example/v19/users/getDemographics.php",
                            object,
                            response -> {
                                try {

                                    // The body is read as JSON with an "rc" result code: 100 fills
                                    // the spinners, 500 shows a server error, and any other code
                                    // does nothing.
                                    JSONObject response_object = new JSONObject(new String(response.data));
                                    int rc = response_object.getInt("rc");
                                    switch (rc) {
                                        case 100:

                                            JSONObject jsonObject = response_object.getJSONObject("data");
                                            JSONArray genderJson = jsonObject.getJSONArray("gender");
                                            processJSONArray(genderJson, listGender);

                                            JSONArray ageJson = jsonObject.getJSONArray("age");
                                            processJSONArray(ageJson, listAge);

                                            JSONArray locationJson = jsonObject.getJSONArray("location");
                                            processJSONArray(locationJson, listLocationsSpinner);

                                            // If the server reports no current value, a blank
                                            // entry with id "0" is put at index 0 so that the
                                            // selection lands on it. For example, gender
                                            // [{"id":"1"},{"id":"2"}] with no users_gender gives
                                            // {"0"," "}, {"1",…}, {"2",…}, and the spinner shows
                                            // the blank first row.
                                            selectedGender = jsonObject.has("users_gender") ?
                                                    jsonObject.getString("users_gender") :
                                                    "0";

                                            if(!jsonObject.has("users_gender")) {
                                                listGender.add(0, new String[]{"0", " "});
                                            }

                                            selectedAge = jsonObject.has("users_age") ?
                                                    jsonObject.getString("users_age") :
                                                    "0";

                                            if(!jsonObject.has("users_age")) {
                                                listAge.add(0, new String[]{"0", " "});
                                            }

                                            selectedLocation = jsonObject.has("users_location") ?
                                                    jsonObject.getString("users_location") :
                                                    "0";

                                            if(!jsonObject.has("users_location")) {
                                                listLocationsSpinner.add(0, new String[]{"0", " "});
                                            }

                                            // The spinners are filled only after all three lists
                                            // and selected ids are ready.
                                            initLayouts();

                                            break;
                                        case 500:
                                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                            break;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            },
                            error -> Toast.makeText(ctx, ctx.getString(R.string.server_error),Toast.LENGTH_SHORT).show());
            //REQUESTQUEUE
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //EDIT PROFILE SEND DATA
    private void setEditProfile() {
        try {
            Intent intent = new Intent();

            JSONObject object = new JSONObject();

            // Trims the text, collapses each run of CR/LF characters into a single newline, then
            // URL-encodes it. For example "Ann\r\n\r\nLee " becomes "Ann\nLee", sent as
            // "Ann%0ALee".
            String nameProfile = URLEncoder.encode(nombreUsuario.getEditTextValue().trim().replaceAll("[\r\n]+", "\n"), "UTF-8");
            String description = URLEncoder.encode(editTextDescripcion.getEditTextValue().trim().replaceAll("[\r\n]+", "\n"), "UTF-8");

            object.put("username", nameProfile);
            object.put("description", description);

            ArrayList<String[]> listDemo =
                    getCheckedRadioButton();

            // Each demographic id goes into the request as a string and into the result intent as
            // an int, so every id must be an integer string or Integer.parseInt throws.
            for(String[] item : listDemo) {
                object.put(item[0], item[1]);
                intent.putExtra(item[0], Integer.parseInt(item[1]));
            }

            VolleyMultipartRequest volleyMultipartRequest =
                    new VolleyMultipartRequest(Request.Method.POST,
                            "https://api.profiles.example/v19/users/editProfile.php",
                            object,
                            response -> {
                                try {
                                    JSONObject response_object = new JSONObject(new String(response.data));
                                    int rc = response_object.getInt("rc");
                                    switch (rc) {
                                        // Code 107 means the name is taken: the inline error is
                                        // shown, the screen stays open and the user can try again.
                                        case 107:
                                            textViewErrorName.setText(getString(R.string.user_name_already_exists));
                                            textViewErrorName.setVisibility(View.VISIBLE);
                                            break;
                                        case 100:
                                            // The "data" field is stored as the new picture URL
                                            // only when it is neither empty nor "true"; otherwise
                                            // the stored picture URL is left as it was.
                                            String urlFile = response_object.getString("data");
                                            SharedPreferences userPreferences =
                                                    getSharedPreferences("UserInfo", MODE_PRIVATE);
                                            SharedPreferences.Editor userEditor =
                                                    userPreferences.edit();

                                            if (!urlFile.equals("") && !urlFile.equals("true")) {
                                                userEditor.putString("profilePic", urlFile);
                                            }

                                            // The name is stored URL-encoded but without the
                                            // newline collapsing, while the result extra carries
                                            // the collapsed, unencoded form.
                                            userEditor.putString("userName", URLEncoder.encode(nombreUsuario.getEditTextValue().trim(), "UTF-8"));
                                            userEditor.apply();

                                            intent.putExtra("nameProfile", nombreUsuario.getEditTextValue().trim().replaceAll("[\r\n]+", "\n"));
                                            intent.putExtra("description", editTextDescripcion.getEditTextValue().trim().replaceAll("[\r\n]+", "\n"));
                                            // The caller gets the local path of the new picture if
                                            // one was cropped, otherwise the original URL from the
                                            // launching extras.
                                            if (!imageToUpload.isEmpty()) {
                                                intent.putExtra("imageProfile", imageToUpload);
                                            }
                                            else {
                                                intent.putExtra("imageProfile", profilePic);
                                            }

                                            setResult(RESULT_OK, intent);
                                            finish();
                                            break;
                                        case 500:
                                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                            break;
                                    }

                                    // Runs after every handled or unhandled code, so the loading
                                    // overlay is hidden whenever the response parses.
                                    progressBarLoading.setVisibility(View.GONE);
                                }
                                catch (JSONException | UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    progressBarLoading.setVisibility(View.GONE);
                                }

                            },
                            error -> {
                                progressBarLoading.setVisibility(View.GONE);
                                Toast.makeText(ctx, ctx.getString(R.string.server_error),Toast.LENGTH_SHORT).show();
                            }, true){
                        @Override
                        protected Map<String, DataPart> getByteData() {
                            Map<String, DataPart> params_photo = new HashMap<>();
                            if (bitmapToUpload != null) {
                                long imagename = System.currentTimeMillis();
                                params_photo.put("image", new DataPart(imagename + ".png", getFileDataFromDrawable(bitmapToUpload)));
                            }
                            else {
                                return null;
                            }
                            return params_photo;
                        }
                    };

            // The overlay is shown before queueing, and each response path, error or parse failure
            // hides it again.
            progressBarLoading.setVisibility(View.VISIBLE);
            progressLottie.playAnimation();

            //REQUESTQUEUE
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

            // The only caller rejects a blank name, so after trimming and encoding this check
            // passes and the username event is logged on every save.
            if(!nameProfile.equals("")) {
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"edit profile username"}, "select_action");
            }

            if(!description.equals("")) {
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"edit profile description"}, "select_action");
            }

            // These analytics events are logged when the request is queued, before the server has
            // answered.
            if (bitmapToUpload != null) {
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"edit profile image"}, "select_action");
            }

        }
        catch (JSONException | UnsupportedEncodingException e) {
            // An encoding or JSON failure while building the request is only logged; nothing is
            // queued and the overlay is never shown.
            e.printStackTrace();
        }
    }
}
