package jp.co.ralbedor.android.vallerex.license;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import jp.co.ralbedor.android.vallerex.ValleRexManager;

/**
 * Static strings built by initialize(); the String getters return null until it runs.
 */
public class UserAgent {
	private static String userAgent;

	private static String cypherGuardVersion;

	// Information of the host application.
	private static String appName;
	private static String appVersionName;
	private static int appVersionNumber;
	private static int targetSdkVersion;
	private static String hardware;

	// CDATA sections of XML.
	private static String os;
	private static String model;

	private UserAgent() { } // The constructor is private.

	// Wraps a string in a CDATA section, splitting any "]]>" it contains.
	private static String cdata(final String s) {
		// Example: "a]]>b" becomes "<![CDATA[a]]>]]&gt;<![CDATA[b]]>", which an XML parser reads
		// back as "a]]>b".
		return "<![CDATA[" + s.replace("]]>", "]]>]]&gt;<![CDATA[") + "]]>";
	}

	public static int getAppVersionNumber() {
		return appVersionNumber;
	}

	public static String getCdataAppName() {
		return appName;
	}

	public static String getCdataAppVersionName() {
		return appVersionName;
	}

	public static String getCdataModel() {
		return model;
	}

	public static String getCdataOs() {
		return os;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static void initialize(final Context context) {
		cypherGuardVersion = ValleRexManager.getVersion();
		// These defaults remain only for fields initializeOrThrow had not reached when it threw.
		appName = "-";
		appVersionName = "-";
		appVersionNumber = 0;
		targetSdkVersion = 0;
		hardware = "-";

		try {
			initializeOrThrow(context);
		} catch (Exception ignore) {
			// Ignore exceptions.
		}

		// Example: release 13, SDK 33, target 34, ABI arm64-v8a gives "13 33~34 arm64-v8a".
		os = String.format(Locale.ENGLISH, "%s %s~%s %s", Build.VERSION.RELEASE, Build
				.VERSION.SDK_INT, targetSdkVersion, Build.CPU_ABI);

		// Built from the raw values, so this must run before the CDATA wrapping below overwrites
		// appName, appVersionName and os.
		userAgent = String.format(Locale.ENGLISH, "CypherGuard/%s (Android; %s; %s; %s; %s/%s=%s)",
				cypherGuardVersion,
				percent(os),
				percent(tsv(Build.MODEL, Build.PRODUCT, Build.MANUFACTURER, hardware)),
				Locale.getDefault().getLanguage(),
				percent(appName), appVersionNumber, percent(appVersionName));

		// Those variables for CDATA sections of XML are to be applied the following mappings.
		//   "]]>" -> "]]>]]&gt;<![CDATA["
		//   The remaining characters are not to be changed.
		appName = cdata(appName);
		appVersionName = cdata(appVersionName);
		os = cdata(os);
		model = cdata(tsv(Build.MODEL, Build.PRODUCT, Build.MANUFACTURER, hardware));
	}

	private static void initializeOrThrow(final Context context) throws PackageManager
			.NameNotFoundException {
		appName = context.getPackageName();
		if (appName == null) {
			appName = "";
		}
		final PackageInfo p = context.getPackageManager().getPackageInfo(appName, 0);
		appVersionName = p.versionName;
		if (appVersionName == null) {
			appVersionName = "";
		}
		appVersionNumber = p.versionCode;
		// Negative version codes are clamped to 0.
		if (appVersionNumber < 0) {
			appVersionNumber = 0;
		}
		targetSdkVersion = p.applicationInfo.targetSdkVersion;

		try {
			// Search for a public static field named HARDWARE and cast its value to a string.
			hardware = (String) Build.class.getField("HARDWARE").get(null);
		} catch (Exception ignore) {
			// Used when Build.HARDWARE cannot be read, e.g. "sdk_33".
			hardware = "sdk_" + Build.VERSION.SDK_INT;
		}
	}

	// Form-URL-encodes the string in UTF-8, then writes "+" back as a space,
	// percent-encodes "*" and leaves "~" unencoded.
	private static String percent(final String s) {
		final String out;
		try {
			out = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException ex) {

			// Every Java VM is required to support UTF-8.
			throw new RuntimeException(ex);

		}
		return out.replace('+', ' ').replace("*", "%2A").replace("%7E", "~");
	}

	// Joins the entries with " \t ", turning tabs inside each entry into spaces.
	private static String tsv(final String... entries) {
		final StringBuilder sb = new StringBuilder(untab(entries[0]));
		for (int i = 1; i < entries.length; i++) {
			sb.append(" \t ").append(untab(entries[i]));
		}
		return sb.toString();
	}

	private static String untab(final String s) {
		return (s == null) ? null : s.replace('\t', ' ');
	}
}
