/*
 * Shows an information screen that closes through its close view or the back action. Both routes
 * run onBackPressed, which stores false under firstTimeAddNewPoiMapOpened in the private UserInfo
 * preferences before leaving. finish then replaces the exit transition with a fade-out.
 */
package com.lanranex.Activities.Map.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanranex.R;

public class AddNewPoiMapInformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_poi_map_information);

        findViewById(R.id.viewCloseActivity).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        // Remember that this information screen has already been shown
        SharedPreferences prefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // apply writes the flag asynchronously, so leaving the screen is not delayed by the disk
        // write.
        prefs.edit().putBoolean("firstTimeAddNewPoiMapOpened", false).apply();

        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // This must come after super.finish to replace the default exit transition; 0 means no
        // enter animation for the screen revealed underneath.
        overridePendingTransition(0, R.anim.fade_out);
    }
}
