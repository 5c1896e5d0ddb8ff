/*
 * Lets an overlay hand out the tracker reporting its analytics.
 */
package com.solvilia.dpstips.native_.analytics.overlays;

public interface ITrackableOverlay {

    OverlayTracker getTracker();
}
