/*
 * Builds a new OverScroller for a given context on each call, handing scrollers out through an
 * injected singleton.
 */
package com.solvilia.dpstips.native_.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory {

    @Inject
    public ScrollerFactory() {}

    public OverScroller createOverScroller(Context context) {
        return new OverScroller(context);
    }
}
