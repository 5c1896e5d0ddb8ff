package com.solvilia.dpstips.native_.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an object's inject constructor. We use a subclass to inject fields and
 * methods without the cost of reflection.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {
  public MediaUtils$$InjectAdapter() {
    // true registers the binding as a singleton.
    super("com.solvilia.dpstips.native_.utils.MediaUtils", "members/com.solvilia.dpstips.native_.utils.MediaUtils", true, MediaUtils.class);
  }

  @Override
  public MediaUtils get() {
	// No injected members, so no injectMembers step.
	MediaUtils result = new MediaUtils();
    return result;
  }
}
