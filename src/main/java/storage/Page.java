package storage;

/**
 * One content file of a package: its stored file name and its index in the package's storage.
 * Pages sort by file name.
 */
public class Page implements Comparable<Page> {

	private final String path;
	private final int index;

	public Page(String path, int index) {
		this.path = path;
		this.index = index;
	}

	/** @return the storage index the engine knows the page by */
	public int getIndex() {
		return index;
	}

	@Override
	public int compareTo(Page other) {
		String a = path == null ? "" : path;
		String b = other.path == null ? "" : other.path;
		int result = a.compareTo(b);
		return result != 0 ? result : Integer.compare(index, other.index);
	}
}
