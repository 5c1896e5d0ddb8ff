package com.solvilia.dpstips.native_.library.preview;

import android.os.Process;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loads one preview for every request that shares a descriptor: memory cache first, then disk,
 * then remote, each later step only when the earlier one yields no bitmap. Every pending future
 * gets the same single result, after which the state stays DONE and new requests are refused. All
 * state is guarded by this object's monitor.
 */
class RequestFulfiller
{
	private static enum State
	{
		INITIALIZED,
        LOADING_FROM_DISK,
        LOADING_REMOTE_RESOURCE,
		DONE,
	}

	private State _state = State.INITIALIZED;
	private final Set<FolioPreviewProvider.RequestFuture> _requestFutures = new LinkedHashSet<>();
	private final PreviewDescriptor _descriptor;
	private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
	private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
	private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
	private final SignalFactory.SignalImpl<Result> _doneSignal;

	private FutureTask<RefCountedBitmap> _currentTask = null;

	public RequestFulfiller(
			final PreviewDescriptor descriptor,
			final PreviewCache memoryCache,
            final PreviewCache diskCache,
            final PreviewProvider remoteProvider,
			final PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
			final PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
			final SignalFactory signalFactory)
	{
		_descriptor = descriptor;
		_memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
		_diskLoadScheduler = diskLoadScheduler;
		_remoteLoadScheduler = remoteLoadScheduler;
		_doneSignal = signalFactory.createSignal();
	}

	/**
	 * @param requestFuture The request to fulfill.
	 * @return True if the request was added, false if the fulfiller is done or already has it.
	 */
	public synchronized boolean addRequestFuture(
			final FolioPreviewProvider.RequestFuture requestFuture)
	{
		// Read before the add so that the new request is compared against the priorities that were
		// already pending.
		final PreviewLoadPriority originalPriority = getHighestRequestPriority();

		// The first request starts the work; a later request with a higher priority restarts
		// the current load task with that priority.
		if(_state != State.DONE && _requestFutures.add(requestFuture))
		{
			if (_requestFutures.size() == 1)
			{
				beginWork();
			}
			else
			{
				// A smaller compareTo means a higher priority. Only a strictly higher one restarts
				// the task, so an equal priority keeps the running load.
				if (originalPriority != null &&
				    requestFuture.getPriority().compareTo(originalPriority) < 0)
				{
					updateCurrentLoadTask();
				}
			}
			return true;
		}

		return false;
	}

