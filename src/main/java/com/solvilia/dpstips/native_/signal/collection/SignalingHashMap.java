/*
 * A HashMap that reports value changes to listeners. The overridden mutators do the HashMap work
 * first, then dispatch lists of the affected values, never keys, on an add or a remove signal.
 * Bulk operations send one batched signal. All instances share one statically injected
 * SignalFactory, and the constructor needs it.
 */
package com.solvilia.dpstips.native_.signal.collection;

import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * SignalingHashMap.java - DpsTips
 * <p/>
 * An empty constructor is provided for instantiation by Dagger. Overridden
 * methods call super and then dispatch the correct signal.
 * Consumes {@link com.solvilia.dpstips.native_.signal.SignalFactory }
 */
public class SignalingHashMap<K, V> extends HashMap<K, V> implements
        SignalingMap<K, V> {
    protected final SignalFactory.SignalImpl<List<V>> _addSignal;
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal;
    /**
     * This field is shared by all instances and must be injected before the first construction.
     */
    @Inject
    static SignalFactory _signalFactory;
    private static final long serialVersionUID = 6199928296346095212L;

    public SignalingHashMap() {
        super();
        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
    }

    @Override
    public void clear() {
        // The values are copied before super.clear, and the signal is sent only if the map had
        // entries.
        List<V> list = new ArrayList<V>(this.values());
        super.clear();
        if (!list.isEmpty()) {
            _removeSignal.dispatch(list);
        }
    }

    @Override
    public V put(K key, V value) {
        // A dispatch happens even when the key already existed. The replaced value gets no remove
        // signal. For example, put(k, 1) then put(k, 2) dispatches [1] and then [2], and the
        // second call returns 1.
        V returnValue = super.put(key, value);
        List<V> list = new ArrayList<V>();
        list.add(value);
        _addSignal.dispatch(list);

        return returnValue;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // super.put is used so each entry does not fire its own signal. One dispatch then carries
        // all incoming values, and an empty argument sends nothing.
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            super.put(entry.getKey(), entry.getValue());
        }
        if (!map.isEmpty()) {
            _addSignal.dispatch(new ArrayList<V>(map.values()));

        }

    }

    @Override
    public V remove(Object key) {
        // A null result means the key was absent or mapped to null, and in both cases no signal is
        // sent.
        V value = super.remove(key);
        if (value != null) {
            List<V> items = new ArrayList<>();
            items.add(value);
            _removeSignal.dispatch(items);
        }
        return value;

    }

    /**
     * Absent keys are skipped, and all found values go out in one dispatch. For example, {a=1,
     * b=2} with keys [a, c] dispatches [1] and leaves {b=2}.
     */
    public void removeAll(List<? extends K> keys) {
        List<V> items = new ArrayList<V>();
        for (K key : keys) {
            V value = super.remove(key);
            if (value != null) {
                items.add(value);
            }
        }
        if (!items.isEmpty()) {
            _removeSignal.dispatch(items);
        }

    }

    public Signal<List<V>> getAddSignal() {
        return _addSignal;
    }

    public Signal<List<V>> getRemoveSignal() {
        return _removeSignal;
    }

    /**
     * This returns a plain HashMap copy with no signals, so changes to the copy reach no
     * listeners.
     */
    @Override
    public Map<K, V> clone() {
        return new HashMap<K, V>(this);
    }
}
