/*
 * Binding naming a target, an attribute and value to match, an attribute to set, and the values to
 * set on a match or no match.
 */
package com.solvilia.dpstips.native_.foliomodel;

public class MatchOverlayBinding implements IOverlayBinding
{
	public String target;
	public String valueToMatch;
	public String attributeToSet;
	public String attributeToMatch;
	public String valueToSetIfMatch;
	public String valueToSetIfNoMatch;
}
