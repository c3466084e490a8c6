/*
 * Callback taking an error and license info in one call.
 */
package jp.co.ralbedor.android.vallerex;

/**
 * エラー情報とライセンス情報を受け取るコールバックのインタフェース。
 */
public interface ValleRexHandlerIF {
	void handle(ValleRexError error, ValleRexLicenseInfo licenseInfo);
}
