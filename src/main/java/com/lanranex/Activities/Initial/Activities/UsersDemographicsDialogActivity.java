/*
 * Shows a two-step questionnaire that asks for gender and then age, each as a radio group in its
 * own panel. Once the entry transition ends, the gender panel grows from nothing to full size, and
 * Next swaps it for the age panel. Finish and the close button both post the checked answers, so
 * closing early still sends whatever was picked, possibly nothing. A reply with rc 100 stores
 * skipUserDemographics in the "UserInfo" preferences. Any reply that parses closes the dialog.
 */
package com.lanranex.Activities.Initial.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Request;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User demographics activity.
 */
public class UsersDemographicsDialogActivity extends AppCompatActivity {

    private Context ctx;

    private ConstraintLayout userDemographicGender;
    private ConstraintLayout userDemographicAge;

    private RadioGroup radioGroupGender;
    private RadioGroup radioGroupAge;

    /**
     * Lets the opening animation run only the first time onEnterAnimationComplete fires for this
     * instance.
     */
    private boolean initAnimation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_users_demographics_dialog);

        Tools.setLightStatusBar(this);

        ctx = this;

        // Getting constraints
        userDemographicGender = findViewById(R.id.userDemographicGender);
        userDemographicAge = findViewById(R.id.userDemographicAge);

        // Getting radio groups
        radioGroupGender = findViewById(R.id.radioGroupGender);
        radioGroupAge = findViewById(R.id.radioGroupAge);

        // TextView
        findViewById(R.id.textViewNextPage1).setOnClickListener(view -> page1ToPage2());
        findViewById(R.id.textViewFinish).setOnClickListener(view -> setUserDemographics(getCheckedRadioButton()));

        // Close button
        View closeButton = findViewById(R.id.closeActivity);
        closeButton.setOnClickListener(view -> setUserDemographics(getCheckedRadioButton()));
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        if (initAnimation) {
            // Animates a value from 0 to 1 over 200 ms and applies it as the panel's X and Y
            // scale, so the gender panel grows from its pivot to full size.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(200);
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The panel is made visible as soon as the animation starts.
                    userDemographicGender.setVisibility(View.VISIBLE);
                }
            });
            valueAnimator.addUpdateListener(animation -> {
                userDemographicGender.setScaleX((float) animation.getAnimatedValue());
                userDemographicGender.setScaleY((float) animation.getAnimatedValue());
            });
            valueAnimator.start();
            initAnimation = false;
        }
    }

    /**
     * Processes the checked radio buttons (gender&age) and returns the corresponding values.
     *
     * @return List of selected values.
     */
    private ArrayList<Integer> getCheckedRadioButton() {
        // Gender comes first and age second. A group with nothing checked reports -1, matches no
        // case and adds nothing, so the list holds zero, one or two values. With only "woman"
        // checked, the list holds just ID_DEMOGRAPHIC_WOMAN.
        ArrayList<Integer> list = new ArrayList<>();

        switch (radioGroupGender.getCheckedRadioButtonId()) {
            case R.id.radioButtonMan:
                list.add(Constants.ID_DEMOGRAPHIC_MAN);
                break;
            case R.id.radioButtonWoman:
                list.add(Constants.ID_DEMOGRAPHIC_WOMAN);
                break;
            case R.id.radioButtonUndefined:
                list.add(Constants.ID_DEMOGRAPHIC_UNDEFINED);
                break;
        }

        switch (radioGroupAge.getCheckedRadioButtonId()) {
            case R.id.radioButtonLess25:
                list.add(Constants.ID_DEMOGRAPHIC_LESS_25);
                break;
            case R.id.radioButton25_35:
                list.add(Constants.ID_DEMOGRAPHIC_25_35);
                break;
            case R.id.radioButton36_45:
                list.add(Constants.ID_DEMOGRAPHIC_36_45);
                break;
            case R.id.radioButton46_55:
                list.add(Constants.ID_DEMOGRAPHIC_46_55);
                break;
            case R.id.radioButton56_65:
                list.add(Constants.ID_DEMOGRAPHIC_56_65);
                break;
            case R.id.radioButtonMore65:
                list.add(Constants.ID_DEMOGRAPHIC_MORE_65);
                break;
        }

        return list;
    }

    /**
     * Handles the transition between page 1 and page 2 by hiding the gender layout and showing the age layout.
     */
    private void page1ToPage2() {
        userDemographicGender.setVisibility(View.GONE);
        userDemographicAge.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the given ids as a JSON "demographics" array through the shared request queue; the
     * reply is handled later in the lambdas below.
     */
    private void setUserDemographics(ArrayList<Integer> demographics) {
        try {
            JSONObject params = new JSONObject();

            JSONArray jsonArrayDemographics = new JSONArray(demographics);
            params.put("demographics", jsonArrayDemographics);
            // The error callback only shows a toast and keeps the dialog open, so Finish or close
            // can be pressed again.
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.app-service.example/v19/users/setUserDemographics.php", params,
                    response -> {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(response.data));
                            int rc = jsonObject.getInt("rc");
                            switch (rc) {
                                case 100:
                                    // Variable to save that the user has previously done the questionnaire
                                    SharedPreferences sharedPrefInternal = getSharedPreferences("UserInfo", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPrefInternal.edit();
                                    // Stored on rc 100 even when the list is empty, so closing
                                    // without answering still records the flag.
                                    editor.putBoolean("skipUserDemographics", true);
                                    editor.apply();
                                    // The thanks toast appears only when at least one answer was
                                    // sent.
                                    if (!demographics.isEmpty())
                                        Toast.makeText(ctx, ctx.getString(R.string.user_demographics_thanks_response), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            // Runs for any rc, including 500 and codes with no case, and closes
                            // the dialog.
                            finish();
                        } catch (JSONException e) {
                            // A reply that cannot be parsed leaves the dialog open without any
                            // message.
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);
        } catch (JSONException e) {
            // Only reached while params is being built; no request is sent and the dialog stays
            // open.
            e.printStackTrace();
        }
    }

}
