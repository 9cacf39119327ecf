/*
 * Parses install campaign data from a broadcast's referrer extra into utm_campaign, utm_medium,
 * utm_source and utm_content values. Each recognised pair has its slashes removed and is logged.
 * It is then sent to Tools.logFirebaseEvent under the event name campaign_details. After parsing,
 * the receiver shows the four values in toasts and copies them into static fields of Constants. It
 * then passes them, with the application's idSession, to Tools.setSessionAttribution.
 */
package com.lanranex.CustomListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomClasses.CustomApplication;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private Context ctx;

    @Override
    public void onReceive(Context context, Intent intent) {
        ctx = context;
        // A broadcast carrying only a utm_campaign extra still enters this branch. Its missing
        // referrer becomes an empty string, so no pairs parse and all four values stay empty.
        if (intent.hasExtra("referrer") || intent.hasExtra("utm_campaign")) {
            String referrer = intent.getStringExtra("referrer");
            if (referrer == null) {
                referrer = "";
            }
            String[] referrerValues = referrer.split("&");
            String utm_campaign = "";
            String utm_medium = "";
            String utm_source = "";
            String utm_content = "";
            for (String value:referrerValues) {
                Log.d("referrers", value);
                String[] data = value.split("=");
                // Keys match case-insensitively; "utm_source=web/" stores "web". Pairs without '='
                // and unknown keys are ignored.
                if(data.length > 1){
                    Log.d(data[0], data[1].replace("/", ""));
                    if (data[0].equalsIgnoreCase("utm_campaign")) {
                        utm_campaign = data[1].replace("/", "");
                        Tools.logFirebaseEvent(context, new String[]{"campaign"}, new String[]{data[1].replace("/", "")}, "campaign_details");
                    } else if (data[0].equalsIgnoreCase("utm_medium")) {
                        utm_medium = data[1].replace("/", "");
                        Tools.logFirebaseEvent(context, new String[]{"medium"}, new String[]{data[1].replace("/", "")}, "campaign_details");
                    } else if (data[0].equalsIgnoreCase("utm_source")) {
                        utm_source = data[1].replace("/", "");
                        Tools.logFirebaseEvent(context, new String[]{"source"}, new String[]{data[1].replace("/", "")}, "campaign_details");
                    } else if (data[0].equalsIgnoreCase("utm_content")) {
                        utm_content = data[1].replace("/", "");
                        Tools.logFirebaseEvent(context, new String[]{"content"}, new String[]{data[1].replace("/", "")}, "campaign_details");
                    }
                }
            }
            Toast.makeText(context,"onReceived", Toast.LENGTH_SHORT).show();
            Toast.makeText(context, utm_campaign, Toast.LENGTH_SHORT).show();
            Toast.makeText(context, utm_medium, Toast.LENGTH_SHORT).show();
            Toast.makeText(context, utm_source, Toast.LENGTH_SHORT).show();
            Toast.makeText(context, utm_content, Toast.LENGTH_SHORT).show();
            // Values absent from the referrer are stored as empty strings, replacing whatever the
            // fields held before.
            Constants.utmCampaign = utm_campaign;
            Constants.utmMedium = utm_medium;
            Constants.utmSource = utm_source;
            Constants.utmContent = utm_content;
            // The application context has to be a CustomApplication; any other type makes this
            // cast throw ClassCastException.
            CustomApplication customApplication = (CustomApplication)context.getApplicationContext();
            Tools.setSessionAttribution(context, utm_campaign, utm_medium, utm_source, utm_content, customApplication.idSession);
        }
    }
}
