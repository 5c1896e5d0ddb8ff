/*
 * Dagger static injection that sets BitmapFactory's static DeviceUtils field; attach must run
 * before inject, which reads the resolved binding.
 */
package com.solvilia.dpstips.native_.image;

import com.solvilia.dpstips.native_.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for BitmapFactory.
 *
 */
public final class BitmapFactory$$StaticInjection extends StaticInjection {
    private Binding<DeviceUtils> _deviceUtils;

    @Override public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.solvilia.dpstips.native_.utils.DeviceUtils", BitmapFactory.class);
    }

    @Override public void inject() {
        // The field is static, so all BitmapFactory instances share this value.
        BitmapFactory._deviceUtils = _deviceUtils.get();
    }
}
