/*
 * Drives the app-info screen through Host: launch the app, open the screen from the menu, tap rows
 * of its list and read the rendered screen text. The first test checks the version line, and that
 * each of the four licence rows opens a dialog whose prefix is followed by that licence's body.
 * The second test installs an enabled Play services package into the shadow package manager before
 * launch. A fifth row then appears, leading to the open-source list and one licence's full text.
 */
package com.ixtezo.dlsiteviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ixtezo.dlsiteviewer.R;

import host.Host;

/** App info: the version, the licence texts, and the open-source list when Play services is there. */
@RunWith(RobolectricTestRunner.class)
public class DLSTAppInfoActivityTest {
    /**
     * Each test gets a fresh Host, created before any launch; the tests read the front activity
     * through it.
     */
    private final Host host = new Host();

    /**
     * Clicks a row of a list in the front activity, then calls settle so the dialog or activity it
     * starts is in place before the caller reads the screen.
     */
    private void tap(int listId, int row) {
        ListView list = host.current().findViewById(listId);
        // getChildAt takes the visible child index, so the list is assumed to be shown from
        // position 0; the same number serves as position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        host.settle();
    }

    @Test
    public void showsTheVersionAndOpensEachLicenceText() throws Exception {
        host.launch();
        Screens.menu(host, R.id.menu_sub_item_info);
        String version = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        assertTrue(host.screen(), host.screen().contains("バージョン " + version));
        // without Play services there is no open-source row
        assertEquals(4, ((ListView) host.current().findViewById(R.id.listView)).getCount());
        String[] texts = {"OpenSSL - Apache License 2.0, ", "ReLinker - Apache License 2.0, ",
                "PDFium - BSD 3-Clause License, ", "Material Design Icons - SIL Open Font License 1.1, "};
        String[] starts = {"Apache License", "Apache License", "Copyright (c) The Regents", "------"};
        for (int row = 0; row < 4; row++) {
            tap(R.id.listView, row);
            String screen = host.screen();
            assertTrue(screen, screen.contains("dialog: [" + texts[row]));
            assertTrue(screen, screen.substring(screen.indexOf(texts[row]) + texts[row].length()).trim().startsWith(starts[row]));
            // Closes each dialog before the next tap, so the next screen text shows only the new
            // one.
            Screens.press(host, AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(DLSTAppInfoActivity.class, host.current().getClass());
    }

    @Test
    public void withPlayServicesTheOpenSourceListOpensAnEntry() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        // Installed before launch, so the info screen finds the package when it builds its list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        host.launch();
        Screens.menu(host, R.id.menu_sub_item_info);
        tap(R.id.listView, 4);
        assertEquals(DLSTOssLicenseListActivity.class, host.current().getClass());
        host.waitFor(() -> ((ListView) host.current().findViewById(R.id.activity_oss_license_list_view)).getChildCount() > 0, 5000);
        // the index's lines "offset:length name", listed by name
        assertTrue(host.screen(), host.screen().contains("row 0: [AndroidX]\nrow 1: [Kotlin Standard Library]\nrow 2: [kotlinx.coroutines]\n"));

        tap(R.id.activity_oss_license_list_view, 1);
        assertEquals(DLSTOssLicenseActivity.class, host.current().getClass());
        assertEquals("Kotlin Standard Library", host.current().getActionBar().getTitle());
        // The offset and length passed in pick a span of the raw content file; here the span
        // starts at 0 and spans 11358, and the text shown must equal the whole file.
        assertEquals(0, host.current().getIntent().getIntExtra("offset", -1));
        assertEquals(11358, host.current().getIntent().getIntExtra("length", -1));
        TextView text = host.current().findViewById(R.id.activity_text_browse_text);
        // The text fills in after the screen opens, so the comparison waits until it is non-empty,
        // for at most the given 5000.
        host.waitFor(() -> text.length() > 0, 5000);
        try (InputStream content = host.current().getResources().openRawResource(R.raw.oss_licenses_content)) {
            assertEquals(new String(content.readAllBytes(), StandardCharsets.UTF_8), text.getText().toString());
        }
    }
}
