/*
 * Abstract provider type with a static factory method taking a document.
 */
package app.document;

public abstract class DocumentProvider {

    public static DocumentProvider create(Document document) {
        return null;
    }
}
