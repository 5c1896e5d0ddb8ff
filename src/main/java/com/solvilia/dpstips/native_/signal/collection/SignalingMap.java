/*
 * A read-only view of a signalling map: it allows key, value and size queries plus the add and
 * remove signals. clone exposes a plain Map copy, so changes to the copy are not signalled.
 */
package com.solvilia.dpstips.native_.signal.collection;

import com.solvilia.dpstips.native_.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SignalingMap<K, V> {
    public Set<K> keySet();

    public Map<K, V> clone();

    public boolean containsKey(Object key);

    public boolean containsValue(Object object);

    public Collection<V> values();

    public int size();

    public boolean isEmpty();

    public V get(Object key);

    public Signal<List<V>> getAddSignal();

    public Signal<List<V>> getRemoveSignal();
}
