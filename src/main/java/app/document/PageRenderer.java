/*
 * Renders one page to a bitmap or thumbnail at a given scale, reports its width and height, and
 * releases it on dispose.
 */
package app.document;

import android.graphics.Bitmap;

import app.error.ContentException;

public interface PageRenderer {
    void dispose() throws ContentException;

    int getPageHeight() throws ContentException;

    Bitmap renderPage(float scale) throws ContentException;

    Bitmap renderThumbnail(float scale) throws ContentException;

    int getPageWidth() throws ContentException;
}
