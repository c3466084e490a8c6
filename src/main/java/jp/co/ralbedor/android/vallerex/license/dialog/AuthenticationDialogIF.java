/*
 * Holds layout constants that the authentication dialogs get by implementing this interface: sizes
 * and text sizes for buttons, labels, check boxes and edit controls, all as plain ints.
 * AuthenticationDialog uses buttonTextSize, and the offline dialog passes the label and edit
 * values directly to setTextSize, setWidth and setHeight.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

public interface AuthenticationDialogIF {

	// ----- ダイアログ画面のサイズ -----
	/** ボタンのかさ。 */
	public static final int buttonHeight = 40;
	/** ボタンの幅。 */
	public static final int buttonWidth = 130;
	/** ボタンの文字サイズ。 */
	public static final int buttonTextSize = 10;
	/** ラベルの幅。 */
	public static final int labelWidth = 295;
	/** ラベルの文字サイズ。 */
	public static final int labelTextSize = 12;
	/** チェックボックスのかさ。 */
	public static final int checkBoxHeight = 20;
	/** チェックボックスの幅。 */
	public static final int checkBoxWidth = 100;
	/** チェックボックスの文字サイズ。 */
	public static final int checkBoxTextSize = 10;
	/** 編集コントロールの文字サイズ。 */
	public static final int editTextSize = 15;
	/** 編集コントロールの幅。 */
	public static final int editWidth = 290;
	/** 編集コントロールのかさ。 */
	public static final int editHight = 35;

}
