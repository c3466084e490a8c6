/*
 * Ties one stored license-related file of a given FileType to a data model, with encryption and
 * decoding done by native code. FileManager stores the bytes under the model's file name, service
 * id and content id plus the type. A hardware id from HardwareLicenseManager for the model's
 * service is the key passed to every native call. readFile loads stored bytes and hands them to
 * readFileJni; saveFile gets encoded bytes from createSaveFileJni and writes them. The data source
 * must be set, directly or through getDataSource, before any call that reads its names or ids.
 */
package jp.co.ralbedor.android.vallerex.license.licenseFolder;

import app.license.HardwareLicenseManager;

import vallerex.device.Messages;

import jp.co.ralbedor.android.vallerex.license.LicenseException;

import jp.co.ralbedor.android.vallerex.license.model.Content;
import jp.co.ralbedor.android.vallerex.license.model.CypherCore;
import jp.co.ralbedor.android.vallerex.license.model.CypherDataModel;
import jp.co.ralbedor.android.vallerex.license.model.CypherHeader;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.license.model.Policy;
import jp.co.ralbedor.android.vallerex.license.model.Service;
import jp.co.ralbedor.android.vallerex.license.model.device.AndroidDevice;
import jp.co.ralbedor.android.vallerex.license.model.device.AppDefinedDevice;
import log.Logger2;
import lombok.SneakyThrows;
import storage.FileType;

public class CypherFile {
	/**
	 * initialize
	 */
	private final int DEFAULT_FORMAT_VERSION = 0x0100;

	// native error code reported as LI_INTERNAL_CRYPTO_FAILED
	private final int AR_UNRECOVERABLE_KEY = 20100;

	/**
	 * variable
	 */
	private FileType type;
	/**
	 * Model that locates the file; stays null until a setter runs or getDataSource builds one for
	 * the type.
	 */
	private CypherDataModel dataSource;
	private CypherCore core;
	private CypherHeader header;

	/**
	 * setter
	 */
	public void setDataSource(CypherDataModel dataSource) {
		this.dataSource = dataSource;
	}

	
	/**
	 * Decodes a caller-supplied buffer instead of reading storage, but still needs dataSource set
	 * because the key comes from its service id. Only the unrecoverable-key code throws; any other
	 * nonzero result returns normally.
	 */
	public void setDataSource(byte[] srcBuffer) throws LicenseException {
		
		String key = HardwareLicenseManager.getInstance().getHardwareId(dataSource.getServiceId());
		/* JNI Call */
		int ret = readFileJni(type.ordinal(), srcBuffer, key);

		// 例外処理

		if (ret != 0) {
			if (ret == AR_UNRECOVERABLE_KEY) {
				throw new LicenseException(1500, Messages.getMessage("LI_INTERNAL_CRYPTO_FAILED"));
			}
		}
	}
	
	/**
	 * constructor
	 */
	public CypherFile(FileType type) {
		this.type = type;
		this.dataSource = null;
		this.core = new CypherCore();
		this.header = new CypherHeader();
	}

	/**
	 * C ++ method declaration
	 */
	private native int readFileJni(int nType, final byte[] srcBuf, final String key);
	/**
	 * Returns its status and puts the output bytes in buffer[0], which is why callers pass a
	 * one-element array.
	 */
	private native int createSaveFileJni(int nType, final String key, final byte[][] buffer);
	
	/**
	 * method
	 */
	private CypherCore getCore() {
		return this.core;
	}

	private CypherHeader getHeader() {
		return this.header;
	}

	public void copyFile(final String sDstFileName) throws LicenseException {
		FileManager fm = FileManager.getInstance();
		// Copies the stored file to a new name under the same service id, content id and type.
		fm.saveFile(dataSource.getFileName(), sDstFileName,dataSource.getServiceId(),dataSource.getContentId(), type);
		
		
	}

	public boolean deleteFile() {
		FileManager fm = FileManager.getInstance();
		return fm.deleteFile(this.dataSource.getFileName(),this.dataSource.getServiceId(),
				this.dataSource.getContentId(), type);
	}

