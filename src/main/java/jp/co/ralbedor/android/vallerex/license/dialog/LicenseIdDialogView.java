/*
 * Builds the body of the license-ID authentication dialog and checks what the user types before
 * authentication runs. getCustumView creates the label, the single-line edit_id field and an
 * optional row of purchase and support buttons. checkInputParameter reads edit_id, checks hyphen
 * positions and length, normalises the ID and stores it in anthLicenseId. authenticate then passes
 * that stored ID to auth.setAuthenticationParams. isAutoAuthenticateFromViewer can prefill edit_id
 * from UserInfoManager, and titles, hints and error texts come from DialogSettings when set,
 * otherwise from PropertiesUtil keys.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import jp.co.ralbedor.android.vallerex.AuthDialogUISetting;
import jp.co.ralbedor.android.vallerex.UserInfoManager;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.util.PropertiesUtil;

/**
 * LicenseIdDialogViewの実装クラス。
 * 認証ダイアログを生成して返す機能をもつ。
 *
 */
public class LicenseIdDialogView extends AuthenticationDialog {

    /** セパレータ―文字 */
    private static final char DEFAULT_SEPARATOR_STR       = '-';
    /** デフォルトライセンスIDのセパレーター位置 */
    private static final int DEFAULT_LICENSE_ID_SEPARATOR_INDEX  = 6;
    /** デフォルトライセンスID桁数(セパレーター除く) */
    private static final int DEFAULT_LICENSE_ID_LENGTH      = 42;
    /** ライセンスID */
    private String anthLicenseId;

    /**
     * コンストラクタ。
     * @param ds ダイアログ設定
     * @param contentId コンテントID
     * @param parent 親アクティビティ
     * @param contentName コンテント名
     */
    public LicenseIdDialogView(DialogSettings ds, String contentId,
            Activity parent, String contentName) {
        super(ds, contentId, parent, contentName);
    }

