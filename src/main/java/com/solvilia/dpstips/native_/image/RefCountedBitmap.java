package com.solvilia.dpstips.native_.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

/**
 * A Bitmap with a reference count. It is created holding one reference; every {@link #retain()}
 * must be matched by a {@link #release()}, and the last release hands the bitmap back to its
 * {@link BitmapPool} for reuse (or recycles it when there is no pool). The bitmap must not be used
 * after the reference that was used to reach it has been released.
 *
 * Several RefCountedBitmap objects may share one bitmap and its count (see {@link #toPdf()}); each
 * keeps its own drawing details.
 */
public class RefCountedBitmap {

    /**
     * The bitmap and the count shared by every RefCountedBitmap over it.
     */
    static final class Holder {
        final Bitmap bitmap;
        Options options;
        int refCount = 1;

        Holder(Bitmap bitmap, Options options) {
            this.bitmap = bitmap;
            this.options = options;
        }
    }

    protected final BitmapPool _pool;
    protected final Holder _holder;

    RefCountedBitmap(BitmapPool pool, Bitmap bitmap, Options options) {
        this(pool, new Holder(bitmap, options));
    }

    RefCountedBitmap(BitmapPool pool, Holder holder) {
        if (holder.bitmap == null) {
            throw new NullPointerException("bitmap must not be null");
        }
        _pool = pool;
        _holder = holder;
    }

    public Bitmap getBitmap() {
        return _holder.bitmap;
    }

    /**
     * Takes one more reference.
     */
    public void retain() {
        synchronized (_holder) {
            if (_holder.refCount <= 0) {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "retain() on a released bitmap %s", this);
                return;
            }
            _holder.refCount++;
        }
    }

    /**
     * Gives up one reference; the last one returns the bitmap to the pool.
     */
    public void release() {
        boolean last;
        synchronized (_holder) {
            if (_holder.refCount <= 0) {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "release() on a released bitmap %s", this);
                return;
            }
            _holder.refCount--;
            last = _holder.refCount == 0;
        }
        if (last) {
            if (_pool != null) {
                _pool.onReleased(_holder.bitmap);
            } else if (!_holder.bitmap.isRecycled()) {
                _holder.bitmap.recycle();
            }
        }
    }

    /**
     * The options the bitmap was decoded with, or null.
     */
    public void setOptions(Options options) {
        synchronized (_holder) {
            _holder.options = options;
        }
    }

    /**
     * The part of the content the bitmap shows, in content coordinates; null when it shows the
     * whole content.
     */
    public Rect getViewport() {
        return null;
    }

    /**
     * The scale the bitmap was drawn at.
     */
    public float getScalingFactor() {
        return 1.0f;
    }

    /**
     * A PDF view of the same bitmap holding its own reference, so this one may be released right
     * after. Throws OutOfMemoryError only if the wrapper cannot be created.
     */
    public RefCountedPdfBitmap toPdf() {
        retain();
        return new RefCountedPdfBitmap(_pool, _holder);
    }

    @Override
    public String toString() {
        int refCount;
        synchronized (_holder) {
            refCount = _holder.refCount;
        }
        return getClass().getSimpleName() + "[" + _holder.bitmap.getWidth() + "x" + _holder.bitmap.getHeight()
                + ", refs=" + refCount + "]";
    }
}
