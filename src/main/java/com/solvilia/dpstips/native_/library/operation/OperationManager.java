/*
 * Keeps a map from id to live operation, guarded by a read/write lock. It gives an id to any
 * registering operation that has none. Ids are UUID-based strings computed ahead of time on the
 * background executor. After each id is taken, a fresh request is queued, so one id is always
 * being prepared. registerOperation adds an entry, and operationComplete removes it by the same
 * id.
 */
package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.signal.collection.SignalingHashMap;
import com.solvilia.dpstips.native_.signal.collection.SignalingMap;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager
{
    /**
     * The write lock serialises registration, completion and replacement of _uuidRequest. The read
     * lock only guards handing out the map.
     */
    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();
    
    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    private FutureTask<String> _uuidRequest = null;
    /**
     * Each call yields "Native-" followed by a random UUID in its 36-character text form.
     */
    private Callable<String>   _uuidCallable = new Callable<String>()
    {
        @Override
        public String call() throws Exception
        {
            return "Native-" + UUID.randomUUID();
        }  
    };
    
    @Inject
    public OperationManager(BackgroundExecutor executor)
    {
        _executor = executor;
        
        // The first id is requested at construction, so the first registration usually finds it
        // ready.
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);
    }
    
    /**
     * Returns the live map itself, not a copy. The read lock is held only while the reference is
     * returned, not while the caller uses the map.
     */
    public SignalingMap<String, Operation<?>> getCurrentOperations()
    {
        _readLock.lock();
        try
        {
            return _currentOperations;
        }
        finally
        {
            _readLock.unlock();
        }
    }
    
    void registerOperation(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            // If generation throws, the error is logged and the id stays null. The put below then
            // runs with that null id.
            if (operation.getId() == null)
            {
                try
                {
                    operation.setId(generateOperationId());
                }
                catch (InterruptedException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                }
                catch (ExecutionException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
            }
            
            // Map put semantics: a second operation with the same id replaces the first entry.
            _currentOperations.put(operation.getId(), operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    void operationComplete(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            // An operation whose id changed after registration would not be found under its new
            // id.
            _currentOperations.remove(operation.getId());
        }
        finally
        {
            _writeLock.unlock();
        }
    }
    
    private String generateOperationId() throws InterruptedException, ExecutionException
    {
        try
        {
            // Blocks until the background task has produced its id, rethrowing the task's failure
            // as ExecutionException.
            return _uuidRequest.get();
        }
        finally
        {
            // Prepare the next ID in the background
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            // Runs even when get() throws, so a failed request is replaced rather than reused.
            _executor.execute(_uuidRequest);
        }
    }

    BackgroundExecutor _executor;
}
