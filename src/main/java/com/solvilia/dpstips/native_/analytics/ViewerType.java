/*
 * Tells development viewers from distribution viewers; toString gives the capitalised label, such
 * as "Development".
 */
package com.solvilia.dpstips.native_.analytics;

public enum ViewerType
{
	DEVELOPMENT("Development"),
	DISTRIBUTION("Distribution");

	String _type;

	ViewerType(String type)
	{
		_type = type;
	}

	@Override
	public String toString()
	{
		return _type;
	}
}
