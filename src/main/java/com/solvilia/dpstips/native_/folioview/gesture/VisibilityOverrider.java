package com.solvilia.dpstips.native_.folioview.gesture;

//for widgets to override visibility when the instance should be considered hidden

public interface VisibilityOverrider {
    /**
     * Answers in place of the view's own visibility state.
     */
    boolean actingVisible();
}
