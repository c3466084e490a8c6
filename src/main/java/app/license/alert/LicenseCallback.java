/*
 * Reports either that no license exists or the License that was found.
 */
package app.license.alert;

import jp.co.ralbedor.android.vallerex.license.model.License;

public interface LicenseCallback {

    void onNoLicense();

    void onLicense(License license);

}
