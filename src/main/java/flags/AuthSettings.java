package flags;

/**
 * カプセルフッターのフラグ。フッターの int 値からビットを読む。
 * The low byte is the capsule's authentication type, one of the values that
 * {@code AccessCode.isAuthTypeAllowed} accepts (1 licence id, 2 user id, 8 user id and password,
 * 32 offline password, 64 offline user and password, 128 offline without password); the bits
 * above it are the dialog options.
 */
public class AuthSettings {

	public static final int AUTH_LICENSE_ID = 0x01;
	public static final int AUTH_USER_ID = 0x02;
	public static final int AUTH_USER_ID_PASSWORD = 0x08;
	public static final int AUTH_OFFLINE_PASSWORD = 0x20;
	public static final int AUTH_OFFLINE_USER_PASSWORD = 0x40;
	public static final int AUTH_OFFLINE_NO_PASSWORD = 0x80;

	private static final int SAVE_USER_ID = 0x100;
	private static final int SAVE_PASSWORD = 0x200;
	private static final int AUTO_AUTH_OPTION = 0x400;
	private static final int AUTO_AUTH_CHECKED = 0x800;
	private static final int ISSUE_DISPLAY_ALWAYS = 0x1000;
	private static final int ISSUE_DISPLAY_PERIOD = 0x2000;
	private static final int ISSUE_DISPLAY_TERMINAL = 0x4000;
	private static final int ISSUE_DISPLAY_TIMES = 0x8000;
	private static final int USE_DISPLAY_PERIOD = 0x10000;
	private static final int USE_DISPLAY_TIMES = 0x20000;
	private static final int USE_DISPLAY_INQUIRY = 0x40000;

	/** フッターの値 */
	private final int flags;

	public AuthSettings(int footerFlag) {
		this.flags = footerFlag;
	}

	private boolean isSet(int bit) {
		return (flags & bit) != 0;
	}

	/** @return 認証種別 (下位 8 ビット) */
	public int getAuthType() {
		return flags & 0xFF;
	}

	/** @return オフライン認証のみの運用 */
	public boolean isOfflineOnly() {
		return isOfflinePasswordAuth() || isOfflineUserPasswordAuth() || isOfflineNoPasswordAuth();
	}

	public boolean isOfflinePasswordAuth() {
		return getAuthType() == AUTH_OFFLINE_PASSWORD;
	}

	public boolean isOfflineUserPasswordAuth() {
		return getAuthType() == AUTH_OFFLINE_USER_PASSWORD;
	}

	public boolean isOfflineNoPasswordAuth() {
		return getAuthType() == AUTH_OFFLINE_NO_PASSWORD;
	}

	/** @return ライセンスIDによるネットワーク認証 */
	public boolean hasLicenseIdAuth() {
		return getAuthType() == AUTH_LICENSE_ID;
	}

	/** @return ユーザIDによるネットワーク認証 */
	public boolean hasUserIdAuth() {
		return getAuthType() == AUTH_USER_ID;
	}

	/** @return ユーザID+パスワードによるネットワーク認証 */
	public boolean hasUserIdPasswordAuth() {
		return getAuthType() == AUTH_USER_ID_PASSWORD;
	}

	/** @return ユーザIDの保存を許可 */
	public boolean allowSaveUserId() {
		return isSet(SAVE_USER_ID);
	}

	/** @return パスワードの保存を許可 */
	public boolean allowSavePassword() {
		return isSet(SAVE_PASSWORD);
	}

	/** @return 自動認証の選択肢を表示 */
	public boolean allowAutoAuth() {
		return isSet(AUTO_AUTH_OPTION);
	}

	/** @return 自動認証を初めからチェック */
	public boolean checkAutoAuthAtFirst() {
		return isSet(AUTO_AUTH_CHECKED);
	}

	/** ライセンス発行時の表示 */
	public boolean issueLicenseDisplayAlways() {
		return isSet(ISSUE_DISPLAY_ALWAYS);
	}

	public boolean issueLicenseDisplayPeriod() {
		return isSet(ISSUE_DISPLAY_PERIOD);
	}

	public boolean issueLicenseDisplayTerminal() {
		return isSet(ISSUE_DISPLAY_TERMINAL);
	}

	public boolean issueLicenseDisplayTimes() {
		return isSet(ISSUE_DISPLAY_TIMES);
	}

	/** 利用開始時の表示 */
	public boolean begingUseDisplayPeriod() {
		return isSet(USE_DISPLAY_PERIOD);
	}

	public boolean begingUseDisplayTimes() {
		return isSet(USE_DISPLAY_TIMES);
	}

	public boolean begingUseDisplayInquiry() {
		return isSet(USE_DISPLAY_INQUIRY);
	}
}
