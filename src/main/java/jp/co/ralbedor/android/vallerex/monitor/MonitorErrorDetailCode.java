/*
 * Declares error detail codes as public string constants whose values are identical to their field
 * names, in one run of eleven numbered codes plus one separate code; the class holds no state or
 * behavior.
 */
package jp.co.ralbedor.android.vallerex.monitor;

/**
 * エラー詳細コードのリソース定義クラス.<br>
 *
 */
public class MonitorErrorDetailCode {

    public static final String JEDLMCEA01 = "JEDLMCEA01";
    public static final String JEDLMCEA02 = "JEDLMCEA02";
    public static final String JEDLMCEA03 = "JEDLMCEA03";
    public static final String JEDLMCEA04 = "JEDLMCEA04";
    public static final String JEDLMCEA05 = "JEDLMCEA05";
    public static final String JEDLMCEA06 = "JEDLMCEA06";
    public static final String JEDLMCEA07 = "JEDLMCEA07";
    public static final String JEDLMCEA08 = "JEDLMCEA08";
    public static final String JEDLMCEA09 = "JEDLMCEA09";
    public static final String JEDLMCEA10 = "JEDLMCEA10";
    public static final String JEDLMCEA11 = "JEDLMCEA11";

    public static final String JEDLMFEL01 = "JEDLMFEL01";

}
