/*
 * Holds one process-wide set of credentials and a dialog flag in an eagerly created instance
 * reached through getInstance. Callers set credentials, then isAutoAuthentication picks the usable
 * kind by checking them in a fixed order. Apart from the constructor, the dialog flag changes only
 * through setDialogFallback, which reads the application context from ValleRexManager;
 * setUseDialog and isUseDialog simply delegate.
 */
package jp.co.ralbedor.android.vallerex;

import android.content.Context;

public class UserInfoManager {
    public static enum AuthenticateParamKind {
        LICENSE_ID,
        USER_ID,
        USER_ID_AND_PASS,
        OFFLINE,
        NONE
    }

    private UserInfoManager() {
        licenseId = null;
        userId = null;
        password = null;
        dialogFallback = false;
    }

    private static UserInfoManager instance = new UserInfoManager();
    public static UserInfoManager getInstance() {
        return instance;
    }

    /**
     * Volatile, so a value set on one thread is seen by reads on another without locking.
     */
    private volatile String licenseId;
    public String getLicenseId() {
        return licenseId;
    }
    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    private volatile String userId;
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }

    private volatile String password;
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    private volatile boolean dialogFallback;
    public boolean getDialogFallback() {
        return dialogFallback;
    }
    // The dialog fallback can only be enabled inside one specific host application.
    public void setDialogFallback(boolean dialogFallback) {
        Context context = ValleRexManager.getApplicationContext();
        if (context != null && "jp.co.ralbedor.cypherguardpdf".equals(context.getPackageName())) {
            this.dialogFallback = dialogFallback;
        } else {
            // A null context also lands here, so a true value passed before ValleRexManager has a
            // context is dropped and stays false until set again.
            this.dialogFallback = false;
        }
    }

    /**
     * Determines which credentials are available for automatic authentication,
     * preferring the license ID, then user ID with password, user ID alone, and password alone.
     */
    public AuthenticateParamKind isAutoAuthentication() {
        // Null and empty count alike; e.g. licenseId "" with userId "u" and password null skips
        // the first two branches and returns USER_ID.
        if (licenseId != null && licenseId.length() > 0) {
            return AuthenticateParamKind.LICENSE_ID;
        } else if (userId != null && userId.length() > 0 && password != null && password.length() > 0) {
            return AuthenticateParamKind.USER_ID_AND_PASS;
        } else if (userId != null && userId.length() > 0) {
            return AuthenticateParamKind.USER_ID;
        } else if (password != null && password.length() > 0) {
            return AuthenticateParamKind.OFFLINE;
        }
        return AuthenticateParamKind.NONE;
    }

    public boolean isUseDialog() {
        return getDialogFallback();
    }
    public void setUseDialog(boolean dialogFallback) {
        setDialogFallback(dialogFallback);
    }
}
