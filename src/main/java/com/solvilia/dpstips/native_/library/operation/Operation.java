package com.solvilia.dpstips.native_.library.operation;

import com.solvilia.dpstips.native_.ViewerExceptionCode;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.library.operation.exceptions.OperationException;
import com.solvilia.dpstips.native_.model.Folio;
import com.solvilia.dpstips.native_.model.Section;
import com.solvilia.dpstips.native_.persistence.PostConstruct;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.ModificationKey;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Operation provides the basic functionality of async background operations
 * tasks.
 * 
 */
public class Operation<T> implements Runnable, PostConstruct {
    /**
     * Filled by member injection, not by either constructor, so they stay null until injection
     * runs.
     */
    @Inject OperationManager _operationManager;
    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _executor;

    /**
     * In Designs, Operations are associated with Folios, and by extension, each
     * 'active' Folio may have one Operation.
     */
    protected OperationOwner _owner;

    /**
     * Signals
     */
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;

    /**
     * A simple latch to track 'done-ness'
     */
    private CountDownLatch _latch = new CountDownLatch(1);
    /**
     * Indicates whether or not the work started
     */
    protected AtomicBoolean _started = new AtomicBoolean(false);
    /**
     * Indicates whether the post construct has been called
     */
    private boolean _hasPostConstructed = false;
    /**
     * Each Operation is assigned an ID, used for identity.
     */
    @DatabaseField(columnName = "id", id = true)
    private String _id = null;
    /**
     * State of the Operation, such as Paused, Active, etc
     */
    private Object _stateLock = new Object();
    /**
     * Persisted with the operation. postConstruct turns a stored ACTIVE state into PAUSED, so a
     * restored operation waits for resume() instead of appearing to run.
     */
    @DatabaseField(columnName = "state")
    private OperationState _state = OperationState.INITIALIZED;
    /**
     * Records any throwable that might occur as the operation attempts to
     * complete
     */
    private Throwable _throwable = null;
    /**
     * a generic progress field
     */
    protected T _progress = null;
    /**
     * True to allow operation to be cancelled, false otherwise. Defaults to
     * false.
     */
    @DatabaseField(columnName = "isCancelable")
    protected boolean _isCancelable = false;
    /**
     * True if the operation can be paused, false otherwise, defaults to false
     */
    @DatabaseField(columnName = "isPausable")
    protected boolean _isPausable = false;
    /**
     * True if the operation can show its progress, false otherwise, defaults to
     * false
     */
    @DatabaseField(columnName = "isDeterminate")
    protected boolean _isDeterminate = false;
    /**
     * True if the operation should be removed when it fails
     */
    @DatabaseField(columnName = "isFailureTerminal")
    protected boolean _isFailureTerminal = true;
    /**
     * A hook to allow storage of a Modification-like key, when necessary ( such
     * as signalling updates to the view layer)
     */
    protected ModificationKey _key = null;

    /**
     * Mutual Exclusion
     */
    protected final Object _idLock = new Object();
    protected final Object _throwableLock = new Object();
    protected final Object _progressLock = new Object();
    protected final Object _isFailureTerminalLock = new Object();

    /**
     * Whether this operation is marked as state changing
     */
    @DatabaseField(columnName="isStateChanging")
    private boolean _isStateChanging;

    
    
    /**
     * Retrieves an Operation associated with the given OperationOwner and
     * Operation ID
     * 
     * @param operationOwner
     *            - Owner of the Operation
     * @param operationId
     *            - ID of the Operation
     * 
     * @return A handle to the Operation
     * @throws SQLException
     */
    public static Operation<?> getOperationById(OperationOwner operationOwner, String operationId) throws SQLException {
        // Tries each persisted operation table in turn and returns the first match by ID. Returns
        // null for an owner that is neither Folio nor Section, or when no table holds the ID.
        Operation<?> operation;

        if(operationOwner instanceof Folio) {
            //try Download operation
            operation = FolioDownload.getDao().queryForId(operationId);
            if(null != operation) {return operation;}

            //try Update operation
            operation = FolioUpdate.getDao().queryForId(operationId);
            if(null != operation) {return operation;}

            //try Archive operation
            operation = FolioArchive.getDao().queryForId(operationId);
            if(null != operation) {return operation;}

            DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", operationId);

        } else if(operationOwner instanceof Section) {
            //Try Section Download Operation
            operation = SectionDownload.getDao().queryForId(operationId);
            if(null != operation) {return operation;}

            //try Section Update Operation
            operation = SectionUpdate.getDao().queryForId(operationId);
            if(null != operation) {return operation;}

            DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", operationId);
        }

        //Operation not found
        return null;
    }

