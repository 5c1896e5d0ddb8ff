// STAND-IN, not the real thing: replaces MuPDF's native core (com.adobe.mupdf.MuPDFCore), which cannot be had here.
// It opens the PDF and draws pages through Apache PDFBox (com.solvilia.stubs.pdf.PdfBoxPageRenderer); only the
// members pdf.MuPdfDocument calls are present.
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;

import com.solvilia.stubs.pdf.PdfBoxPageRenderer;

import java.io.IOException;

public class MuPDFCore {

    private PdfBoxPageRenderer _renderer;

    /**
     * Opens the file; throws when it is missing or not a PDF.
     */
    public MuPDFCore(Context context, String filename) throws IOException {
        _renderer = new PdfBoxPageRenderer(filename);
    }

    public int countPages() {
        return _renderer != null ? _renderer.getPageCount() : 0;
    }

    /**
     * Draws page (0-based) scaled to pageW x pageH pixels and copies the patch at (patchX, patchY)
     * of patchW x patchH pixels into bm. Overlays keep a transparent background; pages get white.
     */
    public void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH,
                         boolean isOverlay) {
        if (_renderer == null || bm == null) {
            return;
        }
        try {
            _renderer.drawPage(bm, page, pageW, pageH, patchX, patchY, patchW, patchH, isOverlay);
        } catch (IOException | RuntimeException e) {
            // As the native core, a page that cannot be drawn leaves the bitmap as it was.
            android.util.Log.e("MuPDFCore", "Cannot draw page " + page, e);
        }
    }

    public void onDestroy() {
        if (_renderer != null) {
            _renderer.close();
            _renderer = null;
        }
    }
}
