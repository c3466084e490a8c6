/*
 * Callbacks a host implements to start or cancel use of a license.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

public interface CallUseLicenseIF {
    abstract void licenseUseStart();
	abstract void licenseUseCancel();
}
