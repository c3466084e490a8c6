package com.ixtezo.dlsiteviewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/** The start command: launches the app as its icon does and prints the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Host host = new Host();
        host.launch();
        host.waitFor(() -> false, 3000);
        System.out.println(host.screen());
    }
}
