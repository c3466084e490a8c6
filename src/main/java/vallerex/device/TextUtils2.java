/*
 * String helpers used by the device classes: hex and Base64 conversion, URL and XML escaping, HTTP
 * to HTTPS rewriting and emptiness checks. When the class loads, a static block probes five fixed
 * file paths once. It stores the comma-separated list of those found and, if any exist, the
 * platform name ChromeOS. getArcPaths and getPlatformName only return these stored results.
 */
package vallerex.device;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public abstract class TextUtils2 {
    /**
     * 初期化時にファイル有無で判定した, ChromeOS関連の存在するパス.
     */
    private static String arcPaths;

    /**
     * ChromeOS関連のパスが見つかった場合は "ChromeOS", それ以外はnull.
     */
    private static String platformName;

    static {
        arcPaths = detectPlatformPaths();
        // platformName stays null unless at least one path was found.
        if (!isEmptyOrZero(arcPaths)) {
            platformName = "ChromeOS";
        }
    }

    /**
     * chromeで実行しているのか否かを, いくつかのパスについてのファイル有無で判断する.
     * @return カンマ区切りのリスト
     */
    private static String detectPlatformPaths() {
        List<String> paths = new ArrayList<String>();
        paths.add("/var/run/arc");
        paths.add("/var/run/chrome");
        paths.add("/system/bin/arcbridgeservice");
        paths.add("/system/app/ArcAppLauncher");
        paths.add("/system/app/ArcFileSystemService");

        StringBuilder sb = new StringBuilder("");
        for (String s : paths) {
            if (!new File(s).exists()) {
                continue;
            }

            // A comma goes only between paths. With /var/run/arc and /system/app/ArcAppLauncher
            // present the result is /var/run/arc,/system/app/ArcAppLauncher; with none present it
            // is an empty string.
            if (!isEmptyOrZero(sb.toString())) {
                sb.append(",");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * @return <pre>&lt;name&gt;value&lt;/name&gt;</pre>.
     */
    public static String toXmlElement(String name, String value) {
        // A null value gives an empty element, e.g. name a yields <a></a>; value is inserted as
        // given.
        if (value == null) {
            return String.format("<%s></%s>", name, name);
        }
        return String.format("<%s>%s</%s>", name, value, name);
    }

    public static String toHex(byte[] bts) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bts.length; ++i) {
            // Masking with 0xff turns the signed byte into 0 to 255, and single digits get a
            // leading zero, so -1 gives ff and 10 gives 0a.
            String hex = Integer.toHexString(bts[i] & 0xff);
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex);
        }

        return sb.toString();
    }

    public static byte[] fromHex(String str) {
        // Each character is parsed as one hex digit from 0 to 15, and a non-hex character throws
        // NumberFormatException. Pairs are then combined high digit first: "0a1f" gives 0x0A and
        // 0x1F. With an odd count the last digit is not used.
        byte[] tmpBytes = new byte[str.length()];
        for (int i = 0; i < tmpBytes.length; i++) {
            tmpBytes[i] = Byte.parseByte(
                String.valueOf(str.charAt(i)),
                16);
        }
        byte[] bytes = new byte[tmpBytes.length / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (tmpBytes[2 * i] * 0x10 + tmpBytes[2 * i + 1]);
        }
        return bytes;
    }

    /**
     * Base64 text (as the licence server sends keys and signatures) to bytes; null gives null.
     */
    public static byte[] decode(String str) {
        if (str == null) {
            return null;
        }
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }

    /**
     * @return カンマ','区切りの存在確認済みパスリスト.
     */
    public static String getArcPaths() {
        return arcPaths;
    }

    /**
     * @param url HTTPSへのアップグレードを試みるURL原文字列
     * @throws MalformedURLException
     */
    public static String toHttps(String url) throws MalformedURLException {
        String[] components = url.split("://", 2);
        if (components == null
            || components.length < 2) {
            throw new MalformedURLException(url);
        }

        if (components[0].equalsIgnoreCase("https")) {
            return url;
        } else if (components[0].equalsIgnoreCase("http")) {
            return "https://" + components[1];
        } else {
            throw new MalformedURLException(url);
        }
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * @return ChromeOS上なら "ChromeOS", それ以外はnull.
     */
    public static String getPlatformName() {
        return platformName;
    }

    public static String urlEncode(String str) {
        try {
            // '*' ... %2a and '~' ... %7e
            str = URLEncoder.encode(str, "UTF-8").replace("*", "%2a").replaceAll("%7e|%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 exception should never be thrown.
        }
        return str;
    }

    public static String escapeXml(String srcXmlString) {
        // The ampersand must go first; otherwise entities added by later steps would be escaped
        // again, e.g. < would end as &amp;lt;.
        srcXmlString = srcXmlString.replaceAll("&", "&amp;");
        srcXmlString = srcXmlString.replaceAll("<", "&lt;");
        srcXmlString = srcXmlString.replaceAll(">", "&gt;");
        srcXmlString = srcXmlString.replaceAll("'", "&apos;");
        srcXmlString = srcXmlString.replaceAll("\"", "&quot;");

        return srcXmlString;
    }

    public static boolean isEmptyOrZero(String str) {
        // Zero means NUL characters, not the digit. A string of only NUL characters counts as
        // empty, while "0" does not, since its ASCII byte is 0x30. Characters outside ASCII encode
        // to ?, which is nonzero.
        if (str == null || str.isEmpty()) {
            return true;
        }

        try {
            byte[] bs = str.getBytes("US-ASCII");
            for (int i = 0, len = bs.length; i < len; i++) {
                if (bs[i] != 0) {
                    return false;
                }
            }
        } catch (Exception e) {
            // intentionally swallowed.
        }

        return true;
    }

}

// ***************************************************************
//
// End of File
//
// ***************************************************************
