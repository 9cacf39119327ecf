/*
 * Collects the user's gender, age band and location and posts them. It then opens
 * UserInterestsActivity, or MainActivity when the "userInterestsDone" preference is already true.
 * onCreate starts getDemographics, and only its successful reply fills the lists and builds the
 * gender radio buttons and the location spinner, so those controls stay empty until the server
 * answers. The next button packs the checked gender id, an age constant mapped from the fixed age
 * buttons and the chosen location id, then sends them through setUserPushNotifications.
 * requestInFlight guards against repeat sends.
 */
package com.lanranex.Activities.Initial.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.Request;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.ConstraintRadioGroup;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDemographicsActivity extends AppCompatActivity {

    /**
     * Holds {id, name} string pairs from the server's "gender" array. Each id becomes the view id
     * of a generated radio button.
     */
    private final ArrayList<String[]> listGender = new ArrayList<>();
    private final ArrayList<String[]> listAge = new ArrayList<>();
    /**
     * Holds {id, name} pairs used to map the spinner's displayed label back to a location id.
     */
    private final ArrayList<String[]> listLocation = new ArrayList<>();
    /**
     * Spinner labels: index 0 is the prompt and index k+1 is listLocation entry k.
     */
    private final ArrayList<String> listSpinner = new ArrayList<>();

    private ConstraintRadioGroup radioGroupAge;
    private RadioGroup radioGroupGender;

    private Spinner spinnerLocation;

    /**
     * Stays 0 until the user picks a location after the initial selection callback, so 0 is what
     * gets sent when no location was chosen.
     */
    private int idSelectedSpinner;
    private int positionSelectedSpinner;

    /**
     * Makes the listener ignore the selection callback fired when the spinner is first set up, so
     * the prompt row is never recorded as a choice.
     */
    private boolean firstLoad = true;
    private boolean interestDone;
    private boolean requestInFlight;

    private Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_demographics);

        ctx = this;

        SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // Decides the next screen once demographics are saved.
        interestDone = prefs.getBoolean("userInterestsDone", false);

        radioGroupGender = findViewById(R.id.radioGroupGender);
        radioGroupAge = findViewById(R.id.radioGroupAge);
        spinnerLocation = findViewById(R.id.spinnerLocation);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        TextView textViewTitle = this.findViewById(R.id.main_toolbar_title);
        TextView textViewNext = this.findViewById(R.id.next);

        String title = ctx.getResources().getString(R.string.user_demographics_title_toolbar);
        textViewTitle.setText(title);

        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null)
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));

        // Nothing is validated before sending. Whatever is currently checked goes to the server;
        // a second tap waits for the first answer.
        textViewNext.setOnClickListener(v -> {
            if (requestInFlight)
                return;
            requestInFlight = true;
            ArrayList<Integer> listDemographics = getCheckedRadioButton();
            setUserPushNotifications(listDemographics);
        });

        getDemographics();
    }

    /**
     * Returns [gender, age, location]. Gender is the checked button's view id, which initLayouts
     * set to the server id, and -1 when none is checked. If no age button matches, the switch adds
     * nothing and location moves up to index 1. Example: gender 2, the 25–35 button and location 7
     * give [2, ID_DEMOGRAPHIC_25_35, 7].
     */
    private ArrayList<Integer> getCheckedRadioButton() {
        ArrayList<Integer> listDemographics = new ArrayList<>();

        listDemographics.add(radioGroupGender.getCheckedRadioButtonId());
        switch (radioGroupAge.getCheckedRadioButtonId()) {
            case R.id.radioButtonLess25:
                listDemographics.add(Constants.ID_DEMOGRAPHIC_LESS_25);
                break;
            case R.id.radioButton25_35:
                listDemographics.add(Constants.ID_DEMOGRAPHIC_25_35);
                break;
            case R.id.radioButton36_45:
                listDemographics.add(Constants.ID_DEMOGRAPHIC_36_45);
                break;
            case R.id.radioButton46_55:
                listDemographics.add(Constants.ID_DEMOGRAPHIC_46_55);
                break;
            case R.id.radioButton56_65:
                listDemographics.add(Constants.ID_DEMOGRAPHIC_56_65);
                break;
            case R.id.radioButtonMore65:
                listDemographics.add(Constants.ID_DEMOGRAPHIC_MORE_65);
                break;
        }
        listDemographics.add(idSelectedSpinner);
        return listDemographics;
    }

    /**
     * Creates one radio button per server gender entry in server order, each with layout weight 1.
     */
    private void initLayouts() {
        Drawable drawable;

        for (String[] list : listGender) {
            RadioButton rdbutton = new RadioButton(ctx);

            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT, 1);
            rdbutton.setLayoutParams(params);

            int id = Integer.parseInt(list[0]);
            // Using the server id as the view id lets getCheckedRadioButton send
            // getCheckedRadioButtonId unchanged.
            rdbutton.setId(id);
            rdbutton.setText(list[1]);

            // Show the radio indicator above the text instead of beside it
            rdbutton.setButtonDrawable(null);
            // Reads the theme's standard single-choice indicator and places it as the top compound
            // drawable. The TypedArray is recycled once the drawable has been taken.
            final int[] attrs = new int[]{android.R.attr.listChoiceIndicatorSingle};
            TypedArray ta = obtainStyledAttributes(attrs);
            drawable = ta.getDrawable(0);
            ta.recycle();
            rdbutton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            rdbutton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            radioGroupGender.addView(rdbutton);
        }
    }

    private void initSpinnerFilter() {
        // Initializing an ArrayAdapter
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ctx, R.layout.spinner_item_location, listSpinner) {
            @Override
            public boolean isEnabled(int position) {
                super.isEnabled(position);
                // Disables position 0 so the prompt cannot be chosen from the dropdown.
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;

                // The prompt row is drawn in medium font with colorPrimary so it stands apart from
                // real locations.
                if (position == 0) {
                    tv.setTypeface(ResourcesCompat.getFont(ctx, R.font.firasans_medium));
                    tv.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
                } else {
                    tv.setTypeface(ResourcesCompat.getFont(ctx, R.font.firasans_regular));
                    tv.setTextColor(ContextCompat.getColor(ctx, R.color.black));
                }
                return view;
            }
        };

        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item_location);
        spinnerLocation.setAdapter(spinnerArrayAdapter);

        // Recovers the location id by matching the displayed text against listLocation names.
        // Example: for [{"3","North"},{"7","South"}], picking "South" (position 2) sets
        // idSelectedSpinner to 7. If names repeat, the last match wins.
        spinnerLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTypeface(ResourcesCompat.getFont(ctx, R.font.firasans_medium));

                if (!firstLoad) {
                    positionSelectedSpinner = position;
                    for (String[] s : listLocation) {
                        if (s[1].contentEquals(((TextView) parent.getChildAt(0)).getText())) {
                            idSelectedSpinner = Integer.parseInt(s[0]);
                        }
                    }
                } else
                    firstLoad = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Starts the spinner on the prompt row.
        spinnerLocation.setSelection(0);
    }

    /**
     * Appends one {id, name} pair per element. A missing key throws partway through, which can
     * leave the target list partly filled.
     */
    private void processJSONArray(JSONArray jsonArray, ArrayList<String[]> listSr) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String id = jsonObject.getString("id");
            String name = jsonObject.getString("name");
            listSr.add(new String[]{id, name});
        }
    }

    /**
     * Fetches the option lists with an empty request body. On success it fills the three lists and
     * then builds the UI from them.
     */
    private void getDemographics() {

        try {
            JSONObject params = new JSONObject();

            VolleyMultipartRequest mRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.appserver.example/v19/users/getDemographics.php", params,
                    response -> {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(response.data));
                            int rc = jsonObject.getInt("rc");

                            switch (rc) {
                                case 100:
                                    JSONObject jsonData = jsonObject.getJSONObject("data");

                                    JSONArray arrayGender = jsonData.getJSONArray("gender");
                                    processJSONArray(arrayGender, listGender);

                                    JSONArray arrayAge = jsonData.getJSONArray("age");
                                    processJSONArray(arrayAge, listAge);

                                    JSONArray arrayLocation = jsonData.getJSONArray("location");
                                    processJSONArray(arrayLocation, listLocation);

                                    // The prompt is added before the locations, which is why
                                    // spinner positions run one ahead of listLocation.
                                    listSpinner.add(getString(R.string.user_demographics_title_spinner));
                                    for (int i = 0; i < arrayLocation.length(); i++) {
                                        String name = arrayLocation.getJSONObject(i).getString("name");
                                        listSpinner.add(name);
                                    }

                                    // Both builders run only on rc 100. Any other code, a parse
                                    // error or a network error leaves the gender group and spinner
                                    // empty.
                                    initLayouts();
                                    initSpinnerFilter();
                                    break;

                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(mRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the list as a JSON array under "demographics". Any reply that parses leads to
     * navigation, whatever its rc.
     */
    private void setUserPushNotifications(ArrayList<Integer> listDemographics) {
        try {
            JSONObject params = new JSONObject();
            params.put("demographics", new JSONArray(listDemographics));

            VolleyMultipartRequest mRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.appserver.example/v19/users/setUserDemographics.php", params,
                    response -> {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(response.data));
                            int result = jsonObject.getInt("rc");

                            switch (result) {
                                case 100:
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // Chooses the next screen from the preference read in onCreate.
                            Intent withReg = interestDone ? new Intent(ctx, MainActivity.class) : new Intent(ctx, UserInterestsActivity.class);
                            startActivity(withReg);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Clears the flag so the next button works again after an unreadable
                            // reply.
                            requestInFlight = false;
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // Network or HTTP failure: the flag is cleared so the user can resend.
                        requestInFlight = false;
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    });

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(mRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
