/*
 * Shows a maintenance screen; pressing back finishes it together with every activity below it in
 * the task, so the app is left rather than resumed.
 */
package com.lanranex.Activities.Initial.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanranex.R;

public class MaintenanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishAffinity();
    }
}
