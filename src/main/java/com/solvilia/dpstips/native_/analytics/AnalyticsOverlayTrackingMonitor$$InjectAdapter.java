/*
 * Dagger binding that lets the injector create AnalyticsOverlayTrackingMonitor through its
 * no-argument constructor, with no fields injected afterwards.
 */
package com.solvilia.dpstips.native_.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

/** injection adapter for AnalyticsOverlayTrackingMonitor */
public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor>
        implements Provider<AnalyticsOverlayTrackingMonitor> {
    public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
        // The provide key and members key are built from the class name; the true flag marks the
        // binding as singleton, matching the @Singleton annotation.
        super("com.solvilia.dpstips.native_.analytics.AnalyticsOverlayTrackingMonitor",
                "members/com.solvilia.dpstips.native_.analytics.AnalyticsOverlayTrackingMonitor", true,
                AnalyticsOverlayTrackingMonitor.class);
    }

    @Override
    public AnalyticsOverlayTrackingMonitor get() {
        // Each call builds a new instance, so reuse depends on the singleton flag given above.
        return new AnalyticsOverlayTrackingMonitor();
    }
}
