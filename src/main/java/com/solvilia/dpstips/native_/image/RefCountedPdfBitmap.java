package com.solvilia.dpstips.native_.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

/**
 * A reference counted bitmap holding a rendered part of a PDF page, with the viewport it shows,
 * the scale it was rendered at and the page's crop box.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {

    private Rect _viewport = null;
    private float _scalingFactor = 1.0f;
    private Rect _cropBox = null;

    RefCountedPdfBitmap(BitmapPool pool, Bitmap bitmap, Options options) {
        super(pool, bitmap, options);
    }

    RefCountedPdfBitmap(BitmapPool pool, Holder holder) {
        super(pool, holder);
    }

    @Override
    public synchronized Rect getViewport() {
        return _viewport;
    }

    /**
     * @param viewport the rendered part of the page; copied
     */
    public synchronized void setViewport(Rect viewport) {
        _viewport = viewport == null ? null : new Rect(viewport);
    }

    @Override
    public synchronized float getScalingFactor() {
        return _scalingFactor;
    }

    public synchronized void setScalingFactor(float scalingFactor) {
        _scalingFactor = scalingFactor;
    }

    public synchronized Rect getCropBox() {
        return _cropBox;
    }

    /**
     * @param cropBox the page's crop box, or null when unknown; copied
     */
    public synchronized void setCropBox(Rect cropBox) {
        _cropBox = cropBox == null ? null : new Rect(cropBox);
    }

    @Override
    public RefCountedPdfBitmap toPdf() {
        RefCountedPdfBitmap pdfBitmap = super.toPdf();
        pdfBitmap.setViewport(getViewport());
        pdfBitmap.setScalingFactor(getScalingFactor());
        pdfBitmap.setCropBox(getCropBox());
        return pdfBitmap;
    }
}
