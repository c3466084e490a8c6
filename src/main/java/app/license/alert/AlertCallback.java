/*
 * Receives the outcome of a license usage alert: acceptance with its license, or cancellation.
 */
package app.license.alert;

import jp.co.ralbedor.android.vallerex.license.model.License;

public interface AlertCallback {
    void onAccept(License license);

    void onCancel();
}
