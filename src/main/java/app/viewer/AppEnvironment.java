package app.viewer;

import java.io.File;

import app.storage2.StoragePath;

/**
 * Prepares what the app's files need before the managers start: the folder of the works in the
 * current storage, when that storage is a plain folder (a picked document tree already holds it).
 */
public final class AppEnvironment {
    private AppEnvironment() {
    }

    public static void setup() {
        StoragePath root = AppContainer.getInstance().getRootPath();
        if (!root.isContentUri()) {
            new File(root.getPath()).mkdirs();
        }
    }
}
