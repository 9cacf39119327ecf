package com.lanranex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.lanranex.CustomClasses.CustomApplication;

/**
 * The app on a phone where laura (user 1) signed in before and allowed location: her session and the
 * device's uuid are stored when the process starts (tests with @Config(application = StoredUserApplication.class)).
 */
public class StoredUserApplication extends CustomApplication {

    @Override
    public void onCreate() {
        BackendTestBase.storeUser(this, 1);
        getSharedPreferences("UserInfo", MODE_PRIVATE).edit().putString("uuid", "device-1").commit();
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        super.onCreate();
    }
}
