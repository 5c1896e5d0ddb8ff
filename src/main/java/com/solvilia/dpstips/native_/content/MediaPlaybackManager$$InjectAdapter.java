/*
 * Dagger binding that builds MediaPlaybackManager with its no-argument constructor and then sets
 * its two injected fields. The linker must call attach first, so the dependency bindings exist
 * before get or injectMembers reads them.
 */
package com.solvilia.dpstips.native_.content;

import com.solvilia.dpstips.native_.utils.ActivityLifecycleService;
import com.solvilia.dpstips.native_.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code MediaPlaybackManager}
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // Registers the provide key and members key for the class, and the true flag marks the binding
    // as a singleton.
    super("com.solvilia.dpstips.native_.content.MediaPlaybackManager", "members/com.solvilia.dpstips.native_.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.solvilia.dpstips.native_.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.MediaUtils", MediaPlaybackManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies go only to the members set because the constructor takes no arguments. The
    // get-bindings set is left untouched.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MediaPlaybackManager object) {
    // Each call asks the dependency binding for its instance, so the values follow those bindings'
    // own scoping.
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }

}
