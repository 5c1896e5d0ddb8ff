/*
 * AssetView is an Android View that shows one folio asset as a bitmap produced by an
 * AbstractRenderer, and loads or frees that bitmap as its lifecycle delegate reports the content
 * near, in view, far or outside. Lifecycle callbacks record whether the asset should be rendered
 * and either start a render or release everything, while scaling and viewport calls from the folio
 * view reschedule renders through _loadAndUnloadRunnable on the main thread. Finished bitmaps
 * reach postBitmap, which reposts itself to the main thread and parks the bitmap in _postedBitmap;
 * onDraw then moves it into _canvasBitmap, releasing the reference it replaces. A FULL ready state
 * removes this view as a visibility blocker and any other state adds it back.
 */
package com.solvilia.dpstips.native_.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.content.delegates.ContentLifecycleDelegate;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.Asset;
import com.solvilia.dpstips.native_.foliomodel.PdfAsset;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.BitmapUtils;
import com.solvilia.dpstips.native_.utils.UiUtils;
import com.solvilia.dpstips.native_.utils.concurrent.CalledFromWrongThreadException;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {
  /**
   * MAIN makes loadContent render synchronously on the calling thread and post the result at once;
   * BACKGROUND starts renderAsync and receives the bitmap through a FutureCallback.
   */
  public enum ThreadPreference {
    MAIN,
    BACKGROUND
  }

  protected final Asset _asset;
  protected final AbstractRenderer _renderer;
  protected final LoadPriority.ContentType _contentType;
  protected final Rect _currentViewport = new Rect();

  /**
   * Pending asynchronous render; null or done means loadContent may start a new one, so at most
   * one async render is in flight per view.
   */
  private ListenableFuture<RefCountedBitmap> _future = null;
  /**
   * Bitmap received but not yet drawn; this view holds one reference, which is released when
   * replaced or reset, or handed over to _canvasBitmap by onDraw.
   */
  protected RefCountedBitmap _postedBitmap = null;
  protected RefCountedBitmap _canvasBitmap = null;
  /**
   * Factor after the adjuster; for a scalable renderer loadContent renders only while this differs
   * from _anchorScalingFactor, and onDraw draws a bitmap only if it was rendered at exactly this
   * factor.
   */
  protected float _scalingFactor = 1.0f;
  // Multiplier applied to incoming scaling factors.
  protected float _scalingFactorAdjuster = 1.0f;
  protected float _anchorScalingFactor = 1.0f; // Anchor content view's scaling factor.
  /**
   * True while a scale gesture is still running; setViewportWhenScaled clears instead of loading
   * until the gesture completes.
   */
  private boolean _scaleActive = false;
  /**
   * While true loadContent returns without rendering; postBitmap sets it, cancelAndReset and
   * postLoadContent clear it.
   */
  protected boolean _isBitmapRendered = false;
  protected final Rect _canvasBitmapRect = new Rect();
  /**
   * Fixed at construction from the asset size and bitmap config, and reported by getMemoryEstimate
   * for the states that keep a bitmap.
   */
  private final int _memoryEstimate;
  protected final ContentLifecycleDelegate _lifecycleDelegate;

  @Inject ThreadUtils _threadUtils;
  @Inject MemoryManager _memoryManager;
  @Inject BitmapUtils _bitmapUtils;
  @Inject FolioViewModel _folioViewModel;

  public AssetView(Context context, Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
    super(context);

    ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

    // Field injection above runs first, so these checks throw only after the graph has filled the
    // @Inject fields, which the estimate below needs.
    if (renderer == null) {
      throw new IllegalArgumentException("Renderer is null");
    }

    if (asset == null) {
      throw new IllegalArgumentException("Asset is null");
    }

    if (asset.size == null) {
      throw new IllegalArgumentException("Asset size is null");
    }

    _asset = asset;
    _renderer = renderer;
    _contentType = contentType;

    // Auto scale fit pdf.
    float autoScaleFitFactor;

    // PDF assets are estimated at the folio's anchor scale, e.g. a 1000x800 asset with anchor
    // scale 1.5 is measured as 1500x1200 pixels; other assets use their size unchanged.
    if (_asset instanceof PdfAsset) {
      autoScaleFitFactor = _folioViewModel.getCurrentFolioAnchorScale();
    } else {
      autoScaleFitFactor = 1f;
    }

    // PDF TILE_FOREGROUND content uses RGB_565, everything else ARGB_8888.
    final Bitmap.Config imageQuality = (_asset instanceof PdfAsset && contentType == LoadPriority.ContentType.TILE_FOREGROUND) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;

    _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * autoScaleFitFactor), Math.round(_asset.size.height * autoScaleFitFactor), imageQuality);

    // Each callback removes any pending _loadAndUnloadRunnable and marks it completed, so a
    // delayed post from postLoadContent cannot later override the newer lifecycle decision held in
    // _shouldRenderAsset.
    _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
      @Override
      public void onNear(int distance, WindowLocation location) {
        super.onNear(distance, location);

        // The renderer gets the new priority before loadContent asks it to render, so the request
        // carries the current state and distance.
        _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, distance));
        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
        _loadRunnableCompleted = true;
        _shouldRenderAsset = true;
        loadContent(ThreadPreference.BACKGROUND);
      }

      @Override
      public void onInView() {
        super.onInView();

        _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
        _loadRunnableCompleted = true;
        _shouldRenderAsset = true;
        loadContent(ThreadPreference.BACKGROUND);
      }

      @Override
      public void onFar(int distance, WindowLocation location) {
        super.onFar(distance, location);

        // Background types keep rendering while FAR; every other type unloads, matching
        // getMemoryEstimate, which counts FAR memory only for background types.
        switch (contentType) {
          case OVERLAY_BACKGROUND:
          case TILE_BACKGROUND:
            _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, distance));
            _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
            _loadRunnableCompleted = true;
            _shouldRenderAsset = true;
            loadContent(ThreadPreference.BACKGROUND);
            break;
          default:
            _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
            _loadRunnableCompleted = true;
            _shouldRenderAsset = false;
            unloadInternal();
            break;
        }
      }

      @Override
      public void onOutside() {
        super.onOutside();

        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
        _loadRunnableCompleted = true;
        _shouldRenderAsset = false;
        unloadInternal();
      }

      @Override
      public void onExitFar() {
        super.onExitFar();

        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
        _loadRunnableCompleted = true;
        _shouldRenderAsset = false;
        unloadInternal();
      }
    };

    // Content starts hidden behind this blocker; setReadyState(FULL) lifts it once a bitmap is
    // posted.
    _lifecycleDelegate.addVisibilityBlocker(this);
  }

  @Override
  public ContentLifecycleDelegate getLifecycleDelegate() {
    return _lifecycleDelegate;
  }

  @Override
  public void onImmediateScreenEnter() {

    // Only background types render synchronously on entering the screen, so they have a bitmap
    // without waiting for an async result.
    switch (_contentType) {
      case OVERLAY_BACKGROUND:
      case TILE_BACKGROUND:

        loadContent(ThreadPreference.MAIN);
        break;
      default:
        break;
    }
  }

  @Override
  public void onImmediateScreenExit() {
  }

  // Immediate posts cancel any pending render; otherwise the load is delayed unless one is already pending.
  private void postLoadContent(boolean immediate) {

    // Immediate posts run at once; delayed posts wait 500 ms and are skipped while a run is still
    // pending, so a burst of viewport changes collapses into one run.
    if (!_threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
    }

    // Clearing _isBitmapRendered lets the runnable's loadContent render again, and a cancelled
    // future reports isDone, so renderAsync is not blocked by the old request.
    if (immediate) {
      _isBitmapRendered = false;
      _loadRunnableCompleted = false;

      if (_future != null) {
        _future.cancel(true);
      }

      _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
    } else if (_loadRunnableCompleted) {
      _loadRunnableCompleted = false;
      _isBitmapRendered = false;
      _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
    }
  }

  /**
   * Three gates apply in order: nothing already rendered, then a non-scalable renderer or a factor
   * away from the anchor (anchor 1.0 with factor 2.0 renders, factor 1.0 does not), then the
   * thread choice.
   */
  private void loadContent(final ThreadPreference thread) {

    if (!_isBitmapRendered) {
      if (!_renderer.isViewportScalable() || _scalingFactor != _anchorScalingFactor) {
        if (thread == ThreadPreference.MAIN) {

          DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), hashCode());

          // Cancelling first keeps a late async result from replacing the synchronously rendered
          // bitmap.
          if (_future != null) {
            _future.cancel(true);
          }

          try {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", this.getClass().getSimpleName(), hashCode(), _contentType, _asset.uri);
            postBitmap(_renderer.render());
          } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Interrupted while synchronously displaying poster!");
            cancelAndReset();
          } catch (ExecutionException e) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Exception thrown while synchronously displaying poster!");
            cancelAndReset();
          } catch (OutOfMemoryError e) {
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
            cancelAndReset();
            _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
          }
        } else {

          DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), hashCode(), _asset.uri);

          if (_future == null || _future.isDone()) {
            // No async render is started once the content is OUTSIDE.
            if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE) {
              _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onFailure(Throwable t) {
                  if (t instanceof OutOfMemoryError) {
                    DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                    _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                  } else if (!(t instanceof CancellationException)) {
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, t, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);
                  }
                }

                @Override
                public void onSuccess(RefCountedBitmap result) {
                  // Whatever thread delivers this, postBitmap reposts itself to the main thread
                  // before touching fields.
                  postBitmap(result);
                }
              });
            }
          }
        }
      }
    }
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public boolean setLayerType(int layerType) {
    return false;
  }

  @Override
  public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {

    // IN_VIEW always counts the full estimate; NEAR counts it except for viewport types; FAR
    // counts it only for background types; OUTSIDE and EXIT_FAR count nothing.
    switch (lifecycleState) {
      case IN_VIEW:
        return _memoryEstimate;

      case NEAR:
        switch (_contentType) {
          case OVERLAY_VIEWPORT:
          case TILE_VIEWPORT:
            return 0;
          default:
            return _memoryEstimate;
        }

      case FAR:
        switch (_contentType) {
          case OVERLAY_BACKGROUND:
          case TILE_BACKGROUND:
            return _memoryEstimate;
          default:
            return 0;
        }

      case OUTSIDE:
      case EXIT_FAR:
        return 0;
    }

    // Reached only for lifecycle states not listed in the switch.
    throw new IllegalArgumentException("Unhandled state: " + lifecycleState);
  }

  @Override
  public void setScalingFactor(float anchorFactor, float factor, Rect viewPort, boolean completed) {

    // The adjuster scales both factors, e.g. adjuster 0.5, anchor 2 and factor 3 give anchor 1.0
    // and factor 1.5.
    final float calculatedFactor = factor * _scalingFactorAdjuster;
    _anchorScalingFactor = anchorFactor * _scalingFactorAdjuster;
    _scaleActive = !completed;

    if (_renderer.isViewportScalable()) {

      if (calculatedFactor <= 0) {
        throw new IllegalArgumentException("Scaling factor must be greater than 0");
      }

      // The renderer is told only about real changes to the factor or viewport.
      if (calculatedFactor != _scalingFactor) {
        _scalingFactor = calculatedFactor;
        _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
      }

      if (!_currentViewport.equals(viewPort)) {

        if (viewPort != null) {
          _currentViewport.set(viewPort);
        } else {
          _currentViewport.setEmpty();
        }

        _renderer.setViewport(viewPort);
      }

      // At gesture end the old bitmaps are dropped; back at anchor scale loadContent will not
      // render, so the view stays blocked, otherwise an immediate reload is posted if the viewport
      // touches the view and the content is in view.
      if (completed) {
        cancelAndReset();

        if (_scalingFactor == _anchorScalingFactor) {
          _lifecycleDelegate.addVisibilityBlocker(this);
        } else if (isRelativeRectInViewBounds(viewPort) && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
          postLoadContent(true);
        }
      }
    } else {
      // Non-scalable renderers always get the anchor factor twice and skip the positive-factor
      // check.
      _scalingFactor = calculatedFactor;
      _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
    }
  }

  @Override
  public void setViewportWhenScaled(Rect viewport, boolean blip) {
    // Only renderers that produce Bitmaps specifically for a viewport care about this call.
    if (_renderer.isViewportScalable() && (!_currentViewport.equals(viewport) || !blip)) {

      if (viewport != null) {
        _currentViewport.set(viewport);
      } else {
        _currentViewport.setEmpty();
      }

      if (_future == null || _future.isDone()) {
        _renderer.setViewport(viewport);

        // A blip posts the delayed load, any other change posts immediately; during a scale or out
        // of view the bitmaps are cleared instead.
        if (!_scaleActive && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW && isRelativeRectInViewBounds(viewport)) {
          postLoadContent(!blip);
        } else {
          cancelAndReset();
        }
      }
    }
  }

  private void postBitmap(final RefCountedBitmap refCountedBitmap) {

    // All field updates below must happen on the main thread, so off-thread calls repost this
    // method with no delay.
    if (!_threadUtils.isMainThread()) {
      _threadUtils.postOnUiThread(new Runnable() {
        @Override
        public void run() {
          postBitmap(refCountedBitmap);
        }
      }, 0, false);
    } else {

      DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), hashCode());

      _isBitmapRendered = true;
      _future = null;

      // The same object is already owned, so releasing it here would drop the reference still in
      // use.
      if (_postedBitmap == refCountedBitmap) {
        // No need to assign or release anything since the posted bitmap hasn't changed.
        setReadyState(IContentLifecycle.ReadyState.FULL);
      } else if (refCountedBitmap != null) { // Sanity check - should always have a Bitmap otherwise the paint will be empty.

        // Release old reference to avoid leaking Bitmaps.
        if (_postedBitmap != null) {
          _postedBitmap.release();
          _postedBitmap = null;
        }

        _postedBitmap = refCountedBitmap;

        setReadyState(IContentLifecycle.ReadyState.FULL);

        UiUtils.postInvalidateWithCompatibility(this);

        boolean rendererViewportEmpty = _renderer.getViewport() == null || _renderer.getViewport().isEmpty();
        boolean currentViewportEmpty = _currentViewport == null || _currentViewport.isEmpty();

        // Re-render when both viewports are set and the rendered viewport no longer matches the current one.
        if (_renderer.isViewportScalable() && !rendererViewportEmpty && !currentViewportEmpty && !equalRectWithinThreshold(_currentViewport, refCountedBitmap.getViewport())) {
          // The renderer gets the newer viewport before the delayed load so the next render
          // targets it.
          _renderer.setViewport(_currentViewport);
          postLoadContent(false);
        }
      }
    }
  }

  /**
   * Rect is in view coordinates and must be non-empty and overlap the view; with a 200x100 view,
   * (-50,-20,10,5) overlaps, while (200,0,300,50) does not because its left edge is not below the
   * width.
   */
  protected boolean isRelativeRectInViewBounds(Rect rect) {
    return rect != null && !rect.isEmpty() && rect.right > 0 && rect.bottom > 0 && rect.left < getWidth() && rect.top < getHeight();
  }

  /**
   * Ready state goes to NONE first so visibility is blocked before the future is cancelled, the
   * renderer cancelled and both bitmap references released.
   */
  private void cancelAndReset() {
    _isBitmapRendered = false;
    setReadyState(IContentLifecycle.ReadyState.NONE);

    if (_future != null) {
      _future.cancel(true);
      _future = null;
    }

    _renderer.cancel();

    if (_postedBitmap != null) {
      _postedBitmap.release();
      _postedBitmap = null;
    }

    if (_canvasBitmap != null) {
      // May still be on canvas, so this may execute before the View draws again.
      _canvasBitmap.release();
      _canvasBitmap = null;

      setBackgroundColor(Color.TRANSPARENT);

      // HACK Clear the view.  Setting the background color does not always cause a view.invalidate(), which could cause the AssetView
      // not to be cleared/redawn until the next draw cycle.
      if (getVisibility() == View.VISIBLE) {
        setVisibility(View.INVISIBLE);
        setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Lifecycle callbacks that leave range use this to also unload the renderer; scale and viewport
   * paths only call cancelAndReset.
   */
  private void unloadInternal() {
    cancelAndReset();
    _renderer.unload();
  }

  /**
   * Ready state and visibility blocking always change together.
   */
  private void setReadyState(IContentLifecycle.ReadyState readyState) {
    _lifecycleDelegate.setReadyState(readyState);

    if (readyState == IContentLifecycle.ReadyState.FULL) {
      _lifecycleDelegate.removeVisibilityBlocker(this);
    } else {
      _lifecycleDelegate.addVisibilityBlocker(this);
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " - " + _asset.uri;
  }

  /**
   * Positions and sizes may differ by up to 2 pixels each, e.g. (0,0,100,100) matches
   * (2,1,102,100) but not (3,0,103,100).
   */
  private boolean equalRectWithinThreshold(Rect rect, Rect other) {
    return Math.abs(rect.left - other.left) < 3 &&
            Math.abs(rect.top - other.top) < 3 &&
            Math.abs(rect.width() - other.width()) < 3 &&
            Math.abs(rect.height() - other.height()) < 3;
  }

  /**
   * Handing _postedBitmap over at draw time means the bitmap being drawn is released only once a
   * newer one actually reaches the canvas.
   */
  @Override
  public void onDraw(Canvas canvas) {
    // If we have a posted Bitmap (pending a draw), we release the old canvas Bitmap and take over
    // the posted one.
    if (_postedBitmap != null) {
      if (_canvasBitmap != null) {
        _canvasBitmap.release();
        _canvasBitmap = null;
      }

      _canvasBitmap = _postedBitmap;
      _postedBitmap = null;
    }

    if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {

      if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null) {

        // Exact float comparison: a bitmap from any other factor is not drawn, and the canvas is
        // cleared until the new render arrives.
        if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
          // DRAW VIEWPORT/PARTIAL CANVAS - the Bitmap's source rect may only be a sub region of the View and the Bitmap
          // contents match the current scaling factor so draw it.
          canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null);
          DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getViewport(), _asset.uri);
        } else {
          // SCALING FACTOR MISMATCH CLEAR CANVAS - the bitmap was rendered for a different scaling factor than the current one.
          canvas.drawColor(Color.TRANSPARENT);
          DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
        }

      } else {
        // DRAW FULL CANVAS - Bitmap is drawn over the full View's dimensions.
        final int width = getWidth();
        final int height = getHeight();
        _canvasBitmapRect.set(0, 0, width, height);

        canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);

        DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
      }
    } else {
      // DRAW NULL CANVAS - no Bitmap available; clear the canvas.
      canvas.drawColor(Color.TRANSPARENT);

      DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
    }
  }

  // Posted on the main thread to load or unload content depending on the latest lifecycle change.
  private boolean _shouldRenderAsset = false;
  /**
   * True when no run is pending; postLoadContent posts a delayed run only while this is true.
   */
  private boolean _loadRunnableCompleted = true;
  /**
   * _shouldRenderAsset is read when the run executes, so the latest lifecycle decision wins, and
   * the finally block marks the run completed even if loading throws.
   */
  private final Runnable _loadAndUnloadRunnable = new Runnable() {

    @Override
    public void run() {
      try {
        if (_shouldRenderAsset) {
          loadContent(ThreadPreference.BACKGROUND);
        } else {
          cancelAndReset();
        }
      } finally {
        _loadRunnableCompleted = true;
      }
    }
  };
}
