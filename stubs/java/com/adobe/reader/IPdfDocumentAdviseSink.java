// STAND-IN, not the real thing: the callback interface of the Tetra PDF engine, which cannot be had here. Its order
// is the one pdf.PdfDocument hands on: page number, then status (0 ok, 5 timed out, 6 cancelled, 7 out of memory).
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink {
    void onPageBitmapReady(int pageNum, int status, Bitmap bitmap, Rect cropBox);
}
