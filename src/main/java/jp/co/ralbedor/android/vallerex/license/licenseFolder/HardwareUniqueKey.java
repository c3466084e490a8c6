/*
 * Manages the "HUK" hardware-unique-key file for one owner id and a native handle to its decoded
 * key. load converts the owner id to UTF-8 and passes those bytes, with the caller's device id, to
 * both native calls. If the file is missing, the device id must match one of the device's
 * identifiers, whose type value goes to createHUKFileJni, and the result is stored. Either way
 * readHUKFileJni decodes the bytes into the handle, which unload and finalize release.
 */
package jp.co.ralbedor.android.vallerex.license.licenseFolder;

import java.io.UnsupportedEncodingException;

import vallerex.device.LicenseIdentifiers;
import vallerex.device.Messages;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;
import jp.co.ralbedor.android.vallerex.monitor.MonitorManager;
import storage.FileType;

/**
 * @brief ハードウェア固有鍵クラス
 */
public class HardwareUniqueKey {
	/**
	 * initialize
	 */
	private final String fileName = "HUK";
	private final FileType fileType = FileType.HUK_FILE;
	private String ownerId = "";
	private long nativeHandle = 0;

	/**
	 * C ++ method declaration
	 */
	private native int readHUKFileJni(final byte[] hardware_info,
			final byte[] out, final String hardware_id, long[] nativeHandle,
			MonitorData monitorData);

	private native int createHUKFileJni(final byte[] hardware_info,
			final String hardware_id, final int id_type,
			final byte[][] buffer, MonitorData monitorData);

	private native int getUniqueKeyJni(long nativeHandle, String serialNo);

	private native void unloadJni(long nativeHandle);

	public void unload() {
		unloadJni(nativeHandle);
		nativeHandle = 0;
	}

	/**
	 * constructer
	 */

	public HardwareUniqueKey(String uid) {
		this.ownerId = uid;
		this.nativeHandle = 0;
	}

	public void load(String sDeviceID) throws LicenseException {
		FileManager fm = FileManager.getInstance();

		long[] convertedHandle = new long[1];
		MonitorData monitorData = new MonitorData();

		byte[] hiBuffer = null;

		try {
			// UTF-8 is always supported on the platform, so exception 200 would arise only from an
			// unusual runtime.
			hiBuffer = this.ownerId.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new LicenseException(200, Messages.getMessage("LI_INTERNAL_ERROR"));
		}
		byte[] outBuffer = null;

		if (!fm.hasFile(fileName,ownerId,null, fileType)) {
			// The id must equal an identifier the device actually reports; otherwise creation
			// stops with 1231.
			DeviceId idobj = this.findIdentifier(sDeviceID);

			if ((idobj == null) || (idobj.getValue() == null)) {
				MonitorManager.report(1231, monitorData);
				throw new LicenseException(
						1231,
						Messages.getMessage("LI_FILE_LICENSE_BROKEN"));
			}

			/* JNI Call */
			byte[][] out = new byte[1][];
			// The matched identifier's type value is passed: a serial-number match sends 4, an
			// Android ID match 8.
			int nRet = createHUKFileJni(hiBuffer, sDeviceID, idobj
					.getIdType().getValue(), out, monitorData);

			if (nRet != 0) {
				MonitorManager.report(1300,
						monitorData);
				throw new LicenseException(
						1300,
						Messages.getMessage("LI_DEVICE_INFO_CREATION_FAILED"));
			}
			
			

			// Fresh bytes are kept so the storage read below is skipped for a newly created file.
			outBuffer = out[0];
			fm.writeFile(this.fileName, outBuffer, this.ownerId,null, fileType, false);
		}

		// A stored file is read here; a null read is reported as 1301 with an internal code.
		if (outBuffer == null) {
			outBuffer = fm.readFile(fileName, ownerId,null, fileType);

			if (outBuffer == null) {
				monitorData.setErrorInternalCode("JEIHUKRF01");
				MonitorManager.report(1301,
						monitorData);
				throw new LicenseException(
						1301,
						Messages.getMessage("LI_DEVICE_INFO_OPEN_FAILED"));
			}
		}

		/* JNI Call */
		int nRet = readHUKFileJni(hiBuffer, outBuffer, sDeviceID,
				convertedHandle, monitorData);

		// Decoding failure also uses 1301 and reports the monitorData the native call filled.
		if (nRet != 0) {
			MonitorManager.report(1301, monitorData);
			throw new LicenseException(
					1301,
					Messages.getMessage("LI_DEVICE_INFO_OPEN_FAILED"));
		}

		// The handle is set only after every step above has succeeded.
		this.nativeHandle = convertedHandle[0];
		
	}

	public boolean isLoaded() {
		return this.nativeHandle != 0;
	}

	/**
	 * property
	 */
	private DeviceId findIdentifier(String sID) {
		// Checks Android ID, then serial number, then MAC address, returning the first whose value
		// exactly equals sID. For example, if sID matches only the serial number, the Android ID
		// check fails and the serial object, type value 4, is returned. A null sID never matches,
		// so the result is null.
		DeviceId idobj;

		// Try Android ID
		idobj = LicenseIdentifiers
				.buildLicenseFolder(DeviceId.DeviceIdType.ANDROID_ID);

		if ((idobj != null) && (idobj.getValue() != null)) {
			if (idobj.getValue().equals(sID)) {
				return idobj;
			}
		}

		// Try Serial No
		idobj = LicenseIdentifiers
				.buildLicenseFolder(DeviceId.DeviceIdType.SERIAL_NUMBER);
		if ((idobj != null) && (idobj.getValue() != null)) {
			if (idobj.getValue().equals(sID)) {
				return idobj;
			}
		}

		// Try MAC adress
		idobj = LicenseIdentifiers
				.buildLicenseFolder(DeviceId.DeviceIdType.MAC_ADRESS);
		if ((idobj != null) && (idobj.getValue() != null)) {
			if (idobj.getValue().equals(sID)) {
				return idobj;
			}
		}

		return null;
	}

	//
	// ファイナライズメソッド
	//
	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			// Releases the held handle on collection; after unload() this passes zero.
			unloadJni(this.nativeHandle);
		}
	}

}
