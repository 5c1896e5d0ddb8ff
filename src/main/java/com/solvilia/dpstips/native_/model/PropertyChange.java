/*
 * Read-only holder for one property change: the changed object, the property name, and the old and
 * new values. OtherFolioPart.updateWith builds these and dispatches them in batches. createList
 * wraps a single change in a new ArrayList.
 */
package com.solvilia.dpstips.native_.model;

import java.util.ArrayList;
import java.util.List;

public class PropertyChange<T>
{

	private T _changedObject;
	private String _propertyName;
	private Object _oldValue;
	private Object _newValue;

	public static <T> List<PropertyChange<T>> createList(T changedObject,String propertyName, Object oldValue, Object newValue)
	{
		List<PropertyChange<T>> retVal = new ArrayList<PropertyChange<T>>();
		
		retVal.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
		
		return retVal;

	}
	
	public PropertyChange(T changedObject,String propertyName, Object oldValue, Object newValue)
	{
		_changedObject = changedObject;
		_propertyName = propertyName;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	public T getChangedObject()
	{
		return _changedObject;
	}

	public String getPropertyName()
	{
		return _propertyName;
	}

	public Object getOldValue()
	{
		return _oldValue;
	}

	public Object getNewValue()
	{
		return _newValue;
	}
}
