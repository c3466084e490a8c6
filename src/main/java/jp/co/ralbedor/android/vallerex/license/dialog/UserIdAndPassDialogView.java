/*
 * Builds and runs a dialog that asks for a user id and a password for one content's license.
 * getCustumView builds the form and fills it from values SaveProperty holds under contentId.
 * checkInputParameter rejects empty fields, authenticate passes both strings to auth, and
 * saveUserInfo writes the checkbox choices back. Texts, captions, the title and the buy/support
 * URLs come from DialogSettings under the key "userid+password", with PropertiesUtil strings as
 * fallback. The inherited fields edit_id, edit_pass, check_left and check_right are created in
 * getCustumView, so every other method here depends on it having run first.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.co.ralbedor.android.vallerex.AuthDialogUISetting;
import jp.co.ralbedor.android.vallerex.UserInfoManager;
import jp.co.ralbedor.android.vallerex.UserInfoManager.AuthenticateParamKind;
import jp.co.ralbedor.android.vallerex.license.dialog.DialogSettings.DialogType;
import jp.co.ralbedor.android.vallerex.license.util.PropertiesUtil;
import jp.co.ralbedor.android.vallerex.license.util.SaveProperty;

/**
 * This class provides the dialog in which an user can input the user id and password.
 */
public class UserIdAndPassDialogView extends AuthenticationDialog {

    /**
     * The constructor of UserIdAndPassDialogView.
     */
    public UserIdAndPassDialogView(DialogSettings ds, String uuid, Activity parent, String title) {
        super(ds, uuid, parent, title);
    }

    /**
     * Authenticates into the content the license for which is to be acquired on the basis of the
     * input user id, password and so on.
     */
    @Override
    protected boolean authenticate () {
        // The result of auth.setAuthenticationParams is returned unchanged. The second argument is
        // always null. Both fields are read exactly as typed, with no trimming, so leading or
        // trailing spaces reach the call.
        return auth.setAuthenticationParams(contentId, null, policies, edit_id.getText().toString(), edit_pass.getText().toString());
    }

