package com.solvilia.dpstips.native_.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an object's inject constructor. We use a subclass to inject fields and
 * methods without the cost of reflection.
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils> {
  public JsonUtils$$InjectAdapter() {
    // true registers the binding as a singleton.
    super("com.solvilia.dpstips.native_.utils.JsonUtils", "members/com.solvilia.dpstips.native_.utils.JsonUtils", true, JsonUtils.class);
  }

  @Override
  public JsonUtils get() {
	// No fields or methods to inject, so construction alone completes the instance.
	JsonUtils result = new JsonUtils();
    return result;
  }
}
