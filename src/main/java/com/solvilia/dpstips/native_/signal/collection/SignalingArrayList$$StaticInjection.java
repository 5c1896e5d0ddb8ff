/*
 * Fills SignalingArrayList's static signal factory in two steps. attach asks the Linker for the
 * SignalFactory binding, and inject later copies that binding's instance into the static field.
 * Both steps must finish before any list is constructed.
 */
package com.solvilia.dpstips.native_.signal.collection;

import com.solvilia.dpstips.native_.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingArrayList$$StaticInjection
        extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    @Override
    public void attach(Linker linker) {
        _signalFactory =
                (Binding<SignalFactory>) linker.requestBinding(
                        "com.solvilia.dpstips.native_.signal.SignalFactory",
                        SignalingArrayList.class
                );
    }

    @Override
    public void inject() {
        // If this never runs, the static field stays null and the SignalingArrayList constructor
        // throws NullPointerException.
        SignalingArrayList._signalFactory = _signalFactory.get();
    }
}
