package app.viewer;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import app.error.ContentException;

/**
 * A step of moving the works to another storage: {@link #runOperation} runs on the new storage
 * once the works are copied there, before it is recorded; {@link #cleanup} runs once the move has
 * succeeded and the old storage is removed.
 */
public interface FileOperator {
    void runOperation(Context context, DocumentFile root, boolean hasContent) throws ContentException;

    void cleanup(Context context);
}
