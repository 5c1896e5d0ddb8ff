/*
 * Holds the parsed settings of a slideshow overlay. These are its transition and playback options,
 * assets keyed by string in insertion order for each orientation, and a layout per orientation.
 * Each layout has a display rectangle and a list of buttons. Each Button holds its bounds, a
 * target id, ids for its default and selected states, and a stop flag.
 */
package com.solvilia.dpstips.native_.foliomodel.parser;

import android.graphics.Rect;

import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay {
    public boolean crossFadeImages = true;
    public float crossFadeImageDelay = 0.5f;
    public boolean defaultSelected = true;
    public boolean autoStart = false;
    public float autoStartDelay = 0f;
    public int loopCount = -1;
    public boolean reverseImageOrder = false;
    public boolean tapEnabled = true;
    public boolean swipeEnabled = true;
    public boolean swipeStop = false;
    public float autoTransitionDuration = 2.0f;
    public boolean autoPlayStopAtLast = false;
    /**
     * LinkedHashMap keeps the slides in the order they were added. Both asset maps and both
     * layouts stay null until assigned.
     */
    public LinkedHashMap<String, Asset> portraitAssets;
    public LinkedHashMap<String, Asset> landscapeAssets;
    public Layout portraitLayout;
    public Layout landscapeLayout;

    public SlideshowOverlay(String id) {
        super(id);
    }

    static final class Button {
        public Rect bounds;
        public String targetId;
        public String defaultId;
        public String selectedId;
        public boolean stopEnabled;
    }

    static final class Layout {
        public Rect displayBounds;
        public List<Button> buttons;
    }
}
