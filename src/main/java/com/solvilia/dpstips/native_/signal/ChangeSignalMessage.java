package com.solvilia.dpstips.native_.signal;

/**
 * Signal sent when a property has been changed.
 *
 * @param <T> The type of the new and old values of the property.
 */
public class ChangeSignalMessage<T> extends SignalMessage<T> {

    private T _oldValue;

    /**
     * Initializes new instance of this class.
     *
     * @param oldValue The old value of the property.
     * @param newValue The new value of the property.
     * @param sender The object that is the source of the signal.
     */
    public ChangeSignalMessage(T oldValue, T newValue, Object sender)
    {
        // The new value is stored as the message data, so getData and getNewValue return the same
        // object.
        super(newValue, sender);
        _oldValue = oldValue;
    }


    /**
     * Gets the new value of the property.
     *
     * @return The new value of the property.
     */
    public T getNewValue() {
        return getData();
    }


    /**
     * Gets the old value of the property.
     *
     * @return The old value of the property.
     */
    public T getOldValue()
    {
        return _oldValue;
    }
}
