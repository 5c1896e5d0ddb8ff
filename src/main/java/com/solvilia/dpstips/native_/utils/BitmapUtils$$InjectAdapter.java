/*
 * Dagger binding that builds BitmapUtils with its no-argument constructor and injects no fields;
 * the true flag at 260 makes one shared instance.
 */
package com.solvilia.dpstips.native_.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils>
      implements Provider<BitmapUtils>
{
	public BitmapUtils$$InjectAdapter()
	{
		super("com.solvilia.dpstips.native_.utils.BitmapUtils",
				"members/com.solvilia.dpstips.native_.utils.BitmapUtils",
				true,
				BitmapUtils.class);
	}

	@Override
	public BitmapUtils get()
	{
		return new BitmapUtils();
	}
}
