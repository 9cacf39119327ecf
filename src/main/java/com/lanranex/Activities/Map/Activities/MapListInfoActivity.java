package com.lanranex.Activities.Map.Activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanranex.R;

/**
 * Activity which shows info about the map list
 */

public class MapListInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_list_info);

        // Close activity
        findViewById(R.id.viewCloseActivity).setOnClickListener(v -> onBackPressed());
    }

    /**
     * The flag is stored only on a back press or the close view, so leaving any other way shows
     * this screen again next time.
     */
    @Override
    public void onBackPressed() {
        // Set first time map list open to false
        getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putBoolean("firstTimeMapListOpened", false).apply();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation; this screen fades out as it closes.
        overridePendingTransition(0, R.anim.fade_out);
    }
}
