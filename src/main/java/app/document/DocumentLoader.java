/*
 * Picks a loader for a file by its extension: isSupported matches the text after the last dot
 * against the supported_extensions string array, and create then delegates to the static factory.
 */
package app.document;

import app.viewer.ResourceReader;
import com.ixtezo.dlsiteviewer.R;

import android.text.TextUtils;

import app.storage2.StoragePath;

public abstract class DocumentLoader {

    public static DocumentLoaderFactory factory;
    protected boolean enabled = true;

    public abstract Document createDocument();

    /**
     * Returns null for a null or empty name or one without a dot; otherwise the text after the
     * last dot, e.g. "a.tar.gz" gives "gz" and "name." gives an empty string.
     */
    public static String getFileExtension(String fileName) {
        String extension = null;
        if (!TextUtils.isEmpty(fileName)) {
            int index = fileName.lastIndexOf('.');
            if (index != -1) {
                extension = fileName.substring(index + 1);
            }
        }
        return extension;
    }

    public static DocumentLoader create(StoragePath path) {
        DocumentLoader loader = null;
        // Null when the extension is unsupported or no factory has been set.
        if (isSupported(path.getFileName()) && factory != null) {
            loader = factory.create(path);
        }
        return loader;
    }

    public static boolean isSupported(String fileName) {
        String extension = getFileExtension(fileName);
        if (TextUtils.isEmpty(extension)) {
            return false;
        }
        String[] types = ResourceReader.getInstance().getStringArrayResource(R.array.supported_extensions, null);
        if (types == null || types.length <= 0) {
            return false;
        }
        for (int i = 0; i < types.length; i = i + 1) {
            // Case-sensitive, so "PDF" matches only if listed in exactly that case.
            if (types[i].equals(extension)) {
                return true;
            }
        }
        return false;
    }

    public interface DocumentLoaderFactory {
        DocumentLoader create(StoragePath path);
    }
}
