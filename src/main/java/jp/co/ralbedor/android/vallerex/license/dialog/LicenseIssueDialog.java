/*
 * Builds and shows a one-button summary of an issued license, read from a LicenseTag. Callers
 * choose which items appear through the setters (period, terminal count, view count, unlimited
 * use), all false by default. setParentAct must be called before showDialog, because the
 * AlertDialog is built on parentAct. isShowDialog and showDialog each rebuild the text through
 * createMessage, so an empty text from isShowDialog means there is nothing to show.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.Date;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseTag;
import jp.co.ralbedor.android.vallerex.license.util.DateUtil;
import jp.co.ralbedor.android.vallerex.license.util.PropertiesUtil;

/**
 * ライセンス発行結果表示制御クラス。
 *
 */
public class LicenseIssueDialog {

    /** 日時書式 */
    private final String DATETIME_PATTERN = "yyyy/MM/dd HH:mm:ss";

    /** ライセンス取扱情報 */
    private final LicenseTag tag;
    /** 期間表示フラグ */
    private boolean period = false;
    /** 端末数表示フラグ */
    private boolean terminal = false;
    /** 閲覧制限回数表示フラグ */
    private boolean times = false;
    /** 永久利用可能表示フラグ */
    private boolean always = false;

    /** 親アクティビティ */
    private Activity parentAct = null;

    /**
     * コンストラクタ。
     * @param tag ライセンス取扱情報
     */
    public LicenseIssueDialog(LicenseTag tag) {
        // Only the tag is fixed here; the display flags keep their false defaults until the
        // setters are called.
        this.tag = tag;
        // 表示フラグ既定地はfalse（規定地）
    }

    /**
     * ダイアログを表示する
     */
    public void showDialog() {

        String strTitle = PropertiesUtil.getString("LI_AUTH_SUCCESS_TITLE");
        CharSequence strMsg = createMessage();
        // The dialog cannot be cancelled and its OK button has no listener, so pressing OK only
        // closes it.
        String okString = PropertiesUtil.getString("LI_COMMON_BUTTON_OK");

        // OKボタンのみ表示する
        new AlertDialog.Builder(parentAct)
            .setCancelable(false)
            .setTitle(strTitle)
            .setMessage(strMsg)
            .setPositiveButton(okString, null)
            .show();
    }

    /**
     * ダイアログと表示するメッセージを作成する
     * @return ダイアログ表示用メッセージ
     */
    private CharSequence createMessage(){

        // Enabled items are appended in a fixed order (unlimited use, one period text, terminal
        // count, view count), and nothing is inserted between them here.
        StringBuilder message = new StringBuilder();

        // 各表示項目
        String str = null;
        // 利用期間(ずっと)
        if(always){
            str = PropertiesUtil.getString("LI_CONFIRM_LABEL_ALWAYS");
            message.append(str);
        }

        // 利用期間(期間指定)
        if(period && tag.getEndContractDate() != null && tag.getStartDate() != null && tag.getStartDate().after(new Date())){
            // 開始日も含めメッセージを作成
            str = PropertiesUtil.getString("LI_CONFIRM_LABEL_PERIOD",
                    DateUtil.dateToString(DATETIME_PATTERN, tag.getStartDate()), DateUtil.dateToString(DATETIME_PATTERN, tag.getEndContractDate()));
            // At most one of the three period texts is appended: both dates with a future start
            // give the full period; otherwise an end date alone with period set gives the end-date
            // text; the last branch shows a future start date even when period is false.
            message.append(str);
        }else if(period && tag.getEndContractDate() != null){
            // 有効期限のみメッセージを作成（開始日が無いか現在日付より前にある場合）
            str = PropertiesUtil.getString("LI_CONFIRM_LABEL_END_CONTRACT_DATE",
                    DateUtil.dateToString(DATETIME_PATTERN, tag.getEndContractDate()));
            message.append(str);
        }else if(tag.getStartDate() != null && tag.getStartDate().after(new Date())){
            // 有効期限が無く、開始日が現在日付より後にある場合
            str = PropertiesUtil.getString("LI_CONFIRM_LABEL_START_DATE",
                    DateUtil.dateToString(DATETIME_PATTERN, tag.getStartDate()));
            message.append(str);
        }

        // 割当端末数(N/A or 端末数)
        if(terminal && tag.getLicensiblePC() != null){
            // A positive terminal count is formatted into the text, zero shows the N/A text, and a
            // negative value adds nothing.
            if(tag.getLicensiblePC() > 0){
                // 1台以上の場合は使用台数を表示
                str = PropertiesUtil.getString("LI_CONFIRM_LABEL_TERMINAL", tag.getLicensiblePC());
                message.append(str);
            }else if(tag.getLicensiblePC() == 0){
                // 0台の場合はN/A
                str = PropertiesUtil.getString("LI_CONFIRM_LABEL_NO_TERMINAL");
                message.append(str);
            }
        }
        // 利用回数(N/A or 利用回数)
        if(times && tag.getLicensibleIssue() != null){
            // Same rule for the view count: positive gives the count, zero gives N/A, negative
            // adds nothing.
            if(tag.getLicensibleIssue() > 0){
                // 1回以上の場合は利用回数を表示
                str = PropertiesUtil.getString("LI_CONFIRM_LABEL_TIMES", tag.getLicensibleIssue());
                message.append(str);
            }else if(tag.getLicensibleIssue() == 0){
                // 0回の場合はN/A
                str = PropertiesUtil.getString("LI_CONFIRM_LABEL_NO_TIMES");
                message.append(str);
            }
        }

        return message.toString();
    }

    /**
     * ダイアログ表示フラグ取得
     * @return falseの場合はダイアログを表示しない
     */
    public boolean isShowDialog(){
        // toString never returns null, so this reduces to whether any item produced text. new
        // Date() is read on each call, so a start date that passes between this call and
        // showDialog can change the text.
        String tmp = createMessage().toString();
        if(tmp == null || tmp.length() == 0 ){
            return false;
        }else{
            return true;
        }
    }

    /** 期間表示フラグ設定 */
    public void setPeriod(boolean period) {
        this.period = period;
    }

    /** 親アクティビティ設定 */
    public void setParentAct(Activity parentAct) {
        this.parentAct = parentAct;
    }

    /** 端末数表示フラグ設定 */
    public void setTerminal(boolean terminal) {
        this.terminal = terminal;
    }

    /** 閲覧制限回数表示フラグ設定 */
    public void setTimes(boolean times) {
        this.times = times;
    }

    /** 永久利用可能表示フラグ設定 */
    public void setAlways(boolean always) {
        this.always = always;
    }

}
