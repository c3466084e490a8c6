/*
 * Renders one page of a DRM capsule as a bitmap by decoding the page's bytes from a ContentStream
 * over the document's ContentFacade. The constructor gets the page size from a bounds-only decode,
 * or from a static cache keyed by content id and page index that DrmFile.close clears through
 * evict. renderPage decodes with a sample size derived from the scale, rescales to the page width
 * and keeps the result until the scale changes; a failed decode returns a drawn placeholder.
 * Opening and closing the stream lock on the facade, which is shared by the pages of one document.
 */
package app.drm;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.WeakHashMap;

import app.document.BaseDocumentDelegate;
import app.error.ContentException;
import app.error.ErrorCode;
import app.stream.ContentStream;
import jp.co.ralbedor.android.vallerex.capsule.ContentFacade;

/**
 * 画像ページ
 */
public class PageImage extends BaseDocumentDelegate {

	static class PageSize {

		int width;
		int height;
	}

	/**
	 * Maps a content id to a WeakHashMap from page index to a SoftReference of PageSize; being
	 * static, sizes outlive PageImage instances until evict.
	 */
	private static HashMap cache = new HashMap();

	private ContentFacade content;

	/**
	 * Non-null only during a decode, since openStream and closeStream bracket each use.
	 */
	private InputStream stream;

	private PageSize size;

	private int pageIndex;

	/**
	 * Last rendered bitmap, reused while the scale is unchanged and the bitmap is not recycled.
	 */
	private Bitmap bitmap;

	private float scale;

	protected PageImage(final ContentFacade content, final DrmFile document, int pageIndex) throws ContentException {
		super(document);
		this.pageIndex = pageIndex;
		this.content = content;
		DrmFile drm = (DrmFile) this.document;
		WeakHashMap cachedPages = (WeakHashMap) cache.get(drm.getContentId());
		if (null != cachedPages) {
			SoftReference pageSizeRef = (SoftReference) cachedPages.get(this.pageIndex);
			if (null != pageSizeRef) {
				this.size = (PageSize) pageSizeRef.get();
			}
		}
		// inJustDecodeBounds fills only outWidth and outHeight, so no pixel memory is allocated
		// for this measurement.
		if (null == this.size) {
			Options opts = new Options();
			opts.inJustDecodeBounds = true;
			try {
				this.stream = this.openStream();
				BitmapFactory.decodeStream(this.stream, null, opts);
			} finally {
				this.closeStream();
			}
			PageSize obj = new PageSize();
			obj.width = opts.outWidth;
			obj.height = opts.outHeight;
			this.size = obj;
			if (null == cachedPages) {
				cachedPages = new WeakHashMap();
				cache.put(drm.getContentId(), cachedPages);
			}
			cachedPages.put(this.pageIndex, new SoftReference(obj));
		}
	}

	private void closeStream() throws ContentException {
		synchronized (this.content) {
			if (null != this.stream) {
				try {
					this.stream.close();
					this.stream = null;
				} catch (IOException e) {
					throw new ContentException(e, ErrorCode.DE_01018);
				}
			}
		}
	}

	/**
	 * Draws a light grey page of the scaled size with a centred white square a quarter of the
	 * width wide, outlined and crossed in red; for example, 800x1200 at scale 0.5 gives 400x600
	 * with a 100-pixel square at (150, 250) and a stroke of 3 (100/30 capped at 3).
	 */
	private Bitmap createPlaceholder(float scale) {
		int width = (int) (this.size.width * scale);
		int height = (int) (this.size.height * scale);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Config.RGB_565);
		int space = width / 4;

		int left = (width - space) / 2;
		int top = (height - space) / 2;

		float crossWidth = (space / 30.0f);
		if (crossWidth > 3) {
			crossWidth = 3;
		}

		Canvas c = new Canvas(bitmap);
		c.drawARGB(255, 225, 225, 225);

