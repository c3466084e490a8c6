/*
 * Runs the license-ID variant of the authentication dialog on top of AuthDialogBase, supplying its
 * key name, title, error text, form view and input check. createContentView creates mainInput,
 * which prefillFields and isInputPresent read, so it has to run before them. isInputPresent checks
 * the hyphen layout and length of the typed ID, then strips hyphens, uppercases the ID, pads it to
 * 42 characters and stores it. canAuthenticate hands that stored value to the auth manager, so it
 * depends on a successful check having run first.
 */
package app.license.alert;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import style.Theme;

import jp.co.ralbedor.android.vallerex.UserInfoManager;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;

import vallerex.device.CaseUtils;
import vallerex.device.Messages;

public class ClientIdentity extends AuthDialogBase {

    /**
     * Null until isInputPresent succeeds; a failed check leaves any previous value in place.
     */
    private String normalizedLicenseId; // License id without hyphens, padded to 42 characters when shorter.

    /**
     * @param store LocalizedStrings
     * @param scope scope
     * @param activity Activity object.
     * @param message message
     */
    public ClientIdentity(LocalizedStrings store, String scope, Activity activity, String message) {
        super(store, scope, activity, message);
    }

    @Override
    protected String getKeyName() {
        return "licenseid";
    }

    @Override
    protected String getDialogTitle() {
        // The hint line names the credential for the title, with the generic license label used
        // when the store has none. Either one is placed into the title template before
        // resolveLabel.
        String title = this.store.getHintLine(this.getKeyName());
        if (title == null) {
            title = Messages.getMessage("LI_DIALOG_LABEL_LICENSE");
        }
        title = Messages.getMessage("LI_DIALOG_TITLE_LICENSEID", title);


        return this.resolveLabel(title);
    }

    @Override
    protected CharSequence errorMessageFor(int status_code) {
        CharSequence message;
        // Status 620 gets a message naming the credential, capitalized, but only when the store
        // has a non-empty hint. An empty or missing hint, and every other status, defer to the
        // base class.
        if (status_code == 620) {
            String licenseId = this.store.getHintLine(this.getKeyName());
            if (licenseId != null && !licenseId.isEmpty()) {
                message = Messages.getMessage("LI_AUTH_ERROR_FOR_OTHER_CONTENT_ALT", CaseUtils.capitalize(licenseId));
            } else {
                message = super.errorMessageFor(status_code);
            }
        } else {
            message = super.errorMessageFor(status_code);
        }

        return message;
    }

    /**
     * Does nothing; this dialog has no step to run before authentication.
     */
    @Override
    protected void beforeAuthenticate() {
    }

    /**
     * Passes the normalized ID from isInputPresent, not the raw field text; the two trailing
     * arguments are left null.
     */
    @Override
    protected boolean canAuthenticate() throws LicenseException {
        return this.authManager.authenticate(this.scope, this.normalizedLicenseId, this.licenseList, null, null);
    }

    /**
     * Returns false after showing an alert for an empty field, a misplaced separator or a wrong
     * length. It returns false without an alert if no padding text can be produced, and true only
     * after normalizedLicenseId has been set.
     */
    @SuppressWarnings("unused")
    @Override
    protected boolean isInputPresent() {
        String rawInput = this.mainInput.getText().toString();

        if (rawInput.length() == 0) {
            String message;
            String hintText = this.store.getHintLine(this.getKeyName());
            if (hintText != null && !hintText.isEmpty()) {
                message = Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE", hintText);
            } else {
                message = Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_LICENSE_STR");
            }
            this.showAlert(Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), message);
            return false;
        }

        // The group size comes from the service context per scope, and 0 means the default of 6.
        int groupSize = this.authManager.serviceContext.getLicenseIdSeparatoeIndex(this.scope);
        if (groupSize == 0) {
            groupSize = 6;
        }
        // Each group plus its separator spans groupSize + 1 characters, so a hyphen is expected at
        // every (groupSize + 1)-th position. With groupSize 6 and "ABCDEF-GHIJKL-MN" (length 16),
        // separatorCount is 16 / 7 = 2, and positions 6 and 13 must both hold a hyphen.
        int separatorCount = rawInput.length() / (groupSize + 1);
        int groupInterval = groupSize + 1;

