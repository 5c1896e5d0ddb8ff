/*
 * Dagger members injector for JavascriptEventToViewerGesture, which has no injectable constructor
 * and so gets no provide key. attach resolves the FolioViewGestureDetector binding,
 * getDependencies lists it, and injectMembers copies its value into the detector field. The
 * target's own constructor triggers this through the application graph.
 */
package com.solvilia.dpstips.native_.webview;

import com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<FolioViewGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // A null provide key means this binding only fills the fields of an existing instance and
    // cannot create one.
    super(null, "members/com.solvilia.dpstips.native_.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  public void attach(Linker linker) {
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    object._centralGestureDetector = _centralGestureDetector.get();
  }
}
