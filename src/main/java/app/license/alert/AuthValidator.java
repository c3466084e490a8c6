/*
 * Checks a password offline; a result equal to getStatusCode ends authentication without a dialog.
 */
package app.license.alert;

public interface AuthValidator {

    int getStatusCode();

    int checkPassword(String password);

    void onCancelled();

}
