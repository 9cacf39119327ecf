// Stand-in for FancyShowCaseView, me.toptas.fancyshowcase.FocusShape (no registry serves it).
package me.toptas.fancyshowcase;

/** The outline drawn around the focused area. */
public enum FocusShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
