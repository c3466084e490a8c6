/*
 * Base page renderer that keeps its document and a page list; dispose drops both references, so
 * the delegate must not be used after it.
 */
package app.document;

import app.error.ContentException;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDocumentDelegate implements PageRenderer {
    protected Document document;
    protected List pages;

    public BaseDocumentDelegate(Document document) {
        this.pages = new ArrayList();
        this.document = document;
    }

    @Override // app.document.PageRenderer
    public void dispose() throws ContentException {
        this.document = null;
        this.pages = null;
    }
}
