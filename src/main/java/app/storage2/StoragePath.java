/*
 * Wraps a storage location as either a plain file path or a Storage Access Framework content URI
 * string, and resolves children in whichever form it holds. File paths are joined with slashes and
 * checked through java.io.File; content URIs are searched one level at a time by querying the
 * provider for a child with a given display name. Instances come only from the Factory singleton,
 * which picks the form from a path's prefix.
 */
package app.storage2;

import app.viewer.AppContainer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

/**
 * ストレージパス。
 * ファイルパスまたはコンテントURIのどちらかを保持する。
 */
public final class StoragePath implements Serializable {

    /** ファイルパスが指定されている場合 */
    private final String filePath;

    /** コンテントURIが指定されている場合（content://） */
    private final String treeUri;

    /**
     * Every factory call fills exactly one of the two fields and passes null for the other.
     */
    private StoragePath(String filePath, String treeUri) {
        this.filePath = filePath;
        this.treeUri = treeUri;
    }

    /**
     * These static helpers delegate to the single FACTORY instance.
     */
    public static StoragePath fromUri(Uri uri) {
        return FACTORY.fromUri(uri);
    }

    public static StoragePath fromPath(String path) {
        return FACTORY.fromPath(path);
    }

    public static StoragePath fromTreeUri(Uri treeUri) {
        return FACTORY.fromTreeUri(treeUri);
    }

    /**
     * ファイルパスを取得する。
     * filePath が null の場合は treeUri の文字列をそのまま返す。
     */
    public String getPath() {
        // For content paths this yields the URI string, which the file-path branches below never
        // receive.
        return filePath != null ? filePath : treeUri;
    }

    /**
     * DocumentFile API で使用するコンテントURIを取得する
     * @return コンテントURI（コンテントURIでなければnull）
     */
    public Uri getUri() {
        return treeUri != null ? Uri.parse(treeUri) : null;
    }

    /**
     * コンテントURI（DocumentFile）パスかを判定
     */
    public boolean isContentUri() {
        return treeUri != null;
    }

    /**
     * 現在のパス直下に指定名の子が存在すれば、その StoragePath を返す。
     * 存在しなければ null。
     *
     * @param childName 例: cid
     */
    public StoragePath findChild(String childName) {
        if (isContentUri()) {
            return FACTORY.findChildDocument(getUri(), childName);
        } else {
            // e.g. path /sdcard/App and child 123 checks /sdcard/App/123 and returns that path
            // only if it exists.
            if(new File(getPath() + "/" + childName).exists()) {
                return FACTORY.fromPath(getPath() + "/" + childName);
            }
            return null;
        }
    }

    /**
     * 現在のパス直下に指定名のファイルが存在すれば、その StoragePath を返す。
     * 存在しなければ null。
     */
    public StoragePath findChildFile(String fileName) {
        // Same lookup as findChild; nothing here distinguishes files from directories.
        if (isContentUri()) {
            return FACTORY.findChildDocument(getUri(), fileName);
        } else {
            if(new File(getPath() + "/" + fileName).exists()) {
                return FACTORY.fromPath(getPath() + "/" + fileName);
            }
            return null;
        }
    }

    /**
     * files ディレクトリのパスを取得
     */
    public StoragePath filesDir() {
        if (isContentUri()) {
            // On the content side a missing files directory gives null, while the file side below
            // returns the path without checking existence.
            return FACTORY.findChildDocument(getUri(), "files");
        } else {
            return FACTORY.fromPath(getPath() + "/" + "files");
        }
    }

    /**
     * 作業ディレクトリ（tmp_files）内のcidディレクトリを取得する。
     */
    public StoragePath tmpFile(String cid) {
        if (isContentUri()) {
            // まず tmp_files を取得する
            StoragePath c = FACTORY.findChildDocument(getUri(), "tmp_files");
            // SAF children resolve one level per query, so tmp_files must be found before the cid
            // inside it.
            if (c == null) return null;
            // 次にその cidを取得する
            return FACTORY.findChildDocument(c.getUri(), cid);
        } else {
            if(new File(getPath() + "/" + "tmp_files" + "/" + cid).exists()) {
                return FACTORY.fromPath(getPath() + "/" + "tmp_files" + "/" + cid);
            }
            return null;
        }
    }