		Paint p = new Paint();
		Path rect = new Path();

		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.FILL);
		rect.addRect(new RectF(left, top, left + space, top + space), Path.Direction.CW);
		c.drawPath(rect, p);
		p.setColor(Color.RED);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(crossWidth);
		rect.addRect(new RectF(left, top, left + space, top + space), Path.Direction.CW);
		rect.moveTo(left, top);
		rect.lineTo(left + space, top + space);
		rect.moveTo(left + space, top);
		rect.lineTo(left, top + space);
		c.drawPath(rect, p);
		return bitmap;
	}

	private InputStream openStream() {
		synchronized (this.content) {
			return new ContentStream(this.content, this.pageIndex);
		}
	}

	/**
	 * Drmファイルが閉じた時、ページ情報をキャッシュから排除する.
	 *
	 * @param contentId DrmファイルのコンテントID.
	 */
	public static void evict(String contentId) {
		// Drops every cached page size for a document; pages built afterwards measure themselves
		// by decoding again.
		cache.remove(contentId);
	}

	/**
	 * Sets the hidden inNativeAlloc flag by reflection; if the field is absent or cannot be set,
	 * the options are left as they were.
	 */
	private void setNativeAlloc(Options opts) {
		final String fieldName = "inNativeAlloc";
		Class<?> clazz = opts.getClass();
		try {
			Field inNativeAllocField = clazz.getDeclaredField(fieldName);
			inNativeAllocField.setAccessible(true);
			inNativeAllocField.set(opts, true);
		} catch (SecurityException e) {
			// do nothing
		} catch (NoSuchFieldException e) {
			// do nothing
		} catch (IllegalArgumentException e) {
			// do nothing
		} catch (IllegalAccessException e) {
			// do nothing
		}
	}

	@Override
	public int getPageHeight() {
		return this.size.height;
	}

	@Override
	public Bitmap renderPage(float scale) throws ContentException {
		// Rendering is redone when the scale differs from the last successful render or the held
		// bitmap is missing or recycled.
		if (scale != this.scale || this.bitmap == null || this.bitmap.isRecycled()) {
			if (scale > 1.0f) {
				scale = 1.0f;
			}
			Options opts = new Options();
			// Sample size is the integer part of 1/scale: for example, 0.3 gives 3, and scales at
			// or above 1 give 1 after the cap; the guard turns a negative result into 1.
			opts.inSampleSize = (int) (1.0f / scale);
			opts.inPreferredConfig = Config.RGB_565;
			if (opts.inSampleSize <= 0) {
				opts.inSampleSize = 1;
			}
			// sets the hidden inNativeAlloc option where it exists
			setNativeAlloc(opts);
			Bitmap bitmap1;
			try {
				this.stream = this.openStream();
				bitmap1 = BitmapFactory.decodeStream(this.stream, null, opts);
			} finally {
				this.closeStream();
			}
			// A failed decode returns a placeholder without storing it or the scale, so the next
			// call tries to decode again.
			if (bitmap1 == null) {
				return this.createPlaceholder(scale);
			} else {
				int width = bitmap1.getWidth();
				// The decoder may round the sample size to a power of two, so the matrix scales to
				// exactly page width times scale; for example, page width 1000, scale 0.3 and a
				// 500-pixel decode give factor 0.6 and a 300-pixel result.
				float scaleFactor = getPageWidth() * scale / width;
				Matrix m = new Matrix();
				m.setScale(scaleFactor, scaleFactor);
				if (this.bitmap != null && !this.bitmap.isRecycled()) {
					this.bitmap.recycle();
					this.bitmap = null;
				}
				this.bitmap = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), m, true);
				this.scale = scale;
				if (this.bitmap != null) {
					// createBitmap can return the source itself when no transform is needed, so
					// the source is recycled only when a new copy was made.
					if (!this.bitmap.equals(bitmap1)) {
						bitmap1.recycle();
					}
				}
				return this.bitmap;
			}
		} else {
			return this.bitmap;
		}
	}

	@Override
	public Bitmap renderThumbnail(float scale) throws ContentException {
		// Thumbnails share the page bitmap and its cached scale.
		return renderPage(scale);
	}

	@Override
	protected void finalize() throws Throwable {
		if (this.bitmap != null) {
			if (!this.bitmap.isRecycled()) {
				this.bitmap.recycle();
			}
			this.bitmap = null;
		}
		super.finalize();
	}

	@Override
	public int getPageWidth() {
		return this.size.width;
	}
}
