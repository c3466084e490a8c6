/*
 * Gathers device and app details from Android's Build fields, the package manager and the
 * application context held by ValleRexManager, returning null where a lookup fails. The device ID
 * is the ANDROID_ID run through an HMAC-SHA1 keyed by getPackageName. A subclass that overrides
 * getPackageName, as AliasDeviceInfo does, therefore changes every ID it produces. getDeviceModel
 * joins several Build values into one tab-separated line, and getAlias filters the hardware ID
 * found by the license manager.
 */
package vallerex.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import app.license.HardwareLicenseManager;

/**
 * 端末・実行コンテキストに関する情報へのアクセサ, またそれらを構造化したもの.
 * 取得に失敗した場合はnullが帰る.
 *
 */
public class DeviceInfo {

    /**
     * applicationPackageをキーとしてdataのハッシュを計算し, 16進大文字で返す.
     */
    private String computeHash(String data) {
        // The key comes from the overridable getPackageName, so the same ANDROID_ID hashes
        // differently under different package names; without a package name no hash is made.
        String applicationPackage = getPackageName();
        if (applicationPackage == null) {
            return null;
        }

        byte[] hash = null;
        CryptoJni crypto = new CryptoJni();
        // An UnsupportedEncodingException leaves hash null, which returns null below, as does a
        // null result from createHmac.
        try {
            hash = crypto.createHmac(
                CryptoJni.CryptoAlgorithm.eSHA1,
                applicationPackage.getBytes("UTF-8"),
                data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        if (hash == null) {
            return null;
        }

        // toHex yields lower-case digits; upper-casing turns e.g. 0a1f into 0A1F.
        return TextUtils2.toHex(hash)
            .toUpperCase();
    }

    /**
     * データの復帰に邪魔になりそうなものをsanitize.
     * first, many は連結されてstringとなる. 区切り文字は TAB.
     */
    private static String joinInfo(String first, String... many) {
        // The separator is space, tab, space. A null first value makes the StringBuilder
        // constructor throw NullPointerException, while a null later value is appended as the text
        // null.
        StringBuilder sb =
            new StringBuilder(sanitize(first));
        for (String e : many) {
            sb.append(" \t ");
            sb.append(sanitize(e));
        }
        return sb.toString();
    }

    private static String sanitize(String str) {
        if (str == null) {
            return null;
        }
        // Turning tabs into spaces stops a value from adding a separator of its own, so splitting
        // the joined line on tabs yields one part per value.
        return str.replace('\t', ' ');
    }

    public static String getDeviceModel() {
        String hardware;
        try {
            // HARDWARE is read by reflection. If that fails for any reason, the fallback is sdk_
            // plus the API level, e.g. sdk_30 on API 30.
            Class<Build> action = Build.class;
            Field field = action.getField("HARDWARE");
            hardware = (String) field.get(null);
        } catch (Exception e) {
            hardware = "sdk_" + Build.VERSION.SDK_INT;
        }
        // Order of the joined values is model, product, manufacturer, hardware.
        return joinInfo(Build.MODEL,
            Build.PRODUCT, Build.MANUFACTURER, hardware);
    }

    public String getDeviceId() {
        String androidId = LicenseIdentifiers.getAndroidId();
        // A null or empty ANDROID_ID, or one made only of NUL characters, gives no device ID
        // instead of a hash.
        if (TextUtils2.isEmptyOrZero(androidId)) {
            return null;
        }
        return computeHash(androidId);
    }

    public String getPackageName() {
        final Context context = ValleRexManager.getApplicationContext();
        if (context == null) {
            return null;
        }

        return context.getPackageName();
    }

    public String getAlias(String cmp) {
        String alias = null;
        try {
            // A LicenseException from the lookup is dropped and leaves alias null.
            alias = HardwareLicenseManager.getInstance()
                .findHardwareId(cmp);
        } catch (LicenseException e) {
        }

        // IDs carrying either prefix are not treated as aliases and give null;
        // LicenseIdentifiers.hashIdentifier builds its values with the hashable prefix.
        if (alias != null
            && (alias.startsWith("nonalias")
            || alias.startsWith("hashable"))) {
            return null;
        }
        return alias;
    }

    public String getVersionName() {
        final Context context = ValleRexManager.getApplicationContext();
        if (context == null) {
            return null;
        }

        final PackageManager pm = context.getPackageManager();
        try {
            // A NameNotFoundException for the app's own package gives null, as does a missing
            // context.
            return pm.getPackageInfo(context.getPackageName(), 0)
                .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getVersionCode() {
        final Context context = ValleRexManager.getApplicationContext();
        if (context == null) {
            return null;
        }

        final PackageManager pm = context.getPackageManager();
        try {
            // The integer versionCode is returned as its decimal string.
            return Integer.toString(
                pm.getPackageInfo(context.getPackageName(), 0)
                    .versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getAbi() {
        // The first entry of SUPPORTED_ABIS, which Android lists in order of preference.
        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * Serial, IMEI and subscriber ID are not collected; these getters always return null.
     */
    public String getSerial() {
        return null;
    }

    public String getImei() {
        return null;
    }

    public String getSdkName() {
        return "CypherGuard SDK";
    }

    public String getValleRexVersion() {
        return ValleRexManager.getVersion();
    }

    public String getSubscriberId() {
        return null;
    }

}

// ***************************************************************
//
// End of File
//
// ***************************************************************
