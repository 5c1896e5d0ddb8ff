/*
 * Dagger static injection for ARApp: attach asks the linker for the DeviceUtils and BitmapPool
 * bindings by class name, and inject copies their instances into ARApp's static fields. Attach
 * must run before inject, and inject before ARApp.init reads the pool.
 */
package com.adobe.reader;

import com.solvilia.dpstips.native_.image.BitmapPool;
import com.solvilia.dpstips.native_.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ARApp$$StaticInjection extends StaticInjection {
	private Binding<BitmapPool> _bitmapPool;
	private Binding<DeviceUtils> _deviceUtils;

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.solvilia.dpstips.native_.utils.DeviceUtils", ARApp.class);
		_bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.solvilia.dpstips.native_.image.BitmapPool", ARApp.class);
	}

	@Override
	public void inject() {
		// Each get() relies on attach having filled the binding fields; called first, these lines
		// throw a NullPointerException.
		ARApp._deviceUtils = _deviceUtils.get();
		ARApp._bitmapPool = _bitmapPool.get();
	}
}
