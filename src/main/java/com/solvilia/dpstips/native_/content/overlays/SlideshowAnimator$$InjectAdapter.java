package com.solvilia.dpstips.native_.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject members of com.solvilia.dpstips.native_.content.overlays.SlideshowAnimator directly.
 */
public final class SlideshowAnimator$$InjectAdapter
    extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator> {
  private Binding<AnimatorSetFactory> _animatorSetFactory;

  public SlideshowAnimator$$InjectAdapter() {
    // A null provide key with a "members/" key makes this binding inject fields only and never
    // construct instances. false means not a singleton.
    super(null, "members/com.solvilia.dpstips.native_.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding("com.solvilia.dpstips.native_.content.overlays.AnimatorSetFactory", SlideshowAnimator.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencyBindings) {
    dependencyBindings.add(_animatorSetFactory);
  }

  /**
   * Injects the {@code @Inject} annotated fields in the given instance.
   */
  @Override public void injectMembers(SlideshowAnimator object) {
    // SlideshowAnimator's constructor requests this injection through the application graph before
    // it reads this field.
    object._animatorSetFactory = _animatorSetFactory.get();
  }
}
