/*
 * Holds the parsed settings of an overlay that contains other overlays. These include separate
 * child lists for portrait and landscape, named states mapped to sets of strings, a list of
 * overlay events and the name of the default state. The nested LayoutPolicy enum converts between
 * policy tokens and values, and it rejects anything it does not recognise.
 */
package com.solvilia.dpstips.native_.foliomodel.parser;

import com.solvilia.dpstips.native_.foliomodel.BindableOverlay;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay {
    public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
    public boolean showScrollIndicators = true;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    public int stateTransitionDuration = 500;
    public final List<Overlay> portraitChildren = new ArrayList<>();
    public final List<Overlay> landscapeChildren = new ArrayList<>();
    /**
     * LinkedHashMap keeps the states in insertion order, so iteration follows the order in which
     * they were added.
     */
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<>();
    public final List<OverlayEvent> overlayEvents = new ArrayList<>();
    public String defaultState;

    public ContainerOverlay(String id) {
        super(id);
    }

    enum LayoutPolicy {
        NONE("none"),
        SNAP("snap");

        private String _name;

        LayoutPolicy(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        public static LayoutPolicy fromString(CharSequence name) {
            if (name != null) {
                for (LayoutPolicy value : LayoutPolicy.values()) {
                    // The comparison is exact and case-sensitive, so "Snap" does not match. A null
                    // or unknown name reaches the throw below.
                    if (value.toString().contentEquals(name)) {
                        return value;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }
}
