/*
 * An ArrayList that tells listeners about changes. Each overridden mutator first lets ArrayList do
 * the work, then dispatches a list of the affected elements on the add or remove signal. Dispatch
 * happens only when the structure actually changed. All instances share one statically injected
 * SignalFactory, which the constructor needs to build the three signals.
 */
package com.solvilia.dpstips.native_.signal.collection;

import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * SignalingArrayList.java - DpsTips
 * <p/>
 * An empty constructor is provided for instantiation by Dagger. Overridden
 * methods call super and then dispatch the correct signal. Consumes
 * {@link com.solvilia.dpstips.native_.signal.SignalFactory }
 */
public class SignalingArrayList<E> extends ArrayList<E> implements
    SignalingList<E> {
    /**
     * Payloads on these signals are new lists holding only the affected elements, never this list
     * itself, so listeners cannot change the collection through the payload.
     */
    protected final SignalFactory.SignalImpl<List<E>> _addSignal;
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;
    /**
     * This factory is shared by every instance and is set by static injection, not per object. It
     * must be non-null before the first constructor call.
     */
    @Inject
    static SignalFactory _signalFactory;
    private static final long serialVersionUID = 4281171889657403472L;

    /**
     * Creates three independent signals from the shared factory, so each list has its own
     * listeners.
     */
    public SignalingArrayList() {
        super();
        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
        _reorderSignal = _signalFactory.createSignal();

    }

    @Override
    public boolean add(E e) {
        // ArrayList.add always returns true, so in practice every call dispatches a one-element
        // list such as [e].
        if (super.add(e)) {
            List<E> list = new ArrayList<E>();
            list.add(e);
            _addSignal.dispatch(list);
            return true;
        }
        else
            return false;

    }

    @Override
    public void add(int index, E e) {
        // An out-of-range index throws inside super.add, before any signal is sent.
        super.add(index, e);
        List<E> list = new ArrayList<E>();
        list.add(e);
        _addSignal.dispatch(list);

    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // ArrayList.addAll returns false for an empty collection, so adding [] sends nothing.
        // Adding [a, b] to [x] dispatches a copy [a, b] and leaves [x, a, b].
        if (super.addAll(c)) {
            _addSignal.dispatch(new ArrayList<E>(c));
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        // This follows the same rule as the unindexed addAll, and a bad index throws before
        // dispatch.
        if (super.addAll(index, c)) {
            _addSignal.dispatch(new ArrayList<E>(c));
            return true;
        }
        else
            return false;
    }

    @Override
    public void clear() {
        // The snapshot is taken before super.clear, since the elements are gone afterwards.
        // Clearing an empty list sends no signal.
        if (!isEmpty()) {
            List<E> list = new ArrayList<E>(this);
            super.clear();
            _removeSignal.dispatch(list);
        }

    }

    @Override
    public E remove(int index) {
        // An out-of-range index throws in super.remove before any dispatch. A removed element that
        // is null produces no signal.
        List<E> list = new ArrayList<E>();
        E element = super.remove(index);
        if (element != null) {
            list.add(element);
            _removeSignal.dispatch(list);
        }
        return element;
    }

    @Override
    public boolean remove(Object o) {
        // Only the first equal element is removed. The payload holds the argument o cast to E, not
        // the stored instance.
        if (super.remove(o)) {
            List<E> list = new ArrayList<E>();
            list.add((E) o);
            _removeSignal.dispatch(list);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        // Matches are collected before super.removeAll erases them, and duplicates are kept. For
        // example, [a, b, a] with c = {a} dispatches [a, a].
        List<E> removed = new ArrayList<E>();
        for (E e : this)
            if (c.contains(e))
                removed.add(e);
        if (super.removeAll(c)) {
            _removeSignal.dispatch(removed);
            return true;
        }
        else
            return false;

    }

    /**
     * Returning the Signal type lets callers subscribe without reaching the dispatch method of the
     * implementation type.
     */
    public Signal<List<E>> getAddSignal() {
        return _addSignal;
    }

    public Signal<List<E>> getRemoveSignal() {
        return _removeSignal;
    }

    /**
     * Subscribers to reordering get it here.
     */
    public Signal<List<E>> getReorderSignal() {
        return _reorderSignal;
    }

}
