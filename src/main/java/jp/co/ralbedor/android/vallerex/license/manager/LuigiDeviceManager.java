/*
 * Extends the base device manager so that each device-ID fetch or registration is followed by two
 * extra server inquiries that attach IDs to the saved latest-device records. The constructor sets
 * the service ID and loads latest devices with a default attribute helper. getDeviceId and
 * registerDeviceId then run the alias inquiry first and the mutual-link inquiry second. Both
 * inquiries pair each stored device with the latest device that has the same main ID, and they act
 * on the first match only. getAddedDeviceId reads back the added IDs that the link inquiry saved.
 */
package jp.co.ralbedor.android.vallerex.license.manager;

import java.util.Iterator;
import java.util.List;

import log.Logger2;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.DeviceIdRequestBody;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.DeviceIdResponse;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;
import jp.co.ralbedor.android.vallerex.license.util.LuigiDeviceAttributeUtil;

public class LuigiDeviceManager extends DeviceManager {

	private static final String TAG = "LuigiDeviceManager";
	private static final boolean DEBUG = false;

	public static final String COM_DMM_APP_DMMBOOKS = "com.dmm.app.dmmbooks";
	public static final String COM_DMM_APP_DMMBOOKS_GOOGLE_PLAY = "com.dmm.app.dmmbooks_google_play";
	public static final String LUIGI_DEVICE_ID = "0ECDA50F-D9DE-47BE-A739-0D75215D22C6";

	public LuigiDeviceManager(String serviceId)
	{
		setServiceId(serviceId);

		loadLatestDevices(new LuigiDeviceAttributeUtil());

		return;
	}

	/**
	 * Sends an inquiry-type request for the device tag built from newDevice and records the result
	 * on latestDevice, saving its file; a null response is logged and nothing is stored.
	 */
	private void inquireAddedDeviceId(LicenseeDevice newDevice, LicenseeDevice latestDevice)
	{
		DeviceFactory deviceFactory = new DeviceFactory();
		DeviceIdResponse response = inquireOrValidateDeviceId(deviceFactory.createDeviceTag(newDevice), DeviceIdRequestBody.DEVICEID_REQTYPE.inquiry);
		if (null == response) {

			Logger2.log(TAG, "Invalid response in inquiring an added deviceId");
			return;
		}

		String addedDeviceId = null;
		// Only the low 16 bits of the description are compared: 0 stores the returned ID, 334
		// stores a fixed placeholder that getAddedDeviceId skips, and any other value returns
		// without saving; for example 0x10000 masks to 0 and counts as the first case.
		if ((0 == (response.getDescription() & 0xFFFF))) {
			addedDeviceId = response.getDeviceId();
		} else if (334 == (response.getDescription() & 0xFFFF)) {
			addedDeviceId = "XXX0000000000000000000000000000000000000000000000000000000000000";
		} else {
			return;
		}

		latestDevice.setAddedDeviceId(addedDeviceId);
		latestDevice.saveFile();			
	}

	/**
	 * For each stored device that has no added ID yet, builds a second device described with the
	 * _GOOGLE_PLAY app name, sets its alias to the stored device ID, and inquires its added ID.
	 */
	private void inquireForLinkMutualDeviceId()
	{
		List<LicenseeDevice> devicesList = loadDeviceId();
		// Entries with the _GOOGLE_PLAY app name are deleted, files included, before the emptiness
		// check. A list holding only such entries therefore triggers a fresh base getDeviceId and
		// a reload, and a LicenseException there ends the whole inquiry silently.
		deleteGooglePlayDevice(devicesList);
		if (LicenseUtil.isListNullOrEmpty(devicesList)) {
			try {
				super.getDeviceId();
			} catch (LicenseException e) {
				return;
			}
			devicesList = loadDeviceId();
		}

		List<LicenseeDevice> latestDevicesList = getLatestDevices();
		if (LicenseUtil.isListNullOrEmpty(latestDevicesList)) {
			return;
		}

		LuigiDeviceAttributeUtil attributeUtil;
		LicenseeDevice latestLuigiDevice;
		LicenseeDevice newDevice;

		for (LicenseeDevice device : devicesList) {

			if (null == device) continue;
			// Devices that already hold an added ID are skipped, so repeated calls do not inquire
			// them again.
			if (!LicenseUtil.isStringNullOrEmpty(device.getAddedDeviceId())) continue;

			for (LicenseeDevice latestDevice : latestDevicesList) {

				if (null == latestDevice) continue;

				if ( !latestDevice.getMainId().equals(device.getMainId())) continue;

				attributeUtil = new LuigiDeviceAttributeUtil(COM_DMM_APP_DMMBOOKS_GOOGLE_PLAY);
				// The scheme of the matching latest device picks the factory method: "AND" gives
				// an Android device, and any other value gives an app-defined one.
				if ("AND".equals(latestDevice.getScheme())) {
					newDevice = this.createAndroidDevice(attributeUtil);
				} else {
					newDevice = this.createAppDefinedDevice(attributeUtil);
				}
				newDevice.setAlias(device.getDeviceId());

				this.inquireAddedDeviceId(newDevice, latestDevice);
				break;
			}
		}
	}

