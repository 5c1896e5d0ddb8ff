/*
 * Lets Dagger fill the six injected fields of VideoOverlayView on an instance that already exists.
 * attach looks up one binding per dependency by its class-name key, getDependencies reports those
 * bindings so the linker links them first, and injectMembers copies each binding's current value
 * into the view's package-visible fields. attach must run before the other two methods, because
 * the binding fields stay null until then.
 */
package com.solvilia.dpstips.native_.content.overlays;

import com.solvilia.dpstips.native_.content.MediaPlaybackManager;
import com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the {@code @Inject} fields declared by {@link VideoOverlayView}.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView>
    implements MembersInjector<VideoOverlayView> {
  /**
   * One binding per injected field of VideoOverlayView. Each is set by attach and read by
   * injectMembers.
   */
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;

  public VideoOverlayView$$InjectAdapter() {
    // The null provide key together with the "members/" key makes this a members-only binding: it
    // injects into existing views and never constructs one. The false flag marks it as not a
    // singleton.
    super(null, "members/com.solvilia.dpstips.native_.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @Override public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and VideoOverlayView.class is
    // passed as the party that needs it. The unchecked casts rely on the linker returning a
    // binding of the requested type for each key.
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.solvilia.dpstips.native_.folioview.model.FolioViewModel", VideoOverlayView.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.solvilia.dpstips.native_.content.MediaPlaybackManager", VideoOverlayView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils", VideoOverlayView.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils", VideoOverlayView.class);
  }

  /**
   * Appends the binding's dependencies to the given set. These dependencies
   * must be attached and linked before the binding's own dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into injectMembersBindings and none into getBindings, since this adapter only
    // injects fields and never provides an instance.
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_instantViewingUtils);
  }

  /**
   * Injects dependencies into the fields of {@code view}.
   */
  @Override public void injectMembers(VideoOverlayView view) {
    // The bindings are read in the same order they were attached, so each field receives whatever
    // its binding yields at the moment of injection.
    view._gestureDetector = _gestureDetector.get();
    view._folioViewModel = _folioViewModel.get();
    view._executor = _executor.get();
    view._mediaManager = _mediaManager.get();
    view._threadUtils = _threadUtils.get();
    view._instantViewingUtils = _instantViewingUtils.get();
  }

}
