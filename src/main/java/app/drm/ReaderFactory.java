/*
 * Creates a DrmFile for the stored path, passing the loader's enabled flag as whether page caching
 * is on.
 */
package app.drm;

import app.document.Document;
import app.document.DocumentLoader;
import app.storage2.StoragePath;

public class ReaderFactory extends DocumentLoader {
	private StoragePath storagePath;

	public ReaderFactory(final StoragePath storagePath) {
		this.storagePath = storagePath;
	}

	@Override
	public Document createDocument() {
		return new DrmFile(this.storagePath, this.enabled);
	}
}
