/*
 * Decrypts an encrypted response body and feeds the resulting XML to a SAX content handler. Its
 * header setters forward to a ResponseHeader that wrappers may share. Callers set the key and the
 * crypto id before decryptAndParse, and the status chosen beforehand decides whether the decrypted
 * text is parsed or only logged. The xml field is a separate string that is set and read directly;
 * decryption does not fill it.
 */
package app.drm2;

import app.license.response.ResponseException;
import app.license2.CommodityInfo;
import log.Logger2;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.crypto.CryptoHelper;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class CypherResponse {
	
    private String key;

    private int status;

    private String cryptoId;

    private String xml;

    private ResponseHeader header;

    /**
     * The no-argument form owns a fresh ResponseHeader. The other form takes one the caller keeps,
     * so the header setters here change the caller's object too.
     */
    public CypherResponse() {
        this.header = new ResponseHeader();
    }

    public CypherResponse(ResponseHeader header) {
        this.header = header;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Does nothing when the key or the crypto id is null, so both setters must run first.
     */
    public void decryptAndParse(CypherXmlParser sax, byte[] buf) {
        if (this.key == null) return;
        if (this.cryptoId == null) return;
        InputSource source;
        CryptoHelper helper = new CryptoHelper();
        // A one-element array used as an out parameter: decryptResponse leaves the decrypted text
        // in slot 0, and a null there becomes a ResponseException.
        String[] xml = new String[] { null };
        helper.decryptResponse(this.cryptoId, buf, this.key, xml);
        if (xml[0] == null) {
            throw new ResponseException("decryptoCoreXml is null.");
        }
        // A positive status skips parsing and only logs the decrypted text. A status of zero or
        // below sends the text to the handler.
        if (getStatus() > 0) {
            Logger2.log("CypherResponseEnvelope", xml[0]);
        } else {
            try {
                XMLReader reader = XMLReaderFactory.createXMLReader();
                // Turning off external entities keeps the parser from loading anything the
                // document refers to. A parser that rejects either feature simply continues.
                try {
                    // 外部エンティティを読み込まない
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException ignored) {
                    // パーサが未対応の場合はそのまま続行
                }
                reader.setContentHandler(sax);
                // The text is encoded as UTF-8 so the bytes match what the parser reads. Any
                // failure while creating the reader, encoding or parsing, including errors from
                // the handler, is wrapped in a ResponseException.
                source = new InputSource(new ByteArrayInputStream(xml[0].getBytes("utf-8")));
                reader.parse(source);
            } catch (Exception e) {
                throw new ResponseException("parse error occured in parseCore", e);
            }
        }
        // Clearing the crypto id means a second call returns early until setCryptoId runs again.
        // When an exception is thrown above, the id is left in place.
        this.cryptoId = null;
    }

    public void setSender(String sender) {
        this.header.setSender(sender);
    }

    public void setTimestamp(Date time) {
        this.header.setTimestamp(time);
    }

    public String getXml() {
		return this.xml;
	}

	public void setVersion(int version) {
        this.header.setVersion(version);
    }

    public void setCryptoId(String cryptoId) {
        this.cryptoId = cryptoId;
    }

    public CommodityInfo getHeaderBody() {
        return this.header.getHeader();
    }

    public void setCount(int count) {
        this.header.setCount(count);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setToken(String token) {
        this.header.setToken(token);
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public void setRegion(String region) {
        this.header.setRegion(region);
    }

    public void setLocale(String locale) {
        this.header.setLocale(locale);
    }

    public void setZone(String zone) {
        this.header.setZone(zone);
    }
}
