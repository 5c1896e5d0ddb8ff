package com.solvilia.dpstips.native_.content.overlays.binding;

import com.solvilia.dpstips.native_.content.overlays.IOverlayView;
import com.solvilia.dpstips.native_.foliomodel.MatchOverlayBinding;
import com.solvilia.dpstips.native_.foliomodel.OnEventOverlayBinding;
import com.solvilia.dpstips.native_.signal.Signal;

/**
 * A view that emits events and property changes to bindings, and reacts to match bindings by
 * changing itself.
 */
public interface IBindableOverlayView extends IOverlayView {
    void registerChildrenForBinding(OverlayBindingActionService bindingActionService);
    void unregisterChildrenForBinding(OverlayBindingActionService bindingActionService);

    /**
     * Does whatever is necessary (animate, make view visible/invisible, etc)
     * based on the passed in match binding
     */
    void handleMatch(MatchOverlayBinding matchOverlayBinding, boolean isMatch);

    /**
     * Each payload carries the view that raised it, so one listener can serve many views.
     */
    Signal<Event> getEventSignal();
    Signal<PropertyChange> getPropertyChangeSignal();

    /** Represents the event that occurred on the view */
    public static final class Event {
        public IBindableOverlayView view;
        public OnEventOverlayBinding.Type type;
    }

    /** Represents the property that changed on the view */
    public static final class PropertyChange {
        public IBindableOverlayView view;
        public String name;
        public String value;
    }
}