	/**
	 * getter
	 */
	public CypherDataModel getDataSource() {
		// Builds an empty model matching the file type only on first access; types without a case,
		// such as the HIF and HUK types, fall to default and still return null.
		if (this.dataSource == null) {
			switch (type) {
				case CONTENT_FILE:
					this.dataSource = new Content();
					break;
				case LICENSE_FILE:
					this.dataSource = new License();
					break;
				case SERVICE_FILE:
					this.dataSource = new Service();
					break;
				case POLICY_FILE:
					this.dataSource = new Policy();
					break;
				case ANDROID_DEVICE_FILE:
					this.dataSource = new AndroidDevice();
					break;
				case APPDEFINED_DEVICE_FILE:
					this.dataSource = new AppDefinedDevice();
					break;
				default:
					break;
			}
		}

		return this.dataSource;
	}

	public FileType getType() {
		return this.type;
	}

	public boolean isExist() {
		FileManager fm = FileManager.getInstance();
		return fm.hasFile(this.dataSource.getFileName(),
				this.dataSource.getServiceId(),
				this.dataSource.getContentId(), type);
	}

	/**
	 * file open
	 */
	@SneakyThrows
	public boolean readFile() throws LicenseException {
		boolean bSuccess = false;

		// With no model there is nothing to locate, so the method reports failure without touching
		// storage.
		if (this.dataSource == null) {
			return false;
		}

		int ret = -1;

		FileManager fm = FileManager.getInstance();

		byte[] out = fm.readFile(this.dataSource.getFileName(), 
				this.dataSource.getServiceId(),
				this.dataSource.getContentId(),type);

		
		// A null result from FileManager means the file is absent; this is logged and returns
		// false rather than throwing.
		if (out == null) {
			// File blank !!
			Logger2.log("File Not Found", String.format(
					"FileName : %s",
					this.dataSource.getFileName()));
			return false;
		}
		String key = HardwareLicenseManager.getInstance().getHardwareId(dataSource.getServiceId());
		/* JNI Call */
		ret = readFileJni(type.ordinal(), out, key);

		// 例外処理

		if (ret != 0) {
			Logger2.log("File Open Error", String.format("FileName : %s",
					this.dataSource.getFileName()));
			// Only the unrecoverable-key code becomes exception 1500; any other native error is
			// logged and the method returns false.
			if (ret == AR_UNRECOVERABLE_KEY) {
				throw new LicenseException(1500,Messages.getMessage("LI_INTERNAL_CRYPTO_FAILED"));
			}
		} else {
			bSuccess = true;
		}

		return bSuccess;
	}

	public boolean saveFile() throws LicenseException {
		boolean bSuccess = false;

		if (this.dataSource == null) {
			return false;
		}

		byte[][] out = new byte[1][];
		int ret = -1;

		String key = HardwareLicenseManager.getInstance().getHardwareId(dataSource.getServiceId());
		/* JNI Call */
		ret = createSaveFileJni(type.ordinal(), key, out);

		// Unlike readFile, every nonzero result throws here: the unrecoverable key maps to 1500,
		// and any other code is passed on as the exception code itself.
		if (ret != 0) {
			
			if (ret == AR_UNRECOVERABLE_KEY) {
				throw new LicenseException(1500,Messages.getMessage("LI_INTERNAL_CRYPTO_FAILED"));
			} else {
				throw new LicenseException(ret,Messages.getMessage("LI_INTERNAL_CRYPTO_FAILED"));
			}
		}

		FileManager fm = FileManager.getInstance();
		
		boolean abon;
		
		// Only license files compute the final writeFile flag, from the policy's access-limit
		// check; every other type writes with false.
		if (type.equals(FileType.LICENSE_FILE)) {
			abon = ((License)this.dataSource).getPolicy().getPolicyFlag().checkAccessLimit();
		} else {
			abon = false;
		}
		
		bSuccess = fm.writeFile(this.dataSource.getFileName(), out[0],dataSource.getServiceId(), dataSource.getContentId(),  type,abon);

		return bSuccess;
	}

	/**
	 * SetNewFile
	 */
	public void setNewFile() {
		
		// Marks the core as a new file: format version 0x0100 and reservation 0.
		getCore().setFormatVersion(DEFAULT_FORMAT_VERSION);
		
		getCore().setReservation(0);
	}

}
