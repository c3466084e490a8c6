/*
 * Turns analytics events into breadcrumb strings. Once a receiver is registered, each event's name
 * and bundle parameters are packed into a JSON object, prefixed with a marker, and passed to that
 * receiver. Events that arrive before registration are dropped, and a serialization failure is
 * logged as a warning instead of being thrown.
 */
package analytics;

import android.os.Bundle;

import app.log.StorageHelper;

import analytics.sdk.AnalyticsConnector;
import analytics.sdk.AnalyticsReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class BreadcrumbAnalyticsListener implements AnalyticsEventListener, AnalyticsConnector {

    private AnalyticsReceiver receiver;

    private static String toJsonEvent(String name, Bundle bundle) throws JSONException {
        JSONObject parameters = new JSONObject();
        for (String key : bundle.keySet()) {
            parameters.put(key, bundle.get(key));
        }

        JSONObject event = new JSONObject();
        event.put("name", name);
        event.put("parameters", parameters);
        return event.toString();
    }

    @Override
    public void registerReceiver(AnalyticsReceiver eventReceiver) {
        receiver = eventReceiver;
        StorageHelper.getInstance().debug("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void onEvent(String origin, Bundle bundle) {
        if (receiver != null) {
            try {
                // The marker stays ahead of the JSON text, which has the form
                // {"name":origin,"parameters":{...each bundle key...}}.
                receiver.receive("$A$:" + toJsonEvent(origin, bundle));
            } catch (JSONException e) {

                StorageHelper.getInstance().warn("Unable to serialize Firebase Analytics event to breadcrumb.");

            }
        }
    }

}
