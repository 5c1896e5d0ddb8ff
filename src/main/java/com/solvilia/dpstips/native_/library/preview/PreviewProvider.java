/*
 * Declares one blocking, interruptible lookup of a preview bitmap by descriptor.
 */
package com.solvilia.dpstips.native_.library.preview;

import com.solvilia.dpstips.native_.image.RefCountedBitmap;

interface PreviewProvider
{
  public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;
}
