/*
 * Callback pair for content entering and leaving the immediate screen.
 */
package com.solvilia.dpstips.native_.content;

public interface OnImmediateScreenChangeListener {
    public void onImmediateScreenEnter();
    public void onImmediateScreenExit();
}
