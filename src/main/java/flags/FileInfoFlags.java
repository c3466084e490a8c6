package flags;

/**
 * カプセルのファイル情報のフラグ (the int the engine reads from the file info).
 */
public class FileInfoFlags {

	private static final int AUTHENTICATION_BEFORE_ISSUE = 0x01;

	/** ファイル情報の値 */
	private final int flags;

	public FileInfoFlags(int fileInfoFlag) {
		this.flags = fileInfoFlag;
	}

	/** @return ライセンス発行前に認証サーバで認証する */
	public boolean isAuthenticationBeforeIssue() {
		return (flags & AUTHENTICATION_BEFORE_ISSUE) != 0;
	}
}
