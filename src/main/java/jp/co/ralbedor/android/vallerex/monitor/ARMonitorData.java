/*
 * Carries one anti-reverse-engineering finding of a monitor record as three strings that the
 * constructor sets once and that are only read back afterwards: the reported error code, its
 * detail text and an internal code.
 */
package jp.co.ralbedor.android.vallerex.monitor;

/**
 * One anti-reverse-engineering finding of a monitor record (ar_error_list entry).
 */
public class ARMonitorData {

    private final String errorCode;
    private final String errorDetailInfo;
    private final String errorInternalCode;

    public ARMonitorData(String errorCode, String errorDetailInfo, String errorInternalCode) {
        this.errorCode = errorCode;
        this.errorDetailInfo = errorDetailInfo;
        this.errorInternalCode = errorInternalCode;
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
}
