/*
 * Manages content licenses for one service: it asks the license server for purchase entries,
 * matches them against encrypted license files on the device, and tracks which licenses are in
 * use. requestLicenses passes the server entries through checkDevices and registerDevice. That
 * fills issuedLicenses with reissued copies of stored licenses and unregisteredDevices with
 * entries that have no readable file. restoreLicense then saves the first candidate that can be
 * written. useLicense checks a cached license, then either shows a usage alert or calls onAccept,
 * which backs up, uses and saves it; endLicense reverses this. setContext must run before any
 * method that reads licenseContext.
 */
package app.license;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.authenticate.ServiceContext;
import app.drm2.FeedResponse;
import app.drm2.StatusResponse;
import app.drm2.Result;
import app.license.alert.AlertCallback;
import app.license.alert.AuthCallback;
import app.license.alert.AuthConfirmDialog;
import app.license.alert.LicenseCallback;
import app.license.alert.LicenseUsageAlert;
import app.license2.AuthServerClient;
import app.license2.AuthServerException;
import app.license2.LicenseRequestParams;
import app.license2.LicenseServerClient;
import android.app.Activity;
import vallerex.device.DateFormats;
import vallerex.device.ErrorHandler;
import vallerex.device.Messages;
import vallerex.device.TextUtils2;
import log.Logger2;
import flags.AuthSettings;
import storage.FileType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralbedor.android.vallerex.UserInfoManager;
import jp.co.ralbedor.android.vallerex.crypto.CryptoJni;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.model.CypherDataModel;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.license.model.Licensibility.CheckResult;
import jp.co.ralbedor.android.vallerex.license.model.Policy;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;
import jp.co.ralbedor.android.vallerex.monitor.MonitorManager;

import lombok.SneakyThrows;

public class LicenseManager implements AlertCallback
{
  /**
   * Cached licenses keyed by content id, read by useLicense, confirmLicense and deleteLicense, and
   * filled by putLicense, endLicense and restoreLicense.
   */
  private Map licensesById; // String -> License
  /**
   * Server entries whose license file could not be read; restoreLicense builds fresh licenses from
   * these only when no reissued license could be saved.
   */
  private List unregisteredDevices; // LicenseRequestParams
  /**
   * Reissued licenses built by registerDevice; both candidate lists are cleared at the start of
   * each requestLicenses call.
   */
  private List issuedLicenses; // License
  /**
   * Snapshots taken in onAccept before a license is marked used; endLicense removes them once the
   * ended license is saved.
   */
  private Map licenseBackups; // String -> License
  /**
   * Licenses currently in use; an entry here makes useLicense and onAccept return without doing
   * anything.
   */
  private Map activeLicenses; // String -> License
  private ServiceContext licenseContext;
  /**
   * Local time of the last requestLicenses call; it is compared with the server timestamp and
   * reused as the issuance time by confirmLicense.
   */
  private Date requestTime;
  private LicenseUsageAlert licenseDialogTask;
  /**
   * Built by confirmLicense; while it is null, showDialog calls the listener's onSuccess directly.
   */
  private AuthConfirmDialog licenseDialog;
  private final int blockSize;
  private final int offset;
  
