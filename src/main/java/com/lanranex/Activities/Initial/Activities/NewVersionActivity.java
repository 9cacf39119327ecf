/*
 * A full-window screen with a transparent background whose single button opens the app's Play
 * Store listing through an ACTION_VIEW intent. Back presses are swallowed, so the button is the
 * only way forward from inside the app.
 */
package com.lanranex.Activities.Initial.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.lanranex.R;

public class NewVersionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the zoom animation to the transition into this activity in place of the default
        // one.
        overridePendingTransition(R.anim.zoom_to_medium, 0);
        // supportRequestWindowFeature has to run before setContentView, or the window rejects the
        // feature request.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_version);

        // MATCH_PARENT in both directions lets the dialog-like layout cover the whole window.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        Button buttonUpdate = findViewById(R.id.buttonUpdate);
        buttonUpdate.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.lanranex");
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        });
    }

    @Override
    public void onBackPressed() {

    }
}
