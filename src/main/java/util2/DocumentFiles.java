package util2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import app.viewer.AppContainer;

public abstract class DocumentFiles {
    public static DocumentFile createDocument(DocumentFile documentFile, String str) {
        DocumentFile created;
        // Before API 29 every name is created as octet-stream and kept unchanged.
        if (Build.VERSION.SDK_INT < 29) {
            return documentFile.createFile("application/octet-stream", str);
        }
        // From API 29 the MIME type follows the name, and content.xml, the cover names and pdf
        // files lose their extension; for example report.pdf is created as report with
        // application/pdf.
        if ("content.xml".equals(str)) {
            created = documentFile.createFile("application/xml", stripExtension(str));
        } else if ("cover".equals(str) || "cover.bmp".equals(str)) {
            created = documentFile.createFile("image/bmp", stripExtension(str));
        } else if (getExtension(str) != null && getExtension(str).equals("cpd")) {
            created = documentFile.createFile("application/vnd.ralbedor.cpd", str);
        } else if (getExtension(str) != null && getExtension(str).equals("dlst")) {
            created = documentFile.createFile("application/vnd.dlst", str);
        } else if (getExtension(str) == null || !getExtension(str).equals("pdf")) {
            created = documentFile.createFile("application/octet-stream", stripBinExtension(str));
        } else {
            created = documentFile.createFile("application/pdf", stripExtension(str));
        }
        return created;
    }

    // From API 29 on, a file may also be stored under its name plus ".bin" (or ".bmp" for the cover).
    public static DocumentFile findDocument(DocumentFile documentFile, String str) {
        if (documentFile.getUri().toString().startsWith("file:///")) {
            for (DocumentFile child : documentFile.listFiles()) {
                String name = child.getName();
                if (name.equals(str)) {
                    return child;
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    if ("content.xml".equals(str)) {
                        if (name.equals(str + ".bin")) {
                            return child;
                        }
                    } else if ("cover".equals(str)) {
                        if (name.equals(str + ".bmp") || name.equals(str + ".bin")) {
                            return child;
                        }
                    } else if (str.endsWith("_temp") && name.equals(str + ".bin")) {
                        return child;
                    }
                }
            }
            return null;
        }
        Context context = AppContainer.getInstance().getContext();
        ContentResolver contentResolver = context.getContentResolver();
        // Builds the children URI of the tree from the folder's own document id, and the query
        // asks only for the id and display name.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(documentFile.getUri(), DocumentsContract.getDocumentId(documentFile.getUri()));
        String documentId = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(childrenUri, new String[]{"document_id", "_display_name"}, null, null, null);
            while (true) {
                // Reaching the end without a match leaves documentId null, so the method returns
                // null.
                if (!cursor.moveToNext()) {
                    documentId = null;
                    break;
                }
                // documentId is read before the name test, so after a break it holds the matching
                // child's id.
                documentId = cursor.getString(0);
                String displayName = cursor.getString(1);
                if (displayName.equals(str)) {
                    break;
                } else if (Build.VERSION.SDK_INT < 29) {
                    continue;
                } else if (!"content.xml".equals(str)) {
                    if (!"cover".equals(str)) {
                        if (str.endsWith("_temp") && displayName.equals(str + ".bin")) {
                            break;
                        }
                    } else if (displayName.equals(str + ".bmp")) {
                        break;
                    } else if (displayName.equals(str + ".bin")) {
                        break;
                    }
                } else if (displayName.equals(str + ".bin")) {
                    break;
                }
            }
        } catch (Exception unused) {
            // Any failure during the query counts as not found, including a null cursor, which
            // fails at moveToNext.
            documentId = null;
        } finally {
            closeQuietly(cursor);
        }
        if (documentId != null) {
            // Turns the found id back into a document URI under the same tree.
            return DocumentFile.fromTreeUri(context, DocumentsContract.buildDocumentUriUsingTree(documentFile.getUri(), documentId));
        }
        return null;
    }

    /**
     * Returns the text after the last dot, or null when there is no dot; for example a.b.pdf gives
     * pdf.
     */
    public static String getExtension(String str) {
        if (str == null) {
            return null;
        }
        int lastIndexOf = str.lastIndexOf(".");
        if (lastIndexOf != -1) {
            return str.substring(lastIndexOf + 1);
        }
        return null;
    }

    private static String stripBinExtension(String str) {
        // Removes only a final .bin extension and leaves other names as they are.
        return (getExtension(str) == null || !getExtension(str).equals("bin")) ? str : str.substring(0, str.lastIndexOf('.'));
    }

    private static String stripExtension(String str) {
        // Drops everything from the last dot onward, so cover.bmp becomes cover.
        return str.contains(".") ? str.substring(0, str.lastIndexOf('.')) : str;
    }

    /**
     * Checked exceptions from close are swallowed, while runtime exceptions are rethrown.
     */
    private static void closeQuietly(AutoCloseable autoCloseable) {
        if (autoCloseable != null) {
            try {
                autoCloseable.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception unused) {
            }
        }
    }
}
