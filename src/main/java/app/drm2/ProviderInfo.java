/*
 * A ResponseHeader that also holds a DeviceInfo chosen by a version code.
 */
package app.drm2;

import app.license2.AndroidDeviceInfo;
import app.license2.AppDefinedDeviceInfo;
import app.license2.DeviceInfo;

public class ProviderInfo extends ResponseHeader {
	
    private DeviceInfo provider;
    
    /**
     * Uses an exact match: "AND" gives AndroidDeviceInfo, "APP" gives AppDefinedDeviceInfo, any
     * other text leaves provider null, and a null argument throws.
     */
    public ProviderInfo(String s) {
    	
        if (s.equals("AND")) {
            provider = new AndroidDeviceInfo();
        } else {
            if (s.equals("APP")) {
                provider = new AppDefinedDeviceInfo();
            }
        }
    }
    
    public DeviceInfo getProvider() {
        return this.provider;
    }
}