  /**
   * Records a detail code and the license on data, then returns the matching exception. The three
   * clock-ordering failures share code 1243 and one message and differ only in detail code. Any
   * result without a case, including AVAILABLE, ends in the internal error with code 200.
   */
  private static LicenseException errorFor(CheckResult result, License license, MonitorData data)
  {
    switch (result) {
    case INVALID_STATUS:
      data.setErrorDetailInfo("JEDLMCEA01");
      data.setContentInfo(license);
      return (new LicenseException(1242, 
                                   Messages.getMessage("LI_FILE_LICENSE_NOT_ACTIVE")));
    case L_PASSED_END_CONTRACT_DATE:
      data.setErrorDetailInfo("JEDLMCEA07");
      data.setContentInfo(license);
      return (new LicenseException(1241,
                                   Messages.getMessage("LI_FILE_LICENSE_EXPIRED")));
    case L_BEFORE_START_DATE:
      data.setErrorDetailInfo("JEDLMCEA06");
      data.setContentInfo(license);
      return (new LicenseException(1240,
                                   Messages.getMessage("LI_FILE_LICENSE_NOT_EFFECTIVE",
                                                       DateFormats.formatLocalized(new Date(license.getStartDate())))));
    case L_OVER_ACCES_LIMIT:
      data.setErrorDetailInfo("JEDLMCEA09");
      data.setContentInfo(license);
      return (new LicenseException(1239,
                                   Messages.getMessage("LI_FILE_LICENSE_NO_CREDITS")));
    case P_BEFORE_ISSUE_DATE:
      data.setErrorDetailInfo("JEDLMCEA03");
      data.setContentInfo(license);
      return (new LicenseException(1243,
                                   Messages.getMessage("LI_FILE_LICENSE_BAD_CURRENT_TIME")));
    case P_BEFORE_LAST_END_DATE:
      data.setErrorDetailInfo("JEDLMCEA05");
      data.setContentInfo(license);
      return (new LicenseException(1243,
                                   Messages.getMessage("LI_FILE_LICENSE_BAD_CURRENT_TIME")));
    case P_BEFORE_LAST_START_DATE:
      data.setErrorDetailInfo("JEDLMCEA04");
      data.setContentInfo(license);
      return (new LicenseException(1243,
                                   Messages.getMessage("LI_FILE_LICENSE_BAD_CURRENT_TIME")));
    case UNMUCH_LOGON_USER:
      data.setErrorDetailInfo("JEDLMCEA02");
      data.setContentInfo(license);
      return (new LicenseException(1244,
                                   Messages.getMessage("LI_FILE_LICENSE_NOT_LICENSED_USER")));
    case L_OVER_USER_LIMIT:
      data.setErrorDetailInfo("JEDLMCEA08");
      data.setContentInfo(license);
      return (new LicenseException(614, 
                                   Messages.getMessage("LI_LICSVR_MAX_PC")));
    case CORRUPTED_FILE:
      data.setErrorDetailInfo("JEDLMCEA10");
      data.setContentInfo(license);
      return (new LicenseException(1231, 
                                   Messages.getMessage("LI_FILE_LICENSE_BROKEN")));
    default:
      break ;
    } 
    data.setErrorDetailInfo("JEDLMCEA11");
    data.setContentInfo(license);
    return (new LicenseException(200,
                                 Messages.getMessage("LI_INTERNAL_ERROR")));    
  }
  
  /**
   * All collections start empty and both dialogs start null; licenseContext stays null until
   * setContext is called.
   */
  public LicenseManager()
  {
    this.licensesById          = new HashMap();
    this.unregisteredDevices   = new ArrayList();
    this.issuedLicenses        = new ArrayList();
    this.licenseBackups        = new HashMap();
    this.activeLicenses        = new HashMap();
    this.licenseDialogTask     = null;
    this. licenseDialog        = null;
    this.blockSize             = 16;
    this.offset                = 0;
  }
  
  /**
   * A new auth client is built from the server packet for each call; an AuthServerException from
   * authenticate propagates to findLicense.
   */
  private Result decryptLicense(String packet, LicenseRequestParams params) 
    throws AuthServerException
  {    
    AuthServerClient client = new AuthServerClient(packet);
    
    return (client.authenticate(params));
  }
    
