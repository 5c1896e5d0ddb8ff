/*
 * Scaling modes with lowercase text forms.
 */
package com.solvilia.dpstips.native_.foliomodel;

public enum ScalingBehavior 
{
	ISOMORPHIC ("isomorphic"),
	ANISOMORPHIC ("anisomorphic"),
	NONE ("none");
	
	private String _name;
	
	ScalingBehavior(String name)
	{
		this._name = name;
	}
	
	@Override
	public String toString() 
	{
		return this._name;
	}
	
	public static ScalingBehavior fromString(CharSequence str)
	{
		if (str != null)
		{
			for (ScalingBehavior value : ScalingBehavior.values()) 
			{
				// contentEquals compares against any CharSequence exactly and case-sensitively;
				// null or unknown text throws IllegalArgumentException.
				if (value.toString().contentEquals(str)) 
				{
					return value;
				}
			}
		}
		throw new IllegalArgumentException("Unknown scaling behavior");
	}

}
