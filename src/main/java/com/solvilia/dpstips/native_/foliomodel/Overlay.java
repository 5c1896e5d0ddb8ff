/*
 * Base of all overlays: an id, bounds for each orientation and an optional description for
 * automation.
 */
package com.solvilia.dpstips.native_.foliomodel;

import android.graphics.Rect;

public abstract class Overlay
{
	public String contentDescriptionForAutomation;
	public String id;
	public Rect portraitBounds;
	public Rect landscapeBounds;

	protected Overlay(String id)
	{
		this.id = id;
	}
}
