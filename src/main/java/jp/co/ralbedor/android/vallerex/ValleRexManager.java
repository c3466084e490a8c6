/*
 * Static entry point that sets up, queries and tears down a native-backed licence and DRM layer.
 * initialize validates the config map, resolves the native library path, checks ABI support and
 * the optional logging and monitoring flags. initializeInternal then loads the native library,
 * stores the application Context and other shared statics, and hands the licence resource and the
 * "rsp" asset to the native reader. The static state is shared by every caller and reset together
 * by release, which also runs when the native side reports that JNI is not in use.
 */
package jp.co.ralbedor.android.vallerex;

import jp.co.ralbedor.android.vallerex.license.UserAgent;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import loader.LibraryPathResolver;

import app.license.HardwareLicenseManager;

import app.license2.LicenseServerClient;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.vallerex.license.manager.PublicKeyManager;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;
import jp.co.ralbedor.android.vallerex.monitor.MonitorManager;

import compat.HandlerFactory;

/**
 * Manager class for CypherGuard.
 *
 * Manage all processing for DRM.
 */
public final class ValleRexManager {
    /**
     * Set during initialization from the config Context's application context and cleared by
     * release; LocalFileHandle and getApplicationName treat null as not initialized.
     */
    private static volatile Context applicationContext;
    /**
     * Starts at HARDWARE_KIND_C and release restores that value; setHardwareKind stores any int
     * unchecked.
     */
    private static volatile int hardwareKind = 3;
	/**
	 * Set true in initialize before the ABI check and the native load, so it can be true even when
	 * initialize returns an error code; isInitialized therefore also asks the native side.
	 */
	private static volatile boolean initialized;
	/**
	 * MEMORY_SIZE_HI and MEMORY_SIZE_LOW are the only two values setDRMMemorySize accepts.
	 */
	public static final int MEMORY_SIZE_HI = 1;
	public static final int MEMORY_SIZE_LOW = 10;
    private static volatile int drmMemorySize;
	private static volatile String customXmlFileName;

    public static final int HARDWARE_KIND_A = 1;
    public static final int HARDWARE_KIND_B = 2;
    public static final int HARDWARE_KIND_C = 3;
    public static final String CONFIG_APPLICATION_CONTEXT = "CONFIG_APPLICATION_CONTEXT";
    public static final String CONFIG_ACCESS_CODE = "CONFIG_ACCESS_CODE";
    public static final String CONFIG_URD_FILE_RESOURCE_ID = "CONFIG_URD_FILE_RESOURCE_ID";
    public static final String CONFIG_DETAILED_LOGGING = "CONFIG_DETAILED_LOGGING";
    public static final String CONFIG_SALT = "CONFIG_SALT";

    public static String getName() {
        return "CypherGuard";
    }

    public static String getVersion() {
        return "2.9.3";
    }

    public static int getHardwareKind() {
        return hardwareKind;
    }