  /**
   * The new license keeps counters, first-use dates, start date, policy, device, alias and credits
   * from the stored license, and it gets status 1. Its last issue date comes from params' end
   * date, which requestLicenses sets to the request time.
   */
  private License reissueLicense(License license, LicenseRequestParams params)
  {    
    License reissuedLicense = new License(licenseContext.getServiceId(), params);
    
    reissuedLicense.setLastIssueDate(params.getEndDate().getTime());
    reissuedLicense.setStatus(1);
    
    // A stored license with status 0 does not pass on its last start and end dates; they restart
    // at 0.
    if (license.getStatus() == 0) {
      reissuedLicense.setLastStartDate(0l);
      reissuedLicense.setLastEndDate(0l);
    } else {
      reissuedLicense.setLastStartDate(license.getLastStartDate());
      reissuedLicense.setLastEndDate(license.getLastEndDate());
    }
    reissuedLicense.setTotalUseCnt(license.getTotalUseCnt());
    reissuedLicense.setFirstIssueDate(license.getFirstIssueDate());
    reissuedLicense.setFirstUsedDate(license.getFirstUsedDate());
    reissuedLicense.setFirstUseDateAfterReIssue(license.getFirstUseDateAfterReIssue());
    reissuedLicense.setStartDate(license.getStartDate());
    reissuedLicense.setPolicy(license.getPolicy());
    reissuedLicense.setDeviceId(license.getDeviceId());
    reissuedLicense.setAlias(license.getAlias());
    reissuedLicense.setCreaditsLeft(license.getCreaditsLeft());
    
    return (reissuedLicense);
  }
  
  /**
   * When readLicense returns null (no file, failed read or unknown policy), params is queued in
   * unregisteredDevices and no error is raised. Otherwise the stored license must pass the checks
   * below, and each rejection is reported and thrown with code 1242.
   */
  private void registerDevice(LicenseRequestParams params)
    throws LicenseException 
  {
    License prototype = new License(licenseContext.getServiceId(), params);
    License license = this.readLicense(prototype);
    MonitorData data = new MonitorData();
    
    if (license == null) {
      unregisteredDevices.add(params);
      return ;
    }    
    if (license.getPolicy().getPolicyFlag().checkAccessLimit() && 
        params.getIssueCount() <= 0) {
      data.setErrorInternalCode("JEILMFEL01");
      data.setContentInfo(license);
      MonitorManager.report(1242, data);
      throw( new LicenseException(1242,
                                  Messages.getMessage("LI_FILE_LICENSE_NOT_ACTIVE")));
    }
    if (license.getStatus() == 0) {
      if (params.getIssueDate() == null) {
        data.setErrorInternalCode("JEILMFEL02");
        data.setContentInfo(license);
        MonitorManager.report(1242, data);
        throw (new LicenseException(1242,
                                    Messages.getMessage("LI_FILE_LICENSE_NOT_ACTIVE")));
      }
      // An end contract date of 0 skips this check. Otherwise the issue date must be strictly
      // later: an issue date equal to the end contract date is rejected.
      if (license.getEndContractDate() > 0l &&
          !params.getIssueDate().after(new Date(license.getEndContractDate()))) {
        data.setErrorInternalCode("JEILMFEL03");
        data.setErrorDetailInfo("JEDLMFEL01;date=" + MonitorData.formatDate(params.getIssueDate()));
        data.setContentInfo(license);
        MonitorManager.report(1242, data);
        throw (new LicenseException(1242,
                                    Messages.getMessage("LI_FILE_LICENSE_NOT_ACTIVE")));
      }
    }
    
    License reissued = reissueLicense(license, params);
    
    issuedLicenses.add(reissued);
  }

