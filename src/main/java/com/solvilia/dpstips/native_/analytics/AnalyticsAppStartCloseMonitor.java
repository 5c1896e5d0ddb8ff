package com.solvilia.dpstips.native_.analytics;

import android.content.SharedPreferences;

import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Monitors Activity starts to determine when the app starts or the app closes.
 */
@Singleton
public class AnalyticsAppStartCloseMonitor {
    /**
     * Set once the first start has been reported and cleared again after a close, so APP_START
     * fires only on the first start of each session.
     */
    private boolean _shouldDispatchStartupEvent;
    /**
     * Holds one class name per started activity, duplicates included, so two running instances of
     * the same Activity keep the app open until both stop.
     */
    private List<String> _startedActivities;
    private Signal.Handler<TrackEvent> _handler = null;

    @Inject SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public AnalyticsAppStartCloseMonitor() { }

    /**
     * Initialize AnalyticsAppStartCloseMonitor
     *
     * @param handler a {@link Signal.Handler} that receives the app start, install and close events
     *
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        // Only the first call takes effect and later handlers are ignored. Until then both monitor
        // methods do nothing and the list below stays null.
        if (_handler == null) {
            _handler = handler;
            _startedActivities = new LinkedList<String>();
            _shouldDispatchStartupEvent = true;
        }
    }

    /**
     * Monitors an Activity start. If the app has been closed (that is, there are currently no started
     * activities in the application) the method will dispatch an {@link TrackEventType#APP_START} event,
     * followed by an {@link TrackEventType#APP_INSTALL} event on a fresh install.
     *
     * @param trackEvent the event describing the started activity
     */
    public void monitorActivityStarted(final TrackEvent trackEvent) {
        if (_handler != null) {
            _startedActivities.add(trackEvent.activityClassName);
            // True on the first start after init and on the first start after an APP_CLOSE.
            if (_shouldDispatchStartupEvent) {
                trackEvent.activity.getCacheDir();

                final TrackEvent appStartEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_START);
                _handler.onDispatch(appStartEvent);

                // APP_INSTALL is always sent after APP_START. The flag is written only after both
                // are dispatched, so if the handler throws, the next session reports the install
                // again.
                if (isFreshInstall()) {
                    final TrackEvent appInstallEvent = TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_INSTALL);
                    _handler.onDispatch(appInstallEvent);

                    persistInstalledFlag();
                }

                // Later starts in the same session must not dispatch APP_START again.
                _shouldDispatchStartupEvent = false;
            }
        }
    }

    /**
     * @return List of started activities
     */
    public List<String> getStartedActivitiesList() {
        // Returns the live list the monitor mutates, not a copy.
        return _startedActivities;
    }

    private boolean isFreshInstall() {
        SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                "AnalyticsPrefs", 0);
        // A missing flag counts as a fresh install.
        return !settings.getBoolean("appInstalled", false);
    }

    private void persistInstalledFlag() {
        SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                "AnalyticsPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("appInstalled", true);
        // apply() writes to disk in the background, but the in-memory value changes at once, so
        // isFreshInstall sees the flag right away.
        editor.apply();
    }

    /**
     * Monitors an Activity stop. The closing activity is removed from the list of known started
     * activities list. If the removed activity is the last remaining started activity in the list, and the
     * activity is not undergoing a configuration change, the {@link TrackEventType#APP_CLOSE}
     * event will dispatch. Note this may not always happen because it is not always possible
     * for an Activity to know when the app is being killed (e.g. a memory kill).
     *
     *
     * @param trackEvent the event describing the stopped activity
     */
    public void monitorActivityStopped(final TrackEvent trackEvent) {
        if (_handler != null) {
            // Stops for activities that are not in the list, such as ones started before init, are
            // ignored.
            if (_startedActivities.remove(trackEvent.activityClassName)) {
                // On a configuration change the entry is still removed, but no close is sent. The
                // recreated activity adds itself again while the startup flag is still false, so
                // no new APP_START fires either.
                if (!trackEvent.isChangingConfigurations) {
                    if (_startedActivities.size() == 0) {
                        final TrackEvent trackCloseEvent =
                                TrackEvent.duplicateEventWithBasicProperties(trackEvent, TrackEventType.APP_CLOSE);
                        _handler.onDispatch(trackCloseEvent);
                        // The next activity start opens a new session and dispatches APP_START.
                        _shouldDispatchStartupEvent = true;
                    }
                }
            }
        }
    }
}
