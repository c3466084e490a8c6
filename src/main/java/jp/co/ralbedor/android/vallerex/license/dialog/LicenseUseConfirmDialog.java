/*
 * Decides whether a license may start at once or needs a confirmation dialog first, and reports
 * the outcome to two callbacks: the LicenseUseConfirmIF parent and the viewer-side
 * CallUseLicenseIF. setProperty must be called first with the license and the period, times and
 * inquiry flags. showUseConfirmDialog then builds the text with getDialogMessage, and either
 * starts use at once when the text is empty or shows an OK-only or OK/Cancel dialog. On start the
 * parent receives the license before the viewer callback runs; on cancel licenseNoUse runs before
 * licenseUseCancel.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import java.util.Date;

import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.license.util.DateUtil;
import jp.co.ralbedor.android.vallerex.license.util.PropertiesUtil;

/**
 *
 * ライセンスを利用する際の確認ダイアログ表示制御クラス。
 * ライセンスの有効期限がある場合は、有効期限を表示する。<br>
 * ライセンスの利用回数制限がある場合は、残り利用回数も表示する。
 *
 */
public class LicenseUseConfirmDialog {

    /** 日時書式 */
    private final String DATETIME_PATTERN = "yyyy/MM/dd HH:mm:ss";
    /** 確認ダイアログを表示する親コールバックIF */
    private final LicenseUseConfirmIF parent;
    /** 利用するライセンス */
    private License license;

    /** 利用期間もしくは利用有効期限アリフラグ */
    private boolean period;
    /** 利用回数のアリフラグ */
    private boolean times;
    /** 参照カウンタのアリフラグ */
    private boolean inquiry;

    /** Viewer側へのコールバック */
    private final CallUseLicenseIF callback;

    /**
     * コンストラクタ。
     * @param parent 確認ダイアログを表示する親コールバックIFインスタンス
     * @param share Viewer側へのコールバック用インスタンス
     */
    public LicenseUseConfirmDialog(LicenseUseConfirmIF parent, CallUseLicenseIF share){
        this.parent = parent;
        this.callback = share;
    }

