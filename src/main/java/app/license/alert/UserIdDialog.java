/*
 * Builds and drives a licence dialog that asks only for a user id and passes that id to the
 * authentication manager. createContentView creates mainInput and, depending on the store's flags
 * for the "userid" key, the save-id and auto-authentication check boxes and the purchase and
 * support buttons. canAuthenticate, isInputPresent and prefillFields read mainInput, so
 * createContentView must run before them. beforeAuthenticate writes the id and the
 * auto-authentication flag under defaultText through SaveProperty, and the next createContentView
 * reads them back.
 */
package app.license.alert;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import vallerex.device.CaseUtils;
import vallerex.device.Messages;
import style.Theme;
import jp.co.ralbedor.android.vallerex.UserInfoManager;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.util.SaveProperty;

/**
 * User-id dialog: the user id alone is sent (no password). Built like {@link UserIdPasswordDialog};
 * the id and the auto-authentication choice are saved under the preference key given as
 * defaultText.
 */
public class UserIdDialog extends AuthDialogBase {
    public UserIdDialog(LocalizedStrings strings, String scope, Activity activity, String preferenceKey) {
        super(strings, scope, activity, preferenceKey);
    }

    @Override
    protected boolean canAuthenticate() throws LicenseException {
        // The typed text is sent without trimming, with null in the second and fifth arguments.
        return authManager.authenticate(scope, null, licenseList, mainInput.getText().toString(), null);
    }

