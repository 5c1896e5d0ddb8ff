/*
 * Describes a container event: a swipe direction paired with a handler that either scrolls or
 * changes state, with an option to reverse direction. Both nested enums use camel-case text forms.
 */
package com.solvilia.dpstips.native_.foliomodel;

public class OverlayEvent
{
	public enum Type 
    {
        VERTICAL_SWIPE ("verticalSwipe"),
        HORIZONTAL_SWIPE ("horizontalSwipe");
		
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
					// Case-sensitive, so "verticalswipe" does not match "verticalSwipe"; null or
					// unknown text throws IllegalArgumentException.
					if (str.equals(type.toString())) 
					{
						return type;
					}
				}
			}
			throw new IllegalArgumentException("Unknown container event type");
		}
	}
    
    public enum Handler 
    {
    	SCROLL ("scroll"),
        CHANGE_STATE ("changeState");
		
		private String _name;
		
		Handler(String name)
		{
			this._name = name;
		}
		
		@Override
		public String toString() 
		{
			return this._name;
		}
		
		public static Handler fromString(String str)
		{
			if (str != null)
			{
				for (Handler type : Handler.values()) 
				{
					// Same exact matching as Type.fromString, with its own error message.
					if (str.equals(type.toString())) 
					{
						return type;
					}
				}
			}
			throw new IllegalArgumentException("Unknown container event handler");
		}
		
    }

    /**
     * The type and handler fields start null until assigned.
     */
    public Type type;
    public Handler handler;
    public boolean reverseDirection = false;

}
