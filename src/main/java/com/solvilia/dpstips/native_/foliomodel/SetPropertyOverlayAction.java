/*
 * Action naming a property and the text value to give it.
 */
package com.solvilia.dpstips.native_.foliomodel;

public final class SetPropertyOverlayAction extends OverlayAction
{
	public String propertyName;
	public String propertyValue;
}
