package com.lanranex.CustomClasses.ForegroundLocation;

import com.google.android.gms.location.LocationCallback;

/**
 * Location callback for foreground location updates. The app only declares a field of this type
 * (CustomApplication) and never creates or registers one, so it adds nothing to LocationCallback.
 */
public class CallbackUbicationForeground extends LocationCallback {
}
