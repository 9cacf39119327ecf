/*
 * Collects the user's reason for deleting their account and asks the server whether a deletion
 * code is needed. There are four radio options: three fixed labels and a fourth that reveals a
 * free-text field. Whichever text applies is kept in reason. The delete button is enabled once a
 * fixed option is chosen, or, for the free-text option, only while the field is non-empty.
 * Pressing it disables the button, logs an analytics event and posts the request. A result code of
 * 100 with a true "data" flag opens InputCodeDeleteAccountActivity with the reason as its "reason"
 * extra.
 */
package com.lanranex.Activities.Profile.Activities.Configuration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccountActivity extends AppCompatActivity {

    private Context ctx;
    private Button buttonEliminarCuenta;
    private EditText editTextReason4;
    RadioButton radioButtonReason1;
    RadioButton radioButtonReason2;
    RadioButton radioButtonReason3;
    RadioButton radioButtonReason4;
    /**
     * Holds the text passed on as the deletion reason: a fixed option's label, or the free-text
     * field's current contents. It stays null until an option is picked.
     */
    private String reason;
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        ctx = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarText = findViewById(R.id.main_toolbar_title);
        RadioGroup radioGroup = findViewById(R.id.radioGroupReasons);
        radioButtonReason1 = findViewById(R.id.radioButtonReason1);
        radioButtonReason2 = findViewById(R.id.radioButtonReason2);
        radioButtonReason3 = findViewById(R.id.radioButtonReason3);
        radioButtonReason4 = findViewById(R.id.radioButtonReason4);
        editTextReason4 = findViewById(R.id.editTextReason4);
        buttonEliminarCuenta = findViewById(R.id.buttonEliminarCuenta);

        // Adds right padding to the title, converting the integer resource from dp to pixels.
        toolbarText.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);
        toolbarText.setText(getString(R.string.account));

        setSupportActionBar(toolbar);
        // The support action bar can be null, so it is checked before its title and home settings
        // are changed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);

        // Each branch sets three things together: button state, free-text visibility and reason.
        // Switching options therefore never leaves a stale reason from a hidden field.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == radioButtonReason1.getId()) {
                enableButton();
                editTextReason4.setVisibility(View.GONE);
                reason = radioButtonReason1.getText().toString();

            } else if (checkedId == radioButtonReason2.getId()) {
                enableButton();
                editTextReason4.setVisibility(View.GONE);
                reason = radioButtonReason2.getText().toString();

            } else if (checkedId == radioButtonReason3.getId()) {
                enableButton();
                editTextReason4.setVisibility(View.GONE);
                reason = radioButtonReason3.getText().toString();

            } else if (checkedId == radioButtonReason4.getId()) {
                // For the free-text option the button depends on the field's existing text. Text
                // typed earlier, before switching away and back, enables the button at once.
                enableButtonCaseOther();
                editTextReason4.setVisibility(View.VISIBLE);
                // Captures the field only at the moment of selection; later edits reach reason
                // through afterTextChanged below.
                reason = editTextReason4.getText().toString();
            }
        });

        editTextReason4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
               // Re-evaluated on every keystroke, so deleting the last character disables the
               // button again.
               enableButtonCaseOther();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps reason in step with the free-text field after every edit.
                reason = editable.toString();
            }
        });

        buttonEliminarCuenta.setOnClickListener(view -> {
            // Disabled while the request is in flight so repeated taps cannot queue duplicate
            // requests. Every response and error path below re-enables it.
            buttonEliminarCuenta.setEnabled(false);
            getDeletedAccountCode();

            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"delete account"}, "select_action" );
        });
    }

    /**
     * Acts only when the button is currently disabled, so picking another fixed option does not
     * restyle it again. It uses a different background from the free-text case.
     */
    private void enableButton(){
        if (!buttonEliminarCuenta.isEnabled()){
            buttonEliminarCuenta.setEnabled(true);
            buttonEliminarCuenta.setTextColor(getResources().getColor(R.color.white));
            buttonEliminarCuenta.setBackground(ContextCompat.getDrawable(ctx, R.drawable.button_delete_account_enabled));
        }
    }

    /**
     * Toggles the button purely on whether the free-text field is empty. The disabled state uses
     * grey text and the cancel background.
     */
    private void enableButtonCaseOther(){
        if (!editTextReason4.getText().toString().isEmpty()){
            buttonEliminarCuenta.setEnabled(true);
            buttonEliminarCuenta.setTextColor(getResources().getColor(R.color.white));
            buttonEliminarCuenta.setBackground(ContextCompat.getDrawable(ctx, R.drawable.button_general_ok));
        }else {
            buttonEliminarCuenta.setEnabled(false);
            buttonEliminarCuenta.setTextColor(getResources().getColor(R.color.grey));
            buttonEliminarCuenta.setBackground(ContextCompat.getDrawable(ctx, R.drawable.button_general_cancel));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Posts an empty JSON body. The outcome depends only on the "rc" code and, for 100, the
     * boolean "data" field of the response.
     */
    public void getDeletedAccountCode() {

        try{

            JSONObject currentAccount = new JSONObject();

            // Send to server
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.appserver.example/v19/users/generateDeleteAccountCode.php", currentAccount,
                    response -> {
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(new String(response.data));
                            int resultCode = obj.getInt("rc");

                            switch (resultCode) {
                                case 100: {
                                    // When "data" is false, nothing happens beyond re-enabling the
                                    // button after the switch.
                                    boolean needsCodeAuth = obj.getBoolean("data");
                                    if (needsCodeAuth){
                                        // redirect to activity where input code
                                        Intent intent = new Intent(ctx, InputCodeDeleteAccountActivity.class);
                                        intent.putExtra("reason", reason);
                                        startActivity(intent);
                                    }
                                    break;
                                }

                                // Code 101, and any code not listed here, gives the user no
                                // message.
                                case 101: {
                                    break;
                                }

                                case 500: {
                                    // Server error
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            }
                            // Runs after every parsed response, whatever the code, so the user can
                            // retry or return from the code screen and press again.
                            buttonEliminarCuenta.setEnabled(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            buttonEliminarCuenta.setEnabled(true);
                        }
                    },
                    error -> {
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        buttonEliminarCuenta.setEnabled(true);
                    }) {
            };

            // Add the request to the RequestQueue.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
