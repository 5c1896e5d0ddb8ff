/*
 * Serves folio preview bitmaps by routing every request for the same PreviewDescriptor to one
 * shared RequestFulfiller, which draws on a memory cache, a disk cache and a remote provider built
 * by the dependency factory. A caller gets a RequestFuture from getPreviewFuture and passes it to
 * submit, and the fulfiller later completes it. When a fulfiller finishes, its bitmap is copied
 * into the memory or disk cache if the folio is on the matching list and the descriptor still fits
 * the configured widths. Setting the orientation, a width or a folio list restarts the
 * prefetchers, which are given this provider and the cache to fill.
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
import com.solvilia.dpstips.native_.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Configuration fields below are guarded by the instance lock, which the synchronized methods and
 * the fulfiller done handler take; the fulfiller map is a concurrent map and is read and written
 * without that lock.
 */
@Singleton
public class FolioPreviewProvider {
	/**
	 * Holds the last prefetcher created for the memory cache; stays null until the start
	 * conditions in resetMemoryPrefetcher are first met, and may still hold one that was
	 * cancelled.
	 */
	private PreviewPrefetcher _memoryCachePrefetcher;

	private PreviewPrefetcher _diskCachePrefetcher;

	/**
	 * Null means no list was set yet; setters wrap the given list with
	 * Collections.synchronizedList so contains calls from the done handler are synchronized.
	 */
	private List<Folio> _foliosToCacheInMemory = null;
	private List<Folio> _foliosToCacheOnDisk = null;

	/**
	 * Zero means unset; prefetchers start only when at least one width is positive, and cached
	 * results must match these widths exactly.
	 */
	private int _portraitWidth = 0;
	private int _landscapeWidth = 0;
	/**
	 * Null blocks both prefetchers from starting.
	 */
	private Orientation _highPriorityOrientation = null;

