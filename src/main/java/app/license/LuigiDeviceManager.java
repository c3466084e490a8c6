/*
 * Device manager for one content id that adds extra steps after base activation. activateDevice
 * first runs the base activation, then updateAliases, then syncDevices, then records the id for
 * monitoring. updateAliases copies an alias onto current devices that match stored devices from
 * one fixed app name and library version. syncDevices asks the server for an added device id for
 * each stored device that lacks one. resolveDeviceId returns that added id, except for the fixed
 * marker, and getAliasByDeviceId always returns null.
 */
package app.license;

import java.util.Iterator;
import java.util.List;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import app.drm2.AppResponse;
import vallerex.device.AliasDeviceInfo;
import vallerex.device.TextUtils2;
import log.Logger2;
import jp.co.ralbedor.android.vallerex.license.model.device.LicenseeDevice;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.request.LicenseRequest;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;

public class LuigiDeviceManager extends DeviceManager
{
  /**
   * Binds the content id and registers an AliasDeviceInfo source before any device work.
   */
  public LuigiDeviceManager(String contentId) {
    setContentId(contentId);
    addDevices(new AliasDeviceInfo()); 
  }

  /**
   * A null or empty list is left as is. Removal goes through the iterator so the list can be
   * changed while it is walked, and each removed device also has its file deleted.
   */
  private static void removeOwnDevices(List list) {
    if (TextUtils2.isEmptyList(list)) {
      return ;
    }
    for (Iterator iter = list.iterator(); iter.hasNext(); ) {
      LicenseeDevice device = (LicenseeDevice) iter.next();
      if (device.getAppName().equals("com.dmm.app.dmmbooks_google_play")) {
        device.deleteFile();
        iter.remove();
      }
    }
  }

  /**
   * Only the low 16 bits of the status are tested, so 0x10000 counts as success. Status 0 stores
   * the provider id on the original device, and 334 stores a fixed marker id that resolveDeviceId
   * will not return. A null response or any other status returns without saving.
   */
  private void inquireAddedDevice(LicenseeDevice outbound, LicenseeDevice original)
    throws LicenseException {
    DeviceFactory factory = new DeviceFactory();
    app.license2.DeviceInfo request = factory.toRequest(outbound);
    AppResponse response = sendRequest(request, LicenseRequest.RequestType.inquiry);

    if (response == null) {
      Logger2.log("LuigiDeviceManager", "Invalid response in inquiring an added deviceId");
      return ;
    }

    if ((response.getStatus() & 0xFFFF) == 0) {
      original.setAddedDeviceId(response.getProviderId());
    } else if (334 == (response.getStatus() & 0xFFFF)) {
      original.setAddedDeviceId("XXX0000000000000000000000000000000000000000000000000000000000000");
    } else {
      return ;
    }

    original.saveFile();
  }
  
  /**
   * Stored devices with the fixed app name are dropped first. If none remain, the base activation
   * runs and the list is reloaded; a failure there ends the sync quietly. Each stored device
   * without an added id is paired with the current device that has the same main id. The outbound
   * device built for it carries the stored device id as its alias, and the server's answer is
   * saved on the current device.
   */
  private void syncDevices()
    throws LicenseException 
  {    
    List saved = loadDevices();
    removeOwnDevices(saved);
    if (TextUtils2.isEmptyList(saved)) {      
      try {
        super.activateDevice();
        saved = loadDevices();
      } catch (LicenseException e) {
        return ;
      }
    }
    List current = getDevices();
    if (TextUtils2.isEmptyList(current)) {
      return ;
    }
    for (Iterator iterator = saved.iterator(); iterator.hasNext(); ) {
      LicenseeDevice luigiDevice;
      LicenseeDevice outboundDevice;

      luigiDevice = (LicenseeDevice) iterator.next();
      if (luigiDevice == null ||
          !TextUtils2.isEmptyOrZero(luigiDevice.getAddedDeviceId())) {
        continue;
      }
      for (Iterator iter = current.iterator(); iter.hasNext(); ) {
        LicenseeDevice device = (LicenseeDevice) iter.next();
        if (device == null ||
            !device.getMainId().equals(luigiDevice.getMainId())) {
          continue;
        }

        AliasDeviceInfo luigiDeviceInfo = new AliasDeviceInfo("com.dmm.app.dmmbooks_google_play");
        // Devices with scheme "AND" are built through buildDevice; all others go through
        // createAppDevice.
        if ("AND".equals(device.getScheme())) {
          outboundDevice = buildDevice(luigiDeviceInfo);
        } else {
          outboundDevice = createAppDevice(luigiDeviceInfo);
        }
        outboundDevice.setAlias(luigiDevice.getDeviceId());

        inquireAddedDevice(outboundDevice, device);
        break;
      }
    }
  }
  
  /**
   * Acts only on stored devices whose library version is "1.7.2" and whose app name matches the
   * fixed name, and only when the content's alias is non-empty. That alias is copied onto the
   * current device with the same main id, and the device is refreshed.
   */
  private void updateAliases()
    throws LicenseException 
  {  
    List saved = loadDevices();
    if (TextUtils2.isEmptyList(saved)) {
      return ;
    }
    List current = getDevices();
    if (TextUtils2.isEmptyList(current)) {    
      return ;
    }
    for (Iterator iterator = saved.iterator(); iterator.hasNext(); ) {
      LicenseeDevice device = (LicenseeDevice) iterator.next();
      String alias = new AliasDeviceInfo().getAlias(getContentId());

      if (device != null && "1.7.2".equals(device.getLibVersion()) && !TextUtils2.isEmptyOrZero(alias)
          && "com.dmm.app.dmmbooks".equals(device.getAppName())) {
        for (Iterator iter = current.iterator(); iter.hasNext(); ) {
          LicenseeDevice currentDevice = (LicenseeDevice) iter.next();

          if (currentDevice != null && currentDevice.getMainId().equals(device.getMainId())) {
            currentDevice.setAlias(alias);
            refreshDevice(currentDevice, null);

            break ;
          }
        }
      }
    }
  }
  
  /**
   * A null id from the base activation is returned without the follow-up steps. Aliases are
   * updated before the sync, and the id is recorded for monitoring only after both steps succeed.
   */
  @Override
  public synchronized String activateDevice()
    throws LicenseException
  {    
    String id;
    
    if ((id = super.activateDevice()) == null) {
      return (null);
    }
    
    updateAliases();
    syncDevices();
    updateMonitorDeviceId(id);
    
    return (id);
  }

  /**
   * Returns the added id of the first device whose id matches and whose added id is not the
   * marker; otherwise returns null.
   */
  @Override
  public synchronized String resolveDeviceId(String id) {
    List devices = getDevices();
    
    for (Iterator iter = devices.iterator(); iter.hasNext();) {
      LicenseeDevice device = (LicenseeDevice) iter.next();
      
      if (device.getDeviceId().equals(id) &&
    	  !device.getAddedDeviceId().equals("XXX0000000000000000000000000000000000000000000000000000000000000")) {
        return (device.getAddedDeviceId());
      }
    }
    return (null);
  }
  
  @Override
  public synchronized String getAliasByDeviceId(String id) {     
      
	  return null;
  }
  
  /**
   * Monitor failures are swallowed so they cannot fail device activation.
   */
  @Override
  void updateMonitorDeviceId(String id) {
    try {
      MonitorData.setDeviceId(id);
    } catch (Exception e) {

    }
  }
}
