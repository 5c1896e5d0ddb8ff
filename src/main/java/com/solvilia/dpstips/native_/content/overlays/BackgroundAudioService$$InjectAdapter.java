/*
 * Dagger binding for BackgroundAudioService that builds the service with its no-argument
 * constructor and then fills its two @Inject fields from bindings looked up by key.
 */
package com.solvilia.dpstips.native_.content.overlays;

import com.solvilia.dpstips.native_.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    super("com.solvilia.dpstips.native_.content.overlays.BackgroundAudioService", "members/com.solvilia.dpstips.native_.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // attach() must run before get() or injectMembers(), because both dereference the bindings
    // stored here.
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.solvilia.dpstips.native_.content.MediaPlaybackManager", BackgroundAudioService.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.solvilia.dpstips.native_.content.overlays.OverlayFactory", BackgroundAudioService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed only as members-injection dependencies, since the service's
    // constructor takes no arguments.
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  @Override
  public BackgroundAudioService get() {
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BackgroundAudioService object) {
    // Writes the package-private fields directly, so this class must stay in the service's
    // package.
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }
}
