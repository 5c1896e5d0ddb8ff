/*
 * Fills FolioViewUtils's static DeviceUtils field from the Dagger graph. attach must run first,
 * resolving the DeviceUtils binding through the linker; inject then reads that binding.
 */
package com.solvilia.dpstips.native_.folioview.controller;

import com.solvilia.dpstips.native_.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Used to inject static fields of a FolioViewUtils.
 */
public final class FolioViewUtils$$StaticInjection extends StaticInjection {

	private Binding<DeviceUtils> _deviceUtils;

	@Override
	public void attach(Linker linker) {
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.DeviceUtils",
											 FolioViewUtils.class);
	}

	@Override
	public void inject() {
		// The field is static, so this one assignment affects every FolioViewUtils instance,
		// including ones created earlier.
		FolioViewUtils._deviceUtils = _deviceUtils.get();

	}
}
