/*
 * Holds, in one process-wide instance, the hardware info and hardware unique key read from license
 * files for one service ID. Each getter returns the cached value when the requested ID matches the
 * loaded one. getMachineKey and getUniqueInfo also return it when the loaded ID is the all-F
 * universal ID. Otherwise the getter reloads from files for the new ID. getMachineKeyIfExist first
 * checks that the hardware-info file exists and ignores the universal flag.
 */
package jp.co.ralbedor.android.vallerex.license.manager;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.HardwareInfo;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.HardwareUniqueKey;
import jp.co.ralbedor.android.vallerex.license.util.PropertiesUtil;

public class MachineKeyManager {
	private HardwareInfo hif = null;
	private HardwareUniqueKey huk = null;
	private String serviceId = null;
	private boolean universal = false;
	private static MachineKeyManager instance = new MachineKeyManager();

	private MachineKeyManager() {
		return;
	}

	public static MachineKeyManager getInstance() {
		return instance;
	}

	/**
	 * Hardware info is read first because the unique key is read with its value. If either read
	 * fails, it returns false and serviceId keeps its old value, but hif and huk have already been
	 * replaced.
	 */
	private boolean loadFile(String sid) {
		this.hif = new HardwareInfo(sid);
		this.huk = new HardwareUniqueKey(sid);

		try {
			this.hif.readFile();
			if (false == this.hif.isReadFile()) {
				return false;
			}

			this.huk.readFile(this.hif.getHardwareInfo());
			if (false == this.huk.isReadFile()) {
				return false;
			}

		} catch (LicenseException e) {
			// A LicenseException passes through unchanged; any other exception is wrapped as
			// LicenseException 1230.
			throw e;

		} catch (Exception e) {
			throw new LicenseException(1230, PropertiesUtil.getString("LI_FILE_LICENSE_FILE_OPERATION_FAILED"), e);

		}
		this.serviceId = sid;
		// Loading the all-F service ID sets the universal flag, and getMachineKey and
		// getUniqueInfo then accept the cached data for any sid.
		this.universal = sid.equals("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");

		return true;
	}

	private boolean loadFileIfExist(String serviceId) {
		HardwareInfo _hif = new HardwareInfo(serviceId);
		if (false == _hif.isExist()) {
			return false;
		}

		return this.loadFile(serviceId);
	}

	@Override
	protected void finalize() throws Throwable
	{
		if (null != this.hif) {
			this.hif.unload();
		}
		if (null != this.huk) {
			this.huk.unload();
		}
		super.finalize();
	}

	public String getMachineKey(String sid) {
		if (null != this.serviceId) {
			if (this.universal || this.serviceId.equals(sid)) {
				return this.hif.getHardwareInfo();
			}
		}

		if (this.loadFile(sid)) {
			return this.hif.getHardwareInfo();
		}

		return null;
	}

	public String getMachineKeyIfExist(String sid) {
		if (null != this.serviceId) {
			if (this.serviceId.equals(sid)) {
				return this.hif.getHardwareInfo();
			}
		}

		if (this.loadFileIfExist(sid)) {
			return this.hif.getHardwareInfo();
		}

		return null;
	}

	public String getUniqueInfo(String sid) {
		if (null != this.serviceId) {
			if (this.universal || this.serviceId.equals(sid)) {
				return this.huk.getHardwareUniqueKey();
			}
		}

		if (this.loadFile(sid)) {
			return this.huk.getHardwareUniqueKey();
		}

		return null;
	}
}
