package app.viewer2;

import app.document.Document;
import app.document.DocumentLoader;
import app.storage2.StoragePath;

/**
 * Creates Foxit viewer documents
 */
public class PageFactory extends DocumentLoader {
	private StoragePath context;

	/**
	 * Create a factory
	 * @param context passed to each created document
	 */
	public PageFactory(StoragePath context) {
		this.context = context;
	}
	@Override
	public Document createDocument() {
		// Each call builds a new FoxitViewer, and all of them share the one StoragePath given to
		// the factory.
		return new FoxitViewer(context);

	}
}
