/*
 * Shows a screen titled for changing language, with toolbar back navigation, and fills a custom
 * spinner with three language names. This activity only supplies the names and attaches no
 * selection handling of its own.
 */
package com.lanranex.Activities.Profile.Activities.Configuration;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.CustomSpinnerEditInfo;
import com.lanranex.R;

public class ModifyLanguageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_language);

        CustomSpinnerEditInfo spinnerLanguages = findViewById(R.id.spinnerLanguages);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarText = findViewById(R.id.main_toolbar_title);

        toolbarText.setText(getResources().getString(R.string.change_language));
        // Right padding on the title comes from an integer resource converted from dp to pixels.
        toolbarText.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), this), 0);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);

        // Display names in the order the spinner lists them; no locale codes are attached here.
        final String[] languages = {
                "English",
                "Español",
                "Català"
        };

        spinnerLanguages.setSpinnerItems(getApplicationContext(), languages);
    }

    /**
     * Up navigation on the toolbar behaves exactly like the system back action.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
