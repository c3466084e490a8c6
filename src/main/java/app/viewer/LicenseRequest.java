package app.viewer;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.storage2.DocumentFiles;

/**
 * One entry of the storage root as the recovery reads it: the work's folder named by the id, and
 * the work's file in it, told by the extensions of the formats that the subclass handles.
 */
public abstract class LicenseRequest {
    /** The name a download gives its file until it is complete. */
    private static final String TEMP_SUFFIX = "_temp";

    private final String id;
    private final DocumentFile folder;
    private final List<String> workFiles = new ArrayList<>();
    private boolean downloading;

    public LicenseRequest(String id) {
        this.id = id;
        this.folder = DocumentFiles.toDocumentFile(AppContainer.getInstance().getContentPath(id));
        if (isValid()) {
            for (DocumentFile file : folder.listFiles()) {
                String name = file.getName();
                if (name == null || !file.isFile()) {
                    continue;
                }
                if (name.endsWith(TEMP_SUFFIX) || name.endsWith(TEMP_SUFFIX + ".bin")) {
                    downloading = true;
                } else if (hasExtension(name)) {
                    workFiles.add(name);
                }
            }
        }
    }

    /** The id names a folder in storage. */
    public boolean isValid() {
        return folder != null && folder.isDirectory();
    }

    /** The folder holds a download that was never completed. */
    public boolean isDownloading() {
        return downloading;
    }

    /** The folder holds a work's file. */
    public boolean isViewable() {
        return !workFiles.isEmpty();
    }

    /** The work is in the content table, or its details are in its folder (ContentIndex). */
    public boolean isStored() {
        AppContainer container = AppContainer.getInstance();
        return container.getContentIndex().findItem(container.getContentPath(id)) != null;
    }

    /** The name of the work's file; null when the folder holds several. */
    public String getFileName() {
        return workFiles.size() == 1 ? workFiles.get(0) : null;
    }

    /** The name is one of the work files in the folder. */
    public boolean matchesFileName(String name) {
        return name != null && workFiles.contains(name);
    }

    protected abstract String[] getExtensions();

    private boolean hasExtension(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : getExtensions()) {
            if (lower.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }
}
