/*
 * Builds and runs a dialog that asks only for a user id for one content's license. It follows the
 * same flow as the id-and-password variant: getCustumView builds the form and prefills it,
 * checkInputParameter rejects an empty id, authenticate passes the id with a null password, and
 * saveUserInfo stores the choices. Saved values are keyed by preferenceKey, and the constructor
 * gives SaveProperty the application context first. The settings key is "userid". The checkboxes
 * appear only when saving the user id is enabled.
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
 * This class provides the dialog in which an user can input the user id.
 */
public class UserIdDialogView extends AuthenticationDialog {

    /**
     * The constructor of UserIdDialogView.
     */
    public UserIdDialogView(DialogSettings ds, String uuid, Activity parent, String title) {
        super(ds, uuid, parent, title);

        // SaveProperty gets the application context here, before getCustumView or saveUserInfo
        // read or write saved values through it.
        SaveProperty.setSharedPreferences(parent.getApplicationContext());
    }

    /**
     * Authenticates into the content the license for which is to be acquired on the basis of the
     * input user id, and so on.
     */
    @Override
    protected boolean authenticate () {
        // Only the id is passed: the password argument is null, and the result of
        // setAuthenticationParams is returned unchanged.
        return auth.setAuthenticationParams(contentId, null, policies, edit_id.getText().toString(), null);
    }

    /**
     * Checks whether the user id is input correctly or not, then if not, shows an error window.
     */
    @Override
    protected boolean checkInputParameter() {
        // An empty id shows the error dialog and returns false. An id made only of spaces has a
        // nonzero length and passes.
        if (0 == edit_id.getText().toString().length()) {
            showErrDialog( PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), PropertiesUtil.getString("LI_DIALOG_STRING_CHECK_ERROR_USERID_STR") );
            return false;
        }
        return true;
    }

    /**
     * Returns the view in which the window for inputting user id is built.
     * @return The view(ScrollView), in which the window for inputting user id is
     * built, is returned.
     */
    protected View getCustumView () {

        // These metrics feed every px call below, for the paddings and the checkbox heights.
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
        // A configured AUTH message wins. Otherwise the top label uses contentName when it is
        // non-empty, and the no-name text when it is null or empty.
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
        topView.setWidth(295);
        layout.addView(topView);

        // The inherited edit_id is created anew on each call. checkInputParameter, authenticate,
        // isAutoAuthenticateFromViewer and saveUserInfo all read it.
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
                // Enter or Search on key-down hides the soft keyboard and is consumed by returning
                // true. All other events return false and get their default handling.
                if((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))){
                    InputMethodManager inputMethodManager = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        layout.addView(edit_id);
        // Without this option no checkbox is created here, so saveUserInfo writes nothing while
        // check_left is null.
        if(ds.isSaveUserId()){
            LinearLayout check_layout = new LinearLayout(parent);
            check_layout.setPadding(px(4, m), px(4, m), px(4, m), px(4, m));
            // These boxes stack vertically, each at its own width, rather than sharing one
            // horizontal row.
            check_layout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams alp = new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            check_layout.setLayoutParams( alp );

            check_left = new CheckBox(parent);
            check_left.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, px(20, m)));
            check_left.setTextSize(10);
            check_left.setTextColor(AuthDialogUISetting.getLabelColor());
            check_left.setText(PropertiesUtil.getString("LI_DIALOG_LABEL_SAVE_USER_ID"));

            // Saved values here are keyed by preferenceKey, not contentId. When saving was on
            // before, the stored id fills the field and the box starts checked.
            if(SaveProperty.getSaveId(preferenceKey)){
                edit_id.setText(SaveProperty.getUserId(preferenceKey));
                check_left.setChecked(true);
            }
            check_layout.addView(check_left);

            if(ds.isAutoAuthOptionDisplay()){
                check_right = new CheckBox(parent);
                check_right.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, px(20, m)));
                check_right.setTextSize(10);
                check_right.setTextColor(AuthDialogUISetting.getLabelColor());
                check_right.setText(PropertiesUtil.getString("LI_DIALOG_LABEL_AUTO_AUTHENTICATION"));

                // The auto-authentication box starts checked when the flag saved under
                // preferenceKey is set.
                if (SaveProperty.getAutoAuthentication(preferenceKey)){
                    check_right.setChecked(true);
                }
                check_layout.addView(check_right);
            }
            layout.addView(check_layout);
        }

        // The purchase URL falls back from AUTH to COMMON settings. The support URL is read only
        // from AUTH.
        String buyUrl = ds.getBuyUrl(DialogType.AUTH, dsKey);
        if (null == buyUrl) {
            buyUrl = ds.getBuyUrl(DialogType.COMMON, dsKey);
        }
        if (null != buyUrl || null != ds.getSupportUrl(DialogType.AUTH, dsKey)) {
            LinearLayout buttonLayout = new LinearLayout(parent);
            buttonLayout.setPadding(px(4, m), px(4, m), px(4, m), px(4, m));
            buttonLayout.setLayoutParams( new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
            LinearLayout.LayoutParams blp;
            // Zero width with weight 1 splits the row equally between the buttons present: one
            // button fills it, two buttons take half each.
            blp = new LinearLayout.LayoutParams(0 , LayoutParams.FILL_PARENT, 1f);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            if (null != buyUrl) {
                super.createPurchaseButton();
                buttonLayout.addView(button_purchase, blp);
            }
            if (null != ds.getSupportUrl(DialogType.AUTH, getDialogSettingsKeyString())) {
                super.createSupportButton();
                buttonLayout.addView(button_support, blp);
            }
            layout.addView(buttonLayout);
        }

        // The ScrollView lets the form scroll when the dialog gives it less height than it needs.
        ScrollView sv = new ScrollView(parent);
        sv.setLayoutParams( new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
        sv.addView(layout);

        return sv;
    }

    /**
     * Returns the key used to look up the dialog settings.
     * @return The key "userid" is returned.
     */
    @Override
    protected String getDialogSettingsKeyString() {
        return "userid";
    }

    /**
     * Returns the title string of the dialog window for inputting user id.
     * @return The title from the dialog settings, or the default title string if none is set.
     */
    protected String getDialogTitle() {
        String retStr = null;
        if (null != ds.getDialogTitle(DialogType.AUTH, getDialogSettingsKeyString())) {
            retStr = ds.getDialogTitle(DialogType.AUTH, getDialogSettingsKeyString());
        } else {
            retStr = PropertiesUtil.getString("LI_DIALOG_TITLE_USERID");
        }
        return retStr;
    }

    @Override
    protected void isAutoAuthenticateFromViewer() {
        // The id is filled in only when UserInfoManager reports the USER_ID kind. edit_id must
        // already have been created by getCustumView.
        if (UserInfoManager.getInstance().isAutoAuthentication()  == AuthenticateParamKind.USER_ID) {
            edit_id.setText(UserInfoManager.getInstance().getUserId());
        }
    }

    /**
     * Stores the choices under preferenceKey. The save flag is written whenever check_left exists.
     * The id is written only when the box is checked, so unchecking leaves a previously saved id
     * in place. The auto flag is written only if its box exists.
     */
    @Override
    protected void saveUserInfo () {
        if (null != check_left) {
            SaveProperty.setSaveId(preferenceKey, check_left.isChecked());
            if (true == check_left.isChecked()) {
                SaveProperty.setUserId(preferenceKey, edit_id.getText().toString());
            }
            if (null != check_right) {
                SaveProperty.setAutoAuthentication(preferenceKey, check_right.isChecked());
            }
        }
    }

}
