package com.solvilia.dpstips.native_.signal;

/**
 * A signal with a data packet message.
 *
 * @param <T> The type of the data packet that is passed to listeners when the signal is dispatched.
 *
 */
public class SignalMessage<T> {

    /**
     * Neither field is reassigned after construction. Data may be null and is handed to listeners
     * exactly as given.
     */
    private T _data;
    private Object _sender;

    /**
     * Initializes a new instance of this class.
     *
     * @param data The data packet that is passed to listeners when the signal is dispatched.
     * @param sender The object that is the source of the signal.
     */
    public SignalMessage(T data, Object sender)
    {
        _data = data;
        _sender = sender;
    }


    /**
     * Gets the data packet that will be passed to listeners when the signal is dispatched.
     *
     * @return The data packet that will be passed to listeners when the signal is dispatched.
     */
    public T getData() {
        return _data;
    }


    /**
     * Gets the object which is the source of the signal.
     *
     * @return The object which is the source of the signal.
     */
    public Object getSender()
    {
        // The sender is only stored and returned; this class never reads it.
        return _sender;
    }
}
