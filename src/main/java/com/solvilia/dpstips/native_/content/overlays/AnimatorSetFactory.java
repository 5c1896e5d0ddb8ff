/*
 * Creates a new, empty AnimatorSet on each call to createAnimatorSet.
 */
package com.solvilia.dpstips.native_.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory {

    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
