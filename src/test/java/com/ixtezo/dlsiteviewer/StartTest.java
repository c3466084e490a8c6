package com.ixtezo.dlsiteviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.ixtezo.dlsiteviewer.activity.DLSTContentCollectionActivity;

import host.Host;
import jp.co.ralbedor.android.vallerex.ValleRexManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The Application sets up and the DRM engine refuses; the splash leads to the empty collection. */
    @Test
    public void startsToTheEmptyCollection() {
        Host host = new Host();
        host.launch();
        assertEquals(DLSTContentCollectionActivity.class, host.current().getClass());
        assertTrue(host.screen(), host.screen().contains("コンテンツがありません"));
        assertEquals("DRM初期化に失敗しました [4]", ShadowToast.getTextOfLatestToast());
        // the refused engine is released (the SDK set its context up, then dropped it)
        assertNull(ValleRexManager.getApplicationContext());
    }
}
