package com.solvilia.dpstips.native_.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.utils.BitmapUtils;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out reference counted bitmaps and takes them back when their last reference is released,
 * so that later requests for the same size and config reuse them instead of allocating. All
 * bitmaps it hands out, in use or free, count against a memory budget; free bitmaps are dropped
 * (oldest size first) to make room, and are themselves capped to a smaller share.
 */
@Singleton
public class BitmapPool {

    private final BitmapUtils _bitmapUtils;

    /**
     * Bytes of every bitmap the pool knows, in use or free.
     */
    private long _allocatedBytes = 0;
    /**
     * Bytes of the free bitmaps.
     */
    private long _freeBytes = 0;
    private final long _maxBytes;
    private final long _maxFreeBytes;

    /**
     * Free mutable bitmaps by size and config, least recently used key first.
     */
    private final LinkedHashMap<String, ArrayDeque<Bitmap>> _freeBitmaps =
            new LinkedHashMap<String, ArrayDeque<Bitmap>>(16, 0.75f, true);

    @Inject
    public BitmapPool(BitmapUtils bitmapUtils) {
        this(bitmapUtils, Runtime.getRuntime().maxMemory() / 4 * 3);
    }

    BitmapPool(BitmapUtils bitmapUtils, long maxBytes) {
        _bitmapUtils = bitmapUtils;
        _maxBytes = maxBytes;
        _maxFreeBytes = maxBytes / 6;
    }

    /**
     * A mutable bitmap of exactly this size and config, holding one reference, with transparent
     * pixels. A free pooled bitmap is reused when one matches.
     *
     * @param exceedBudget true to create the bitmap even when the budget is spent
     * @return the bitmap, or null when it would exceed the budget or memory ran out
     */
    public synchronized RefCountedBitmap getBitmap(Dimension size, Bitmap.Config config, boolean exceedBudget) {
        Bitmap bitmap = takeFree(size.width, size.height, config);
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
            return new RefCountedBitmap(this, bitmap, null);
        }

        bitmap = createBitmap(size.width, size.height, config, exceedBudget);
        return bitmap == null ? null : new RefCountedBitmap(this, bitmap, null);
    }

    /**
     * Takes a bitmap made elsewhere (for example decoded) into the pool's care.
     *
     * @return the bitmap holding one reference, or null for a null bitmap
     */
    public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, Options options) {
        if (bitmap == null) {
            return null;
        }
        _allocatedBytes += getBytes(bitmap);
        return new RefCountedBitmap(this, bitmap, options);
    }

    /**
     * As {@link #refCountBitmap(Bitmap, Options)}, for a rendered PDF bitmap.
     */
    public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, Options options) {
        if (bitmap == null) {
            return null;
        }
        _allocatedBytes += getBytes(bitmap);
        return new RefCountedPdfBitmap(this, bitmap, options);
    }

    /**
     * Whether a bitmap of this size fits in the budget without dropping free bitmaps.
     */
    public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
        return _allocatedBytes + estimateBytes(width, height, config) <= _maxBytes;
    }

    /**
     * Recycles every free bitmap.
     */
    public synchronized void drain() {
        trimFree(0);
    }

    /**
     * Frees pooled memory. While repositioning, similar sizes are about to be asked for again, so
     * half of the free share is kept; otherwise every free bitmap is recycled.
     */
    public synchronized void releaseResources(boolean repositioning) {
        trimFree(repositioning ? _maxFreeBytes / 2 : 0);
    }

    /**
     * Called by RefCountedBitmap when its last reference is released.
     */
    synchronized void onReleased(Bitmap bitmap) {
        long bytes = getBytes(bitmap);
        if (bitmap.isRecycled() || !bitmap.isMutable() || bytes > _maxFreeBytes) {
            _allocatedBytes -= bytes;
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return;
        }
        String key = key(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        ArrayDeque<Bitmap> free = _freeBitmaps.get(key);
        if (free == null) {
            free = new ArrayDeque<Bitmap>();
            _freeBitmaps.put(key, free);
        }
        free.push(bitmap);
        _freeBytes += bytes;
        trimFree(_maxFreeBytes);
    }

    private Bitmap takeFree(int width, int height, Bitmap.Config config) {
        ArrayDeque<Bitmap> free = _freeBitmaps.get(key(width, height, config));
        while (free != null && !free.isEmpty()) {
            Bitmap bitmap = free.pop();
            long bytes = getBytes(bitmap);
            _freeBytes -= bytes;
            if (!bitmap.isRecycled()) {
                return bitmap;
            }
            _allocatedBytes -= bytes;
        }
        return null;
    }

    private Bitmap createBitmap(int width, int height, Bitmap.Config config, boolean exceedBudget) {
        if (width <= 0 || height <= 0) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap: invalid size %dx%d", width, height);
            return null;
        }
        long bytes = estimateBytes(width, height, config);
        if (_allocatedBytes + bytes > _maxBytes) {
            trimFree(Math.max(0, _maxBytes - _allocatedBytes + _freeBytes - bytes));
        }
        if (_allocatedBytes + bytes > _maxBytes && !exceedBudget) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap: %dx%d is over the budget (%d of %d bytes in use)",
                    width, height, _allocatedBytes, _maxBytes);
            return null;
        }

        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap: out of memory for %dx%d, draining", width, height);
            trimFree(0);
            try {
                bitmap = Bitmap.createBitmap(width, height, config);
            } catch (OutOfMemoryError e2) {
                return null;
            }
        }
        _allocatedBytes += getBytes(bitmap);
        return bitmap;
    }

    /**
     * Recycles free bitmaps, least recently used sizes first, until at most maxFreeBytes remain.
     */
    private void trimFree(long maxFreeBytes) {
        Iterator<Map.Entry<String, ArrayDeque<Bitmap>>> entries = _freeBitmaps.entrySet().iterator();
        while (_freeBytes > maxFreeBytes && entries.hasNext()) {
            ArrayDeque<Bitmap> free = entries.next().getValue();
            while (_freeBytes > maxFreeBytes && !free.isEmpty()) {
                Bitmap bitmap = free.removeLast();
                long bytes = getBytes(bitmap);
                _freeBytes -= bytes;
                _allocatedBytes -= bytes;
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            if (free.isEmpty()) {
                entries.remove();
            }
        }
    }

    private long estimateBytes(int width, int height, Bitmap.Config config) {
        return (long) width * height * _bitmapUtils.getBytesPerPixel(config == null ? Bitmap.Config.ARGB_8888 : config);
    }

    /**
     * Bytes counted for a bitmap; the same value when it is taken in and when it leaves.
     */
    private long getBytes(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        try {
            return estimateBytes(bitmap.getWidth(), bitmap.getHeight(), config);
        } catch (IllegalArgumentException e) {
            return (long) bitmap.getWidth() * bitmap.getHeight() * 4;
        }
    }

    private static String key(int width, int height, Bitmap.Config config) {
        return width + "x" + height + ":" + config;
    }
}