  /**
   * Entries with a non-zero pc limit, or with a negative license version or issue limit, are
   * skipped silently. The method fails only when no entry registers. Example: one skipped entry
   * and one entry failing with 1242 rethrows that 1242. If every entry is skipped or the list is
   * empty, it throws 619. One success among several failures throws nothing. SneakyThrows lets the
   * checked exception escape without a throws clause.
   */
  @SneakyThrows
  private void checkDevices(List entries)
  {
    LicenseException exception = null;
    int count = 0;

    for (Object object : entries) {
      LicenseRequestParams params;

      params = (LicenseRequestParams) object;
      if (params.getPcLimit() != 0 ||
          (params.getLicenseVersion() != null &&
           params.getLicenseVersion().intValue() < 0) ||
          (params.getIssueLimit() != null &&
           params.getIssueLimit().intValue() < 0)) {
        continue;
      }
      try {
        registerDevice(params);
        ++count;
      } catch (LicenseException e) {
        exception = e;
      }
    }
    if (count == 0) {
      if (exception == null) {
        throw (new LicenseException(619, 
                                    Messages.getMessage("LI_AUTH_ERROR_NOT_PURCHASE")));
      } else {
        throw (exception);
      }
    }
  } 
  
  
  /**
   * Throws 200 when the license has no policy. Returns true only for AVAILABLE. An invalid status
   * or a passed end contract date returns false, or throws when the flag is set. A license before
   * its start date always throws. Every thrown error is reported to the monitor with its internal
   * code first.
   */
  @SneakyThrows
  public static boolean checkLicense(License license, boolean throwExceptionOnNoLicense)
    throws LicenseException
  {
    if (license.getPolicy() == null) {
      throw (new LicenseException(200, 
                                  Messages.getMessage("LI_INTERNAL_ERROR")));
    }
    CheckResult result = license.checkAndInvalidate();
    MonitorData data = new MonitorData();
    
    switch (result) {
    case AVAILABLE:
      return (true);
    case INVALID_STATUS:
    case L_PASSED_END_CONTRACT_DATE:
      if (throwExceptionOnNoLicense) {
        data.setErrorInternalCode("JEILMIAV01");
        LicenseException ex = LicenseManager.errorFor(result, license, data);        
        MonitorManager.report(ex.getErrorCode(), data);
        throw (ex);
      }
      return (false);
    case L_BEFORE_START_DATE:
      data.setErrorInternalCode("JEILMIAV02");
      LicenseException ex = LicenseManager.errorFor(result, license, data);            
      MonitorManager.report(ex.getErrorCode(), data);
      throw (ex);
    default:
      break;
    }
    // For any other result, a status-0 license follows the flag, like the inactive cases above;
    // any other status always throws.
    if (license.getStatus() == 0) {
      if (throwExceptionOnNoLicense) {
        data.setErrorInternalCode("JEILMIAV03");
        LicenseException ex = LicenseManager.errorFor(result, license, data);          
        MonitorManager.report(ex.getErrorCode(), data);
        throw (ex);
      }
      
      return (false);
    }    
    data.setErrorInternalCode("JEILMIAV04");        
    LicenseException ex = LicenseManager.errorFor(result, license, data);        
    MonitorManager.report(ex.getErrorCode(), data);
    throw (ex);
  }
  
  /**
   * Always writes l as a new license file; callers treat a false result as a write failure.
   */
  private boolean saveLicenseFile(License l) throws LicenseException
  {
    CypherFile cypherFile;
    boolean result;

    cypherFile = new CypherFile(FileType.LICENSE_FILE);
    cypherFile.setNewFile();
    
    cypherFile.setDataSource(l);
    
    result = cypherFile.saveFile();
    
    return (result);
  }
    
