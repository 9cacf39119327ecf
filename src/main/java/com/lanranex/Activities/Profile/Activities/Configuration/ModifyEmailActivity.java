/*
 * Lets the user change their email by typing the new address twice and confirming with their
 * password. setNewEmail takes a View so it can serve as a click handler. It runs every field
 * check, marking each failure with an error text and error background. Only when all checks pass
 * does it post the new email and a SHA-256 hash of the password. Server result codes map back onto
 * the same error views: 104 on the email field, 110 on the password field, while 100 shows a
 * confirmation and closes the screen. sendEmailCode posts an empty body and only reports server
 * errors.
 */
package com.lanranex.Activities.Profile.Activities.Configuration;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.google.common.hash.Hashing;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyEmailActivity extends AppCompatActivity {

    private Context ctx;
    private EditText editTextNewEmail;
    private EditText editTextRepeatNewEmail;
    private EditText editTextPassword;
    private TextView textViewErrorNewEmail;
    private TextView textViewErrorRepeatNewEmail;
    private TextView textViewErrorPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_email);

        // Uses the application context for resources, drawables, toasts and the request queue,
        // rather than the activity.
        ctx = getApplication();

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarText = findViewById(R.id.main_toolbar_title);
        editTextNewEmail = findViewById(R.id.editTextNewEmail);
        editTextRepeatNewEmail = findViewById(R.id.editTextRepeatNewEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        textViewErrorNewEmail = findViewById(R.id.textViewErrorNewEmail);
        textViewErrorRepeatNewEmail = findViewById(R.id.textViewErrorRepeatEmail);
        textViewErrorPassword = findViewById(R.id.textViewErrorPassword);

        toolbarText.setText(ctx.getResources().getString(R.string.change_email));
        toolbarText.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void setNewEmail(View v){

        try {
            // Starts true, and each failed check sets it false. Every check still runs, so all
            // field errors are shown at once instead of stopping at the first.
            Boolean formCorrectly = true;

            // TextUtils.isEmpty treats both null and zero-length text as empty.
            if (TextUtils.isEmpty(editTextNewEmail.getText())) {
                textViewErrorNewEmail.setText(getString(R.string.email_must_not_be_empty));
                textViewErrorNewEmail.setVisibility(View.VISIBLE);
                editTextNewEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                formCorrectly = false;
            }else if (!Patterns.EMAIL_ADDRESS.matcher(editTextNewEmail.getText()).matches()){
                textViewErrorNewEmail.setText(getString(R.string.email_incorrectly_formatted));
                textViewErrorNewEmail.setVisibility(View.VISIBLE);
                editTextNewEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                formCorrectly = false;
            } else {
                // Clears any error left from an earlier attempt once this field is valid.
                textViewErrorNewEmail.setVisibility(View.GONE);
                editTextNewEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
            }

            if (TextUtils.isEmpty(editTextRepeatNewEmail.getText())) {
                textViewErrorRepeatNewEmail.setText(getString(R.string.email_must_not_be_empty));
                textViewErrorRepeatNewEmail.setVisibility(View.VISIBLE);
                editTextRepeatNewEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                formCorrectly = false;
            }else if (!Patterns.EMAIL_ADDRESS.matcher(editTextRepeatNewEmail.getText()).matches()){
                textViewErrorRepeatNewEmail.setText(getString(R.string.email_incorrectly_formatted));
                textViewErrorRepeatNewEmail.setVisibility(View.VISIBLE);
                editTextRepeatNewEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                formCorrectly = false;
            } else {
                textViewErrorRepeatNewEmail.setVisibility(View.GONE);
                editTextRepeatNewEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
            }

            if (!editTextNewEmail.getText().toString().equals(editTextRepeatNewEmail.getText().toString())) {
                textViewErrorRepeatNewEmail.setText(getString(R.string.email_not_equal));
                textViewErrorRepeatNewEmail.setVisibility(View.VISIBLE);
                editTextRepeatNewEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                formCorrectly = false;
            } else if (textViewErrorRepeatNewEmail.getVisibility() != View.VISIBLE) {
                textViewErrorRepeatNewEmail.setVisibility(View.GONE);
                editTextRepeatNewEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
            }

            // The password is checked only for being non-empty; its correctness is judged by the
            // server through code 110.
            if (TextUtils.isEmpty(editTextPassword.getText())) {
                textViewErrorPassword.setText(getString(R.string.password_must_not_be_empty));
                textViewErrorPassword.setVisibility(View.VISIBLE);
                editTextPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                formCorrectly = false;
            } else {
                textViewErrorPassword.setVisibility(View.GONE);
                editTextPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
            }

            if (formCorrectly) {

                JSONObject currentAccount = new JSONObject();

                // The password is reduced to the lowercase hex of its SHA-256 digest over UTF-8
                // bytes, 64 characters long, and only that hash goes into the request.
                String password = Hashing.sha256().hashString(editTextPassword.getText(), StandardCharsets.UTF_8).toString();

                currentAccount.put("email", editTextNewEmail.getText());
                currentAccount.put("password", password);

                // Send to server
                VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.appserver.example/v19/users/editUserEmail.php", currentAccount,
                        response -> {
                            JSONObject obj = null;
                            try {
                                obj = new JSONObject(new String(response.data));
                                int resultCode = obj.getInt("rc");

                                switch (resultCode) {
                                    // On success the screen closes after the confirmation toast,
                                    // returning to the previous activity.
                                    case 100: {
                                        Toast.makeText(getApplicationContext(), getString(R.string.email_updated), Toast.LENGTH_SHORT).show();
                                        finish();
                                        break;
                                    }

                                    // An email already in use is reported on the new-email field,
                                    // reusing the same error styling as local validation.
                                    case 104: {
                                        textViewErrorNewEmail.setText(getString(R.string.email_already_registered));
                                        textViewErrorNewEmail.setVisibility(View.VISIBLE);
                                        editTextNewEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                                        break;
                                    }

                                   // A wrong password is shown on the password field; the other
                                   // fields keep their current state.
                                   case 110: {
                                        textViewErrorPassword.setText(getString(R.string.password_not_correct));
                                        textViewErrorPassword.setVisibility(View.VISIBLE);
                                        editTextPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                                        break;
                                   }

                                    case 500: {
                                        // Server error
                                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

                // Add the request to the RequestQueue.
                ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Posts an empty JSON body; a 100 result changes nothing on screen, and only a 500 or a
     * network error produces a toast.
     */
    private void sendEmailCode(){

        try {

            JSONObject currentAccount = new JSONObject();

            // Send to server
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.appserver.example/v19/users/sendResetEmailCode.php", currentAccount,
                    response -> {
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(new String(response.data));
                            int resultCode = obj.getInt("rc");

                            switch (resultCode) {
                                case 100: {
                                    break;
                                }

                                case 500: {
                                    // Server error
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            // Add the request to the RequestQueue.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }
}
