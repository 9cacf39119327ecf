/*
 * Lets the user change their password: it checks the three password fields, then sends SHA-256
 * hashes of the old and new password to the backend. onCreate binds the fields and their error
 * labels and sets up the toolbar. setNewPassword runs the checks in a fixed order: each field must
 * be non-empty, then new and repeat must match, then the new password must pass PASSWORD_PATTERN.
 * Only when all pass does it queue a POST through ApiRequestQueue. The response callback reads an
 * rc code and either closes the screen, marks the current password as wrong, or shows a
 * server-error toast.
 */
package com.lanranex.Activities.Profile.Activities.Configuration;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.google.common.hash.Hashing;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.PasswordEditText;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends AppCompatActivity {


    /**
     * Holds the Application, not the activity, and is set in onCreate. Drawables, strings, toasts
     * and the request queue all use it, so it must be assigned before setNewPassword can run.
     */
    private Context ctx;



    // Constantes
    private final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[0-9])(?=.*[A-Z])(?=.*[a-zA-Z])(?=\\S+$).{8,}$");

    /**
     * Error label under the current-password field; it shows both the empty-field message and the
     * rejection from the server (rc 110).
     */
    private TextView textViewErrorPassword;
    /**
     * Error label under the new-password field; setNewPassword only uses it for the empty-field
     * message.
     */
    private TextView textViewErrorNewPassword;
    /**
     * Error label under the repeat field; it is shared by three errors: empty field, mismatch and
     * a new password that fails the format pattern.
     */
    private TextView textViewErrorRepeatPassword;
    /**
     * PasswordEditText fields are read with getText() and restyled with setBackground to show or
     * clear an error state.
     */
    private PasswordEditText newPassword;
    private PasswordEditText repeatNewPassword;
    private PasswordEditText currentPassword;
    



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);


        // Assigned before any other use of ctx below; the title, padding and every later error
        // background depend on it.
        ctx = getApplication();


        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.main_toolbar_title);

        currentPassword = findViewById(R.id.editTextPasswordCurrent);
        newPassword = findViewById(R.id.editTextPasswordNew);
        repeatNewPassword = findViewById(R.id.editTextPasswordNewRepeat);
        textViewErrorPassword = findViewById(R.id.textViewErrorPassword);
        textViewErrorNewPassword = findViewById(R.id.textViewErrorNewPassword);
        textViewErrorRepeatPassword = findViewById(R.id.textViewErrorRepeatPassword);

        title.setText(ctx.getResources().getString(R.string.change_password));
        // Only end padding is set, converted from a dp integer resource to pixels, so the title
        // keeps its left alignment.
        title.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);

        // The action bar's own title is hidden because the custom TextView in the toolbar shows
        // the title, while the up arrow stays on.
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
        // al presionar flecha atras de toolbar
        onBackPressed();
        // Returning true reports the up navigation as handled after onBackPressed has closed the
        // screen.
        return true;
    }

    /**
     * Validates the form and sends the change. The View argument is not used; all input comes from
     * the fields bound in onCreate.
     */
    public void setNewPassword(View v){

       try{
            // Each field is checked on its own, so all three empty-field errors can show at once.
            // The else branches clear any error style left by an earlier attempt.
            if(TextUtils.isEmpty(currentPassword.getText())){
                textViewErrorPassword.setText(getString(R.string.password_must_not_be_empty));
                textViewErrorPassword.setVisibility(View.VISIBLE);
                currentPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
            }else {
                textViewErrorPassword.setVisibility(View.GONE);
                currentPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
            }

            if(TextUtils.isEmpty(newPassword.getText())){
                textViewErrorNewPassword.setText(getString(R.string.password_must_not_be_empty));
                textViewErrorNewPassword.setVisibility(View.VISIBLE);
                newPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
            }else {
                textViewErrorNewPassword.setVisibility(View.GONE);
                newPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
            }

            if(TextUtils.isEmpty(repeatNewPassword.getText())){
                textViewErrorRepeatPassword.setText(getString(R.string.password_must_not_be_empty));
                textViewErrorRepeatPassword.setVisibility(View.VISIBLE);
                repeatNewPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));

            }else {
                textViewErrorRepeatPassword.setVisibility(View.GONE);
                repeatNewPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
            }

            // The later checks run only when all three fields have text; otherwise the empty-field
            // errors set above are the only feedback.
            if (!TextUtils.isEmpty(currentPassword.getText()) && !TextUtils.isEmpty(newPassword.getText()) && !TextUtils.isEmpty(repeatNewPassword.getText())){
                // Compares the raw text before trimming, so "Abcdefg1 " and "Abcdefg1" count as a
                // mismatch here even though both trim to the same value later.
                if(!Objects.requireNonNull(newPassword.getText()).toString().equals(Objects.requireNonNull(repeatNewPassword.getText()).toString())) {
                    textViewErrorRepeatPassword.setText(getString(R.string.passwords_do_not_match));
                    textViewErrorRepeatPassword.setVisibility(View.VISIBLE);
                    newPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                    repeatNewPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));

                }else {
                    textViewErrorRepeatPassword.setVisibility(View.GONE);
                    newPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
                    repeatNewPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
                    // cogemos las passwords introducidas por el usuario
                    String oldPass = Objects.requireNonNull(currentPassword.getText()).toString().trim();
                    // Both values are trimmed before the pattern check and hashing, so leading or
                    // trailing spaces never reach the server.
                    String newPass = newPassword.getText().toString().trim();

                    // Pattern matcher para controlar que el password tenga numero, mayus y que sean 8 caracteres o mas
                    boolean validFlag = true;
                    // The new password needs a digit, an uppercase letter, no whitespace and at
                    // least 8 characters. "Abcdefg1" passes; "abcdefg1" fails (no uppercase);
                    // "Abcdefgh" fails (no digit); "Abc1" fails (too short).
                    if (!PASSWORD_PATTERN.matcher(newPass).matches()) {
                        textViewErrorRepeatPassword.setText(getString(R.string.password_incorrectly_formatted));
                        textViewErrorRepeatPassword.setVisibility(View.VISIBLE);
                        repeatNewPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));

                        validFlag = false;
                    }else{
                        textViewErrorPassword.setVisibility(View.GONE);
                        repeatNewPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
                    }

                    if (validFlag){
                        // hasheamos las passwords antes de enviarlas al servidor
                        String oldHash = Hashing.sha256().hashString(oldPass, StandardCharsets.UTF_8).toString();
                        String newHash = Hashing.sha256().hashString(newPass, StandardCharsets.UTF_8).toString();

                        // metemos las passwords en un JSONObject para mandarlo al server
                        JSONObject postParams = new JSONObject();
                        postParams.put("currentPassword", oldHash);
                        postParams.put("newPassword", newHash);

                        // Hacemos la request
                        VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sample-backend.example/v19/users/changeUserPassword.php", postParams, response -> {
                            // The body arrives as raw bytes; new String uses the platform default
                            // charset before it is parsed as JSON.
                            try {
                                // Respuesta del servidor en un JSONObject
                                JSONObject jsonObject = new JSONObject(new String(response.data));
                                try {
                                    // Only three rc values are handled. Any other value does
                                    // nothing, and a missing rc throws into the inner catch.
                                    switch (jsonObject.getInt("rc")) {
                                        case 100:
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.passwords_changed), Toast.LENGTH_SHORT).show();
                                            // On success the activity closes; no result is passed
                                            // back to the caller.
                                            finish();
                                            break;
                                        case 110:
                                            // The rejected-password error goes to the
                                            // current-password label, not to the new-password
                                            // fields.
                                            textViewErrorPassword.setText(getString(R.string.password_incorrect));
                                            textViewErrorPassword.setVisibility(View.VISIBLE);
                                            currentPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                                            break;
                                        case 500:
                                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                } catch (JSONException e) {
                                    // Algo salió mal... imprime el stack trace
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                // Reached when the response body is not valid JSON; the user sees
                                // nothing.
                                e.printStackTrace();
                            }

                        }, error ->  Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

                        // aqui hacemos la request
                        ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
                    }
                }
            }

       } catch (JSONException e) {
           // Catches JSONException from the two put calls that build the request body.
           e.printStackTrace();
       }

    }



}
