/*
 * Limits how many overlay action runnables run at once on a supplied executor, holding the rest in
 * a first-in-first-out queue. Each started runnable is wrapped in a future task whose completion
 * listener frees its slot and starts the next queued runnable. Running tasks are tracked in a set
 * and a map that share the same future-task keys and are always updated together. Queued and
 * running work can be cancelled by id, by id and event type, or all at once, and every method
 * holds the instance lock.
 */
package com.solvilia.dpstips.native_.content.overlays.binding;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class OverlayActionTaskScheduler {
    /**
     * A limit below 1 is rejected, since no runnable could ever start.
     */
    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }

        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /** Runs the runnable right away, or queues it if no capacity is available */
    public synchronized void schedule(
            Runnable runnable,
            String id,
            OnEventOverlayBinding.Type event)
    {
        // With a limit of 2 and two tasks running, a third call lands here and waits until one of
        // the two completes.
        if (!hasCapacityToRun() || _isPaused) {
            QueuedRunnable queuedRunnable = new QueuedRunnable(runnable, id, event);
            // If the queue refuses the entry, the runnable is only logged and then dropped.
            if (!_queue.offer(queuedRunnable)) {
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
            }
            return;
        }

        Wrapper wrapper = wrap(runnable, id, event);
        // Both collections are keyed by the future task, not the caller's runnable, because that
        // future is what the completion listener reports back.
        _runnableToWrapper.put(wrapper.task, wrapper);
        _runningTasks.add(wrapper.task);

        _executor.execute(wrapper.task);
    }

    /** Removes all tasks with the given id */
    public synchronized void cancelTasksById(String id) {
        // Queued entries go first, so cancelling running tasks below cannot pull a matching queued
        // entry into a freed slot.
        for (Iterator<QueuedRunnable> queuedRunnableIt = _queue.iterator(); queuedRunnableIt.hasNext();) {
            QueuedRunnable qr = queuedRunnableIt.next();
            if (qr.id.equals(id)) { queuedRunnableIt.remove(); }
        }

        // Iterates a copy because cancel fires the listener synchronously, and its call to
        // runNextTask may add a new task to the set.
        for (Iterator<Runnable> runningTaskIt = new ArrayList<Runnable>(_runningTasks).iterator(); runningTaskIt.hasNext();) {
            Runnable r = runningTaskIt.next();
            Wrapper w = _runnableToWrapper.get(r);
            if (w != null && w.id.equals(id)) {
                _runnableToWrapper.remove(r);
                _runningTasks.remove(r);
                // Passing true to cancel interrupts the task if it is already running.
                w.cancel();
            }
        }
    }

    /** Removes all tasks with the given id and event type */
    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event) {
        for (Iterator<QueuedRunnable> queuedRunnableIt = _queue.iterator(); queuedRunnableIt.hasNext();) {
            QueuedRunnable qr = queuedRunnableIt.next();
            if (qr.id.equals(id) && qr.event == event) { queuedRunnableIt.remove(); }
        }

        for (Iterator<Runnable> runningTaskIt = new ArrayList<Runnable>(_runningTasks).iterator(); runningTaskIt.hasNext();) {
            Runnable r = runningTaskIt.next();
            Wrapper w = _runnableToWrapper.get(r);
            if (w != null && w.id.equals(id) && w.event == event) {
                _runnableToWrapper.remove(r);
                _runningTasks.remove(r);
                w.cancel();
            }
        }
    }

    /** Cancels all scheduled runnables */
    public synchronized void cancelAll() {
        // Clearing the queue first leaves the listeners fired by the cancels below with nothing to
        // start.
        _queue.clear();

        Wrapper w;
        for (Iterator<Runnable> it = _runningTasks.iterator(); it.hasNext();) {
            w = _runnableToWrapper.get(it.next());
            // Removed before the cancel, so the listener's own removal finds nothing and does not
            // change the set under this iterator.
            it.remove();
            if (w != null) { w.cancel(); }
        }

        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Runs on normal completion, failure or cancellation, freeing one slot before pulling the next
     * queued runnable.
     */
    private synchronized void onTaskComplete(final Runnable task, String id) {
        _runnableToWrapper.remove(task);
        _runningTasks.remove(task);

        runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable task, final String id, OnEventOverlayBinding.Type event) {
        // The future carries no result, so null is its value.
        final ListenableFutureTask<Void> futureTask = ListenableFutureTask.create(task, null);
        futureTask.addListener(new Runnable() {
            @Override public void run() { onTaskComplete(futureTask, id); }
        }, MoreExecutors.directExecutor());

        return new Wrapper(futureTask, id, event);
    }

    private synchronized void runNextTask() {
        if (!_isPaused) {
            QueuedRunnable next = _queue.poll();
            // The queued runnable goes back through schedule, which checks capacity and pause
            // state again.
            if (next != null) {
                schedule(next.runnable, next.id, next.event);
            }
        }
    }

    private static final class Wrapper {
        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
            this.task = task;
            this.id = id;
            this.event = event;
        }

        void cancel() {
            task.cancel(true);
        }
    }

    private static final class QueuedRunnable {
        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;

        QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }
    }

    private final Executor _executor;
    private final int _maxSimultaneousTasks;
    /**
     * Queued runnables start in the order they were offered.
     */
    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
    /**
     * Keyed by the wrapping future task, so one instance scheduled twice gets separate entries.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    private boolean _isPaused = false;
    /**
     * Maps each running future task to its id and event, so the cancel methods can match running
     * tasks by those values.
     */
    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();
}
