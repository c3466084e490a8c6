/*
 * Checks the privacy policy screen opened from the app menu. It loads the page shipped in res/raw,
 * sends links to other sites out as an ACTION_VIEW intent and keeps the page itself in the
 * WebView. Back first steps through the WebView's history and then leaves the screen. tapLink
 * calls the WebView client directly, as a tap would, and back sends a full key press.
 */
package com.ixtezo.dlsiteviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import com.ixtezo.dlsiteviewer.R;

import host.Host;

/** The privacy policy: the local page, other sites in the browser, back through the history. */
@RunWith(RobolectricTestRunner.class)
public class DLSTPrivacyPolicyActivityTest {
    private static final String PAGE = "file:///android_res/raw/privacypolicy.html";
    private final Host host = new Host();

    /** What the WebView asks its client when the user taps a link to this URL. */
    private static boolean tapLink(WebView webView, String url) {
        // A main-frame GET with a user gesture and no redirect, like a tap on a link.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        // true means the client handled the URL itself; false lets the WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    private void back() {
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.settle();
    }

    @Test
    public void showsTheLocalPageSendsOtherSitesToTheBrowserAndWalksBack() {
        host.launch();
        Screens.menu(host, R.id.menu_sub_item_privacy_policy);
        DLSTPrivacyPolicyActivity policy = (DLSTPrivacyPolicyActivity) host.current();
        WebView webView = policy.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        // the URL names the page the app ships
        TypedValue page = new TypedValue();
        policy.getResources().getValue(R.raw.privacypolicy, page, true);
        // The resource path is checked so that PAGE names the file the app ships.
        assertTrue(page.string.toString(), page.string.toString().endsWith("raw/privacypolicy.html"));
        // History entries are pushed by hand so back has something to go back to.
        shadow.pushEntryToHistory(PAGE);

        // another site goes to the browser; the page itself stays in the WebView
        assertTrue(tapLink(webView, "https://policies.google.com/privacy"));
        host.settle();
        // The last outside intent is the one this tap just sent.
        Intent browser = host.external().get(host.external().size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://policies.google.com/privacy", browser.getDataString());
        assertFalse(tapLink(webView, PAGE));
        shadow.pushEntryToHistory(PAGE);

        back();
        // With history present, the first back goes back once inside the WebView and the policy
        // screen stays; the second leaves it for the collection.
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(policy, host.current());
        back();
        assertEquals(DLSTContentCollectionActivity.class, host.current().getClass());
    }
}
