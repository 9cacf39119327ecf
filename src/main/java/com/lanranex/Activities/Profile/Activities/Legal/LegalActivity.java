/*
 * Legal screen with a custom toolbar and two rows that open the privacy policy and the terms and
 * conditions as web documents through ACTION_VIEW intents. Both rows share one last-click
 * timestamp, so a tap on either row ignores further taps on both for one second.
 */
package com.lanranex.Activities.Profile.Activities.Legal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanranex.Constants.Tools;
import com.lanranex.R;

public class LegalActivity extends AppCompatActivity {
    /**
     * Elapsed-realtime milliseconds of the last accepted tap. For example, with the last tap at
     * 8000, a tap at 8400 gives 400 < 1000 and is dropped.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mainTextViewTitle = findViewById(R.id.main_toolbar_title);
        TextView textViewPolicyPrivacy = findViewById(R.id.textViewPolicyPrivacy);
        TextView textViewTermsConditions = findViewById(R.id.textViewTermsConditions);
        mainTextViewTitle.setText(getResources().getString(R.string.legal));

        mainTextViewTitle.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), this), 0);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);

        // Toolbar elevation comes from the elevation_toolbar integer, taken as dp and converted to
        // pixels.
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), this));

        textViewPolicyPrivacy.setOnClickListener(view -> {
            // Preventing multiple clicks, using threshold of 1 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;

            mLastClickTime = SystemClock.elapsedRealtime();

            // ACTION_VIEW hands the link to whichever installed app handles it. If no app can,
            // startActivity throws ActivityNotFoundException.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.sample.example/legal/Politica_privacidad_app.pdf")));
        });

        textViewTermsConditions.setOnClickListener(view -> {
            // Preventing multiple clicks, using threshold of 1 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick)
                return;

            mLastClickTime = SystemClock.elapsedRealtime();

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.sample.example/legal/Terminos_y_condiciones_uso_app.pdf")));
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves as a back press and is reported as handled.
        onBackPressed();
        return true;
    }
}
