package com.solvilia.dpstips.native_.content;

import android.graphics.Rect;

import com.solvilia.dpstips.native_.foliomodel.Dimension;
import com.solvilia.dpstips.native_.foliomodel.HorizontalJustification;
import com.solvilia.dpstips.native_.foliomodel.ScalingBehavior;
import com.solvilia.dpstips.native_.foliomodel.VerticalJustification;
import com.solvilia.dpstips.native_.image.RefCountedBitmap;
import com.solvilia.dpstips.native_.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Base class for renderers that render a resource on a prioritized scheduler.
 */
public abstract class AbstractRenderer {
	// The ListenableFuture keeping track of our render Task
	private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

	// The current LoadPriority of this renderer
	private LoadPriority _loadPriority = null;

	// The TaskScheduler that this renderer will schedule its load or render Task
	// to
	private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;

	/**
	 * Constructs a new AbstractRenderer which will schedule render Tasks to the
	 * passed-in PrioritizedTaskScheduler
	 * 
	 * @param taskScheduler
	 *            The scheduler to which the render Task should be
	 *            scheduled
	 */
	public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
		_taskScheduler = taskScheduler;
	}

	/**
	 * Generates a ListenableFuture to render this resource asynchronously and
	 * returns it. The render is scheduled according to this renderer's last set
	 * loadPriority
	 * 
	 * @param callback
	 *            an optional callback FutureCallback that gets called when the
	 *            render is finished
	 * @return A ListenableFuture tracking the rendered result
	 * @throws IllegalStateException
	 *             if the renderers loadPriority has not been set before calling
	 *             this method
	 */
	public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback) {
		// Fails before any task is created, so a missing priority leaves no task behind.
		if (_loadPriority == null) {
			throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
		}

		ListenableFutureTask<RefCountedBitmap> resultTask;
		// Repeated calls share one pending task. On this path the passed callback is not
		// registered, so only the first caller's callback fires.
		if (_renderTask != null) {
			// We've already generated a ListenableFutureTask to render this
			// resource, if the user wants the result, we just want to give them
			// our task, not create a new one with the _loadPriority set
			resultTask = _renderTask;
		} else {
			// We haven't scheduled a render yet, let's create a
			// ListenableFutureTask and schedule it
			resultTask = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
				@Override
				public RefCountedBitmap call() throws Exception {
					return render();
				}
			});

			// Completion clears _renderTask, so the next renderAsync starts a fresh render.
			// Cancellation also ends in onFailure and clears it.
			Futures.addCallback(resultTask, new FutureCallback<RefCountedBitmap>() {
				@Override
				public void onFailure(Throwable t) {
					clearRenderTask();
				}

				@Override
				public void onSuccess(RefCountedBitmap result) {
					clearRenderTask();
				}
			}, MoreExecutors.directExecutor());

			if (callback != null) {
				Futures.addCallback(resultTask, callback, MoreExecutors.directExecutor());
			}

			// Scheduling and storing the task both happen under the lock, so a concurrent
			// setLoadPriority always sees the scheduled task.
			_taskScheduler.schedule(resultTask, _loadPriority);

			_renderTask = resultTask;
		}

		return resultTask;
	}

	/**
	 * Sets the priority that this renderer will load its resource. If the
	 * loadPriority is different from the prior set loadPriority, this renderer
	 * will reschedule its pending Task with the new loadPriority.
	 * 
	 * @param priority
	 *            The loadPriority this renderer should use when issuing a
	 *            render task or rescheduling one if one was already issued
	 */
	public synchronized void setLoadPriority(LoadPriority priority) {
		// Priorities are compared by reference. A pending task is rescheduled before the new
		// priority is stored.
		if (priority != _loadPriority) {
			if (_renderTask != null) {
				_taskScheduler.schedule(_renderTask, priority);
			}

			_loadPriority = priority;
		}
	}

	/**
	 * Cancels the render task and unsubscribes this renderer from it's internal
	 * ListenableFuture
	 */
	public synchronized void cancel() {
		if (_renderTask != null) {
			// Passing true interrupts a render already running, which render reports as
			// InterruptedException.
			_renderTask.cancel(true);
		}

		_renderTask = null;
	}

	/**
	 * Clears the member variable _renderTask in a lock safe way
	 */
	private synchronized void clearRenderTask() {
		// Synchronized because the completion callbacks run on whichever thread finishes the task.
		_renderTask = null;
	}

	/**
	 * Performs the render of this resource and returns it as a Bitmap
	 * 
	 * @return The rendered resource in the form of a Bitmap
	 * @throws InterruptedException
	 *             If an interrupt call was invoked on the thread rendering this
	 *             resource and the render broke out early
	 * @throws OutOfMemoryError
	 *             If a Bitmap can not be allocated to render this
	 *             resource
	 */
	public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

	/**
	 * The methods below are no-op defaults that subclasses override for viewport and layout
	 * handling.
	 */
	public boolean isViewportScalable() {
		return false;
	}

	public void setScalingFactor(float horizontalScaling, float verticalScaling) {
	}

	public void setViewport(Rect rect) {
	}

	public Rect getViewport() {
		return null;
	}
	
	public void setContentDeclaredSize(Dimension size) {
	}
	
	public void setScalingBehavior(ScalingBehavior scalingBehavior) {
	}
	
	public void unload(){
		
	}

	public void setWindowSize(Dimension parentDimension) {
	}

	public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
	}

	public void setVerticalJustification(VerticalJustification verticalJustification) {
	}
}
