/*
 * Dagger binding for MemoryManager that passes a SignalFactory to its constructor and then sets
 * the DeviceUtils and ThreadUtils fields. attach must run before get, so the three dependency
 * bindings are resolved first.
 */
package com.solvilia.dpstips.native_.content;

import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code MemoryManager}
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<DeviceUtils> _deviceUtilsBinding;
  private Binding<ThreadUtils> _threadUtilsBinding;
  private Binding<SignalFactory> _signalFactoryBinding;

  public MemoryManager$$InjectAdapter() {
    // Registers the provide and members keys for the class, and the true flag marks it as a
    // singleton, matching the class annotation.
    super("com.solvilia.dpstips.native_.content.MemoryManager", "members/com.solvilia.dpstips.native_.content.MemoryManager", true, MemoryManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.solvilia.dpstips.native_.signal.SignalFactory", MemoryManager.class);
    _deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.DeviceUtils", MemoryManager.class);
    _threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // SignalFactory is listed as a get dependency because get needs it for the constructor. The
    // two field types are listed as member dependencies.
    getBindings.add(_signalFactoryBinding);
    injectMembersBindings.add(_deviceUtilsBinding);
    injectMembersBindings.add(_threadUtilsBinding);
  }

  @Override
  public MemoryManager get() {
    // The constructor runs first with the factory instance, and then injectMembers overwrites the
    // DeviceUtils and ThreadUtils fields.
    MemoryManager result = new MemoryManager(_signalFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MemoryManager object) {
    object._deviceUtils = _deviceUtilsBinding.get();
    object._threadUtils = _threadUtilsBinding.get();
  }

}