	public void removeRequestFuture(final FolioPreviewProvider.RequestFuture requestFuture)
	{
		synchronized (this)
		{
			// Nothing to remove once the work is done.
			if (_state == State.DONE)
			{
				return;
			}

			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Request Context] [%s] Removing future.", _descriptor, requestFuture.getPriority().toString());

			if (!_requestFutures.remove(requestFuture))
			{
				return;
			}

			final PreviewLoadPriority nextPriority = getHighestRequestPriority();
			// A null priority means no requests are left. Completing with null releases the
			// futures and cancels any running load.
			if (nextPriority == null)
			{
				if (_requestFutures.size() != 0)
				{
					throw new IllegalStateException("Couldn't find next priority, yet there are outstanding requests!");
				}
				// There were no futures left, so call handleCompletion...
				handleCompletion(null);
				return;
			}

			// If the removed request had a higher priority than any remaining one, restart the
			// task with the next highest priority.
			if (requestFuture.getPriority().compareTo(nextPriority) < 0)
			{
				updateCurrentLoadTask();
			}
		}
	}

	public PreviewDescriptor getDescriptor()
	{
		return _descriptor;
	}

	public Signal<Result> getDoneSignal()
	{
		return _doneSignal;
	}

	/**
	 * Returns the priority that compares lowest, or null when there are no requests.
	 */
	private synchronized PreviewLoadPriority getHighestRequestPriority()
	{
		PreviewLoadPriority priority = null;
		for (final FolioPreviewProvider.RequestFuture future : _requestFutures)
		{
			PreviewLoadPriority nextPriority = future.getPriority();
			if (priority == null || nextPriority.compareTo(priority) < 0)
			{
				priority = nextPriority;
			}
		}
		return priority;
	}

	private synchronized void beginWork()
	{
		// Work has already started, so don't start a second load.
		if (_currentTask != null)
		{
			return;
		}

		RefCountedBitmap bitmap = null;
		try
		{
			// Runs on the caller's thread while holding the lock, so a memory-cache hit completes
			// the futures before this call returns.
			bitmap = _memoryCache.getPreview(_descriptor);
		}
		catch (final InterruptedException e)
		{
			// The memory cache shouldn't interrupt the thread.
			DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Retrieval from the memory cache isn't expected to be interruptable!");
		}

		if (bitmap != null)
		{
			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Loaded from memory cache.", Process.myTid(), _descriptor);

			// handleCompletion releases one reference after dispatching the result.
			bitmap.retain();
			handleCompletion(bitmap);
		}
		else
		{
			_state = State.LOADING_FROM_DISK;
			updateCurrentLoadTask();
		}
	}

	/**
	 * Only valid in a loading state. The new task is scheduled at the highest pending priority and
	 * replaces any running one.
	 */
	private synchronized void updateCurrentLoadTask()
	{
		// First determine what kind load to start (disk vs. remote) and the
		// associated provider/thread pool.
		final PreviewProvider loadProvider;
		final PrioritizedTaskScheduler<PreviewLoadPriority> loadScheduler;
		if (_state == State.LOADING_FROM_DISK)
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to load from disk.", Process.myTid(), _descriptor);
			loadProvider = _diskCache;
			loadScheduler = _diskLoadScheduler;
		}
		else if (_state == State.LOADING_REMOTE_RESOURCE)
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to remote load.", Process.myTid(), _descriptor);
			loadProvider = _remoteProvider;
			loadScheduler = _remoteLoadScheduler;
		}
		else
		{
			throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
		}

		// The task loads the preview from the chosen provider; null means the provider doesn't have it.
		final AtomicReference<RefCountedBitmap> bitmap = new AtomicReference<>(null);
		final AtomicBoolean cancelled = new AtomicBoolean(false);
		final PreviewProvider provider = loadProvider;
		final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>()
		{
			@Override
			public RefCountedBitmap call() throws Exception
			{
				final RefCountedBitmap result = provider.getPreview(_descriptor);
				bitmap.set(result);
				if (cancelled.get())
				{
					// The task was cancelled, so its result is discarded and released here.
					final RefCountedBitmap discarded = bitmap.getAndSet(null);
					if (discarded != null)
					{
						discarded.release();
					}
				}
				return result;
			}
		});

		// The listener runs on the thread that completes or cancels the task, so it synchronizes
		// on this fulfiller.
		task.addListener(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (RequestFulfiller.this)
				{
					if (task.isCancelled())
					{
						cancelled.set(true);
						final RefCountedBitmap discarded = bitmap.getAndSet(null);
						if (discarded != null)
						{
							discarded.release();
						}
						DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task [%s] about to be cancelled.", Process.myTid(), _descriptor, System.identityHashCode(this));
						// A superseded task is no longer current, so its cancellation is ignored;
						// its replacement was already scheduled. Only a cancelled current task is
						// rescheduled or completed here.
						if (_currentTask == task)
						{
							if (_requestFutures.size() > 0)
							{
								DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted but futures still exist.", Process.myTid(), _descriptor);
								updateCurrentLoadTask();
							}
							else
							{
								DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted and no more futures.", Process.myTid(), _descriptor);
								handleCompletion(null);
							}
						}
						return;
					}

					RefCountedBitmap bitmap = null;
					try
					{
						// Any other failure leaves bitmap null. On disk that leads to the remote
						// fallback; on remote it completes with null.
						bitmap = task.get();
					}
					catch (Exception e)
					{
						// A remote load that was interrupted without being cancelled is retried
						// while requests are still waiting.
						if (e.getCause() instanceof InterruptedException && !task.isCancelled() &&
						    _state == State.LOADING_REMOTE_RESOURCE && _requestFutures.size() > 0)
						{
							DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.", Process.myTid(), _descriptor);
							updateCurrentLoadTask();
							return;
						}
					}

					// If the disk load returned no bitmap, fall back to the remote load.
					// Otherwise complete with whatever was loaded.
					if (bitmap == null && _state == State.LOADING_FROM_DISK)
					{
						_state = State.LOADING_REMOTE_RESOURCE;
						updateCurrentLoadTask();
					}
					else
					{
						DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]", Process.myTid(), _descriptor, System.identityHashCode(bitmap), _state);
						handleCompletion(bitmap);
					}
				}
			}
		}, MoreExecutors.directExecutor());

		// Schedule the new task with the highest outstanding priority.
		PreviewLoadPriority priority = getHighestRequestPriority();
		DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Starting task [%s]", Process.myTid(), _descriptor, System.identityHashCode(task));
		loadScheduler.schedule(task, priority);

		// Cancel any in progress task.
		FutureTask<RefCountedBitmap> taskToCancel = _currentTask;
		// The new task must be current before the old one is cancelled. The cancel listener then
		// sees a different current task and doesn't reschedule.
		_currentTask = task;
		DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Current task now [%s]", Process.myTid(), _descriptor, System.identityHashCode(task));
		if (taskToCancel != null)
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cancelling task [%s]", Process.myTid(), _descriptor, System.identityHashCode(taskToCancel));
			// With true, the cancel interrupts a load that is already running.
			taskToCancel.cancel(true);
		}
	}

	private synchronized void handleCompletion(final RefCountedBitmap bitmap)
	{
		// Set first, so add and remove calls made while futures or signal handlers run return
		// early.
		_state = State.DONE;
		for (final FolioPreviewProvider.RequestFuture future : _requestFutures)
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].", Process.myTid(), _descriptor, System.identityHashCode(bitmap), System.identityHashCode(future));
			future.setFinalResult(bitmap);
		}

		// Dispatched while the lock is held, so handlers run before any other thread can touch
		// this fulfiller.
		_doneSignal.dispatch(new Result(this, bitmap));

		// After the signal dispatch, release our initial retain.
		if (bitmap != null)
		{
			bitmap.release();
		}

		// Empties the request set and cancels the task if it is still running.
		cleanUp();
	}

	private synchronized void cleanUp()
	{
		_requestFutures.clear();
		if (_currentTask != null)
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cleaning up current task [%s]", Process.myTid(), _descriptor, System.identityHashCode(_currentTask));
			final FutureTask<RefCountedBitmap> taskToCancel = _currentTask;
			_currentTask = null;
			taskToCancel.cancel(true);
		}
	}

	/**
	 * What the done signal carries: previewBitmap is null when no source had the preview or every
	 * request was removed.
	 */
	public static class Result
	{
		public final RefCountedBitmap previewBitmap;
		public final RequestFulfiller fulfiller;

		Result(final RequestFulfiller fulfiller, final RefCountedBitmap bitmap)
		{
			this.fulfiller = fulfiller;
			this.previewBitmap = bitmap;
		}
	}
}
