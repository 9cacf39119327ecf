/*
 * Reads the referrer extra of a received broadcast, splits it into &-separated key=value pairs and
 * logs each pair. Any utm_campaign value becomes the Firebase Analytics user property "campaign";
 * if the key appears twice, the later value is set last.
 */
package com.lanranex.CustomListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class CustomInstallListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("referrer")) {
            String referrer = intent.getStringExtra("referrer");
            String[] referrerValues = referrer.split("&");
            for (String value:referrerValues) {
                Log.d("referrers", value);
                // A pair without '=' gives a single element and is skipped. For
                // "utm_campaign=spring", data[1] is "spring".
                String[] data = value.split("=");
                if(data.length > 1){
                    if (data[0].equalsIgnoreCase("utm_campaign")) {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        mFirebaseAnalytics.setUserProperty("campaign",data[1]);
                    }
                }
            }
        }
    }
}
