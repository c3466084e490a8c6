/*
 * Answers existence, listing, size, timestamp and same-file questions by converting each path
 * through DocumentFiles and querying the resulting DocumentFile. Root and per-id locations come
 * from AppContainer, so results follow its current configuration. Methods taking a path report a
 * null or unconvertible one as false or -1.
 */
package app.storage2;

import androidx.documentfile.provider.DocumentFile;
import app.viewer.AppContainer;

import java.util.ArrayList;
import java.util.Objects;

/**
 * StoragePath を DocumentFile 経由で扱うファイル操作。
 * 呼び出し元は StoragePath を渡すだけで使える。
 */
public abstract class FileOps {

    /**
     * 指定コンテンツIDのディレクトリが存在するか確認
     */
    public static boolean existsById(String cid) {
        // A null content path becomes a null DocumentFile and is reported as absent.
        DocumentFile dir = DocumentFiles.toDocumentFile(
            AppContainer.getInstance().getContentPath(cid));
        if (dir != null) {
            return dir.exists();
        }
        return false;
    }

    /**
     * StoragePath が指すファイル/ディレクトリが存在するか確認
     */
    public static boolean exists(StoragePath path) {
        if (path == null) return false;
        DocumentFile doc = DocumentFiles.toDocumentFile(path);
        if (doc != null) {
            return doc.exists();
        }
        return false;
    }

    /**
     * ルートディレクトリ直下のエントリ名一覧を返す
     */
    public static String[] listRootNames() {
        ArrayList<String> out = new ArrayList<>();

        DocumentFile root = DocumentFiles.toDocumentFile(
            AppContainer.getInstance().getRootPath());
        // A missing or non-directory root yields an empty array instead of calling listFiles.
        if (root != null && root.exists() && root.isDirectory()) {
            for (DocumentFile f : root.listFiles()) {
                out.add(f.getName());
            }
        }

        // The typed toArray call returns String[], of length zero when nothing was added.
        return out.toArray(new String[0]);
    }

    /**
     * 指定コンテンツIDディレクトリ内のエントリ名一覧を返す
     */
    public static String[] listNames(String cid) {
        ArrayList<String> out = new ArrayList<>();

        DocumentFile dir = DocumentFiles.toDocumentFile(
            AppContainer.getInstance().getContentPath(cid));
        // The directory is listed without an existence check, so this relies on the content path
        // resolving for the cid.
        DocumentFile[] files = dir.listFiles();
        for (DocumentFile f : files) {
            out.add(f.getName());
        }

        return out.toArray(new String[0]);
    }

    /**
     * 2つのパスが同一ファイルを指すか判定する。
     * 名前・サイズ・最終更新日時が一致すれば同一とみなす。
     */
    public static boolean isSameFile(StoragePath srcPath, StoragePath dstPath) {
        if (dstPath == null) return false;
        
        DocumentFile src = DocumentFiles.toDocumentFile(srcPath);
        DocumentFile dst = DocumentFiles.toDocumentFile(dstPath);
        
        // Either side failing to convert, including a null srcPath, counts as not the same file.
        if(!(src != null && dst != null)) return false;
        
        String sn = src.getName();
        String nn = dst.getName();
        long ss = src.length();
        long ds = dst.length();
        long sm = src.lastModified();
        long dm = dst.lastModified();

        // Objects.equals lets two null names match; e.g. same name and 2048 bytes each, but
        // modification times one millisecond apart, still gives false.
        if(Objects.equals(sn, nn) && ss == ds && sm == dm) {
            return true;
        }
        return false;
    }

    /**
     * ファイルの最終更新日時を返す。取得できない場合は -1。
     */
    public static long lastModified(StoragePath path) {
        // -1 marks a null or unconvertible path, kept apart from whatever the DocumentFile
        // reports.
        if (path == null) return -1;
        DocumentFile doc = DocumentFiles.toDocumentFile(path);
        if (doc != null) {
            return doc.lastModified();
        }
        return -1;
    }

    /**
     * ファイルのサイズを返す。取得できない場合は -1。
     */
    public static long length(StoragePath path) {
        if (path == null) return -1;
        DocumentFile doc = DocumentFiles.toDocumentFile(path);
        if (doc != null) {
            return doc.length();
        }
        return -1;
    }
}