	/**
	 * Copies the current service alias onto the latest device matching a stored device, then
	 * inquires its device ID again. This happens only for stored devices whose lib version is
	 * "1.7.2" and whose app name is the plain books constant, and only when the alias is
	 * non-empty.
	 */
	private void inquireForSucceedToAlias()
	{
		List<LicenseeDevice> devicesList = loadDeviceId();
		if (LicenseUtil.isListNullOrEmpty(devicesList)) {
			return;
		}

		List<LicenseeDevice> latestDevicesList = getLatestDevices();
		if (LicenseUtil.isListNullOrEmpty(latestDevicesList)) {
			return;
		}

		LuigiDeviceAttributeUtil attributesUtil;
		String alias;

		for (LicenseeDevice device : devicesList) {

			attributesUtil = new LuigiDeviceAttributeUtil();
			alias = attributesUtil.getAlias(getServiceId());

			if ( (null == device) ||
					false == "1.7.2".equals(device.getLibVersion()) ||
					LicenseUtil.isStringNullOrEmpty(alias) ||
					false == COM_DMM_APP_DMMBOOKS.equals(device.getAppName()) ) {
				continue;
			}


			for (LicenseeDevice latestDevice : latestDevicesList) {

				if (null == latestDevice) continue;

				if ( !latestDevice.getMainId().equals(device.getMainId()) ) continue;

				latestDevice.setAlias(alias);

				// The break stops at the first latest device with the same main ID.
				this.inquireDeviceId(latestDevice, null);
				break;
			}
		}

	}

	@Override
	public synchronized String getDeviceId() throws LicenseException {

		String deviceId = null;

		// A null ID from the base class is returned at once, and neither inquiry runs.
		deviceId = super.getDeviceId();
		if (null == deviceId) {
			return null;
		}

		this.inquireForSucceedToAlias();
		this.inquireForLinkMutualDeviceId();

		return deviceId;
	}
	
	@Override
	public synchronized void registerDeviceId() {
		super.registerDeviceId();
		this.inquireForSucceedToAlias();
		this.inquireForLinkMutualDeviceId();

		return;
	}

	@Override
	public synchronized String getAlias(String serviceId)
	{
		// Always returns null and does not consult the base lookup.
		return null;
	}

	/**
	 * Returns the added ID of the first latest device whose device ID equals the argument,
	 * skipping any device holding the 334 placeholder; null when nothing matches.
	 */
	@Override
	public synchronized String getAddedDeviceId(String deviceId) {
		String ret = null;

		List<LicenseeDevice> latestDevicesList = getLatestDevices();

		for (LicenseeDevice device : latestDevicesList) {
			if (device.getDeviceId().equals(deviceId) &&
					!device.getAddedDeviceId().equals("XXX0000000000000000000000000000000000000000000000000000000000000")) {
				ret = device.getAddedDeviceId();
				break;
			}
		}

		return ret;
	}

	/**
	 * Removes through the iterator, so the caller's list is changed in place without a
	 * ConcurrentModificationException.
	 */
	private static void deleteGooglePlayDevice(List<LicenseeDevice> deviceInfoList) {
		if(LicenseUtil.isListNullOrEmpty(deviceInfoList)) {
			return;
		}
		Iterator<LicenseeDevice> i = deviceInfoList.iterator();
		while (i.hasNext()) {
			LicenseeDevice o = i.next();
			if(o.getAppName().equals(LuigiDeviceManager.COM_DMM_APP_DMMBOOKS_GOOGLE_PLAY)) {
				o.deleteFile();
				i.remove();
			}
		}
	}
}
