/*
 * Names the kinds of encrypted file; the constants carry no values or behavior.
 */
package jp.co.ralbedor.android.vallerex.license.licenseFolder;

public enum CypherFileType {

	SERVICE_FILE,
	POLICY_FILE,
	CONTENT_FILE,
	LICENSE_FILE,

	HUK_FILE,
	HIF_FILE,

	ANDROID_DEVICE_FILE,
	APPDEFINED_DEVICE_FILE,
}