  /**
   * Builds a new candidate set for restoreLicense and returns the raw server response. A null
   * response throws 508, and other non-license failures during device activation or the request
   * are wrapped as 603.
   */
  @SneakyThrows
  public FeedResponse requestLicenses(List params, boolean reissue)
  {
    LicenseServerClient client = LicenseServerClient.getInstance();
    FeedResponse response;
    int errCode = 0;
    
    issuedLicenses.clear();
    unregisteredDevices.clear();
    
    requestTime = new Date();
    
    byte[] nonce = new CryptoJni().createRandomBytes(16);
    
    String salt, userName, extra;

    try {
      userName = licenseContext.deviceManager.activateDevice();
      salt = licenseContext.deviceManager.getAliasByDeviceId(userName);
      String commodityId = licenseContext.deviceManager.getRevisionByDeviceId(userName);
      
      extra = licenseContext.deviceManager.resolveDeviceId(userName);
      
      // Sends the alias as the user identifier when it is set; otherwise it sends the id returned
      // by activateDevice.
      response =
        client.requestPurchase(licenseContext.getServiceId(),
                               nonce,
                               (TextUtils2.isEmptyOrZero(salt) ? userName : salt),
                               commodityId,
                               params,
                               requestTime,
                               reissue,
                               extra);
      
      if (response == null) {
          throw (new LicenseException(508, Messages.getMessage("LI_COMM_INVALID_SERVER_RESPONSE")));          
      }
    } catch (LicenseException e) {
        throw (e);
    } catch (Exception e) {
        throw (new LicenseException(603, Messages.getMessage("LI_LICSVR_INET_ERROR"), e));
    }
    
    // An empty entry list skips the acceptance check and goes straight to the clock check.
    if (response.getEntries().size() != 0) {
        
        boolean accepted = false;
        
        for (Object o : response.getEntries()) {
            
            LicenseRequestParams p = (LicenseRequestParams) o;
            
            if (p.getPcLimit() == 0) {
                accepted = true;
                break;
            }
            errCode = p.getPcLimit();
        }
        
        // Only fail when no entry was accepted; the last non-zero code decides the error.
        if (!accepted) {
            // toLicenseException can return null for a code; processing then continues as if an
            // entry had been accepted.
            LicenseException e = client.toLicenseException(errCode);
            
            if (e != null) {
                throw (e);
            }
        }
    }
    
    // Rejects the response when the server timestamp and the local request time differ in either
    // direction by more than the expiry. Example: with expiry 300000 and a server clock 400000 ms
    // ahead, the difference is -400000, its absolute value 400000 exceeds the expiry, and 621 is
    // thrown.
    Date returnedTimestamp = response.getTimestamp();
    long timeDiff = requestTime.getTime() - returnedTimestamp.getTime();
    
    if (response.getExpiry() < Math.abs(timeDiff)) {
            throw(new LicenseException(621, Messages.getMessage("LI_LICSVR_UNALLOWABLE_TIMELAG")));
    }
        
    // Every entry's end date becomes the local request time, which reissueLicense and
    // restoreLicense later use as issue dates.
    for (Object entry : response.getEntries()) {
        
        LicenseRequestParams p = (LicenseRequestParams) entry;
        p.setEndDate(requestTime);
    }
    
    // The user name and salt are stored on each entry so that confirmLicense can read them back
    // from the first entry.
    for (Object o : response.getEntries()) {
        LicenseRequestParams p = (LicenseRequestParams) o;
        p.setUserName(userName);
        p.setSalt(salt);
    }
    
    // Throws when no entry registers, so a returned response means at least one candidate was
    // queued.
    checkDevices(response.getEntries());
    
    return (response);
  }
      
  public void setContext(ServiceContext ctx)
  {
      this.licenseContext = ctx;
  }
  
  /**
   * Skips the dialog and calls onSuccess when there is no confirm dialog, no activity, no message
   * to show, or dialogs are turned off for the user.
   */
  public void showDialog(Activity activity, final AuthCallback listener) {
    if (this.licenseDialog == null || 
        activity == null ||
        !this.licenseDialog.hasMessage() || 
        !UserInfoManager.getInstance().isUseDialog()) {
      listener.onSuccess();

    } else {
      this.licenseDialog.setActivity(activity);
      this.licenseDialog.setCallback(listener);

      this.licenseDialog.show();
    }
  }

