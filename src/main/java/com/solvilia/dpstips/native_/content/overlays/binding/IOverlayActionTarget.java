/*
 * Contract for an object that runs an overlay action triggered by a given event type, then signals
 * its outcome through the delegate's done or cancel.
 */
package com.solvilia.dpstips.native_.content.overlays.binding;

import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.OverlayAction;

public interface IOverlayActionTarget {
    void executeAction(
            OverlayAction action,
            ExecutionDelegate delegate,
            OnEventOverlayBinding.Type eventType
    );

    public interface ExecutionDelegate {
        void done();
        void cancel();
    }
}