        // Check hyphens.
        for (int i = 1; i <= separatorCount; ++i) {
            int position = (groupInterval * i) - 1;
            if (position >= 0 && position < rawInput.length()) {
                char c = rawInput.charAt(position);

                // Any other character at a separator position fails. For example, "ABC-DEF" with
                // groupSize 6 has length 7, so position 6 holds 'F' and is rejected. Input shorter
                // than groupSize + 1 gets no hyphen check at all.
                if (c != 0x002D) {
                    this.showAlert(Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_LICENSE_ID_HYPHEN"));
                    return false;
                }
            } else {
                break;
            }
        }

        // Every hyphen is removed, including any outside separator positions, and the ID is
        // uppercased before its length is compared.
        String trimmed = rawInput.replaceAll(String.valueOf('-'), "").toUpperCase();
        int licenseIdLength = this.authManager.serviceContext.getLicenseIdLength(this.scope);
        if (licenseIdLength == 0) {
            licenseIdLength =  42;
        }
        // The length must match exactly. With the default of 42, "ABCDEF-GHIJKL" strips to 12
        // characters and is rejected.
        if (trimmed.length() != licenseIdLength) {
            String message;
            String hintText = this.store.getHintLine(this.getKeyName());
            if (hintText != null && !hintText.isEmpty()) {
                message = Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_MESSAGE", hintText);
            } else {
                message = Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_LICENSE_STR");
            }
            this.showAlert(Messages.getMessage("LI_DIALOG_STRING_CHECK_ERROR_TITLE"), message);
            return false;
        }

        // padding
        if (trimmed.length() < 42) {
            // Since the length already equals licenseIdLength, padding only happens when the scope
            // configures a length below 42.
            String padStr = null;
            CryptoJni crypto = new CryptoJni();
            try {
                // The pad is derived from the ID itself: its UTF-8 bytes go through CryptoJni with
                // the eSHA256 setting and then through encryptBase64.
                byte[] encData = crypto.encryptData(CryptoJni.CryptoAlgorithm.eSHA256, CryptoJni.CipherMode.nothing, trimmed.getBytes("UTF-8"), null, null);
                byte[] base64Data = crypto.encryptBase64(encData);
                padStr = new String(base64Data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Reached when the conversion produced nothing, including after the encoding exception
            // above; the check fails without an alert.
            if (padStr == null || padStr.length() == 0) {
                return false;
            }
            // Zeros, plus signs and slashes are dropped and the rest is uppercased before
            // appending. With a 36-character ID, the first 6 characters of the cleaned pad
            // complete the 42. substring throws if the combined string is still shorter than 42.
            padStr = padStr.replace("0", "").replace("+", "").replace("/", "").toUpperCase();
            trimmed += padStr;
            trimmed = trimmed.substring(0, 42);
        }

        this.normalizedLicenseId = trimmed;
        return true;
    }

    /**
     * Fills the field only when the user info's auto-authentication kind is LICENSE_ID.
     */
    @Override
    protected void prefillFields() {
        if (UserInfoManager.getInstance().isAutoAuthentication() == UserInfoManager.AuthenticateParamKind.LICENSE_ID) {
            this.mainInput.setText(UserInfoManager.getInstance().getLicenseId());
        }
    }

    @Override
    protected View createContentView() {
        // Create form views.
        DisplayMetrics dm = new DisplayMetrics();
        // The display metrics convert the dp padding values to pixels for this screen.
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Main layout.
        LinearLayout mainLayout = new LinearLayout(this.activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainLayout.setPadding(AuthDialogBase.dpToPixels(8, dm), AuthDialogBase.dpToPixels(4, dm),
                AuthDialogBase.dpToPixels(8, dm), AuthDialogBase.dpToPixels(4, dm));

        // Greets the user by name when one is set, otherwise uses the no-name wording.
        TextView topLabel = new TextView(this.activity);
        if (this.userName != null && this.userName.length() > 0) {
            topLabel.setText(Messages.getMessage("LI_DIALOG_LABEL_TOP", this.userName));
        } else {
            topLabel.setText(Messages.getMessage("LI_DIALOG_LABEL_TOP_NO_NAME"));
        }
        topLabel.setTextSize(12.0f);
        topLabel.setTextColor(Theme.getTextColor());
        // setWidth takes pixels, so these widths are not scaled by the display metrics the way the
        // padding is.
        topLabel.setWidth(295);
        mainLayout.addView(topLabel);

        final String keyName = this.getKeyName();
        TextView bottomLabel = new TextView(this.activity);
        String description = this.store.getDescription(keyName);
        String hint = this.store.getHintLine(this.getKeyName());

        // The store's description wins. Without one, the bottom text is built from the hint line,
        // or from the generic license label when there is no hint.
        if (description != null) {
            bottomLabel.setText(description);
        } else {
            if (hint != null) {
                bottomLabel.setText(Messages.getMessage("LI_DIALOG_LABEL_BOTTOM_LICENSE", hint));
            } else {
                bottomLabel.setText(Messages.getMessage("LI_DIALOG_LABEL_BOTTOM_LICENSE", Messages.getMessage("LI_DIALOG_LABEL_LICENSE")));
            }
        }

        bottomLabel.setPadding(0, AuthDialogBase.dpToPixels(8, dm), 0, 0);
        bottomLabel.setTextSize(12.0f);
        bottomLabel.setTextColor(Theme.getTextColor());
        bottomLabel.setWidth(295);
        mainLayout.addView(bottomLabel);

        mainInput = new EditText(this.activity);

        if (hint != null) {
            mainInput.setHint(hint);
        } else {
            mainInput.setHint(CaseUtils.capitalize(Messages.getMessage("LI_DIALOG_LABEL_LICENSE")));
        }

        mainInput.setTextSize(15.0f);
        mainInput.setWidth(290);
        mainInput.setHeight(35);
        mainInput.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        mainInput.setSingleLine(true);
        // On key down, Enter and Search hide the soft keyboard and are consumed; every other key
        // and every key-up event goes to default handling.
        mainInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consume = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_SEARCH:
                            // Hide the keyboard.
                            InputMethodManager inputMethodManager = (InputMethodManager) ClientIdentity.this.activity
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            consume = true;
                            break;
                        default:
                            break;
                    }
                }

                return consume;
            }
        });

        mainLayout.addView(mainInput);

        // purchase button and support button
        String purchaseScript = this.store.getExtraValue(keyName);
        // getExtraValue and getExtra return different store fields. Each non-null one adds its
        // button, and the whole row is omitted when both are null.
        String supportScript = this.store.getExtra(keyName);

        if (purchaseScript != null || supportScript != null) {
            LinearLayout buttonLayout = new LinearLayout(this.activity);
            buttonLayout.setPadding(5, 3, 5, 0);
            buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Equal weights of 1.0 make the buttons share the row width evenly when both are
            // shown.
            android.widget.LinearLayout.LayoutParams buttonLayoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

            // purchase button
            if (purchaseScript != null) {
                this.createPurchaseButton();
                buttonLayout.addView(this.purchaseButton, buttonLayoutParams);
            }

            // support button
            if (supportScript != null) {
                this.createSupportButton();
                buttonLayout.addView(this.supportButton, buttonLayoutParams);
            }

            mainLayout.addView(buttonLayout);
        }

        // The ScrollView lets the form scroll when it is taller than the space the dialog gives
        // it.
        ScrollView scrollView = new ScrollView(this.activity);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(mainLayout);

        return scrollView;
    }
}
