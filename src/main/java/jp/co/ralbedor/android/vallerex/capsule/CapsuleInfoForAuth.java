/*
 * Holds the authentication settings taken from a capsule: service id and name, an auth mode, save
 * and auto-auth flags, license display flags, and the license id lengths. Values are written only
 * through the nested Builder, which CapsuleContent.getCapsuleInfoForAuth fills from footer flags
 * and native lengths, and are read back through plain getters.
 */
package jp.co.ralbedor.android.vallerex.capsule;

/**
 * サービス情報(認証に必要な部分のみ)クラス.
 */
public class CapsuleInfoForAuth {

	/**
	 * Chosen by Builder.setAuthMode from three footer booleans; UNKNOWN is the result when none of
	 * them is true.
	 */
	public enum AuthMode {
		/** MODE: 不明 */
		UNKNOWN(-1),
		/** MODE: ライセンスIDによる認証 */
		NETWORK_BY_LICENSE(1),
		/** MODE: ユーザIDによる認証 */
		NETWORK_BY_USER(2),
		/** MODE: ユーザID+パスワードによる認証 */
		NETWORK_BY_USERPASS(3);
		
		private final int id;

		private AuthMode(int id) {
			this.id = id;
		}
	}

	/** サービス名称 */
	String serviceString;
	/** 認証モード */
	AuthMode authMode;
	/** ユーザIDフラグ */
	boolean allowSaveUserId;
	/** パスワードフラグ */
	boolean allowSavePassword;
	/** 自動認証フラグ */
	boolean allowAutoAuth;
	/** 再度認証画面出力フラグ */
	boolean checkAutoAuthAtFirst;
	/** ライセンス発行日以降有効日フラグ */
	boolean issueLicenseDisplayPeriod;
	/** ライセンス発行日以降有効時間フラグ */
	boolean issueLicenseDisplayTimes;
	/** ライセンス発行日以降端末指定日フラグ */
	boolean issueLicenseDisplayTerminal;
	/** ライセンス発行日以降無期限フラグ */
	boolean issueLicenseDisplayAlways;
	/** 利用開始日フラグ */
	boolean begingUseDisplayPeriod;
	/** ライセンスIDサイズ */
	int licenseIdSize;
	/** ライセンスIDの区切りサイズ */
	int licenseIdSeparatorSize;
	/** サービスID */
	String serviceId;

	public boolean getAllowAutoAuth() {
		return this.allowAutoAuth;
	}

	public boolean getAllowSavePassword() {
		return this.allowSavePassword;
	}

	public boolean getAllowSaveUserId() {
		return this.allowSaveUserId;
	}

	/**
	 * Instances from Builder never return null here, since the Builder constructor and setAuthMode
	 * both start from UNKNOWN. An object made with new inside this package and left unset returns
	 * null.
	 */
	public AuthMode getAuthMode() {
		return this.authMode;
	}

	public boolean getBegingUseDisplayPeriod() {
		return this.begingUseDisplayPeriod;
	}

	public boolean getCheckAutoAuthAtFirst() {
		return this.checkAutoAuthAtFirst;
	}

	public boolean getIssueLicenseDisplayAlways() {
		return this.issueLicenseDisplayAlways;
	}

	public boolean getIssueLicenseDisplayPeriod() {
		return this.issueLicenseDisplayPeriod;
	}

	public boolean getIssueLicenseDisplayTerminal() {
		return this.issueLicenseDisplayTerminal;
	}

	public boolean getIssueLicenseDisplayTimes() {
		return this.issueLicenseDisplayTimes;
	}

	/**
	 * Both sizes stay 0 unless the Builder setters are called; CapsuleContent fills them from the
	 * capsule's native license lengths.
	 */
	public int getLicenseIDSeparatorSize() {
		return this.licenseIdSeparatorSize;
	}

	public int getLicenseIdSize() {
		return this.licenseIdSize;
	}

	public String getServiceId() {
		return this.serviceId;
	}

	public String getServiceString() {
		return this.serviceString;
	}

	/**
	 * The target object is created up front and written directly. build returns that same object
	 * without copying, so a setter called after build changes the returned instance, and two build
	 * calls give the same reference.
	 */
	public static class Builder {
		private CapsuleInfoForAuth info = new CapsuleInfoForAuth();
		
		/**
		 * Later flags override earlier ones. With (true, true, false) the mode goes UNKNOWN, then
		 * NETWORK_BY_LICENSE, then NETWORK_BY_USER, and stays there. With all three false it ends
		 * as UNKNOWN. Each call resets first, so a second call fully replaces the first.
		 */
		public Builder setAuthMode(boolean hasLicenseIdAuth, boolean hasUserIdAuth, boolean hasUserIdPasswordAuth) {
			info.authMode = AuthMode.UNKNOWN;
			if (hasLicenseIdAuth) info.authMode = AuthMode.NETWORK_BY_LICENSE;
			if (hasUserIdAuth) info.authMode = AuthMode.NETWORK_BY_USER;
			if (hasUserIdPasswordAuth) info.authMode = AuthMode.NETWORK_BY_USERPASS;

			return this;
		}
		
		public Builder setServiceString(String serviceString){
			info.serviceString = serviceString;
			return this;
		}
		
		public Builder setLicenseIdSize(int licenseIdSize){
			info.licenseIdSize = licenseIdSize;
			return this;
		}
		
		public Builder setAllowSavePassword(boolean allowSavePassword){
			info.allowSavePassword = allowSavePassword;
			return this;
		}
		
		public Builder setAllowAutoAuth(boolean allowAutoAuth){
			info.allowAutoAuth = allowAutoAuth;
			return this;
		}
		
		public Builder setServiceId(String serviceId){
			info.serviceId = serviceId;
			return this;
		}
		
		public Builder setLicenseIdSeparatorSize(int licenseIdSeparatorSize){
			info.licenseIdSeparatorSize = licenseIdSeparatorSize;
			return this;
		}

		public CapsuleInfoForAuth build() {
			return info;
		}
		
		/**
		 * Presets UNKNOWN so an object built without setAuthMode still has a non-null mode. The
		 * other fields keep Java defaults: false, 0 or null.
		 */
		public Builder() {
			info.authMode = AuthMode.UNKNOWN;
		}
		
		public Builder setAllowSaveUserId(boolean allowSaveUserId){
			info.allowSaveUserId = allowSaveUserId;
			return this;
		}
		
		public Builder setBegingUseDisplayPeriod(boolean begingUseDisplayPeriod){
			info.begingUseDisplayPeriod = begingUseDisplayPeriod;
			return this;
		}
		
		public Builder setCheckAutoAuthAtFirst(boolean checkAutoAuthAtFirst){
			info.checkAutoAuthAtFirst = checkAutoAuthAtFirst;
			return this;
		}
		
		public Builder setIssueLicenseDisplayAlways(boolean issueLicenseDisplayAlways){
			info.issueLicenseDisplayAlways = issueLicenseDisplayAlways;
			return this;
		}
		
		public Builder setIssueLicenseDisplayPeriod(boolean issueLicenseDisplayPeriod){
			info.issueLicenseDisplayPeriod = issueLicenseDisplayPeriod;
			return this;
		}
		
		public Builder setIssueLicenseDisplayTerminal(boolean issueLicenseDisplayTerminal){
			info.issueLicenseDisplayTerminal = issueLicenseDisplayTerminal;
			return this;
		}
		
		public Builder setIssueLicenseDisplayTimes(boolean issueLicenseDisplayTimes){
			info.issueLicenseDisplayTimes = issueLicenseDisplayTimes;
			return this;
		}
		
	}
}
