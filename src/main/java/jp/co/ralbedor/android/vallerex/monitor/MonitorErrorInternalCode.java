/*
 * Declares internal error codes as public string constants, each valued exactly as its own field
 * name, in three groups separated by blank lines; nothing here carries state or logic.
 */
package jp.co.ralbedor.android.vallerex.monitor;

/**
 * 内部エラーコードのリソース定義クラス.<br>
 *
 */
public class MonitorErrorInternalCode {

    public static final String JEIHUKRF01 = "JEIHUKRF01";
    public static final String JEIHWIRF01 = "JEIHWIRF01";
    public static final String JEILMFEL01 = "JEILMFEL01";
    public static final String JEILMFEL02 = "JEILMFEL02";
    public static final String JEILMFEL03 = "JEILMFEL03";

    public static final String JEILMIAV01 = "JEILMIAV01";
    public static final String JEILMIAV02 = "JEILMIAV02";
    public static final String JEILMIAV03 = "JEILMIAV03";
    public static final String JEILMIAV04 = "JEILMIAV04";

    public static final String JEILMULI01 = "JEILMULI01";
}
