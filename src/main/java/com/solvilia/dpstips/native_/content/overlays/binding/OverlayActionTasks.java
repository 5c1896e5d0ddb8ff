package com.solvilia.dpstips.native_.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.R;
import com.solvilia.dpstips.native_.analytics.TrackerService;
import com.solvilia.dpstips.native_.analytics.UrlDestination;
import com.solvilia.dpstips.native_.content.overlays.IOverlayView;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.foliomodel.BaseOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.OpenLinkAction;
import com.solvilia.dpstips.native_.foliomodel.OverlayAction;
import com.solvilia.dpstips.native_.foliomodel.OverlayActionGroup;
import com.solvilia.dpstips.native_.foliomodel.SleepOverlayAction;
import com.solvilia.dpstips.native_.foliomodel.parser.OverlayType;
import com.solvilia.dpstips.native_.folioview.controller.NavigationController;
import com.solvilia.dpstips.native_.folioview.model.FolioViewModel;
import com.solvilia.dpstips.native_.utils.ExternalIntentHandler;
import com.solvilia.dpstips.native_.utils.FileUtils;
import com.solvilia.dpstips.native_.utils.UriUtils;
import com.solvilia.dpstips.native_.utils.concurrent.BackgroundExecutor;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Turns folio overlay actions into Runnables. Groups nest recursively, so each child of a group
 * becomes its own task.
 */
public class OverlayActionTasks {

    /**
     * Returns a Runnable that will executes the action set into OverlayBinding, or null if the action is unsupported.
     * @param action the OverlayBindingAction to transform into a Runnable
     * @param sender the current view
     * @param articleId the id passed on to link actions and used for tracking them
     * @param event the event in whic the action has been started
     * @param bindingService the service used to look up target overlays
     */
    public static Runnable createTaskForAction(BaseOverlayAction action,  IOverlayView sender, String articleId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService) {
        // Top-level actions are built with forGroup false, so a simple action started here never
        // blocks the thread that runs it.
        return internalCreateTaskForAction(action, sender, articleId, event, bindingService, false);
    }

