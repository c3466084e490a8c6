/*
 * Turns a StoragePath into a DocumentFile with the application Context; a null path yields null,
 * which callers treat as a missing file.
 */
package app.storage2;

import androidx.documentfile.provider.DocumentFile;
import app.viewer.AppContainer;

import android.content.Context;

import java.io.File;

/**
 * StoragePath → DocumentFile 変換ファクトリ。
 * コンテントURIなら fromTreeUri、それ以外はファイルパスから DocumentFile を返す。
 */
public abstract class DocumentFiles {

    public static DocumentFile toDocumentFile(StoragePath path) {
        if (path == null) return null;

        Context ctx = AppContainer.getInstance().getContext();
        if (path.isContentUri()) {
            return DocumentFile.fromTreeUri(ctx, path.getUri());
        } else {
            // getPath holds the raw file path here because isContentUri was false.
            return DocumentFile.fromFile(new File(path.getPath()));
        }
    }
}
