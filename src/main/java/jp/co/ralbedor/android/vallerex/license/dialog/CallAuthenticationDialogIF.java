package jp.co.ralbedor.android.vallerex.license.dialog;

public interface CallAuthenticationDialogIF {

	/** ライセンス取得ダイアログの「OK」ボタンを押された時の処理。 */
	public void authDialogPushOkButton();

	/** ライセンス取得ダイアログの「Cancel」ボタンを押された時の処理。 */
	public void authDialogPushCancelButton();

	/**
	 * ライセンス取得でエラーが起きた時の処理。
	 * @param errno エラーコード。
	 * @param errorMessage エラーメッセージ。
	 */
	public void authDialogError(int errno, String errorMessage);
}
