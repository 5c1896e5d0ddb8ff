// STAND-IN, not the real thing: the Tetra PDF engine's bitmap pool, which cannot be had here. It takes the bitmaps
// the stand-in PageView draws pages into from the app's BitmapPool and gives them back: the reader copies each page
// bitmap when it is told it is ready, so only the last few drawn are kept.
package com.adobe.reader;

import android.graphics.Bitmap;

import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.image.BitmapPool;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;

import java.util.ArrayDeque;

public class ARBitmapPool {

    /**
     * Page bitmaps kept after they are handed out. Page renders run one at a time, so a bitmap two
     * renders old has been copied by its reader.
     */
    private static final int KEPT_BITMAPS = 3;

    private final BitmapPool _bitmapPool;
    private final ArrayDeque<RefCountedBitmap> _handedOut = new ArrayDeque<RefCountedBitmap>();

    public ARBitmapPool(BitmapPool bitmapPool) {
        _bitmapPool = bitmapPool;
    }

    /**
     * A transparent ARGB bitmap of this size for a page render, or null when the app's pool has no
     * room for it.
     */
    public synchronized Bitmap getBitmap(int width, int height) {
        while (_handedOut.size() >= KEPT_BITMAPS) {
            _handedOut.removeFirst().release();
        }
        RefCountedBitmap bitmap = _bitmapPool == null ? null
                : _bitmapPool.getBitmap(new Dimension(width, height), Bitmap.Config.ARGB_8888, false);
        if (bitmap == null) {
            return null;
        }
        _handedOut.addLast(bitmap);
        return bitmap.getBitmap();
    }

    /**
     * A new document is opened by a render that has not drawn yet, so only the newest bitmap can
     * still be waiting to be copied.
     */
    public synchronized void onNewPDFDocument() {
        while (_handedOut.size() > 1) {
            _handedOut.removeFirst().release();
        }
    }

    public synchronized void clear() {
        while (!_handedOut.isEmpty()) {
            _handedOut.removeFirst().release();
        }
    }

    public synchronized void releaseResource() {
        clear();
    }
}
