package com.solvilia.dpstips.native_.foliomodel;

// OnEventOverlayBinding, OverlayActionGroup
public interface IOverlayActionContainer
{

}
