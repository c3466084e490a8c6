/*
 * A DocumentLoader that opens protected PDF files: each createDocument call returns a new
 * ProtectedDocument on the storage path given at construction.
 */
package app.cpd;

import app.document.Document;
import app.document.DocumentLoader;
import app.protection.ProtectedDocument;
import app.storage2.StoragePath;

/**
 * Creates the documents of protected PDF files (".cpd").
 */
public class CpdDocumentLoader extends DocumentLoader {
	/**
	 * Set once in the constructor and handed unchanged to every document this loader makes.
	 */
	private StoragePath storagePath;

	public CpdDocumentLoader(StoragePath storagePath) {
		this.storagePath = storagePath;
	}

	@Override
	public Document createDocument() {
		return new ProtectedDocument(this.storagePath);
	}
}