	/**
	 * Runs when a fulfiller finishes; it unregisters itself and removes the map entry with the
	 * two-argument remove, so a newer fulfiller stored under the same descriptor is left in place.
	 */
	private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>() {
		@Override
		public void onDispatch(RequestFulfiller.Result result) {
			RequestFulfiller source = result.fulfiller;
			PreviewDescriptor descriptor = source.getDescriptor();
			source.getDoneSignal().remove(this);
			_descriptorToFulfillerMap.remove(descriptor, source);

			// Decide whether or not to locally cache this preview.
			RefCountedBitmap previewBitmap = result.previewBitmap;
			// A null bitmap means nothing is cached locally; the future side is not handled here.
			if (previewBitmap != null) {
				// This retain keeps the bitmap alive while cache tasks are queued; each
				// cacheInBackgroundThread call adds its own retain, and the release below balances
				// only this one.
				previewBitmap.retain();
				// Holding the lock keeps widths and folio lists from changing between the match
				// check and queueing the cache writes.
				synchronized (FolioPreviewProvider.this) {
					// Only cache if still viable. i.e. if the size hasn't changed.
					if (descriptorMatchesCurrentConfiguration(descriptor)) {
						// If we have the folio in the memory cache list, cache it there.
						if (_foliosToCacheInMemory != null && _foliosToCacheInMemory.contains(descriptor.folio)) {
							cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);
						}

						// If we have the folio in the disk cache list, cache it there.
						if (_foliosToCacheOnDisk != null && _foliosToCacheOnDisk.contains(descriptor.folio)) {
							cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
						}
					}
				}

				previewBitmap.release();
			}
		}
	};

	/**
	 * Registered on every submitted future; only a cancelled future is detached, and only from the
	 * fulfiller currently mapped to its descriptor, so if that fulfiller already finished and left
	 * the map nothing happens.
	 */
	private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>() {
		@Override
		public void onDispatch(RequestFuture source) {
			if (source.isCancelled()) {
				RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(source.getDescriptor());
				if (fulfiller != null) {
					fulfiller.removeRequestFuture(source);
				}
			}
		}

	};

	/**
	 * At most one fulfiller per descriptor at a time: entries go in through putIfAbsent in submit
	 * and leave through the done handler.
	 */
	private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

	FolioPreviewProviderDependencyFactory _dependencyFactory;
	SignalFactory _signalFactory;
	BackgroundExecutor _executor;
	private final PreviewCache _memoryCache;
	private final PreviewCache _diskCache;
	private final PreviewProvider _remoteProvider;

	private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
	private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

	/**
	 * The caches and remote provider are created once here and shared by every fulfiller; disk and
	 * remote loads get separate schedulers over the same executor, both allowing preemption.
	 */
	@Inject
	FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory, SignalFactory signalFactory, BackgroundExecutor executor) {
		_dependencyFactory = dependencyFactory;
		_signalFactory = signalFactory;
		_executor = executor;

		_memoryCache = _dependencyFactory.createMemoryCache();
		_diskCache = _dependencyFactory.createDiskCache();
		_remoteProvider = _dependencyFactory.createRemotePreviewProvider();

		_remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2,
				PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
		_diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2,
				PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
	}

	/**
	 * Creates an unsubmitted future whose RequestCallable only returns a value set later, so
	 * nothing loads until submit is called.
	 */
	public RequestFuture getPreviewFuture(PreviewDescriptor descriptor, PreviewLoadPriority priority) {
		return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
	}

	/**
	 * The cleanup handler is added first, so a cancellation arriving during the retry loop still
	 * reaches it.
	 */
	public void submit(RequestFuture future) {
		future.getDoneSignal().add(_requestFutureCleanupHandler);

		// Find or create a fulfiller for this descriptor and add the future to it.
		final PreviewDescriptor descriptor = future.getDescriptor();
		boolean added = false;
		RequestFulfiller fulfiller = null;
		// Two races are handled: another thread may insert a fulfiller first, making putIfAbsent
		// return theirs, or the found fulfiller may finish before addRequestFuture, making it
		// return false; either sets fulfiller to null and the loop starts over until the future
		// joins a live fulfiller.
		while (!added) {
			while (fulfiller == null) {
				fulfiller = _descriptorToFulfillerMap.get(descriptor);

				// No fulfiller exists. Create a new one and put it in the map.
				if (fulfiller == null) {
					fulfiller = new RequestFulfiller(descriptor, _memoryCache, _diskCache, _remoteProvider, _diskLoadScheduler,
							_remoteLoadScheduler, _signalFactory);
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
							android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));

					// Registered before the fulfiller is published in the map, so any thread that
					// finds it there finds it already hooked to the done handler.
					fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
					RequestFulfiller fulfillerInMap = _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);

					// Someone else must have put a fulfiller for this descriptor in while we were doing this
					// operation. Remove the done signal handler from our fulfiller, and we'll try to use theirs.
					if (fulfillerInMap != null) {
						DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
								"[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
								android.os.Process.myTid(), descriptor, System.identityHashCode(fulfillerInMap));
						fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
						fulfiller = null;
					}
				}

				// The fulfiller was found. Use it.
				else {
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
							android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
					break;
				}
			}

			// Try to add the future.
			added = fulfiller.addRequestFuture(future);

			// If we couldn't add the future to our fulfiller, try the whole thing again from the top.
			if (!added) {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
						"[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
						android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
				fulfiller = null;
			}

			else {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
						android.os.Process.myTid(), descriptor, System.identityHashCode(fulfiller));
			}
		}
	}

	/**
	 * Orientation affects both prefetchers, so both restart even when the value is unchanged.
	 */
	public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation) {
		_highPriorityOrientation = orientation;
		resetBothPrefetchers();
	}

	/**
	 * Restarts only on a change or while unset: 0 to 768 restarts, 768 to 768 does nothing, 768 to
	 * 1024 restarts, and 0 to 0 restarts again.
	 */
	public synchronized void setPortraitWidthToCache(int width) {
		if (_portraitWidth == 0 || _portraitWidth != width) {
			_portraitWidth = width;
			resetBothPrefetchers();
		}
	}

	/**
	 * synchronizedList wraps the caller's list as a view rather than copying it, so later edits by
	 * the caller show through; only the memory prefetcher is restarted.
	 */
	public synchronized void setFoliosToCacheInMemory(List<Folio> folios) {
		_foliosToCacheInMemory = Collections.synchronizedList(folios);
		resetMemoryPrefetcher();
	}

	public synchronized void setFoliosToCacheOnDisk(List<Folio> folios) {
		_foliosToCacheOnDisk = Collections.synchronizedList(folios);
		resetDiskPrefetcher();
	}

	/**
	 * Empties the memory list, cancels both prefetchers and trims the memory cache against the
	 * empty list; an interruption during the trim is swallowed and the method returns normally.
	 */
	public synchronized void stopCachingAndClearMemoryCache() {
		_foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
		if (_memoryCachePrefetcher != null) {
			_memoryCachePrefetcher.cancel();
		}
		if (_diskCachePrefetcher != null) {
			_diskCachePrefetcher.cancel();
		}

		try {
			_memoryCache.trimCache(_foliosToCacheInMemory);
		} catch (InterruptedException e1) {
		}
	}

	/**
	 * Always cancels the old prefetcher; a new one starts only with an orientation, a non-empty
	 * folio list and a positive width, e.g. portrait 768 with landscape 0 is enough.
	 */
	private synchronized void resetMemoryPrefetcher() {
		if (_memoryCachePrefetcher != null) {
			_memoryCachePrefetcher.cancel();
		}

		if (_highPriorityOrientation != null && _foliosToCacheInMemory != null && !_foliosToCacheInMemory.isEmpty() && (_portraitWidth > 0 || _landscapeWidth > 0)) {
			_memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_memoryCache, this, new PreviewLoadPriority.PreviewLoadPriorityGenerator(
					PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE), _portraitWidth, _landscapeWidth, _foliosToCacheInMemory, _highPriorityOrientation);
			_memoryCachePrefetcher.start();
		}
	}

	/**
	 * Same flow as the memory prefetcher but for the disk cache, its folio list and the
	 * DISK_PRE_CACHE load reason.
	 */
	private synchronized void resetDiskPrefetcher() {
		if (_diskCachePrefetcher != null) {
			_diskCachePrefetcher.cancel();
		}

		// Don't start unless:
		// * We have an orientation to prefetch.
		// * We have folios to cache.
		// * We have a valid width set.
		if (_highPriorityOrientation != null && _foliosToCacheOnDisk != null && !_foliosToCacheOnDisk.isEmpty()
				&& (_portraitWidth > 0 || _landscapeWidth > 0)) {
			_diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_diskCache, this,
					new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE), _portraitWidth, _landscapeWidth, _foliosToCacheOnDisk,
					_highPriorityOrientation);
			_diskCachePrefetcher.start();
		}
	}

	private synchronized void resetBothPrefetchers() {
		resetMemoryPrefetcher();
		resetDiskPrefetcher();
	}

	/**
	 * Example: with portrait width 768, a PORTRAIT descriptor of width 768 matches and one of
	 * width 1024 does not; a LANDSCAPE descriptor is compared only against _landscapeWidth.
	 */
	private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor) {
		return (descriptor.orientation == Orientation.PORTRAIT && descriptor.dimensions.width == _portraitWidth)
				|| (descriptor.orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == _landscapeWidth);
	}

	/**
	 * The retain here is released in done, which FutureTask calls after success, an exception or
	 * cancellation, so the count balances even if cachePreview throws.
	 */
	private synchronized void cacheInBackgroundThread(RefCountedBitmap bitmap, PreviewDescriptor descriptor, PreviewCache cache) {
		bitmap.retain();

		final PreviewCache finalCache = cache;
		final RefCountedBitmap finalBitmap = bitmap;
		final PreviewDescriptor finalDescriptor = descriptor;

		_executor.execute(new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				finalCache.cachePreview(finalBitmap, finalDescriptor);
				return null;
			}
		}) {
			@Override
			protected void done() {
				finalBitmap.release();
			};
		});
	}

	/**
	 * Returns a result set beforehand instead of computing one; volatile so a value set on one
	 * thread is seen by the thread that runs the task.
	 */
	static class RequestCallable implements Callable<RefCountedBitmap> {
		private volatile RefCountedBitmap _refCountedBitmap = null;

		@Override
		public RefCountedBitmap call() throws Exception {
			return _refCountedBitmap;
		}

		public void setFinalResult(RefCountedBitmap refCountedBitmap) {
			_refCountedBitmap = refCountedBitmap;
		}

	}

	/**
	 * A FutureTask completed from outside through setFinalResult rather than by running a loader;
	 * its done signal fires on both completion and cancellation.
	 */
	public static class RequestFuture extends FutureTask<RefCountedBitmap> {
		private volatile RequestCallable _callable;
		private final PreviewDescriptor _descriptor;
		private final PreviewLoadPriority _priority;
		private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

		RequestFuture(RequestCallable callable, PreviewDescriptor descriptor, PreviewLoadPriority priority, SignalFactory signalFactory) {
			super(callable);
			_callable = callable;
			_descriptor = descriptor;
			_priority = priority;
			_doneSignal = signalFactory.createSignal();
		}

		/**
		 * Stores the result and then runs the task so get returns it; on an already cancelled or
		 * completed FutureTask, run does nothing, and clearing _callable makes later calls skip
		 * storing.
		 */
		public void setFinalResult(RefCountedBitmap refCountedBitmap) {
			RequestCallable callable = _callable;
			if (callable != null) {
				callable.setFinalResult(refCountedBitmap);
			}
			this.run();
			_callable = null;
		}

		public PreviewLoadPriority getPriority() {
			return _priority;
		}

		public PreviewDescriptor getDescriptor() {
			return _descriptor;
		}

		public Signal<RequestFuture> getDoneSignal() {
			return _doneSignal;
		}

		/**
		 * Dispatching after super.done lets listeners such as the cleanup handler see the final
		 * cancelled or completed state.
		 */
		@Override
		protected void done() {
			super.done();
			_doneSignal.dispatch(this);
		}
	}
}
