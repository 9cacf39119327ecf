/*
 * Shows the premium offer screen. Its toolbar setup is the same as the active-premium screen: a
 * custom title TextView, elevation and right padding taken from dp resources, and an up arrow that
 * acts as back.
 */
package com.lanranex.Activities.Premium.Activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanranex.Constants.Tools;
import com.lanranex.R;

public class PremiumActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle = findViewById(R.id.main_toolbar_title);
        // The payment button is looked up here, but this method does nothing further with it.
        Button buttonPayment = findViewById(R.id.buttonPayment);
        // The dp value comes from an integer resource and is converted to pixels so it matches the
        // other premium screen on any display density.
        mTitle.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), this), 0);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), this));
        mTitle.setText(getResources().getString(R.string.information_premium_subtitle));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The default title is turned off so the text set on the custom TextView is the only
            // title shown.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up action as handled after the back behaviour runs.
        onBackPressed();
        return true;
    }
}
