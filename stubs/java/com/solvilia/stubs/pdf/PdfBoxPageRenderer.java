// STAND-IN, not the real thing: the page drawing shared by the stand-ins for the native PDF renderers (MuPDF's
// com.adobe.mupdf.MuPDFCore and the Tetra engine's com.adobe.reader.PageView), which cannot be had here. It hands
// the drawing to Apache PDFBox (org.apache.pdfbox:pdfbox), which draws with java.awt on the JVM (so under
// Robolectric, not on a device), and copies the pixels into the android.graphics.Bitmap the caller renders into.
package com.solvilia.stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * One open PDF file. Calls are serialized, as PDFBox documents are not thread safe.
 */
public final class PdfBoxPageRenderer {

    static {
        // No display is needed to draw into images.
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private PDDocument _document;
    private final PDFRenderer _renderer;

    public PdfBoxPageRenderer(String filePath) throws IOException {
        if (filePath == null) {
            throw new IOException("No PDF file given");
        }
        _document = Loader.loadPDF(new File(filePath));
        _renderer = new PDFRenderer(_document);
    }

    public synchronized int getPageCount() {
        return _document != null ? _document.getNumberOfPages() : 0;
    }

    /**
     * The shown size of a page (its crop box, turned by the page rotation) in PDF points, rounded.
     */
    public synchronized Rect getCropBox(int pageIndex) {
        float[] size = shownSize(page(pageIndex));
        return new Rect(0, 0, Math.round(size[0]), Math.round(size[1]));
    }

    /**
     * Draws page pageIndex (0-based) scaled to pageWidth x pageHeight pixels and copies the part at
     * (patchX, patchY, patchWidth, patchHeight) of it into the top left of the bitmap. Pages get a
     * white background; overlays (transparent) keep what the page leaves unpainted transparent.
     */
    public synchronized void drawPage(Bitmap bitmap, int pageIndex, int pageWidth, int pageHeight,
                                      int patchX, int patchY, int patchWidth, int patchHeight,
                                      boolean transparent) throws IOException {
        int width = Math.min(patchWidth, bitmap.getWidth());
        int height = Math.min(patchHeight, bitmap.getHeight());
        if (width <= 0 || height <= 0) {
            return;
        }

        float[] size = shownSize(page(pageIndex));
        float scaleX = size[0] > 0 ? pageWidth / size[0] : 1f;
        float scaleY = size[1] > 0 ? pageHeight / size[1] : 1f;

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // PDFBox clears the page area with the background colour before drawing.
            Color background = transparent ? new Color(0, 0, 0, 0) : Color.WHITE;
            graphics.setBackground(background);
            graphics.clearRect(0, 0, width, height);
            graphics.translate(-patchX, -patchY);
            _renderer.renderPageToGraphics(pageIndex, graphics, scaleX, scaleY);
        } finally {
            graphics.dispose();
        }

        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public synchronized void close() {
        if (_document != null) {
            try {
                _document.close();
            } catch (IOException e) {
                // Closing a read-only document has nothing left to save.
            }
            _document = null;
        }
    }

    private PDPage page(int pageIndex) {
        if (_document == null) {
            throw new IllegalStateException("PDF document is closed");
        }
        return _document.getPage(pageIndex);
    }

    private static float[] shownSize(PDPage page) {
        PDRectangle cropBox = page.getCropBox();
        boolean turned = (page.getRotation() % 180) != 0;
        return turned
                ? new float[]{cropBox.getHeight(), cropBox.getWidth()}
                : new float[]{cropBox.getWidth(), cropBox.getHeight()};
    }
}
