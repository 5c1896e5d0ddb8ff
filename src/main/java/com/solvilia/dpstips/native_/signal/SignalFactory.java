package com.solvilia.dpstips.native_.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating Signals.
 */
@Singleton
public class SignalFactory {

    /**
     * Signal implementation that holds its listeners weakly and can dispatch messages to them.
     */
    public static class SignalImpl<T> implements Signal<T> {

        /**
         * Handlers are held only weakly, so a handler that nothing else references is dropped by
         * garbage collection and silently stops receiving signals. The value is true for one-shot
         * listeners. Adding the same handler twice keeps one entry, and the last add decides
         * whether it is one-shot.
         */
        private WeakHashMap<Handler<T>, Boolean> _listeners;

        /**
         * Initializes a new instance of this class.
         */
        private SignalImpl()
        {
            _listeners = new WeakHashMap<>();
        }

        @Override
        public void add(Handler<T> listener)
        {
            synchronized(this)
            {
                _listeners.put(listener, false);
            }
        }

        /**
        * Add listener that will be called the first time the signal is dispatched.
        *
        * @param listener The listener that will be called when the signal is dispatched.
        */
        @Override
        public void addOnce(Handler<T> listener)
        {
            synchronized(this)
            {
                _listeners.put(listener, true);
            }
        }

        /**
         * Remove a listener from the signal.
         *
         * @param listener The listener to remove.
         */
        @Override
        public void remove(Handler<T> listener)
        {
            synchronized(this)
            {
                _listeners.remove(listener);
            }
        }

        /**
         * Removes all the listeners from the signal.
         */
        @Override
        public void removeAll()
        {
            synchronized(this)
            {
                _listeners.clear();
            }
        }

        /**
         * Dispatch the signal to all registered listeners.
         *
         * @param data A data packet to pass to the listener's onDispatch call.
         */
        public void dispatch(T data)
        {
            // Handlers are copied under the lock and called outside it. A handler may then add or
            // remove listeners without a ConcurrentModificationException; such changes apply from
            // the next dispatch. The list also holds handlers strongly while they run.
            List<Handler<T>> tempListeners = new ArrayList<>();
            synchronized(this)
            {
                Iterator<Map.Entry<Handler<T>, Boolean>> itr = _listeners.entrySet().iterator();
                while (itr.hasNext())
                {
                    Map.Entry<Handler<T>, Boolean> entry = itr.next();

                    tempListeners.add(entry.getKey());

                    if(entry.getValue())
                    {
                        // One-shot listeners leave the map before they are called, so each runs at
                        // most once, even if a handler dispatches again. Call order follows map
                        // iteration, not insertion order.
                        itr.remove();
                    }
                }
            }

            for (Handler<T> listener : tempListeners)
            {
                listener.onDispatch(data);
            }
        }
    }

    /**
     * Creates a new signal.
     *
     * @param <T> The type of the signal message.
     * @return A new signal object, whose dispatch method fires the message.
     */
    public <T> SignalImpl<T> createSignal()
    {
        // Each call returns a separate signal that starts with no listeners.
        return new SignalImpl<>();
    }

    /**
     * Initializes a new instance of this class.
     */
    @Inject
    public SignalFactory()
    {

    }
}