    public static void setHardwareKind(int kind) {
        hardwareKind = kind;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static int getDRMMemorySize() {
        return drmMemorySize;
    }

    public static String getCustomXMLFileName() {
        return customXmlFileName;
    }

    public static void setCustomXMLFileName(String s) {
        customXmlFileName = s;
    }

    public static void setDRMMemorySize(int memorySize) {
        // Any other value returns early and leaves the current size unchanged; for example,
        // passing 5 does nothing.
        switch (memorySize) {
            case MEMORY_SIZE_HI:
                break;
            case MEMORY_SIZE_LOW:
                break;
            default:
                return;
        }
        drmMemorySize = memorySize;
    }

    /**
     * Runs only after initialize has checked the map types, so the casts here cannot fail on type.
     * The native loader call comes ahead of every other native call in this method.
     */
    private static int initializeInternal(Map config, String libPath) {
        {
			loadValleRexCLibJni();

            Context context = (Context) config.get(CONFIG_APPLICATION_CONTEXT);
            UserAgent.initialize(context);

            // Sets the SAX driver as a process-wide system property, so it affects every later SAX
            // parser lookup in the app.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

            // Defaults are reset on every initialization, so a second initialize discards earlier
            // setDRMMemorySize or setCustomXMLFileName calls.
            drmMemorySize = MEMORY_SIZE_HI;
            customXmlFileName = null;

            // Stores the application-level Context rather than the one passed in, so an Activity
            // passed in the config is not retained.
            applicationContext = ((Context) config.get(CONFIG_APPLICATION_CONTEXT)).getApplicationContext();

            FileManager.getInstance().initialize(applicationContext);
            MonitorData.setNetworkInfo();

            AccessCode.getInstance().setAccessCode((String) config.get(CONFIG_ACCESS_CODE));

            int ret = loadAndVerifyLicense(
                    (int) config.get(CONFIG_URD_FILE_RESOURCE_ID),
                    (int) config.get(CONFIG_SALT),
                    (Context) config.get(CONFIG_APPLICATION_CONTEXT),
                    libPath);

            // When the native side reports it is not using JNI, everything is torn down via
            // release, but the licence result code is still returned to the caller.
            if (isUseJni()) {
                showDeveloperModeWarning();
            } else {
                release();
            }

            return ret;
        }
    }

    /**
     * Builds a red, alert-iconed notification whose expanded text names the app and the
     * developer-mode expiry; the builder must already carry the channel id.
     */
    private static Notification buildDeveloperModeNotification(Notification.Builder builder) {
        builder.setContentTitle("CypherGuard in Developer Mode")
                .setSmallIcon(android.R.drawable.ic_dialog_alert);
        builder.setColor(0xFFFF0000);
        return new Notification.BigTextStyle(builder).bigText(String.format(Locale.ENGLISH, "DO NOT release '%s' to the public until you apply CypherGuard's " +
                                "release .urd file to this app because CypherGuard is running in a " +
                                "developer mode,\n" +
                                "\n" +
                                "* which WILL BLOCK this app from running after %s\n" +
                                "* and does NOT FULLY protect this app.",
                        getApplicationName(),
                        getExpirationDateText())
        ).build();
    }

    /**
     * Parses the native expiry text as a UTC timestamp in yyyy-MM-dd HH:mm:ss form and reformats
     * it in the device's time zone with the zone name appended. On a device nine hours ahead of
     * UTC, a midnight UTC value is shown as 09:00:00 with that zone's short name. On a parse
     * failure the result is an empty string.
     */
    private static String getExpirationDateText() {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss (z)");
        sdf.setTimeZone(TimeZone.getDefault());

        String ret = "";
        try {
            ret = sdf.format(inputFormat.parse(getExpirationDateForDeveloperMode()));
        } catch (ParseException ignored) {

        }
        return ret;
    }

    private static native String getExpirationDateForDeveloperMode();

    private static void showDeveloperModeWarning() {
    	// Captured at entry so the delayed toast still has a Context even if release later clears
    	// the static field.
    	final Context context = applicationContext;
        int sdkVer = Build.VERSION.SDK_INT;

    	if (ValleRexManager.isDeveloperMode()) {
            // On Android 13 and later without notification permission, a long toast is shown one
            // second later on the main looper instead, and no notification is posted.
            if (sdkVer >= Build.VERSION_CODES.TIRAMISU) { // Android 13 needs permission to send notification to user
                if (applicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                	Handler handler = HandlerFactory.create(Looper.getMainLooper());
                	handler.postDelayed(new Runnable() {
						public void run() {
							Toast.makeText(context, "CypherGuard is running in a developer mode.", Toast.LENGTH_LONG).show();
						}
					}, 1000);
                	return;
                }
            }
        	
	        NotificationManager mNotificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

	        int notifyId = 884701224;

	        // Skips posting when an active notification of this app already uses the same id, so
	        // repeated initialization does not stack warnings.
	        for (StatusBarNotification notification : mNotificationManager.getActiveNotifications()) {
	            if (notification.getId() == notifyId) { // don't show notification again and again
                    return;
                }
            }

            String channelId = "NotifyDeveloperModeChannel";
            String notificationTitle = "Notifications from CypherGuard";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Re-creating a channel with the same id is accepted by the system, so this can run on
            // every call.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, notificationTitle, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(applicationContext, channelId);
	        mNotificationManager.notify(getApplicationContext().getPackageName(), notifyId, buildDeveloperModeNotification(builder));
    	} 
    }
    
    /**
     * Reads the raw licence resource and the "rsp" asset into memory and passes both, with the
     * salt, package details and native library path, to the native reader. Returns 13 when package
     * verification fails and 12 when the resource or asset is missing or cannot be read; otherwise
     * it returns the native reader's result.
     */
    private static int loadAndVerifyLicense(int licenseResourceId, int salt, Context context, String libPath) {
        int ret;
        byte[] rspBytes = null;
        byte[] rspBytes2 = null;
        InputStream iStream = null;

        try {
            Resources res = context.getResources();
            iStream = res.openRawResource(licenseResourceId);
            // The buffer length comes from available(), and a single read call fills it.
            rspBytes = new byte[iStream.available()];
            iStream.read(rspBytes);
            iStream.close();

            iStream = res.getAssets().open("rsp");
            rspBytes2 = new byte[iStream.available()];
            iStream.read(rspBytes2);
            iStream.close();
            // Nulling the stream after the explicit close keeps the finally block from closing it
            // a second time; if a read throws, finally closes whichever stream is still open.
            iStream = null;

            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String packageName = applicationInfo.packageName;
            String packagePath = applicationInfo.sourceDir;

            String libName;
            // Without a resolved path, the library is taken to be libCypherGuard.so in the app's
            // native library directory.
            if (libPath == null) {
                String mLibPath = applicationInfo.nativeLibraryDir;
                libName = mLibPath + "/libCypherGuard.so";
            } else {
                libName = libPath;
            }

            boolean verifyResult = verifyPackage(packageName, packagePath);
            if (!verifyResult) {
                ret = 13;
                return ret;
            }

            MonitorData monData = new MonitorData();
            ret = readRegFileCLib(rspBytes, rspBytes2, salt, packagePath, packageName, libName, context.getApplicationContext(), monData);
            // A non-zero result or an error code set into monData by the native reader is
            // forwarded to MonitorManager; success with no error is not reported.
            if (ret != 0 || monData.isErrorCodeSet()) {
                MonitorManager.reportResult(ret, monData);
            }
        } catch (Resources.NotFoundException e) {
            ret = 12;
        } catch (IOException e) {
            ret = 12;
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    private static native int readRegFileCLib(byte[] resource, byte[] asset, int salt, String packagePath, String packageName,
                                              String libName, Context context, MonitorData monData);

    private static native void deleteKeyStore();

    /**
     * Validates the config in a fixed order and returns the first matching code: 11 for a missing
     * or non-Context context, 10 for the access code, 12 for the resource id, 4 for the salt. No
     * state is touched until these pass. For example, a map holding only a Context returns 10,
     * although the resource id and salt are missing too.
     */
    public static int initialize(Map<String, Object> config) {
        if (config.get(CONFIG_APPLICATION_CONTEXT) == null) {
            return 11;
        }
        if (!(config.get(CONFIG_APPLICATION_CONTEXT) instanceof Context)) {
            return 11;
        }
        if (config.get(CONFIG_ACCESS_CODE) == null) {
            return 10;
        }
        if (!(config.get(CONFIG_ACCESS_CODE) instanceof String)) {
            return 10;
        }
        if (config.get(CONFIG_URD_FILE_RESOURCE_ID) == null) {
            return 12;
        }
        if (!(config.get(CONFIG_URD_FILE_RESOURCE_ID) instanceof Integer)) {
            return 12;
        }
        if (config.get(CONFIG_SALT) == null) {
            return 4;
        }
        if (!(config.get(CONFIG_SALT) instanceof Integer)) {
            return 4;
        }

        // A null result makes loadAndVerifyLicense fall back to the app's native library
        // directory.
        String libPath = LibraryPathResolver.
                getLibraryPath((Context) config.get(CONFIG_APPLICATION_CONTEXT), "CypherGuard", "2.9.3");

        initialized = true;
        if (!isAbiAvailable()) {
            return 14;
        }
        // Optional flags apply only when present as Boolean, and any other type is ignored.
        // Tamper-resistance monitoring starts before initializeInternal loads the native library.
        if ((config.get(CONFIG_DETAILED_LOGGING) != null) &&
                (config.get(CONFIG_DETAILED_LOGGING) instanceof Boolean)) {
            ValleRexLogInfo.setLogprint((boolean) config.get(CONFIG_DETAILED_LOGGING));
        }
        if ((config.get("CONFIG_ENABLED_TAMPER_RESISTANCE") != null) &&
                (config.get("CONFIG_ENABLED_TAMPER_RESISTANCE") instanceof Boolean)) {
            if ((boolean) config.get("CONFIG_ENABLED_TAMPER_RESISTANCE")) {
                MonitorManager.startMonitoring();
            }
        }
        return initializeInternal(config, libPath);
    }

    private static native boolean isAbiAvailable();

    /**
     * Prevents instantiation, since every member is static.
     */
    private ValleRexManager() {
        assert false;
    }

    private static boolean verifyPackage(String pkgName, String pkgPath) {
        return true;
    }

    public static boolean isInitialized() {
        // Both the Java flag and the native JNI state must hold, so a failed initialize that still
        // set the flag reports false when the native side is not in use.
        return initialized && isUseJni();
    }

    public static native boolean isUseJni();
    private static native void loadValleRexCLibJni();
    private static native boolean isDeveloperMode();

    public static void release() {
        // Tears down native state first, then resets the client version to 0.0 and the access
        // code. It then clears the license singletons' caches and restores every static field to
        // its starting value, with detailed logging switched off.
        terminateClib();
        setClientVersion((short) 0, (short) 0);
        unloadAccessCode();
        FileManager.getInstance().initialize(null);
        HardwareLicenseManager.getInstance().release();
        PublicKeyManager.getInstance().clearCache();
        LicenseServerClient.getInstance().clearServerUrl();
        initialized = false;
        drmMemorySize = MEMORY_SIZE_HI;
        customXmlFileName = null;
        applicationContext = null;
        hardwareKind = HARDWARE_KIND_C;
        ValleRexLogInfo.setLogprint(false);
    }
    private static native void terminateClib();

    public static void setClientVersion(short majorVer, short minorVer) {
        // The two shorts are formatted as "major.minor" and parsed as a float, so 2 and 5 give
        // 2.5, and 1 and 10 give 1.1 because the float drops the trailing zero.
        setRequiredVersionCLib(Float.parseFloat(String.format(Locale.ENGLISH, "%d.%d", majorVer, minorVer)));
    }

    public static void setRequiredVersion(short majorVer, short minorVer) {
        setClientVersion(majorVer, minorVer);
    }
    private static native void setRequiredVersionCLib(float content);

    public static boolean clearAll(Context context) {
        // The native key store is deleted first. FileManager is then re-initialized with the
        // stored application Context before all its files are deleted, and the boolean returned is
        // FileManager's result.
        deleteKeyStore();
        FileManager.getInstance().initialize(getApplicationContext());
        return FileManager.getInstance().deleteAll();
    }

    /**
     * Same as {@link #clearAll(Context)}.
     */
    public static boolean deleteAllLicenses(Context context) {
        return clearAll(context);
    }

    public static String getApplicationName() {
        // Returns null before initialization or after release; otherwise returns the manifest
        // label as resolved by the PackageManager.
        if (applicationContext == null) {
            return null;
        }
        ApplicationInfo info = applicationContext.getApplicationInfo();
        return info.loadLabel(applicationContext.getPackageManager()).toString();
    }

    public static void unloadAccessCode(){
    	AccessCode.getInstance().releaseAccessCode();
    }
    public static void unloadValleRexCLib(){
    	// The access code is released before the native library is unloaded.
    	unloadAccessCode();
	unloadValleRexCLibJni();
    }
    private static native void unloadValleRexCLibJni();
}
