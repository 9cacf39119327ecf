/*
 * Shows the installed app's version name beneath a fixed label, read from the package manager, and
 * closes the screen when the back image is tapped.
 */
package com.lanranex.Activities.Profile.Activities.Help;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanranex.R;

public class AppVersionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_version);

        TextView textViewAppVersion = findViewById(R.id.textViewAppVersion);

        PackageInfo packageInfo = null;
        try {
            // Flags 0 requests no extra package details, and the version name is still filled in.
            // If the lookup fails, the label keeps the text the layout gives it.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            textViewAppVersion.setText(getString(R.string.app_version) + " " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(v -> finish());
    }
}
