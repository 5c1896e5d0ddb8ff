/*
 * Plain result holder for a rendered page: status and pageNum default to -1, and the
 * reference-counted bitmap and crop box default to null.
 */
package com.solvilia.dpstips.native_.pdf;

import android.graphics.Rect;

import com.solvilia.dpstips.native_.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse
{
    public int status = -1;
    public int pageNum = -1;
    public RefCountedPdfBitmap refPdfBitmap = null;
    public Rect cropBox = null;
}
