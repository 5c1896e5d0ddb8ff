/*
 * Creates OverlayBindingActionService instances for the Dagger object graph. attach must run first
 * so that both bindings are resolved. get then builds the service with the executor and assigns
 * the lifecycle-service field through injectMembers.
 */
package com.solvilia.dpstips.native_.content.overlays.binding;

import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the types
 * <code>(com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService, com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService)</code> to the class
 * <code>com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService</code>.
 */
public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService>, Provider<OverlayBindingActionService> {

  private Binding<BackgroundExecutor> executorBinding;
  private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;

  public OverlayBindingActionService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the service's @Singleton, so
    // the graph keeps one instance.
    super("com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService", "members/com.solvilia.dpstips.native_.content.overlays.binding.OverlayBindingActionService", true, OverlayBindingActionService.class);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Keys are fully qualified class names, and the second argument records which class requires
    // the binding.
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", OverlayBindingActionService.class);
    activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("com.solvilia.dpstips.native_.utils.ActivityLifecycleService", OverlayBindingActionService.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override public void getDependencies(Set<Binding<?>> parameterDependencies, Set<Binding<?>> fieldDependencies) {
    // The executor feeds the constructor, but the lifecycle service is only a field, so each goes
    // into its own set.
    parameterDependencies.add(executorBinding);
    fieldDependencies.add(activityLifecycleServiceBinding);
  }

  @Override public OverlayBindingActionService get() {
    // Construction runs before the field is assigned here, so the service constructor fills
    // _activityLifecycleService itself through the application graph before it adds signal
    // handlers.
    OverlayBindingActionService result = new OverlayBindingActionService(executorBinding.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(OverlayBindingActionService object) {
    object._activityLifecycleService = activityLifecycleServiceBinding.get();
  }

}
