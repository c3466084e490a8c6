/*
 * Contract for an opened document: display into an activity, page access, layout and direction,
 * and listener registration for load, render, info, password, modification and close events.
 */
package app.document;

import android.app.Activity;

import app.storage2.StoragePath;

import app.error.ContentException;

public interface Document {
    int getPageLayout() throws ContentException;

    /**
     * Empty bodies for five callbacks; onDocumentModified has none here, so each concrete subclass
     * must still implement it.
     */
    abstract class DocumentListenerAdapter implements DocumentListener {
        @Override // app.document.Document.DocumentListener
        public void onDocumentClosed() {
        }

        @Override // app.document.Document.DocumentListener
        public void onPasswordRequired() {
        }

        @Override // app.document.Document.DocumentListener
        public void onInfoChanged(String name, String value) {
        }

        @Override // app.document.Document.DocumentListener
        public void onDocumentLoaded() {
        }

        @Override // app.document.Document.DocumentListener
        public void onDocumentRendered() {
        }
    }
    interface DocumentListener {
        void onDocumentClosed();

        /**
         * The only callback that may throw ContentException, which BaseDocument's
         * notifyPasswordRequired passes on to its caller.
         */
        void onPasswordRequired() throws ContentException;

        void onInfoChanged(String name, String value);

        void onDocumentModified();

        void onDocumentLoaded();

        void onDocumentRendered();
    }

    void display(Activity activity, boolean encrypted, boolean drm) throws ContentException;

    void close() throws ContentException;

    void addListener(DocumentListener listener);

    int getPageCount();

    StoragePath getInfo();

    PageRenderer getPage(int index) throws ContentException;

    int getPageDirection() throws ContentException;

    boolean hasItems();
}
