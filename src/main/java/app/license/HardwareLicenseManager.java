/*
 * Keeps one process-wide copy of the loaded hardware license: the HardwareInfo and
 * HardwareUniqueKey objects and the hardware id they were loaded for. getHardwareId and
 * findHardwareId return the cached hardware info when the requested id matches, and otherwise
 * reload through verifyHardware, which builds both objects anew and loads the key from the info
 * text. findHardwareId first checks that the file exists. The public methods are synchronized
 * because they share these fields, and release clears all of them so the next lookup has to load
 * again.
 */
package app.license;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.HardwareInfo;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.HardwareUniqueKey;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import vallerex.device.Messages;
import lombok.SneakyThrows;

/**
 * ハードウェアライセンスマネージャ
 */
public class HardwareLicenseManager {
	/** インスタンス */
	private static HardwareLicenseManager INSTANCE = new HardwareLicenseManager();

	/** 情報 */
	private HardwareInfo hardwareInfo = null;

	/** ユニークキー */
	private HardwareUniqueKey hardwareUniqueKey = null;
	
	/** 所持ライセンスのハードウェアID */
	private String licensedHardwareId = null;
	
	/** ワイルドカードライセンスか。 */
	private boolean isWildcardLicense = false;
	
	/** コンストラクタ */
	private HardwareLicenseManager() {
	}
	
	/**
	 * インスタンス取得。
	 * @return インスタンス
	 */
	public static HardwareLicenseManager getInstance() {
		return INSTANCE;
	}

	/**
	 * ライセンス読込。
	 * 
	 * @param hardwareId ハードウェアID
	 * @return 読み込めたか
	 */
	@SneakyThrows
	private boolean verifyHardware(String hardwareId) {
		// ファイルの準備
		this.hardwareInfo = new HardwareInfo(hardwareId);
		this.hardwareUniqueKey = new HardwareUniqueKey(hardwareId);
		
		try {
			// 読込処理
			this.hardwareInfo.load();
			// The unique key is loaded from the hardware info text, so it can only be attempted
			// after the info itself has loaded.
			if (this.hardwareInfo.isLoaded()) {
				this.hardwareUniqueKey.load(this.hardwareInfo.getHardwareInfo());
				if (this.hardwareUniqueKey.isLoaded()) {
					// The cached id is recorded only after both loads succeed; on a false return
					// licensedHardwareId keeps its earlier value.
					this.licensedHardwareId = hardwareId;
					// Loading the all-F id sets the flag that makes getHardwareId reuse this load
					// for any later id until release.
					this.isWildcardLicense = hardwareId.equals( "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");
					return true;
				}
			}
			return false;
		}
		// ライセンスエラーはそのまま再送出
		catch (LicenseException licExcept) {
			throw licExcept;
		}
		// それ以外の例外は、ライセンスエラーとして上位へ
		catch (Exception e) {
			// Any other exception, such as a file operation failure, reaches callers as a
			// LicenseException with code 1230 and the original as its cause.
			throw new LicenseException(1230, 
					Messages.getMessage("LI_FILE_LICENSE_FILE_OPERATION_FAILED"), e);
		}
	}

	/**
	 * 事前チェックの後にライセンス読込。
	 * 
	 * @param hardwareId ハードウェアID
	 * @return 読み込めたか
	 */
	private boolean checkHardwareThenVerify(String hardwareId) {
		// 事前チェック
		HardwareInfo info = new HardwareInfo(hardwareId);
		// A missing file returns false here without calling verifyHardware, so the cached objects
		// are left untouched and findHardwareId returns null.
		if (!info.hasFile()) {
			return false;
		}
		return verifyHardware(hardwareId);
	}

	/**
	 * ライセンスID。
	 * 
	 * @param hardwareId ハードウェアID
	 * @return ライセンスID
	 */
	public synchronized String getHardwareId(String hardwareId) throws LicenseException {
		//すでにこのハードウェアIDでライセンス情報が読み込んでいない場合は、読み込む。
		if ( (this.licensedHardwareId == null ) ||
			 (!this.isWildcardLicense && !licensedHardwareId.equals( hardwareId ) ) ) {
			//ライセンスファイルの読み込みに失敗した場合は null を返す。
			if ( !verifyHardware( hardwareId ) ) {
				return null;	
			}
		}
		// Example: after loading "A", a call with "A" returns the cached info, and a call with "B"
		// reloads; if "A" was the all-F id, the call with "B" also returns "A"'s info.
		return this.hardwareInfo.getHardwareInfo();
	}
	
	/**
	 * 解放。
	 */
	public synchronized void release() {
		if (this.hardwareInfo != null) {
			// Each object is unloaded before its reference is dropped, and the flag is reset so an
			// all-F load no longer matches every id.
			this.hardwareInfo.unload();
			this.hardwareInfo = null;
		}
		if (this.hardwareUniqueKey != null) {
			this.hardwareUniqueKey.unload();
			this.hardwareUniqueKey = null;
		}
		this.licensedHardwareId = null;
		this.isWildcardLicense = false;
	}

	/**
	 * 指定のハードウェアIDのライセンスのライセンスIDを得る
	 * 
	 * @param hardwareId ハードウェアID
	 * @return ライセンスID
	 */
	public synchronized String findHardwareId( String hardwareId ) throws LicenseException {

		//すでにこのハードウェアIDでライセンス情報が読み込んでいない場合は、読み込む。
		if ( (this.licensedHardwareId == null ) || !this.licensedHardwareId.equals(hardwareId) ) {
			// ライセンスファイルの読み込みに失敗した場合は null を返す。
			if ( !checkHardwareThenVerify( hardwareId ) ) {
				return null;
			}
		}
		// Unlike getHardwareId, this ignores the all-F flag: only an exact id match reuses the
		// cache.
		return hardwareInfo.getHardwareInfo();
	}
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}
}
