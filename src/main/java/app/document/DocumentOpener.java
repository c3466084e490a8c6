/*
 * Opens a document in an activity, returning an ErrorResult or throwing ContentException.
 */
package app.document;

import app.viewer.ErrorResult;

import app.error.ContentException;

import android.app.Activity;

public interface DocumentOpener {
    ErrorResult openDocument(Document doc, boolean encrypted, Activity activity) throws ContentException;
}
