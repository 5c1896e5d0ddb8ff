/*
 * Dagger adapter that fills the three injected fields of ImagePanOverlayView. The linker first
 * calls attach to resolve a binding for each field's type, getDependencies then reports those
 * bindings as members-injection dependencies, and injectMembers copies each binding's current
 * value into the target; injectMembers relies on attach having run, since the binding fields start
 * null.
 */
package com.solvilia.dpstips.native_.content.overlays;

import com.solvilia.dpstips.native_.content.RendererFactory;
import com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils;
import com.solvilia.dpstips.native_.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ImagePanOverlayView>} implementation which injects the
 * {@code @Inject} annotated fields of {@link ImagePanOverlayView}.
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView>
    implements MembersInjector<ImagePanOverlayView> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<ViewFactory> _viewFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // Registers only a members key for ImagePanOverlayView, with no provide key and no singleton
    // scoping, so this adapter fills fields of instances built elsewhere rather than constructing
    // them.
    super(null, "members/com.solvilia.dpstips.native_.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
  }

  /** Used internally to link bindings/provides. */
  @SuppressWarnings("unchecked") @Override public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.solvilia.dpstips.native_.utils.factories.ViewFactory", ImagePanOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.solvilia.dpstips.native_.content.RendererFactory", ImagePanOverlayView.class);
  }

  /** Used internally gather dependencies for dependency-injection. */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set rather than getBindings, because they are needed only for
    // field injection.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_rendererFactory);
  }

  /** Injects any {@code @Inject} annotated fields in the given instance. */
  @Override public void injectMembers(ImagePanOverlayView object) {
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._rendererFactory = _rendererFactory.get();
  }
}