    /**
     * Returns a Runnable that will executes the action set into OverlayBinding, or null if the action is unsupported.
     * @param action the OverlayBindingAction to transform into a Runnable
     * @param sender the current view
     * @param articleId the id passed on to link actions and used for tracking them
     * @param event the event in whic the action has been started
     * @param bindingService the service used to look up target overlays
     * @param forGroup true if the overlay is inside an overlay group
     */
    private static Runnable internalCreateTaskForAction(BaseOverlayAction action, IOverlayView sender, final String articleId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService, boolean forGroup) {
        Runnable retTask = null;
        // A group whose type is neither PARALLEL nor SEQUENCE leaves retTask null, and the action
        // is logged as unsupported.
        if (action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) action;
            if (group.type == OverlayActionGroup.Type.PARALLEL) {
                // A parallel group of exactly one action and a loop count of one is unwrapped to
                // that action's own task and keeps the caller's forGroup flag. Any other group
                // builds a ParallelActionTask.
                if (group.actions != null && group.actions.size() == 1 && group.loopCount == 1) {
                    return internalCreateTaskForAction(group.actions.get(0), sender, articleId, event, bindingService, forGroup);
                }
                else {
                    retTask = new ParallelActionTask(group, sender, articleId, event, bindingService);
                }
            }
            else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
                retTask = new SequenceActionTask(group, sender, articleId, event, bindingService);
            }

        } else if (action instanceof SleepOverlayAction) {
            SleepOverlayAction a2 = (SleepOverlayAction) action;
            // A loopCount of zero or less counts as one pass. For example, timeInMs 500 with
            // loopCount 3 sleeps 1500 ms in a single call.
            int loopCount = a2.loopCount >  0? a2.loopCount : 1;
            retTask = new SleepActionTask(a2.timeInMs * loopCount);
        }  else if (action instanceof OpenLinkAction) {
            // articleId becomes the link task's overlay id, which is used only for tracking.
            retTask = new OpenLinkActionTask((OpenLinkAction) action, articleId);
        }  else if (action instanceof OverlayAction) {
            retTask = new SimpleActionTask((OverlayAction) action, sender, event, bindingService, forGroup);
        }

        // log unsupported action types; the caller gets null
        if (retTask == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action !=null? action.getClass().getName() : "null");
        }
        return retTask;
    }

    /**
     * Adds a wait and a cancel check to the target's execution delegate, so the thread running a
     * task learns when the action ended and whether it was cancelled.
     */
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
        /**
         * Waits until the action has terminated. If executing a task, makes the executing thread block.
         */
        void await();

        /**
         * Returns true if the action has been canceled.
         */
        boolean isCanceled();
    }

    // Runs an action on its resolved target. When the task is part of an action group, the executing
    // thread blocks until the action has terminated.
    private static class SimpleActionTask implements Runnable {
        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final boolean _forGroup;
        private final OverlayBindingActionService _bindingService;
        private final OnEventOverlayBinding.Type _event;

        /**
         * Create a task to execute the action on the sender view.
         * @param action
         * @param sender
         * @param event
         * @param bindingService the service used to look up target overlays
         * @param forGroup true if the task is executing within an action group
         */
        SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService,  boolean forGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = event;
        }

        @Override
        public void run() {
            IOverlayActionTarget target = resolveTarget();
            if(target != null) {
                invokeActionOnTarget(target);
            }
        }

        /**
         * Group members get a BlockingDelegate, so the next step of a sequence waits for this
         * action. Outside a group, await() returns at once and the task never reports a cancel.
         */
        private void invokeActionOnTarget(IOverlayActionTarget target) {
            ActionTaskDelegate delegate;
            if (_forGroup) {
                delegate = new OverlayActionTasks.BlockingDelegate();
            } else {
                delegate = new OverlayActionTasks.NonBlockingDelegate();
            }
            target.executeAction(_action, delegate, _event);
            // With a blocking delegate this waits until the target calls done() or cancel(). An
            // interrupt while waiting becomes a CancellationException.
            delegate.await();
            if (delegate.isCanceled()) {
                // This unwinds the enclosing group's loop, which catches it and skips the
                // remaining steps and passes.
                throw new CancellationException();
            }
        }

        /**
         * Returns the target of the current action.
         */
        private IOverlayActionTarget resolveTarget() {
            IOverlayActionTarget target = null;
            // With an article and a target id, the target is looked up by id. A view that is not
            // an IOverlayActionTarget yields null, and the action is skipped. Otherwise the sender
            // itself is the target, if it can take actions.
            if (_sender.getArticle() != null && _action.target != null) {
                View overlayView = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if (overlayView instanceof IOverlayActionTarget) {
                    target = (IOverlayActionTarget) overlayView;
                }
            } else if (_sender instanceof IOverlayActionTarget) {
                target = (IOverlayActionTarget) _sender;
            }

            return target;
        }
    }

    /**
     * An action task delegate that does not allow to block the runnable executing thread.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {
        @Override
        public void done() { }
        @Override
        public void await() { }
        @Override
        public void cancel() { }
        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    /**
     * An action task delegate that blocks when waiting and allows to cancel the action.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate {
        /**
         * The count is one, so the first of done() or cancel() releases await(). Later calls
         * change nothing.
         */
        private final CountDownLatch _flag = new CountDownLatch(1);
        private volatile boolean _canceled = false;

        @Override
        public void done() {
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                _flag.await();
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            // The flag is set before the latch is released, so a thread woken by a cancel reads
            // true from isCanceled().
            synchronized (this) {
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }
    }

    // Executes a set of actions concurrently.
    public static class ParallelActionTask implements Runnable {
        /**
         * Filled by the application graph injection in the constructor.
         */
        @Inject
        BackgroundExecutor _backgroundExecutor;


        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        ParallelActionTask(OverlayActionGroup group, IOverlayView sender, String articleId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
            this._group = group;
            // Children are built with forGroup true, so each simple action blocks its own thread
            // until it ends. Unsupported children are dropped.
            for (BaseOverlayAction action: _group.actions) {
                Runnable t2 = OverlayActionTasks.internalCreateTaskForAction(action, sender, articleId, event, bindingService, true);
                if(t2 != null) {
                    _tasks.add(t2);
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // run all actions once per loop count.
                    if (_group.loopCount < 0) {
                        // we create an infinite loop
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; i--) {
                            runActions();
                        }
                    }
                } catch (CancellationException ex) {
                    // do nothing. it is not an error if the action has been canceled.
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            final CountDownLatch finished = new CountDownLatch(_tasks.size());
            final AtomicBoolean canceled = new AtomicBoolean(false);
            // submit all tasks of the current loop to the background executor.
            for (final Runnable task : _tasks) {
                // Every task goes to the background executor. This method returns once all have
                // finished; a cancelled child cancels the group.
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try { task.run(); } catch (CancellationException e) { canceled.set(true); } finally { finished.countDown(); }
                    }
                });
            }
            try { finished.await(); } catch (InterruptedException e) { throw new CancellationException(); }
            if (canceled.get()) { throw new CancellationException(); }
        }
    }

    // Executes a set of actions sequentially.
    private static class SequenceActionTask  implements Runnable {
        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        SequenceActionTask(OverlayActionGroup group, IOverlayView sender, String articleId, OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService) {
            this._group = group;
            for (BaseOverlayAction action: _group.actions) {
                Runnable t2 = OverlayActionTasks.internalCreateTaskForAction(action, sender, articleId, event, bindingService, true);
                if(t2 != null) {
                    _tasks.add(t2);
                }
            }
        }

        @Override
        public void run() {
            // An empty task list goes straight to the log line.
            if (!_tasks.isEmpty()) {
                try {
                    // A negative loopCount repeats the sequence without end. For example,
                    // loopCount 2 with three tasks runs six steps in order.
                    if (_group.loopCount < 0) {
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; i--) {
                            runActions();
                        }
                    }
                } catch (CancellationException ex) {
                    // do nothing.  it is not an error if the action has been canceled.
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            for (Runnable task : _tasks) {
                // Steps run on this thread one after another, so a blocking step holds back the
                // next one. A CancellationException from any step ends all remaining passes.
                task.run();
            }
        }
    }

    // Sleeps the thread for a given time.
    private static class SleepActionTask implements Runnable {
        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            this._timeInMs = timeInMs;
        }

        @Override
        public void run() {
            try {
                // An interrupt means cancel. It is turned into a CancellationException so an
                // enclosing sequence stops.
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }
    }

    // Opens the link of an OpenLinkAction.
    public static class OpenLinkActionTask implements Runnable {
        @Inject NavigationController _navigationController;
        @Inject TrackerService _trackerService;
        @Inject ExternalIntentHandler _externalIntentHandler;
        @Inject FileUtils _fileUtils;
        @Inject FolioViewModel _folioViewModel;
        @Inject ThreadUtils _threadUtils;

        private final Uri _uri;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;
        private final String _overlayId;

        OpenLinkActionTask(OpenLinkAction action, String overlayId) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
            // A URI without a scheme is treated as relative to the current folio.
            if (action.uri != null && action.uri.getScheme() == null) {
                // relative links are resolved against the HTMLResources folder of the current folio
                File file = _fileUtils.appendPathToFile(_folioViewModel.getCurrentFolio().getRoot(), "HTMLResources");

                _uri = Uri.parse(action.uri.getPath().replaceFirst("HTMLResources", "file://" + file.getAbsolutePath()));
            } else {
                _uri = action.uri;
            }
            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;
        }

        @Override
        public void run() {
            // Handling happens on the UI thread because it may show a dialog and navigate.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null uri, or one still without a scheme, is logged and ignored.
                    String scheme = _uri != null ? _uri.getScheme() : null;
                    if (scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                        return;
                    }
                    // navto and goto are matched case-insensitively and go to their own handlers.
                    // Every branch first tracks a hyperlink start.
                    if (scheme.equalsIgnoreCase("navto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition( _overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleNavToUri(_uri);
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition( _overlayId, OverlayType.HYPERLINK);
                        _navigationController.handleGoToUri(_uri);
                    } else {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        // When UriUtils.isHttpUri accepts the URI, the click is also tracked as
                        // going to the device browser.
                        if(UriUtils.isHttpUri(_uri)) {
                            _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);
                        }
                        // other schemes go to the navigation controller, after confirmation if requested
                        if (!_openInApp && _requestConfirmation) {
                            // The dialog needs a current Activity. Without one the link is not
                            // opened at all.
                            Activity currentActivity = MainApplication.getCurrentActivity();
                            if (currentActivity != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                builder.setTitle(R.string.label_external_link);
                                builder.setMessage(R.string.dialog_prompt_external_link);
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openUri();
                                    }
                                });
                                // Choosing no only dismisses the dialog; the link stays unopened.
                                builder.setNegativeButton(R.string.no, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            }
                        } else {
                            openUri();
                        }
                    }
                }
            });
        }

        private void openUri() {
            // openInApp is passed on, and the navigation controller decides where the link opens.
            _navigationController.handleUri(_uri, _openInApp);
        }
    }
}