    /**
     * Checks whether the user id and password are input correctly or not, then if not, shows an error window.
     */
    @Override
    protected boolean checkInputParameter() {
        // The id is checked before the password, so when both are empty only the id error is
        // shown. A value made only of spaces has a nonzero length and passes.
        if (0 == edit_id.getText().toString().length()) {
            showErrDialog( PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_USERID_STR") );
            return false;
        }

        if (0 == edit_pass.getText().toString().length()) {
            showErrDialog( PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_PASSWORD_STR" ));
            return false;
        }

        return true;
    }

    /**
     * Returns the view in which the window for inputting user id and password is built.
     * @return The view(ScrollView), in which the window for inputting user id and password is
     * built, is returned.
     */
    protected View getCustumView () {

        // Display metrics are read once here and passed to every px call below, which sizes the
        // paddings and the checkbox heights.
        DisplayMetrics m = new DisplayMetrics();
        Display d = parent.getWindowManager().getDefaultDisplay();
        d.getMetrics(m);

        LinearLayout layout = new LinearLayout(parent);
        layout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams lp = new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams( lp );
        layout.setPadding(px(8, m), px(4, m), px(8, m), px(4, m));

        TextView topView = new TextView(parent);
        String dsKey = getDialogSettingsKeyString();
        // A message configured for AUTH under this key wins. Otherwise a contentName such as
        // "Sample" gives the LI_DIALOG_LABEL_TOP text filled with that name, and a null or empty
        // name gives the no-name text.
        String dsMes = ds.getMessage(DialogType.AUTH, dsKey);
        if (null == dsMes) {
            if ((null != contentName) && (0 < contentName.length())) {
                dsMes = PropertiesUtil.getString("LI_DIALOG_LABEL_TOP", contentName);
            } else {
                dsMes = PropertiesUtil.getString("LI_DIALOG_LABEL_TOP_NO_NAME");
            }
        }
        topView.setText(dsMes);
        topView.setTextSize(12);
        topView.setTextColor(AuthDialogUISetting.getLabelColor());
        // setWidth takes raw pixels, unlike the paddings, which go through px with the display
        // metrics.
        topView.setWidth(295);
        layout.addView(topView);

        // Each call creates a new edit_id and edit_pass. The validation, authentication, auto-fill
        // and save methods all read these inherited fields.
        edit_id = new EditText(parent);
        if (null != ds.getUserIdCaption(DialogType.AUTH, getDialogSettingsKeyString())) {
            edit_id.setHint(ds.getUserIdCaption(DialogType.AUTH, getDialogSettingsKeyString()));
        } else {
            edit_id.setHint(PropertiesUtil.getString("LI_DIALOG_LABEL_USER_ID"));
        }
        edit_id.setTextSize(15);
        edit_id.setWidth(290);
        edit_id.setHeight(35);
        edit_id.setInputType(InputType.TYPE_CLASS_TEXT);
        edit_id.setOnKeyListener(new View.OnKeyListener() {
              public boolean onKey(View v, int keyCode, KeyEvent event) {
                  // Only the key-down of Enter or Search is handled: it hides the soft keyboard
                  // and returns true, so the key is consumed. Key-up events and all other keys
                  // return false and keep their default handling.
                  if((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))){
                      InputMethodManager inputMethodManager = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                      inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                      return true;
                  }
                  return false;
              }
        });
        layout.addView(edit_id);

        edit_pass = new EditText(parent);
        edit_pass.setInputType(android.R.attr.text);
        if (null != ds.getPasswordCaption(DialogType.AUTH, getDialogSettingsKeyString())) {
            edit_pass.setHint(ds.getPasswordCaption(DialogType.AUTH, getDialogSettingsKeyString()));
        } else {
            edit_pass.setHint(PropertiesUtil.getString("LI_DIALOG_LABEL_PASSWORD"));
        }
        edit_pass.setTextSize(15);
        edit_pass.setWidth(290);
        edit_pass.setHeight(35);
        // This call is the last to set the input type, so it is the one in effect: plain text with
        // the password variation, which masks the typed characters.
        edit_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edit_pass.setOnKeyListener(new View.OnKeyListener() {
              public boolean onKey(View v, int keyCode, KeyEvent event) {
                  if((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))){
                      InputMethodManager inputMethodManager = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                      inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                      return true;
                  }
                  return false;
              }
        });
        layout.addView(edit_pass);

        // The checkbox row appears when either save option is on. Without it, getCustumView
        // creates no checkboxes, and saveUserInfo saves nothing while check_left is null.
        if(ds.isSaveUserId() || ds.isSavePassword()){
            LinearLayout check_layout = new LinearLayout(parent);
            check_layout.setPadding(px(4, m), px(4, m), px(4, m), px(4, m));
            check_layout.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams alp = new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            check_layout.setLayoutParams( alp );

            check_left = new CheckBox(parent);
            check_left.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, px(20, m)));
            check_left.setTextSize(10);
            check_left.setTextColor(AuthDialogUISetting.getLabelColor());
            // This one box controls saving both the id and the password, even when only one of the
            // two save options is enabled.
            check_left.setText(PropertiesUtil.getString("LI_DIALOG_LABEL_SAVE_PASSWORD"));

            // Saved values are keyed by contentId. When saving was on before, the stored id fills
            // the id field. The stored password, passed through
            // AtuhenticationDialogUtil.getStringFromPassword, fills the password field, and the
            // box starts checked.
            if(SaveProperty.getSaveId(contentId)){
                edit_id.setText(SaveProperty.getUserId(contentId));
                edit_pass.setText(AtuhenticationDialogUtil.getStringFromPassword(SaveProperty.getPassword(contentId)));
                check_left.setChecked(true);
            }
            check_layout.addView(check_left);

