/*
 * Gathers diagnostic data about an error and renders it as a JSON report through toJson. Device,
 * app, library, service and network values are static and shared by every instance. The time of
 * occurrence, error codes, AR error list, and license and content values belong to each instance.
 * createJSONFromMap groups the values into nested objects, leaving out null or empty strings and
 * ids not above zero. setNetworkInfo registers a system callback that keeps the shared network
 * type current, and setContentInfo copies license dates as UTC timestamps, ids and the current
 * user id into the instance.
 */
package jp.co.ralbedor.android.vallerex.monitor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.UserInfoManager;
import jp.co.ralbedor.android.vallerex.license.model.License;

import vallerex.device.TextUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorData {

    /**
     * Always written as the device_info platform, so device_info is never empty and is always
     * included.
     */
    private static final String platform = "Android";
    /**
     * Always written as library_name, so library_info is always included even without a version.
     */
    private static final String libraryName = "CypherGuard";

    /**
     * Static and volatile: one value for all instances, visible to every thread once set.
     */
    private static volatile String serviceId;
    /**
     * Per instance, unlike serviceId; sent as capsualized_file_service_id.
     */
    private volatile String capsualizedFileServiceId;

    private static volatile String appName;
    private static volatile String appVersion;
    private static volatile String appVersionNumber;

    private static volatile String deviceId;
    private static volatile String osVersion;
    private static volatile String osVersionNumber;
    private static volatile String modelName;
    private static volatile String cpuArch;
    private static volatile String networkType;

    private static volatile String libraryVersion;

    /**
     * UTC timestamp text set by createOccurredAt or setOccurredAt.
     */
    private volatile String occurredAt;

    private volatile String errorCode;
    private volatile String errorInternalCode;
    private volatile String errorDetailInfo;

    /**
     * Guarded by locking on the list itself, both when adding and when serializing.
     */
    private List<ARMonitorData> arErrors = new ArrayList<>();

    private volatile String licenseId;
    /**
     * Zero, the default, means unset: createJSONFromMap sends policyId and contentId only when
     * they are above zero.
     */
    private volatile int policyId;
    private volatile int contentId;
    private volatile String userId;
    private volatile String fileUrl;
    private volatile String firstIssueDate;
    private volatile String endContractDate;
    private volatile String lastUseStartDate;
    private volatile String lastUseEndDate;


    public void setContentId(int cid) {
        contentId = cid;
    }

    /**
     * Parses the text, and on any failure, such as null, non-digits or a value beyond int range,
     * keeps the previous id. Example: "42" sets 42, while "4x" changes nothing.
     */
    public void setContentId(String cid) {
        try {
            this.contentId = Integer.parseInt(cid);
        } catch (Exception ex) { }
    }

    /**
     * Builds the report from current field values; each nested group is added only when it ends up
     * with at least one entry, and any exception yields an empty object instead.
     */
    private JSONObject createJSONFromMap() {
        Map<String, Object> bodyMap = new HashMap<>();

        try {
            // occurred_at is sent only after createOccurredAt or setOccurredAt has given it a
            // value.
            if (!isNullOrEmpty(occurredAt)) {
                bodyMap.put("occurred_at", occurredAt);
            }

            // One local is reused for each optional string in turn, and a value is put only when
            // it is neither null nor empty.
            String w_string = getServiceId();
            if (!isNullOrEmpty(w_string)) {
                bodyMap.put("service_id", w_string);
            }

            w_string = getCapsualizedFileServiceId();
            if(!isNullOrEmpty(w_string)) {
                bodyMap.put("capsualized_file_service_id", w_string);
            }

            // device info
            Map<String, String> deviceInfo = new HashMap<>();
            deviceInfo.put("platform", platform);

            w_string = getDeviceId();
            if (!isNullOrEmpty(w_string)) {
                deviceInfo.put("device_id", w_string);
            }

            w_string = getOsVersion();
            if (!isNullOrEmpty(w_string)) {
                deviceInfo.put("os_version", w_string);
            }

            w_string = getOsVersionNumber();
            if (!isNullOrEmpty(w_string)) {
                deviceInfo.put("os_version_number", w_string);
            }

            w_string = getModelName();
            if (!isNullOrEmpty(w_string)) {
                deviceInfo.put("model_name", w_string);
            }

            w_string = getCpuArch();
            if (!isNullOrEmpty(w_string)) {
                deviceInfo.put("cpu_arch", w_string);
            }

            w_string = getNetworkType();
            if (!isNullOrEmpty(w_string)) {
                deviceInfo.put("network_type", w_string);
            }

            if (!deviceInfo.isEmpty()) {
                bodyMap.put("device_info", deviceInfo);
            }

            // app info
            Map<String, String> appInfo = new HashMap<>();
            w_string = getAppName();
            if (!isNullOrEmpty(w_string)) {
                appInfo.put("app_name", w_string);
            }

            w_string = getAppVersion();
            if (!isNullOrEmpty(w_string)) {
                appInfo.put("app_version", w_string);
            }

            w_string = getAppVersionNumber();
            if (!isNullOrEmpty(w_string)) {
                appInfo.put("app_version_number", w_string);
            }

            if (!appInfo.isEmpty()) {
                bodyMap.put("app_info", appInfo);
            }

            // library info
            Map<String, String> libInfo = new HashMap<>();
            libInfo.put("library_name", libraryName);

            w_string = getLibraryVersion();
            if (!isNullOrEmpty(w_string)) {
                libInfo.put("library_version", w_string);
            }

            if (!libInfo.isEmpty()) {
                bodyMap.put("library_info", libInfo);
            }

            // error info
            Map<String, String> errorInfo = new HashMap<>();

            w_string = getErrorCode();
            if (!isNullOrEmpty(w_string)) {
                errorInfo.put("error_code", w_string);
            }

            w_string = getErrorInternalCode();
            if (!isNullOrEmpty(w_string)) {
                errorInfo.put("error_internal_code", w_string);
            }

            w_string = getErrorDetailInfo();
            if (!isNullOrEmpty(w_string)) {
                errorInfo.put("error_detail_info", w_string);
            }

            if (!errorInfo.isEmpty()) {
                bodyMap.put("error_info", errorInfo);
            }

            // AR error info
            JSONArray arErrorArray = new JSONArray();
            // Iterating under the same lock as addARMonitorData keeps the list from changing
            // mid-loop; entries with an empty error code are skipped.
            synchronized (arErrors) {
                for (ARMonitorData tmp : arErrors) {
                    if (isNullOrEmpty(tmp.getErrorCode())) {
                        continue;
                    }
                    JSONObject arErrorInfo = toArErrorJson(tmp);
                    if (arErrorInfo != null) {
                        arErrorArray.put(arErrorInfo);
                    }
                }
            }

            // The array is wrapped in an object under ar_error_list. Example: two entries, one
            // with an empty code, give ar_error_info with a one-element list; with no usable
            // entries, ar_error_info is left out.
            if (arErrorArray.length() > 0) {
                JSONObject arErrorList = new JSONObject();
                try {
                    arErrorList.put("ar_error_list", arErrorArray);

                    bodyMap.put("ar_error_info", arErrorList);
                } catch (Exception ex) {
                }
            }

            // content info
            Map<String, String> contentInfo = new HashMap<>();

            // Ids of zero or below are treated as unset and left out.
            int w_int = getPolicyId();
            if (w_int > 0) {
                contentInfo.put("policy_id", Integer.toString(w_int));
            }

            w_int = getContentId();
            if (w_int > 0) {
                contentInfo.put("content_id", Integer.toString(w_int));
            }

            // This is the instance's own userId, which setContentInfo fills from the user manager.
            w_string = getUserId();
            if (!isNullOrEmpty(w_string)) {
                contentInfo.put("user_id", w_string);
            }

            w_string = getLicenseId();
            if (!isNullOrEmpty(w_string)) {
                contentInfo.put("license_id", w_string);
            }

            w_string = getFileUrl();
            if (!isNullOrEmpty(w_string)) {
                contentInfo.put("file_url", w_string);
            }

            w_string = getFirstIssueDate();
            if (!isNullOrEmpty(w_string)) {
                contentInfo.put("first_issue_date", w_string);
            }

            w_string = getEndContractDate();
            if (!isNullOrEmpty(w_string)) {
                contentInfo.put("end_contract_date", w_string);
            }

            w_string = getLastUseStartDate();
            if (!isNullOrEmpty(w_string)) {
                contentInfo.put("last_use_start_date", w_string);
            }

            w_string = getLastUseEndDate();
            if (!isNullOrEmpty(w_string)) {
                contentInfo.put("last_use_end_date", w_string);
            }

            if (!contentInfo.isEmpty()) {
                bodyMap.put("content_info", contentInfo);
            }

            // The nested maps become nested JSON objects in the output.
            return new JSONObject(bodyMap);
        } catch (Exception ex) {
            // Any exception discards everything built so far, so toJson then returns "{}".
            return new JSONObject();
        }
    }

    /**
     * Formats in UTC with pattern yyyy-MM-dd'T'HH:mm:ssZ, where Z gives a numeric offset. Example:
     * the epoch gives "1970-01-01T00:00:00+0000"; any exception gives an empty string.
     */
    public static String formatDate(Date date) {
        String ret;
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            ret = df.format(date);

        } catch (Exception ex) {
            ret = "";
        }
        return ret;
    }

    /**
     * Uses the same format as formatDate, starting from milliseconds since the epoch; a null value
     * fails unboxing and yields an empty string. Example: 86400000 gives
     * "1970-01-02T00:00:00+0000".
     */
    private static String formatDateFromUnixTime(Long unixTimeMSec) {
        String ret;
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            ret = df.format(new Date(unixTimeMSec));

        } catch (Exception ex) {
            ret = "";
        }
        return ret;
    }

    public static String getAppName() {
        return appName;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getAppVersionNumber() {
        return appVersionNumber;
    }

    public static String getCpuArch() {
        return cpuArch;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getLibraryVersion() {
        return libraryVersion;
    }

    public static String getModelName() {
        return modelName;
    }

    public static String getNetworkType() {
        return networkType;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getOsVersionNumber() {
        return osVersionNumber;
    }

    public static String getServiceId() {
        return serviceId;
    }

    /**
     * The error code is always put, since the caller has already skipped empty codes; the internal
     * code and detail are put only when non-empty. Returns null on failure, and the caller drops
     * it.
     */
    private static JSONObject toArErrorJson(ARMonitorData arMonitorData) {
        JSONObject json;

        try {
            json = new JSONObject();
            // code
            json.put("ar_error_code", arMonitorData.getErrorCode());
            // internal
            if (!isNullOrEmpty(arMonitorData.getErrorInternalCode())) {
                json.put("ar_error_internal_code", arMonitorData.getErrorInternalCode());
            }
            // detail
            if (!isNullOrEmpty(arMonitorData.getErrorDetailInfo())) {
                json.put("ar_error_detail_info", arMonitorData.getErrorDetailInfo());
            }
        } catch (Exception ex) {
            return null;
        }

        return json;
    }

    /**
     * Reads the shared networkType kept by the callback from setNetworkInfo; it stays unset if
     * that callback was never registered, for example without the network-state permission.
     */
    public static boolean isAvailableNetwork() {
        return !TextUtils2.isEmptyOrZero(networkType);
    }

    private static boolean isNullOrEmpty(String str) {
        return (str == null || str.isEmpty()) ? true : false;
    }

    public static void setAppName(String _appName) {
        appName = _appName;
    }

    public static void setAppVersion(String _appVersion) {
        appVersion = _appVersion;
    }

    public static void setAppVersionNumber(String _appVersionNumber) {
        appVersionNumber = _appVersionNumber;
    }

    public static void setCpuArch(String _cpuArch) {
        cpuArch = _cpuArch;
    }

    public static void setDeviceId(String _deviceId) {
        deviceId = _deviceId;
    }

    public static void setLibraryVersion(String _libraryVersion) {
        libraryVersion = _libraryVersion;
    }

    public static void setModelName(String _modelName) {
        modelName = _modelName;
    }
    
    /**
     * Does nothing unless an application context exists and ACCESS_NETWORK_STATE is granted, and
     * it returns silently on any exception. Each call registers one more callback. The network
     * type is then set later, when the system reports networks, not by this call itself.
     */
    public static void setNetworkInfo() {
        try {
            Context context = ValleRexManager.getApplicationContext();

            if(context != null &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityManager != null)
                {
                    connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                        .build(), new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            // A null network, or capabilities that cannot be read, leave the
                            // previously recorded type in place.
                            if (network == null) {
                                return;
                            }

                            try {
                                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                                if (nc == null) {
                                    return;
                                }

                                // The first matching transport wins in this order, so a network
                                // that reports both wifi and VPN transports is recorded as wifi; a
                                // network with none of these is recorded as "other".
                                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                    setNetworkType("wifi");
                                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                    setNetworkType("mobile");
                                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                                    setNetworkType("blt");
                                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                    setNetworkType("vpn");
                                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                    setNetworkType("eth");
                                } else {
                                    setNetworkType("other");
                                }
                            } catch (Exception ex) {

                            }
                        }

                        @Override
                        public void onLost(Network network) {
                            try {
                                // The type is cleared only when no active network remains; losing
                                // one network while another is active keeps the last recorded
                                // type.
                                if (connectivityManager.getActiveNetwork() == null) {
                                    setNetworkType(null);
                                }
                            } catch (Exception ex) {

                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {

        }


    }

    /**
     * Static and shared, also written by the callbacks from setNetworkInfo; null marks no network.
     */
    public static void setNetworkType(String networkType) {
        MonitorData.networkType = networkType;
    }

    public static void setOsVersion(String _osVersion) {
        osVersion = _osVersion;
    }

    public static void setOsVersionNumber(String _osVersionNumber) {
        osVersionNumber = _osVersionNumber;
    }

    public static void setServiceId(String _serviceId) {
        serviceId = _serviceId;
    }

    /**
     * Builds an entry from the three values and appends it under the list lock, so adding and
     * report building never touch the list at the same time.
     */
    public void addARMonitorData(String _errorCode, String _errorDetailInfo,
                                 String _errorInternalCode) {
        ARMonitorData arMonitorData = new ARMonitorData(_errorCode, _errorDetailInfo,
                _errorInternalCode);
        synchronized (arErrors) {
            arErrors.add(arMonitorData);
        }
    }

    /**
     * Stamps the current time in the same UTC format as formatDate; on failure, occurredAt keeps
     * its previous value.
     */
    public void createOccurredAt() {
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            setOccurredAt(df.format(new Date(System.currentTimeMillis())));
        } catch (Exception ex) {

        }
    }

    public String getCapsualizedFileServiceId() {
        return capsualizedFileServiceId;
    }

    public int getContentId() {
        return contentId;
    }

    public String getEndContractDate() {
        return endContractDate;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDetailInfo() {
        return errorDetailInfo;
    }

    public String getErrorInternalCode() {
        return errorInternalCode;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFirstIssueDate() {
        return firstIssueDate;
    }

    public String getLastUseEndDate() {
        return lastUseEndDate;
    }

    public String getLastUseStartDate() {
        return lastUseStartDate;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public int getPolicyId() {
        return policyId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * True only for a non-null, non-empty error code.
     */
    public boolean isErrorCodeSet() {
        if (errorCode != null && !errorCode.isEmpty()) {
            return true;
        }
        return false;
    }

    public void setCapsualizedFileServiceId(String serviceId) {
        capsualizedFileServiceId = serviceId;
    }

    /**
     * Ignores a null license. Dates are copied only when above zero milliseconds, and other values
     * only when isEmptyOrZero reports them as set, so fields whose source is unset keep their
     * previous values. An exception stops the copy at that point, leaving later fields unchanged.
     */
    public void setContentInfo(License license) {
        if(license != null) {
            try {
                if (license.getFirstIssueDate() > 0) {
                    setFirstIssueDate(formatDateFromUnixTime(license.getFirstIssueDate()));
                }

                if (license.getEndContractDate() > 0) {
                    setEndContractDate(formatDateFromUnixTime(license.getEndContractDate()));
                }

                if (license.getLastStartDate() > 0) {
                    setLastUseStartDate(formatDateFromUnixTime(license.getLastStartDate()));
                }

                if (license.getLastEndDate() > 0) {
                    setLastUseEndDate(formatDateFromUnixTime(license.getLastEndDate()));
                }

                if (!TextUtils2.isEmptyOrZero(license.getLicenseId())) {
                    setLicenseId(license.getLicenseId());
                }

                if (!TextUtils2.isEmptyOrZero(license.getPolicyId())) {
                    try {
                        // A policy or content id that fails to parse is skipped without stopping
                        // the remaining copies.
                        setPolicyId(Integer.parseInt(license.getPolicyId()));
                    } catch (Exception ex) {

                    }
                }

                if (!TextUtils2.isEmptyOrZero(license.getContentId())) {
                    try {
                        setContentId(Integer.parseInt(license.getContentId()));
                    } catch (Exception ex) {

                    }
                }

                // The user id comes from the UserInfoManager instance, not from the license.
                if (!TextUtils2.isEmptyOrZero(UserInfoManager.getInstance().getUserId())) {
                    setUserId(UserInfoManager.getInstance().getUserId());
                }

                if (!TextUtils2.isEmptyOrZero(license.getDeviceId())) {
                    // deviceId is static, so this replaces the device id in reports from every
                    // instance.
                    setDeviceId(license.getDeviceId());
                }
            } catch (Exception ex) {

            }
        }
    }

    public void setEndContractDate(String _endContractDate) {
        endContractDate = _endContractDate;
    }

    public void setErrorCode(String _errorCode) {
        errorCode = _errorCode;
    }

    public void setErrorDetailInfo(String _errorDetailInfo) {
        errorDetailInfo = _errorDetailInfo;
    }

    public void setErrorInternalCode(String _errorInternalCode) {
        errorInternalCode = _errorInternalCode;
    }

    public void setFileUrl(String _fileUrl) {
        fileUrl = _fileUrl;
    }

    public void setFirstIssueDate(String _firstIssueDate) {
        firstIssueDate = _firstIssueDate;
    }

    public void setLastUseEndDate(String _lastUseEndDate) {
        lastUseEndDate = _lastUseEndDate;
    }

    public void setLastUseStartDate(String _lastUseStartDate) {
        lastUseStartDate = _lastUseStartDate;
    }

    public void setLicenseId(String _licenseId) {
        licenseId = _licenseId;
    }

    /**
     * Takes the text as given; createOccurredAt fills it with the current UTC time instead.
     */
    public void setOccurredAt(String _occurredAt) {
        occurredAt = _occurredAt;
    }

    public void setPolicyId(int pid) {
        policyId = pid;
    }

    public void setUserId(String _userId) {
        userId = _userId;
    }

    /**
     * Each call rebuilds the JSON from current field values, so setter calls made after one report
     * show up in the next.
     */
    public String toJson() {
        JSONObject jsonObj = createJSONFromMap();
        return jsonObj.toString();
    }
}
