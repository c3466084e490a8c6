/*
 * Picks a document loader by file extension: cpd, dlst and pdf each map to their own loader class.
 */
package drm.login;

import android.text.TextUtils;

import app.document.DocumentLoader;
import app.storage2.StoragePath;
import app.cpd.CpdDocumentLoader;
import app.drm.ReaderFactory;
import app.viewer2.PageFactory;

public class ContentHandlerFactory implements DocumentLoader.DocumentLoaderFactory
{
	@Override
	public DocumentLoader create(StoragePath file)
	{
		String ext = DocumentLoader.getFileExtension(file.getPath());
		// A missing or unlisted extension yields null, and matching is exact, so "PDF" is not
		// recognized.
		if(TextUtils.isEmpty(ext))
			return null;
		if(ext.equals("cpd"))
			return new CpdDocumentLoader(file);
		if(ext.equals("dlst"))
			return new ReaderFactory(file);
		if(ext.equals("pdf"))
			return new PageFactory(file);
		return null;
	}
}
