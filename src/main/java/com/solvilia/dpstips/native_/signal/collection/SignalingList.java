/*
 * A read-only view of a signalling list: it allows iteration, indexed reads and sizing, plus the
 * add, remove and reorder signals to subscribe to.
 */
package com.solvilia.dpstips.native_.signal.collection;

import com.solvilia.dpstips.native_.signal.Signal;

import java.util.List;

public interface SignalingList<E> extends Iterable<E> {
    public <T> T[] toArray(T[] array);

    public int size();

    public E get(int index);

    public Signal<List<E>> getAddSignal();

    public Signal<List<E>> getRemoveSignal();

    public Signal<List<E>> getReorderSignal();

}
