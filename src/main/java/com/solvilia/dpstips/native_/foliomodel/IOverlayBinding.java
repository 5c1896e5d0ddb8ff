package com.solvilia.dpstips.native_.foliomodel;

// MatchOverlayBinding, OnEventOverlayBinding
public interface IOverlayBinding
{

}
