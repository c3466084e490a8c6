/*
 * Relays analytics messages from AnalyticsHub to one of two ColorMath targets. onMessage takes the
 * event name and a parameter bundle from the extras and passes them to dispatchEvent.
 * dispatchEvent sends to clxTarget when the params' "_o" string equals "clx", and to defaultTarget
 * otherwise. A target that was never set is null, and dispatch then drops the event.
 */
package analytics.bridge;

import android.os.Bundle;

import analytics.ColorMath;

import app.analytics.AnalyticsHub;

import java.util.Locale;

class AnalyticsRelay implements AnalyticsHub.Listener {
    /**
     * A null target makes this return without sending, so an event whose target has not been set
     * is discarded.
     */
    private static void dispatch(ColorMath target, String name, Bundle params) {
        if (target == null) {
            return;
        }
        target.send(name, params);
    }

    private ColorMath clxTarget;
    private ColorMath defaultTarget;

    private void dispatchEvent(String name, Bundle params) {
        // params is never null here, because onMessage replaces a missing bundle with an empty
        // one. A missing "_o" key selects defaultTarget.
        ColorMath target = "clx".equals(params.getString("_o"))
                ? clxTarget
                : defaultTarget;
        dispatch(target, name, params);
    }

    @Override
    public void onMessage(int groupId, Bundle extras) {
        logging.Logger logger = logging.Logger.getLogger();
        logger.info(String.format(Locale.US,
                "Analytics listener received message. ID: %d, Extras: %s", groupId, extras));
        if (extras == null) {
            return;
        }
        String name = extras.getString("name");
        // Messages without a name are ignored; the incoming message is logged before any of these
        // checks.
        if (name == null) {
            return;
        }
        Bundle params = extras.getBundle("params");
        if (params == null) {
            params = new Bundle();
        }
        dispatchEvent(name, params);
    }

    public void setDefaultTarget(ColorMath colorMath) {
        this.defaultTarget = colorMath;
    }

    public void setClxTarget(ColorMath colorMath) {
        this.clxTarget = colorMath;
    }
}
