/*
 * Overlay base holding a final, initially empty list of bindings (match or on-event) attached to
 * it.
 */
package com.solvilia.dpstips.native_.foliomodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay
{
	public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();
	
	public BindableOverlay(String id)
    {
        super(id);
    }
}
