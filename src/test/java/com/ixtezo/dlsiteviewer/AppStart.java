package com.ixtezo.dlsiteviewer;

import android.content.Intent;
import android.net.Uri;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import host.Host;

/**
 * The start command (README): starts the content server stand-in, launches the app as its icon
 * does and prints the screen it reaches. With -Dlink=dlsiteviewer://... it then opens that link
 * as the browser would and prints the screen again once the download has had time to run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start(Paths.get("stubs/server/data"),
                Paths.get(System.getProperty("contentserver.dir")), 443, 0);
        try {
            Host host = new Host();
            host.launch();
            host.waitFor(() -> false, 2000);
            System.out.println(host.screen());
            String link = System.getProperty("link");
            if (link != null) {
                host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                host.waitFor(() -> false, 5000);
                System.out.println(host.screen());
            }
        } finally {
            server.stop();
        }
    }
}
