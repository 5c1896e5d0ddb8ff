/*
 * Executes commands on a cached thread pool whose threads are named by ThreadUtils from the
 * "BackgroundExecutor" prefix.
 */
package com.solvilia.dpstips.native_.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {

    private Executor _instance;

    @Inject
    public BackgroundExecutor() {
        // The cached pool starts a new thread whenever none is idle, so commands never wait for a
        // free one.
        _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
    }

    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }
}
