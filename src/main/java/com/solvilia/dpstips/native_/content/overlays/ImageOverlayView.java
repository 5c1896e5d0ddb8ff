/*
 * Draws an image overlay's asset inside the overlay's bounds, in one of two modes chosen at
 * construction. With asset scaling on, sizing and drawing fall through to AssetView and the
 * rectangle and dimension fields stay null. Otherwise the constructor sets the screen rect, crop
 * box and dimensions from the bounds for the orientation and configures the renderer. onDraw then
 * swaps in a posted bitmap, places it with updateRects and paints the overlay background around
 * it. onSizeChanged keeps the screen rect and renderer window matched to the view's size.
 */
package com.solvilia.dpstips.native_.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.solvilia.dpstips.native_.content.AbstractRenderer;
import com.solvilia.dpstips.native_.content.AssetView;
import com.solvilia.dpstips.native_.content.LoadPriority;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.ImageOverlay;
import com.solvilia.dpstips.native_.foliomodel.PdfAsset;
import com.solvilia.dpstips.native_.foliomodel.RasterAsset;
import com.solvilia.dpstips.native_.foliomodel.ScalingBehavior;
import com.solvilia.dpstips.native_.image.RefCountedPdfBitmap;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView {

    /**
     * Reused on every draw so painting the background allocates no new rectangles.
     */
    private final Background _background = new Background();
    /**
     * View-sized area; starts at the overlay bounds for the orientation and is then replaced by
     * the view size in onSizeChanged.
     */
    private final Rect _screenRect;
    /**
     * Where updateRects places the content inside the screen rect; the background is painted
     * outside it.
     */
    private final Rect _overlayRect;

    private final ImageOverlay _overlay;
    private final Article _article;

    /**
     * Content size used in placement; starts at the declared asset size and is replaced by a PDF
     * bitmap's crop box when one is drawn.
     */
    private final Rect _cropBox;

    /**
     * Indicates whether this view is managed by the asset scaling system or not.
     */
    private final boolean _useAssetScaling;

    /**
     * Overlay bounds size for the orientation, with _assetDimensions as the declared content size;
     * both are null in asset-scaling mode.
     */
    private final Dimension _overlayDimensions;
    private final Dimension _assetDimensions;

    public ImageOverlayView(Context context, Article article, ImageOverlay overlayData, Asset asset, Orientation orientation,
                            AbstractRenderer renderer, LoadPriority.ContentType type, SignalFactory signalFactory, boolean scale) {
        super(context, asset, renderer, type, signalFactory);

        // Null article or overlay data throws at once, before any field is set.
        if (article == null) {
            throw new IllegalArgumentException("Article is null");
        }

        if (overlayData == null) {
            throw new IllegalArgumentException("Overlay is null");
        }

        _article = article;
        _overlay = overlayData;
        _useAssetScaling = scale;

        if (_useAssetScaling) {
            _screenRect = null;
            _cropBox = null;
            _overlayRect = null;
            _overlayDimensions = null;
            _assetDimensions = null;

        } else {
            _screenRect = new Rect();
            _cropBox = new Rect();
            _overlayRect = new Rect();

            // Any orientation other than PORTRAIT uses the landscape bounds.
            if (orientation == Orientation.PORTRAIT) {
                _screenRect.set(0, 0, _overlay.portraitBounds.width(),
                        _overlay.portraitBounds.height());
                _overlayDimensions = new Dimension(
                        _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
            } else {
                _screenRect.set(0, 0, _overlay.landscapeBounds.width(),
                        _overlay.landscapeBounds.height());
                _overlayDimensions = new Dimension(
                        _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
            }

            // For raster assets the declared size comes from the overlay's asset for this
            // orientation, not from _asset; that asset must carry a size or the constructor
            // throws.
            if (_asset instanceof RasterAsset) {
                final Asset pdfAsset;

                if (orientation == Orientation.PORTRAIT) {
                    pdfAsset = overlayData.portraitAsset;
                } else {
                    pdfAsset = overlayData.landscapeAsset;
                }

                if (pdfAsset.size == null) {
                    throw new IllegalArgumentException("pdfAsset size is null");
                }

                // This is not a PdfAsset, so we have to create the cropBox manually
                _cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
                _assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);

            } else {
                _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
                _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
            }

            if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
                // Takes the smaller ratio so the asset fits both ways; example: overlay 400x300
                // and asset 800x400 give min(0.5, 0.75) = 0.5. With NONE the adjuster keeps its
                // inherited value.
                _scalingFactorAdjuster = Math.min((float) _overlayDimensions.width / _assetDimensions.width,
                        (float) _overlayDimensions.height / _assetDimensions.height);
            }

            // The renderer gets the same sizes and justification that updateRects later uses to
            // place the bitmap.
            _renderer.setScalingBehavior(_overlay.scalingBehavior);
            _renderer.setContentDeclaredSize(_assetDimensions);
            _renderer.setWindowSize(_overlayDimensions);
            _renderer.setHorizontalJustification(_overlay.horizontalJustification);
            _renderer.setVerticalJustification(_overlay.verticalJustification);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        if (_useAssetScaling) {
            super.onSizeChanged(w, h, oldw, oldh);

        } else {
            // In this mode the actual view size becomes both the screen rect and the renderer
            // window, replacing the overlay bounds set in the constructor.
            _screenRect.set(0, 0, w, h);
            _renderer.setWindowSize(new Dimension(w, h));
            DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)",
                    true, _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (_useAssetScaling) {
            super.onDraw(canvas);

        } else {

            // A newly posted bitmap replaces the drawn one, and the old bitmap is released before
            // its reference is dropped.
            if (_postedBitmap != null) {
                if (_canvasBitmap != null) {
                    _canvasBitmap.release();
                    _canvasBitmap = null;
                }

                _canvasBitmap = _postedBitmap;
                _postedBitmap = null;
            }

            // With a scalable viewport the bitmap is drawn only when it has a non-empty viewport,
            // the current scale differs from the anchor scale and the bitmap was rendered at the
            // current scale; otherwise transparent is drawn.
            if(_renderer.isViewportScalable()){
                if (_canvasBitmap != null
                        && _canvasBitmap.getViewport() != null
                        && !_canvasBitmap.getViewport().isEmpty()
                        && ((_scalingFactor != _anchorScalingFactor) && (_canvasBitmap.getScalingFactor() == _scalingFactor))) {
                    updateRects(_canvasBitmap.getViewport());
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                } else {
                    canvas.drawColor(Color.TRANSPARENT);
                }
            } else {
                // Without a bitmap the current viewport is used for placement, so the background
                // and placeholder still land correctly.
                updateRects(_canvasBitmap == null ? _currentViewport : _canvasBitmap.getViewport());

                paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

                if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                } else {
                    // Clipping first keeps the placeholder color inside the bitmap rect instead of
                    // filling the whole canvas.
                    canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
                    canvas.drawColor(_overlay.pdfBackgroundColor);
                }
            }
        }
    }

    private void paintBackgroundColor(Canvas canvas, Rect backgroundColorRect, int backgroundColor) {
        // Splits the area outside the rect into four strips; example: canvas 1000x800 and rect
        // (100,50,900,750) give above (0,0,1000,50), bottom (0,750,1000,800), left (0,50,100,750)
        // and right (900,50,1000,750).
        _background.above.set(0, 0, canvas.getWidth(), backgroundColorRect.top);
        _background.bottom.set(0, backgroundColorRect.bottom, canvas.getWidth(), canvas.getHeight());
        _background.left.set(0, backgroundColorRect.top, backgroundColorRect.left, backgroundColorRect.bottom);
        _background.right.set(backgroundColorRect.right, backgroundColorRect.top, canvas.getWidth(), backgroundColorRect.bottom);
        _background.paint.setColor(backgroundColor);

        // Empty strips, such as when the rect touches a canvas edge, are skipped.
        if (!_background.above.isEmpty()) {
            canvas.drawRect(_background.above, _background.paint);
        }
        if (!_background.left.isEmpty()) {
            canvas.drawRect(_background.left, _background.paint);
        }
        if (!_background.right.isEmpty()) {
            canvas.drawRect(_background.right, _background.paint);
        }
        if (!_background.bottom.isEmpty()) {
            canvas.drawRect(_background.bottom, _background.paint);
        }
    }


    private void updateRects(Rect viewport) {
        Rect canvasCropBox = null;
        // Only a PDF bitmap with pixels supplies a crop box, and a non-empty one overwrites
        // _cropBox for later draws too.
        if ((_canvasBitmap instanceof RefCountedPdfBitmap) && (_canvasBitmap.getBitmap() != null)) {
            canvasCropBox = ((RefCountedPdfBitmap) _canvasBitmap).getCropBox();
        }

        if (canvasCropBox != null && !canvasCropBox.isEmpty()) {
            _cropBox.set(canvasCropBox);
        }

        // Get the original overlay rect
        _overlayRect.set(PdfUtils.calculateOverlayRect(
                new Dimension(_screenRect.width(), _screenRect.height()),
                new Dimension(_cropBox.width(), _cropBox.height()),
                _overlay.scalingBehavior,
                _scalingFactor,
                _overlay.verticalJustification,
                _overlay.horizontalJustification));

        // The placement starts from the calculated overlay rect and may then be moved by the
        // viewport.
        int left = _overlayRect.left;
        int top = _overlayRect.top;

        // The viewport can only push the start right or down, never left or up of the overlay
        // rect.
        if (viewport != null && !viewport.isEmpty()) {
            left = Math.max(left, viewport.left);
            top = Math.max(top, viewport.top);
        }

        // A PDF drawn with a scalable viewport uses the bitmap's own pixel size; every other case
        // stretches it to the overlay rect's size.
        if((_asset instanceof PdfAsset) && _renderer.isViewportScalable() && _canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
            _canvasBitmapRect.set(left,
                    top,
                    left + _canvasBitmap.getBitmap().getWidth(),
                    top + _canvasBitmap.getBitmap().getHeight());
        } else {
            _canvasBitmapRect.set(left,
                    top,
                    left + _overlayRect.width(),
                    top + _overlayRect.height());
        }

        // Snap edges that are within a few pixels of the screen rect onto it, so small
        // rounding differences don't leave the bitmap drawn slightly off
        if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC
                && _overlayDimensions.equals(_assetDimensions)
                && (Math.abs(_assetDimensions.width - _cropBox.width()) < 3)
                && (Math.abs(_assetDimensions.height - _cropBox.height()) < 3)) {

            // Each edge within 2 pixels of the screen edge snaps onto it; example: left 2 with
            // screen left 0 becomes 0, while left 3 stays 3.
            _canvasBitmapRect.left = ((Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3) ? _screenRect.left : _canvasBitmapRect.left);
            _canvasBitmapRect.top = ((Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3) ? _screenRect.top : _canvasBitmapRect.top);
            _canvasBitmapRect.right = ((Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3) ? _screenRect.right : _canvasBitmapRect.right);
            _canvasBitmapRect.bottom = ((Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3) ? _screenRect.bottom : _canvasBitmapRect.bottom);

            // The overlay rect takes the snapped rect, so the background is painted only outside
            // the snapped area.
            _overlayRect.set(_canvasBitmapRect);
        }
    }

    @Override
    public ImageOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    /**
     * Holds the four background strips and the paint that paintBackgroundColor fills.
     */
    private class Background {

        public final Rect above;
        public final Rect bottom;
        public final Rect left;
        public final Rect right;
        public final Paint paint;

        public Background() {
            above = new Rect();
            bottom = new Rect();
            left = new Rect();
            right = new Rect();
            paint = new Paint();
        }
    }
}
