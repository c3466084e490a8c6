/*
 * Supplies the ANDROID_ID and turns it into a DeviceId for license folders. buildLicenseFolder
 * fills a DeviceId only for the ANDROID_ID type, storing the hashed form from hashIdentifier. MAC
 * address, serial number and any other type give null.
 */
package vallerex.device;

import android.content.Context;
import android.provider.Settings;

import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.DeviceId;

/**
 * ライセンス認証に使う情報
 */
public abstract class LicenseIdentifiers {

    public static String getAndroidId() {
        // Starts as the empty string, so a missing context gives "" rather than null.
        // Settings.Secure.getString may still return null, which callers check.
        String androidId = "";
        final Context context = ValleRexManager.getApplicationContext();
        if (context != null) {
            androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    private static String hashIdentifier(String str) {
        StringBuilder sb =
            new StringBuilder(str);
        // The ID is reversed and upper-cased before hashing, e.g. 9f3a becomes A3F9, then hashed
        // with SHA-224 and no cipher mode; getBytes uses the platform default charset.
        str = sb.reverse()
            .toString()
            .toUpperCase();

        byte[] data =
            new CryptoJni()
                .encryptData(
                    CryptoJni.CryptoAlgorithm.eSHA224,
                    CryptoJni.CipherMode.nothing,
                    null, null,
                    str.getBytes());
        return "hashable" + TextUtils2.toHex(data);
    }

    public static DeviceId buildLicenseFolder(DeviceId.DeviceIdType deviceIdType) {

        DeviceId deviceId = new DeviceId();

        if (deviceIdType.equals(DeviceId.DeviceIdType.ANDROID_ID)) {
            /*** ANDROID_IDの取得 ***/
            /* acquire the ANDROID_ID */
            String info = getAndroidId();

            // Null and empty IDs both fail the lookup instead of hashing an empty string.
            if (info == null) {
                return null;
            }
            if (info.length() == 0) {
                return null;
            }

            info = hashIdentifier(info);
            deviceId.setValue(info);
            deviceId.setIdType(DeviceId.DeviceIdType.ANDROID_ID);

            return deviceId;

        } else if (deviceIdType
            .equals(DeviceId.DeviceIdType.MAC_ADRESS)) {
            // 取得しない
        } else if (deviceIdType.equals(DeviceId.DeviceIdType.SERIAL_NUMBER)) {
            // 取得しない
        } /* end if */

        /* failure of acquisition */
        return null;
    }

}

// ***************************************************************
//
// End of File
//
// ***************************************************************
