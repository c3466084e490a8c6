/*
 * Routes analytics events and listener registrations from a few fixed origins to one process-wide
 * MeasurementSdk. getInstance builds that single instance lazily under a class lock and passes an
 * options bundle, which for the default app carries its data-collection default.
 * registerEventListener keeps at most one listener wrapper per origin in a concurrent map, and
 * logEvent filters and adjusts events before forwarding them to the SDK.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.w1_2;
import com.google.firebase.analytics.connector.internal.b_2;
import com.google.firebase.analytics.connector.internal.d_2;
import com.google.firebase.analytics.connector.internal.f_2;

import common.Preconditions;

import events.EventRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import measurement.MeasurementSdk;

import platform.DataCollectionEvent;
import platform.PlatformApp;

public class AnalyticsConnectorImpl implements AnalyticsConnector {

    /**
     * Volatile so the unlocked read in getInstance sees a fully built instance without taking the
     * lock.
     */
    private static volatile AnalyticsConnector instance;
    final MeasurementSdk measurementSdk;

    /**
     * Maps an origin string to the wrapper created for it; hasListener consults it to refuse a
     * second registration for the same origin.
     */
    final Map listeners;

    AnalyticsConnectorImpl(MeasurementSdk sdk) {
        Preconditions.checkNotNull(sdk);
        this.measurementSdk = sdk;
        this.listeners = new ConcurrentHashMap();
    }

    /**
     * Arguments are checked on every call, but only the first call builds the instance; later
     * calls return it whatever app or context they pass.
     */
    public static AnalyticsConnector getInstance(PlatformApp app, Context context, EventRegistry eventRegistry) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(eventRegistry);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (app.isDefaultApp()) {
                        eventRegistry.subscribe(DataCollectionEvent.class, Runnable::run, error -> {
                            throw null;
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    instance = new AnalyticsConnectorImpl(w1_2.r(context, null, null, null, bundle).o());
                }
            }
        }
        return instance;
    }

    /**
     * True only for a non-empty origin that already has a stored wrapper; an empty origin never
     * counts as registered.
     */
    private final boolean hasListener(String origin) {
        if (!origin.isEmpty() && this.listeners.containsKey(origin) && this.listeners.get(origin) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when b_2.d rejects the origin, when the origin already has a listener, or when
     * it is neither "fiam" nor "clx"; only those two get a wrapper, stored before the handle is
     * returned.
     */
    @Override
    public AnalyticsConnector.Handle registerEventListener(String origin, AnalyticsConnector.Listener listener) {
        Preconditions.checkNotNull(listener);
        if (b_2.d(origin) && !hasListener(origin)) {
            MeasurementSdk sdk = this.measurementSdk;
            Object obj = null;
            if ("fiam".equals(origin)) {
                obj = new d_2(sdk, listener);
            } else if ("clx".equals(origin)) {
                obj = new f_2(sdk, listener);
            }
            if (obj != null) {
                this.listeners.put(origin, obj);
                return new AnalyticsConnector.Handle() {
                };
            }
            return null;
        }
        return null;
    }

    /**
     * A null bundle becomes an empty one so the checks and the put below always have a bundle;
     * events failing any b_2 check are dropped without error.
     */
    @Override
    public void logEvent(String origin, String name, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (b_2.d(origin) && b_2.b(name, bundle) && b_2.a(origin, name, bundle)) {
            // Only the "clx" origin's "_ae" event gets "_r" set to 1; for example origin "fiam"
            // with "_ae" is forwarded unchanged.
            if ("clx".equals(origin) && "_ae".equals(name)) {
                bundle.putLong("_r", 1L);
            }
            this.measurementSdk.logEvent(origin, name, bundle);
        }
    }

}
