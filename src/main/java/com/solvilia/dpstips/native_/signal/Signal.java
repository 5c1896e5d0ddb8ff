package com.solvilia.dpstips.native_.signal;

/**
 * Interface to a signal that clients can listen to.
 *
 * @param <T> The type of the signal message.
 */
public interface Signal<T> {

    /**
     * Message handler is called when an associated message is dispatched.
     *
     * @param <T> The type of the signal message.
     */
    interface Handler<T> {

        /**
         * Called when a signal message is dispatched.
         *
         * @param data The data passed as part of the signal message.
         */
        public void onDispatch(T data);
    }

    /**
     * Add listener that will be called when the signal is dispatched.
     *
     * @param handler The handler that will be called when the signal is dispatched.
     */
    public void add(Handler<T> handler);

    /**
     * Add listener that will be called the first time the signal is dispatched.
     *
     * @param handler The handler that will be called when the signal is dispatched.
     */
    public void addOnce(Handler<T> handler);

    /**
     * Remove a listener from the signal.
     *
     * @param handler The listener to remove.
     */
    public void remove(Handler<T> handler);

    /**
     * Removes all the listeners from the signal.
     */
    public void removeAll();
}