    /**
     * ライセンス利用開始確認のダイアログを表示する。
     * @param parentAct 親アクティビティ
     */
    public void showUseConfirmDialog(final Activity parentAct){

        // Without setProperty the license is null, and the method returns without showing anything
        // or calling either callback.
        if(license == null){
            return;
        }

        String message = getDialogMessage(parentAct);

        // アラートが表示されない場合はそのまま利用開始する
        if(message==null || message.length()==0){
            // An empty message means nothing needs confirming, so both start callbacks run at
            // once, in the same order as the OK button.
            parent.licenseUseStart(license);
            callback.licenseUseStart();
            return;
        }

        Dialog dialog;
        // Cancel is offered only when inquiry is set and credits are above zero; otherwise the
        // untitled dialog has OK alone, and the user cannot decline.
        if(inquiry == false || license.getCreaditsLeft() <= 0){

            dialog = new AlertDialog.Builder(parentAct)
                .setCancelable(false)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(PropertiesUtil.getString("LI_COMMON_BUTTON_OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInter, int which) {
                        // Play
                        parent.licenseUseStart(license);
                        callback.licenseUseStart();
                        dialogInter.dismiss();
                    }
                })
                .create();
        }else{
            dialog = new AlertDialog.Builder(parentAct)
                .setCancelable(false)
                .setTitle(PropertiesUtil.getString("LI_USE_ALERT_TITLE"))
                .setMessage(message)
                .setPositiveButton(PropertiesUtil.getString("LI_COMMON_BUTTON_OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInter, int which) {
                        // Play
                        parent.licenseUseStart(license);
                        callback.licenseUseStart();
                        dialogInter.dismiss();
                    }
                })
                .setNegativeButton(PropertiesUtil.getString("LI_COMMON_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInter, int which) {
                        // Cancel
                        parent.licenseNoUse();
                        callback.licenseUseCancel();
                        dialogInter.dismiss();
                    }
                })
                .create();
        }

        // Both dialogs are non-cancellable, so pressing a button is the only way to close them and
        // fire a callback.
        dialog.setOwnerActivity(parentAct);
        dialog.show();
    }

    /**
     * ダイアログに表示するメッセージを生成して返す
     * @param parentAct 親アクティビティ
     * @return ダイアログに表示するメッセージ文字列
     */
    private String getDialogMessage(Activity parentAct){

        StringBuffer message = new StringBuffer();

        // 有効期限が近い方のライセンス有効期限を表示する
        Date d  = null;
        // Both dates are epoch milliseconds, with 0 meaning unset. When both are set the earlier
        // one is used; for example, expiry 1000 and contract end 2000 give d = 1000.
        if(license.getPolicy().getExpiryDate() != 0 && license.getEndContractDate() != 0){
            // 有効期限と契約終了日が存在する場合
            long workTime = -1;
            if(license.getPolicy().getExpiryDate() < license.getEndContractDate()){
                // 有効期限と契約終了日を比較して期限の短い方を取得する
                workTime = license.getPolicy().getExpiryDate();
            }else{
                workTime = license.getEndContractDate();
            }
            d = new Date(workTime);
        }else{
            // 有効期限と契約終了日いずれかが0の場合
            if(license.getPolicy().getExpiryDate() != 0){
                // 有効期限のみ存在する
                d = new Date(license.getPolicy().getExpiryDate());
            }else if(license.getEndContractDate() != 0){
                // 契約期間終了日が存在する
                d = new Date(license.getEndContractDate());
            }
        }

        long nowMSecond = 0;
        long leftSecond = 0;
        boolean bLessDay = false;       // 1日未満かどうか。
        boolean bLessHour = false;      // 1分未満かどうか。
        if(d != null){
            nowMSecond = new Date().getTime();
            long date = d.getTime();
            // Whole seconds remaining until d; integer division drops the fraction, and a date
            // already passed gives a negative value.
            leftSecond = (date -  nowMSecond) / 1000;

            // Under 60 seconds, including negative values, sets bLessHour, which is the
            // under-one-minute case. Under 86400 (one day) sets bLessDay, and a later date sets
            // neither.
            if(leftSecond < 60){
                bLessDay    = false;
                bLessHour   = true;
            }else if(leftSecond < 86400){
                bLessDay    = true;
                bLessHour   = false;
            }else{
                bLessDay    = false;
                bLessHour   = false;
            }
        }

        // 表示用メッセージ生成
        if(period == true
                && (times == true || inquiry == true)
                && (0 < license.getPolicy().getExpiryDate() || 0 < license.getEndContractDate()) && 0 < license.getCreaditsLeft()){

            // This branch needs period, times or inquiry, a positive expiry or contract end, and
            // credits above zero. Example of the one-day text: 5400 seconds left gives 5400/3600 =
            // 1 hour and (5400/60)%60 = 90%60 = 30 minutes.
            if(bLessDay == true){
                // 残り時間だけ表示する
                message.append(PropertiesUtil.getString("LI_USE_ALERT_LABEL_PERIOD_ONE_DAY_AND_TIMES",
                        leftSecond / 3600, (leftSecond / 60) % 60, DateUtil.dateToString(DATETIME_PATTERN, d), license.getCreaditsLeft()));//残り24時間未満
            }else if(bLessHour == true){
                // 残り時間だけ表示する
                message.append(PropertiesUtil.getString("LI_USE_ALERT_LABEL_PERIOD_ONE_MINUTE_AND_TIMES",
                        leftSecond, DateUtil.dateToString(DATETIME_PATTERN, d), license.getCreaditsLeft()));//残り1分未満
            }else{
                // 通常処理
                message.append(PropertiesUtil.getString("LI_USE_ALERT_LABEL_PERIOD_AND_TIMES",
                        DateUtil.dateToString(DATETIME_PATTERN, d), license.getCreaditsLeft()));
            }
            // The inquiry text follows the period and count text directly, with nothing added
            // between them.
            if(inquiry == true){
                message.append(PropertiesUtil.getString("LI_USE_ALERT_LABEL_INQUIRY"));
            }
        }else if(period == true
                && (0 < license.getPolicy().getExpiryDate() || 0 < license.getEndContractDate())){

            // Reached when the period test passes but the count part fails, for example times set
            // with zero credits left, so only the date text appears.
            if(bLessDay == true){
                // 残り時間だけ表示する
                message.append(PropertiesUtil.getString("LI_USE_ALERT_LABEL_PERIOD_ONE_DAY",
                        leftSecond / 3600, (leftSecond / 60) % 60, DateUtil.dateToString(DATETIME_PATTERN, d)));//残り24時間未満
            }else if(bLessHour == true){
                // 残り時間だけ表示する
                message.append(PropertiesUtil.getString("LI_USE_ALERT_LABEL_PERIOD_ONE_MINUTE",
                        leftSecond, DateUtil.dateToString(DATETIME_PATTERN, d)));//残り1分未満
            }else{
                // 通常処理
                message.append(PropertiesUtil.getString("LI_USE_ALERT_LABEL_PERIOD",
                        DateUtil.dateToString(DATETIME_PATTERN, d)));
            }
        }else if((times == true || inquiry == true)
                && 0 < license.getCreaditsLeft()){
            // Count-only text, used when period is false or no positive date exists. If no branch
            // matches, the message stays empty and the caller starts use without a dialog.
            message.append(PropertiesUtil.getString("LI_USE_ALERT_LABEL_TIMES",
                    license.getCreaditsLeft()));
            if(inquiry == true){
                message.append(PropertiesUtil.getString("LI_USE_ALERT_LABEL_INQUIRY"));
            }
        }

        return message.toString();
    }

    /**
     * 1つのライセンスの付加情報を設定する。
     *
     * @param matchLicense 利用するライセンス
     * @param bPeriodDlg ダイアログを表示する場合true
     * @param bTimesDlg 回数ダイアログを表示する場合true
     * @param bAddDlg 参照カウンターダイアログを表示する場合true
     */
    public void setProperty(License matchLicense, boolean bPeriodDlg, boolean bTimesDlg, boolean bAddDlg) {

        // ライセンス情報と表示を指定する情報を設定する
        license = matchLicense;
        // These assignments only store values; each call replaces the previous license and flags,
        // and nothing is shown until showUseConfirmDialog runs.
        period = bPeriodDlg;
        times = bTimesDlg;
        inquiry = bAddDlg;
    }

}
