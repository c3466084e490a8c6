/*
 * Fetches service information from the license server, keeps it in one encrypted service file, and
 * reads the service key back from it. setServiceContext stamps the service ID onto the file's
 * current data source. getServiceInfo replaces that source with the server's answer and writes a
 * new file, and openServiceInfo reads a saved one back in.
 */
package jp.co.ralbedor.android.vallerex.license.manager;

import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.authenticate.ServiceContext;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFileType;
import jp.co.ralbedor.android.vallerex.license.model.Service;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseServerCommunication;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ServiceInfoResponse;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;

public class ServiceManager {

	private CypherFile serviceFile = new CypherFile(CypherFileType.SERVICE_FILE);

	private static final int SESSION_KEY_SIZE = 16;

	private ServiceContext serviceContext = null;

	public void setServiceContext(ServiceContext serviceContext) {
		// Casts the file's existing data source to Service and sets its service ID from the
		// context.
		this.serviceContext = serviceContext;
		((Service)this.serviceFile.getDataSource()).setServiceId(this.serviceContext.getServiceId());
	}

	private boolean writeToLicenseFolder() throws LicenseException {
		this.serviceFile.setNewFile();
		return this.serviceFile.saveFile();
	}

	public boolean getServiceInfo() throws LicenseException {
		LicenseServerCommunication licServerComm = LicenseServerCommunication.getInstance();


		CryptoJni crypto = new CryptoJni();
		// A new 16-byte random session key is created for each request and sent with the service
		// ID.
		byte[] sessionKey = crypto.createCRandomByte(SESSION_KEY_SIZE);
		ServiceInfoResponse response = licServerComm.serviceInfo(this.serviceContext.getServiceId(),
																sessionKey);
		// A null response returns false and leaves the stored file untouched.
		if (null == response) {
			return false;
		}

		// The new Service replaces the data source set in setServiceContext, and
		// writeToLicenseFolder then marks the file as new and saves it.
		Service serviceObject = new Service(response.getServiceInfo());
		this.serviceFile.setDataSource(serviceObject);

		return this.writeToLicenseFolder();
	}

	public byte[] getServiceKey() {
		// With no data source there is no key; otherwise the stored key string is converted to
		// bytes.
		if (null == this.serviceFile.getDataSource()) {
			return null;
		}
		byte[] serviceKey = LicenseUtil.convertByteStringToBytes(((Service)this.serviceFile.getDataSource()).getServiceKey());

		return serviceKey;
	}

	public boolean isExistServiceInfo() {
		return this.serviceFile.isExist();
	}

	public boolean openServiceInfo() {
		return this.serviceFile.readFile();
	}
}
