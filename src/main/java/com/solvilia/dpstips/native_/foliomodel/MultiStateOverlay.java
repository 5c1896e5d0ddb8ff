/*
 * Multi-state overlay data: an ordered set of named states, each holding its own child overlays
 * per orientation. It also holds swipe behaviour, a default state, circular viewing,
 * hidden-until-triggered and a 500 transition duration by default.
 */
package com.solvilia.dpstips.native_.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay
{
	public enum SwipeBehavior 
	{
		NONE, VERTICAL, VERTICAL_REVERSE, HORIZONTAL, HORIZONTAL_REVERSE,
	}

	/**
	 * A state links back to its owning overlay. Its id, parent and child lists are fixed at
	 * construction, though the lists themselves stay mutable.
	 */
	public static class State
	{
		public final String id;
		public final MultiStateOverlay parent;
		public final List<Overlay> portraitChildren;
		public final List<Overlay> landscapeChildren;

		public State(String id, MultiStateOverlay parent)
		{
			this.id = id;
			this.parent = parent;
			this.portraitChildren = new ArrayList<Overlay>();
			this.landscapeChildren = new ArrayList<Overlay>();
		}

		@Override
		public String toString()
		{
			return this.id;
		}
	}

	public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
	/**
	 * The linked map keeps states in insertion order, and putting a repeated key replaces the
	 * earlier state while keeping its position.
	 */
	public final Map<String, MultiStateOverlay.State> states = new LinkedHashMap<String, MultiStateOverlay.State>();
	public boolean hiddenUntilTriggered  = false;
	public boolean circularViewEnabled = false;
	public int stateTransitionDuration = 500;
	/**
	 * Starts null until assigned.
	 */
	public State defaultState;

	public MultiStateOverlay(String id)
	{
		super(id);
	}
}
