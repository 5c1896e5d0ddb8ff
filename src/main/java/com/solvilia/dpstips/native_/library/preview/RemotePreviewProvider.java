/*
 * Fetches a folio's full-size library preview for an orientation from the distribution service and
 * scales it to the descriptor's width and height. It returns the scaled bitmap, or null when the
 * service returns none.
 */
package com.solvilia.dpstips.native_.library.preview;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.distribution.DistributionService;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;

class RemotePreviewProvider implements PreviewProvider
{
  private final DistributionService _distributionService;
  private final BitmapFactory _bitmapFactory;
  
  public RemotePreviewProvider(DistributionService dataSource, BitmapFactory bitmapFactory)
  {
    _distributionService = dataSource;
    _bitmapFactory = bitmapFactory;
  }
  
  @Override
  public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException
  {
    Folio folio = descriptor.folio;
    Orientation orientation = descriptor.orientation;
    int width = descriptor.dimensions.width;
    int height = descriptor.dimensions.height;
    RefCountedBitmap result;
    
    DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", android.os.Process.myTid(), descriptor);

    // Retrieve the full-size image.
    result = _distributionService.getLibraryPreview(folio, orientation);

    if (result != null) {
      // Scaling targets the dimensions derived in PreviewDescriptor, for example 300 by 400 for a
      // width of 300 and a 768 by 1024 target.
      RefCountedBitmap scaled = _bitmapFactory.createScaledBitmap(result, width, height);
      // Release the full-size image if scaling produced a new bitmap.
      if (scaled != result) {
        // Releasing only when scaling made a new bitmap keeps the single reference alive when the
        // factory hands back the same object.
        result.release();
      }
      result = scaled;
      DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", android.os.Process.myTid(), descriptor);
    } else {
      DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", android.os.Process.myTid(), descriptor);
    }
    
    // The result goes back to the caller without an extra retain.
    return result;
  }
}
