/*
 * Applies a fixed WebView configuration: images load, while content and file access, JavaScript,
 * database, DOM storage, geolocation and multiple windows are turned off. Three further setters
 * are resolved by reflection when the class loads and applied through invokeQuietly. A setter that
 * is missing or fails is skipped silently. The same settings object is returned for chaining.
 */
package util;

import android.webkit.WebSettings;

import java.lang.reflect.Method;

public abstract class WebSettingsConfigurer {

    /**
     * A null target is skipped. Any exception from invoke is swallowed, including one thrown by
     * the target itself and wrapped as InvocationTargetException.
     */
    private static void invokeQuietly(Method target, Object instance, Object... args) {
        if (target != null) {
            try {
                target.invoke(instance, args);
            } catch (Exception ignored) {
            }
        }
    }

    public static WebSettings configureSettings(WebSettings settings) {
        settings.setBlockNetworkImage(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setJavaScriptEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setGeolocationEnabled(false);
        // File-URL and universal file access are turned off, and media playback is set to require
        // a user gesture.
        setOptionalSetting(fileUrlAccessMethod, settings, false);
        setOptionalSetting(universalAccessMethod, settings, false);
        setOptionalSetting(mediaPlaybackMethod, settings, true);
        settings.setSaveFormData(true);
        settings.setSupportMultipleWindows(false);
        return settings;
    }

    /**
     * The boxed Boolean travels as a varargs element, and Method.invoke unboxes it to the setter's
     * primitive boolean parameter.
     */
    private static void setOptionalSetting(Method method, WebSettings settings, Boolean value) {
        invokeQuietly(method, settings, value);
    }

    /**
     * Final, assigned once in the static block, and null when lookup failed.
     */
    private static final Method fileUrlAccessMethod;
    private static final Method universalAccessMethod;
    private static final Method mediaPlaybackMethod;
    private static final Method serialNumberForUserMethod;
    private static final Method myUserHandleMethod;

    // Methods are looked up by reflection; any that are missing stay null and are skipped.
    static {
        Method fileUrl = null;
        try {
            // Boolean.TYPE is the primitive boolean class, which matches the setter's parameter;
            // Boolean.class would not be found.
            fileUrl = WebSettings.class.getMethod("setAllowFileAccessFromFileURLs", Boolean.TYPE);
        } catch (Exception ignored) {
        }
        fileUrlAccessMethod = fileUrl;

        Method universal = null;
        try {
            universal = WebSettings.class.getMethod("setAllowUniversalAccessFromFileURLs", Boolean.TYPE);
        } catch (Exception ignored) {
        }
        universalAccessMethod = universal;

        Method media = null;
        try {
            media = WebSettings.class.getMethod("setMediaPlaybackRequiresUserGesture", Boolean.TYPE);
        } catch (Exception ignored) {
        }
        mediaPlaybackMethod = media;

        Method serial = null;
        try {
            // Both classes are loaded by name, and any lookup failure leaves serial null.
            Class<?> userManagerClass = Class.forName("android.os.UserManager");
            Class<?> userHandleClass = Class.forName("android.os.UserHandle");
            serial = userManagerClass.getMethod("getSerialNumberForUser", userHandleClass);
        } catch (Exception ignored) {
        }
        serialNumberForUserMethod = serial;

        Method myUser = null;
        try {
            myUser = android.os.Process.class.getMethod("myUserHandle");
        } catch (Exception ignored) {
        }
        myUserHandleMethod = myUser;
    }
}
