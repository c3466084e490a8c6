/*
 * Robolectric tests for the login-info preference dialog, run against an app launched through
 * Host: each test opens settings, taps the "login_setting" preference, types into the dialog's
 * fields and presses OK, then checks the default SharedPreferences, the cipher from AppContainer
 * and the preference summary. The helpers always act on ShadowDialog's latest dialog, so after the
 * dialog is reopened they read the new one.
 */
package jp.co.zalsavel.viewer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.ixtezo.dlsiteviewer.R;
import com.ixtezo.dlsiteviewer.activity.Screens;

import app.viewer.AppContainer;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginInfoDialogPreferenceTest {

    /** The login info entered is kept encrypted, and the dialog shows it again. */
    @Test
    public void loginInfoIsStoredEncryptedAndShownBack() throws Exception {
        Host host = openLoginDialog();
        type(R.id.userIdEdit, "reader01");
        type(R.id.passwordEdit, "pass-123");
        Screens.press(host, AlertDialog.BUTTON_POSITIVE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.current());
        String storedId = prefs.getString("UserId", "");
        // storedId doubles as the failure message, so a failing run prints what was stored; this
        // line and the next prove the value is not plain text yet decrypts back to the typed id.
        assertFalse(storedId, storedId.contains("reader01"));
        assertEquals("reader01", AppContainer.getInstance().getCipher().decrypt(storedId));
        assertEquals("pass-123", AppContainer.getInstance().getCipher().decrypt(prefs.getString("Password", "")));
        assertEquals("設定済み", fragment(host).findPreference("login_setting").getSummary());

        // Reopening creates a new dialog, and edit() reads the latest one, so these checks see
        // what the dialog fills in from storage, not the text typed earlier.
        Screens.tapPreference(host, "login_setting");
        assertEquals("reader01", edit(R.id.userIdEdit).getText().toString());
        assertEquals("pass-123", edit(R.id.passwordEdit).getText().toString());
    }

    /** With validation on, OK on an empty user id shows the dialog again with its message and keeps nothing. */
    @Test
    public void emptyUserIdWithValidationOnShowsItsMessage() {
        Host host = openLoginDialog();
        ((LoginInfoDialogPreference) fragment(host).findPreference("login_setting")).validationEnabled = true;
        type(R.id.passwordEdit, "pass-123");
        Screens.press(host, AlertDialog.BUTTON_POSITIVE);

        // isShowing confirms that a dialog is still up after OK; the label checks then show only
        // the user-id error is visible.
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals(View.VISIBLE, again.findViewById(R.id.invalidUserIdLabel).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.invalidPasswordLabel).getVisibility());
        // The whole screen text is the failure message, so a missing prompt shows what was on
        // screen instead.
        assertTrue(host.screen(), host.screen().contains("ユーザーIDを入力してください"));
        // contains() rather than getString() checks that no key was written at all, not even an
        // empty one.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.current()).contains("UserId"));
        assertNotEquals("設定済み", fragment(host).findPreference("login_setting").getSummary());
    }

    /**
     * Leaves the login dialog as ShadowDialog's latest dialog, which type() and edit() depend on.
     */
    private static Host openLoginDialog() {
        Host host = new Host();
        host.launch();
        Screens.menu(host, R.id.menu_item_setting);
        Screens.tapPreference(host, "login_setting");
        return host;
    }

    private static PreferenceFragment fragment(Host host) {
        // The settings fragment is looked up by android.R.id.content of the current activity.
        return (PreferenceFragment) host.current().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static EditText edit(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void type(int id, String text) {
        edit(id).setText(text);
    }
}
