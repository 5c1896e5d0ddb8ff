package com.solvilia.dpstips.native_.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.configuration.SettingsService;
import com.solvilia.dpstips.native_.content.MemoryManager;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.Overlay;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.instantviewing.InstantViewingUtils;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.utils.BitmapUtils;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A class to handle the decoding of Bitmaps from various sources. This class
 * uses the BitmapPool to use Bitmaps that can be recycled.
 */
@Singleton
public class BitmapFactory {

    @Inject static DeviceUtils _deviceUtils;

    @Inject FileUtils _fileUtils;
    @Inject SettingsService _settingService;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BitmapPool _bitmapPool;
    @Inject FolioViewModel _model;
    @Inject InstantViewingUtils _instantViewingUtils;
    @Inject MemoryManager _memoryManager;

    //**************************************************************************
    // Public
    //**************************************************************************

    /**
     * The maximum linear dimensions of a Bitmap before it has to be subsampled.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    /**
     * Dagger can build this class through its adapter.
     */
    @Inject
    public BitmapFactory() {
        // The constructor also fills its fields from the application graph, so an instance created
        // with new is usable straight away.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Decode the normal or raster asset in a Bitmap. This is used when not using the BitmapPool.
     *
     * @param article Article where the binary assets live
     * @param overlay Overlay context to get access to the rendering context
     * @param state Overlay's state which relates to the memory state
     * @param asset Contains the necessary information about the asset - filepath, size
     * @return Options holding the decoded raster asset as its inBitmap
     */
    public Options decodeAssetWithoutBitmapPool(Article article, Overlay overlay, IContentLifecycle.LifecycleState state,
            Asset asset, Options options) {
        Bitmap bitmap = null;

        // Construct data to get the bitmap
        if (options == null) {
            options = new Options();
            // Mutable so the result can be passed back later as inBitmap for reuse. When options
            // are supplied without an inBitmap, their sample size is kept as given.
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(asset.size);

        } else {
            // The bitmap to reuse may not fit the asset decoded at full size, so
            // release it and decode into a new one.
            if (options.inBitmap != null &&
                ((options.inSampleSize != 1) ||
                (asset.size.width != options.inBitmap.getWidth()) ||
                (asset.size.height != options.inBitmap.getHeight()))) {

                options.inBitmap.recycle();
                options.inBitmap = null;
                options.inSampleSize = getMinimumInSampleSize(asset.size);
            }
        }

        String assetFilePath = asset.uri.getPath();

        try {
            bitmap = android.graphics.BitmapFactory.decodeFile(assetFilePath, options);

            // Check for Instant Viewing download of raster content
            boolean instantViewingAsset = article.getFolio().isInstantViewable() && !_fileUtils.pathExists(assetFilePath);
            if (instantViewingAsset) {
                // instant viewing on demand asset download
                byte[] dataBytes = _instantViewingUtils.onDemandDownloadRasterAsset(assetFilePath);
                // A failed download leaves bitmap as it is; no retry is made.
                if (dataBytes != null) {
                    bitmap = android.graphics.BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length, options);
                }
            }
            else {
                bitmap = android.graphics.BitmapFactory.decodeFile(assetFilePath, options);
            }
        }
        catch (OutOfMemoryError e) {
            // The error is reported to the memory manager for this overlay and state instead of
            // being rethrown. The returned options still come back, with whatever bitmap was
            // obtained, possibly null.
            _memoryManager.onOutOfMemory(overlay, state);
        }

        // The result travels back in inBitmap, so passing the same options to the next call lets
        // that bitmap be reused.
        options.inBitmap = bitmap;
        return options;
    }

