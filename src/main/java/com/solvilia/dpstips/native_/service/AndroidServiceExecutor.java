/*
 * Executor that runs commands on a cached thread pool owned by an in-process Android service,
 * binding to that service on first use. Until the binding completes, execute queues commands and
 * starts a single bind. onServiceConnected stores the service and replays the queue through
 * execute. The executor's own monitor guards _service, _connecting and the queue handling,
 * including inside the connection callback.
 */
package com.solvilia.dpstips.native_.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solvilia.dpstips.native_.MainApplication;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An Executor implementation that forwards commands to an instance of the bound AndroidService.
 */
public final class AndroidServiceExecutor implements Executor {

    @Override
    public synchronized void execute(final Runnable command) {

        // Once bound, each command is recorded in _runningTasks and passed to the service's pool.
        if(_service != null) {
            _runningTasks.add(command);
            _service.execute(command);
        }
        else {
            _queue.add(command);
            // _connecting keeps a burst of early commands from calling bindService more than once
            // while a bind is pending.
            if (!_connecting) {
                connectToAndroidService();
            }
        }
    }

    private synchronized void connectToAndroidService() {

        if (_service == null) {
            Intent intent = new Intent(_context, AndroidService.class);
            // BIND_AUTO_CREATE starts the service if needed; on failure _connecting stays false
            // and the command remains queued, so the next execute tries to bind again.
            boolean result = _context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
            if (!result) {
                throw new IllegalStateException("Unable to bind to background service!");
            }
            _connecting = true;
        }
    }

    private Context _context = MainApplication.getAppContext();
    private AndroidService _service;
    /**
     * Takes the bound service and hands it the commands queued meanwhile.
     */
    private ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (AndroidServiceExecutor.this) {
                _service = ((AndroidService.Binder) binder).getService();
                _connecting = false;
                // Each replayed command now takes the bound branch of execute, because _service
                // was set just above.
                for (Runnable command = _queue.poll(); command != null; command = _queue.poll()) {
                    execute(command);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service runs in this process, so it goes only with the process.
        }
    };
    private boolean _connecting;
    private Set<Runnable> _runningTasks = new HashSet<Runnable>();
    private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();

    public static final class AndroidService extends Service {

        public class Binder extends android.os.Binder {
            AndroidService getService() {
                return AndroidService.this;
            }
        }

        @Override
        public IBinder onBind(Intent intent) {
            return _binder;
        }

        public void execute(Runnable command) {
            _executor.execute(command);
        }

        private Binder _binder = new Binder();
        /**
         * Creates threads as commands arrive and reuses idle ones, so commands can run
         * concurrently.
         */
        private Executor _executor = Executors.newCachedThreadPool();
    }
}
