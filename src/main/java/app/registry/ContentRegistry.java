package app.registry;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileOutputStream;
import java.io.IOException;

import app.document.PageRenderer;
import app.error.ContentException;
import app.error.ErrorCode;
import app.storage2.StoragePath;
import app.viewer.AppContainer;
import app.viewer.ContentStorage;

/**
 * The works' thumbnails: a PNG named {@code cover} in each work's folder, sized to a rack item
 * ({@link #ITEM_WIDTH_DP} wide).
 */
public final class ContentRegistry {
    public static final String THUMBNAIL_NAME = "cover";
    public static final float ITEM_WIDTH_DP = 120f;

    private static Context context;

    private ContentRegistry() {
    }

    public static void init(Context ctx) {
        context = ctx;
    }

    /** Width of a rack item in dp. */
    public static float getItemWidth(Activity activity) {
        return ITEM_WIDTH_DP;
    }

    /** The factor that fits an image of this size into a rack item. */
    public static float calculateScale(Context ctx, int width, int height) {
        float itemPx = ITEM_WIDTH_DP * ctx.getResources().getDisplayMetrics().density;
        return itemPx / Math.max(width, height);
    }

    /** The thumbnail of a work, null when it has none. */
    public static StoragePath findThumbnail(String cid) {
        StoragePath dir = AppContainer.getInstance().getContentPath(cid);
        DocumentFile dirFile = dir == null ? null : app.storage2.DocumentFiles.toDocumentFile(dir);
        if (dirFile == null || !dirFile.exists()) {
            return null;
        }
        // Also finds the name the storage gave it (API 29+ adds ".bin" or ".bmp").
        DocumentFile file = util2.DocumentFiles.findDocument(dirFile, THUMBNAIL_NAME);
        if (file == null) {
            return null;
        }
        return dir.isContentUri() ? StoragePath.fromUri(file.getUri()) : StoragePath.fromPath(file.getUri().getPath());
    }

    /** Stores the image as the work's thumbnail, making the work's folder when missing. */
    public static void saveBitmap(String cid, Bitmap bitmap) throws ContentException {
        DocumentFile dir = ContentStorage.getDocument(cid, null, context);
        if (dir == null) {
            throw new ContentException(ErrorCode.VE_03011, cid);
        }
        DocumentFile file = util2.DocumentFiles.findDocument(dir, THUMBNAIL_NAME);
        if (file == null) {
            file = util2.DocumentFiles.createDocument(dir, THUMBNAIL_NAME);
        }
        if (file == null) {
            throw new ContentException(ErrorCode.VE_03011, cid);
        }
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file.getUri(), "w");
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException | RuntimeException e) {
            throw new ContentException(e, ErrorCode.VE_03013, cid);
        }
        // the rack loads the new image the next time it draws the work
        AppContainer.getInstance().getBitmapCache().remove(cid);
    }

    /** Renders the page at rack-item size and stores it as the work's thumbnail. */
    public static void savePage(String cid, PageRenderer page) throws ContentException {
        float itemPx = ITEM_WIDTH_DP * context.getResources().getDisplayMetrics().density;
        Bitmap bitmap = page.renderThumbnail(itemPx / page.getPageWidth());
        try {
            saveBitmap(cid, bitmap);
        } finally {
            bitmap.recycle();
        }
    }
}
