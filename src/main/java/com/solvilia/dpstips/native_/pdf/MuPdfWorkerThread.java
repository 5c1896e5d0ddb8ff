package com.solvilia.dpstips.native_.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;

// WorkerThread is designed as a 'single-request/single-response' job processor.
//
// The Thread is first started by calling start() then, isReady() must return before any
// request can be posted.
//
public class MuPdfWorkerThread extends Thread
{
    private Handler _handler = null;
    private boolean _ready = false;
    private Object _readySignal = null;

    public MuPdfWorkerThread(Object readySignal)
    {
        _readySignal = readySignal;
    }

    public synchronized boolean isReady()
    {
        return _ready;
    }

    public synchronized void post(Runnable runnable)
    {
        if (_handler == null)
        {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        }
        else
        {
            Message msg = _handler.obtainMessage();
            msg.what = 0;
            msg.obj = runnable;
            _handler.sendMessage(msg);
        }
    }

    @Override
    public void run()
    {
        setName("MuPdfWorkerThread");

        // Attach a Looper to this thread so a Handler can process posted runnables.
        //
        Looper.prepare();

        // Created after Looper.prepare() so it binds to this thread's looper; posted tasks run
        // here one at a time, in order.
        _handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                // Only what 0 carries a task; other codes are ignored.
                case 0:
                    Runnable runnable = (Runnable)msg.obj;
                    runnable.run();
                    break;
                default:
                }
            }
        };

        // Set before notify so the woken constructor sees it true; notify wakes the single waiting
        // thread.
        _ready = true;
        synchronized (_readySignal)
        {
            _readySignal.notify();
        }

        Looper.loop();
    }
}
