package jp.co.ralbedor.android.vallerex.license.dialog;

import jp.co.ralbedor.android.vallerex.license.model.License;

/**
 * ライセンス利用確認ダイアログ用インターフェース<br>
 * ライセンス利用確認ダイアログから呼ばれたメソッドに対し処理を実装すること
 *
 */
public interface LicenseUseConfirmIF {

    /**
     * ライセンス開始時メソッド
     * @param license 利用ライセンス
     */
    public void licenseUseStart(License license);

    /**
     * ライセンス利用しない時メソッド
     */
    public void licenseNoUse();

}
