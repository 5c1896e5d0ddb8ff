/*
 * Groups actions to run in sequence or in parallel. Because a group is a BaseOverlayAction itself,
 * it can nest inside another group.
 */
package com.solvilia.dpstips.native_.foliomodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer
{
	public enum Type 
	{
		SEQUENCE ("sequence"),
        PARALLEL ("parallel");
		
		private String _name;
		
		Type(String name)
		{
			this._name = name;
		}
		
		@Override
		public String toString() 
		{
			return this._name;
		}
		
		public static Type fromString(String str)
		{
			if (str != null)
			{
				for (Type type : Type.values()) 
				{
					// Exact, case-sensitive match, unlike the event binding types; null or unknown
					// text throws IllegalArgumentException.
					if (str.equals(type.toString())) 
					{
						return type;
					}
				}
			}
			throw new IllegalArgumentException("Unknown group type");
		}
        
	}
	
	public Type type;
	/**
	 * Starts null, so the creator must assign the list.
	 */
	public List<BaseOverlayAction> actions;
	
	public OverlayActionGroup(Type type)
	{
		this.type = type;
	}
}
