/*
 * Layout direction values with lowercase text forms.
 */
package com.solvilia.dpstips.native_.foliomodel;

public enum LayoutType 
{
	
	VERTICAL("vertical"),
	HORIZONTAL("horizontal");
	
	private String _name;
	
	LayoutType(String name)
	{
		this._name = name;
	}
	
	@Override
	public String toString() 
	{
		return this._name;
	}
	
	public static LayoutType fromString(String str)
	{
		if (str != null)
		{
			for (LayoutType type : LayoutType.values()) 
			{
				// The match ignores case, so "Vertical" gives VERTICAL; null or unknown text
				// throws IllegalArgumentException.
				if (str.equalsIgnoreCase(type.toString())) 
				{
					return type;
				}
			}
		}
		throw new IllegalArgumentException("Unknown layout");
	}
}
