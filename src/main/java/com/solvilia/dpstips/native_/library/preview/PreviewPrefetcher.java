/*
 * Walks a prioritized list of folios and loads each preview that is not already cached, first in
 * the starting orientation and then once more in the other, storing each result in the cache. The
 * work runs as a chain with one step at a time: start trims the cache on the executor, a task then
 * finds the next uncached descriptor, the preview provider loads it, a cache task stores it, and
 * that task schedules the next search. The iterator and orientation state are shared across these
 * steps and guarded by the instance lock. The done signal fires when descriptors run out, when a
 * step is cancelled, or when the search throws. cancel only sets a flag that the scheduling
 * methods check.
 */
package com.solvilia.dpstips.native_.library.preview;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Orientation;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Responsible for pre-fetching previews into the cache.
 */
class PreviewPrefetcher
{
  private final int _portraitWidth;
  private final int _landscapeWidth;
  private final PreviewCache _cache;
  private final FolioPreviewProvider _previewProvider;
  private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
  private final Collection<Folio> _foliosToCache;
  /**
   * One handler instance serves every load request, so it detaches itself from each finished
   * request before acting on it.
   */
  private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
    @Override
    public void onDispatch(FolioPreviewProvider.RequestFuture message) {
      message.getDoneSignal().remove(this);
      if (!message.isCancelled()) {
        RefCountedBitmap bitmap = null;
        try {
          bitmap = message.get();
        } catch (InterruptedException e) {
          DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to interruption.", message.getDescriptor());
        } catch (ExecutionException e) {
          DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to an error.", message.getDescriptor());
        }

        // A failed or empty load skips caching and moves on to the next descriptor instead of
        // ending the chain.
        if (bitmap == null) {
          scheduleGetNextPreviewTask();
        } else {
          scheduleCacheTask(bitmap, message.getDescriptor());
        }
      } else {
        // We've been cancelled. Dispatch the done signal and die.
        _doneSignal.dispatch(null);
      }
    }
  };
  private final SignalFactory.SignalImpl<Void> _doneSignal;

  private Orientation _currentOrientationToFetch;
  /**
   * Stays true until the iterator has been restarted for the other orientation, so that switch can
   * happen at most once.
   */
  private boolean _shouldCacheOtherOrientation;
  private Iterator<Folio> _folioIterator;
  /**
   * Volatile because cancel is not synchronized and may run on a different thread from the
   * scheduling methods that read the flag.
   */
  private volatile boolean _cancelled = false;
  BackgroundExecutor _executor;

  PreviewPrefetcher(PreviewCache cache, FolioPreviewProvider previewProvider, PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator, int portraitWidth, int landscapeWidth, List<Folio> foliosByPriority, Orientation initialOrientation, SignalFactory signalFactory, BackgroundExecutor executor)
  {
	_cache = cache;
	_previewProvider = previewProvider;
	_loadPriorityGenerator = priorityGenerator;
    _portraitWidth = portraitWidth;
    _landscapeWidth = landscapeWidth;
    _foliosToCache = foliosByPriority;
    _currentOrientationToFetch = initialOrientation;
    _doneSignal = signalFactory.createSignal();
    _executor = executor;
    _shouldCacheOtherOrientation = true;
    _folioIterator = foliosByPriority.iterator();
  }

  public synchronized void start()
  {
    if (_cancelled) {
      throw new IllegalStateException("Cannot restart a stopped prefetcher!");
    }

    // Trim out any previews with foliocentric keys which don't correspond to one of the
    // folios we are going to cache. This is necessary to make sure the cache doesn't ever grow unbounded.
    Callable<Void> task = new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // Trim the cache on a background thread. After trimming is done, start the actual prefetching task.
        _cache.trimCache(_foliosToCache);
        return null;
      }
    };

    // Prefetching starts only from done(), so no descriptor is searched until trimming has
    // finished. If trimming throws, the chain still continues, because only cancellation stops it
    // here.
    FutureTask<Void> futureTask = new FutureTask<Void>(task) {
      @Override
      protected void done() {
        super.done();
        if (!this.isCancelled()) {
          scheduleGetNextPreviewTask();
        } else {
          _doneSignal.dispatch(null);
        }
      }
    };

    _executor.execute(futureTask);
  }

  public void cancel()
  {
    _cancelled = true;
  }

  private synchronized boolean hasNextDescriptor()
  {
    // A width of zero or less disables an orientation, which also keeps PreviewDescriptor from
    // throwing for that width. The second clause covers the one pending switch to the other
    // orientation.
    return (_folioIterator.hasNext() && getCurrentWidth() > 0) || (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0);
  }

  private synchronized PreviewDescriptor getNextDescriptor()
  {
    if (_folioIterator.hasNext() && getCurrentWidth() > 0) {
      return new PreviewDescriptor(_folioIterator.next(), _currentOrientationToFetch, getCurrentWidth());
    } else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0) {
      switchToOtherOrientation();
      // After the switch, _shouldCacheOtherOrientation is false and the iterator restarts over a
      // non-empty collection with a positive width, so this recursion goes only one level deep.
      return getNextDescriptor();
    } else {
      return null;
    }
  }

  private synchronized void scheduleGetNextPreviewTask()
  {
    if (_cancelled) {
      return;
    }

    Callable<PreviewDescriptor> callable = new Callable<PreviewDescriptor>() {
      @Override
      public PreviewDescriptor call() throws Exception {
        // Already cached descriptors are skipped here, on the executor, so only cache misses reach
        // the provider. An interrupt ends the search with null, which then ends the chain.
        while (hasNextDescriptor() && !Thread.interrupted()) {
          PreviewDescriptor descriptor = getNextDescriptor();
          if (!_cache.isCached(descriptor)) {
            return descriptor;
          }
        }
        return null;
      }
    };

    FutureTask<PreviewDescriptor> task = new FutureTask<PreviewDescriptor>(callable) {
      @Override
      protected void done() {
        super.done();

        // Locking the prefetcher serializes this step with the other scheduling methods that read
        // and advance the shared state.
        synchronized (PreviewPrefetcher.this) {
          if (!this.isCancelled()) {
            PreviewDescriptor descriptor = null;
            try {
              descriptor = this.get();
            } catch (Exception ex) {
              DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, ex, "Exception while getting next descriptor! Precaching will stop prematurely.");
            }

            if (descriptor != null) {
              scheduleLoadTask(descriptor);
            } else {
              _doneSignal.dispatch(null);
            }
          } else {
            // We've been cancelled. Dispatch the done signal and die.
            _doneSignal.dispatch(null);
          }
        }
      }
    };

    _executor.execute(task);
  }

  private synchronized void scheduleLoadTask(final PreviewDescriptor descriptor)
  {
    if (_cancelled) {
      return;
    }

    // Each load gets a new priority from the generator, so loads with the same reason are ordered
    // by when they were scheduled.
    FolioPreviewProvider.RequestFuture requestFuture = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
    requestFuture.getDoneSignal().add(_loadDoneHandler);
    DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", android.os.Process.myTid(), descriptor);
    _previewProvider.submit(requestFuture);
  }

  private synchronized void scheduleCacheTask(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor)
  {
    if (_cancelled) {
      return;
    }

    // Retain our bitmap.
    bitmap.retain();

    // Schedule a task to cache the bitmap.
    Callable<Void> task = new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        _cache.cachePreview(bitmap, descriptor);
        return null;
      }
    };

    // done() gives back the retain taken above whether caching succeeded, failed or was cancelled.
    // The cache takes its own retain for each entry it stores.
    FutureTask<Void> futureTask = new FutureTask<Void>(task) {
      @Override
      protected void done() {
        super.done();
        bitmap.release();
        if (!this.isCancelled()) {
          scheduleGetNextPreviewTask();
        } else {
          _doneSignal.dispatch(null);
        }
      }
    };

    _executor.execute(futureTask);
  }

  private int getCurrentWidth() {
    return (_currentOrientationToFetch == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth);
  }

  private int getOtherWidth() {
    return (_currentOrientationToFetch == Orientation.PORTRAIT ? _landscapeWidth : _portraitWidth);
  }

  private void switchToOtherOrientation() {
    if (!_shouldCacheOtherOrientation) {
      throw new IllegalStateException("Should not cache other orientation!");
    }

    // For example, starting in PORTRAIT, all folios are walked in portrait, then the iterator
    // restarts and walks them again in LANDSCAPE.
    _currentOrientationToFetch = (_currentOrientationToFetch == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT);
    _folioIterator = _foliosToCache.iterator();
    _shouldCacheOtherOrientation = false;
  }
}
