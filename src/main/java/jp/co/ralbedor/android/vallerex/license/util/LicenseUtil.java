/*
 * Static helpers for string and list emptiness, URL and XML text building, hex conversion, and
 * detecting the runtime environment. Environment detection runs once at class load: it checks a
 * fixed set of file paths and stores a comma-joined list of those that exist, plus a name when any
 * exists. Emulator checks combine the secure Android ID with Build.USER and Build.MODEL values.
 */
package jp.co.ralbedor.android.vallerex.license.util;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class LicenseUtil {

	/**
	 * Static initializers run in textual order, so this is set before the block below reads it; it
	 * is an empty string when no probed path exists.
	 */
	private static String unsupportedDeviceComponents = detectChromeOs();
	private static String unsupportedDeviceName;

	static {
		if (!isStringNullOrEmpty(unsupportedDeviceComponents)) {
			unsupportedDeviceName = "ChromeOS";
		}
	}

	/**
	 * 文字列nullチェック
	 */
	public static boolean isStringNullOrEmpty(String src) {
		// A string made only of NUL characters counts as empty, e.g. "\0\0" gives true; non-ASCII
		// characters encode as '?' and count as content.
		if (src == null || src.isEmpty()) {
			return true;
		}

		try {
			byte[] bytes = src.getBytes("US-ASCII");
			for (int i=0; i<bytes.length; i++) {
				if (bytes[i] != 0) {
					return false;
				}
			}
		} catch (UnsupportedEncodingException ignored) {
		}
		return true;
	}
	
	/**
	 *  リストnullチェック
	 */
	public static boolean isListNullOrEmpty(List<?> src){
		if(src == null || src.isEmpty() == true){
			return true;	
		}
		return false;	
	}
	
	/**
	 * HTTP→HTTPS変換
	 */
	public static String convertHttpToHttps(String url) throws MalformedURLException {
        String dest;
        String[] urlStrings = url.split("://");
        if (urlStrings == null || urlStrings.length < 2) {
            throw new MalformedURLException(url);
        }
        if (urlStrings[0].equalsIgnoreCase("https")) {
            dest = url;
        } else if (urlStrings[0].equalsIgnoreCase("http")) {
            // The tail is cut from the original url, not from the split parts, so any later "://"
            // inside it survives.
            dest = "https://" + url.substring(urlStrings[0].length() + 3);
        } else {
            throw new MalformedURLException(url);
        }

        return dest;
	}

	/**
	 * URLエンコードして返却する。
	 */
	public static String encode(String s) {
		String encode = s;
	
		try {
			// URLEncoder leaves '*' as is and writes '~' as %7E; the replacements flip both, e.g.
			// "a*b~" becomes "a%2ab~". Spaces still become '+'.
			encode = URLEncoder.encode(s,"UTF-8");
			encode = encode.replace("*", "%2a");
			encode = encode.replaceAll("%7e|%7E", "~");
		} catch (UnsupportedEncodingException e) {
		}
		
		return encode;
	}

	/**
	 * XMLに設定するためエスケープ処理する。
	 */
	public static String escapeForXML(String src) {
		// '&' must be replaced first, or the ampersands of the entities added afterwards would be
		// escaped again; e.g. "<a&b>" becomes "&lt;a&amp;b&gt;".
		return src.replaceAll("&", "&amp;")
				.replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;")
				.replaceAll("'", "&apos;")
				.replaceAll("\"", "&quot;");
	}

	/**
	 * XML形式のstringを作成する。
	 * 
	 * @param key   XMLタグのキー
	 * @param value XMLタグの値
	 */
	public static String createXMLString(String key, String value) {
		String xmlData = null;
		if (value == null) {
			// A null value gives an empty element such as "<k></k>"; a non-null value is inserted
			// verbatim, without escaping.
			xmlData = String.format("<%s></%s>", key, key);
		} else {
			xmlData = String.format("<%s>%s</%s>", key, value, key);
		}
		return xmlData;
	}

	/**
	 * ライセンス要求の非対応デバイス情報(ChromeOS)
	 */
	public static String getUnsupportedDeviceComponents() {
		return unsupportedDeviceComponents;
	}

	/**
	 * ライセンス要求の非対応デバイス情報(ChromeOS)
	 */
	public static String getUnsupportedDeviceName() {
		return unsupportedDeviceName;
	}

	/**
	 * エミュレータ判定
	 */
	private static boolean isEmulator() {
		if (Build.USER == null) {
			return false;
		}

		if (Build.MODEL == null) {
			return false;
		}
		
		if (Build.USER.equals("android-build")) {
			// Only these exact USER and MODEL pairs count as an emulator; any other USER value
			// returns false.
			return Build.MODEL.equals("sdk") || Build.MODEL.equals("Android SDK built for x86");
		} else if (Build.USER.equals("juntian")) {
			return Build.MODEL.equals("Full Android on x86 Emulator") || Build.MODEL.equals("Android SDK built for x86");
		}

		return false;
	}
	
	public static boolean isEmulator(ContentResolver resolver) {
		// A missing Android ID is taken as an emulator before the Build checks run.
		String android_id = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
		if (android_id == null) {
			Log.d("", "isEmulator1");
			return true;
		}

		if (isEmulator()) {
			Log.d("", "isEmulator2");
			return true;
		}
		
		return false;
	}

	/**
	 * ChromeOS判定(最低限)
	 * @return ArcLibOsのディレクトリ(/var/run/arc)など、ChromeOS上で動いていることを前提としたファイルが存在すればそれらの名前を返す。カンマ区切り。
	 */
	private static String detectChromeOs() {
		List<String> dlist = new ArrayList<>();
		dlist.add("/var/run/arc");
		dlist.add("/var/run/chrome");
		dlist.add("/system/bin/arcbridgeservice");
		dlist.add("/system/app/ArcAppLauncher");
		dlist.add("/system/app/ArcFileSystemService");

		StringBuilder dstr = new StringBuilder("");
		// Paths are kept in list order with commas only between hits, e.g. if only the first and
		// third exist the result is "/var/run/arc,/system/bin/arcbridgeservice".
		for (String entry : dlist) {
			File dir = new File(entry);
			if (dir.exists()) {
				if (!isStringNullOrEmpty(dstr.toString())) {
					dstr.append(",");
				}
				dstr.append(entry);
			}
		}
		return dstr.toString();
	}

    /**
     * byte[]をStringに変換。
     */
    public static String convertBytesToString(byte[] data) {
        StringBuffer strBuffer = new StringBuffer();
        for (int i=0;i < data.length; i++) {
            // Masking with 0xff stops negative bytes from sign-extending, e.g. -1 gives "ff", and
            // the zero pad turns 5 into "05".
            String hexString = Integer.toHexString(data[i] & 0xff);
            if (hexString.length() == 1) {
                strBuffer.append("0");
            }

            strBuffer.append(hexString);
        }

        return strBuffer.toString();
    }

    /**
     * String→byte[]に変換。
     */
    public static byte[] convertByteStringToBytes(String data) {
        int dataLength = data.length();

        // Each character is parsed as one hex digit, so a non-hex character throws
        // NumberFormatException.
        byte[] workBuf = new byte[dataLength];
        for(int i=0; i < dataLength; i++) {
            String tmpString = data.substring(i,i+1);
            workBuf[i] = Byte.parseByte(tmpString, 16);
        }

        // Pairs of digits combine high-then-low, e.g. "0aFF" gives 10 and (byte)255 = -1. With an
        // odd length, the last digit is parsed but dropped.
        byte[] resData = new byte[dataLength/2];
        for(int i=0; i < resData.length; i++) {
            resData[i] = (byte)(workBuf[i*2] * 16  + workBuf[i*2+1]);
        }

        return resData;
    }
}
