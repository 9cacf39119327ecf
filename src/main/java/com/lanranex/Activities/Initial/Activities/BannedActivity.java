/*
 * Shows the screen for a banned account and offers two ways out: signing out, or writing to
 * support by e-mail. Sign-out wipes the cache and app data, drops the device token, and signs out
 * of Google for Google accounts. It then removes the stored user id and uuid. Only when the
 * session-close callback runs does it clear the task and restart at InitialActivity with the
 * closeSession flag.
 */
package com.lanranex.Activities.Initial.Activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

public class BannedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banned);
        //Buttons
        Button buttonSignOut = findViewById(R.id.buttonSignOut);
        TextView textViewEmailSupport = findViewById(R.id.textViewEmailSupport);
        SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // Read once at creation, and the sign-out lambda uses this captured value. It defaults to
        // the normal type, so Google sign-out is skipped when no type was ever saved.
        int userType = prefs.getInt("userType", Constants.USER_TYPE_NORMAL);
        buttonSignOut.setOnClickListener(v -> {
            Tools.deleteCache(BannedActivity.this);
            Tools.clearApplicationData(BannedActivity.this);
            Tools.removeDeviceToken(BannedActivity.this);
            if (userType == Constants.USER_TYPE_GOOGLE) {
                Tools.signOutGoogle(BannedActivity.this);
            }
            // The idUser and uuid keys are removed explicitly, in addition to the data-clearing
            // calls above.
            getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
                    .edit()
                    .remove("idUser")
                    .remove("uuid")
                    .apply();
            Tools.closeUserSession(BannedActivity.this, true, () -> {
                // With this flag true, a later Google login in InitialActivity starts a fresh
                // MainActivity or demographics screen instead of refreshing an existing
                // MainActivity instance.
                Constants.firstTimeLoginOpen = true;
                // Finishes every activity in this task before InitialActivity is launched, so Back
                // cannot return to the banned screen.
                finishAffinity();
                Intent intent = new Intent(getApplicationContext(), InitialActivity.class);
                intent.putExtra("closeSession", true);
                startActivity(intent);
            });
        });
        textViewEmailSupport.setOnClickListener(v -> {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{getResources().getString(R.string.banned_email)});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            // The message/rfc822 type asks for e-mail handlers. When no app can take the intent,
            // the catch shows a toast instead of letting the exception escape.
            emailIntent.setType("message/rfc822");
            try {
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.banned_send_email)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(BannedActivity.this, getResources().getString(R.string.banned_email_no_client), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
