package loader;

import android.content.Context;

import java.io.File;

/**
 * Loads a native library of the app by name and tells where it was found.
 */
public final class LibraryPathResolver {

	private LibraryPathResolver() {
	}

	/**
	 * Loads lib&lt;name&gt;.so (System.loadLibrary; an UnsatisfiedLinkError is passed on).
	 * @param context アプリケーションコンテキスト
	 * @param name ライブラリ名 (lib と .so を除く)
	 * @param version ライブラリのバージョン (the library file carries no version)
	 * @return the loaded file's path: from the app's native library folder, else from
	 *         java.library.path; null when neither holds it
	 */
	public static String getLibraryPath(Context context, String name, String version) {
		System.loadLibrary(name);
		String fileName = System.mapLibraryName(name);
		String nativeDir = context.getApplicationInfo().nativeLibraryDir;
		if (nativeDir != null && new File(nativeDir, fileName).isFile()) {
			return new File(nativeDir, fileName).getPath();
		}
		String searchPath = System.getProperty("java.library.path", "");
		for (String dir : searchPath.split(File.pathSeparator)) {
			File file = new File(dir, fileName);
			if (!dir.isEmpty() && file.isFile()) {
				return file.getPath();
			}
		}
		return null;
	}
}
