package compat;

import android.content.res.Configuration;
import android.os.Build;

import app.viewer.AppContainer;

/**
 * Checks of the device and its Android version.
 */
public final class DeviceCheck {
    private DeviceCheck() {
    }

    /** A screen whose smallest width is at least 600dp. */
    public static boolean isTablet() {
        Configuration config = AppContainer.getInstance().getContext().getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }

    /** WindowManager.getCurrentWindowMetrics exists from Android 11 (R). */
    public static boolean isWindowMetricsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isAndroid11OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
