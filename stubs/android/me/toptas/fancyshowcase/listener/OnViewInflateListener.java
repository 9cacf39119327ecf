// Stand-in for FancyShowCaseView, me.toptas.fancyshowcase.listener.OnViewInflateListener (no registry serves it).
package me.toptas.fancyshowcase.listener;

import android.view.View;

/** Called with the custom view once it is inflated into the overlay. */
public interface OnViewInflateListener {
    void onViewInflated(View view);
}
