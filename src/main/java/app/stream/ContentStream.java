package app.stream;

import java.io.IOException;
import java.io.InputStream;

import jp.co.ralbedor.android.vallerex.capsule.ContentFacade;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;

/**
 * Reads one page of a loaded protected content: the decrypted bytes come from the facade's
 * {@link ContentReader} for that page. Closing the stream unloads the page's reader.
 */
public class ContentStream extends InputStream {

	private final ContentFacade facade;

	private final int page;

	private ContentReader reader;

	public ContentStream(ContentFacade facade, int page) {
		this.facade = facade;
		this.page = page;
		this.reader = facade.getContentReaderOnPage(page);
	}

	private ContentReader reader() throws IOException {
		if (reader == null) {
			throw new IOException("no content reader for page " + page);
		}
		return reader;
	}

	@Override
	public int read() throws IOException {
		return reader().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		long r = reader().read(b, off, len);
		// The reader answers 0 or a negative count at the end of the page.
		return r <= 0 ? -1 : (int) r;
	}

	@Override
	public long skip(long n) throws IOException {
		return n <= 0 ? 0 : reader().skip(n);
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(reader().available(), Integer.MAX_VALUE);
	}

	@Override
	public void close() throws IOException {
		if (reader != null) {
			reader = null;
			facade.unloadContentReaderOnPage(page);
		}
	}
}
