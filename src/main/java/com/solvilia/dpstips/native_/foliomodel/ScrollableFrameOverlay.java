/*
 * Scrollable frame data: scroll flags, optional scrollable bounds and child overlays per
 * orientation, plus inherited bindings.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay
{
	public boolean showScrollIndicators = true;
	public boolean allowVerticalScroll = false;
	public boolean allowHorizontalScroll = false;
	public Rect portraitScrollableBounds = null;
	public Rect landscapeScrollableBounds = null;
	public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
	public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();
	
	/**
	 * Three-level arrays of overlays per orientation. They start null, and their layout is set by
	 * whatever code fills them.
	 */
	public Overlay[][][] portraitOverlayChunkGrid;
	public Overlay[][][] landscapeOverlayChunkGrid;
	
    public ScrollableFrameOverlay(String id)
    {
        super(id);
    }

}
