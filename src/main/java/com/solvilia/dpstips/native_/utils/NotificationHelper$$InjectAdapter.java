package com.solvilia.dpstips.native_.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an object's inject constructor. We use a subclass to inject fields and
 * methods without the cost of reflection.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {
  public NotificationHelper$$InjectAdapter() {
    // true registers the binding as a singleton.
    super("com.solvilia.dpstips.native_.utils.NotificationHelper", "members/com.solvilia.dpstips.native_.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override
  public NotificationHelper get() {
	// Nothing to inject after construction, so the instance is complete here.
	NotificationHelper result = new NotificationHelper();
    return result;
  }
}