    /**
     * Retrieves a reference counted Android bitmap for the file path supplied. File path is the
     * fully qualified path to the file. The file is decoded into a reference counted bitmap that
     * can be pulled from the pool.
     *
     * Reference counted bitmaps need to be freed when done. This can be done by calling
     * {@link RefCountedBitmap#release()}
     *
     * Note, if the bitmap cannot be created, this function will return null.
     *
     * @return RefCountedbitmap, or null if it cannot be created.
     */
    public RefCountedBitmap decodeFile(final String filePath) {

        String normalizedFilePath = _fileUtils.normalizeUnicodeInFilePath(filePath);

        RefCountedBitmap refCountedBitmap = null;

        // Check for Instant Viewing download of raster content
        boolean instantViewingAsset = isInstantViewable() && !_fileUtils.pathExists(normalizedFilePath);
        if (instantViewingAsset) {
            // instant viewing on demand asset download
            byte[] dataBytes = _instantViewingUtils.onDemandDownloadRasterAsset(normalizedFilePath);
            if (dataBytes != null) {
                // A null download leaves refCountedBitmap null, which is logged below.
                refCountedBitmap = decodeByteArray(dataBytes, 0, dataBytes.length);
            }
        }
        else {

            final Dimension dimension = getDimensions(normalizedFilePath);

            final int minimumInSampleSize = getMinimumInSampleSize(dimension);

            // Adjust the dimension accordingly if the image is going to be subsampled
            final Dimension adjustedDimension = getScaledDimensions(dimension, minimumInSampleSize);

            // Now get the bitmap from the pool.
            if (minimumInSampleSize == 1) {

                refCountedBitmap = _bitmapPool.getBitmap(adjustedDimension, Config.ARGB_8888, false);
                if (refCountedBitmap != null) {
                    Options decodingOptions = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), minimumInSampleSize);

                    // Now load the bitmap...
                    Bitmap getRefCountBitmap = android.graphics.BitmapFactory.decodeFile(normalizedFilePath, decodingOptions);

                    // The decode must have gone into the pooled bitmap
                    if (getRefCountBitmap != null && getRefCountBitmap == refCountedBitmap.getBitmap()) {
                        refCountedBitmap.setOptions(decodingOptions);
                    }
                    // failed, then this bitmap is garbage
                    else {
                        refCountedBitmap.release();
                        refCountedBitmap = null;
                    }
                }
            }
            else {

                Options decodingOptions = _bitmapUtils.createOptionsToRecycle(null, minimumInSampleSize);
                Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(normalizedFilePath, decodingOptions);
                refCountedBitmap = _bitmapPool.refCountBitmap(bitmap, decodingOptions);
            }

        }

        if (refCountedBitmap== null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refCountedBitmap;
    }

    /**
     * Creates a reference counted Android bitmap for the byte array data supplied.
     *
     * Reference counted bitmaps need to be freed when done. This can be done by calling
     * {@link RefCountedBitmap#release()}
     *
     * Note, if the bitmap cannot be created, this function will return null.
     *
     * @param buffer to a primitive type byte array
     * @param byteCount must be less than the byte array size
     * @return RefCountedBitmap if successful, else null.
     */
    public RefCountedBitmap decodeByteArray(byte[] buffer, int byteOffset, int byteCount) {

        RefCountedBitmap bitmap = null;
        Bitmap getRefCountBitmap = null;
        // Check the image dimensions
        final Dimension dimension = getDimensions(buffer, byteOffset, byteCount);
        final int minimumInSampleSize = getMinimumInSampleSize(dimension);
        final Dimension adjustedDimension = getScaledDimensions(dimension, minimumInSampleSize);

        // Now get the bitmap from the pool.
        if (minimumInSampleSize == 1) {

            bitmap = _bitmapPool.getBitmap(adjustedDimension, Config.ARGB_8888, false);
            if (bitmap != null) {

                Options decodingOptions = _bitmapUtils.createOptionsToRecycle(bitmap.getBitmap(), 1);

                // Now load the bitmap...
                getRefCountBitmap = android.graphics.BitmapFactory.decodeByteArray(buffer, byteOffset, byteCount, decodingOptions);

                // The decode must have gone into the pooled bitmap
                if (getRefCountBitmap != null && getRefCountBitmap == bitmap.getBitmap()) {
                    bitmap.setOptions(decodingOptions);
                }
                // failed, then this bitmap is garbage
                else {
                    DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
                    bitmap.release();
                    bitmap = null;
                }
            }
        }
        else {

            Options decodingOptions = _bitmapUtils.createOptionsToRecycle(null, minimumInSampleSize);
            getRefCountBitmap = android.graphics.BitmapFactory.decodeByteArray(buffer, byteOffset, byteCount, decodingOptions);
            bitmap = _bitmapPool.refCountBitmap(getRefCountBitmap, decodingOptions);
        }

        if (bitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return bitmap;
    }

    /**
     * The minimum number to use when decoding a Bitmap.
     */
    public int getMinimumInSampleSize(final Dimension dimension) {
        int minimumInSampleSize = 1;
        if (dimension.width > MAX_BITMAP_SIZE || dimension.height > MAX_BITMAP_SIZE) {

            // Get the valid sample size. Must be a power of 2 - the Android Decoder will adjust
            //  it to the previous power of 2 if not cleanly
            double sampleSize = dimension.width > dimension.height ?
                    Math.ceil((double) dimension.width / (double) MAX_BITMAP_SIZE) :
                    Math.ceil((double) dimension.height / (double) MAX_BITMAP_SIZE);
            // Rounds the ratio up to the next power of two. With a 2048 limit and a 5000 x 3000
            // image, 5000 / 2048 = 2.44 rounds to 3, log2(3) = 1.58 rounds to 2, giving a sample
            // size of 4 (1250 x 750). A side of exactly 2048 is not over the limit and keeps a
            // sample size of 1.
            int increments = (int) Math.ceil(Math.log((int) (sampleSize)) / Math.log (2));
            minimumInSampleSize = (int) Math.pow(2, increments);
        }

        return minimumInSampleSize;
    }

    /**
     * Get the scaled dimensions of the bitmap given the requested sampling size.
     * @param dimension The image dimensions.
     * @param inSampleSize The sampling size.
     * @return The scaled dimension.
     */
    public Dimension getScaledDimensions(final Dimension dimension, int inSampleSize) {

        if (inSampleSize < 1)
            throw new IllegalArgumentException("inSample size must be greater than 0");

        // Integer division drops the remainder, so 3001 / 4 gives 750. A sample size of 1 returns
        // the same Dimension instance, not a copy.
        return inSampleSize == 1 ? dimension : new Dimension(dimension.width / inSampleSize, dimension.height / inSampleSize);
    }

    /**
     * Scale the bitmap to the new size.
     *
     * @param bitmap source RefCountedBitmap from the pool
     * @param targetWidth the new width
     * @param targetHeight the new height.
     *
     *
     * Reference counted bitmaps need to be freed when done. This can be done by calling
     * {@link RefCountedBitmap#release()}
     *
     * If the scaling is not needed, or the pool cannot supply the scaled bitmap, the original
     * bitmap is returned.
     *
     * @return the returned RefCountBitmap is likely not the bitmap that was passed in.  The ref
     *                passed in can not be in use and must be released. The returned reference can
     *                 be used and must be released when done.
     */
    public RefCountedBitmap createScaledBitmap(RefCountedBitmap bitmap, int targetWidth, int targetHeight) {

        final Bitmap src = bitmap.getBitmap();
        final int srcWidth = src.getWidth();
        final int srcHeight = src.getHeight();

        // A new pooled bitmap is used only when the size changes. On a match, the same reference
        // is returned and no extra reference is taken.
        if (targetWidth != srcWidth || targetHeight != srcHeight) {

            // Now create a scaled bitmap.
            RefCountedBitmap scaledBitmap = _bitmapPool.getBitmap(new Dimension(targetWidth, targetHeight), Config.ARGB_8888, false);
            if (scaledBitmap == null) {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.createScaledBitmap failed.");
                return bitmap;
            }
            bitmap = scaledBitmap;

            Canvas canvas = new Canvas();
            final Paint paint = new Paint();
            // Bilinear filtering smooths the result when scaling.
            paint.setFilterBitmap(true);

            canvas.setBitmap(bitmap.getBitmap());
            // A null source rect draws the whole source stretched to the target size.
            canvas.drawBitmap(src, null, new Rect(0, 0, targetWidth, targetHeight), paint);

            // Clear the decoding options of the scaled bitmap.
            bitmap.setOptions(null);
        }

        return bitmap;
    }

    /**
     * Copies the Android Bitmap to a reference counted bitmap.
     *
     * Reference counted bitmaps need to be freed when done. This can be done by calling
     * {@link RefCountedPdfBitmap#release()}
     *
     * @param bitmap The source bitmap from the PDFRenderer.
     * @return A copy of the PDF bitmap as a RefCountedPdfBitmap, or null if no bitmap was given.
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap) {

        RefCountedPdfBitmap refCountedPdfBitmap = null;
        if (bitmap != null) {

            // If the copy may not fit in the current pool, drain the pool to make room.
            if (!_bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())) {
                _bitmapPool.drain();
            }

            // Give an Android bitmap
            Bitmap androidBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
            // A sample size of 1, since the copy is full size.
            Options decodingOptions = _bitmapUtils.createOptionsToRecycle(androidBitmap, 1);
            refCountedPdfBitmap = _bitmapPool.refCountPdfBitmap(androidBitmap, decodingOptions);
        }

        return refCountedPdfBitmap;
    }

    /**
     * Release the resources held in the bitmap pool.
     * @param repositioning If its being released during a repositioning.
     */
    public void releaseResources(boolean repositioning) {
        _bitmapPool.releaseResources(repositioning);
    }

    //**************************************************************************
    // Private
    //**************************************************************************

    /**
     * Get the dimensions of the image
     * @param filePath The file path of the image file
     * @return The dimesions of the image as a Dimension object.
     */
    private Dimension getDimensions(final String filePath) {
        Options opts = new Options();
        // Only the header is read; no pixel memory is allocated. If the data cannot be decoded,
        // outWidth and outHeight are -1, which then yields a sample size of 1.
        opts.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(filePath, opts);
        return new Dimension(opts.outWidth, opts.outHeight);
    }

    private Dimension getDimensions(byte[] byteStream, int offset, int byteCount) {

        Options opts = new Options();
        opts.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(byteStream, offset, byteCount, opts);
        return new Dimension(opts.outWidth, opts.outHeight);
    }

    /**
     * The maximum Bitmap size allowed for the current display: 2048 up to a display size
     * of 2048 pixels, otherwise 4096.
     *
     * @return valid Max size for bitmap decoding
     */
    private static int getMaxBitmapSize() {
        final int MAX_BITMAP_SIZE_2048 = 2048;
        final int MAX_BITMAP_SIZE_4096 = 4096;

        int maxBitmapSize = MAX_BITMAP_SIZE_2048;

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int displayWidth = dm.widthPixels;
        int displayHeight = dm.heightPixels;

        final int displayMaxSize = Math.max(displayWidth, displayHeight);

        if (displayMaxSize <= MAX_BITMAP_SIZE_2048) {
            maxBitmapSize = MAX_BITMAP_SIZE_2048;
        }
        else if (displayMaxSize > MAX_BITMAP_SIZE_2048 && displayMaxSize <= MAX_BITMAP_SIZE_4096) {
            maxBitmapSize = MAX_BITMAP_SIZE_4096;
        }
        else {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", displayMaxSize);
            maxBitmapSize = MAX_BITMAP_SIZE_4096;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);
        return maxBitmapSize;
    }

    private boolean isInstantViewable() {
        boolean isInstantViewable = false;

        // Both the setting and a current folio are required; otherwise the result is false.
        if (_settingService.isInstantViewingTurnedOn() && _model != null) {
            Folio folio = _model.getCurrentFolio();
            if (folio != null) {
                isInstantViewable = folio.isInstantViewable();
            }
        }

        return isInstantViewable;
    }
}
