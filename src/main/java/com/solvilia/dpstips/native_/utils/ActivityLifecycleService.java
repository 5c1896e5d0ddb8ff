/*
 * Turns Android activity lifecycle callbacks into signals. The constructor registers an inner
 * listener with the application and creates one signal per lifecycle event. Each callback then
 * dispatches the activity, or an activity-and-bundle pair, on the matching signal. Resume fires
 * two signals in a fixed order, so subscribers can choose to run before or after the others.
 */
package com.solvilia.dpstips.native_.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The service is used to propagate information about an activity lifecycle.
 */
@Singleton
public class ActivityLifecycleService {

    /**
     * This pairs an activity with the bundle from a create or save-state callback. For create, the
     * bundle may be null when there is no saved state.
     */
    public static class ActivityBundle {
        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }

    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;

    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

    /**
     * The listener only reads the signal fields when a callback fires, not when it is registered.
     */
    @Inject
    public ActivityLifecycleService(MainApplication application, SignalFactory signalFactory) {
        // Register for activity lifecycle events
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();

        // Dispatched right after the resumed signal
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
    }

    /**
     * Callers get the Signal type to subscribe with. Dispatching stays inside the listener.
     */
    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPostResumedSignal() {
        return _activityPostResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityDestroyedSignal() {
        return _activityDestroyedSignal;
    }

    /**
     * This is an inner class, so each callback writes to the enclosing service's signal fields.
     */
    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The order matters: post-resumed is dispatched only after the resumed dispatch call
            // returns.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // The outState bundle reaches listeners by reference, so a subscriber can add entries
            // to the saved state.
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            _activityDestroyedSignal.dispatch(activity);
        }
    }
}
