/*
 * Sign-up screen that collects a username, email, password with confirmation, an accepted-terms
 * checkbox and an optional cropped profile picture, validates them locally and posts them as a
 * multipart request, or else signs the user in with a Google account. The picture flow runs
 * checkAndroidVersion, onRequestPermissionsResult, pickImage, the picker launcher, croprequest and
 * finally onActivityResult, which leaves the bitmap in bitmapToUpload for setRegister's upload.
 * The Google flow runs signInGoogle, its launcher, handleSignInResult and setLoginGoogle, which
 * stores the returned user in the UserInfo preferences and routes to the next screen. All click
 * handlers share one timestamp, and server replies are dispatched on the integer field rc.
 */
package com.lanranex.Activities.Initial.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.common.hash.Hashing;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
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
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate and used by the request callbacks, toasts and drawable lookups, so
     * it always refers to the most recently created instance of this screen.
     */
    public static Context ctx;
    private LinearLayout progressBar;
    /**
     * The UserInfo preferences; in this class they are written only by a successful Google login.
     */
    private SharedPreferences settings;
    private TextView textViewErrorUsername, textViewErrorEmail, textViewErrorPassword, textViewErrorConfirmPassword, textViewErrorCheckboxes, textViewPrivacyFile, textViewTermsFile;
    private EditText editTextUsername, editTextEmail, editTextPassword, editTextConfirmPassword;
    private CheckBox checkBoxPrivacity;
    private ImageView imageViewProfilePic;
    /**
     * Filled by onActivityResult after a crop and read by getByteData when a sign-up request is
     * built; it stays null until a picture is cropped, and a later crop replaces it.
     */
    private Bitmap bitmapToUpload;
    /**
     * Both come from a successful Google login reply; demographicsDone is also saved to
     * preferences and picks the screen opened next.
     */
    private Boolean newUser, demographicsDone;
    /**
     * Created in signInGoogle; the failure branches of setLoginGoogle call signOut on it, so they
     * rely on signInGoogle having run first.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Content URI handed to the camera app as its output target; the picker launcher crops this
     * URI when the result carries no data intent.
     */
    private Uri photoURI;
    String currentPhotoPath;
    private ActivityResultLauncher<Intent> activityResultPickerImage, activityResultLoginGoogle;
    /**
     * One timestamp shared by every click handler, so the debounce spans all of them: a sign-up
     * tap at 5000 ms followed by a picture tap at 5600 ms is ignored because 600 is below
     * delayClick.
     */
    private long mLastClickTime = 0L;
    /**
     * Debounce window in milliseconds, compared against SystemClock.elapsedRealtime, which does
     * not jump when the wall clock changes.
     */
    private final Integer delayClick = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        ctx = this;
        // Private preferences file shared by name with the rest of the app; setLoginGoogle writes
        // the logged-in user here.
        settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        // The launchers are registered here because registerForActivityResult must be called
        // before the activity reaches the started state; registering later throws
        // IllegalStateException.
        initActivityResultLauncher();

        Toolbar toolbar = findViewById(R.id.toolbar);
        Tools.createToolbar(ctx, this, toolbar, null, "", R.drawable.ic_back, false, false, false);

        progressBar = findViewById(R.id.perfilProgressBar);
        // Raised above its siblings so that, once visible, it draws over the form.
        progressBar.bringToFront();

        editTextUsername = findViewById(R.id.editTextUsername);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        editTextConfirmPassword = findViewById(R.id.editTextConfirmPassword);

        textViewErrorUsername = findViewById(R.id.textViewErrorUsername);
        textViewErrorEmail = findViewById(R.id.textViewErrorEmail);
        textViewErrorPassword = findViewById(R.id.textViewErrorPassword);
        textViewErrorConfirmPassword = findViewById(R.id.textViewErrorConfirmPassword);
        checkBoxPrivacity = findViewById(R.id.checkboxSignUpPrivacity);
        textViewErrorCheckboxes = findViewById(R.id.textViewErrorCheckboxes);
        textViewPrivacyFile = findViewById(R.id.textViewPrivacyFile);
        textViewTermsFile = findViewById(R.id.textViewTermsFile);

        imageViewProfilePic = findViewById(R.id.imageViewProfilePic);
        imageViewProfilePic.setOnClickListener(view -> {
            // Ignores a tap that comes less than delayClick after the last accepted tap on any of
            // the screen's clickable views.
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Starts with the permission step; the picker itself only opens from
            // onRequestPermissionsResult.
            checkAndroidVersion();
        });

        // Link por aceptar términos y condiciones
        textViewTermsFile.setText(Html.fromHtml(getString(R.string.i_have_read_and_accept)));
        textViewTermsFile.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Opens the terms document with whatever app handles ACTION_VIEW for that URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.sample-service.example/legal/Terminos_y_condiciones_uso_app.pdf")));
        });

        // Link por aceptar politica de privacidad
        textViewPrivacyFile.setText(Html.fromHtml(getString(R.string.policy_link)));
        textViewPrivacyFile.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Same pattern as the terms link, for the privacy policy document.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.sample-service.example/legal/Politica_privacidad_app.pdf")));
        });


        Button buttonSignUp = findViewById(R.id.buttonSignUp);
        buttonSignUp.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Validates every field and, only when all pass, sends the registration request.
            setRegister();
        });

        TextView buttonSignIn = findViewById(R.id.buttonSignIn);
        buttonSignIn.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // This screen is not finished, so going back from the login screen returns here.
            Intent i = new Intent(ctx, LoginActivity.class);
            startActivity(i);
        });

        View buttonLoginGoogle = findViewById(R.id.buttonLoginGoogle);
        buttonLoginGoogle.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Google sign-in replaces the form; its result arrives through
            // activityResultLoginGoogle.
            signInGoogle();
        });
    }

    //------------------------------------------------------------------------//
    // GOOGLE
    //------------------------------------------------------------------------//

    // Opciones de Login en google
    private void signInGoogle() {
        // Asks for both an ID token and a server auth code for the same web client id;
        // setLoginGoogle forwards both to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestServerAuthCode(getString(R.string.default_web_client_id))
                .requestProfile()
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/userinfo.profile"))
                .build();
        // The client is kept in a field so setLoginGoogle can later sign it out after a rejected
        // login.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The launcher only passes on RESULT_OK results; a cancelled chooser ends the flow here.
        activityResultLoginGoogle.launch(signInIntent);
    }

    // Resultados de Login en google
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, which the catch below absorbs,
            // so no server request is made in that case.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String idTokenGoogle = account.getIdToken();
            String serverAuthCode = account.getServerAuthCode();
            setLoginGoogle(idTokenGoogle, serverAuthCode);
        } catch (ApiException e) {
        }
    }


    //------------------------------------------------------------------------//
    // SELECIÓN DE FOTO
    //------------------------------------------------------------------------//

    public void checkAndroidVersion() {
        // Branches on whether camera, write-storage and read-storage permissions are all granted;
        // both branches end in a request under code 555, and any exception is only printed.
        try {
            // Comprobación de permisos
            if (ContextCompat.checkSelfPermission(SignUpActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(SignUpActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(SignUpActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // With all three already granted, the system answers the request at once without a
                // dialog, sending the result straight to onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 555);
            } else {
                // Otherwise an explanation dialog is shown first; it cannot be dismissed, and its
                // OK button issues the same request under 555.
                new AlertDialog.Builder(SignUpActivity.this)
                        .setTitle(getString(R.string.alert_permission_camera_files_title))
                        .setMessage(getString(R.string.alert_permission_camera_files_description))
                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 555)).setCancelable(false).create().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pickImage() {
        Intent pickPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");

        // Both a camera app and a gallery-type app must resolve; if either is missing, nothing is
        // shown.
        if (pickPhoto.resolveActivity(getPackageManager()) != null && pickIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;

            // Create the File where the photo should go
            try {
                // On IOException photoFile stays null and the check below skips launching the
                // picker.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared for the app, otherwise
                // getUriForFile throws IllegalArgumentException; the URI lets the camera app write
                // into this private file.
                photoURI = FileProvider.getUriForFile(SignUpActivity.this, "com.lanranex.fileprovider", photoFile);
                pickPhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                Intent chooserIntent = Intent.createChooser(pickIntent, getResources().getString(R.string.select_option_intent));
                // The gallery intent is the chooser's main target and the camera intent is added
                // as an extra choice beside it.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickPhoto});
                // The result is handled by activityResultPickerImage in
                // initActivityResultLauncher.
                activityResultPickerImage.launch(chooserIntent);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile appends random digits between this prefix and the .jpg suffix, so two
        // photos taken within the same second still get distinct names.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-specific pictures folder on external storage, which the app can write without extra
        // storage permission.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName /* prefix */, ".jpg" /* suffix */, storageDir /* directory */);

        // Save a file: path for use with ACTION_VIEW intents
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    //------------------------------------------------------------------------//
    // CROP PHOTO
    //------------------------------------------------------------------------//

    private void croprequest(Uri imageUri) {
        // Opens the cropper with a 12:12, that is 1:1, starting aspect ratio;
        // start(SignUpActivity.this) returns the cropped result through onActivityResult with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE, not through a launcher.
        CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON).setMultiTouchEnabled(true) // Toch me habilitado
                .setCropMenuCropButtonIcon(R.drawable.ic_check_editar_perfil).setActivityMenuIconColor(ContextCompat.getColor(this, R.color.black)).setAutoZoomEnabled(true) // Zom me habilitado
                .setBackgroundColor(ContextCompat.getColor(this, R.color.white)) // Fondo del overlay no cuadrado
                .setShowCropOverlay(true) // Mostrar marco
                .setBackgroundColor(ContextCompat.getColor(this, R.color.CropImageBackgrund)) // Fondo cuado recorte
                .setAspectRatio(12, 12) // Aspecto inicial
                .start(SignUpActivity.this);
    }


    //------------------------------------------------------------------------//
    // ACTIVITY RESULT
    //------------------------------------------------------------------------//

    private void initActivityResultLauncher() {
        activityResultPickerImage = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Any result other than RESULT_OK, such as a cancelled chooser, is ignored and
            // bitmapToUpload keeps its previous value.
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (result.getData() != null) {
                    // A data intent means the picture came from the gallery side of the chooser;
                    // the library resolves its URI.
                    Uri resultCrop = CropImage.getPickImageResultUri(this, result.getData());
                    croprequest(resultCrop);
                } else {
                    // A null data intent is treated as the camera case, so the file written to
                    // photoURI by pickImage is cropped.
                    croprequest(photoURI);
                }
            }
        });

        activityResultLoginGoogle = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                // The account task is decoded from the returned intent and handed to
                // handleSignInResult.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                handleSignInResult(task);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // handle result of CropImageActivity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The cropped image URI is read from the intent the crop activity returned.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                try {
                    if (result != null) {
                        // If the crop result is null, bitmapToUpload keeps whatever it held before
                        // and that bitmap is shown below.
                        bitmapToUpload = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                    }
                    // Padding is removed so the chosen picture fills the view.
                    imageViewProfilePic.setPadding(0, 0, 0, 0);
                    imageViewProfilePic.setImageBitmap(bitmapToUpload);
                    // The preview keeps the full bitmap set above, while the field is replaced by
                    // the value Tools.reduceBitmapSize returns for a 1000000 limit; that value is
                    // what getByteData uploads.
                    bitmapToUpload = Tools.reduceBitmapSize(bitmapToUpload, 1000000); // 1MB
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 555 ties this to checkAndroidVersion; the picker opens only when
        // Tools.photoPermissionsGranted accepts the results.
        if (requestCode == 555 && Tools.photoPermissionsGranted(permissions, grantResults)) {
            pickImage();
        }
    }

    //------------------------------------------------------------------------//
    // REST
    //------------------------------------------------------------------------//

    public byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 80 has no effect; the bytes become the image part
        // of the multipart request.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    private void setRegister() {
        // At least 4 characters, at least one ASCII letter and no whitespace: abc1 passes, 1234
        // fails for lack of a letter, ab c fails on the inner space.
        Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[a-zA-Z])(?=\\S+$).{4,}$");

        String nameUsername = null;
        try {
            // The username is URL-encoded before validation and sending, so Ana María becomes
            // Ana+Mar%C3%ADa; an empty field stays empty and is caught below.
            nameUsername = URLEncoder.encode(editTextUsername.getText().toString().trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String email = editTextEmail.getText().toString().trim();
        // Passwords are trimmed, so leading and trailing spaces are dropped before both the
        // pattern check and the hash.
        String password = editTextPassword.getText().toString().trim();
        String confirmPassword = editTextConfirmPassword.getText().toString().trim();
        boolean checker = checkBoxPrivacity.isChecked();
        // Every field is checked even after a failure, so all errors appear at once; only the
        // combined flag gates the request.
        boolean check = true;

        // Nombre de usuario
        if (nameUsername != null && nameUsername.isEmpty()) {
            textViewErrorUsername.setText(getString(R.string.field_required));
            textViewErrorUsername.setVisibility(View.VISIBLE);
            editTextUsername.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
            check = false;
        } else {
            textViewErrorUsername.setVisibility(View.GONE);
            editTextUsername.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
        }

        // Email
        if (email.isEmpty()) {
            textViewErrorEmail.setText(getString(R.string.field_required));
            textViewErrorEmail.setVisibility(View.VISIBLE);
            editTextEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
            check = false;
        } else {
            // Uses the platform email pattern; a non-empty address that fails it gets a format
            // message instead of the required-field one.
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                textViewErrorEmail.setVisibility(View.GONE);
                editTextEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
            } else {
                textViewErrorEmail.setText(getString(R.string.email_incorrectly_formatted));
                textViewErrorEmail.setVisibility(View.VISIBLE);
                editTextEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                check = false;
            }
        }

        // Password
        if (password.isEmpty()) {
            textViewErrorPassword.setText(getString(R.string.field_required));
            textViewErrorPassword.setVisibility(View.VISIBLE);
            editTextPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
            check = false;
        } else {
            if (PASSWORD_PATTERN.matcher(password).matches()) {
                textViewErrorPassword.setVisibility(View.GONE);
                editTextPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
            } else {
                textViewErrorPassword.setText(getString(R.string.password_incorrectly_formatted));
                textViewErrorPassword.setVisibility(View.VISIBLE);
                editTextPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                check = false;
            }
        }

        // Confirm password
        if (confirmPassword.isEmpty()) {
            textViewErrorConfirmPassword.setText(getString(R.string.field_required));
            textViewErrorConfirmPassword.setVisibility(View.VISIBLE);
            editTextConfirmPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
            check = false;
        } else {
            // Compared after trimming, so a confirmation that differs only by surrounding spaces
            // still matches.
            if (password.equals(confirmPassword)) {
                textViewErrorConfirmPassword.setVisibility(View.GONE);
                editTextConfirmPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
            } else {
                textViewErrorConfirmPassword.setText(getString(R.string.passwords_do_not_match));
                textViewErrorConfirmPassword.setVisibility(View.VISIBLE);
                editTextConfirmPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                check = false;
            }
        }

        // Terminos y condiciones
        if (!checker) {
            textViewErrorCheckboxes.setText(getString(R.string.terms_and_conditions_must_be_accepted));
            textViewErrorCheckboxes.setVisibility(View.VISIBLE);
            check = false;
        } else {
            textViewErrorCheckboxes.setVisibility(View.GONE);
        }

        if (check) {
            // Only the SHA-256 digest is sent, as 64 lowercase hex characters, never the typed
            // password.
            String sha256Password = Hashing.sha256().hashString(password, StandardCharsets.UTF_8).toString();
            try {
                JSONObject params = new JSONObject();
                params.put("username", nameUsername);
                params.put("password", sha256Password);
                params.put("email", email);

                // Usamos POST a travéz de la clase VolleyMultipartRequest porque podemos pasar parametros y la foto
                VolleyMultipartRequest stringRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sample-service.example/v19/users/setRegister.php", params, response -> {
                    try {
                        JSONObject result = new JSONObject(new String(response.data));
                        // Each branch reacts to one server code; any code not listed leaves the
                        // screen unchanged, and unparseable JSON is only printed.
                        int rc = result.getInt("rc");
                        switch (rc) {
                            case 100:
                                // Registro del usuario exitoso
                                Tools.logFirebaseEvent(ctx, new String[]{"method"}, new String[]{"Email Sign Up"}, "sign_up");
                                Toast.makeText(getApplicationContext(), getString(R.string.account_created), Toast.LENGTH_SHORT).show();
                                // Closing returns the user to the screen that opened sign-up;
                                // nothing is written to preferences here.
                                finish();
                                break;
                            case 101:
                                // No se ha podido crear el usuario
                                Toast.makeText(getApplicationContext(), getString(R.string.error_creating_account), Toast.LENGTH_SHORT).show();
                                break;
                            // Code 107 shows the message under the username but leaves its field
                            // background unchanged, unlike the 104 branch.
                            case 107:
                                // Nombre de usuario ya existe
                                textViewErrorUsername.setText(getString(R.string.user_name_already_exists));
                                textViewErrorUsername.setVisibility(View.VISIBLE);
                                break;
                            case 104:
                                // Email ya registrado
                                textViewErrorEmail.setText(getString(R.string.email_already_registered));
                                textViewErrorEmail.setVisibility(View.VISIBLE);
                                editTextEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                                break;
                            case 500:
                                // Error del servidor
                                Toast.makeText(ctx, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> Toast.makeText(ctx, getString(R.string.server_error), Toast.LENGTH_SHORT).show(), true) {
                    /*
                     *pasando la imagen al servidor
                     */
                    @Override
                    protected Map<String, DataPart> getByteData() {
                        // Builds the picture part from bitmapToUpload as it is at that moment,
                        // under key image with a file name of the current millisecond count plus
                        // .png, for example 123456789.png.
                        if (bitmapToUpload != null) {
                            Map<String, DataPart> params = new HashMap<>();
                            // Asignamos nombre a la imagen usando la hora en milisegundos
                            long imagename = System.currentTimeMillis();
                            params.put("image", new DataPart(imagename + ".png", SignUpActivity.this.getFileDataFromDrawable(bitmapToUpload)));
                            return params;
                        } else {
                            // Without a cropped picture no data part is supplied.
                            return null;
                        }
                    }
                };
                // Requests go through the app-wide queue obtained from ApiRequestQueue.
                ApiRequestQueue.getInstance(ctx).addToRequestQueue(stringRequest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the Google ID token, server auth code and device type to the server and acts on the rc
     * code it returns; mGoogleSignInClient must already be set by signInGoogle.
     */
    public void setLoginGoogle(String idTokenGoogle, String serverAuthCodeGoogle) {
        try {
            JSONObject params = new JSONObject();
            params.put("idToken", idTokenGoogle);
            params.put("typeDevice", Constants.DEVICE_TYPE);
            params.put("serverAuthCode", serverAuthCodeGoogle);

            // Usamos POST a travéz de la clase VolleyMultipartRequest porque podemos pasar parametros y la foto
            VolleyMultipartRequest stringRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sample-service.example/v19/users/getLoginGoogle.php", params, response -> {
                try {
                    JSONObject result = new JSONObject(new String(response.data));
                    int rc = result.getInt("rc");
                    switch (rc) {
                        case 100:
                            // Login exitoso
                            JSONObject data = result.getJSONObject("data");
                            int idUser = data.getInt("id");
                            // The username is URL-decoded, the reverse of the encoding setRegister
                            // applies, so Ana+Mar%C3%ADa is stored as Ana María.
                            String name = URLDecoder.decode(data.getString("username"), "UTF-8");
                            String profilePic = data.getString("profile_pic");
                            newUser = data.getBoolean("new_user");
                            demographicsDone = data.getBoolean("demographics_done");
                            // Añadimos valores a SharedPreferences
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("userDemographicsDone", demographicsDone);
                            editor.putInt("idUser", idUser);
                            editor.putString("profilePic", profilePic);
                            editor.putInt("userType", Constants.USER_TYPE_GOOGLE);
                            editor.putString("userName", name);
                            editor.apply();

                            // Links the user to this device through Tools once the id is stored.
                            Tools.setUserToDeviceUuid(ctx);

                            // Mostramos la barra de progreso
                            progressBar.setVisibility(View.VISIBLE);
                            // Si es el primer inicio abrimos la siguiente pantalla, si no cerramos las de inicio
                            if (Constants.firstTimeLoginOpen) {
                                Intent i;
                                // Users whose demographics are done go to MainActivity; others go
                                // first to UserDemographicsActivity.
                                if (demographicsDone) {
                                    i = new Intent(ctx, MainActivity.class);
                                } else {
                                    i = new Intent(ctx, UserDemographicsActivity.class);
                                }
                                // These flags clear the whole task, so the chosen screen becomes
                                // its only activity and back does not return to sign-up.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else {
                                // Otherwise the instance returned by MainActivity.getInstance() is
                                // asked to refresh notifications, last connection and the rating
                                // reminder instead of starting a new screen.
                                MainActivity.getInstance().checkNewNotifications();
                                MainActivity.getInstance().checkNewNotificationsRefresh();
                                MainActivity.getInstance().updateUserLastConnection();
                                MainActivity.getInstance().updateUserLastConnectionRefresh();
                                MainActivity.getInstance().remindUserRatingApp();

                                // InitialActivity is closed through its static context when set,
                                // and then this screen, so the user lands back on MainActivity.
                                if (InitialActivity.ctx != null) {
                                    ((InitialActivity) InitialActivity.ctx).finish();
                                }
                                finish();
                            }
                            Tools.logFirebaseEvent(ctx, new String[]{"method"}, new String[]{"Google Log in"}, "login");
                            break;
                        case 101:
                            progressBar.setVisibility(View.GONE);
                            // Code 101 clears the cached Google account so a later attempt goes
                            // through account selection again.
                            mGoogleSignInClient.signOut();
                            break;
                        case 104:
                            // Error de cuenta ya registrada
                            progressBar.setVisibility(View.GONE);
                            mGoogleSignInClient.signOut();
                            Toast.makeText(getApplicationContext(), ctx.getString(R.string.log_in_already_registred), Toast.LENGTH_SHORT).show();
                            break;
                        // Banned users are signed out and shown a long toast; the progress bar is
                        // hidden as in the other failure cases.
                        case 117:
                            // Usuario baneado
                            progressBar.setVisibility(View.GONE);
                            mGoogleSignInClient.signOut();
                            Toast.makeText(getApplicationContext(), ctx.getString(R.string.user_banned), Toast.LENGTH_LONG).show();
                            break;
                        case 500:
                            // Code 500 only hides the progress bar and shows a toast; unlike the
                            // other failures it keeps the Google account signed in.
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(ctx, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    // A malformed reply or a username that cannot be decoded is treated like a
                    // failed login: the progress bar is hidden, the account signed out and an
                    // error shown.
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    mGoogleSignInClient.signOut();
                    Toast.makeText(ctx, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                // A network error hides the progress bar and shows an error but does not sign the
                // account out.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ctx, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }) {
            };
            // The progress bar is shown before the request is queued. Codes 101, 104, 117 and 500,
            // a parse error and a network error hide it again.
            progressBar.setVisibility(View.VISIBLE);
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(stringRequest);
        } catch (
                JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's back arrow behave like the system back button; returning true marks
        // the navigation as handled.
        onBackPressed();
        return true;
    }
}
