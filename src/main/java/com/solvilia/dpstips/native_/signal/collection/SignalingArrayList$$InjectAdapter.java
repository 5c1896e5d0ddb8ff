/*
 * Supplies SignalingArrayList instances to the injection graph under its generic-type key. The
 * binding is registered with the singleton flag false and declares no dependencies, so each get
 * call builds a new empty list.
 */
package com.solvilia.dpstips.native_.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingArrayList$$InjectAdapter
        extends Binding<SignalingArrayList>
        implements Provider<SignalingArrayList> {
    public SignalingArrayList$$InjectAdapter() {
        super("com.solvilia.dpstips.native_.signal.collection.SignalingArrayList<E>", "members/com.solvilia.dpstips.native_.signal.collection.SignalingArrayList", false,
                SignalingArrayList.class);
    }


    @Override
    public SignalingArrayList get() {
        return new SignalingArrayList();
    }

}
