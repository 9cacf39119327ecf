/*
 * Brief confirmation screen shown after a password-reset request succeeds. It fills the window
 * over a transparent background and closes itself after 3000 ms, uncovering the screen that opened
 * it.
 */
package com.lanranex.Activities.Initial.Activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.lanranex.R;

public class DialogEmailSentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_email_sent);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DialogEmailSentActivity thisActivity = this;
        // A Handler created without a Looper binds to the current thread's looper, here the main
        // thread, so finish runs on the UI thread.
        Handler timeHandler = new Handler();
        timeHandler.postDelayed(() -> {
           thisActivity.finish();
        }, 3000);
    }
}
