// Stand-in for FancyShowCaseView, me.toptas.fancyshowcase.listener.OnCompleteListener (no registry serves it).
package me.toptas.fancyshowcase.listener;

/** Called once every view of a FancyShowCaseQueue has been shown and dismissed. */
public interface OnCompleteListener {
    void onComplete();
}
