/*
 * Map information screen that sets a custom toolbar title and back arrow over the layout's
 * content, and treats the up arrow as a back press.
 */
package com.lanranex.Activities.Profile.Activities.Help;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanranex.Constants.Tools;
import com.lanranex.R;

public class MapInformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_information);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mainTextViewTitle = findViewById(R.id.main_toolbar_title);

        mainTextViewTitle.setText(getResources().getString(R.string.map_dropMenu_information));

        // Right padding is the spacing_item_toolbar integer, read as dp and converted to pixels
        // for this screen's density.
        mainTextViewTitle.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), this), 0);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Hides the built-in title, so only the custom TextView shows one, while the home
            // arrow stays visible.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
