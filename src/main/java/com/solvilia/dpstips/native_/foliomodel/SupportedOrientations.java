/*
 * Orientation support values whose text forms (never, always, landscape, portrait) differ from the
 * constant names. fromString parses them, and lowestCommonSupportedOrientation intersects two
 * values.
 */
package com.solvilia.dpstips.native_.foliomodel;

public enum SupportedOrientations
{
	NONE("never"),
	BOTH("always"),
	LANDSCAPE_ONLY("landscape"),
	PORTRAIT_ONLY("portrait");
	
	private String _name;
	
	SupportedOrientations(String name)
	{
		this._name = name;
	}
	
	@Override
	public String toString() 
	{
		return this._name;
	}
	
	public static SupportedOrientations fromString(String str)
	{
		if (str != null)
		{
			for (SupportedOrientations orientation : SupportedOrientations.values()) 
			{
				// Case-insensitive match on the text form, so "Always" gives BOTH while "both"
				// throws IllegalArgumentException.
				if (str.equalsIgnoreCase(orientation.toString())) 
				{
					return orientation;
				}
			}
		}
		throw new IllegalArgumentException("Unknown orientation");
	}
	
	/**
	 * Returns the orientations both inputs allow. Null counts as NONE, and BOTH yields the other
	 * value. Two different single orientations, for example LANDSCAPE_ONLY and PORTRAIT_ONLY, give
	 * NONE.
	 */
	public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations orientation1, SupportedOrientations orientation2)
	{
		SupportedOrientations result;
		
		if (orientation1 == null || orientation1 == SupportedOrientations.NONE ||
			orientation2 == null || orientation2 == SupportedOrientations.NONE)
		{
			result = SupportedOrientations.NONE;
		}
		else if (orientation1 == SupportedOrientations.BOTH)
		{
			result = orientation2;
		}
		else
		{
			// At this point orientation1 is a single orientation, so it is kept only if
			// orientation2 is BOTH or the same value.
			if (orientation2 == SupportedOrientations.BOTH || orientation1 == orientation2)
			{
				result = orientation1;
			}
			else
			{
				result = SupportedOrientations.NONE;
			}
		}
		
		return result;
	}
	
}
