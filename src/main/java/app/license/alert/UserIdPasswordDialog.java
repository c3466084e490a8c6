/*
 * Builds a user ID and password authentication form on AuthDialogBase, overriding its hooks for
 * content, validation, prefill, pre-authentication saving and the authentication call.
 * createContentView assigns mainInput, subInput and the three optional checkboxes, which
 * validation, prefill, saving and authentication read, so it must run before them. It also loads
 * saved values from SaveProperty, which beforeAuthenticate writes back from the checkbox choices.
 * Auto-authentication is enabled only while the password-save box is checked and the user-ID-save
 * box is absent or checked.
 */
package app.license.alert;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class UserIdPasswordDialog extends AuthDialogBase {
    public UserIdPasswordDialog(LocalizedStrings strings, String userName, Activity activity, String licenseData) {
        super(strings, userName, activity, licenseData);
    }

    /**
     * Runs when the user-ID-save box changes. Auto-authentication is enabled only if this box is
     * now checked and the password-save box exists and is checked, so unchecking this box always
     * disables it.
     */
    private void onUserIdSaveChanged(CompoundButton compoundButton, boolean bStatus) {
        if (extraCheckBox != null) {
            boolean canEnable = bStatus
                    && (subCheckBox != null && subCheckBox.isChecked());
            extraCheckBox.setEnabled(canEnable);
        }
    }

    /**
     * Runs when the password-save box changes. Auto-authentication is enabled if this box is
     * checked and the user-ID-save box is absent or checked; only the enabled state changes, never
     * the checked state.
     */
    private void onPasswordSaveChanged(CompoundButton compoundButton, boolean bStatus) {
        if (extraCheckBox != null) {
            boolean canEnable = bStatus
                    && (mainCheckBox == null || mainCheckBox.isChecked());
            extraCheckBox.setEnabled(canEnable);
        }
    }

    /**
     * For error code 622, when the store holds a custom user ID label or notice for this key, the
     * message names those fields and fills a missing one with the default label. For example,
     * label "Member No" with no notice yields "Member No" and the default password label. Other
     * codes, or no custom text, fall back to the base message.
     */
    @Override
    protected CharSequence errorMessageFor(int errorCode) {
        if (errorCode == 622) {
            String keyName = getKeyName();
            String userId = store.getLabel(keyName);
            String password = store.getNotice(keyName);
            if ((userId != null && !userId.isEmpty()) || (password != null && !password.isEmpty())) {
                if (userId == null || userId.isEmpty()) {
                    userId = Messages.getMessage("LI_DIALOG_LABEL_USER_ID");
                }
                if (password == null || password.isEmpty()) {
                    password = Messages.getMessage("LI_DIALOG_LABEL_PASSWORD");
                }
                return Messages.getMessage("LI_AUTH_ERROR_USER_ID_OR_PASSWORD_ALT", userId, password);
            }
        }
        return super.errorMessageFor(errorCode);
    }

    /**
     * Sends the raw text of both fields, with null as the second argument. The result is the
     * authManager's answer, and a LicenseException passes to the caller.
     */
    @Override
    protected boolean canAuthenticate() throws LicenseException {
        return authManager.authenticate(scope, null, licenseList, mainInput.getText().toString(), subInput.getText().toString());
    }

    /**
     * Checks the user ID first, so with both fields empty only the user ID alert appears. Each
     * alert names the store's label or notice when set, otherwise uses a default message, and the
     * method then returns false.
     */
    @Override
    protected boolean isInputPresent() {
        if (mainInput.getText().toString().length() == 0) {
            String label = store.getLabel(getKeyName());
            showAlert(Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_TITLE"),
                    label != null
                            ? Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE", label)
                            : Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_USERID_STR")
            );
            return false;
        } else if (subInput.getText().toString().length() != 0) {
            return true;
        } else {
            String notice = store.getNotice(getKeyName());
            showAlert(Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_TITLE"),
                    notice != null
                            ? Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE", notice)
                            : Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_PASSWORD_STR")
            );
            return false;
        }
    }

    /**
     * Stacks, in order, a greeting, an explanation, the user ID and password fields, an optional
     * group of save and auto-authentication checkboxes, and an optional purchase and support row.
     * All of it sits inside a ScrollView so the form can scroll when it does not fit.
     */
    @Override
    protected View createContentView() {
        // The display metrics drive the dp-to-pixel conversion used for padding and checkbox
        // heights.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout ll1 = new LinearLayout(activity);
        ll1.setOrientation(LinearLayout.VERTICAL);
        ll1.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll1.setPadding(dpToPixels(8, dm), dpToPixels(4, dm), dpToPixels(8, dm), dpToPixels(4, dm));
        TextView topTxt = new TextView(activity);
        // A null or empty user name selects the greeting without a name.
        if (userName == null || userName.length() <= 0) {
            topTxt.setText(Messages.getMessage("LI_DIALOG_LABEL_TOP_NO_NAME"));
        } else {
            topTxt.setText(Messages.getMessage("LI_DIALOG_LABEL_TOP", userName));
        }
        topTxt.setTextSize(12.0f);
        topTxt.setTextColor(Theme.getTextColor());
        topTxt.setWidth(295);
        ll1.addView(topTxt);
        TextView btmTbl = new TextView(activity);
        String keyName = getKeyName();
        String description = store.getDescription(keyName);
        String userIdStr = store.getLabel(keyName);
        String passwordStr = store.getNotice(keyName);
        // A store description replaces the default explanation; otherwise the explanation names
        // the custom or default user ID and password labels.
        if (description != null) {
            btmTbl.setText(description);
        } else {
            btmTbl.setText(Messages.getMessage("LI_DIALOG_LABEL_BOTTOM_USER_ID_AND_PASSWORD",
                    userIdStr != null ? userIdStr : Messages.getMessage("LI_DIALOG_LABEL_USER_ID"),
                    passwordStr != null ? passwordStr : Messages.getMessage("LI_DIALOG_LABEL_PASSWORD")));
        }
        btmTbl.setPadding(0, dpToPixels(8, dm), 0, 0);
        btmTbl.setTextSize(12.0f);
        btmTbl.setTextColor(Theme.getTextColor());
        btmTbl.setWidth(295);
        ll1.addView(btmTbl);
        final EditText ed1 = new EditText(activity);
        // The view is kept in the shared mainInput field, which validation, prefill, saving and
        // authentication read.
        mainInput = ed1;
        if (userIdStr != null) {
            mainInput.setHint(userIdStr);
        } else {
            mainInput.setHint(CaseUtils.capitalize(Messages.getMessage("LI_DIALOG_LABEL_USER_ID")));
        }
        mainInput.setTextSize(15.0f);
        mainInput.setWidth(290);
        mainInput.setHeight(35);
        mainInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Enter or Search on key down hides the soft keyboard and consumes the key. Key up and all
        // other keys return false, so normal handling continues.
        ed1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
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
        EditText ed2 = new EditText(activity);
        subInput = ed2;
        ed2.setInputType(android.R.attr.text);
        if (passwordStr != null) {
            subInput.setHint(passwordStr);
        } else {
            subInput.setHint(CaseUtils.capitalize(Messages.getMessage("LI_DIALOG_LABEL_PASSWORD")));
        }
        subInput.setTextSize(15.0f);
        subInput.setWidth(290);
        subInput.setHeight(35);
        // Captures the typeface before the password input type is applied and restores it
        // afterwards, because the password variation can switch the field to a monospace font.
        Typeface font = subInput.getTypeface();
        subInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        subInput.setTypeface(font);
        subInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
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
        ll1.addView(subInput);
        LinearLayout ll2 = new LinearLayout(activity);
        // The checkbox group is added only if at least one of the three options is allowed. Each
        // checkbox below is added to it under one of those same flags.
        if (store.getAllowEdit() || store.getAllowTerminal() || store.getAllowTimes()) {
            ll2 = new LinearLayout(activity);
            ll2.setPadding(dpToPixels(4, dm), dpToPixels(4, dm), dpToPixels(4, dm), dpToPixels(4, dm));
            ll2.setOrientation(LinearLayout.VERTICAL);
            ll2.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ll1.addView(ll2);
        }
        // The user-ID-save box prefills the field from the saved user ID. It starts checked when
        // getAllowPeriod is true or a saved user ID exists.
        if (store.getAllowEdit()) {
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
            if (store.getAllowPeriod() || userid != null) {
                mainCheckBox.setChecked(true);
            }
            mainCheckBox.setOnCheckedChangeListener(this::onUserIdSaveChanged);
            ll2.addView(mainCheckBox);
        }
        // The saved password goes through StringReverser.reverseText before it is shown;
        // beforeAuthenticate stores it through StringReverser.reverseString. Without a
        // user-ID-save box, this box also restores the saved user ID, matching how
        // beforeAuthenticate ties the two.
        if (store.getAllowTerminal()) {
            subCheckBox = new CheckBox(activity);
            subCheckBox.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(20, dm)));
            subCheckBox.setTextSize(10.0f);
            subCheckBox.setTextColor(Theme.getTextColor());
            if (passwordStr != null) {
                subCheckBox.setText(Messages.getMessage("LI_DIALOG_LABEL_SAVE_ALT_PASSWORD", passwordStr));
            } else {
                subCheckBox.setText(Messages.getMessage("LI_DIALOG_LABEL_SAVE_PASSWORD"));
            }
            String password = SaveProperty.getPassword(defaultText);
            if (password != null) {
                subInput.setText(StringReverser.reverseText(password));
            }
            if (!store.getAllowEdit()) {
                String userid2 = SaveProperty.getUserId(defaultText);
                if (userid2 != null) {
                    mainInput.setText(userid2);
                }
            }
            if (store.getAllowPeriod() || password != null) {
                subCheckBox.setChecked(true);
            }
            subCheckBox.setOnCheckedChangeListener(this::onPasswordSaveChanged);
            ll2.addView(subCheckBox);
        }
        // Auto-authentication starts checked when getAllowPeriod is true or auto-authentication
        // was saved. Its enabled state depends on the save boxes built above, so this block must
        // come after them.
        if (store.getAllowTimes()) {
            extraCheckBox = new CheckBox(activity);
            extraCheckBox.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(20, dm)));
            extraCheckBox.setTextSize(10.0f);
            extraCheckBox.setTextColor(Theme.getTextColor());
            extraCheckBox.setText(Messages.getMessage("LI_DIALOG_LABEL_AUTO_AUTHENTICATION"));
            if (store.getAllowPeriod() || SaveProperty.getAutoAuth(defaultText)) {
                extraCheckBox.setChecked(true);
            }
            // Initially enabled only when the password box exists and is checked and the user ID
            // box is absent or checked. For example, allowing auto-authentication alone leaves it
            // disabled.
            boolean canEnable = subCheckBox != null
                    && subCheckBox.isChecked()
                    && (mainCheckBox == null || mainCheckBox.isChecked());
            extraCheckBox.setEnabled(canEnable);
            ll2.addView(extraCheckBox);
        }
        // The button row appears when either store value for the key exists, and each button is
        // created only for its own value. A zero width with weight 1.0 gives each button an equal
        // share of the row.
        String btnUrl = store.getExtraValue(keyName);
        String btnText = store.getExtra(keyName);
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

    /**
     * Store lookups for the label, notice, description and extras, and the error texts that name
     * fields, all use this key.
     */
    @Override
    protected String getKeyName() {
        return "userid+password";
    }

    @Override
    protected String getDialogTitle() {
        return resolveLabel(Messages.getMessage("LI_DIALOG_TITLE_USERID_AND_PASS"));
    }

    /**
     * Only when UserInfoManager's auto-authentication kind is USER_ID_AND_PASS does this replace
     * the field text with its user ID and password. Otherwise the fields keep whatever text they
     * already hold.
     */
    @Override
    protected void prefillFields() {
        if (UserInfoManager.getInstance().isAutoAuthentication() == UserInfoManager.AuthenticateParamKind.USER_ID_AND_PASS) {
            mainInput.setText(UserInfoManager.getInstance().getUserId());
            subInput.setText(UserInfoManager.getInstance().getPassword());
        }
    }

    /**
     * Writes each visible save box's choice: a checked box saves the current field text, and an
     * unchecked one clears the stored value with null. Boxes that were not shown leave their
     * stored values untouched.
     */
    @Override
    protected void beforeAuthenticate() {
        if (mainCheckBox != null) {
            if (mainCheckBox.isChecked()) {
                SaveProperty.saveUserId(defaultText, mainInput.getText().toString());
            } else {
                SaveProperty.saveUserId(defaultText, null);
            }
        }
        // With no user-ID-save box, the password box also decides whether the user ID is saved or
        // cleared, matching how createContentView restores it.
        if (subCheckBox != null) {
            if (subCheckBox.isChecked()) {
                SaveProperty.savePassword(defaultText, StringReverser.reverseString(subInput.getText().toString()));
                if (mainCheckBox == null) {
                    SaveProperty.saveUserId(defaultText, mainInput.getText().toString());
                }
            } else {
                SaveProperty.savePassword(defaultText, null);
                if (mainCheckBox == null) {
                    SaveProperty.saveUserId(defaultText, null);
                }
            }
        }
        // The auto-authentication box can stay checked while disabled, so it is saved as true only
        // under the rule that enables it. For example, checked with the password box unchecked
        // saves false.
        if (extraCheckBox != null) {
            boolean bTmpStatus = extraCheckBox.isChecked();
            boolean canPersist = bTmpStatus && (subCheckBox != null && subCheckBox.isChecked())
                    && (mainCheckBox == null || mainCheckBox.isChecked());
            SaveProperty.setAutoAuth(defaultText, canPersist);
        }
    }
}