  /**
   * Throws 1242 for a content id that is not cached. Returns without calling cb when the license
   * is already active. When dialogs are enabled, the alert receives this manager as its
   * AlertCallback, so onAccept or onCancel comes back here once the user answers. Without dialogs,
   * the license is accepted and cb is called at once.
   */
  @SneakyThrows
  public void useLicense(final String contentId, LicenseCallback cb, Activity activity)
  {    
    if (!licensesById.containsKey(contentId)) {
      MonitorData data = new MonitorData();
      data.setErrorInternalCode("JEILMULI01");
      data.setContentId(contentId);      
      MonitorManager.report(1242, data);
      LicenseException e = new LicenseException();
      e.setErrorCode(1242);
      throw (e);
    }
    
    License license = (License) licensesById.get(contentId);
    
    if (activeLicenses.containsKey(contentId)) {
      return ;
    }
    
    // If the policy manager has no policy either, the policy stays null and checkLicense throws
    // 200.
    if (license.getPolicy() == null) {
      Policy policy = licenseContext.policyManager.getPolicy(license.getPolicyId());
        
      if (policy != null) {
        license.setPolicy(policy);
      }
    }
    // Passing true makes every unusable state throw instead of returning false.
    checkLicense(license, true);
    
    if (UserInfoManager.getInstance().isUseDialog()) {
      AuthSettings authProps = licenseContext.getCapsuleFooterFlag(contentId);
      licenseDialogTask = new LicenseUsageAlert(this, authProps.begingUseDisplayPeriod(), authProps.begingUseDisplayTimes(), authProps.begingUseDisplayInquiry());
      
      licenseDialogTask.setListener(cb);
      
      licenseDialogTask.setLicense(license);
      licenseDialogTask.showAlert(activity);
    } else {
      this.onAccept(license);
      cb.onLicense(license); 
    }
  }
    
  /**
   * Sends only the first entry whose device id equals the cached license id and whose user id
   * equals the content id. Server failures are logged and never thrown. The confirm dialog reads
   * list.get(0), so contentId must be cached and a matching entry must exist.
   */
  public void confirmLicense(List params, String contentId, String extra) {
    
    LicenseServerClient client = LicenseServerClient.getInstance();
    License license = (License) licensesById.get(contentId);
    List list = new ArrayList();

    for (Object o : params) {
      LicenseRequestParams p = (LicenseRequestParams) o;
      if (!license.getLicenseId().equals(p.getDeviceId()) || 
          !p.getUserId().equals(contentId)) {
        continue;
      }

      list.add(p);
      
      break;
    }
    
    byte[] nonce = new CryptoJni().createRandomBytes(16);
    
    try {
      // These values come from the first entry in params, as set by requestLicenses.
      String userName = ((LicenseRequestParams) params.get(0)).getUserName();
      String salt = ((LicenseRequestParams) params.get(0)).getSalt();

      String projectId = licenseContext.getServiceId();

      // The identifier sent is the matched entry's extra if it is set; otherwise the salt if it is
      // set; otherwise the user name.
      if (!TextUtils2.isEmptyOrZero(((LicenseRequestParams) list.get(0)).getExtra())) {
        userName = ((LicenseRequestParams) list.get(0)).getExtra();
      } else if (!TextUtils2.isEmptyOrZero(salt)) {
        userName = salt;
      }

      // requestTime is the value from the last requestLicenses call, so that call must come first.
      StatusResponse response = client.requestIssuance(projectId,
                                                    nonce,
                                                    userName,
                                                    list,
                                                    requestTime,
                                                    extra);
      
      if (response == null) {
       Logger2.log("LicenseManager","execLicenseConfirm errCode" + 508 ); 
      }

    } catch (LicenseException e) {
      Logger2.log("LicenseManager","execLicenseConfirm errCode" + e.getErrorCode() ); 
    } catch (Exception e) {
      Logger2.log("LicenseManager","execLicenseConfirm err " + e.getMessage() ); 
    }

    // The dialog is built even when issuance failed; showDialog later decides whether it is shown.
    AuthSettings props = licenseContext.getCapsuleFooterFlag(contentId);

    licenseDialog = new
        AuthConfirmDialog(((LicenseRequestParams) list.get(0)).getStartDate(),
                          ((LicenseRequestParams) list.get(0)).getIssueDate(),
                          ((LicenseRequestParams) list.get(0)).getIssueLimit(),
                          ((LicenseRequestParams) list.get(0)).getLicenseVersion(),
                          props.issueLicenseDisplayAlways(),
                          props.issueLicenseDisplayPeriod(),
                          props.issueLicenseDisplayTerminal(),
                          props.issueLicenseDisplayTimes());
  }
  
