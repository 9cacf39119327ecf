/*
 * Shows the user's sign-up code, taken from the shareCode extra, and lets them share it. Tapping
 * layoutShareCode sends an ACTION_SEND plain-text intent whose message contains the code; taps
 * within delayClick ms of the last accepted tap are ignored. At the end of onCreate, getUserCode
 * POSTs an empty body. When rc is 100, it writes the code's use count into textViewCodeUsed as
 * "(n/3) ".
 */
package com.lanranex.Activities.Profile.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCodeSingInActivity extends AppCompatActivity {

    private Context ctx;
    /**
     * Null when the activity starts without extras; string concatenation would then put the word
     * null into the shared text.
     */
    private String signInCode;
    private TextView textViewCodeUsed;
    /**
     * elapsedRealtime of the last accepted share tap; the starting 0 lets the first tap through.
     */
    private long mLastClickTime = 0;    //disable spam
    private final Integer delayClick = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_code_sing_in);
        // The activity itself is the context here, and getUserCode also uses it for toasts and the
        // request queue.
        ctx = this;

        Bundle b = getIntent().getExtras();

        if (b != null) {

            signInCode = b.getString("shareCode");

        }

        LinearLayout layoutShareCode = findViewById(R.id.layoutShareCode);
        TextView textViewCodiSignUp = findViewById(R.id.textViewCodiSignUp);
        textViewCodeUsed = findViewById(R.id.textViewCodeUsed);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView main_toolbar_title = findViewById(R.id.main_toolbar_title);

        // Padding and elevation come from integer resources in dp and are converted to pixels.
        main_toolbar_title.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), this), 0);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), this));
        main_toolbar_title.setText(getResources().getString(R.string.sign_up_code_title_toolbar));
        textViewCodiSignUp.setText(signInCode);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }

        toolbar.setNavigationIcon(R.drawable.ic_back);

        layoutShareCode.setOnClickListener(v -> {

            // Debounce, e.g. a second tap 300 ms after an accepted one returns without starting
            // another share.
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {

                return;

            }

            mLastClickTime = SystemClock.elapsedRealtime();

            // ACTION_SEND with type text/plain goes to any app that accepts plain text;
            // startActivity is called directly, without a chooser.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Regístrate en Identify usando mi código. ¡Ambos recibiremos una recompensa! Código: " + signInCode + "\nhttps://play.google.com/store/apps/details?id=com.mapify&hl=es_419");
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

        });

        // The code itself comes from the intent; this request only fetches how many times it was
        // used.
        getUserCode();

    }

    @Override
    public boolean onSupportNavigateUp() {

        onBackPressed();
        return true;

    }

    /**
     * Sends an empty params object and updates only textViewCodeUsed from the response.
     */
    private void getUserCode() {

        try {

            final JSONObject params = new JSONObject();

            VolleyMultipartRequest getUserCodeRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.service.example/v19/users/getUserCodeInfo.php", params,
                    response -> {

                        try {

                            final JSONObject jsonData = new JSONObject(new String(response.data));

                            int rc = jsonData.getInt("rc");

                            switch (rc) {

                                case 100:

                                    JSONObject object_data = jsonData.getJSONObject("data");
                                    // Reading code throws JSONException if the key is missing,
                                    // which stops the handler before the count is shown.
                                    object_data.getString("code");
                                    String timesCodeUsed = object_data.getString("times_code_used");

                                    // For example, times_code_used "2" shows as "(2/3) "; the 3 is
                                    // fixed in the string and not taken from the response.
                                    textViewCodeUsed.setText("(" + timesCodeUsed + "/3) ");

                                    break;

                                case 500:

                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;

                            }

                        } catch (JSONException e) {

                            // Parse failures are only logged, and the count text keeps its layout
                            // value.
                            e.printStackTrace();

                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(getUserCodeRequest);

        } catch (JSONException e) {

            e.printStackTrace();

        }

    }

}