    @Override
    protected View getCustumView() {
        LinearLayout layout = new LinearLayout(parent);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
        layout.setPadding(5, 3, 5, 0);

        // 上部ラベル追加（コンテント名表示）
        TextView txtLabel = new TextView(parent);
        // A non-empty contentName is passed as an argument to the LI_DIALOG_LABEL_TOP text; a null
        // or empty name falls back to the key without a name.
        if(contentName != null && contentName.length() > 0 ){
            txtLabel.setText(PropertiesUtil.getString("LI_DIALOG_LABEL_TOP", contentName));
        }else{
            txtLabel.setText(PropertiesUtil.getString("LI_DIALOG_LABEL_TOP_NO_NAME"));
        }

        txtLabel.setTextSize(12);
        txtLabel.setTextColor(AuthDialogUISetting.getLabelColor());
        txtLabel.setWidth(295);
        layout.addView(txtLabel);

        // ライセンスIDテキストボックス追加
        edit_id = new EditText(parent);
        // 表示用
        if(ds.getLicenseIdCaption(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString()) != null) {
            // The AUTH caption from DialogSettings takes priority over the default hint key; it is
            // looked up twice, once to test it and once to use it.
            edit_id.setHint(ds.getLicenseIdCaption(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString()));
        } else {
            edit_id.setHint(PropertiesUtil.getString("LI_DIALOG_LABEL_LICENSE"));
        }
        edit_id.setTextSize(15);
        edit_id.setWidth(290);
        edit_id.setHeight(35);
        edit_id.setInputType(InputType.TYPE_CLASS_TEXT);
        edit_id.setSingleLine(true);
        edit_id.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // キー押下時
                boolean bret = false;
                // Only the key-down of Enter or Search is handled: it hides the soft keyboard and
                // returns true so the event is consumed, while every other key returns false and
                // reaches the EditText normally.
                if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)){
                    // ソフトキーボード非表示
                    InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    bret = true;
                }
                return bret;
            }//onKey()
        });
        layout.addView(edit_id);

        // The button row is added only when a buy URL or a support URL is configured, and each
        // button inside it appears only for its own URL.
        if(ds.getBuyUrl(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString()) != null || ds.getSupportUrl(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString()) != null){
            LinearLayout l = new LinearLayout(parent);
            l.setPadding(5, 3, 5, 0);
            l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );

            // Both buttons share these params with weight 1.0, so when both are present they split
            // the row width equally.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            l.setOrientation(LinearLayout.HORIZONTAL);
            if(ds.getBuyUrl(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString()) != null){
                super.createPurchaseButton();
                l.addView(button_purchase, param);
            }
            if(ds.getSupportUrl(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString()) != null){
                super.createSupportButton();
                l.addView(button_support, param);
            }
            layout.addView(l);
        }
        return layout;
    }

    @Override
    protected boolean authenticate() {
        // anthLicenseId is assigned only by a successful checkInputParameter, so it is null here
        // until that check has passed.
        return auth.setAuthenticationParams(contentId, anthLicenseId, policies, null, null);
    }

    @Override
    protected String getDialogTitle() {
        String title = null;
        if(ds.getDialogTitle(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString()) != null){
            title = ds.getDialogTitle(DialogSettings.DialogType.AUTH, getDialogSettingsKeyString());
        }else{
            title = PropertiesUtil.getString("LI_DIALOG_TITLE_LICENSEID");
        }
        return title;
    }

    @Override
    protected void saveUserInfo() {
        // Not Process.
    }

    @Override
    protected boolean checkInputParameter() {
        String errTitle = null;
        String errMsg = null;
        // bHead records whether every check so far passed and decides whether an error dialog is
        // shown; bTail becomes true only once anthLicenseId is stored, and it is the return value.
        boolean bHead = false;
        boolean bTail = false;

        String inputLicenseId = edit_id.getText().toString();

        if(inputLicenseId.length() == 0){
            bHead = false;
            errTitle = PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE");
            errMsg = PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_LICENSE_STR");
        }else{
            bHead = true;
        }

        if(bHead){
            // A zero from the service context means no per-content setting, so the defaults apply:
            // a separator after every 6 characters and 42 characters without hyphens.
            int sepIdx = auth.serviceContext.getLicenseIdSeparatoeIndex(contentId);
            int licenseIdLen = auth.serviceContext.getLicenseIdLength(contentId);

            if(sepIdx == 0){
                sepIdx = DEFAULT_LICENSE_ID_SEPARATOR_INDEX;
            }
            if(licenseIdLen == 0){
                licenseIdLen = DEFAULT_LICENSE_ID_LENGTH;
            }

            // セパレーター位置チェック。
            for(int i=2; i<((inputLicenseId.length() / (sepIdx + 1) )); i++){
                // Checks index sepIdx*i + i - 1 for i from 2 up to length/(sepIdx+1), exclusive.
                // Example: 48 characters with sepIdx 6 give 48/7 = 6, so i runs from 2 to 5 and
                // indices 13, 20, 27 and 34 must be '-'.
                if(inputLicenseId.charAt( ( sepIdx * i ) + i - 1 ) != DEFAULT_SEPARATOR_STR){
                    bHead = false;
                    errTitle = PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE");
                    errMsg = PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_LICENSE_ID_HYPHEN");
                    break;
                }else{
                    bHead = true;
                }
            }
            if(bHead){
                // All hyphens are removed wherever they are and the rest is upper-cased, so letter
                // case does not affect the length check or the stored ID.
                String straToken = inputLicenseId.replaceAll(String.valueOf(DEFAULT_SEPARATOR_STR), "");
                straToken = straToken.toUpperCase();

                // The length is compared without hyphens; with the default 42, a 48-character
                // input holding six hyphens leaves 42 and passes.
                if(straToken.length() != licenseIdLen){
                    bHead = false;
                    errTitle = PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE");
                    errMsg = PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_LICENSE_STR");
                }else{
                    // Only a configured length below 42 reaches this branch, where the token is
                    // padded up to 42 characters from a digest of itself.
                    if(straToken.length() < DEFAULT_LICENSE_ID_LENGTH){

                        // SHA256 -> BASE64
                        CryptoJni jni = new CryptoJni();
                        byte[] dest = null;
                        byte[] dest2 = null;
                        String strDec = null;
                        try {
                            dest = straToken.getBytes("UTF-8");

                            // encryptoData is called with the SHA-256 algorithm and no cipher mode
                            // or key; its result is Base64-encoded by encryptoBase64 and read back
                            // as UTF-8 text.
                            dest = jni.encryptoData(CryptoJni.Algorithm.eSHA256, CryptoJni.CryptoMode.nothing, null, null, dest);
                            dest2 = jni.encryptoBase64(dest);
                            strDec = new String(dest2, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // ハッシュ取得失敗
                        if(strDec == null || strDec.length() == 0){
                            // A missing or empty digest text ends the check with false and shows
                            // no error dialog, because bHead is still true at this point.
                            return false;
                        }
                        // '0', '+' and '/' are dropped and the rest is upper-cased before the text
                        // is appended. Example: with licenseIdLen 20, the cut to 42 keeps the
                        // 20-character token plus the first 22 characters of this text.
                        strDec = strDec.replace("0", "");
                        strDec = strDec.replace("+", "");
                        strDec = strDec.replace("/", "");
                        strDec = strDec.toUpperCase();
                        straToken = straToken + strDec;

                        // 先頭42桁に切り詰める
                        straToken = straToken.substring(0,42);
                    }
                    anthLicenseId = straToken;
                    bTail = true;
                }
            }
        }

        // Only the empty, hyphen and length failures arrive here with a title and message; success
        // and the digest failure skip the dialog.
        if(bHead == false){
            showErrDialog(errTitle, errMsg);
        }
        return bTail;
    }

    @Override
    protected void isAutoAuthenticateFromViewer() {
        if(UserInfoManager.getInstance().isAutoAuthentication() == UserInfoManager.AuthenticateParamKind.LICENSE_ID){
            // edit_id is assigned only in getCustumView within this class; nothing is filled
            // unless auto-authentication is of the LICENSE_ID kind.
            edit_id.setText(UserInfoManager.getInstance().getLicenseId());
        }
    }

}