  /**
   * Returns true when nothing is cached for the id. If deleting the file fails, it returns false
   * and keeps the cache entry.
   */
  public boolean deleteLicense(String contentId)
  {
    if (!licensesById.containsKey(contentId)) {
      return (true);
    }
    
    Logger2.log("LicenseManager", "Delete Licenses ContentId:" + contentId);

    CypherFile cypherFile = new CypherFile(FileType.LICENSE_FILE);
    
    cypherFile.setDataSource((CypherDataModel) licensesById.get(contentId));
    if (!cypherFile.deleteFile()) {
      Logger2.log("LicenseManager", "[deleteLicense] Delete Licenses Failed.");
      return (false);
    }
    licensesById.remove(contentId);
    
    return (true);
  }
  
  /**
   * Tries the entries in order and returns the first one for which both the license data request
   * and decryption give non-null results; it returns null if none does. The same 16 random bytes
   * are sent for every entry. The returned entry is changed in place: its scheme is cleared, its
   * product name comes from the result id, and its library name and version are set only when the
   * result has data.
   */
  public LicenseRequestParams findLicense(List params)
    throws AuthServerException, LicenseException
  {
    LicenseServerClient client = LicenseServerClient.getInstance();        
    byte[] salt = new CryptoJni().createRandomBytes(16);
        
    for (Object o : params) {
      LicenseRequestParams p = (LicenseRequestParams) o;
      String packet =
          client.requestLicenseData(licenseContext.getServiceId(),
                                    salt,
                                    p);
            
      if (packet == null) {
        continue;
      }
      
      Result result = decryptLicense(packet, p);
      
      if (result == null) {
        continue;
      }
      
      if (p.getScheme() != null) {
        p.setScheme((String)null);
      }
      if (result.getId() != null) {
        p.setProductName(result.getId());
      }
      if (!TextUtils2.isEmptyOrZero(result.getData())) {
        p.setLibraryName(result.getData());
        p.setLibraryVersion("SHA-256");
      }
      
      return (p);
    }

    return (null);
  }
  
  /**
   * Reads into a new License built from the prototype. Returns null when the file is missing, the
   * read fails, or the stored policy id is unknown; otherwise the license has its policy attached.
   */
  public License readLicense(License prototype)
    throws LicenseException
  {
    licenseContext.deviceManager.ensureLicenseFile(prototype);
    
    CypherFile cypherFile = new CypherFile(FileType.LICENSE_FILE);
    CypherDataModel copy = new License(prototype); 
   
    cypherFile.setDataSource(copy);
    
    if (!cypherFile.isExist()) {
      return (null);
    }
    
    if (cypherFile.readFile()) {
      License license = (License) cypherFile.getDataSource();
      Policy policy = licenseContext.policyManager.getPolicy(license.getPolicyId());
            
      if (policy == null) {
        return (null);
      }
      
      license.setPolicy(policy);
      return (license);
    }
    
    return (null);
  }
  
  /**
   * A license whose save returns false stays active, because endLicense returns before removing
   * it.
   */
  public void endAll()
  {
    // endLicense() removes entries from activeLicenses, so iterate over a copy of the keys.
    for (Object key : new ArrayList(activeLicenses.keySet())) {
      String contentId = (String) key;
      endLicense(contentId);
    }
  }
  
