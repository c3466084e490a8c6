/*
 * Changes the package name that DeviceInfo keys its device hash with. A name given to the
 * constructor wins. Otherwise one fixed package name is replaced by another and any other context
 * package name passes through, with null when no context exists.
 */
package vallerex.device;

import android.content.Context;

import jp.co.ralbedor.android.vallerex.ValleRexManager;

/**
 * HIDの算出に使うパッケージ名を動的に決定するDeviceInfo.
 */
public class AliasDeviceInfo extends DeviceInfo {
    /**
     * 存在すればHIDの算出に使う.
     */
    private String overridePackage;

    public AliasDeviceInfo() {
        overridePackage = null;
    }

    public AliasDeviceInfo(String overridePackage) {
        this.overridePackage = overridePackage;
    }

    @Override
    public String getPackageName() {
        String origin = null;
        final Context context = ValleRexManager.getApplicationContext();
        if (context != null) {
            origin = context.getPackageName();
        }

        // 上からのものがあればその名前を, 無ければ一部の場所で決め打ち差し替えを行う.
        if (overridePackage != null) {
            return overridePackage;
        }
        return "com.example.reader_google_play".equals(origin)
            ? "com.example.reader"
            : origin;
    }
}
