/*
 * Response body that adds one device tag. The tag's concrete class is chosen from a type code when
 * the body is built.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.response;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.AndroidDeviceTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.AppDefinedDeviceTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseeDeviceTag;

public class DeviceIdResponseBody extends CypherResponseBody {
	private LicenseeDeviceTag deviceTag;

	public DeviceIdResponseBody(String type) {
		super();
		// Comparison is exact and case-sensitive. A null type throws NullPointerException, and an
		// unknown one leaves deviceTag null until setDeviceTag is called.
		if (type.equals("AND")) {
			deviceTag = new AndroidDeviceTag();
		}
		else if (type.equals("APP")) {
			deviceTag = new AppDefinedDeviceTag();
		}
	}

	public LicenseeDeviceTag getDeviceTag() {
		return deviceTag;
	}

	public void setDeviceTag(LicenseeDeviceTag deviceTag) {
		this.deviceTag = deviceTag;
	}
}
