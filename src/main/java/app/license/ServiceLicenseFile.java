/*
 * Holds one service CypherFile and fills it either by reading the stored file or by requesting
 * service information from the license server and saving the response as a new file.
 * setServiceSource must come before fetchService, which reads the service id from the context.
 * getServiceKey2 then turns the hex service key of the loaded Service into bytes.
 */
package app.license;

import app.drm2.DelegatingResponse;
import app.license2.LicenseServerClient;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.authenticate.ServiceContext;
import vallerex.device.TextUtils2;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.model.Service;
import storage.FileType;

public class ServiceLicenseFile {
	private CypherFile serviceFile = new CypherFile( FileType.SERVICE_FILE );
	private ServiceContext serviceSource;
	
	private boolean saveServiceFile() throws LicenseException {
		serviceFile.setNewFile();
		return serviceFile.saveFile();
	}
	
	public void setServiceSource( ServiceContext serviceSource ) {
		this.serviceSource = serviceSource;
		// Writes the service id into the Service the file currently holds as its data source; the
		// cast requires that data source to be a Service.
		Service dataSource = (Service)serviceFile.getDataSource();
		dataSource.setServiceId( serviceSource.getServiceId() );
	}
	
	/**
	 * 	サービスファイルを取得する。
	 */
	public boolean fetchService() throws LicenseException {
		boolean result;
		DelegatingResponse response;

		LicenseServerClient client = LicenseServerClient.getInstance();

		// 乱数の準備
		byte[] rndCBC = new CryptoJni().createCRandomBytes( 16 );
		
		// サービス情報の要求
		response = client.requestUserInfo( serviceSource.getServiceId(), rndCBC );
		// With no response the stored file is left unchanged and false is returned.
		if ( response == null ) return false;

		// The response header body becomes the new data source, replacing the Service that
		// setServiceSource updated.
		Service service = new Service( response.getHeaderBody() );
		serviceFile.setDataSource( service );
		
		// サービスファイルを保存
		result = saveServiceFile();
		return result;
	}

	public boolean serviceFileExists() {
		return serviceFile.isExist();
	}
	
	public boolean readServiceFile() throws LicenseException {
		return serviceFile.readFile();
	}
	
	/**
	 * サービスキーをバイト列にして返す。
	 * @return バイト列を返す
	 */
	public byte[] getServiceKey2() {
		// Returns null while the file holds no data source.
		if ( serviceFile.getDataSource() == null ) return null;
		return TextUtils2.fromHex( ((Service)serviceFile.getDataSource()).getServiceKey() );
	}
}