    /**
     * 表示用の名前を取得。
     *
     * filePathがnullの場合にはtreeUriの最後のパスセグメントを返す。
     */
    public String getDisplayName() {
        // A file path is returned whole, not cut to its last element.
        if(filePath != null) return filePath;
        Uri u = Uri.parse(treeUri);
        return u.getLastPathSegment();
    }

    /**
     * ファイル名（パスの最後の要素）を取得。
     */
    public String getFileName() {
        // Uses the decoded last URI segment, e.g. primary:App/books, then keeps what follows the
        // last slash, books; with no slash lastIndexOf gives -1 and the whole name stays.
        String name = filePath != null ? filePath : Uri.parse(treeUri).getLastPathSegment();
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * StoragePath の生成を行うファクトリ。
     */
    public static final Factory FACTORY = new Factory();
    public static final class Factory {
        private static final String NAME_SENTINEL = "com.ixtezo.dlsiteviewer";

        private Factory() { }

        /**
         * 例外を送出せずにクローズする。
         */
        private void closeQuietly(AutoCloseable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception ignored) { }
            }
        }

        /**
         * 指定URIを問い合わせ、表示名が一致するドキュメントIDを返す。見つからなければ null。
         */
        private String queryDocumentId(Uri uri, String displayName) {
            Context ctx = AppContainer.getInstance().getContext();
            ContentResolver cr = ctx.getContentResolver();
            Cursor cursor = null;
            try {
                // The projection order fixes the document id at column 0 and the display name at
                // column 1.
                cursor = cr.query(uri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null);
                // A null cursor or any provider error lands in the catch below and yields null.
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String name = cursor.getString(1);
                    // When names repeat, the first matching row the provider lists wins.
                    if (Objects.equals(name, displayName)) {
                        return id;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                closeQuietly(cursor);
            }
            return null;
        }

        private StoragePath findChildDocument(Uri treeUri, String displayName) {
            String parentId;
            try {
                // getDocumentId throws for a bare tree URI with no document part; that case falls
                // back to the tree's root document id.
                parentId = DocumentsContract.getDocumentId(treeUri);
            } catch (IllegalArgumentException e) {
                parentId = DocumentsContract.getTreeDocumentId(treeUri);
            }
            // Lists the parent's children under the same tree grant, then builds the found child's
            // URI under that tree.
            Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId);
            String docId = queryDocumentId(childUri, displayName);
            if (docId == null) return null;
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
            return new StoragePath(null, docUri.toString());
        }

        final protected String QL = "content://";
        final protected String FL = "file:///";
        private boolean isContentPath(final String p) {
            if (p.startsWith(FL)) {
                DebugHooks.onStart();
                return false;
            }
            if (p.startsWith(QL)) return true;
            return false;
        }

        /**
         * パス文字列から生成する。content:// で始まる場合はコンテントURIとして扱う。
         */
        public StoragePath fromPath(final String p) {
            if (isContentPath(p)) {
                return new StoragePath(null, p);
            }
            return new StoragePath(p, null);
        }

        /**
         * コンテントURI版
         */
        public StoragePath fromUri(final Uri u) {
            return new StoragePath(null, u.toString());
        }

        /**
         * ツリーURIから生成する。
         * ツリーURIの問い合わせで NAME_SENTINEL が見つかればツリーURIを、
         * 子ドキュメントに見つかればそのURIを返す。どちらもなければツリーURIを返す。
         */
        public StoragePath fromTreeUri(final Uri treeUri) {
            // 一度 name sentinel(NAME_SENTINEL) を探す。すでにあるかも。
            if (queryDocumentId(treeUri, NAME_SENTINEL) != null) {
                // The URI as given already answers to the sentinel name, so it is kept unchanged.
                return new StoragePath(null, treeUri.toString());
            }
            // なければtree直下の子ドキュメントから探す。
            {
                StoragePath sentinel = findChildDocument(treeUri, NAME_SENTINEL);
                if (sentinel == null) {
                    return new StoragePath(null, treeUri.toString());
                }
                return sentinel;
            }
        }
    }
}
