/*
 * Keeps a running estimate of the memory reserved by loaded content, against a cap of 40% of the
 * device's maximum memory. A caller brackets each reservation sweep with startMemoryPass and
 * endMemoryPass and calls addContent for each item in between; addContent reports whether the item
 * still fits. Out-of-memory reports shrink every load window except IN_VIEW and dispatch an
 * invalidation signal on the UI thread. onLifecycleWindowsInvalidated later restores the windows
 * and fires the signal again.
 */
package com.solvilia.dpstips.native_.content;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.content.delegates.IContentLifecycle;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.folioview.controller.WindowLocation;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.solvilia.dpstips.native_.utils.DeviceUtils;
import com.solvilia.dpstips.native_.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoryManager {
    // ---------------------------------------------------- //
    // ---------------- Injected Members ----------------- //
    // ---------------------------------------------------- //

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ThreadUtils _threadUtils;

    // ---------------------------------------------------- //
    // -------------------- Members ---------------------- //
    // ---------------------------------------------------- //
    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;

    /**
     * Example: a getMaxMemory of 64 gives 64 * 1024 * 1024 = 67,108,864 bytes, and the cap below
     * comes to about 26.8 million bytes.
     */
    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;
    /**
     * Guards against overlapping passes: startMemoryPass throws while this is true, and
     * endMemoryPass throws while it is false.
     */
    private boolean _memoryUpdateActive = false;
    /**
     * True once an out-of-memory report has shrunk the load windows. Later reports then retry
     * instead of shrinking again.
     */
    private boolean _loadWindowsDecreased = false;

    private int _reservedMemory = 0;
    /**
     * Set false when IN_VIEW content pushes the total over the cap. Until the next pass starts,
     * adding non-IN_VIEW content throws.
     */
    private boolean _inViewContentCanFit = true;

    /**
     * Content already reported as out of memory. Repeat reports are ignored until the windows are
     * invalidated.
     */
    private final Set<Object> _outOfMemoryContent = new HashSet<>();

    private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            // Dispatched with a null payload because the signal carries Void.
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    // ---------------------------------------------------- //
    // ----------------- Public Interface ---------------- //
    // ---------------------------------------------------- //

    @Inject
    public MemoryManager(SignalFactory signalFactory) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _invalidateReservedMemorySignal = signalFactory.createSignal();

        // Maximum heap memory in bytes; 40% of it may be reserved for content
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
        _maxReservedMemory = (int)(_maxDeviceMemory * 0.4f);
    }

    public Signal<Void> getInvalidateReservedMemorySignal() {
        return _invalidateReservedMemorySignal;
    }

    public synchronized void startMemoryPass() {
        if(_memoryUpdateActive) {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");

        // Each pass starts from zero, so the total reflects only content added during this pass.
        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    public boolean addContent(IContent content, WindowLocation windowLocation,
                              IContentLifecycle.LifecycleState lifecycleState) {
        boolean loadSuccessful = false;

        if(!_inViewContentCanFit && lifecycleState != IContentLifecycle.LifecycleState.IN_VIEW) {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

        // The estimate depends on the lifecycle state, so the same content may cost different
        // amounts in different windows.
        final int memoryEstimate = content.getMemoryEstimate(lifecycleState);
        // The estimate is added before the check and stays in the total even when false is
        // returned.
        _reservedMemory += memoryEstimate;

        DpsLog.v(DpsLogCategory.MEMORY,
                "Estimate %d/%d - %s:%s %s - Added %d",
                _reservedMemory,
                _maxReservedMemory,
                windowLocation,
                lifecycleState,
                content.getClass().getSimpleName(),
                memoryEstimate
        );

        // Example: with a cap of 1000, a total of 900 and an estimate of 200, the total becomes
        // 1100 > 1000, so false is returned; for IN_VIEW content, further non-IN_VIEW adds are
        // also blocked. A total of exactly the cap still fits.
        if(_reservedMemory > _maxReservedMemory) {
            if(lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW) {
                _inViewContentCanFit = false;
            }
        }else{
            loadSuccessful = true;
        }

        return loadSuccessful;
    }

    public void removeContent(IContent content, WindowLocation windowLocation,
                              IContentLifecycle.LifecycleState lifecycleState) {
        // Passing the same lifecycle state that was used when adding subtracts the same estimate
        // that was added.
        final int memoryEstimate = content.getMemoryEstimate(lifecycleState);
        _reservedMemory -= memoryEstimate;

        DpsLog.v(DpsLogCategory.MEMORY,
                "Estimate %d/%d - %s:%s %s - Removed %d",
                _reservedMemory,
                _maxReservedMemory,
                windowLocation,
                lifecycleState,
                content.getClass().getSimpleName(),
                memoryEstimate
        );
    }

    public synchronized void endMemoryPass() {
        if(!_memoryUpdateActive) {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);

        _memoryUpdateActive = false;
    }

    public synchronized boolean isMemoryPassActive() {
        return _memoryUpdateActive;
    }

    public synchronized void onOutOfMemory(Object notifyingContent, IContentLifecycle.LifecycleState lifecycleState) {
        if(_outOfMemoryContent.contains(notifyingContent)) {
            DpsLog.d(DpsLogCategory.MEMORY,
                    "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.",
                    lifecycleState, notifyingContent);

        } else {
            _outOfMemoryContent.add(notifyingContent);

            // Only the first new report after an invalidation shrinks the windows. Every location
            // except IN_VIEW is set to OUTSIDE, and the invalidation signal is posted without
            // delay.
            if(!_loadWindowsDecreased) {
                _loadWindowsDecreased = true;
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, notifyingContent);

                for(WindowLocation windowLocation : WindowLocation.values()) {
                    if(windowLocation != WindowLocation.IN_VIEW) {
                        windowLocation.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
                    }
                }

                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);

            } else if(lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW) {
                // The load windows were already decreased; retry the invalidation after a delay.
                DpsLog.w(DpsLogCategory.MEMORY,
                        "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.",
                        lifecycleState,
                        notifyingContent.getClass().getSimpleName(),
                        3000
                );

                // Later IN_VIEW reports post the same runnable after 3000 ms, while reports for
                // other states are only logged.
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 3000, true);
            } else{
                DpsLog.d(DpsLogCategory.MEMORY,
                        "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW",
                        lifecycleState,
                        notifyingContent
                );
            }
        }
    }

    /**
     * Restores every window location and forgets earlier out-of-memory reports, so each content
     * can trigger handling again. The invalidation is then posted at once.
     */
    public synchronized void onLifecycleWindowsInvalidated() {
        // Reset everything
        for(WindowLocation windowLocation : WindowLocation.values()) {
            windowLocation.reset();
        }

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();

        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }
}