    /**
     * Default constructor for ORM
     */
    public Operation() {
    }

    /**
     * @param isStateChanging
     *            true if the operation is state changing
     */
    protected Operation(boolean isStateChanging) {
        _isStateChanging = isStateChanging;
    }

    @Override
    public void postConstruct() {

        // Set first so shouldPostConstruct returns false from here on. A second call would create
        // new signals and register with the manager twice.
        _hasPostConstructed = true;

        // Assigned directly, not through setState, because no state-change signal exists yet to be
        // told.
        if(isActive()) {
            _state = OperationState.PAUSED;
        }
        // Set up the Signals
        _workDoneSignal = _signalFactory.createSignal();
        _removedSignal = _signalFactory.createSignal();
        _progressSignal = _signalFactory.createSignal();
        _stateChangeSignal = _signalFactory.createSignal();

        // Register with the Operation Manager
        _operationManager.registerOperation(this);

    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Set an owner for this operation.
     * 
     * @param owner
     */
    public void setOwner(OperationOwner owner) {
        // A null owner is ignored and keeps any earlier owner. triggerCompletion calls
        // _owner.operationComplete, so an operation that completes needs an owner.
        if(null != owner) {
            _owner = owner;
            _owner.registerOperation(this);
        }
    }

    /**
     * Starts the operation on the given executor
     */
    public void start(Executor executor) throws DoubleStartException {

        // getAndSet makes the check and the flag change one atomic step, so two racing callers
        // cannot both reach execute.
        if(_started.getAndSet(true)) {
            throw new DoubleStartException("An Operation can't be started more than once");
        }

        executor.execute(this);

    }

    /**
     * Starts the operation with async gravy
     */
    @Override
    public void run() {
        Thread current = Thread.currentThread();
        String oldName = current.getName();
        // The thread is named, for example, "LoadPreview@1b2c3d" while the work runs, and the old
        // name is restored at the end.
        current.setName(this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));

        // Also set here so that calling run() directly, without start(), still counts as started
        // and triggerCompletion counts down the latch.
        _started.set(true);

        // Set the running flag to true, and perform our work
        try {
            //if we are currently in the initialized state, set to active
            if(!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
                checkForInterruption();
            }

            doWork();

            // If the state changed during doWork, a pause blocks here until resume and the second
            // compareAndSet then records completion. A cancel or suspend throws instead.
            if(!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
                checkForInterruption();
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }
        } catch (SuspensionException e) {
            setState(OperationState.SUSPENDED);
        } catch (CancellationException e) {
            setState(OperationState.CANCELLED);
        } catch (Throwable throwable) { // Also catches any Exceptions
            DpsLog.e(DpsLogCategory.OPERATIONS, throwable);

            synchronized (_throwableLock) {
                _throwable = throwable;
            }
            setState(OperationState.FAILED);

            // Terminal State
            if(isFailureTerminal()) {
                cleanUp();
            }
        }

        // Do all post flight operation cleanup
        try {
            // Runs on every path, failures included, so the latch and the work-done signal are
            // always released.
            triggerCompletion(false);
        } catch (OperationException e) {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
        }

        // Reset thread to original name.
        current.setName(oldName);
    }

