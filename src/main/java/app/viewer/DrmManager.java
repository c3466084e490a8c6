/*
 * Wraps start-up of the ValleRex DRM library. init stores the access code, salt and resource id in
 * a new singleton, and getInstance fails until init has run. The setters only take effect if they
 * are called before initialize, which reads the values once. initialize hands the values to
 * ValleRexManager as a map. On success it applies log printing, memory size and required version;
 * otherwise it logs the return code and shows a toast.
 */
package app.viewer;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import jp.co.ralbedor.android.vallerex.ValleRexLogInfo;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;

public class DrmManager {
    private static DrmManager instance;
    private String accessCode;
    private int salt;
    private int urdFileResourceId;
    private short requiredVersion = 1;
    private short requiredMinorVersion = 0;
    private int drmMemorySize = 1;
    private boolean logEnabled = false;
    private boolean initialized = false;

    private DrmManager(String code, int salt, int urdFileResourceID) {
        this.accessCode = code;
        this.salt = salt;
        this.urdFileResourceId = urdFileResourceID;
    }

    public static CapsuleServiceInfo newServiceInfo() {
        return new CapsuleServiceInfo();
    }

    public static DrmManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("not initialized.");
        } else {
            return instance;
        }
    }

    /**
     * Replaces any earlier instance, so a later initialize call on the new instance runs the
     * library setup again.
     */
    public static void init(String code, int salt, int id) {
        instance = new DrmManager(code, salt, id);
    }

    public void initialize(Context context) {
        if (!this.initialized) {
            // The flag is set before the library call, so a failed setup is not retried on this
            // instance.
            this.initialized = true;
            Map configuration = new HashMap();
            configuration.put("CONFIG_ACCESS_CODE", this.accessCode);
            configuration.put("CONFIG_URD_FILE_RESOURCE_ID", this.urdFileResourceId);
            configuration.put("CONFIG_SALT", this.salt);
            configuration.put("CONFIG_APPLICATION_CONTEXT", context.getApplicationContext());
            int returnValue = ValleRexManager.initialize(configuration);
            // Both conditions must hold; a zero return without JNI still takes the failure branch.
            if (ValleRexManager.isUseJni() && returnValue == 0) {
                ValleRexLogInfo.setLogprint(this.logEnabled);
                ValleRexManager.setDRMMemorySize(this.drmMemorySize);
                ValleRexManager.setRequiredVersion(this.requiredVersion, this.requiredMinorVersion);
            } else {
                // %02d pads the code, so a return value of 5 logs as "[05]".
                Log.e("RigelManager", String.format("initialize failed. [%02d]", returnValue));
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(context.getApplicationContext(), String.format("DRM初期化に失敗しました [%d]", returnValue), 1).show();
            }
        }
    }

    public void setLogEnabled(boolean enabled) {
        this.logEnabled = enabled;
    }

    public void setRequiredVersion(short major) {
        this.requiredVersion = major;
    }

    public void setRequiredMinorVersion(short minor) {
        this.requiredMinorVersion = minor;
    }
}
