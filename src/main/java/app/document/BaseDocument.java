/*
 * Base for documents: keeps the storage path, a lazily created item list and listeners, and gives
 * subclasses notify methods that fan each document event out to every listener in registration
 * order.
 */
package app.document;

import app.error.ContentException;

import app.storage2.StoragePath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseDocument implements Document {

    protected StoragePath info;
    /**
     * Plain ArrayList: adding a listener from inside a callback makes the running iterator throw
     * ConcurrentModificationException, and a listener added twice receives each event twice.
     */
    protected List listeners;
    protected List items;

    public BaseDocument(StoragePath path) {
        this.listeners = new ArrayList();
        this.info = path;
    }

    /**
     * Goes through getItems, so calling it also creates the empty list when none exists yet.
     */
    @Override // app.document.Document
    public boolean hasItems() {
        return getItems().size() > 0;
    }

    @Override // app.document.Document
    public void addListener(Document.DocumentListener listener) {
        this.listeners.add(listener);
    }

    @Override // app.document.Document
    public StoragePath getInfo() {
        return this.info;
    }

    /**
     * Never returns null: the list is created on the first call and the same list is returned
     * afterwards.
     */
    public List getItems() {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        return this.items;
    }

    protected void notifyDocumentLoaded() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((Document.DocumentListener) it.next()).onDocumentLoaded();
        }
    }

    protected void notifyInfoChanged(String name, String value) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((Document.DocumentListener) it.next()).onInfoChanged(name, value);
        }
    }

    protected void notifyDocumentModified() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((Document.DocumentListener) it.next()).onDocumentModified();
        }
    }

    /**
     * A ContentException from one listener propagates to the caller and the listeners after it are
     * not notified.
     */
    protected void notifyPasswordRequired() throws ContentException {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((Document.DocumentListener) it.next()).onPasswordRequired();
        }
    }

    protected void notifyDocumentRendered() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((Document.DocumentListener) it.next()).onDocumentRendered();
        }
    }

    protected void notifyDocumentClosed() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((Document.DocumentListener) it.next()).onDocumentClosed();
        }
    }
}
