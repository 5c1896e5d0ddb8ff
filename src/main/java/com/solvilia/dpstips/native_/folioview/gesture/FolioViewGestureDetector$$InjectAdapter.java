package com.solvilia.dpstips.native_.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioViewGestureDetector>} implementation which injects the
 * dependencies of FolioViewGestureDetector.
 */
public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector>
      implements Provider<FolioViewGestureDetector> {
  private Binding<Context> context;
  private Binding<FolioViewGestureListener> listener;

  public FolioViewGestureDetector$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on the class.
    super("com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector", "members/com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector", true, FolioViewGestureDetector.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Both fields stay null until attach runs, so get() only works after linking.
    context = (Binding<Context>)linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
    listener = (Binding<FolioViewGestureListener>)linker.requestBinding("com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
  }

  /**
   * Used internally retrieve a list of transitive dependencies
   * from a graph of Linked bindings.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings feed the constructor; nothing goes into injectMembersBindings because the
    // class has no injected fields.
    getBindings.add(context);
    getBindings.add(listener);
  }


  @Override
  public FolioViewGestureDetector get() {
	  // Builds a new detector on each call; reuse of the single instance is left to the graph's
	  // singleton handling.
	  return new FolioViewGestureDetector(context.get(), listener.get());
  }

}
