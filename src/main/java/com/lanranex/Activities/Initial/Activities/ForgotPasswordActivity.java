/*
 * Collects an e-mail address, checks it locally, and asks the server to send a password-reset
 * mail. The Next button first rejects empty input, then applies the pattern in isEmailValid,
 * switching the error text and the field background between the error and normal states. Only an
 * address that passes both checks calls forgotPassword. A server rc of 100 opens
 * DialogEmailSentActivity on top of this screen, which stays underneath.
 */
package com.lanranex.Activities.Initial.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    private Context ctx;
    private EditText editTextEmail;
    private TextView textViewErrorEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        // Activity context, used for drawables, toasts and the request queue.
        ctx = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        Tools.createToolbar(ctx, this, toolbar, null, "", R.drawable.ic_back, false, false, false);
        editTextEmail = findViewById(R.id.editTextEmail);
        textViewErrorEmail = findViewById(R.id.textViewErrorEmail);
        Button buttonNext = findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(view -> {
            // The empty check looks at the raw text, so input made only of spaces passes here and
            // is then rejected by the pattern, which allows no spaces.
            if (TextUtils.isEmpty(editTextEmail.getText())) {
                textViewErrorEmail.setText(getString(R.string.email_must_not_be_empty));
                textViewErrorEmail.setVisibility(View.VISIBLE);
                editTextEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
            } else {
                // The untrimmed text is validated, so an address with a leading or trailing space
                // fails here even though forgotPassword would trim it before sending.
                if (isEmailValid(editTextEmail.getText().toString())) {
                    textViewErrorEmail.setVisibility(View.GONE);
                    editTextEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
                    forgotPassword();
                } else {
                    textViewErrorEmail.setText(getString(R.string.email_incorrectly_formatted));
                    textViewErrorEmail.setVisibility(View.VISIBLE);
                    editTextEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                }
            }
        });
    }

    public void forgotPassword() {
        try {
            // Set parameters
            JSONObject params = new JSONObject();
            params.put("email", editTextEmail.getText().toString().trim());

            // Set request
            final VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.service-host.example/v19/users/forgotPassword.php",
                    params,
                    response -> {
                        try {
                            JSONObject message = new JSONObject(new String(response.data));
                            final int rc = message.getInt("rc");
                            // rc 100 opens the confirmation dialog, 101 means the server has no
                            // such address, and 500 shows the server-error toast. Other codes do
                            // nothing. A body that fails to parse is only logged.
                            switch (rc) {
                                case 100:
                                    // OK
                                    Intent intent = new Intent(ForgotPasswordActivity.this, DialogEmailSentActivity.class);
                                    startActivity(intent);
                                    break;
                                case 101:
                                    // E-Mail not exists
                                    Toast.makeText(getApplicationContext(), getString(R.string.email_not_vaild), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (final JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            ) {
            };

            // Send
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isEmailValid(String email) {
        String regExpn =
                "^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.matches();
    }

    /**
     * The toolbar's back arrow uses the normal back handling, which finishes this screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
