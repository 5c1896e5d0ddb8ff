package com.solvilia.dpstips.native_.utils.concurrent;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs at most a fixed number of tasks at once on an executor, starting queued tasks in priority
 * order. The priority that compares smallest runs first (as LoadPriority and PreviewLoadPriority
 * compare: an in-view load is smaller than a far one); a null priority runs after every other, and
 * equal priorities run in the order they were scheduled.
 *
 * Scheduling a task that is already queued moves it to its new priority; scheduling one that is
 * running only records the new priority, so a task never runs twice at once. With
 * {@link PreemptionOptions#ALLOWED}, a queued task that outranks the lowest-ranked running task
 * cancels that task (with interrupt) to free its slot; the canceled task is not queued again, its
 * owner reschedules it if it still wants it.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>> {

    public enum PreemptionOptions {
        ALLOWED, NOT_ALLOWED
    }

    /**
     * A scheduled task, its priority and its place among equal priorities.
     */
    private static final class Entry<P> {
        final Runnable task;
        P priority;
        long sequence;
        ListenableFutureTask<Void> wrapper = null;
        FutureTask<Void> cancellable = null;
        boolean preempted = false;

        Entry(Runnable task, P priority, long sequence) {
            this.task = task;
            this.priority = priority;
            this.sequence = sequence;
        }
    }

    private final Executor _executor;
    private final int _maxSimultaneousTasks;
    private final PreemptionOptions _preemptionOptions;

    private final Comparator<Entry<P>> _comparator = new Comparator<Entry<P>>() {
        @Override
        public int compare(Entry<P> lhs, Entry<P> rhs) {
            int result = comparePriorities(lhs.priority, rhs.priority);
            if (result == 0) {
                result = lhs.sequence < rhs.sequence ? -1 : (lhs.sequence == rhs.sequence ? 0 : 1);
            }
            return result;
        }
    };
    private final PriorityQueue<Entry<P>> _queue = new PriorityQueue<Entry<P>>(11, _comparator);
    private final Map<Runnable, Entry<P>> _queuedEntries = new HashMap<Runnable, Entry<P>>();
    private final Map<Runnable, Entry<P>> _runningEntries = new LinkedHashMap<Runnable, Entry<P>>();
    private long _nextSequence = 0;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
    }

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions) {
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
        _preemptionOptions = preemptionOptions == null ? PreemptionOptions.NOT_ALLOWED : preemptionOptions;
    }

    /**
     * Runs the task now if a slot is free, otherwise queues it by priority. A task already queued
     * is moved to the new priority; a running one keeps running.
     *
     * @param task     the task; a Future (such as a ListenableFutureTask) that is done when its
     *                 turn comes is skipped
     * @param priority smaller runs first; null runs last
     */
    public void schedule(Runnable task, P priority) {
        if (task == null) {
            throw new NullPointerException("task must not be null");
        }
        final Entry<P> victim;
        synchronized (this) {
            Entry<P> running = _runningEntries.get(task);
            if (running != null) {
                running.priority = priority;
                return;
            }

            Entry<P> entry = _queuedEntries.get(task);
            if (entry != null) {
                _queue.remove(entry);
                entry.priority = priority;
                entry.sequence = _nextSequence++;
            } else {
                entry = new Entry<P>(task, priority, _nextSequence++);
                _queuedEntries.put(task, entry);
            }
            _queue.add(entry);

            startQueuedTasks();
            victim = findPreemptionVictim();
        }

        if (victim != null) {
            preempt(victim);
        }
    }

    /**
     * Cancels all tasks: queued ones are dropped (and canceled when they are Futures, so that
     * whoever waits on them hears of it) and running ones are canceled with interrupt.
     */
    public void cancelAll() {
        final List<Entry<P>> queued;
        final List<Entry<P>> running;
        synchronized (this) {
            queued = new ArrayList<Entry<P>>(_queue);
            _queue.clear();
            _queuedEntries.clear();
            running = new ArrayList<Entry<P>>(_runningEntries.values());
        }

        // Cancelled outside the lock: listeners of the tasks run on this thread and may schedule
        // again.
        for (Entry<P> entry : queued) {
            if (entry.task instanceof Future) {
                ((Future<?>) entry.task).cancel(false);
            }
        }
        for (Entry<P> entry : running) {
            cancelRunning(entry);
        }
    }

    private int comparePriorities(P lhs, P rhs) {
        if (lhs == null) {
            return rhs == null ? 0 : 1;
        }
        if (rhs == null) {
            return -1;
        }
        return lhs.compareTo(rhs);
    }

    /**
     * Starts queued tasks while slots are free. Must hold the lock.
     */
    private void startQueuedTasks() {
        while (_runningEntries.size() < _maxSimultaneousTasks && !_queue.isEmpty()) {
            Entry<P> entry = _queue.poll();
            _queuedEntries.remove(entry.task);
            if (entry.task instanceof Future && ((Future<?>) entry.task).isDone()) {
                // Canceled or finished while it waited.
                continue;
            }
            run(entry);
        }
    }

    private void run(final Entry<P> entry) {
        Runnable target = entry.task;
        if (!(target instanceof Future)) {
            entry.cancellable = new FutureTask<Void>(target, null);
            target = entry.cancellable;
        }
        ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(target, null);
        entry.wrapper = wrapper;
        _runningEntries.put(entry.task, entry);
        wrapper.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(entry);
            }
        }, MoreExecutors.directExecutor());
        try {
            _executor.execute(wrapper);
        } catch (RejectedExecutionException e) {
            _runningEntries.remove(entry.task);
            throw e;
        }
    }

    private synchronized void onTaskComplete(Entry<P> entry) {
        if (_runningEntries.get(entry.task) == entry) {
            _runningEntries.remove(entry.task);
        }
        startQueuedTasks();
    }

    /**
     * The running task to give way to the best queued task, or null. Must hold the lock.
     */
    private Entry<P> findPreemptionVictim() {
        if (_preemptionOptions != PreemptionOptions.ALLOWED || _queue.isEmpty()
                || _runningEntries.size() < _maxSimultaneousTasks) {
            return null;
        }
        int pendingPreemptions = 0;
        Entry<P> worst = null;
        for (Entry<P> running : _runningEntries.values()) {
            if (running.preempted) {
                pendingPreemptions++;
            } else if (worst == null || _comparator.compare(running, worst) > 0) {
                worst = running;
            }
        }
        // Slots already being freed go to the best queued tasks first.
        if (worst == null || pendingPreemptions >= _queue.size()) {
            return null;
        }
        if (comparePriorities(_queue.peek().priority, worst.priority) < 0) {
            worst.preempted = true;
            return worst;
        }
        return null;
    }

    /**
     * Cancels a preempted task on the executor, so its listeners never run inside a caller that
     * holds its own locks while scheduling.
     */
    private void preempt(final Entry<P> victim) {
        Runnable cancel = new Runnable() {
            @Override
            public void run() {
                cancelRunning(victim);
            }
        };
        try {
            _executor.execute(cancel);
        } catch (RejectedExecutionException e) {
            cancel.run();
        }
    }

    /**
     * A Future task is canceled itself, so its owner sees the cancellation; any other task is
     * interrupted through the FutureTask it runs in, so its slot stays taken until it returns.
     */
    private void cancelRunning(Entry<P> entry) {
        if (entry.task instanceof Future) {
            ((Future<?>) entry.task).cancel(true);
        } else if (entry.cancellable != null) {
            entry.cancellable.cancel(true);
        }
    }
}
