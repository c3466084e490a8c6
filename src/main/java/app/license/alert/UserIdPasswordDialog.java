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
import ui.Theme;
import jp.co.ralbedor.android.vallerex.UserInfoManager;
import jp.co.ralbedor.android.vallerex.license.util.SaveProperty;

public class UserIdPasswordDialog extends AuthDialogBase {
    public UserIdPasswordDialog(LocalizedStrings strings, String userName, Activity activity, String licenseData) {
        super(strings, userName, activity, licenseData);
    }

    private void onUserIdSaveChanged(CompoundButton compoundButton, boolean bStatus) {
        if (_chkAutoAuth != null) {
            boolean canEnable = bStatus
                    && (_chkAutoLogin != null && _chkAutoLogin.isChecked());
            _chkAutoAuth.setEnabled(canEnable);
        }
    }

    private void onPasswordSaveChanged(CompoundButton compoundButton, boolean bStatus) {
        if (_chkAutoAuth != null) {
            boolean canEnable = bStatus
                    && (_chkRemember == null || _chkRemember.isChecked());
            _chkAutoAuth.setEnabled(canEnable);
        }
    }

    @Override
    protected CharSequence errorMessageFor(int errorCode) {
        if (errorCode == 622) {
            String keyName = getKeyName();
            String userId = _strings.getLabel(keyName);
            String password = _strings.getNotice(keyName);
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

    @Override
    protected boolean canAuthenticate() {
        return _auth.authenticate(_user, null, _handler, _ed1.getText().toString(), _ed2.getText().toString());
    }

    @Override
    protected boolean isInputPresent() {
        if (_ed1.getText().toString().length() == 0) {
            String label = _strings.getLabel(getKeyName());
            showAlert(Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_TITLE"),
                    label != null
                            ? Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE", label)
                            : Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_USERID_STR")
            );
            return false;
        } else if (_ed2.getText().toString().length() != 0) {
            return true;
        } else {
            String notice = _strings.getNotice(getKeyName());
            showAlert(Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_TITLE"),
                    notice != null
                            ? Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE", notice)
                            : Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_PASSWORD_STR")
            );
            return false;
        }
    }

    @Override
    protected View createContentView() {
        DisplayMetrics dm = new DisplayMetrics();
        _activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout ll1 = new LinearLayout(_activity);
        ll1.setOrientation(LinearLayout.VERTICAL);
        ll1.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll1.setPadding(dpToPixels(8, dm), dpToPixels(4, dm), dpToPixels(8, dm), dpToPixels(4, dm));
        TextView topTxt = new TextView(_activity);
        if (_userName == null || _userName.length() <= 0) {
            topTxt.setText(Messages.getMessage("LI_DIALOG_LABEL_TOP_NO_NAME"));
        } else {
            topTxt.setText(Messages.getMessage("LI_DIALOG_LABEL_TOP", _userName));
        }
        topTxt.setTextSize(12.0f);
        topTxt.setTextColor(Theme.getTextColor());
        topTxt.setWidth(295);
        ll1.addView(topTxt);
        TextView btmTbl = new TextView(_activity);
        String keyName = getKeyName();
        String description = _strings.getDescription(keyName);
        String userIdStr = _strings.getLabel(keyName);
        String passwordStr = _strings.getNotice(keyName);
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
        final EditText ed1 = new EditText(_activity);
        _ed1 = ed1;
        if (userIdStr != null) {
            _ed1.setHint(userIdStr);
        } else {
            _ed1.setHint(CaseUtils.capitalize(Messages.getMessage("LI_DIALOG_LABEL_USER_ID")));
        }
        _ed1.setTextSize(15.0f);
        _ed1.setWidth(290);
        _ed1.setHeight(35);
        _ed1.setInputType(InputType.TYPE_CLASS_TEXT);
        ed1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_SEARCH) {
                    return false;
                }
                ((InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        });
        ll1.addView(_ed1);
        EditText ed2 = new EditText(_activity);
        _ed2 = ed2;
        ed2.setInputType(android.R.attr.text);
        if (passwordStr != null) {
            _ed2.setHint(passwordStr);
        } else {
            _ed2.setHint(CaseUtils.capitalize(Messages.getMessage("LI_DIALOG_LABEL_PASSWORD")));
        }
        _ed2.setTextSize(15.0f);
        _ed2.setWidth(290);
        _ed2.setHeight(35);
        Typeface font = _ed2.getTypeface();
        _ed2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _ed2.setTypeface(font);
        _ed2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_SEARCH) {
                    return false;
                }
                ((InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        });
        ll1.addView(_ed2);
        LinearLayout ll2 = new LinearLayout(_activity);
        if (_strings.getAllowEdit() || _strings.getAllowTerminal() || _strings.getAllowTimes()) {
            ll2 = new LinearLayout(_activity);
            ll2.setPadding(dpToPixels(4, dm), dpToPixels(4, dm), dpToPixels(4, dm), dpToPixels(4, dm));
            ll2.setOrientation(LinearLayout.VERTICAL);
            ll2.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ll1.addView(ll2);
        }
        if (_strings.getAllowEdit()) {
            _chkRemember = new CheckBox(_activity);
            _chkRemember.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(20, dm)));
            _chkRemember.setTextSize(10.0f);
            _chkRemember.setTextColor(Theme.getTextColor());
            if (userIdStr != null) {
                _chkRemember.setText(Messages.getMessage("LI_DIALOG_LABEL_SAVE_ALT_USER_ID", userIdStr));
            } else {
                _chkRemember.setText(Messages.getMessage("LI_DIALOG_LABEL_SAVE_USER_ID"));
            }
            String userid = SaveProperty.c(_licenseData);
            if (userid != null) {
                _ed1.setText(userid);
            }
            if (_strings.getAllowPeriod() || userid != null) {
                _chkRemember.setChecked(true);
            }
            _chkRemember.setOnCheckedChangeListener(this::onUserIdSaveChanged);
            ll2.addView(_chkRemember);
        }
        if (_strings.getAllowTerminal()) {
            _chkAutoLogin = new CheckBox(_activity);
            _chkAutoLogin.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(20, dm)));
            _chkAutoLogin.setTextSize(10.0f);
            _chkAutoLogin.setTextColor(Theme.getTextColor());
            if (passwordStr != null) {
                _chkAutoLogin.setText(Messages.getMessage("LI_DIALOG_LABEL_SAVE_ALT_PASSWORD", passwordStr));
            } else {
                _chkAutoLogin.setText(Messages.getMessage("LI_DIALOG_LABEL_SAVE_PASSWORD"));
            }
            String password = SaveProperty.b(_licenseData);
            if (password != null) {
                _ed2.setText(StringReverser.reverseText(password));
            }
            if (!_strings.getAllowEdit()) {
                String userid2 = SaveProperty.c(_licenseData);
                if (userid2 != null) {
                    _ed1.setText(userid2);
                }
            }
            if (_strings.getAllowPeriod() || password != null) {
                _chkAutoLogin.setChecked(true);
            }
            _chkAutoLogin.setOnCheckedChangeListener(this::onPasswordSaveChanged);
            ll2.addView(_chkAutoLogin);
        }
        if (_strings.getAllowTimes()) {
            _chkAutoAuth = new CheckBox(_activity);
            _chkAutoAuth.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(20, dm)));
            _chkAutoAuth.setTextSize(10.0f);
            _chkAutoAuth.setTextColor(Theme.getTextColor());
            _chkAutoAuth.setText(Messages.getMessage("LI_DIALOG_LABEL_AUTO_AUTHENTICATION"));
            if (_strings.getAllowPeriod() || SaveProperty.a(_licenseData)) {
                _chkAutoAuth.setChecked(true);
            }
            boolean canEnable = _chkAutoLogin != null
                    && _chkAutoLogin.isChecked()
                    && (_chkRemember == null || _chkRemember.isChecked());
            _chkAutoAuth.setEnabled(canEnable);
            ll2.addView(_chkAutoAuth);
        }
        String btnUrl = _strings.getExtraValue(keyName);
        String btnText = _strings.getExtra(keyName);
        if (!(btnUrl == null && btnText == null)) {
            LinearLayout ll3 = new LinearLayout(_activity);
            ll3.setPadding(dpToPixels(4, dm), dpToPixels(4, dm), dpToPixels(4, dm), dpToPixels(4, dm));
            ll3.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
            ll3.setOrientation(LinearLayout.HORIZONTAL);
            if (btnUrl != null) {
                createPurchaseButton();
                ll3.addView(_button1, lp);
            }
            if (btnText != null) {
                createSupportButton();
                ll3.addView(_button2, lp);
            }
            ll1.addView(ll3);
        }
        ScrollView sv = new ScrollView(_activity);
        sv.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sv.addView(ll1);
        return sv;
    }

    @Override
    protected String getKeyName() {
        return "userid+password";
    }

    @Override
    protected String getDialogTitle() {
        return resolveLabel(Messages.getMessage("LI_DIALOG_TITLE_USERID_AND_PASS"));
    }

    @Override
    protected void prefillFields() {
        if (UserInfoManager.getInstance().isAutoAuthentication() == UserInfoManager.AuthenticateParamKind.USER_ID_AND_PASS) {
            _ed1.setText(UserInfoManager.getInstance().getUserId());
            _ed2.setText(UserInfoManager.getInstance().getPassword());
        }
    }

    @Override
    protected void beforeAuthenticate() {
        if (_chkRemember != null) {
            if (_chkRemember.isChecked()) {
                SaveProperty.b(_licenseData, _ed1.getText().toString());
            } else {
                SaveProperty.b(_licenseData, null);
            }
        }
        if (_chkAutoLogin != null) {
            if (_chkAutoLogin.isChecked()) {
                SaveProperty.a(_licenseData, StringReverser.reverseString(_ed2.getText().toString()));
                if (_chkRemember == null) {
                    SaveProperty.b(_licenseData, _ed1.getText().toString());
                }
            } else {
                SaveProperty.a(_licenseData, (String) null);
                if (_chkRemember == null) {
                    SaveProperty.b(_licenseData, null);
                }
            }
        }
        if (_chkAutoAuth != null) {
            boolean bTmpStatus = _chkAutoAuth.isChecked();
            boolean canPersist = bTmpStatus && (_chkAutoLogin != null && _chkAutoLogin.isChecked())
                    && (_chkRemember == null || _chkRemember.isChecked());
            SaveProperty.a(_licenseData, canPersist);
        }
    }
}
