/*
 * Help menu screen: a custom toolbar title with a back arrow and three rows that open the
 * tutorial, the map information screen and the app version screen. All three rows share one
 * last-click timestamp, so a tap on any row blocks taps on every row for the next second.
 */
package com.lanranex.Activities.Profile.Activities.Help;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanranex.Activities.Initial.Activities.TutorialActivity;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

public class HelpPerfilActivity extends AppCompatActivity {
    /**
     * Shared by the three listeners. For example, after an accepted tap at 5000 ms, a tap at 5600
     * gives 600 < 1000 and is dropped, while one at 6100 gives 1100 and goes through.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_perfil);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mainTextViewTitle = findViewById(R.id.main_toolbar_title);
        mainTextViewTitle.setText(getResources().getString(R.string.help));

        // Right padding is the spacing_item_toolbar integer, taken as dp and converted to pixels.
        mainTextViewTitle.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), this), 0);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The built-in title is hidden, so the custom TextView is the only title shown.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);

        TextView textViewTutorial = findViewById(R.id.textViewTutorial);
        TextView textViewAppVersion = findViewById(R.id.textViewAppVersion);
        TextView textViewInformation = findViewById(R.id.textViewInformation);

        textViewTutorial.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;

            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
            // TutorialActivity receives a boolean extra openedFromProfile set to true.
            intent.putExtra("openedFromProfile", true);
            startActivity(intent);
        });

        textViewInformation.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;

            mLastClickTime = SystemClock.elapsedRealtime();

            startActivity(new Intent(getApplicationContext(), MapInformationActivity.class));
            // Logs an "open" event with parameter "to" set to the map information label, after the
            // screen has been started.
            Tools.logFirebaseEvent(getApplicationContext(), new String[]{"to"}, new String[]{"informacion map"}, "open");
        });

        textViewAppVersion.setOnClickListener(view -> {
            // Preventing multiple clicks, using threshold of 1 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;

            mLastClickTime = SystemClock.elapsedRealtime();

            startActivity(new Intent(getApplicationContext(), AppVersionActivity.class));
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar up arrow as a back press; returning true marks the event handled.
        onBackPressed();
        return true;
    }
}
