package app.viewer;

import app.error.ErrorInfo;

/**
 * The outcome of a document opener (see {@link app.document.DocumentOpener}); the values are
 * {@link LicenseResult}'s. Readers pass {@link #getResultCode()} or {@link #getMessage()} on to the
 * document's listeners.
 */
public interface ErrorResult extends ErrorInfo {
    /** The message with the result's name, as "text [NAME]". */
    String getResultCode();
}
