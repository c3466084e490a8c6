package jp.co.ralbedor.android.vallerex.license.licenseFolder;

/**
 * license item
 */
public abstract class LicenseItem  {
}
