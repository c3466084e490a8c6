/*
 * Manages the "HIF" hardware-info file for one owner id and a native handle to its decoded
 * contents. load creates the file from the device's Android ID when storage lacks it, or reads the
 * stored bytes, then decodes them with readHIFFileJni to obtain the handle. getHardwareInfo works
 * only while the handle is nonzero. unload and finalize both release the handle through unloadJni.
 */
package jp.co.ralbedor.android.vallerex.license.licenseFolder;

import vallerex.device.LicenseIdentifiers;
import vallerex.device.Messages;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;
import jp.co.ralbedor.android.vallerex.monitor.MonitorManager;
import storage.FileType;

/**
 * @brief ハードウェア情報クラス
 */
public class HardwareInfo {
	/**
	 * Initialize
	 */
	private final String fileName = "HIF";
	private final FileType fileType = FileType.HIF_FILE;
	private String ownerId = "";
	/**
	 * Zero means nothing is loaded; only a successful load sets it, and unload resets it.
	 */
	private long nativeHandle = 0;

	/**
	 * C ++ method declaration
	 */
	private native int readHIFFileJni(final byte[] out, long[] nativeHandle, MonitorData monitorData);
	private native int createHIFFileJni(final String ownerId, final String androidId, final byte[][] buffer, MonitorData monitorData);
	private native int getHardwareInfoJni(long nativeHandle, String[] serialNo);
	private native void unloadJni(long nativeHandle);

	/**
	 * constructer
	 */
	public HardwareInfo(String ownerId) {
		this.ownerId = ownerId;
		this.nativeHandle = 0;
	}

	/**
	 * method
	 */
	public String getHardwareInfo() {
		String strHardwareInfo = null;
		// One-element out array that the native call fills with the serial string at index 0.
		String[] serialNo = new String[1];

		if (nativeHandle == 0) {
			return null;
		}

		/* JNI Call */
		int nRet = getHardwareInfoJni(nativeHandle, serialNo);
		if (nRet != 0) {
			return null;
		} else {
			strHardwareInfo = serialNo[0];
		}

		return strHardwareInfo;
	}

	public boolean hasFile() {
		boolean hasFile = false;

		FileManager fm = FileManager.getInstance();
		// The content id is null because this file is keyed only by owner id and type.
		hasFile = fm.hasFile(this.fileName, this.ownerId,null, fileType);

		return hasFile;
	}

	public boolean isLoaded() {
		return this.nativeHandle != 0;
	}

	public void load() throws LicenseException {
		FileManager fm = FileManager.getInstance();
		long[] convertedHandle = new long[1];
		MonitorData monitorData = new MonitorData();
		byte[] buffer = null;
		// Creation path: only an identifier that comes back typed ANDROID_ID is accepted,
		// otherwise load fails with 1232.
		if (!fm.hasFile(this.fileName, this.ownerId,null, fileType)) {
			DeviceId idobj = LicenseIdentifiers.buildLicenseFolder(DeviceId.DeviceIdType.ANDROID_ID);
			if ((idobj == null) || (!idobj.getIdType().equals(DeviceId.DeviceIdType.ANDROID_ID))) {
				throw new LicenseException(
					1232,
					Messages.getMessage("LI_FILE_LICENSE_OPERATION_FAILED"));
			}
			/* JNI Call */

			byte[][] out = new byte[1][];
			int nRet = createHIFFileJni(this.ownerId, idobj.getValue(), out,
					monitorData);				

			// The native call fills monitorData, which is reported before throwing with the same
			// code 1302.
			if (nRet != 0) {
				MonitorManager.report(1302,
						monitorData);
				throw new LicenseException(
						1302,
						Messages.getMessage("LI_DEVICE_INFO_CREATION_FAILED"));
			}
			

			// Keeping the freshly created bytes in buffer skips the storage read below, so a new
			// file is decoded without being read back.
			buffer = out[0];
			fm.writeFile(this.fileName, buffer, this.ownerId,null, fileType,false);
		}

		// Null here means the file already existed, so its stored bytes are fetched; a failed read
		// is reported as 1303 with an internal code.
		if (buffer == null) {
			buffer = fm.readFile(this.fileName, this.ownerId, null,fileType);

			if (buffer == null) {
				monitorData.setErrorInternalCode("JEIHWIRF01");
				MonitorManager.report(1303,
						monitorData);
				throw new LicenseException(
						1303,
						Messages.getMessage("LI_DEVICE_INFO_OPEN_FAILED"));
			}
		}

		/* JNI Call */
		int nRet = readHIFFileJni(buffer, convertedHandle, monitorData);

		if (nRet != 0) {
			MonitorManager.report(1303,
					monitorData);
			throw new LicenseException(
					1303,
					Messages.getMessage("LI_DEVICE_INFO_OPEN_FAILED"));
		}

		// The handle is stored only after decoding succeeds, so a throw anywhere above leaves the
		// field unchanged.
		this.nativeHandle = convertedHandle[0];
	} 

	public void unload() {
		// The native release runs with whatever handle is held, zero included; clearing the field
		// afterwards makes isLoaded false.
		unloadJni(this.nativeHandle);
		this.nativeHandle = 0;
	}

	//
	// ファイナライズメソッド
	//
	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			// Releases the held handle when the object is collected; after unload() this passes
			// zero.
			unloadJni(this.nativeHandle);
		}
	}
}
