/*
 * Android Application class that wires the viewer's modules at startup. The base class hooks set
 * the startup mode, install the formats and set the item repository. onCreate then registers the
 * license loaders, the document handler factory, storage, thumbnails and the repository factory,
 * and after that it configures and initializes the DRM manager. The native library is loaded last,
 * once the DRM setup has returned.
 */
package com.ixtezo.dlsiteviewer;

import app.viewer.AppBootstrap;
import app.viewer.AppContainer;
import app.viewer.BaseViewerApplication;
import app.viewer.DrmManager;
import app.viewer.ItemRepository;
import app.drm.DrmFile;
import app.document.DocumentLoader;
import app.download.store.RepositoryFactory;
import drm.login.DrmLicenseLoader;
import drm.login.FormatRegistry;
import drm.login.ContentHandlerFactory;
import app.protection.ProtectedDocument;
import app.local.AppStorage;
import app.registry.ServiceRegistry;
import jp.co.zalsavel.viewer.thumbnail.ThumbnailManager;

/**
 * 【Viewer 固有処理】
 * アプリケーションクラス
 *
 */
public class DLSTViewerApplication extends BaseViewerApplication {

	@Override
	protected void initModules() {
		AppBootstrap.getInstance().setStartupMode(AppBootstrap.StartupMode.FIRST_ONLY);
	}
	
	@Override
	protected void configure(AppContainer container) {
		FormatRegistry.install();
		container.setItemRepository(ItemRepository.getInstance());
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		AppContainer container = AppContainer.getInstance();
		// DrmFile and ProtectedDocument each get their own DrmLicenseLoader instance.
		container.register(DrmFile.class, new DrmLicenseLoader());
		container.register(ProtectedDocument.class, new DrmLicenseLoader());
		DocumentLoader.factory = new ContentHandlerFactory();
		AppStorage.init(getApplicationContext());
		container.setThumbnailManager(ThumbnailManager.getInstance());
		ServiceRegistry.getInstance().register(
				RepositoryFactory.TABLE_NAME,
				new RepositoryFactory(getApplicationContext())
			);
		
		// 固有の DRM 初期化処理。
		/////////////////////////////////////////////////////////////
		// ライセンススタートアップ
		String drm = "VwABAS0A7mw8R/rO76f6NFu8ih8p6x3u8LVXfyFTy2KINKv/H0C4wHA89QZX2lA9RgQqmbVPlSXCDkITBmerrB/SLb7U8NUj+wwU9eYybfHfSJkd/Zt1LR1E4ntlQW5p3+cpowaHNe3CSE74408raBLQ0pHaE0Q=";
		// init is given the encoded string and two numbers before getInstance is called; the
		// setters below then configure that instance.
		DrmManager.init( drm, 1444490150, 2131689473 ); 
		DrmManager drmManager = DrmManager.getInstance();
		drmManager.setRequiredVersion( (short)2 );
		drmManager.setRequiredMinorVersion( (short)0 );
		drmManager.setLogEnabled( false );
		// initialize runs only after the required versions and the log setting have been set, so
		// it starts with those values.
		drmManager.initialize( this );
		/////////////////////////////////////////////////////////////
		
		System.loadLibrary("IxteZoViewer");
		

	}
}
