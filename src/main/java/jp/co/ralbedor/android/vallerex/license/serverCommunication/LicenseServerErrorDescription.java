/*
 * Numeric description codes that the license server returns in error replies.
 * LicenseServerCommunication.createException matches them against the low 16 bits of a reply's
 * description to choose a local error code and message. inquireOrValidateDeviceId compares two of
 * them to decide which device ID errors are returned instead of thrown. Most values are exact
 * codes, but ERR_AUTH_WHEN_CREATE and ERR_AUTH_WHEN_ISSUE are categories in bits 12–15 combined
 * with a detail in the low 12 bits.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication;

/**
 * ライセンスサーバーからの返却値
 *
 */
public interface LicenseServerErrorDescription
{
    final int SUCCESS                                   = 0;
    final int ERR_LIC_CROSS_START_END                   = 103;
    final int ERR_LIC_MAXISSUE                          = 101;
    final int ERR_LIC_MAXPC                             = 100;
    final int ERR_LIC_COMMODITY_BEFORE_START            = 110;
    final int ERR_LIC_COMMODITY_AFTER_END               = 111;
    /**
     * Category values sit in bits 12–15, so 0x1001 means creation-time authentication with detail
     * 1. createException checks categories only after no exact code has matched.
     */
    final int ERR_AUTH_WHEN_CREATE                      = 0x1000;
    final int ERR_AUTH_WHEN_ISSUE                       = 0x2000;
    /**
     * Detail values are compared with the low 12 bits of a category-coded description; any other
     * detail maps to the generic authentication error.
     */
    final int ERR_DETAIL_NOT_EXIST_USER                 = 0x01;
    final int ERR_DETAIL_NOT_PURCHASE                   = 0x02;
    final int ERR_NOT_SUPPORTED_HELLO_VERSION           = 434;
    final int ERR_XML_UNRECOGNIZED_REQTYPE              = 206;
    final int ERR_AUTHURL_INVALID_DATA                  = 0x0181;
    final int ERR_AUTHURL_BAD_DATA                      = 0x0185;
    final int ERR_AUTHURL_NO_CONTENTID                  = 0x0182;
    final int ERR_LICENSE_INVALID_DATA                  = 0x0186;
    final int ERR_LICENSE_NO_CONTENTID                  = 0x018c;
    final int ERR_LICENSE_NO_MACHINEINFO                = 0x0189;
    final int ERR_LICENSE_NO_LICENSEID                  = 0x0188;
    final int ERR_LICENSE_UNMATCH_CONTENTID             = 0x018e;
    final int ERR_LICENSE_UNMATCH_POLICYID              = 0x0142;
    final int ERR_LICENSE_BAD_DATA                      = 0x018f;
    final int ERR_BATA_BAD_SESSION_KEY                  = 0x0138;
    final int ERR_BATA_BAD_IV                           = 0x0139;
    final int ERR_USERID_FORMAT_INVALID                 = 0x013a;
    final int ERR_DEVICEID_INVALID_DATA                 = 0x0145;
    final int ERR_DEVICEID_UNSUPPORTED_SCHEME           = 0x0146;
    final int ERR_DEVICEID_UNSUPPORTED_REQTYPE          = 0x0147;
    final int ERR_DEVICEID_NO_MAJOR_ATTRIBUTE           = 0x0148;
    /**
     * Returned to the caller instead of thrown for validate requests, as
     * ERR_DEVICEID_NO_NEED_ADDED_DEVICEID is for inquiry requests.
     */
    final int ERR_DEVICEID_VALIDATE_ERROR               = 0x0149;
    final int ERR_DEVICEID_NO_NEED_ADDED_DEVICEID       = 0x014e;
    final int ERR_LICENSE_INVALID_USERID                = 0x0136;
    final int ERR_REQUIRED_TO_UPDATE                    = 0x0391;

    final int ERR_VALIDATE_PUBLICKEYPIN                 = 0x02b4;
// 910: FORBIDDEN_PLATFORM
    final int ERR_FORBIDDEN_PLATFORM                    = 0x038e;

    // 期間外の発行を行おうとしている
    final int ERR_OUT_OF_TERM                           = 0x038b;

    final int ERR_SERVICE_NOSUCH_ID                     = 0x0387;
    final int ERR_CONTENT_NOSUCH_ID                     = 0x012d;
    final int ERR_COMMODITY_NOSUCH_ID                   = 0x012e;
    final int ERR_AUTH_NOSUCH_ID                        = 0x0386;
    final int ERR_ACCESS_AUTH_SERVER                    = 0x0388;
    final int ERR_AUTH_ACCESS_SERVER                    = 0x0389;
    final int ERR_DB_FAILED_REGISTER_LICENSE            = 0x0202;
    final int ERR_LICENSE_NOT_ENTRIED                   = 0x0175;

}
