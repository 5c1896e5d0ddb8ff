/*
 * Extends the preview lookup with storing a bitmap under a descriptor, checking whether it is
 * present, and dropping previews for folios outside a given collection.
 */
package com.solvilia.dpstips.native_.library.preview;

import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.model.Folio;

import java.util.Collection;

public interface PreviewCache extends PreviewProvider
{
  public boolean cachePreview(RefCountedBitmap bitmapRefCounter, PreviewDescriptor descriptor);
  public boolean isCached(PreviewDescriptor descriptor);
  public void trimCache(Collection<Folio> folios) throws InterruptedException;
}
