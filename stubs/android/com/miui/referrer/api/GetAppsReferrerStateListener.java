// Stand-in for the Xiaomi GetApps install-referrer library (com.miui.referrer:homereferrer), which no
// registry reachable here serves. AppsFlyer names this interface in code it runs only when
// com.miui.referrer.api.GetAppsReferrerClient exists (it does not here); the JVM's verifier still loads
// the interface when it links AppsFlyer's class, so only the type is declared.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
}
