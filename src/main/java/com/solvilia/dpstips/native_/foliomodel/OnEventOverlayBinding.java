/*
 * Binding that ties an event type (click, double click or entering view) and a target to one
 * action or action group. It is both a binding and an action container.
 */
package com.solvilia.dpstips.native_.foliomodel;

public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding
{
	public enum Type
	{
		CLICK ("click"),
		DOUBLECLICK ("doubleclick"),
		ENTERVIEW ("enterview");
		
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
					// The match ignores case, so "Click" gives CLICK; null or unknown text throws
					// IllegalArgumentException.
					if (str.equalsIgnoreCase(type.toString())) 
					{
						return type;
					}
				}
			}
			throw new IllegalArgumentException("Unknown event type value");
		}
	}
	
    public String target;
    public OnEventOverlayBinding.Type type;
    public BaseOverlayAction action;

    public OnEventOverlayBinding(OnEventOverlayBinding.Type type)
    {
    	this.type = type;
    }

}
