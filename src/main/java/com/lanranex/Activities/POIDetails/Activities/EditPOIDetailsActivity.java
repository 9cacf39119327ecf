/*
 * Edits an existing point of interest or suggests a new one, then posts the form with up to four
 * cropped photos as a multipart request. onCreate reads the mode from the type extra, fills fields
 * from the intent, and queues getEditPoiInfo for the spinner lists plus, in the edit and Wikipedia
 * modes, getMoreInfoPois for place details. Tapping a slot stores its index in numImageSet; a
 * permission request, a camera-or-gallery chooser and a crop screen then lead to onActivityResult,
 * which fills that slot in bitmapImagesUpload. Saving checks the name and subtype, asks for
 * confirmation, and calls setPoiModifiedTemp or setPoiSuggestedTemp by mode.
 */
package com.lanranex.Activities.POIDetails.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Map.Models.SuggestedWikiPoi;
import com.lanranex.Constants.Constants;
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
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity serves three modes held in type. The image flow, the network callbacks and the
 * upload methods share numImageSet, bitmapImagesUpload, the coordinate fields and the spinner
 * arrays, so a change to one of these fields affects several of the flows below.
 */
public class EditPOIDetailsActivity extends AppCompatActivity {

    private ConstraintLayout layoutImage1, layoutImage2, layoutImage3, layoutImage4;
    private ImageView imageViewPoi1, imageViewPoi2, imageViewPoi3, imageViewPoi4, iconCamera1, iconCamera2, iconCamera3, iconCamera4, crossImage1, crossImage2, crossImage3, crossImage4;
    private CustomEditTextEditInfo editTextNamePoi, editTextyearConstruction,  editTextPhone, editTextPriceTicket, editTextCurrency, editTextSchedule, editTextWeb,
            editTextarchitect, editTextDescription1, editTextDescription2, editTextDescription3, editTextPrefix;
    private CustomSpinnerEditInfo spinnerSubtypes, spinnerLanguages1, spinnerLanguages2, spinnerLanguages3, spinnerAccessibility;
    private String architect, namePoi, subtypePoi, idPoi;
    private Context ctx;
    /**
     * Index 0 to 3 of the image slot the user last tapped. checkImageSelected sets it before the
     * picker opens, and onActivityResult reads it when the crop result arrives, so nothing may
     * change it in between. type holds the mode from the intent extra and defaults to edit.
     */
    private int numImageSet = 0, type;
    /**
     * Bitmaps to upload, by slot index; a null entry means nothing new for that slot. Images shown
     * from URLs in setImagesPois are never put here, so only photos cropped on this screen are
     * sent.
     */
    private ArrayList<Bitmap> bitmapImagesUpload = new ArrayList<>();
    private String currentPhotoPath;
    private Uri photoURI;
    private Bitmap bitmapToUpload;
    private ActivityResultLauncher<Intent> activityResultPickerImage, activityResultUpdateUbication;
    /**
     * Gate for onBackPressed: false shows the discard dialog, and true lets the back press finish
     * the activity. Only the dialog's Yes button sets it.
     */
    private Boolean closeActivity = false;
    /**
     * latitude and longitude come from the intent. newLatitude and newLongitude stay 0.0 until the
     * location activity returns RESULT_OK with extras, and setPoiModifiedTemp sends them as they
     * are either way.
     */
    private double latitude, longitude, newLatitude, newLongitude;
    private LinearLayout progressBarLoading, layoutUbication;
    private TextView textViewUbication;
    /**
     * Filled by the getEditPoiInfo response. subtypesNames is indexed by the subtype spinner's
     * position, so it must keep that spinner's item order, and both upload methods depend on that
     * response having arrived.
     */
    private String[] languagesNames, languagesIds, subtypesNames;
    private LottieAnimationView progressLottie;
    /**
     * Read only in the Wikipedia-suggestion mode. getMoreInfoPois adds city and country to it, and
     * setPoiSuggestedTemp then sends them.
     */
    private SuggestedWikiPoi poiSuggested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_poi_details);

        // Application context, used for resources, toasts, Glide and the request queue. Dialogs
        // and permission checks use this instead, because an AlertDialog needs an activity
        // context.
        this.ctx = this.getApplication();
        progressBarLoading = findViewById(R.id.progressBarLoading);
        progressLottie = findViewById(R.id.progressLottie);
        // The overlay stays up until a network callback hides it: getMoreInfoPois does so in the
        // edit and Wikipedia modes, and getEditPoiInfo does so in the new-POI mode.
        progressBarLoading.setVisibility(View.VISIBLE);
        progressBarLoading.bringToFront();
        progressLottie.playAnimation();

        // bitmapToUpload is still null here, so this adds ten null entries. They make set(index,
        // ...) valid for slot indexes 0 to 3 and are skipped at upload time.
        for (int i = 0; i < 10; i++) {
            bitmapImagesUpload.add(bitmapToUpload);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.main_toolbar_title);
        ScrollView scrollView = findViewById(R.id.scrollView);
        editTextNamePoi = findViewById(R.id.editTextnamePoi);
        editTextarchitect = findViewById(R.id.architect);
        editTextyearConstruction = findViewById(R.id.yearConstruction);
        editTextPhone = findViewById(R.id.phone);
        editTextPriceTicket = findViewById(R.id.priceTicket);
        editTextCurrency = findViewById(R.id.currency);
        editTextSchedule = findViewById(R.id.schedule);
        editTextWeb = findViewById(R.id.web);
        spinnerSubtypes = findViewById(R.id.spinnerPoiType);
        spinnerAccessibility = findViewById(R.id.accessibility);
        editTextPrefix = findViewById(R.id.prefix);
        layoutUbication = findViewById(R.id.layoutUbication);
        textViewUbication = findViewById(R.id.editTextUbication);
        // The asterisk marks the two fields that onOptionsItemSelected requires before saving.
        spinnerSubtypes.setTitle(ctx.getResources().getString(R.string.building_type) + ctx.getResources().getString(R.string.asterisk));
        editTextNamePoi.setTitle(ctx.getResources().getString(R.string.edit_poi_information_name) + ctx.getResources().getString(R.string.asterisk));
        layoutImage1 = findViewById(R.id.layoutImage1);
        layoutImage2 = findViewById(R.id.layoutImage2);
        layoutImage3 = findViewById(R.id.layoutImage3);
        layoutImage4 = findViewById(R.id.layoutImage4);

        imageViewPoi1 = findViewById(R.id.imageViewPoi1);
        imageViewPoi2 = findViewById(R.id.imageViewPoi2);
        imageViewPoi3 = findViewById(R.id.imageViewPoi3);
        imageViewPoi4 = findViewById(R.id.imageViewPoi4);

        iconCamera1 = findViewById(R.id.iconCamera1);
        iconCamera2 = findViewById(R.id.iconCamera2);
        iconCamera3 = findViewById(R.id.iconCamera3);
        iconCamera4 = findViewById(R.id.iconCamera4);

        crossImage1 = findViewById(R.id.crossImage1);
        crossImage2 = findViewById(R.id.crossImage2);
        crossImage3 = findViewById(R.id.crossImage3);
        crossImage4 = findViewById(R.id.crossImage4);

        // Position 0 is No and position 1 is Yes. getMoreInfoPois selects by these positions, and
        // the upload methods send the position itself as the accessibility value.
        spinnerAccessibility.setSpinnerItems(ctx, new String[]{ctx.getResources().getString(R.string.no), ctx.getResources().getString(R.string.yes)});


        TextView titleDescriptionMore = findViewById(R.id.titleDescriptionMore);
        spinnerLanguages1 = findViewById(R.id.spinnerLanguages1);
        editTextDescription1 = findViewById(R.id.editTextDescription1);
        spinnerLanguages2 = findViewById(R.id.spinnerLanguages2);
        editTextDescription2 = findViewById(R.id.editTextDescription2);
        spinnerLanguages3 = findViewById(R.id.spinnerLanguages3);
        editTextDescription3 = findViewById(R.id.editTextDescription3);
        ConstraintLayout layoutInfo2 = findViewById(R.id.layoutInfo2);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title is drawn in main_toolbar_title instead of the action bar's own title. The
            // navigation cross goes through onSupportNavigateUp.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_cross_editar_perfil);

        type = getIntent().getIntExtra("type", Constants.TYPE_EDIT_POI); // 1-> edit, 2-> suggest wiki poi, 3-> suggest new poi

        // The edit and Wikipedia modes both fill the name and images from the intent and call
        // getMoreInfoPois. The new-POI mode starts from an empty form at the passed coordinates.
        if (type == Constants.TYPE_EDIT_POI || type == Constants.TYPE_NEW_WIKIPEDIA_POI) {
            namePoi = getIntent().getStringExtra("namePoi");
            // A serialized ArrayList of image URL strings. When it is absent, only slot 1 starts
            // out clickable.
            ArrayList<String> loadedImages = (ArrayList<String>) getIntent().getSerializableExtra("imagePoi");
            // A name equal, ignoring case, to the generic poi_of_interest string is left out, so
            // the user must type a real name to pass validation.
            if (namePoi != null && !namePoi.toLowerCase().equals(getResources().getString(R.string.poi_of_interest).toLowerCase())) {
                editTextNamePoi.setEditTextValue(namePoi);
            }

            if (loadedImages != null) {
                setImagesPois(loadedImages);
            } else { // no image loaded
                setUploadImage(imageViewPoi1); // first image can be changed
            }

            if (type == Constants.TYPE_EDIT_POI) {//edit
                idPoi = getIntent().getStringExtra("idPoi");
                latitude = getIntent().getDoubleExtra("latitude", 0.0);
                longitude = getIntent().getDoubleExtra("longitude", 0.0);
                architect = getIntent().getStringExtra("architect");
                String yearConstruction = getIntent().getStringExtra("yearConstruction");
                subtypePoi = getIntent().getStringExtra("subtypePoi");

                editTextyearConstruction.setEditTextValue(yearConstruction);
                toolbarTitle.setText(ctx.getResources().getString(R.string.edit_poi));

                // The location picker opens only in edit mode. activityResultUpdateUbication
                // handles its result; that launcher is registered later in onCreate, but before
                // any click can happen.
                textViewUbication.setOnClickListener(v -> {
                    Intent intent = new Intent(ctx, UpdateUbicationPoiMapActivity.class);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    activityResultUpdateUbication.launch(intent);
                });
            }

            if (type == Constants.TYPE_NEW_WIKIPEDIA_POI) {
                // Must be set before getMoreInfoPois below, which reads the suggestion's
                // coordinates and name in this mode.
                poiSuggested = (SuggestedWikiPoi) getIntent().getSerializableExtra("poiSuggested");
                toolbarTitle.setText(namePoi);
            }
            // Runs only for these two modes, and in them its callbacks are the ones that hide the
            // loading overlay.
            getMoreInfoPois();

        } else {// type = 3 -> new poi
            // The new-POI mode skips getMoreInfoPois, so setPoiSuggestedTemp sends these intent
            // coordinates as lat and lng.
            latitude = getIntent().getDoubleExtra("latitude", 0.0);
            longitude = getIntent().getDoubleExtra("longitude", 0.0);
            toolbarTitle.setText(ctx.getResources().getString(R.string.edit_poi_title_new_poi_no_wikipedia));
            // Only slot 1 is clickable at first. Each filled slot then reveals and unlocks the
            // next one.
            setUploadImage(imageViewPoi1); // first image can be changed
        }

        // The location row is shown only in edit mode, which matches the click listener set above.
        if (type == Constants.TYPE_EDIT_POI) {
            layoutUbication.setVisibility(View.VISIBLE);
        } else {
            layoutUbication.setVisibility(View.GONE);
        }

        // Shows or hides the block that holds the second and third description fields.
        titleDescriptionMore.setOnClickListener(v -> {
            if (layoutInfo2.getVisibility() == View.GONE) {
                layoutInfo2.setVisibility(View.VISIBLE);
            } else {
                layoutInfo2.setVisibility(View.GONE);
            }
        });

        spinnerSubtypes.disableRequiredField(ContextCompat.getDrawable(ctx, R.drawable.rounded_items_edit_route_selector));
        editTextNamePoi.disableRequiredField(ContextCompat.getDrawable(ctx, R.drawable.rounded_items_edit_route_selector));

        // Launchers must be registered before the activity reaches STARTED, and androidx throws
        // otherwise, so this call has to stay in onCreate.
        initActivityResultLauncher();
        // Fills the subtype and language spinners. It is queued after getMoreInfoPois, and the two
        // responses may return in either order because each writes different views.
        getEditPoiInfo();
    }

    //add loaded images from wikipedia
    private void setImagesPois(ArrayList<String> loadedImages) {
        // Each index from 0 to 3 fills one slot with Glide and unlocks the next. Entries past
        // index 3 match no case and are not used. Glide shows default_image when a load fails.
        if (loadedImages.size() == 0) { // the array of images is empty
            setUploadImage(imageViewPoi1);
        } else {
            // add loaded images from wikipedia and show layouts for other images
            for (int i = 0; i < loadedImages.size(); i++) {
                switch (i) {
                    case 0:
                        //change layout, shows new slot image
                        if (loadedImages.get(i) != null && !loadedImages.get(i).contains("testDefault")) {
                            // A null entry, or one containing testDefault, leaves slot 1 empty and
                            // keeps slot 2 hidden.
                            Glide
                                    .with(ctx)
                                    .load(loadedImages.get(i))
                                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                    .error(R.drawable.default_image)
                                    .into(imageViewPoi1);
                            iconCamera1.setVisibility(View.GONE);
                            layoutImage2.setVisibility(View.VISIBLE);
                            setUploadImage(imageViewPoi2);
                            // Only edit mode gets a delete cross for the first loaded image. Slots
                            // 2 to 4 get a cross in every mode.
                            if(type==Constants.TYPE_EDIT_POI) {
                                crossImage1.setVisibility(View.VISIBLE);
                                crossImage1.setOnClickListener(v -> resetSlotImage(crossImage1, iconCamera1, imageViewPoi1, layoutImage2, imageViewPoi2, null, null));
                            }

                        }
                        //image is allowed to change, used for upload
                        if(type==Constants.TYPE_EDIT_POI || loadedImages.get(i) == null || loadedImages.get(i).contains("testDefault")) {
                            // Slot 1 stays tappable in edit mode, or whenever no usable first
                            // image was loaded. In the Wikipedia mode, a loaded first image cannot
                            // be replaced.
                            setUploadImage(imageViewPoi1);
                        }
                        break;
                    case 1:
                        //change slot image and add button cross
                        iconCamera2.setVisibility(View.GONE);
                        crossImage2.setVisibility(View.VISIBLE);
                        //add image
                        setUploadImage(imageViewPoi2);
                        // The cross clears this slot and hides the next or previous slot only if
                        // that slot has no drawable; see resetSlotImage.
                        crossImage2.setOnClickListener(v -> resetSlotImage(crossImage2, iconCamera2, imageViewPoi2, layoutImage3, imageViewPoi3, layoutImage1, imageViewPoi1));
                        Glide
                                .with(ctx)
                                .load(loadedImages.get(i))
                                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                .error(R.drawable.default_image)
                                .into(imageViewPoi2);
                        // Revealing slot 3 leaves room for another photo. Case 3 has no slot after
                        // it, so it only loads its image.
                        layoutImage3.setVisibility(View.VISIBLE);
                        //allow to change image
                        setUploadImage(imageViewPoi3);
                        break;
                    case 2:
                        //change slot image and add button cross
                        iconCamera3.setVisibility(View.GONE);
                        crossImage3.setVisibility(View.VISIBLE);
                        //add image
                        setUploadImage(imageViewPoi3);
                        crossImage3.setOnClickListener(v -> resetSlotImage(crossImage3, iconCamera3, imageViewPoi3, layoutImage4, imageViewPoi4, layoutImage2, imageViewPoi2));
                        Glide
                                .with(ctx)
                                .load(loadedImages.get(i))
                                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                .error(R.drawable.default_image)
                                .into(imageViewPoi3);
                        layoutImage4.setVisibility(View.VISIBLE);
                        //allow to change image
                        setUploadImage(imageViewPoi4);
                        break;
                    case 3:
                        //change slot image and add button cross
                        iconCamera4.setVisibility(View.GONE);
                        crossImage4.setVisibility(View.VISIBLE);
                        //add image
                        setUploadImage(imageViewPoi4);
                        crossImage4.setOnClickListener(v -> resetSlotImage(crossImage4, iconCamera4, imageViewPoi4, null, null, layoutImage3, imageViewPoi3));
                        Glide
                                .with(ctx)
                                .load(loadedImages.get(i))
                                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                .error(R.drawable.default_image)
                                .into(imageViewPoi4);
                        break;
                }
            }
        }
    }

    /**
     * Clears one slot on screen and in bitmapImagesUpload. A neighbour layout is hidden only when
     * its image view has no drawable, so a filled neighbour stays visible. Example: slots 1 and 2
     * are filled and slot 3 is empty; deleting slot 2 hides layoutImage3 and keeps layoutImage1. A
     * null layout marks an end: slot 1 has no previous slot and slot 4 has no next.
     */
    private void resetSlotImage(ImageView crossImage, ImageView iconCamera, ImageView imagePoiDelete, @Nullable ConstraintLayout layoutNext,
                                ImageView imagePoiNext, @Nullable ConstraintLayout layoutPrevious, ImageView imagePoiPrevious) {
        //change icon of image view
        crossImage.setVisibility(View.GONE);
        iconCamera.setVisibility(View.VISIBLE);

        //reset image
        imagePoiDelete.setImageResource(0);
        // Maps the tag img1 to img4 onto index 0 to 3. Any other tag gives -1, and the list is
        // left as it is.
        int slot = Arrays.asList("img1", "img2", "img3", "img4").indexOf(String.valueOf(imagePoiDelete.getTag()));
        if (slot >= 0) {
            bitmapImagesUpload.set(slot, null);
        }

        //hide layout
        if (layoutNext != null && imagePoiNext.getDrawable() == null) {
            layoutNext.setVisibility(View.GONE);
        }
        if(layoutPrevious != null && imagePoiPrevious.getDrawable() == null) {
            layoutPrevious.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any earlier click listener on the view, so calling it again for the same slot has
     * no extra effect.
     */
    private void setUploadImage(ImageView imageView) {
        imageView.setOnClickListener(v -> {//set imageView to allow change image
            checkImageSelected(imageView);
        });
    }

    /**
     * The slot index must be stored before the picker opens, because the crop result in
     * onActivityResult carries no slot and reads numImageSet instead. An unknown tag keeps the
     * previous index.
     */
    private void checkImageSelected(ImageView imagePoi) {
        switch (String.valueOf(imagePoi.getTag())) {
            case "img1":
                numImageSet = 0;
                break;
            case "img2":
                numImageSet = 1;
                break;
            case "img3":
                numImageSet = 2;
                break;
            case "img4":
                numImageSet = 3;
                break;
        }
        checkAndroidVersion();
    }

    /**
     * Only the three language names listed map to a key, and any other name adds nothing. Runs of
     * CR and LF collapse to one newline before URL encoding, so "a\r\n\r\nb" becomes "a%0Ab". If
     * two spinners share a language, the later call overwrites that key. Encoding errors are only
     * logged.
     */
    private void checkDescriptionLanguage(String language, String description, JSONObject dataDescriptionNew) {
        try {
            switch (language) {
                case "Català":
                    dataDescriptionNew.put("descriptionCa", URLEncoder.encode(description.replaceAll("[\r\n]+", "\n"), "UTF-8"));
                    break;
                case "English":
                    dataDescriptionNew.put("descriptionEn", URLEncoder.encode(description.replaceAll("[\r\n]+", "\n"), "UTF-8"));
                    break;
                case "Español":
                    dataDescriptionNew.put("descriptionEs", URLEncoder.encode(description.replaceAll("[\r\n]+", "\n"), "UTF-8"));
                    break;
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Below Android M there are no runtime permissions, and the picker opens at once. From M on,
     * both branches end in a request with code 555, so pickImage runs only from
     * onRequestPermissionsResult.
     */
    public void checkAndroidVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                //ask camera and files permissions to load gallery
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String[] permissionRequest = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA};
                    requestPermissions(permissionRequest, 555);
                } else { // permission not granted, explain why and ask
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.alert_permission_camera_files_title)).setMessage(getString(R.string.alert_permission_camera_files_description)).setPositiveButton(R.string.ok, (dialog, which) -> {
                        String[] permissionRequest = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA};
                        requestPermissions(permissionRequest, 555);
                    }).setCancelable(false).create().show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            pickImage();
        }
    }

    /**
     * 555 must match the request code used in checkAndroidVersion. Only the third result is read,
     * which is CAMERA by its place in the request array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 555) {
            // A request that is interrupted can return an empty results array, which the length
            // check covers.
            if (grantResults.length > 2 && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.editarFicha) { // send the edit poi
            // The two required checks run separately, so the name and the subtype can both be
            // marked red at once. Position 0 of the subtype spinner holds the "-" placeholder
            // added in getEditPoiInfo.
            if (editTextNamePoi.getEditTextValue().isEmpty() || spinnerSubtypes.getSelectedItem().toString().equals("-")) {// missing required fields -> mark them in red
                if (editTextNamePoi.getEditTextValue().isEmpty()) {
                    editTextNamePoi.setBackgroundDrawableEditText(ContextCompat.getDrawable(ctx, R.drawable.rounded_items_filed_required));
                    editTextNamePoi.setVisibleIconRequired(true);
                    editTextNamePoi.setFocusable(true);
                    editTextNamePoi.requestFocus();
                    Tools.showKeyboardFrom(ctx);
                }

                if (spinnerSubtypes.getSelectedItem().toString().equals("-")) {

                    spinnerSubtypes.setBackgroundDrawableSpinner(ContextCompat.getDrawable(ctx, R.drawable.rounded_items_filed_required));
                    spinnerSubtypes.setVisibleIconRequired(true);
                }

                Toast.makeText(ctx, ctx.getString(R.string.add_edit_poi_empty_fields), Toast.LENGTH_SHORT).show();
                // Returning false here skips the confirmation dialog. A valid form shows the
                // dialog and then still falls through to the superclass.
                return false;
            }
            showConfirmationUploadInfoDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_poi_details, menu);
        return true;
    }

    private void showCloseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
        builder.setTitle(getString(R.string.discard)).setMessage(getString(R.string.discard_changes))
                .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                    // The flag has to be set before onBackPressed runs again, or the dialog would
                    // simply reopen.
                    closeActivity = true;
                    onBackPressed();
                    dialog.cancel();
                }).setNegativeButton(getString(R.string.no), (dialog, id) -> {
                    dialog.cancel();
                });
        builder.create().show();
    }

    private void showConfirmationUploadInfoDialog() {
        // The mode decides both the dialog text and the upload method. The overlay is shown before
        // the request is queued and is hidden in that request's callbacks.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
        //set text depending the kind of edition (edit or suggest new POI)
        if (type == Constants.TYPE_EDIT_POI) {
            builder.setTitle(getString(R.string.edit_poi)).setMessage(getString(R.string.edit_point_description))
                    .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                        progressBarLoading.setVisibility(View.VISIBLE);
                        progressLottie.playAnimation();
                        setPoiModifiedTemp();
                        dialog.cancel();
                        //EVENTO F_B -----------------------------------------------------------------------------------------------------------------------------------
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"edit poi"}, "select_action");

                    }).setNegativeButton(getString(R.string.no), (dialog, id) -> {
                        dialog.cancel();
                    });
        } else {// type 2 or 3 -> suggest new POI
            builder.setTitle(getString(R.string.suggest_poi)).setMessage(getString(R.string.suggest_point_description))
                    .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                        progressBarLoading.setVisibility(View.VISIBLE);
                        progressLottie.playAnimation();
                        setPoiSuggestedTemp();
                        dialog.cancel();
                        //EVENTO F_B -----------------------------------------------------------------------------------------------------------------------------------
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"suggest new poi"}, "select_action");

                    }).setNegativeButton(getString(R.string.no), (dialog, id) -> {
                        dialog.cancel();
                    });
        }
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        if (!closeActivity) {
            showCloseDialog();
        } else {
            // Reached only after the discard dialog has set closeActivity.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar cross goes through the same discard check as the back button.
        onBackPressed();
        return true;
    }

    /**
     * Opens a chooser over gallery-style pickers, with the camera added as an extra option. If no
     * camera app or no content picker resolves, or the temp file cannot be created, nothing opens.
     */
    public void pickImage() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.setType("image/*");
        if (takePictureIntent.resolveActivity(getPackageManager()) != null && pickPhoto.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ignored) {
            }
            if (photoFile != null) {
                // The authority must match the FileProvider declared in the manifest, or
                // getUriForFile throws. The camera writes the full photo to this URI instead of
                // returning it in the result.
                photoURI = FileProvider.getUriForFile(this, "com.lanranex.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                Intent chooser = Intent.createChooser(pickPhoto, getResources().getString(R.string.select_option_intent));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
                // The launcher's callback passes the picked or captured URI on to croprequest.
                activityResultPickerImage.launch(chooser);
            }
        }
    }

    /**
     * Names the file with a timestamp prefix. createTempFile adds random characters and .jpg, so
     * two calls in the same second still get separate files. The directory is app-specific
     * external storage.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, /* prefix */".jpg", /* suffix */storageDir /* directory */);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void croprequest(Uri uri) {
        // Starts the crop screen through the library's own startActivityForResult, so its result
        // comes back in onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE rather than
        // through a launcher. The aspect ratio of 12:12 forces a square crop.
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).setMultiTouchEnabled(true).setCropMenuCropButtonIcon(R.drawable.ic_check_editar_perfil).setActivityMenuIconColor(ContextCompat.getColor(this, R.color.black)).setAutoZoomEnabled(true).setBackgroundColor(ContextCompat.getColor(this, R.color.white)).setShowCropOverlay(true).setBackgroundColor(ContextCompat.getColor(this, R.color.CropImageBackgrund)).setAspectRatio(12, 12).start(this);
    }

    private void initActivityResultLauncher() {

        // A gallery pick returns data, and the library helper gets the picked URI from it. A
        // camera capture with EXTRA_OUTPUT may return no data, so the prepared photoURI is used
        // then. A cancelled picker does nothing.
        activityResultPickerImage = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (result.getData() != null) {
                    croprequest(CropImage.getPickImageResultUri(this, result.getData()));
                } else {
                    croprequest(photoURI);
                }
            }
        });

        // Only an OK result with extras updates the address text and the coordinates sent by
        // setPoiModifiedTemp. Cancelling keeps the earlier values, which are 0.0 if never set.
        activityResultUpdateUbication = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                Intent data = result.getData();
                if (data.getExtras() != null) {
                    textViewUbication.setText(data.getExtras().getString("address"));
                    newLatitude = data.getExtras().getDouble("latitude");
                    newLongitude = data.getExtras().getDouble("longitude");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // numImageSet, set when the slot was tapped, decides which slot receives the bitmap. Each
        // case shows the image, adds the cross, reveals and unlocks the next slot, and stores the
        // bitmap at the same index that resetSlotImage clears.
        switch (requestCode) {
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                // A cancelled crop leaves the slot and bitmapImagesUpload untouched.
                if (resultCode == RESULT_OK) {
                    try {
                        bitmapToUpload = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                        // The reduced bitmap replaces the decoded one before it reaches any slot,
                        // so the upload sends the reduced version.
                        bitmapToUpload = Tools.reduceBitmapSize(bitmapToUpload, 1000000);

                        switch (numImageSet) {
                            case 0:
                                imageViewPoi1.setImageBitmap(bitmapToUpload);
                                iconCamera1.setVisibility(View.GONE);
                                //show cross icon
                                crossImage1.setVisibility(View.VISIBLE);
                                //allow to delete image. Click cross icon
                                crossImage1.setOnClickListener(v -> resetSlotImage(crossImage1, iconCamera1, imageViewPoi1, layoutImage2, imageViewPoi2, null, null));
                                // Slots are revealed one after another as each one is filled.
                                layoutImage2.setVisibility(View.VISIBLE);
                                //set imageview for next image
                                setUploadImage(imageViewPoi2);
                                bitmapImagesUpload.set(0, bitmapToUpload);
                                break;
                            case 1:
                                imageViewPoi2.setImageBitmap(bitmapToUpload);
                                iconCamera2.setVisibility(View.GONE);
                                //show cross icon
                                crossImage2.setVisibility(View.VISIBLE);
                                //allow to delete image. Click cross icon
                                crossImage2.setOnClickListener(v -> resetSlotImage(crossImage2, iconCamera2, imageViewPoi2, layoutImage3, imageViewPoi3, layoutImage1, imageViewPoi1));
                                layoutImage3.setVisibility(View.VISIBLE);
                                //set imageview for next image
                                setUploadImage(imageViewPoi3);
                                bitmapImagesUpload.set(1, bitmapToUpload);
                                break;
                            case 2:
                                imageViewPoi3.setImageBitmap(bitmapToUpload);
                                iconCamera3.setVisibility(View.GONE);
                                //show cross icon
                                crossImage3.setVisibility(View.VISIBLE);
                                //allow to delete image. Click cross icon
                                crossImage3.setOnClickListener(v -> resetSlotImage(crossImage3, iconCamera3, imageViewPoi3, layoutImage4, imageViewPoi4, layoutImage2, imageViewPoi2));
                                layoutImage4.setVisibility(View.VISIBLE);//show slotImage 4
                                //set imageview for next image
                                setUploadImage(imageViewPoi4);
                                bitmapImagesUpload.set(2, bitmapToUpload);
                                break;
                            case 3:
                                imageViewPoi4.setImageBitmap(bitmapToUpload);
                                iconCamera4.setVisibility(View.GONE);
                                //show cross icon
                                crossImage4.setVisibility(View.VISIBLE);
                                //allow to delete image. Click cross icon
                                crossImage4.setOnClickListener(v -> resetSlotImage(crossImage4, iconCamera4, imageViewPoi4, null, null, layoutImage3, imageViewPoi3));
                                // Slot 4 is the last, so no further layout is revealed.
                                bitmapImagesUpload.set(3, bitmapToUpload);
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

        }

    }

    /**
     * Posts an empty JSON body to get the language and subtype lists. In the new-POI mode this is
     * the only request in flight, so its callbacks hide the overlay; in the other modes
     * getMoreInfoPois does that.
     */
    public void getEditPoiInfo() {
        try {
            JSONObject params = new JSONObject();
            String url = "https://api.poiguide.example/v19/misc/getEditPoiInfo.php";

            VolleyMultipartRequest getEditPoiInfo = new VolleyMultipartRequest(Request.Method.POST, url, params,

                    response -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(response.data));
                            // Only rc 100 and 500 are handled. Any other code leaves the spinners
                            // empty and shows no message.
                            switch (jsonResponse.getInt("rc")) {
                                case 100:
                                    JSONObject dataResponse = jsonResponse.getJSONObject("data");
                                    JSONArray arrayLanguages = dataResponse.getJSONArray("languages");
                                    JSONArray arraySubtypes = dataResponse.getJSONArray("availableSubtypes");

                                    // languagesIds is kept parallel to languagesNames by index.
                                    // The names arrive URL-encoded and are decoded here.
                                    languagesNames = new String[arrayLanguages.length()];
                                    languagesIds = new String[arrayLanguages.length()];
                                    for (int i = 0; i < arrayLanguages.length(); i++) {
                                        JSONObject object = arrayLanguages.getJSONObject(i);
                                        String idLanguage = object.getString("id");
                                        String nameLanguage = URLDecoder.decode(object.getString("language_name"), "UTF-8");

                                        languagesIds[i] = idLanguage;
                                        languagesNames[i] = nameLanguage;
                                    }

                                    // items and subtypesNames have the length of the JSON array.
                                    // Index 0 holds the "-" placeholder and the JSON entry at
                                    // index 0 is not read, so subtypesNames[0] stays null. Entries
                                    // A, B, C give items [-, B, C]. The save check rejects "-", so
                                    // position 0 never reaches the upload methods' lookup.
                                    String[] items = new String[arraySubtypes.length()];
                                    items[0] = "-";
                                    subtypesNames = new String[arraySubtypes.length()];
                                    int posType = 0;
                                    for (int i = 0; i < arraySubtypes.length(); i++) {
                                        if(i == 0) {
                                            items[i] = "-"; // add empty item
                                            i++;
                                        }
                                        JSONObject object = arraySubtypes.getJSONObject(i);
                                        String id = object.getString("id");
                                        String name = object.getString("name");
                                        // posType keeps the position of the subtype passed in the
                                        // intent, or 0 for the placeholder if none matches. A
                                        // repeated name takes the last match.
                                        if(subtypePoi!=null && subtypePoi.equals(name)) {
                                            posType = i;
                                        }
                                        items[i] = name;
                                        subtypesNames[i] = name;
                                    }

                                    // The three description spinners start on the first three
                                    // languages, so by default each description gets a different
                                    // language.
                                    spinnerLanguages1.setSpinnerItems(ctx, languagesNames);
                                    spinnerLanguages1.setSelection(0);
                                    spinnerLanguages2.setSpinnerItems(ctx, languagesNames);
                                    spinnerLanguages2.setSelection(1);
                                    spinnerLanguages3.setSpinnerItems(ctx, languagesNames);
                                    spinnerLanguages3.setSelection(2);

                                    // When spinner 1 changes, spinners 2 and 3 get the list
                                    // without spinner 1's language and reset to its first two
                                    // entries. With Català, English and Español, and English
                                    // picked first, spinner 2 shows Català and spinner 3 shows
                                    // Español. Any other language name in spinner 1 leaves the
                                    // full list.
                                    AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            // A fresh copy of languagesNames each time, so a
                                            // language removed for an earlier choice of spinner 1
                                            // comes back.
                                            List<String> lang = new ArrayList<>(Arrays.asList(languagesNames));
                                            String[] items = lang.toArray(new String[0]);

                                            switch (spinnerLanguages1.getSelectedItem().toString()) {
                                                case "English":
                                                    lang.remove("English");
                                                    items = lang.toArray(new String[0]);
                                                    break;
                                                case "Español":
                                                    lang.remove("Español");
                                                    items = lang.toArray(new String[0]);
                                                    break;
                                                case "Català":
                                                    lang.remove("Català");
                                                    items = lang.toArray(new String[0]);
                                                    break;
                                            }
                                            Log.d("listener", items.toString());
                                            // Both spinners are reset, so choices made earlier in
                                            // spinners 2 and 3 are lost whenever spinner 1 fires.
                                            spinnerLanguages2.setSpinnerItems(ctx, items);
                                            spinnerLanguages2.setSelection(0);
                                            spinnerLanguages3.setSpinnerItems(ctx, items);
                                            spinnerLanguages3.setSelection(1);
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {
                                        }
                                    };

                                    spinnerLanguages1.setOnItemSelectedListener(listener);

                                    // The selection is set after the items, so posType refers to
                                    // the new list.
                                    spinnerSubtypes.setSpinnerItems(ctx, items);
                                    spinnerSubtypes.setSelection(posType);
                                    break;
                                case 500://Server error
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            //si no es 3 vol dir que ha fet les consultes a nominatim i ha aturat el progressDialog de carregant
                            if (type == Constants.TYPE_NEW_POI) {
                                progressBarLoading.setVisibility(View.GONE);
                            }

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                            if (type == Constants.TYPE_NEW_POI) {
                                progressBarLoading.setVisibility(View.GONE);
                            }
                        }
                    }, error -> {//error
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();//ERROR DE CONEXIO;
                if (type == Constants.TYPE_NEW_POI) {
                    progressBarLoading.setVisibility(View.GONE);
                }
            }) {
            };
            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(getEditPoiInfo);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the server for details of a place by coordinates and URL-encoded name. Edit mode uses
     * the intent's values; the Wikipedia mode uses the suggestion's. Every response path,
     * including JSON errors and network failures, hides the overlay.
     */
    public void getMoreInfoPois() {
        try {
            JSONObject moreInfoNominatim = new JSONObject();
            if (type == Constants.TYPE_EDIT_POI) {
                moreInfoNominatim.put("latitude", latitude);
                moreInfoNominatim.put("longitude", longitude);
                moreInfoNominatim.put("name", URLEncoder.encode(namePoi, "UTF-8"));
            } else {// type 2
                moreInfoNominatim.put("latitude", poiSuggested.getLatitude());
                moreInfoNominatim.put("longitude", poiSuggested.getLongitude());
                moreInfoNominatim.put("name", URLEncoder.encode(poiSuggested.getName(), "UTF-8"));
            }

            String url = "https://api.poiguide.example/v19/places/getMoreInfoPossiblePoiNominatim.php";
            VolleyMultipartRequest getMoreInfoPoi = new VolleyMultipartRequest(Request.Method.POST, url, moreInfoNominatim, response -> {
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response.data));
                    switch (jsonResponse.getInt("rc")) {
                        case 100:
                            JSONObject data = jsonResponse.getJSONObject("data");
                            String architect = data.getString("architect");
                            String web = data.getString("website");
                            String schedule = data.getString("opening_hours");
                            String accessibility = data.getString("accessibility");

                            String city = data.getString("city");
                            String country = data.getString("country");
                            String address = data.getString("address");


                            // Only the exact string yes selects Yes; an empty value or anything
                            // else selects No.
                            if (!accessibility.isEmpty() && accessibility.equals("yes")) {
                                spinnerAccessibility.setSelection(1); // Yes - Accessible
                            } else { //If not accessible or there is no info , set accessible to No by default
                                spinnerAccessibility.setSelection(0); // By default set No
                            }

                            if(type == Constants.TYPE_EDIT_POI) {
                                textViewUbication.setText(address);

                                // In edit mode, the API's architect is used only when the intent
                                // passed an empty string. Otherwise the intent's value, possibly
                                // null, is shown.
                                if (this.architect != null && this.architect.isEmpty()) { //if the architect received is empty, use the one from the API
                                    editTextarchitect.setEditTextValue(architect);
                                } else { //Use the architect received in the intent
                                    editTextarchitect.setEditTextValue(this.architect);
                                }

                                editTextWeb.setEditTextValue(web);
                            } else { // type == 2
                                // City and country are stored on the suggestion for
                                // setPoiSuggestedTemp. Without a successful response here, they
                                // stay as poiSuggested already had them.
                                poiSuggested.setCity(city);
                                poiSuggested.setCountry(country);
                                editTextWeb.setEditTextValue(web);
                                editTextarchitect.setEditTextValue(this.architect);
                            }

                            // Semicolons between opening-hour entries become line breaks through
                            // Html.fromHtml, so "Mo 9-14;Tu 9-14" shows as two lines.
                            String modifiedText = schedule.replace(";", "<br></br>");
                            editTextSchedule.setEditTextValue(Html.fromHtml(modifiedText));

                            break;
                        case 101:
                            JSONObject dataResponse = jsonResponse.getJSONObject("data");
                            String message = dataResponse.getString("message_error");
                            // Only this exact message shows a toast. Other rc 101 messages pass
                            // with no notice.
                            if (message.equals("Error Nominatim")) {
                                Toast.makeText(ctx, ctx.getString(R.string.edit_poi_error_nominatim), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 500://Server error
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // Hides the overlay for any rc value.
                    progressBarLoading.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBarLoading.setVisibility(View.GONE);
                }
            }, error -> {//error
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();//ERROR DE CONEXIO;
                progressBarLoading.setVisibility(View.GONE);
            }) {
            };
            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(getMoreInfoPoi);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * PNG is lossless, so Android ignores the quality value 80 and the bytes hold the full bitmap.
     */
    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Reads every form field, URL-encodes it, and posts it with idPoi, the new coordinates and the
     * slot bitmaps. On success it shows a toast and finishes without setting a result. On a 500
     * the form stays open.
     */
    public void setPoiModifiedTemp() {
        try {

            //Get the fields of POI
            String namePoiForm = URLEncoder.encode(editTextNamePoi.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");
            // Each text field collapses newline runs, trims, then URL-encodes, so " Casa Batlló
            // \n" is sent as "Casa+Batll%C3%B3".
            String architectForm = URLEncoder.encode(editTextarchitect.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");
            String yearConstructionForm = URLEncoder.encode(editTextyearConstruction.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");
            String subtypeForm = URLEncoder.encode(subtypesNames[spinnerSubtypes.getSelectedPosition()], "UTF-8");
            String webForm = URLEncoder.encode(editTextWeb.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");

            //Get phone number
            String prefixFrom = URLEncoder.encode(editTextPrefix.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");
            String phoneNumberForm = URLEncoder.encode(editTextPhone.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");

            String priceTicketForm = URLEncoder.encode(editTextPriceTicket.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");
            String currencyForm = URLEncoder.encode(editTextCurrency.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");
            String scheduleForm = URLEncoder.encode(editTextSchedule.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");
            int accessibilityForm = spinnerAccessibility.getSelectedPosition();// 1 YES 0 NO

            // Unlike setPoiSuggestedTemp, this adds all three descriptions even when empty, so an
            // empty box still sends its language key with an empty value.
            JSONObject dataNewPois = new JSONObject();

            //function used to set desc1 describe by the user
            checkDescriptionLanguage(spinnerLanguages1.getSelectedItem().toString(), editTextDescription1.getEditTextValue(), dataNewPois);
            //function used to set desc2 describe by the user
            checkDescriptionLanguage(spinnerLanguages2.getSelectedItem().toString(), editTextDescription2.getEditTextValue(), dataNewPois);
            //function used to set desc3 describe by the user
            checkDescriptionLanguage(spinnerLanguages3.getSelectedItem().toString(), editTextDescription3.getEditTextValue(), dataNewPois);

            dataNewPois.put("idPoi", idPoi);
            dataNewPois.put("name", namePoiForm);
            dataNewPois.put("architect", architectForm);
            dataNewPois.put("yearConstruction", yearConstructionForm);
            dataNewPois.put("category", subtypeForm);
            dataNewPois.put("website", webForm);
            // The prefix and the number are encoded separately and joined with a literal space, so
            // prefix "+34" and number "600 111 222" give "%2B34 600+111+222".
            dataNewPois.put("phone", prefixFrom + " " + phoneNumberForm);
            dataNewPois.put("schedule", scheduleForm);
            dataNewPois.put("priceTicket", priceTicketForm);
            dataNewPois.put("currency", currencyForm);
            dataNewPois.put("accessibility", accessibilityForm);
            dataNewPois.put("newLatitude", newLatitude);
            dataNewPois.put("newLongitude", newLongitude);

            String urlEdit = "https://api.poiguide.example/v19/places/editPoi.php";
            VolleyMultipartRequest editPoi = new VolleyMultipartRequest(Request.Method.POST, urlEdit, dataNewPois, response -> {
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response.data));
                    switch (jsonResponse.getInt("rc")) {
                        case 100:
                            Toast.makeText(ctx, getString(R.string.thanks_for_help), Toast.LENGTH_LONG).show();
                            finish();
                            break;
                        case 500://Server error
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // The overlay is hidden for every rc, including after finish.
                    progressBarLoading.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBarLoading.setVisibility(View.GONE);
                }
            }, error -> {//error
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();//ERROR DE CONEXIO;
                progressBarLoading.setVisibility(View.GONE);
            }) {
                @Override
                protected Map<String, DataPart> getByteData() {
                    // Builds one part per non-null slot, keyed image1 to image10 by list index, so
                    // a photo only in slot 3 goes as image3. Each file name is the current time in
                    // milliseconds plus .png.
                    Map<String, DataPart> params = new HashMap<>();

                    if (bitmapImagesUpload != null) {
                        for (int i = 0; i < bitmapImagesUpload.size(); i++) {
                            long imageName = System.currentTimeMillis();
                            if (bitmapImagesUpload.get(i) != null)
                                params.put("image" + (i + 1), new DataPart(imageName + ".png", getFileDataFromDrawable(bitmapImagesUpload.get(i))));
                        }
                        return params;
                    }
                    return null;
                }
            };
            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(editPoi);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same field encoding as setPoiModifiedTemp, without idPoi or the new coordinates.
     * Only this upload path sets RESULT_OK, with an empty intent, before finishing. On rc 500 the
     * form stays open.
     */
    public void setPoiSuggestedTemp() {
        try {

            //Get fields of form TEMP
            String namePoiForm = URLEncoder.encode(editTextNamePoi.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");
            String subtypeForm = URLEncoder.encode(subtypesNames[spinnerSubtypes.getSelectedPosition()], "UTF-8");
            String architectForm = URLEncoder.encode(editTextarchitect.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");

            String yearConstructionForm = URLEncoder.encode(editTextyearConstruction.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");

            String webForm = URLEncoder.encode(editTextWeb.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");
            //Get phone number
            String prefixFrom = URLEncoder.encode(editTextPrefix.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");
            String phoneNumberForm = URLEncoder.encode(editTextPhone.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");

            String priceTicketForm = URLEncoder.encode(editTextPriceTicket.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");
            String currencyForm = URLEncoder.encode(editTextCurrency.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");
            String scheduleForm = URLEncoder.encode(editTextSchedule.getEditTextValue().replaceAll("[\r\n]+", "\n").trim(), "UTF-8");
            int accessibilityForm = spinnerAccessibility.getSelectedPosition();// 1 YES 0 NO

            JSONObject dataNewPois = new JSONObject();

            // Descriptions left blank after trimming are skipped, so their language key is not
            // sent.
            if (!editTextDescription1.getEditTextValue().trim().equals("")) {
                //function used to set desc1 describe by the user
                checkDescriptionLanguage(spinnerLanguages1.getSelectedItem().toString(), editTextDescription1.getEditTextValue(), dataNewPois);
            }
            if (!editTextDescription2.getEditTextValue().trim().equals("")) {
                //function used to set desc2 describe by the user
                checkDescriptionLanguage(spinnerLanguages2.getSelectedItem().toString(), editTextDescription2.getEditTextValue(), dataNewPois);
            }
            if (!editTextDescription3.getEditTextValue().trim().equals("")) {
                //function used to set desc3 describe by the user
                checkDescriptionLanguage(spinnerLanguages3.getSelectedItem().toString(), editTextDescription3.getEditTextValue(), dataNewPois);
            }

            dataNewPois.put("name", namePoiForm);
            dataNewPois.put("architect", architectForm);
            dataNewPois.put("yearConstruction", yearConstructionForm);
            dataNewPois.put("category", subtypeForm);
            dataNewPois.put("website", webForm);
            dataNewPois.put("phone", prefixFrom + " " + phoneNumberForm);
            dataNewPois.put("schedule", scheduleForm);
            dataNewPois.put("priceTicket", priceTicketForm);
            dataNewPois.put("currency", currencyForm);
            dataNewPois.put("accessibility", accessibilityForm);

            // The Wikipedia mode adds the suggestion's identifiers, coordinates, city, country and
            // image, URL-encoding each text value; city and country come from getMoreInfoPois. The
            // new-POI mode sends only the intent's coordinates.
            if (type == Constants.TYPE_NEW_WIKIPEDIA_POI) {
                dataNewPois.put("idWikidata", poiSuggested.getIdWikidata());
                dataNewPois.put("namesWikipedia", URLEncoder.encode(poiSuggested.getNamesWikipedia(), "UTF-8"));
                dataNewPois.put("lat", poiSuggested.getLatitude());
                dataNewPois.put("lng", poiSuggested.getLongitude());
                dataNewPois.put("city", URLEncoder.encode(poiSuggested.getCity(), "UTF-8"));
                dataNewPois.put("country", URLEncoder.encode(poiSuggested.getCountry(), "UTF-8"));
                dataNewPois.put("imageWikipedia", URLEncoder.encode(poiSuggested.getImage(), "UTF-8"));
            } else {// type = 3 -> new Poi
                dataNewPois.put("lat", latitude);
                dataNewPois.put("lng", longitude);
            }


            VolleyMultipartRequest setSuggestedPoi = new VolleyMultipartRequest(Request.Method.POST, "https://api.poiguide.example/v19/places/setSuggestedPoi.php", dataNewPois, response -> {
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response.data));
                    switch (jsonResponse.getInt("rc")) {
                        case 100:
                            Toast.makeText(ctx, getString(R.string.thanks_for_help), Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK, new Intent());
                            finish();
                            break;
                        case 500://Server error
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    progressBarLoading.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBarLoading.setVisibility(View.GONE);
                }
            }, error -> {//error
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();//ERROR DE CONEXIO;
                progressBarLoading.setVisibility(View.GONE);
            }) {
                @Override
                protected Map<String, DataPart> getByteData() {
                    Map<String, DataPart> params = new HashMap<>();

                    // Uses the same part naming as the edit upload: each key follows its slot's
                    // index in bitmapImagesUpload.
                    if (bitmapImagesUpload != null) {
                        for (int i = 0; i < bitmapImagesUpload.size(); i++) {
                            long imageName = System.currentTimeMillis();
                            if (bitmapImagesUpload.get(i) != null)
                                params.put("image" + (i + 1), new DataPart(imageName + ".png", getFileDataFromDrawable(bitmapImagesUpload.get(i))));
                        }
                        return params;
                    }
                    return null;
                }
            };
            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(setSuggestedPoi);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }

}
