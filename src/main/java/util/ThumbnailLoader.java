/*
 * Loads a content item's thumbnail as a scaled bitmap, falling back to a shared placeholder. The
 * order is: invalid item, then cache by cid, then registry lookup, then optional forced generation
 * through the thumbnail manager, then decode from a content Uri or file. The result is scaled by
 * ContentRegistry.calculateScale and cached. The placeholder is decoded once and kept in a static
 * field.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.storage.ContentRecord;
import app.storage2.StoragePath;
import app.viewer.AppContainer;
import com.ixtezo.dlsiteviewer.R;
import app.registry.ContentRegistry;
import app.error.ErrorCode;
import app.error.ContentException;

public abstract class ThumbnailLoader {
    /**
     * Built on the first getPlaceholderBitmap call and reused for every later one.
     */
    static Bitmap placeholder = null;

    /**
     * The first bitmap cached for a cid wins, and later ones for the same cid are not stored.
     */
    protected static void cacheBitmap(String cid, Bitmap bitmap) {
        if (getCachedBitmap(cid) == null) {
            AppContainer.getInstance().getBitmapCache().put(cid, bitmap);
        }
    }

    protected static Bitmap getCachedBitmap(String cid) {
        return AppContainer.getInstance().getBitmapCache().get(cid);
    }

    /**
     * An item with any non-empty error code counts as invalid and gets the placeholder.
     */
    protected static boolean isItemInvalid(ContentRecord item) {
        return item == null || !TextUtils.isEmpty(item.getErrorCode());
    }

    /**
     * With force false, a missing thumbnail gives the placeholder at once. With force true, the
     * thumbnail manager is asked to load it and the registry is checked again. An open failure
     * throws VE_03001, and a close failure throws VE_03002.
     */
    public static Bitmap loadThumbnail(Context context, ContentRecord item, boolean force) throws ContentException {
        FileInputStream stream = null;
        ParcelFileDescriptor pfd = null;
        Bitmap bitmap = null;
        try {
            if (isItemInvalid(item)) {
                return getPlaceholderBitmap(context);
            }

            Bitmap cached = getCachedBitmap(item.getCid());
            if (cached != null) {
                return cached;
            }

            StoragePath path = ContentRegistry.findThumbnail(item.getCid());
            if (path == null) {
                if (!force) {
                    return getPlaceholderBitmap(context);
                }
                AppContainer.getInstance().getThumbnailManager().loadThumbnail(item);
                path = ContentRegistry.findThumbnail(item.getCid());
                if (path == null) {
                    return getPlaceholderBitmap(context);
                }
            }

            File file = null;
            if (path.isContentUri()) {
                // The content Uri is opened read-only. Both the stream and the descriptor are
                // closed in finally, with the stream closed first.
                pfd = AppContainer.getInstance().getContext().getContentResolver().openFileDescriptor(path.getUri(), "r");
                stream = new FileInputStream(pfd.getFileDescriptor());
            } else {
                file = new File(path.getPath());
                stream = new FileInputStream(file);
            }

            Bitmap decoded = BitmapFactory.decodeStream(stream);
            if (decoded != null) {
                Bitmap scaled = scaleBitmap(context, decoded);
                if (scaled != null) {
                    // createBitmap can return the source itself when no scaling happens, so the
                    // decoded bitmap is recycled only when a distinct copy was made.
                    if (!scaled.equals(decoded)) {
                        decoded.recycle();
                    }
                    cacheBitmap(item.getCid(), scaled);
                    return scaled;
                }
                decoded.recycle();
            }
            // Reached when decoding yields null, for example for unreadable image data.
            return getPlaceholderBitmap(context);
        } catch (FileNotFoundException e) {
            throw new ContentException(e, ErrorCode.VE_03001, item.getCid());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new ContentException(e, ErrorCode.VE_03002, item.getCid());
                }
            }
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    throw new ContentException(e, ErrorCode.VE_03002, item.getCid());
                }
            }
        }
    }

    /**
     * inScaled=false keeps the drawable's pixel size instead of density scaling, and inDensity
     * marks the bitmap with the display's density. The result is then scaled like any thumbnail.
     */
    public static Bitmap getPlaceholderBitmap(Context context) {
        if (placeholder != null) {
            return placeholder;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        // "window" is the value of Context.WINDOW_SERVICE.
        WindowManager wm = (WindowManager) context.getSystemService("window");
        wm.getDefaultDisplay().getMetrics(metrics);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDensity = metrics.densityDpi;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder, options);
        Bitmap scaled = scaleBitmap(context, bitmap);
        if (!bitmap.equals(scaled)) {
            bitmap.recycle();
        }
        placeholder = scaled;
        return scaled;
    }

    /**
     * Applies one scale factor to both axes with filtering. For example, a 400x600 source at scale
     * 0.5 becomes 200x300. A null source is returned as null.
     */
    protected static Bitmap scaleBitmap(Context context, Bitmap source) {
        if (source == null) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        float scale = ContentRegistry.calculateScale(context, width, height);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
    }
}