            // The auto-authentication box is optional. Its initial state is the flag saved under
            // the same contentId.
            if(ds.isAutoAuthOptionDisplay()){
                check_right = new CheckBox(parent);
                check_right.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, px(20, m)));
                check_right.setTextSize(10);
                check_right.setTextColor(AuthDialogUISetting.getLabelColor());
                check_right.setText(PropertiesUtil.getString("LI_DIALOG_LABEL_AUTO_AUTHENTICATION"));

                if (SaveProperty.getAutoAuthentication(contentId)){
                    check_right.setChecked(true);
                }
                check_layout.addView(check_right);
            }

            layout.addView(check_layout);
        }

        // The purchase URL falls back from the AUTH settings to the COMMON ones. The support URL
        // is looked up only under AUTH.
        String buyUrl = ds.getBuyUrl(DialogType.AUTH, dsKey);
        if (null == buyUrl) {
            buyUrl = ds.getBuyUrl(DialogType.COMMON, dsKey);
        }
        if (null != buyUrl || null != ds.getSupportUrl(DialogType.AUTH, dsKey)) {
            LinearLayout buttonLayout = new LinearLayout(parent);
            buttonLayout.setPadding(px(4, m), px(4, m), px(4, m), px(4, m));
            buttonLayout.setLayoutParams( new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
            LinearLayout.LayoutParams blp;
            // Zero width with weight 1 makes the buttons share the row equally: two buttons take
            // half each, and a single button takes the whole row.
            blp = new LinearLayout.LayoutParams(0 , LayoutParams.FILL_PARENT, 1f);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            if (null != buyUrl) {
                // The base class helpers create button_purchase and button_support, which are
                // added to the row right after.
                super.createPurchaseButton();
                buttonLayout.addView(button_purchase, blp);
            }
            if (null != ds.getSupportUrl(DialogType.AUTH, getDialogSettingsKeyString())) {
                super.createSupportButton();
                buttonLayout.addView(button_support, blp);
            }
            layout.addView(buttonLayout);
        }

        // The form is wrapped in a ScrollView so it can scroll when it is taller than the space
        // the dialog gives it.
        ScrollView sv = new ScrollView(parent);
        sv.setLayoutParams( new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
        sv.addView(layout);

        return sv;
    }

    /**
     * Returns the key used to look up the dialog settings.
     * @return The key "userid+password" is returned.
     */
    @Override
    protected String getDialogSettingsKeyString() {
        return "userid+password";
    }

    /**
     * Returns the title string of the dialog window for inputting user id and password.
     * @return The title from the dialog settings, or the default title string if none is set.
     */
    protected String getDialogTitle() {
        String retStr = null;
        if (null != ds.getDialogTitle(DialogType.AUTH, getDialogSettingsKeyString())) {
            retStr = ds.getDialogTitle(DialogType.AUTH, getDialogSettingsKeyString());
        } else {
            retStr = PropertiesUtil.getString("LI_DIALOG_TITLE_USERID_AND_PASS");
        }
        return retStr;
    }

    /**
     * Obtains the user id and password passed from the Viewer.
     *
    **/
    @Override
    protected void isAutoAuthenticateFromViewer() {
        // The fields are overwritten only when UserInfoManager reports the USER_ID_AND_PASS kind.
        // Any other kind leaves the typed or prefilled values in place. edit_id and edit_pass must
        // already exist, which getCustumView ensures.
        if (UserInfoManager.getInstance().isAutoAuthentication() == AuthenticateParamKind.USER_ID_AND_PASS) {
            edit_id.setText(UserInfoManager.getInstance().getUserId());
            edit_pass.setText(UserInfoManager.getInstance().getPassword());
        }
    }

    /**
     * Writes the checkbox choices back under contentId. The save flag is written whenever
     * check_left exists. The id and password are written only when it is checked, so unchecking
     * stores false but leaves earlier saved values untouched. The password passes through
     * getPasswordFromString before it is stored. The auto-authentication flag is written only if
     * its box was created.
     */
    @Override
    protected void saveUserInfo () {
        if (null != check_left) {
            SaveProperty.setSaveId(contentId, check_left.isChecked());
            if (true == check_left.isChecked()) {
                SaveProperty.setUserId(contentId, edit_id.getText().toString());
                SaveProperty.setPassword(contentId, AtuhenticationDialogUtil.getPasswordFromString(edit_pass.getText().toString()));
            }
            if (null != check_right) {
                SaveProperty.setAutoAuthentication(contentId, check_right.isChecked());
            }
        }
    }
}
