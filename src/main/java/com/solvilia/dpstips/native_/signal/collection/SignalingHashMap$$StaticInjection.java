/*
 * Fills SignalingHashMap's static signal factory. attach requests the SignalFactory binding from
 * the Linker, and inject later copies its instance into the static field. Both must run before any
 * map is constructed.
 */
package com.solvilia.dpstips.native_.signal.collection;

import com.solvilia.dpstips.native_.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingHashMap$$StaticInjection
        extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    @Override
    public void attach(Linker linker) {
        _signalFactory =
                (Binding<SignalFactory>) linker.requestBinding(
                        "com.solvilia.dpstips.native_.signal.SignalFactory",
                        SignalingHashMap.class
                );
    }

    @Override
    public void inject() {
        // Until this runs, the static field is null and the SignalingHashMap constructor throws
        // NullPointerException.
        SignalingHashMap._signalFactory = _signalFactory.get();
    }
}
