/*
 * Lets callers continue after a LicenseException unless its error code is the single one
 * rethrowIfFatal passes back up; every other code returns normally.
 */
package vallerex.device;

import jp.co.ralbedor.android.vallerex.license.LicenseException;

public abstract class ErrorHandler {

    // エラーコード1500の場合のみ再送出する.
    public static void rethrowIfFatal(LicenseException ex) throws LicenseException {
        if (ex.getErrorCode() == 1500) {
            throw ex;
        }
    }

}

// ***************************************************************
//
// End of File
//
// ***************************************************************
