/*
 * Lets the user name and describe a new route, gathers the IDs of the points of interest it should
 * hold, and posts them to the routes API to create it. POI IDs come from the launching intent or,
 * when none were passed, from AddItemRouteContainerActivity through the result launcher; both
 * paths end in createRoute. The creatingRoute flag is shared by createRoute, its response handlers
 * and showCloseDialog, so only one create request is in flight and the discard dialog stays hidden
 * while it runs. On success the activity returns a result to its caller, finishes, and opens
 * RouteActivity for the new route.
 */
package com.lanranex.Activities.Routes.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.CustomEditTextEditInfo;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateRouteActivity extends AppCompatActivity {

    private Context ctx;

    private CustomEditTextEditInfo editTextName;
    private CustomEditTextEditInfo editTextDescription;
    private ConstraintLayout createRouteFolderPage1;
    private LinearLayout progressBarLoading;
    private LottieAnimationView progressLottie;
    private ActivityResultLauncher<Intent> activityResultCloseCreateRoute;
    /**
     * Guards the scale-in animation in onEnterAnimationComplete so it runs only the first time the
     * callback fires.
     */
    private boolean initAnimation = true;
    /**
     * True from the moment a create request is queued until its response or error handler runs;
     * createRoute returns early and the discard dialog is not shown while it is set.
     */
    private boolean creatingRoute = false;
    private Integer numCreatedRoutes;
    /**
     * IDs of the points of interest sent as the route's contents; intent extras or the list
     * returned from the item picker can replace it wholesale.
     */
    private ArrayList<String> poisCreate = new ArrayList<>();
    private String idRoute;

    //Double click listeners
    private long mLastClickTime = 0;
    /**
     * Minimum gap in milliseconds between accepted taps: after a tap accepted at 0 ms, one at 600
     * ms is ignored and one at 1000 ms is accepted, because the check is strictly less than.
     */
    private final Integer delayClick = 1000; // 1 second

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_route);
        Tools.setLightStatusBar(this);
        ctx = getApplication();

        //Obtain intent extras
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            // A single idPoi is appended first; if a poisCreate list is also present, the next
            // check replaces the whole list, so the single ID is then dropped.
            if (extras.getString("idPoi") != null){
                String idPoi = extras.getString("idPoi");
                poisCreate.add(idPoi);
            }
            if (extras.getStringArrayList("poisCreate") != null){
                poisCreate = extras.getStringArrayList("poisCreate");
            }
        }

        //Init components
        ImageView closeActivity = findViewById(R.id.closeActivity);
        closeActivity.setOnClickListener( view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            //Check if there are changes
            if (!editTextName.getEditTextValue().isEmpty()) {
                // Reached when the raw, untrimmed name is non-empty, so a name of only spaces
                // still asks for confirmation before closing.
                showCloseDialog();
            } else {
                //Return to previous activity
                finish();
            }
        });

        // Called during onCreate because the Activity Result API requires registration before the
        // activity is started; the next-page click later launches through it.
        initActivityResultLauncher();

        //Init components
        createRouteFolderPage1 = findViewById(R.id.createRouteFolderPage1);
        editTextName = findViewById(R.id.editTextName);
        TextView textViewNextPage1 = findViewById(R.id.textViewNextPage1);
        editTextDescription = findViewById(R.id.editTextDescription);
        progressBarLoading = findViewById(R.id.progressBarLoading);
        progressLottie = findViewById(R.id.progressLottie);

        editTextName.setTitle(ctx.getResources().getString(R.string.edit_poi_information_name) + ctx.getResources().getString(R.string.asterisk));

        //Set selected backgrounds to text fields
        editTextName.setBackgroundDrawableEditText(AppCompatResources.getDrawable(ctx,R.drawable.rounded_items_create_route_selector));
        editTextDescription.setBackgroundDrawableEditText(AppCompatResources.getDrawable(ctx,R.drawable.rounded_items_create_route_selector));

        //Onclick next page listener
        textViewNextPage1.setOnClickListener(view -> {
            // The name is trimmed here, so whitespace alone does not let the user continue.
            if (editTextName.getEditTextValue().trim().equals("")){
                Toast.makeText(getBaseContext(), getString(R.string.write_name_to_continue), Toast.LENGTH_SHORT).show();
            } else {
                // With no POIs from the launching intent, the user first picks items and the
                // result launcher then calls createRoute; otherwise the route is created straight
                // away.
                if (poisCreate.isEmpty()){
                    //Open activity to add items to the route
                    Intent intent = new Intent(ctx, AddItemRouteContainerActivity.class);
                    // numItems is 0 because the new route has no items yet; maxItems passes the
                    // default route capacity from Constants.
                    intent.putExtra("maxItems", Constants.NUM_ITEMS_ROUTE_DEFAULT);
                    intent.putExtra("numItems", 0);
                    activityResultCloseCreateRoute.launch(intent);
                } else {
                    createRoute();
                }

            }
        });

    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();

        // Scales page 1 from 0 to full size on both axes over 200 ms, making it visible as the
        // animation starts.
        if (initAnimation) {

            ValueAnimator scaleXAnim_block2 = ValueAnimator.ofFloat(0f, 1f);
            scaleXAnim_block2.setDuration(200);
            scaleXAnim_block2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    createRouteFolderPage1.setVisibility(View.VISIBLE);
                }
            });
            scaleXAnim_block2.addUpdateListener(animation -> {
                createRouteFolderPage1.setScaleX((float) animation.getAnimatedValue());
                createRouteFolderPage1.setScaleY((float) animation.getAnimatedValue());
            });
            scaleXAnim_block2.start();

            initAnimation = false;
        }
    }

    /**
     * Activity result launcher to get the pois added to the route and create it
     */
    private void initActivityResultLauncher(){
        activityResultCloseCreateRoute = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Any non-OK result, such as the user backing out of the picker, leaves the
                    // form open without creating anything.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent intent = result.getData();
                        // If the picker returns OK without a listPoisAdded extra, the route is
                        // created with the list already held.
                        if (intent != null && intent.hasExtra("listPoisAdded")){
                            poisCreate = Objects.requireNonNull(intent.getExtras()).getStringArrayList("listPoisAdded");
                        }
                        createRoute();
                    }
                });
    }

    /**
     * Override Back button
     */
    @Override
    public void onBackPressed() {
        //Check if there are changes
        if (!editTextName.getEditTextValue().isEmpty() ) {
            showCloseDialog();
        } else {
            //Return to previous activity
            super.onBackPressed();
        }
    }

    /**
     * Show confirmation dialog to close activity and delete changes
     */
    private void showCloseDialog() {
        //Show alert dialog to confirm changes and close
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
        builder.setTitle(getString(R.string.discard))
                .setMessage(getString(R.string.discard_changes))
                .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                    //Return to previous activity if press yes button
                    finish();
                    dialog.cancel();
                })
                .setNegativeButton(getString(R.string.no), (dialog, id) -> {
                    //Cancel alert dialog if press no button
                    dialog.cancel();
                });

        AlertDialog alertDialog = builder.create();
        // The dialog is built but only shown when no create request is pending, so a close or back
        // press during creation does nothing.
        if (!creatingRoute){
            alertDialog.show();
        }

    }

    @Override
    public void finishAfterTransition() {
        super.finishAfterTransition();
        // Plays no enter animation for the revealed screen and fades this one out.
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * Create route using POST parameters
     */
    private void createRoute(){
        // Drops repeat calls while a request is pending, for example a second tap on next before
        // the response arrives.
        if (creatingRoute){
            return;
        }
        try {
            //Get parameters from form
            String name = URLEncoder.encode(editTextName.getEditTextValue().trim().replaceAll("[\r\n]+", "\n"), "UTF-8");
            String description = URLEncoder.encode(editTextDescription.getEditTextValue().trim().replaceAll("[\r\n]+", "\n"), "UTF-8");

            //URL of API
            String url = "https://api.service.example/v19/routes/createRoute.php";

            JSONObject parms = new JSONObject();
            parms.put("name", name);
            parms.put("description", description);
            // The POI ID list travels as a JSON array in the same parameter object as the encoded
            // name and description.
            parms.put("poisCreate", new JSONArray(poisCreate));

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url, parms,
                response -> {
                    JSONObject jObj;
                    try {
                        //Obtain response from API (REST)
                        jObj = new JSONObject(new String(response.data));
                        // rc 100 means created, 101 a creation error and 500 a server error; any
                        // other code only clears creatingRoute.
                        switch (jObj.getInt("rc")) {
                            case 100: //CREATED
                                JSONObject data = jObj.getJSONObject("data");
                                String imageRoute = data.getString("imageRoute");

                                //Show toast and open screen of the route
                                Toast.makeText(ctx, getString(R.string.route_created), Toast.LENGTH_SHORT).show();
                                // Kept in the field as well as passed on to RouteActivity.
                                idRoute = data.getString("idRoute");

                                Intent intent = new Intent();
                                intent.putExtra("numCreatedRoutes", numCreatedRoutes);
                                intent.putExtra("imageRouteCreated", imageRoute);

                                // The result is set before finish so the caller receives it along
                                // with the new route's image.
                                setResult(RESULT_OK, intent);
                                finish();

                                Intent intentRoute = new Intent(ctx, RouteActivity.class);
                                intentRoute.putExtra("idRoute", idRoute);
                                // The name was URL-encoded for the request, so it is decoded back
                                // to the trimmed text before RouteActivity shows it.
                                intentRoute.putExtra("nameRoute", URLDecoder.decode(name, "UTF-8"));
                                intentRoute.putExtra("imageRoute", imageRoute);
                                intentRoute.putExtra("myRoute", true);
                                startActivity(intentRoute);

                                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"create route"}, "select_action");

                                break;
                            case 101: //ERROR CREATING ROUTE
                                Toast.makeText(ctx, getString(R.string.error_creating_route), Toast.LENGTH_SHORT).show();
                                progressBarLoading.setVisibility(View.GONE);
                                break;
                            case 500: //SERVER ERROR
                                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                progressBarLoading.setVisibility(View.GONE);
                                break;
                        }

                        creatingRoute = false;

                    } catch (JSONException | UnsupportedEncodingException e) {
                        // A response that is not valid JSON or lacks the expected keys ends here,
                        // is reported as a server error and releases the guard.
                        e.printStackTrace();
                        creatingRoute = false;
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        progressBarLoading.setVisibility(View.GONE);
                    }
                },
                error -> {
                    // Network or HTTP failures release the guard and hide the overlay so the user
                    // can try again.
                    creatingRoute = false;
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    progressBarLoading.setVisibility(View.GONE);
                }) {
            
            };

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);
            // The guard and loading overlay are set only after the request is queued; an exception
            // while building the parameters skips them and leaves the form usable.
            creatingRoute = true;
            progressBarLoading.setVisibility(View.VISIBLE);
            progressLottie.playAnimation();

        } catch (JSONException | UnsupportedEncodingException e){
            e.printStackTrace();
        }
    }
}
