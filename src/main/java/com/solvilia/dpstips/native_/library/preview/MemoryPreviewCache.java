/*
 * Keeps reference-counted preview bitmaps in memory, grouped by folio id, with each entry keyed by
 * orientation, pixel width and height, and the folio's preview version for that orientation.
 * cachePreview retains a bitmap once when it adds a new entry, getPreview and isCached find
 * entries by the same four values, and trimCache drops every folio not in a given collection and
 * releases its bitmaps. All public methods synchronize on the instance, so the map and its lists
 * are only touched under that lock.
 */
package com.solvilia.dpstips.native_.library.preview;

import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MemoryPreviewCache implements PreviewCache
{
  // The preview cache is implemented here as a pretty straightforward list stored in a hash table, 
  // indexed by folio id.
  
  private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();
  
  @Override
  public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor)
  {
    Folio folio = descriptor.folio;
    Orientation orientation = descriptor.orientation;
    int width = descriptor.dimensions.width;
    int height = descriptor.dimensions.height;
    // The version is read from the folio at lookup time. After a folio's preview version changes,
    // older entries stop matching but stay in the list until the folio is trimmed.
    int version = (descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio.getLandscapePreviewVersion());
    
    List<CacheEntry> entries = _folioIdToCacheEntries.get(folio.getId());
    if (entries != null) {
      for (CacheEntry entry : entries) {
        if (entry.width == width && entry.height == height && entry.orientation == orientation && entry.version == version) {
          // Returns the stored reference itself without retaining it. Null means no entry matched
          // or the folio has no list.
          return entry.bitmapRefCounter;
        }
      }
    }
    
    return null;
  }
  
  @Override
  public synchronized boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor)
  {
    Folio folio = descriptor.folio;
    Orientation orientation = descriptor.orientation;
    int width = descriptor.dimensions.width;
    int height = descriptor.dimensions.height;
    int version = (descriptor.orientation == Orientation.PORTRAIT ? descriptor.folio.getPortraitPreviewVersion() : descriptor.folio.getLandscapePreviewVersion());
    
    // If this preview is already cached, return success.
    boolean alreadyCached = false;
    String id = folio.getId();
    List<CacheEntry> dimsList = _folioIdToCacheEntries.get(id);
    if (dimsList != null) {
      // The scan uses the same four-way match as getPreview, so a repeated request adds no entry
      // and takes no retain.
      for (CacheEntry entry : dimsList) {
        if (height == entry.height && width == entry.width && orientation == entry.orientation && version == entry.version) {
          alreadyCached = true;
          break;
        }
      }
    } else {
      dimsList = new ArrayList<CacheEntry>(2);
      _folioIdToCacheEntries.put(id, dimsList);
    }
    
    if (!alreadyCached) {
      // Cache the bitmap.
      bitmap.retain();
      // The retain above is held once per stored entry and is given back only when the folio is
      // uncached.
      dimsList.add(new CacheEntry(bitmap, orientation, width, height, version));
    }
    // Success is reported both for a new entry and for one that already existed.
    return true;
  }
  
  @Override
  public synchronized boolean isCached(PreviewDescriptor descriptor)
  {
    return getPreview(descriptor) != null;
  }
  
  @Override
  public synchronized void trimCache(Collection<Folio> folios)
  {
    // Pull a set of folio ids for look-up.
    Set<String> requiredFolioIds = new HashSet<String>(folios.size());
    for (Folio folio : folios) {
      requiredFolioIds.add(folio.getId());
    }
    
    // Get a list of all cached folios.
    List<String> cachedFolioIds = new ArrayList<String>();
    // The keys are copied first because uncaching removes map entries, and removing them while
    // iterating the live key set would break the iteration.
    cachedFolioIds.addAll(_folioIdToCacheEntries.keySet());
    
    // Uncache any folios in the cache which are not in our collection.
    for (String id : cachedFolioIds) {
      if (!requiredFolioIds.contains(id)) {
        uncachePreviewsByFolioId(id);
      }
    }
  }
  
  private synchronized void uncachePreviewsByFolioId(String folioId)
  {
    List<CacheEntry> entries = _folioIdToCacheEntries.remove(folioId);
    if (entries != null) {
      for (CacheEntry entry : entries) {
        // Each entry holds one retain from cachePreview, so one release per entry balances it.
        entry.bitmapRefCounter.release();
      }
    }
  }
  
  private static class CacheEntry
  {
    public final RefCountedBitmap bitmapRefCounter;
    public final Orientation orientation;
    public final int width;
    public final int height;
    public final int version;
    
    CacheEntry(RefCountedBitmap bitmap, Orientation orientation, int width, int height, int version)
    {
      bitmapRefCounter = bitmap;
      this.orientation = orientation;
      this.width = width;
      this.height = height;
      this.version = version;
    }
  }
}
