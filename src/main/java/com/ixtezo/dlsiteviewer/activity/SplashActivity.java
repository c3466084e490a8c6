/*
 * Launch screen that starts a background first-launch migration, shows the splash image, then
 * opens the content collection activity and finishes itself when that activity returns. On Android
 * 12 and later it skips its own splash and posts the launch at once. On legacy storage without
 * write permission it first shows a permission dialog. onRequestPermissionsResult dismisses that
 * dialog and then either prepares storage and carries on, or asks again.
 */
package com.ixtezo.dlsiteviewer.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ixtezo.dlsiteviewer.R;

import app.storage2.StorageState;
import viewer.ContentMigrator;
import app.viewer.ContentStorage;

import java.io.File;
import java.io.IOException;

import jp.co.zalsavel.viewer.view.PermissionAlertDialog;
import util.PermissionHelper;
import app.error.ContentException;

public class SplashActivity extends  base.BaseActivity{

	private PermissionAlertDialog permissionDialog;

	/**
	 * LLifecycle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 初回起動時の処理
		new Thread(new Runnable() {
			@Override
			public void run() {
				SplashActivity.this.setupOnFirstLaunch();
			}
		}).start();
		// The thread has already started when skipInitialization is checked, so only the splash is
		// skipped.
		if (skipInitialization){ return;}
		showSplashScreen();
	}
	/**
	 * Migrates only when isFirstLaunch holds and install storage is 1 (external). It runs off the
	 * main thread; a ContentException removes the first-launch marker so migration runs again on
	 * the next launch, and launch continues.
	 */
	private void setupOnFirstLaunch() {
		// インストールストレージ設定が1（外部ストレージ）の場合のみ移行する
		if ((isFirstLaunch()) && (ContentStorage.getStorageType(this) == 1)) {
			ContentMigrator contentMigrator = new ContentMigrator();
			try {
				contentMigrator.migrate(this);
			} catch (ContentException e) {
				new File(getNoBackupFilesDir(), "no_backup_firstLaunched.txt").delete();
			}
		}
	}
	/**
	 * スプラッシュ画面表示
	 */
	private void showSplashScreen() {
		// スプラッシュ画面の表示
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			Handler handler = new Handler();
			handler.post(new MainLauncher());
			return;
		}
		//スプラッシュ画面用のレイアウトを表示
		setContentView(R.layout.splash);
		// 表示する画像のファイルを指定
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
			R.drawable.splash);
		// レイアウトにbmpを適用
		ImageView imgView = (ImageView) findViewById(R.id.splash_imgview);
		imgView.setImageBitmap(bmp);
		if (PermissionHelper.isLegacyStorage(getApplicationContext())) {
			PermissionHelper.getInstance();
			if (!PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRequest();
				return;
			}
		}
		fadeInSplash();
	}
	private void fadeInSplash() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				// The image fades from transparent to opaque over 800 ms. MainLauncher is posted
				// with a 2000 ms delay, so the image stays fully shown for about 1.2 s after the
				// fade ends.
				Animation anim = new AlphaAnimation(0, 1);
				anim.setDuration(800);
				ImageView imgView = (ImageView) findViewById(R.id.splash_imgview);
				imgView.setVisibility(View.VISIBLE);
				imgView.startAnimation(anim);
			}
		});
		handler.postDelayed(new MainLauncher(), 2000L);
	}
	/**
	 * The marker file is created on the first call, so later calls return false. When the file was
	 * absent, the result is true unless StorageState reports an updated install. A failed
	 * createNewFile is ignored, so the next launch counts as a first launch again.
	 */
	private boolean isFirstLaunch() {
		StorageState storageState = StorageState.INSTANCE;
		File infoFile = new File(getNoBackupFilesDir(), "no_backup_firstLaunched.txt");
		if (infoFile.exists()) {
			return false;
		}
		try {
			infoFile.createNewFile();
		} catch (IOException e) {
		}
		return !storageState.isUpdatedInstall(this);
	}

	/**
	 * Storage and content are prepared before the fade begins, so the content screen starts after
	 * both calls return.
	 */
	private void onStorageGranted() {
		prepareStorage();
		prepareContent();
		fadeInSplash();
	}
	private void showPermissionRequest() {
		// The null check keeps a second dialog from opening while one is showing. The permission
		// callback clears the field.
		if (permissionDialog == null) {
			permissionDialog = PermissionAlertDialog.newInstance();
			permissionDialog.showDialog(getFragmentManager());
		}
	}
	class MainLauncher implements Runnable {
		MainLauncher() {
		}

		public void run() {
			Intent intent = new Intent(getApplication(),
				DLSTContentCollectionActivity.class);
			// Request code 1 ties this launch to onActivityResult, which finishes the splash when
			// the collection activity returns with any result.
			SplashActivity.this.startActivityForResult(intent, 1);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
                                    Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		if (requestCode == 1) {
			finish();
		}
	}


@Override
protected void onResume() {
	super.onResume();
}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	//permissions callback
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		permissionDialog.dismiss();
		permissionDialog = null;
		switch (requestCode){
		case 1:
			// Only the first permission and result are checked. A denial falls through and asks
			// again, while other request codes return without asking.
			if ((permissions.length > 0) && (results.length > 0)
					&& (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) && (results[0] == PackageManager.PERMISSION_GRANTED)){
				onStorageGranted();
				return;
				}
				break;
		default:
			return;
			}
			// Reached only after a denial for request code 1. The field was cleared above, so a
			// fresh dialog is shown.
			showPermissionRequest();
			return;
		}
}
