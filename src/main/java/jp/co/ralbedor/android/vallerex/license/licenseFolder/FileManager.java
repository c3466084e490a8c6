/*
 * Stores license data as files under one base folder chosen from an Android context, and lists,
 * checks, reads, writes, copies and deletes them in per-service, per-content and per-type folders.
 * Each public file call turns its keys and FileType into a folder path through pathFor, then does
 * its work inside NamedLockPool keyed by that path string. These calls share the read side of
 * rwLock and so can run together, while initialize and deleteAll take the write side and exclude
 * every other call. All paths derive from filePath, so until initialize has run with a non-null
 * context the listing, checking, reading and deleting calls return null or false.
 */
package jp.co.ralbedor.android.vallerex.license.licenseFolder;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import log.Logger2;
import storage.FileType;

public class FileManager {

	/**
	 * Eagerly created single instance; the private constructor makes getInstance the only way in,
	 * so filePath and both lock levels are shared by all callers.
	 */
	private static FileManager instance = new FileManager();

	/**
	 * Base folder with a trailing slash, so the path builders can append "Services" directly; null
	 * until initialize runs with a non-null context.
	 */
	private String filePath = null;

	/**
	 * Second lock level keyed by folder path; in every call that uses it, rwLock is taken first
	 * and the path lock second.
	 */
	private NamedLockPool lockPool = new NamedLockPool();
	/**
	 * The read side is shared by the file operations; the write side is held only while filePath
	 * is set or the whole tree is deleted, so neither can overlap a file operation.
	 */
	private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

	public static FileManager getInstance() {
		return instance;
	}

	private FileManager() {
	}

	/**
	 * Work handed to the lock helpers; it may throw LicenseException, which each helper either
	 * wraps or passes on.
	 */
	private interface LockedAction<T> {
		T run() throws LicenseException;
	}

