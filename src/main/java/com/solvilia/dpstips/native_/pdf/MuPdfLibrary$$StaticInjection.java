/*
 * Dagger static-injection helper that sets MuPdfLibrary's static BitmapPool field from the object
 * graph. attach must run before inject, because inject reads the binding that attach requested
 * from the linker.
 */
package com.solvilia.dpstips.native_.pdf;

import com.solvilia.dpstips.native_.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override
  public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.solvilia.dpstips.native_.image.BitmapPool", MuPdfLibrary.class);
  }

  @Override
  public void inject() {
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
