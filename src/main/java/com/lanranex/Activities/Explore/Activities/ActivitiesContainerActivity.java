package com.lanranex.Activities.Explore.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanranex.Fragments.Activities.Fragments.ActivitiesFragment;
import com.lanranex.R;

/**
 * Hosts ActivitiesFragment in fragmentContainer. The fragment can call closeActivity to finish
 * this host.
 */
public class ActivitiesContainerActivity extends AppCompatActivity {
    //region ON CREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities_container);

        //region SHOW ACTIVITIES FRAGMENT
        if (savedInstanceState == null) {
            ActivitiesFragment fragment = new ActivitiesFragment();
            // A new fragment is added only on first creation; when the activity is
            // recreated, the fragment manager restores the existing one.
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).show(fragment).commitAllowingStateLoss();
        }
        //endregion
    }
    //endregion

    //region CLOSE ACTIVITY
    public void closeActivity(){
        finish();
    }
    //endregion
}
