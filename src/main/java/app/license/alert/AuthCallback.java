/*
 * Receives the outcome of license authentication: success, an error code and message, or
 * cancellation.
 */
package app.license.alert;

public interface AuthCallback {

    void onSuccess();

    void onError(int errorCode, String errorMessage);

    void onCancel();

}
