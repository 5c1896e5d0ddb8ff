/*
 * Decodes a raster asset's file straight into a reference-counted bitmap through the injected
 * BitmapFactory, with no scaling or viewport handling; the scheduler is passed on to
 * AbstractRenderer.
 */
package com.solvilia.dpstips.native_.content;

import com.solvilia.dpstips.native_.foliomodel.RasterAsset;
import com.solvilia.dpstips.native_.image.BitmapFactory;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer {

    private final RasterAsset    _asset;
    
    private final BitmapFactory _bitmapFactory;
    
    public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority> taskScheduler, BitmapFactory bitmapFactory) {
        super(taskScheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override public RefCountedBitmap render() {
        // The decoded result is returned to the caller as is.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