    /**
     * Triggers the Operation Completion Sequence.
     * 
     * 1.) Do internal maintenance, including removing this Operation from the
     * OperationOwner
     * 2.) Dispatching the Operation
     * 
     * @param force
     *            - forces the completion process
     * @throws OperationException
     */
    protected void triggerCompletion(boolean force) throws OperationException {
        // getAndSet(false) lets only the first call after a start fire the work-done signal.
        // Clearing _started also lets resume() start the operation again.
        if(_started.getAndSet(false)) { // If the work did start.
            // The latch holds one count per start. A count already at zero means completion ran
            // twice for the same start.
            if(0 != _latch.getCount()) {
                _latch.countDown();
                _workDoneSignal.dispatch(this);
            } else {
                throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION,
                        "triggerCompletion has already been called!");
            }
        }
        // Terminal State
        if(force || getState() != OperationState.FAILED || isFailureTerminal()) {
            _owner.operationComplete(this);
            _operationManager.operationComplete(this);
            _removedSignal.dispatch(this);
        }

    }

    /**
     * Perform the operation's work.
     * 
     * @throws Throwable
     */
    protected void doWork() throws Throwable {
    }

    /**
     * Checks for interruptions. E.g. paused
     * 
     * @throws InterruptedException
     */
    protected synchronized void checkForInterruption(boolean pausedThrowable) throws InterruptedException {
        // Synchronized on this because waitForResume calls wait(), which needs this monitor.
        // resume, cancel and suspend notify under the same monitor.
        if(wasInterrupted()) {
            // Interrupted but not paused means cancelled or suspended. A cancel cleans up before
            // throwing, while a suspend throws without cleanup.
            if(!isPaused()) {
                if(isCancelled()) {
                    cleanUp();
                    throw new CancellationException();
                }

                throw new SuspensionException();
            }

            try {
                // With pausedThrowable true, a pause ends the work by exception instead of
                // blocking the thread. run() records that as CANCELLED.
                if(pausedThrowable) {
                    throw new PausedException();
                }
                waitForResume();
            } catch (InterruptedException e) {
                // Woken from a pause by cancel or suspend, the interruption is mapped to the
                // matching exception. Any other interruption propagates unchanged.
                if(isCancelled()) {
                    cleanUp();
                    throw new CancellationException();
                }

                if(isSuspended()) {
                    throw new SuspensionException();
                }

                throw e;
            }
        }
    }

    protected void checkForInterruption() throws InterruptedException {
        checkForInterruption(false);
    }

    protected boolean wasInterrupted() {
        synchronized (_stateLock) {
            return (_state == OperationState.PAUSED || _state == OperationState.CANCELLED || _state == OperationState.SUSPENDED);
        }
    }

    protected void waitForResume() throws InterruptedException {
        // Check for going back into waiting mode:
        while (OperationState.PAUSED == getState()) {
            this.wait();
            synchronized (_stateLock) {
                if(_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED) {
                    throw new InterruptedException("Operation was halted via cancel or suspend");
                }
            }
        }
    }

    protected void updateProgress(T progress) {
        synchronized (_progressLock) {
            setProgress(progress);
            if(null != _progressSignal) {
                _progressSignal.dispatch(this);
            }
        }
    }

    protected void setProgress(T progress) {
        synchronized (_progressLock) {
            _progress = progress;
        }
    }

    /**
     * A method to support cleanup of resources. Meant to be overridden.
     */
    protected void cleanUp() {
    }

    public boolean compareAndSetState(OperationState expected, OperationState update) {
        boolean equals;
        synchronized (_stateLock) {
            // Check and set are one step under _stateLock, so concurrent callers cannot both see
            // the expected state. setState re-enters the same lock.
            if(equals = _state.equals(expected)) {
                setState(update);
            }
        }
        return equals;
    }

    /**
     * Sets the State of the Operation to paused. If this Operation is already
     * paused, this method has no effect and will return true.
     * 
     * @return True iff an operation could be paused or was already paused.
     */
    public boolean pause() {
        // Stays true when already PAUSED. Only a pausable operation in ACTIVE or INITIALIZED can
        // move to PAUSED; every other case returns false.
        boolean wasActive = true;

        synchronized (_stateLock) {

            if(!_state.equals(OperationState.PAUSED)) {
                if(_isPausable && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))) {
                    setState(OperationState.PAUSED);
                } else {
                    wasActive = false;
                }
            }
        }
        return wasActive;
    }

    public boolean resume() {
        boolean wasActive = true;
        boolean wasPaused = false;

        // Set the state to active and notify, if we were paused
        synchronized (this) {
            synchronized (_stateLock) {
                // If we're paused, then we should be running `doWork`
                if(_state.equals(OperationState.PAUSED)) {
                    wasPaused = true;
                    setState(OperationState.ACTIVE);
                    notifyAll();
                }

            }
        }

        // If we weren't running `doWork`, start this up again
        if(!_started.get()) {

            try {
                // Setting ACTIVE before start means run() skips the INITIALIZED step and
                // checkForInterruption lets ACTIVE pass.
                setState(OperationState.ACTIVE);
                _throwable = null;
                _latch = new CountDownLatch(1);
                start(_executor);
                return wasActive;

            } catch (DoubleStartException e) {
                DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this);
            }
        }

        return wasPaused;
    }

    /**
     * An Operation can be cancelled if the flag isCancelable is true. Further,
     * once cancelled the Operation is Removed from the Operation Owner.
     * 
     * @return True iff an operation could be cancelled
     */
    public boolean cancel() {

        // Can't Cancel Non Cancelable Operations
        if(!_isCancelable) {
            return false;
        }

        boolean wasFailed = false;
        boolean wasCancelled = false;

        // Read and set together under the lock. Cancel returns true for every cancelable
        // operation, even one that is already cancelled.
        synchronized (_stateLock) {
            wasFailed = _state == OperationState.FAILED;
            wasCancelled = _state == OperationState.CANCELLED;
            setState(OperationState.CANCELLED);
        }

        // A second cancel skips this because wasCancelled is then true, so cleanUp and completion
        // run at most once here.
        if((!_started.get() || wasFailed) && !wasCancelled) {
            // If the Thread never started, or failed,
            // we are responsible for cleanup and completion.

            cleanUp();
            try {
                triggerCompletion(true);
            } catch (OperationException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e);
            }
        } else {

            synchronized (this) {
                //Notify any sleeping threads, and let them finish their
                //work on their own errands. (ala checkForInterruption)
                notifyAll();
            }
        }
        return true;

    }

    /**
     * Supports removing the operation in a clean fashion. Similar to
     * cancel() but without calling cleanUp()
     * 
     * @return always true
     */
    public boolean suspend() {
        // Unlike cancel, this skips the cancelable check and cleanUp. If the work never started,
        // forced completion runs on the executor, not on the calling thread; otherwise run()
        // completes it.
        setState(OperationState.SUSPENDED);
        synchronized (this) {
            notifyAll();
        }

        if(!_started.get()) {
            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        triggerCompletion(true);
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            });
        }

        return true;
    }

    /**
     * Accessors
     */

    /**
     * Returns the id associated with this Operation.
     * 
     * @return The ID of this Operation.
     */
    public String getId() {
        String id;

        synchronized (_idLock) {
            id = _id;
        }
        return id;
    }

    /**
     * @param id
     *            The ID set for this Operation.
     */
    public void setId(String id) {
        synchronized (_idLock) {
            _id = id;
        }
    }

    public OperationOwner getOwner() {
        return _owner;
    }

    public OperationState getState() {
        synchronized (_stateLock) {
            return _state;
        }
    }

    /**
     * Returns the previous state. The signal fires only on an actual change, only after
     * postConstruct has created it, and while _stateLock is held.
     */
    protected OperationState setState(OperationState state) {
        synchronized (_stateLock) {
            OperationState oldState = _state;
            if(!_state.equals(state)) {
                _state = state;
                if(null != _stateChangeSignal) {
                    _stateChangeSignal.dispatch(this);
                }
            }
            return oldState;
        }
    }

    public boolean isActive() {
        return getState() == OperationState.ACTIVE;
    }

    public boolean isCancelled() {
        return getState() == OperationState.CANCELLED;
    }

    public boolean isPaused() {
        return getState() == OperationState.PAUSED;
    }
    
    public boolean isSuspended() {
        return getState() == OperationState.SUSPENDED;
    }

    public boolean isDone() {
        // Relies on enum declaration order: COMPLETED and every constant declared after it count
        // as done.
        return (getState().compareTo(OperationState.COMPLETED) >= 0);
    }

    public boolean isCancelable() {
        return _isCancelable;
    }

    public boolean isPausable() {
        return _isPausable;
    }

    public boolean isDeterminate() {
        return _isDeterminate;
    }

    public boolean isFailureTerminal() {
        synchronized (_isFailureTerminalLock) {
            return _isFailureTerminal;
        }
    }

    public T getProgress() {
        synchronized (_progressLock) {
            return _progress;
        }
    }

    public Throwable getThrowable() {
        synchronized (_throwableLock) {
            return _throwable;
        }
    }

    public boolean isStateChanging() {
        return _isStateChanging;
    }

    public Signal<Operation<T>> getWorkDoneSignal() {
        return _workDoneSignal;
    }

    public Signal<Operation<T>> getStateChangeSignal() {
        return _stateChangeSignal;
    }

    public Signal<Operation<T>> getRemovedSignal() {
        return _removedSignal;
    }

    public Signal<Operation<T>> getProgressSignal() {
        return _progressSignal;
    }

    /**
     * Provides the Operation with a Key, used to inform other parts of the
     * system to refresh state.
     * 
     * @param key
     */
    public void provideKey(ModificationKey key) {
        _key = key;
    }

    /**
     * Checked exception thrown by start() when _started is already set.
     */
    public static class DoubleStartException extends Exception {

        private static final long serialVersionUID = 8758051277016709586L;

        public DoubleStartException(String message) {
            super(message);
        }

    }

    /**
     * Extends CancellationException, so any handler for cancellation also catches it.
     */
    public static class PausedException extends CancellationException {

        private static final long serialVersionUID = 1L;

    }

    /**
     * Extends CancellationException, so run() must catch it before the general cancellation
     * handler.
     */
    public static class SuspensionException extends CancellationException {

        private static final long serialVersionUID = 1L;

    }
}
