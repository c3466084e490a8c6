/*
 * Opens .dlst works from the collection, with the engine's facade either left as it is or
 * replaced, and checks the error or login dialog the viewer shows. Each test builds a file with
 * dlst, registers it through Screens.addWork, stores an encrypted login in the default preferences
 * and taps the matching rack item with open. The second test sets
 * ShadowContentFacadeFactory.facade to a proxy whose load records the current user and password
 * and reports error 4 to its handler. The recorded list then shows the order of login attempts,
 * and which attempts the dialog's empty-field checks kept from reaching the engine.
 */
package drm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.ixtezo.dlsiteviewer.R;
import com.ixtezo.dlsiteviewer.activity.DLSTContentCollectionActivity;
import com.ixtezo.dlsiteviewer.activity.DLSTContentViewActivity;
import com.ixtezo.dlsiteviewer.activity.Screens;

import app.viewer.AppContainer;
import crypto.CredentialCipher;
import host.Host;
import host.ShadowContentFacadeFactory;
import jp.co.ralbedor.android.vallerex.UserInfoManager;
import jp.co.ralbedor.android.vallerex.ValleRexError;
import jp.co.ralbedor.android.vallerex.ValleRexHandlerIF;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacade;
import jp.co.zalsavel.viewer.view.RackItemView;

/** Opening a protected .dlst work from the collection: the engine stand-in refuses, the login. */
@RunWith(RobolectricTestRunner.class)
public class DrmLicenseLoaderTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host and activity stack.
     */
    private final Host host = new Host();

    /** A .dlst file: the 20-byte little-endian prefix, then the UTF-16LE header lines. */
    public static byte[] dlst(String header) {
        // The header in UTF-16LE, two bytes per character; its byte count goes into the first
        // prefix field.
        byte[] text = header.getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer prefix = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        // Prefix layout: a long of 1000 plus the header's byte length, the shorts 1 and 0, then
        // the long 1000, so 8+2+2+8 = 20 bytes. For a 40-character header the text is 80 bytes and
        // the first long is 1080.
        prefix.putLong(1000 + text.length).putShort((short) 1).putShort((short) 0).putLong(1000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(prefix.array());
        out.writeBytes(text);
        // Sixty-four zero bytes follow the header text.
        out.writeBytes(new byte[64]);
        return out.toByteArray();
    }

    private void addWork(String cid) throws Exception {
        // The header lines end in CRLF, and content_id repeats the cid, so the file and the record
        // that addWork inserts name the same work.
        Screens.addWork(host, cid, ".dlst",
                dlst("page_info=1\r\ncapsulize_date=2020/01/01\r\ncontent_id=" + cid + "\r\nversion=1\r\n"));
    }

    private void open(String cid) {
        for (RackItemView item : Screens.views(host.current().getWindow().getDecorView(), RackItemView.class, new ArrayList<>())) {
            // Clicks each rack item whose content has this cid; items without content are skipped.
            if (item.getContent() != null && cid.equals(item.getContent().getCid())) item.performClick();
        }
        host.settle();
        // Either outcome, an error or a login, ends in a dialog, so the wait is for any showing
        // dialog, for up to ten seconds.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    /** The user's login as the settings screen stores it (encrypted with the app's cipher). */
    private void storeLogin(String userId, String password) throws Exception {
        // Both values go through the app's own cipher, so the preferences hold the encrypted form
        // that the login code reads back.
        CredentialCipher cipher = AppContainer.getInstance().getCipher();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("UserId", cipher.encrypt(userId)).putString("Password", cipher.encrypt(password)).commit();
    }

    /** The engine stand-in detects no protected file: the app's own error, before any login. */
    @Test
    public void openingAProtectedWorkEndsInTheAppsError() throws Exception {
        addWork("RJ800001");
        storeLogin("reader", "secret");
        open("RJ800001");
        // The viewer stays on top while its error shows; the dialog line of screen() lists the
        // title, the message with its code, and the OK button.
        assertEquals(DLSTContentViewActivity.class, host.current().getClass());
        String screen = host.screen();
        assertTrue(screen, screen.contains("dialog: [エラー, 作品を開けませんでした。 [VE_02049], OK]"));
    }

    /** The facade the engine gives for a protected file while it refuses its licence (error 4). */
    private static ContentFacade refusingFacade(List<String> logins) {
        // A dynamic proxy on ContentFacade: every method returns null, and only load has an
        // effect.
        return (ContentFacade) Proxy.newProxyInstance(ContentFacade.class.getClassLoader(),
                new Class<?>[] {ContentFacade.class}, (proxy, method, args) -> {
                    if (method.getName().equals("load")) {
                        UserInfoManager user = UserInfoManager.getInstance();
                        // Records user/password as UserInfoManager holds them at the moment of
                        // each load.
                        logins.add(user.getUserId() + "/" + user.getPassword());
                        ((ValleRexHandlerIF) args[2]).handle(new ValleRexError(4, "refused"), null);
                    }
                    return null;
                });
    }

    /** The login's order and its empty-field rule, reached with a facade the engine refuses. */
    @Test
    public void loginTriesTheStoredLoginThenAsksAndShowsEmptyFields() throws Exception {
        addWork("RJ800002");
        storeLogin("reader", "secret");
        List<String> logins = new ArrayList<>();
        // Installed before opening, so the viewer gets this facade when it loads the work.
        ShadowContentFacadeFactory.facade = refusingFacade(logins);
        open("RJ800002");
        // the stored login first (as the settings screen stored it), then the dialog with the refusal
        assertEquals(Arrays.asList("reader/secret"), logins);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(host.screen(), host.screen().contains("dialog: [ログイン, ファイルまたはネットワークへのアクセスに失敗しました。 [EI_01039] 4, ログインID, reader"));

        ((EditText) dialog.findViewById(R.id.password)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.empty_msg_user_id).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty_msg_password).getVisibility());

        ((EditText) dialog.findViewById(R.id.user_id)).setText("");
        ((EditText) dialog.findViewById(R.id.password)).setText("pw");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty_msg_user_id).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.empty_msg_password).getVisibility());
        // Still one entry: neither empty-field case reached load.
        assertEquals(1, logins.size());

        // a filled login goes to the engine; refused, the dialog stays; cancel leaves the viewer
        ((EditText) dialog.findViewById(R.id.user_id)).setText("other");
        // Both fields are now filled (other / pw), so this attempt reaches load and is refused as
        // well.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(Arrays.asList("reader/secret", "other/pw"), logins);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel finishes the viewer; the wait gives it time to leave the stack before the
        // collection is checked.
        host.waitFor(() -> !(host.current() instanceof DLSTContentViewActivity), 5000);
        assertEquals(DLSTContentCollectionActivity.class, host.current().getClass());
        // The stored user id is still reader, so the refused attempt with other did not replace
        // it.
        assertEquals("reader", LoginPreferences.getInstance(host.current()).getUserId());
    }
}