  /**
   * Does nothing for an inactive id. A save that returns false leaves the license active and
   * backed up. A thrown LicenseException is only logged, and the license is still moved out of the
   * active map. Either way, the ended license replaces the cached entry.
   */
  public void endLicense(String contentId)
  {
    if (!activeLicenses.containsKey(contentId)) {
      return ;
    }
    
    License license = (License) activeLicenses.get(contentId);
    
    license.end();
    
    try {
      if (!saveLicenseFile(license)) {
        Logger2.log("LicenseManager", "[endLicense] License write error(end)");
        return ;
      }
    }
    catch (LicenseException e) {
      Logger2.log("LicenseManager", String.valueOf(e.getErrorCode()));
    }
    
    activeLicenses.remove(contentId);
    licenseBackups.remove(contentId);
    licensesById.put(contentId, license);
  }
  
  /**
   * Drops the cached entry and stores the first license that saves under contentId, whatever that
   * license's own content id is. The contentIssueManager receives that license keyed by its
   * license id. Reissued licenses are tried first. Unregistered entries come next, need a known
   * policy, and start at status 1 with the request time as their first issue date.
   */
  public void restoreLicense(String contentId)
    throws LicenseException
  {       
    if (licensesById.containsKey(contentId)) {
      licensesById.remove(contentId);
    }
    try {
      Map backups = new HashMap();
      
      for (Object o : issuedLicenses) {
        License license = (License) o;
        if (saveLicenseFile(license)) {
          licensesById.put(contentId, license);
          backups.put(license.getLicenseId(), license);
          break;
        } 
      }   
      if (backups.size() != 0) {
        licenseContext.contentIssueManager.attachLicenses(backups); 
        return ;
      }
      for (Object o : unregisteredDevices) {
        LicenseRequestParams p = (LicenseRequestParams) o;
        License license = new License(licenseContext.getServiceId(), p);
        Policy policy = licenseContext.policyManager.getPolicy(license.getPolicyId());
        if (policy == null) {
            continue;
        }
        
        license.setPolicy(policy);
        license.setFirstIssueDate(p.getEndDate().getTime());
        license.setStatus(1);
        
        if (saveLicenseFile(license)) {
          licensesById.put(contentId, license);
          backups.put(license.getLicenseId(), license);
          break;
        }
      }
      if (backups.size() != 0) {
        licenseContext.contentIssueManager.attachLicenses(backups);
        return ;
      }
    } catch (LicenseException e) {
      // Non-fatal license errors and all other exceptions are swallowed, so a failed restore
      // leaves the content without a cached license.
      ErrorHandler.rethrowIfFatal(e);
    } catch (Exception e) {
      // give up actually.
    }
  }
  
  /**
   * Keeps the cached object when the cached license has the same license id; otherwise the new
   * license replaces it.
   */
  public void putLicense(License license)
  {
    if (licensesById.containsKey(license.getContentId())) {
        
        License current = (License) licensesById.get(license.getContentId());
        
        if (current.getLicenseId().equals(license.getLicenseId())) {
            return ;
        }
        licensesById.remove(license.getContentId());
        licensesById.put(license.getContentId(), license);
        
    } else {
        
        licensesById.put(license.getContentId(), license);
    }
  }

  /**
   * Ignores null and licenses that are already active. The backup is taken before use() so it
   * holds the license as it was. A failed save is only logged and the license stays active.
   */
  @Override public void onAccept(License license) {
    if (license == null ||
        activeLicenses.containsKey(license.getContentId())) {
      return ;
    }

    License backup = new License(license);
    licenseBackups.put(backup.getContentId(), backup);
    license.use();
    activeLicenses.put(license.getContentId(), license);

    try {
      if (!saveLicenseFile(license)) {
        Logger2.log("LicenseManager", "[licenseUseStart] License write error(start)");
        return ;
      }
    } catch (LicenseException le) {
      Logger2.log("LicenseManager", String.valueOf(le.getErrorCode()));
    }
  }

  /**
   * Nothing is changed, so the license stays inactive and useLicense can be called again.
   */
  @Override public void onCancel() {
  }
}