	/**
	 * Rethrows any LicenseException wrapped in an unchecked RuntimeException, so callers that
	 * declare no checked exception still see failures; the lock is released in finally on every
	 * path.
	 */
	private <T> T readLocked(LockedAction<T> action) {
		rwLock.readLock().lock();
		try {
			return action.run();
		} catch (LicenseException e) {
			throw new RuntimeException(e);
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Same as readLocked but lets LicenseException reach the caller, for writeFile and saveFile
	 * whose signatures declare it.
	 */
	private <T> T readLockedChecked(LockedAction<T> action) throws LicenseException {
		rwLock.readLock().lock();
		try {
			return action.run();
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Exclusive counterpart of readLocked: waits until no reader or writer remains, and wraps
	 * LicenseException the same way.
	 */
	private <T> T writeLocked(LockedAction<T> action) {
		rwLock.writeLock().lock();
		try {
			return action.run();
		} catch (LicenseException e) {
			throw new RuntimeException(e);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Must run before the file calls get non-empty paths; a later call with a non-null context
	 * keeps the first path, while a null context clears it.
	 */
	public void initialize(Context activity) {
		writeLocked(() -> {
			setFilePath(activity);
			return null;
		});
	}

	private Object setFilePath(Context activity) {
		if (activity != null) {
			// The early return keeps the path already chosen, so the folder move and the clean-up
			// below run only while filePath is unset.
			if (filePath != null) {
				return null;
			}
			// --- Blob data Security ---
			// if enable, use /data/data/package name/no_backup/.Cypher License
			// Information LT
			// if not, use /data/data/package name/files/.Cypher License
			// Information LT
			boolean result = initNoBackupPath(activity);
			if (!result) {
				// Fallback when the no-backup folder is unavailable or is the same folder; the
				// trailing slash matches the form set in initNoBackupPath.
				filePath = activity.getFilesDir().getPath() + "/.Cypher License Information LT/";
			}

			// Removes a license folder left under files/ckup, and ckup itself if that leaves it
			// empty; this runs on both branches above.
			File dir = new File(activity.getFilesDir(), "ckup");
			deleteLicenseDir(dir);

			Logger2.log("FileManager", "setFilePath:" + filePath);
		} else {
			// A null context resets the manager, so every path builder returns an empty string
			// until initialize is called again with a context.
			filePath = null;
		}

		return null;
	}

	/**
	 * Returns true only after pointing filePath at the no-backup license folder; an exception from
	 * getNoBackupFilesDir, or both folders resolving to the same absolute path, returns false with
	 * filePath untouched.
	 */
	private boolean initNoBackupPath(Context activity) {
		File newFolder;
		try {
			newFolder = activity.getNoBackupFilesDir();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		File oldFolder = new File(activity.getFilesDir(), ".Cypher License Information LT");

		newFolder = new File(newFolder, ".Cypher License Information LT");

		// Equal paths mean there is nothing to move; without this check the merge and link below
		// would be given the same folder as source and target.
		if (oldFolder.getAbsolutePath().equals(newFolder.getAbsolutePath())) {
			return false;
		}

		filePath = newFolder.getPath() + "/";

		// Both native calls return nothing, so their outcome cannot make this method return false
		// once filePath is set.
		renameOrMergeDir(oldFolder.getPath(), newFolder.getPath());
		linkBackupDir(oldFolder, newFolder);

		return true;
	}

	private native void renameOrMergeDir(String oldPath, String newPath);

	private native void createSymlink(String oldPath, String newPath, String targetPathRelative);

	/**
	 * Builds a path from the old folder's parent to the new folder and passes it, with both folder
	 * paths, to createSymlink. Example: parents /a/b/files and /a/b/no_backup split into ["", "a",
	 * "b", "files"] and ["", "a", "b", "no_backup"]; three leading parts match, so one "../" for
	 * files, then "no_backup/", then the folder name, giving "../no_backup/.Cypher License
	 * Information LT".
	 */
	private void linkBackupDir(File oldFolder, File newFolder) {
		String oldPath = oldFolder.getParentFile().getAbsolutePath();
		String[] oldFolders = oldPath.split("/");

		String newPath = newFolder.getParentFile().getAbsolutePath();
		String[] newFolders = newPath.split("/");

		int numCommon;
		int minLen = Math.min(oldFolders.length, newFolders.length);
		// Counts the leading path parts both parents share; the loop stops at the first
		// difference.
		for (numCommon = 0; numCommon < minLen; numCommon++) {
			if (!oldFolders[numCommon].equals(newFolders[numCommon])) {
				break;
			}
		}

		StringBuilder targetPathRelativeBuilder = new StringBuilder();

		// One "../" climbs out of each part of the old parent that is not shared.
		for (int i = numCommon; i < oldFolders.length; i++) {
			targetPathRelativeBuilder.append("../");
		}
		// Then descends through the new parent's remaining parts.
		for (int i = numCommon; i < newFolders.length; i++) {
			targetPathRelativeBuilder.append(newFolders[i]).append("/");
		}
		targetPathRelativeBuilder.append(".Cypher License Information LT");

		createSymlink(oldFolder.getPath(), newFolder.getPath(), targetPathRelativeBuilder.toString());
	}

	/*
	 * ---------------------------------------- Path / Save Files
	 * ----------------------------------------
	 */

	private String policiesPath(String serviceKey) {
		// Policy files live in Services/<uuid>/Policies/; an empty service path, meaning no base
		// folder, stays empty instead of becoming a bare relative "Policies/".
		String servicePath = servicesPath(serviceKey);
		if (servicePath.isEmpty()) {
			return "";
		}
		return servicePath + "Policies" + "/";
	}

	/**
	 * Builds base + "Services/" + formatted key + "/"; a null serviceKey throws
	 * NullPointerException in formatUuid.
	 */
	private String servicesPath(String serviceKey) {
		StringBuffer filePath = filePathBuffer();
		if (filePath.length() == 0) {
			return "";
		}
		return filePath.append("Services").append("/").append(formatUuid(serviceKey)).append("/").toString();
	}

	/**
	 * Returns a fresh buffer each call, so appending to it never alters filePath; empty when no
	 * path has been set.
	 */
	private StringBuffer filePathBuffer() {
		String path = filePath;
		if (path == null) {
			return new StringBuffer();
		}
		return new StringBuffer(path);
	}

	/**
	 * Android and app-defined device files share Services/<uuid>/Devices/.
	 */
	private String devicesPath(String serviceKey) {
		String servicePath = servicesPath(serviceKey);
		if (servicePath.isEmpty()) {
			return "";
		}
		return servicePath + "Devices" + "/";
	}

	/**
	 * Hyphenates a 32-character key as 8-4-4-4-12, e.g. "0123456789abcdef0123456789abcdef" becomes
	 * "01234567-89ab-cdef-0123-456789abcdef"; keys of 36 or any other length are used unchanged,
	 * so a key's undashed and dashed forms map to one folder.
	 */
	private String formatUuid(String serviceKey) {
		String strUuid = serviceKey;
		if (strUuid.length() != 36) {
			if (strUuid.length() == 32) {
				strUuid = new StringBuffer().append(strUuid.substring(0, 8)).append("-").append(strUuid.substring(8, 12))
						.append("-").append(strUuid.substring(12, 16)).append("-").append(strUuid.substring(16, 20))
						.append("-").append(strUuid.substring(20, 32)).toString();
			}
		}
		return strUuid;
	}

	/**
	 * Content and license files share Services/<uuid>/Contents/<formatted id>/.
	 */
	private String contentsDirectory(String serviceKey, String contentID) {
		String servicePath = servicesPath(serviceKey);
		if (servicePath.isEmpty()) {
			return "";
		}
		return servicePath + "Contents" + "/" + formatId(contentID) + "/";
	}

	/**
	 * contentID must be a decimal long, else parseLong throws NumberFormatException. Example:
	 * "255" gives "C000000FF"; values above 0xFFFFFFFF print more than eight digits, and negatives
	 * print as sixteen-digit two's-complement hex.
	 */
	private String formatId(String contentID) {
		return "C" + String.format("%08X", Long.parseLong(contentID));
	}

	/**
	 * The write flag is tested first, so passing both flags yields the write code; passing
	 * neither, or a type with no case here, leaves code 0. Example: a failed POLICY_FILE write
	 * gives 1220, a failed read 1221.
	 */
	private LicenseException createLicenseException(FileType type, boolean isFailedWrite, boolean isFailedRead) {
		LicenseException exc = new LicenseException();
		int code = 0;
		switch (type) {
		case SERVICE_FILE:
			if (isFailedWrite) {
				code = 1207;
			} else if (isFailedRead) {
				code = 1208;
			}
			break;
		case CONTENT_FILE:
			if (isFailedWrite) {
				code = 1214;
			} else if (isFailedRead) {
				code = 1215;
			}
			break;
		case POLICY_FILE:
			if (isFailedWrite) {
				code = 1220;
			} else if (isFailedRead) {
				code = 1221;
			}
			break;
		case LICENSE_FILE:
			if (isFailedWrite) {
				code = 1226;
			} else if (isFailedRead) {
				code = 1228;
			}
			break;
		case ANDROID_DEVICE_FILE:
		// Both device types report the same codes.
		case APPDEFINED_DEVICE_FILE:
			if (isFailedWrite) {
				code = 1400;
			} else if (isFailedRead) {
				code = 1401;
			}
			break;

		case HUK_FILE:
			if (isFailedWrite) {
				code = 1300;
			} else if (isFailedRead) {
				code = 1301;
			}
			break;
		case HIF_FILE:
			if (isFailedWrite) {
				code = 1302;
			} else if (isFailedRead) {
				code = 1303;
			}
			break;

		default:
			break;
		}
		exc.setErrorCode(code);
		return exc;
	}

	/**
	 * デバイスライセンスを取得
	 *
	 * @param serviceKey
	 * @return deviceLicenseList
	 */
	public List listDevices(String serviceKey) {
		return readLocked(() -> listDeviceFiles(serviceKey));
	}

	/**
	 * コンテンツライセンスを取得
	 *
	 * @param serviceKey
	 * @param contentId
	 * @return
	 */
	public List listContents(String serviceKey, String contentId) {
		return readLocked(() -> listContentFiles(serviceKey, contentId));
	}

	/**
	 * ファイル書き込み
	 *
	 * @param fileName
	 * @param data
	 * @param serviceKey
	 * @param contentID
	 * @param type
	 * @param isException
	 * @return
	 * @throws LicenseException
	 */
	public boolean writeFile(String fileName, byte[] data, String serviceKey, String contentID, FileType type,
			boolean isException) throws LicenseException {
		// Writes to different folders can proceed together under the shared lock; per-folder
		// ordering is left to NamedLockPool, keyed by the folder path.
		return readLockedChecked(() -> writeFileAt(serviceKey, contentID, type, fileName, data));
	}

	private Boolean writeFileAt(String serviceKey, String contentID, FileType type, String fileName, byte[] data)
			throws LicenseException {
		// An empty path is not rejected here; writeFileBytes turns it into a LicenseException.
		StringBuffer path = pathFor(serviceKey, contentID, type);
		return lockPool.runLocked(path.toString(), dirPath -> writeFileBytes(fileName, data, type, dirPath));
	}

	/**
	 * Creates missing parent folders, then replaces the file's contents with data. Returns true on
	 * success; an empty dirPath, a failed mkdirs, an unwritable file or an I/O error becomes a
	 * LicenseException with the type's write code, e.g. 1207 for SERVICE_FILE.
	 */
	private Boolean writeFileBytes(String fileName, byte[] data, FileType type, String dirPath)
			throws LicenseException {
		File file_dir = new File(dirPath);
		File file = new File(dirPath, fileName);

		FileOutputStream fo = null;
		try {
			if (dirPath.length() == 0) {
				// Caught by the catch for Exception below and turned into the write-failure code.
				throw new Exception("Fail to get file path.");
			}

			if (!file_dir.exists()) {
				if (!file_dir.mkdirs()) {
					throw new Exception("Fail to create directory.");
				}

			}
			// Create output stream
			fo = new FileOutputStream(file);
			// Is write enabled
			if (file.canWrite()) {
				// write permission
				fo.write(data);
			} else {
				// Error when unable to write
				Logger2.log("File can not write", file.getPath());
				throw new Exception();
			}
		// these are ignored and the write is still reported as done
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (NoSuchMethodException e) {
		} catch (ClassNotFoundException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (FileNotFoundException e) {
			// Raised for instance when fileName names an existing folder; it gets the same code as
			// other write failures.
			LicenseException exc = createLicenseException(type, true, false);
			exc.setStackTrace(e.getStackTrace());
			throw exc;
		} catch (IOException e) {
			LicenseException exc = createLicenseException(type, true, false);
			exc.setStackTrace(e.getStackTrace());
			throw exc;
		} catch (Exception e) {
			LicenseException exc = createLicenseException(type, true, false);
			exc.setStackTrace(e.getStackTrace());
			throw exc;
		} finally {
			// A close failure is also reported as a write failure, thrown from finally so it
			// replaces any exception already in flight.
			if (fo != null) {
				try {
					// Close stream
					fo.close();
				} catch (IOException e) {
					LicenseException exc = createLicenseException(type, true, false);
					exc.setStackTrace(e.getStackTrace());
					throw exc;
				}
			}
		}

		Logger2.log("File Create", String.format("Success : %s", file.getPath()));
		return true;
	}

	/**
	 * 指定したライセンスIDのファイル存在確認
	 *
	 * @param fileName
	 * @param serviceKey
	 * @param contentID
	 * @param type
	 * @return
	 */
	public boolean hasFile(String fileName, String serviceKey, String contentID, FileType type) {
		// False when no base folder is set or the type has no folder; otherwise true if an entry
		// named fileName exists there, file or folder.
		return readLocked(() -> fileExistsIn(serviceKey, contentID, type, fileName));
	}

	/**
	 * コンテンツディレクトリを削除
	 *
	 * @param serviceKey
	 * @param contentID
	 * @return
	 */
	public boolean deleteContent(String serviceKey, String contentID) {
		// Removes the whole Contents/<id>/ folder of one content with every file in it; true if
		// the folder no longer exists afterwards, including when it never did.
		return readLocked(() -> deleteContentDir(serviceKey, contentID));
	}

	/**
	 * 指定したディレクトリのファイル存在確認及び必須ファイルの確認
	 *
	 * @param fileName
	 * @param serviceKey
	 * @param contentID
	 * @param type
	 * @return
	 */
	public boolean checkDirectory(String fileName, String serviceKey, String contentID, FileType type) {
		// Besides requiring fileName to exist, treats any empty regular file in the folder as a
		// failure: the folder is then deleted and false returned.
		return readLocked(() -> checkDirectoryComplete(serviceKey, contentID, type, fileName));
	}

	/**
	 * ファイル読み込み
	 *
	 * @param fileName
	 * @param serviceKey
	 * @param contentID
	 * @param type
	 * @return
	 */
	public byte[] readFile(String fileName, String serviceKey, String contentID, FileType type) {
		// Returns the whole file, or null on any failure, since readFileBytes logs and swallows
		// its exceptions.
		return readLocked(() -> readFileFromDir(serviceKey, contentID, type, fileName));
	}

	/**
	 * ファイル削除
	 *
	 * @param fileName
	 * @param serviceKey
	 * @param contentID
	 * @param type
	 * @return
	 */
	public boolean deleteFile(String fileName, String serviceKey, String contentID, FileType type) {
		// Deletes fileName in the type's folder, with its whole tree if it is a folder; false if
		// it did not exist.
		return readLocked(() -> deleteFileOfType(serviceKey, contentID, type, fileName));
	}

	/**
	 * ライセンスファイルを別名でコピー
	 *
	 * @param licenseId
	 * @param newLicenseId
	 * @param serviceKey
	 * @param contentID
	 * @param type
	 * @throws LicenseException
	 */
	public void saveFile(String licenseId, String newLicenseId, String serviceKey, String contentID, FileType type)
			throws LicenseException {
		// Copies licenseId to newLicenseId inside the same folder, overwriting an existing
		// newLicenseId; failures surface as a LicenseException with the type's write code.
		readLockedChecked(() -> copyFileInPath(serviceKey, contentID, type, licenseId, newLicenseId));
	}

	/*
	 * ---------------------------------------- Delete Files
	 * ----------------------------------------
	 */

	/**
	 * ライセンスを全て削除
	 *
	 * @return
	 */
	public boolean deleteAll() {
		// The exclusive lock keeps every file call out while the base folder is removed.
		return writeLocked(() -> deleteAllLicenses());
	}

	private Object copyFileInPath(String serviceKey, String contentID, FileType type, String licenseId,
			String newLicenseId) throws LicenseException {

		StringBuffer path = pathFor(serviceKey, contentID, type);
		return lockPool.runLocked(path.toString(), dirPath -> copyFileContent(licenseId, newLicenseId, type, dirPath));
	}

	/**
	 * Copies through file channels with one transferTo call from position 0 over the source size.
	 * Failures opening either file, or an empty dirPath, map to the write code, even when it is
	 * the source that could not be opened.
	 */
	private Object copyFileContent(String licenseId, String newLicenseId, FileType type, String dirPath)
			throws LicenseException {
		File src = null;
		File dest = null;
		FileChannel inFC = null;
		FileChannel outFC = null;
		try {
			if (dirPath.isEmpty()) {
				throw new Exception("directory path is empty.");
			}

			File dirSrc = new File(dirPath);
			src = new File(dirSrc, licenseId);

			dest = new File(dirPath, newLicenseId);
			inFC = new FileInputStream(src).getChannel();
			outFC = new FileOutputStream(dest).getChannel();

			inFC.transferTo(0, inFC.size(), outFC);

		} catch (Exception e) {
			LicenseException exc = createLicenseException(type, true, false);
			exc.setStackTrace(e.getStackTrace());
			throw exc;
		} finally {
			// Close failures of either channel are reported as write failures too.
			if (inFC != null) {
				try {
					inFC.close();
				} catch (IOException e) {
					LicenseException exc = createLicenseException(type, true, false);
					exc.setStackTrace(e.getStackTrace());
					throw exc;
				}
			}
			if (outFC != null) {
				try {
					outFC.close();
				} catch (IOException e) {
					LicenseException exc = createLicenseException(type, true, false);
					exc.setStackTrace(e.getStackTrace());
					throw exc;
				}
			}
		}
		return null;
	}

	/**
	 * Maps CONTENT_FILE and LICENSE_FILE to the content folder, both device types to Devices,
	 * POLICY_FILE to Policies, and SERVICE_FILE, HUK_FILE and HIF_FILE to the service folder
	 * itself. Any other type, or no base folder, gives an empty buffer, which callers treat as
	 * failure; contentID is parsed only for the two content types.
	 */
	private StringBuffer pathFor(String serviceKey, String contentID, FileType type) {
		StringBuffer path = new StringBuffer();

		switch (type) {
		case CONTENT_FILE:
			path.append(contentsDirectory(serviceKey, contentID));
			break;
		case APPDEFINED_DEVICE_FILE:
		case ANDROID_DEVICE_FILE:
			path.append(devicesPath(serviceKey));
			break;
		case POLICY_FILE:
			path.append(policiesPath(serviceKey));
			break;
		case SERVICE_FILE:
		case HUK_FILE:
		case HIF_FILE:
			path.append(servicesPath(serviceKey));
			break;
		case LICENSE_FILE:
			path.append(contentsDirectory(serviceKey, contentID));
			break;
		default:
			break;
		}
		return path;
	}

	/**
	 * Null when no base folder is set; otherwise the listing runs under the per-path lock through
	 * runLockedSafely.
	 */
	private ArrayList listDeviceFiles(String serviceKey) {
		String dirPath = devicesPath(serviceKey);
		if (dirPath.isEmpty()) {
			return null;
		}
		return lockPool.runLockedSafely(dirPath, path -> listFileNames(path));
	}

	private ArrayList listContentFiles(String serviceKey, String contentID) {
		String dirPath = contentsDirectory(serviceKey, contentID);
		if (dirPath.isEmpty()) {
			return null;
		}
		return lockPool.runLockedSafely(dirPath, path -> listFileNamesAt(path));
	}

	/**
	 * Collects names of regular files directly in dirPath, skipping subfolders. Null when the
	 * folder is missing or unreadable, since listFiles then gives null, or has no entries; a
	 * folder holding only subfolders gives an empty list instead.
	 */
	private static ArrayList listFileNames(String dirPath) {
		ArrayList fileNames = new ArrayList();
		File directory = new File(dirPath);
		File[] files = directory.listFiles();

		if (files != null) {
			if (1 > files.length) {
				return null;
			} else {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						fileNames.add(files[i].getName());
					}
				}
				return fileNames;
			}
		} else {
			return null;
		}
	}

	/**
	 * Same result rules as listFileNames: null for a missing or entryless folder, an empty list
	 * when it holds only subfolders.
	 */
	private static ArrayList listFileNamesAt(String dirPath) {
		ArrayList fileNames = new ArrayList();
		File directory = new File(dirPath);
		File[] files = directory.listFiles();

		if (files != null) {
			if (1 > files.length) {
				return null;
			} else {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						fileNames.add(files[i].getName());
					}
				}
				return fileNames;
			}
		} else {
			return null;
		}
	}

	private Boolean fileExistsIn(String serviceKey, String contentID, FileType type, String fileName) {
		StringBuffer path = pathFor(serviceKey, contentID, type);
		if (path.length() == 0) {
			return false;
		}
		return lockPool.runLockedSafely(path.toString(), dirPath -> fileExists(fileName, dirPath));
	}

	private Boolean checkDirectoryComplete(String serviceKey, String contentID, FileType type, String fileName) {
		StringBuffer path = pathFor(serviceKey, contentID, type);
		if (path.length() == 0) {
			return false;
		}
		return lockPool.runLockedSafely(path.toString(), dirPath -> isDirectoryComplete(fileName, dirPath));
	}

	/**
	 * Null when no folder path can be built, before any lock is taken.
	 */
	private byte[] readFileFromDir(String serviceKey, String contentID, FileType type, String fileName) {
		StringBuffer path = pathFor(serviceKey, contentID, type);
		if (path.length() == 0) {
			return null;
		}
		return lockPool.runLockedSafely(path.toString(), p -> readFileBytes(fileName, type, p));
	}

	private Boolean deleteFileOfType(String serviceKey, String contentID, FileType type, String fileName) {
		StringBuffer path = pathFor(serviceKey, contentID, type);
		if (path.length() == 0) {
			return false;
		}
		return lockPool.runLockedSafely(path.toString(), dirPath -> deleteInDirectory(fileName, dirPath));
	}

	/**
	 * Always targets the content folder, whatever the file type.
	 */
	private Boolean deleteContentDir(String serviceKey, String contentID) {
		StringBuffer path = pathFor(serviceKey, contentID, FileType.CONTENT_FILE);
		if (path.length() == 0) {
			return false;
		}
		return lockPool.runLockedSafely(path.toString(), dirPath -> deletePath(dirPath));
	}

	private static Boolean fileExists(String fileName, String dirPath) {
		File file = new File(dirPath, fileName);
		return file.exists();
	}

	/**
	 * True only when the folder exists, holds fileName, can be listed and has no zero-length
	 * non-folder entry; only direct entries are checked. Finding one deletes the whole tree, and
	 * for service-level types that folder is Services/<uuid>/ itself, so its Devices, Policies and
	 * Contents subfolders go too.
	 */
	private Boolean isDirectoryComplete(String fileName, String dirPath) {
		File directory = new File(dirPath);
		if (!directory.exists()) {
			return false;
		}
		File file = new File(dirPath, fileName);
		if (!file.exists()) {
			return false;
		}
		File[] files = directory.listFiles();
		if (files == null) {
			return false;
		}
		for (File f : files) {
			if (!f.isDirectory() && f.length() == 0) {
				deleteRecursively(directory);
				return false;
			}
		}
		return true;
	}

	/**
	 * Sizes a buffer to the file length and reads in chunks of that size into a
	 * ByteArrayOutputStream. A zero-length file yields an empty array; a missing file fails to
	 * open and yields null. Any exception closes the streams, logs the type's read code (e.g. 1221
	 * for POLICY_FILE) and returns null instead of throwing.
	 */
	private byte[] readFileBytes(String fileName, FileType type, String dirPath) {
		byte[] bBuff = null;
		ByteArrayOutputStream bo = null;
		FileInputStream fi = null;
		try {
			File file = new File(dirPath, fileName);
			int size = (int) file.length();
			bBuff = new byte[size];

			int len;
			fi = new FileInputStream(file);
			bo = new ByteArrayOutputStream();
			while ((len = fi.read(bBuff)) > 0) {
				bo.write(bBuff, 0, len);
			}
			fi.close();
			fi = null;
			bo.close();
			// bBuff is replaced by the collected bytes, so the result is exactly what was read,
			// not the pre-sized buffer.
			bBuff = bo.toByteArray();
			bo = null;
		} catch (Exception e) {
			try {
				if (fi != null) {
					fi.close();
				}
				if (bo != null) {
					bo.close();
				}
			} catch (Exception ex) {
			}
			// Built only to log the read error code; never thrown.
			LicenseException exc = createLicenseException(type, false, true);
			Logger2.log("readFile error", dirPath.toString() + " ErrorCode : " + exc.getErrorCode());
			e.printStackTrace();
			return null;
		}
		return bBuff;
	}

	private Boolean deleteInDirectory(String fileName, String dirPath) {
		File file = new File(dirPath, fileName);
		return deleteFileTree(file);
	}

	/**
	 * Returns false without deleting when there is no application context or no base folder;
	 * otherwise removes the base tree and the old-location entry under getFilesDir, and returns
	 * true only if both are gone.
	 */
	private Boolean deleteAllLicenses() {
		Context context = ValleRexManager.getApplicationContext();
		if (context == null) {
			return false;
		}

		String filePathStr = filePathBuffer().toString();
		if (filePathStr.isEmpty()) {
			return false;
		}

		File filesDir = new File(filePathStr);
		deleteFileTree(filesDir);

		File oldFilesDir = new File(context.getFilesDir(), ".Cypher License Information LT");
		// File.delete removes a file, a link or an empty folder; a non-empty folder here stays and
		// makes the result false.
		oldFilesDir.delete();

		return !filesDir.exists() && !oldFilesDir.exists();
	}

	/**
	 * Depth-first removal that ignores each individual failure, so part of the tree may remain
	 * without any report.
	 */
	private void deleteRecursively(File root) {
		File[] allContents = root.listFiles();
		if (allContents != null) {
			for (File file : allContents) {
				deleteRecursively(file);
			}
		}
		root.delete();
	}

	/**
	 * Deletes the license folder inside tcmp_params, then tcmp_params itself only if nothing else
	 * is left in it.
	 */
	private void deleteLicenseDir(File tcmp_params) {
		File dir = new File(tcmp_params, ".Cypher License Information LT");
		deleteRecursively(dir); // Delete Directory under the specified
								// tcmp_params directory.

		File[] allContents = tcmp_params.listFiles();
		if (allContents != null) {
			if (allContents.length == 0) { // If the directory is empty
				tcmp_params.delete();
			}
		}
	}

	/**
	 * False for a missing root; for a folder, children are removed first with their results
	 * ignored, so the return value is whether the folder itself could be deleted, which fails if
	 * any child remained.
	 */
	private boolean deleteFileTree(File root) {
		if (!root.exists()) {
			Logger2.log("Delete File", "File No Exists : " + root.getPath());
			return false;
		}
		if (root.isFile()) {
			Logger2.log("Delete File", "SUCCESS : " + root.getPath());
			return root.delete();
		} else if (root.isDirectory()) {
			File[] children = root.listFiles();
			for (File file : children) {
				deleteFileTree(file);
			}
			Logger2.log("Delete Directory", "SUCCESS : " + root.getPath());
			return root.delete();
		}
		return false;
	}

	/**
	 * True whenever the path is gone afterwards, including when it never existed; deleteFileTree's
	 * own result is not used.
	 */
	private Boolean deletePath(String dirPath) {
		File file = new File(dirPath);
		deleteFileTree(file);

		if (file.exists()) {
			return false;
		}
		return true;
	}

}
