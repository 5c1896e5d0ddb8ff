package com.solvilia.dpstips.native_.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * Used for scheduling tasks.
 */
public class TaskScheduler {
    /**
     * Holds each Runnable as submitted, not its wrapper; its size is what counts against the
     * limit.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    private boolean _isPaused = false;
    /**
     * Every task in the running set has an entry here, added in schedule and removed in
     * onTaskComplete.
     */
    private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();
    private final Executor _executor;
    private final BlockingQueue<Runnable> _queue;
    private final int _maxSimultaneousTasks;

    /**
     * Package-private; a limit below 1 would leave every task queued forever, so it is rejected.
     */
    TaskScheduler(Executor executor, BlockingQueue<Runnable> queue,
                  int maxSimultaneousTasks){

        if (maxSimultaneousTasks < 1){
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _queue = queue;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /**
     * Either immediately executes the task or stores it in the executor's queue as
     * a pending task.  When the task finishes running, it will remove itself from
     * the running set and then dispatch the next pending task.
     */
    public synchronized void schedule(Runnable task){
        // While paused, new tasks are queued even if capacity is free; tasks already running keep
        // going.
        if (hasCapacityToRun() && !_isPaused && !_runningTasks.contains(task)){
            ListenableFutureTask<Void> futureTask = wrap(task);
            // The same Runnable scheduled again while running is queued until its current run
            // completes.
            _taskToWrapper.put(task, futureTask);
            _runningTasks.add(task);
            _executor.execute(futureTask);
        } else {
            // add throws IllegalStateException if a bounded queue is full.
            _queue.add(task);
        }
    }

    /**
     * Continues execution of tasks after being paused.
     */
    public synchronized void resume() {
        if (_isPaused == true) {
            _isPaused = false;
            // Starts queued tasks up to the limit; each completion then starts the next.
            runNextTask();
        }
    }

    /**
     * Pauses execution of tasks.
     */
    public synchronized void pause() {
        _isPaused = true;
    }

    /**
     * Returns whether execution of tasks is paused
     */
    public synchronized boolean isPaused() {
        return _isPaused;
    }

    /**
     * Tries to cancel a running task, interrupting its thread.
     */
    public synchronized void cancel(Runnable task){
        ListenableFuture<Void> futureTask = _taskToWrapper.get(task);
        if (futureTask != null){
            // Has no effect on queued tasks or ones already finished.
            futureTask.cancel(true);
        }
    }

    /**
     * Cancels all tasks (that are queued or running).
     */
    public synchronized void cancelAll(){
        // Cleared first because each cancel below runs the completion listener, which would
        // otherwise start queued tasks.
        _queue.clear();

        Iterator<Runnable> iter = _runningTasks.iterator();
        while (iter.hasNext()){
            Runnable task = iter.next();
            ListenableFuture<Void> futureTask = _taskToWrapper.get(task);
            // Removed through the iterator before cancelling, because the listener also removes
            // the task from the set and would break the iteration.
            iter.remove();
            futureTask.cancel(true);
        }
    }

    synchronized Set<Runnable> getRunningTasks(){
        return new LinkedHashSet<Runnable>(_runningTasks);
    }

    synchronized boolean hasCapacityToRun(){
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Runs once per wrapper, whether it finished, failed or was cancelled.
     */
    private synchronized void onTaskComplete(Runnable task) {
        _taskToWrapper.remove(task);
        _runningTasks.remove(task);
        runNextTask();
    }

    private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
        ListenableFutureTask<Void> futureTask = ListenableFutureTask.create(task, null);
        futureTask.addListener(new Runnable() {
            @Override
            public void run() {
                // With the same-thread executor this runs on the thread that completes the future,
                // or immediately if it is already done.
                onTaskComplete(task);
            }
        }, MoreExecutors.directExecutor());
        return futureTask;
    }

    private synchronized void runNextTask() {
        // Each queued task is polled at most once, so a copy of a running task that goes back
        // to the queue does not stop the ones behind it.
        for (int i = _queue.size(); i > 0 && hasCapacityToRun() && !_isPaused; i--) {
            Runnable task = _queue.poll();
            // schedule is reentrant here since both methods share this object's lock.
            schedule(task);
        }
    }
}
