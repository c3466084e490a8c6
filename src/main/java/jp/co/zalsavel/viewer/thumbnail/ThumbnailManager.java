/*
 * Fetches images from URLs and renders document first pages into ContentRegistry, and manages the
 * bound connection to ThumbnailRegisterService. One process-wide instance is created by init and
 * returned by getInstance. bind starts the binding, but the service reference is filled in later
 * by the connection callback, so isBound reports that reference rather than the bind result. The
 * bound flag and the service field are guarded by lock, and unbind clears both. The constructor
 * opens one writable database from the shared holder and passes it to both DAOs.
 */
package jp.co.zalsavel.viewer.thumbnail;

import app.error.ContentException;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import app.document.Document;
import app.document.DocumentLoader;
import app.document.PageRenderer;

import app.storage.ContentDao;
import app.storage.ContentRecord;
import app.storage.Thumbnail;
import app.storage.ThumbnailDao;

import app.storage2.StoragePath;

import content.store.ContentDatabaseHolder;

import app.error.ErrorCode;

import app.registry.ContentRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ThumbnailManager implements ThumbnailRegisterService.Callback {

	protected Context context;
	protected ThumbnailRegisterService service;
	protected ServiceConnection connection;

	protected ThumbnailDao thumbnailDao;
	protected ContentDao contentDao;

	protected static ThumbnailManager instance;
	protected Object lock = new Object();
	private boolean bound;
	protected Activity activity;

	/**
	 * The connection object is created once here, so the same instance is passed to bindService
	 * and later to unbindService.
	 */
	protected ThumbnailManager(Context context) {
		this.context = context;
		this.connection = this.createConnection();
		SQLiteDatabase db = ContentDatabaseHolder.getInstance().getHelper()
				.getWritableDatabase();
		this.contentDao = new ContentDao(db);
		this.thumbnailDao = new ThumbnailDao(db);
	}

	/**
	 * Each call replaces any earlier instance; getInstance throws IllegalStateException until this
	 * has run once.
	 */
	public static void init(Context context) {
		instance = new ThumbnailManager(context);
	}

	public static ThumbnailManager getInstance() {
		// The static field is read once into a local, so the null check and the returned value use
		// the same reference.
		ThumbnailManager handle = instance;
		if (handle == null) {
			throw new IllegalStateException("not initialized.");
		}

		return handle;
	}

	/**
	 * Hook that is empty here; refreshAll calls it with downloaded set to false for every stored
	 * thumbnail, so subclasses override it to react.
	 */
	protected void onItemUpdated(Thumbnail item, boolean downloaded) {
	}

	/**
	 * The bound flag is set only when bindService returns true. The service itself arrives later
	 * in onServiceConnected, so isBound can still be false right after this returns true.
	 */
	public boolean bind() {
		Intent intent = this.createIntent();
		boolean result = this.context.bindService(intent, this.connection,
				Context.BIND_AUTO_CREATE);
		if (result) {
			synchronized (this.lock) {
				this.bound = true;
			}
		}
		return result;
	}

	protected Intent createIntent() {
		return new Intent(this.context, ThumbnailRegisterService.class);
	}

	protected ServiceConnection createConnection() {
		return new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The cast only works for the local binder handed out by
				// ThumbnailRegisterService.onBind in the same process.
				ThumbnailRegisterService.ThumbnailBinder binder = (ThumbnailRegisterService.ThumbnailBinder) service;
				synchronized (lock) {
					ThumbnailManager.this.service = binder.getService();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
			}

		};
	}

	/**
	 * Opens the URL, decodes the stream as a bitmap and saves it under key. If decoding returns
	 * null, nothing is saved and no error is raised. A malformed URL maps to VE_03016, other I/O
	 * failures to VE_03017, and a null stream to VE_03015. The stream is closed in finally, and
	 * errors on close are ignored.
	 */
	public void download(String srcPath, String key) throws ContentException {
		InputStream is = null;
		try {
			URL url = new URL(srcPath);
			is = url.openStream();
			if(is == null){
				throw new ContentException(ErrorCode.VE_03015);
			}
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			if(bitmap != null) {
				ContentRegistry.saveBitmap(key, bitmap);
				// The bitmap is recycled as soon as saveBitmap returns, so saveBitmap must be
				// finished with it by then.
				bitmap.recycle();
			}
		} catch (MalformedURLException e) {
			throw new ContentException(e, ErrorCode.VE_03016);
		} catch (IOException e) {
			throw new ContentException(e, ErrorCode.VE_03017);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * ドキュメントからサムネイルを登録する。
	 * 
	 * @param content コンテント
	 */
	public void loadThumbnail(ContentRecord content) throws ContentException {
		// Returns silently when the file name is unsupported or the record has no storage path.
		// Otherwise the document is displayed using the activity last passed to setActivity. If
		// the document reported a modification during display, page 1 is saved under the record's
		// cid.
		if (DocumentLoader.isSupported(content.getFileName())) {
			StoragePath contentPath = content.getStoragePath();
			if (contentPath != null) {
				DocumentLoader loader = DocumentLoader.create(contentPath);
				Document doc = loader.createDocument();
				try {
					// The flag is read on this thread after display returns. It therefore only
					// reflects onDocumentModified calls made on the calling thread while display
					// ran.
					final ThreadLocal<Boolean> rendered = new ThreadLocal<Boolean>();
					// Set before display so the later unboxing never meets null on this thread.
					rendered.set(false);

					doc.addListener(new Document.DocumentListenerAdapter(){
						public void onDocumentModified() {
							rendered.set(true);
						}});

					doc.display(activity, true, false);

					Boolean isRendered = rendered.get();
					if (isRendered) {
						PageRenderer pages = doc.getPage(1);
						if(pages != null) {
							ContentRegistry.savePage(content.getCid(), pages);
						}
					}
				} finally {
					// Closed in finally so the document is released even when display or savePage
					// throws.
					doc.close();
				}
			}
		}

	}

	/**
	 * True when the registry already holds a thumbnail for the cid.
	 */
	public boolean hasCache(String cid) {
		return ContentRegistry.findThumbnail(cid) != null;
	}

	public boolean isBound() {
		synchronized (this.lock) {
			return this.service != null;
		}
	}

	/**
	 * Starts a new thread on every call and swallows every exception, so the caller gets neither a
	 * result nor an error signal.
	 */
	public void downloadAsync(final String srcPath, final String key) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					download(srcPath, key);
				} catch (Exception e) {
					// 例外は握りつぶす
				}
			}
		});
		thread.start();
	}

	/**
	 * 登録済みの全サムネイルについて onItemUpdated を呼び出す。
	 */
	public void refreshAll() {
		List<Thumbnail> items = this.thumbnailDao.listAll();
		for (Thumbnail item : items) {
			this.onItemUpdated(item, false);
		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The flag is read and cleared under the lock, so a second unbind sees false and skips
	 * unbindService. The system call itself is made outside the lock.
	 */
	public void unbind() {
		boolean wasBound;
		synchronized (this.lock) {
			wasBound = this.bound;
			this.bound = false;
			this.service = null;
		}
		if (wasBound) {
			this.context.unbindService(this.connection);
		}
	}
}
