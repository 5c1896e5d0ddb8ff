/*
 * Button overlay data: one asset for each of four visual states in each orientation, a state
 * transition duration of 500 by default, and inherited bindings.
 */
package com.solvilia.dpstips.native_.foliomodel;

public class ButtonOverlay extends BindableOverlay
{
	public Asset landscapeNormalAsset;
	public Asset landscapeDownAsset;
	public Asset landscapeSelectedAsset;
	public Asset landscapeDisabledAsset;
	public Asset portraitNormalAsset;
	public Asset portraitDownAsset;
	public Asset portraitSelectedAsset;
	public Asset portraitDisabledAsset;
	public int stateTransitionDuration = 500;
	
	public ButtonOverlay(String id)
    {
        super(id);
    }
}