    @Override
    protected boolean isInputPresent() {
        // Only a fully empty field is rejected; a field holding only spaces passes. When a label
        // is set for the key, the alert names it; otherwise it shows the generic user-id text.
        if (mainInput.getText().toString().length() == 0) {
            String label = store.getLabel(getKeyName());
            showAlert(Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_TITLE"),
                    label != null
                            ? Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE", label)
                            : Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_USERID_STR"));
            return false;
        }
        return true;
    }

    @Override
    protected View createContentView() {
        // The metrics are used only to turn the dp paddings into pixels; the raw widths and height
        // set below are plain pixel values.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout ll1 = new LinearLayout(activity);
        ll1.setOrientation(LinearLayout.VERTICAL);
        ll1.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll1.setPadding(dpToPixels(8, dm), dpToPixels(4, dm), dpToPixels(8, dm), dpToPixels(4, dm));
        TextView topTxt = new TextView(activity);
        String keyName = getKeyName();
        String description = store.getDescription(keyName);
        // Order of choice: the store's description, then the no-name text when userName is null or
        // empty, then the text that names the user.
        if (description != null) {
            topTxt.setText(description);
        } else if (userName == null || userName.length() <= 0) {
            topTxt.setText(Messages.getMessage("LI_DIALOG_LABEL_TOP_NO_NAME"));
        } else {
            topTxt.setText(Messages.getMessage("LI_DIALOG_LABEL_TOP", userName));
        }
        topTxt.setTextSize(12.0f);
        topTxt.setTextColor(Theme.getTextColor());
        topTxt.setWidth(295);
        ll1.addView(topTxt);
        String userIdStr = store.getLabel(keyName);
        mainInput = new EditText(activity);
        if (userIdStr != null) {
            mainInput.setHint(userIdStr);
        } else {
            mainInput.setHint(CaseUtils.capitalize(Messages.getMessage("LI_DIALOG_LABEL_USER_ID")));
        }
        mainInput.setTextSize(15.0f);
        mainInput.setWidth(290);
        mainInput.setHeight(35);
        mainInput.setInputType(InputType.TYPE_CLASS_TEXT);
        mainInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Hides the soft keyboard on key-down of Enter or Search and consumes that event;
                // key-up events and all other keys go to the default handling.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_SEARCH) {
                    return false;
                }
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        });
        ll1.addView(mainInput);
        // When editing is not allowed, this method creates neither check box.
        if (store.getAllowEdit()) {
            LinearLayout ll2 = new LinearLayout(activity);
            ll2.setPadding(dpToPixels(4, dm), dpToPixels(4, dm), dpToPixels(4, dm), dpToPixels(4, dm));
            ll2.setOrientation(LinearLayout.VERTICAL);
            ll2.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            mainCheckBox = new CheckBox(activity);
            mainCheckBox.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(20, dm)));
            mainCheckBox.setTextSize(10.0f);
            mainCheckBox.setTextColor(Theme.getTextColor());
            if (userIdStr != null) {
                mainCheckBox.setText(Messages.getMessage("LI_DIALOG_LABEL_SAVE_ALT_USER_ID", userIdStr));
            } else {
                mainCheckBox.setText(Messages.getMessage("LI_DIALOG_LABEL_SAVE_USER_ID"));
            }
            String userid = SaveProperty.getUserId(defaultText);
            if (userid != null) {
                mainInput.setText(userid);
            }
            // The save box starts checked when the store allows it or when an id was saved before;
            // in the second case the saved id also fills the field.
            if (store.getAllowPeriod() || userid != null) {
                mainCheckBox.setChecked(true);
            }
            ll2.addView(mainCheckBox);
            // The auto authentication box is offered only together with saving the id.
            if (store.getAllowTimes()) {
                extraCheckBox = new CheckBox(activity);
                extraCheckBox.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(20, dm)));
                extraCheckBox.setTextSize(10.0f);
                extraCheckBox.setTextColor(Theme.getTextColor());
                extraCheckBox.setText(Messages.getMessage("LI_DIALOG_LABEL_AUTO_AUTHENTICATION"));
                // Checked only when the saved flag is set; a new CheckBox starts unchecked.
                if (SaveProperty.getAutoAuth(defaultText)) {
                    extraCheckBox.setChecked(true);
                }
                ll2.addView(extraCheckBox);
            }
            ll1.addView(ll2);
        }
        String btnUrl = store.getExtraValue(keyName);
        String btnText = store.getExtra(keyName);
        // The row appears when either value is set. Each button gets width 0 and weight 1, so two
        // buttons split the row equally and a single button fills it.
        if (!(btnUrl == null && btnText == null)) {
            LinearLayout ll3 = new LinearLayout(activity);
            ll3.setPadding(dpToPixels(4, dm), dpToPixels(4, dm), dpToPixels(4, dm), dpToPixels(4, dm));
            ll3.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
            ll3.setOrientation(LinearLayout.HORIZONTAL);
            if (btnUrl != null) {
                createPurchaseButton();
                ll3.addView(purchaseButton, lp);
            }
            if (btnText != null) {
                createSupportButton();
                ll3.addView(supportButton, lp);
            }
            ll1.addView(ll3);
        }
        ScrollView sv = new ScrollView(activity);
        sv.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sv.addView(ll1);
        return sv;
    }

    @Override
    protected String getKeyName() {
        // Key under which the store is asked for this dialog's label, description and extra button
        // values.
        return "userid";
    }

    @Override
    protected String getDialogTitle() {
        return resolveLabel(Messages.getMessage("LI_DIALOG_TITLE_USERID"));
    }

    @Override
    protected void prefillFields() {
        // The field is filled only when auto authentication is keyed on the user id; if this runs
        // after createContentView, it replaces any saved id put there.
        if (UserInfoManager.getInstance().isAutoAuthentication() == UserInfoManager.AuthenticateParamKind.USER_ID) {
            mainInput.setText(UserInfoManager.getInstance().getUserId());
        }
    }

    @Override
    protected void beforeAuthenticate() {
        if (mainCheckBox != null) {
            // With the save box checked and "abc" typed, "abc" is saved; when it is unchecked,
            // null is passed instead. The auto flag is true only when both boxes are checked, so
            // clearing the save box also clears auto authentication.
            SaveProperty.saveUserId(defaultText, mainCheckBox.isChecked() ? mainInput.getText().toString() : null);
            if (extraCheckBox != null) {
                SaveProperty.setAutoAuth(defaultText, mainCheckBox.isChecked() && extraCheckBox.isChecked());
            }
        }
    }
}
