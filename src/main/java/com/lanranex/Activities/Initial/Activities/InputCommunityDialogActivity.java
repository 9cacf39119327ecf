/*
 * Lets the user join a community by typing a code or by scanning a QR link that carries the code
 * in its "c" query parameter. Both paths end in getCommunityByCode, which posts the code to the
 * server and, on rc 100, opens CommunityActivity through activityResultUpdateCommunities. When
 * that screen returns RESULT_OK, this one passes RESULT_OK to its own caller and finishes. The
 * launchers are registered in onCreate before any click can use them. The card and image scale in
 * from zero once the window's enter animation completes, only the first time.
 */
package com.lanranex.Activities.Initial.Activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.lanranex.Activities.Communities.Activities.CommunityActivity;
import com.lanranex.Activities.General.ScanQrActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class InputCommunityDialogActivity extends AppCompatActivity {

    private ConstraintLayout layoutInputPromotion;
    private TextView textViewErrorCode;
    /**
     * Receives the scanner's result; registered in initActivityResult and launched from scanCode.
     */
    private ActivityResultLauncher<ScanOptions> activityResultScanQr;
    /**
     * Launches CommunityActivity after a successful join; its RESULT_OK is forwarded to this
     * screen's caller.
     */
    private ActivityResultLauncher<Intent> activityResultUpdateCommunities;
    private Context ctx;
    private Activity activityParent;
    private ImageView imageViewCommunity;
    /**
     * Simple class name of the opener, read from the "nameParentClass" extra; it only selects
     * which analytics label a join logs.
     */
    private String nameParentClass;
    /**
     * Makes the scale-in run at most once, so later calls to onEnterAnimationComplete do not
     * replay it.
     */
    private boolean initAnimation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_input_promotion_dialog);

        Tools.setLightStatusBar(this);

        ctx = this;

        // Without extras nameParentClass stays null, the MainActivity comparison is false, and
        // joins are logged with the labels lacking "initial".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            nameParentClass = extras.getString("nameParentClass");
        }

        layoutInputPromotion = findViewById(R.id.layoutInputPromotion);
        textViewErrorCode = findViewById(R.id.textViewErrorCode);
        LinearLayout layoutOpenCamera = findViewById(R.id.layoutOpenCamera);
        TextView textViewContinue = findViewById(R.id.textViewContinue);
        EditText editTextInputPromotion = findViewById(R.id.editTextInputPromotion);
        TextView textViewTitle = findViewById(R.id.textViewTitle);
        imageViewCommunity = findViewById(R.id.imageViewCommunity);

        findViewById(R.id.closeActivity).setOnClickListener(v -> {
            finish();
        });

        findViewById(R.id.textViewCancel).setOnClickListener(v -> {
            finish();
        });

        // registerForActivityResult has to be called before the activity is started, so this stays
        // in onCreate.
        initActivityResult();

        // The title string holds markup, and Html.fromHtml turns it into styled text.
        textViewTitle.setText(Html.fromHtml(ctx.getString(R.string.community_dialog_title)));

        layoutOpenCamera.setOnClickListener(view -> {

            // With the permission already granted the scanner opens at once; otherwise
            // onRequestPermissionsResult opens it after a grant, matched by the same request code.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                scanCode();
            } else {
                this.requestPermissions(new String[]{Manifest.permission.CAMERA}, Constants.REQUEST_CODE_PROMOTION_CAMERA_PERMISSION);
            }
        });

        textViewContinue.setOnClickListener(view -> {
            // Only a zero-length field is refused, so whitespace-only text is still sent; true
            // marks the typed-code path for analytics.
            if(!editTextInputPromotion.getText().toString().isEmpty()) {
                getCommunityByCode(editTextInputPromotion.getText().toString(), true);
            } else {
                textViewErrorCode.setText(getString(R.string.community_dialog_error_empty_code));
                textViewErrorCode.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Configures the scanner for QR codes only, camera id 0, no beep and locked orientation, using
     * ScanQrActivity as the capture screen; the result comes back through activityResultScanQr.
     */
    private void scanCode() {
        ScanOptions scanOptions = new ScanOptions();
        scanOptions.setPrompt("");
        scanOptions.setBarcodeImageEnabled(true);
        scanOptions.setBeepEnabled(false);
        scanOptions.setOrientationLocked(true);
        scanOptions.setCameraId(0);
        scanOptions.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        scanOptions.setCaptureActivity(ScanQrActivity.class);
        activityResultScanQr.launch(scanOptions);
    }

    private void initActivityResult() {
        activityResultScanQr = registerForActivityResult(new ScanContract(),
                result -> {
                    // Null contents means the scan produced nothing, and the callback then does
                    // nothing.
                    if(result.getContents() != null) {
                        // For example, a scanned link ending in "?c=ABC&utm_source=x" yields code
                        // "ABC" and sets Constants.utmSource to "x"; text without a "c" parameter
                        // shows the bad-code toast instead.
                        Uri uri = Uri.parse(result.getContents());
                        if(uri.getQueryParameter("c") != null) {
                            String code = uri.getQueryParameter("c");

                            // The campaign values go into shared static fields on Constants and
                            // overwrite earlier ones, with null when a parameter is absent.
                            Constants.utmCampaign = uri.getQueryParameter("utm_campaign");
                            Constants.utmSource = uri.getQueryParameter("utm_source");
                            Constants.utmMedium = uri.getQueryParameter("utm_medium");
                            String utmTerm = Constants.utmMedium;

                            // false marks the QR path, which selects the "by QR" analytics labels.
                            getCommunityByCode(code, false);
                        } else {
                            Toast.makeText(ctx,
                                            ctx.getString(R.string.community_dialog_error_bad_code),
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });

        // A RESULT_OK from CommunityActivity closes this dialog with RESULT_OK too; any other
        // result leaves it open for another code.
        activityResultUpdateCommunities = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                });
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();

        // Animates 0 to 1 over 200 ms and applies each value as the X and Y scale of both views,
        // so at 100 ms they are about half size.
        if(initAnimation) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            valueAnimator.setDuration(200);
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    // The views are made visible only as the animation starts.
                    layoutInputPromotion.setVisibility(View.VISIBLE);
                    imageViewCommunity.setVisibility(View.VISIBLE);
                }
            });
            valueAnimator.addUpdateListener(animation -> {
                layoutInputPromotion.setScaleX((float)animation.getAnimatedValue());
                layoutInputPromotion.setScaleY((float)animation.getAnimatedValue());

                imageViewCommunity.setScaleX((float)animation.getAnimatedValue());
                imageViewCommunity.setScaleY((float)animation.getAnimatedValue());
            });
            valueAnimator.start();

            initAnimation = false;
        }
    }

    public void setActivityParent(Activity activityParent) {
        this.activityParent = activityParent;
    }

    /**
     * Only the camera request is handled; an empty grantResults (an interrupted request) or a
     * denial leaves the dialog as it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == Constants.REQUEST_CODE_PROMOTION_CAMERA_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                scanCode();
            }
        }
    }

    /**
     * Posts {"code": code} through the shared ApiRequestQueue, then branches on the response's
     * "rc" value; includeTypeSearch only chooses between the typed-code and QR analytics labels.
     */
    private void getCommunityByCode(String code, boolean includeTypeSearch) {
        try {
            JSONObject params = new JSONObject();
            params.put("code", code);

            VolleyMultipartRequest getRequest = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.service.example/v19/communities/setJoinCommunityByCode.php",
                    params,
                    response -> {
                        try {
                            JSONObject responseMain = new JSONObject(new String(response.data));
                            // An rc other than 100, 101 or 500 changes nothing on screen, and
                            // malformed JSON is only printed.
                            switch (responseMain.getInt("rc")) {
                                case 100:
                                    // The community id arrives as a string in "data" and is parsed
                                    // to an int before it is passed to CommunityActivity.
                                    int idCommunity = Integer.parseInt(responseMain.getString("data"));
                                    Intent intentCommunity = new Intent(this, CommunityActivity.class);
                                    intentCommunity.putExtra("idCommunity", idCommunity);
                                    intentCommunity.putExtra("joinCommunity", true);
                                    // This dialog stays open under CommunityActivity and finishes
                                    // only if that screen returns RESULT_OK.
                                    activityResultUpdateCommunities.launch(intentCommunity);

                                    // One "open" event is always logged, then a select_action
                                    // event whose label depends on the opener and the input path,
                                    // e.g. opened from MainActivity and scanned gives "join
                                    // community by QR initial".
                                    Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"community"}, "open", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);

                                    if(MainActivity.class.getSimpleName().equals(nameParentClass)) {
                                        if(includeTypeSearch) {
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"join community by code initial"}, "select_action", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
                                        } else {
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"join community by QR initial"}, "select_action", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
                                        }
                                    } else {
                                        if(includeTypeSearch) {
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"join community by code"}, "select_action", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
                                        } else {
                                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"join community by QR"}, "select_action", String.valueOf(idCommunity), Constants.ANALYTICS_TYPE_COMMUNITY);
                                        }
                                    }
                                    break;

                                case 101:
                                    // A rejected code shows the same inline error area used for an
                                    // empty field.
                                    textViewErrorCode.setText(getString(R.string.community_dialog_error_bad_code));
                                    textViewErrorCode.setVisibility(View.VISIBLE);

                                    break;

                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            // The request runs asynchronously, and its listeners deliver on the main thread, so
            // they can update views directly.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(getRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
