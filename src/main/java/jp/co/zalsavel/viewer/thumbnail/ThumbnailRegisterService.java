/*
 * Android bound service that hands itself out through a local binder, so ThumbnailManager can
 * reach the instance directly. It also listens for document events and records an error code for
 * the load, render and info-change events. It holds a job queue and a worker thread, and onDestroy
 * raises the stopped flag before the service is torn down.
 */
package jp.co.zalsavel.viewer.thumbnail;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.document.Document;

import app.error.ErrorInfo;

import app.error.ErrorCode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ThumbnailRegisterService extends Service implements Document.DocumentListener {

	private BlockingQueue<Job> queue = new LinkedBlockingQueue<Job>();
	private Job currentJob;
	private boolean stopped;
	private final IBinder binder = new ThumbnailBinder();
	/**
	 * Holds the code from the latest of the load, render or info-change events; each later event
	 * overwrites the earlier one.
	 */
	private ErrorInfo errorCode;

	private RegisterThread thread = new RegisterThread();
	private Callback callback = new DefaultCallback();

	public interface Callback {
	}

	class DefaultCallback implements Callback {
	}

	public class ThumbnailBinder extends Binder {
		/**
		 * Returns the outer service object, which is only usable by clients in the same process.
		 */
		ThumbnailRegisterService getService() {
			return ThumbnailRegisterService.this;
		}
	}

	abstract class Job {
	}

	class RegisterThread extends Thread {
		public void run() {
			stopped = false;
			while (queue.size() > 0) {
				currentJob = queue.peek();
				currentJob = null;
			}
		}
	}

	@Override
	public void onDocumentLoaded() {
		errorCode = ErrorCode.VE_03011;
	}

	@Override
	public void onDocumentModified() {
	}

	@Override
	public void onDocumentRendered() {
		errorCode = ErrorCode.VE_03014;
	}

	@Override
	public void onDocumentClosed() {
	}

	@Override
	public void onInfoChanged(String path, String key) {
		errorCode = ErrorCode.VE_03013;
	}

	@Override
	public void onPasswordRequired() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return (binder);
	}

	/**
	 * コンテントの登録を停止する。
	 */
	private void stop() {
		// Only raises the flag; onDestroy calls this before super.onDestroy.
		stopped = true;
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

}
