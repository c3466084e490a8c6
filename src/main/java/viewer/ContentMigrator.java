package viewer;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;

import app.error.ContentException;
import app.error.ErrorCode;
import app.viewer.ContentStorage;

/**
 * First launch: moves the works that an earlier installation left in the device's shared storage
 * (storage type 0, which outlives the app) into the current storage, the app's folder. What the
 * app's folder already holds is kept; the app's own working folders are not moved.
 */
public class ContentMigrator {
    private static final List<String> SKIPPED = Arrays.asList(".Cypher License Information LT", "logs", "tmp_files");

    public void migrate(Context context) throws ContentException {
        File source = new File(ContentStorage.getInternalPath().getPath());
        File target = new File(ContentStorage.getStoragePath(context).getPath());
        File[] entries = source.listFiles();
        if (entries == null || entries.length == 0 || source.equals(target)) {
            return;
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new ContentException(ErrorCode.EI_01102, target.getPath());
        }
        for (File entry : entries) {
            File dest = new File(target, entry.getName());
            if (SKIPPED.contains(entry.getName()) || dest.exists()) {
                continue;
            }
            // A rename fails across file systems; the entry is then copied and removed.
            if (!entry.renameTo(dest)) {
                copy(entry, dest);
                delete(entry);
            }
        }
    }

    private static void copy(File from, File to) throws ContentException {
        if (from.isDirectory()) {
            if (!to.mkdirs()) {
                throw new ContentException(ErrorCode.EI_01102, to.getPath());
            }
            File[] children = from.listFiles();
            for (File child : children == null ? new File[0] : children) {
                copy(child, new File(to, child.getName()));
            }
            return;
        }
        try (FileChannel in = new FileInputStream(from).getChannel();
             FileChannel out = new FileOutputStream(to).getChannel()) {
            long size = in.size();
            for (long offset = 0; offset < size; ) {
                offset += in.transferTo(offset, size - offset, out);
            }
        } catch (IOException e) {
            throw new ContentException(e, ErrorCode.EI_01104, to.getPath());
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
