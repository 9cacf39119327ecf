/*
 * Shows when a premium subscription ends and opens a customer portal screen. onCreate sets up a
 * toolbar with a custom title view and a back arrow, then copies two string extras from the
 * launching intent into fields. initLayouts then reformats the end date for display and wires the
 * portal button, which passes the stored URL on to the web view activity under a different extra
 * key.
 */
package com.lanranex.Activities.Premium.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanranex.Constants.Tools;
import com.lanranex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PremiumActiveActivity extends AppCompatActivity {
    private String premiumUntil;
    private String customerPortalUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_active);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle = findViewById(R.id.main_toolbar_title);
        // Only the right padding is set, using an integer resource in dp converted to pixels so
        // the spacing scales with screen density.
        mTitle.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), this), 0);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), this));
        mTitle.setText(getResources().getString(R.string.information_premium_subtitle));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The built-in title is hidden so the custom TextView is the only title shown.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // These fields must be filled before initLayouts runs, because it reads both of them.
        premiumUntil = getIntent().getStringExtra("premiumUntil");
        customerPortalUrl = getIntent().getStringExtra("customerPortalUrl");
        initLayouts();
    }

    private void initLayouts() {
        // One formatter is used both to parse the stored value and, after applyPattern, to print
        // it, so the time part is dropped and only day, month and year are shown.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = dateFormat.parse(this.premiumUntil);
            dateFormat.applyPattern("dd/MM/yyyy");

            if (date != null) {
                TextView premiumUntilDate = findViewById(R.id.textViewPremiumUntilDate);
                premiumUntilDate.setText(dateFormat.format(date));
            }
        } catch (ParseException e) {
            // If parsing fails, the date view keeps its layout text, and the portal button is
            // still wired below.
            e.printStackTrace();
        }

        findViewById(R.id.buttonCustomerPortal).setOnClickListener(v -> {
            Intent intent = new Intent(this, ClientPortalStripeWebViewActivity.class);
            // The key here differs from the "customerPortalUrl" key that was read on arrival.
            intent.putExtra("portalClientURL", customerPortalUrl);
            startActivity(intent);
        });
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar arrow behaves like the system back action.
        onBackPressed();
        return true;
    }
}
