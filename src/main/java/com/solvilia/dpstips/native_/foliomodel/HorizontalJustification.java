/*
 * Horizontal alignment values, each with a lowercase text form that toString returns and
 * fromString parses back.
 */
package com.solvilia.dpstips.native_.foliomodel;

public enum HorizontalJustification
{
	LEFT("left"),
	RIGHT("right"),
	CENTER("center");
	
	private String _name;
	
	HorizontalJustification(String name)
	{
		this._name = name;
	}
	
	@Override
	public String toString() 
	{
		return this._name;
	}
	
	public static HorizontalJustification fromString(CharSequence str)
	{
		if (str != null)
		{
			for (HorizontalJustification value : HorizontalJustification.values()) 
			{
				// The match is exact and case-sensitive, so null or unmatched text such as "Left"
				// throws IllegalArgumentException.
				if (value.toString().contentEquals(str)) 
				{
				    return value;
				}
			}
		}
		throw new IllegalArgumentException("Unknown justification value");
	}
}
