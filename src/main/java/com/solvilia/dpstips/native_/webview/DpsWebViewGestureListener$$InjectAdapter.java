/*
 * Dagger binding that only fills the injected fields of a DpsWebViewGestureListener after its own
 * constructor has run. attach looks up the TrackerService binding and the members binding of the
 * superclass. getDependencies reports both of them. injectMembers sets the tracker field and then
 * lets the superclass binding inject any inherited fields.
 */
package com.solvilia.dpstips.native_.webview;

import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@code DpsWebViewGestureListener}.
 */
public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {

  private Binding<TrackerService> _trackerService;
  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public DpsWebViewGestureListener$$InjectAdapter() {
    // A null provide key means this binding can only inject members, since the listener's
    // constructor needs a web view argument.
    super(null, "members/com.solvilia.dpstips.native_.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.solvilia.dpstips.native_.analytics.TrackerService", DpsWebViewGestureListener.class);
    // With mustHaveInjections set to false, a superclass that has no @Inject fields is still
    // accepted.
    supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding("members/com.solvilia.dpstips.native_.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
  }

  /**
   * Used internally to gather all dependencies of the given binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsWebViewGestureListener object) {
    object._trackerService = _trackerService.get();
    // Both bindings must be attached before this runs, or get and injectMembers would be called on
    // null.
    supertype.injectMembers(object);
  }

}
