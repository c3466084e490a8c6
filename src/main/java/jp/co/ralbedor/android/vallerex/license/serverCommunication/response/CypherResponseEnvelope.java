/*
 * Wraps a server response: plain result and description fields, the IV and encrypted payload, and
 * a body object whose service fields it exposes by delegation. parseCore decrypts the payload with
 * CRCrypto, then either logs the XML or feeds it to a SAX handler, so setIv and setEncryptedData
 * must come first. A wrapping response class can pass in its own body subclass, so both classes
 * then read and write the same object.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.response;

import java.io.ByteArrayInputStream;
import java.util.Date;

import log.Logger2;
import jp.co.ralbedor.android.vallerex.crypto.CRCrypto;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.ServiceInfoTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.xml.InvalidXmlException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class CypherResponseEnvelope {

	/**
	 * When above zero, parseCore logs the decrypted XML instead of parsing it. At zero or below it
	 * parses.
	 */
	private int description;
	private String result;
	private String iv;
	private String encryptedData;

	private CypherResponseBody resbody;

	public CypherResponseEnvelope() {
		this.resbody = new CypherResponseBody();
	}

	/**
	 * Keeps the caller's body rather than a copy. The subclass-specific fields and the service
	 * fields set through this envelope therefore live in one object.
	 */
	public CypherResponseEnvelope(CypherResponseBody resbody) {
		this.resbody = resbody;
	}

	public int getDescription() {
		return this.description;
	}

	public String getEncryptedData() {
		return encryptedData;
	}

	public String getIv() {
		return iv;
	}

	/**
	 * This and the other delegating accessors call resbody directly and throw NullPointerException
	 * if the constructor was given null.
	 */
	public String getMode() {
		return this.resbody.getMode();
	}

	public String getResult() {
		return result;
	}

	/**
	 * Returns null when the body is null, unlike the other delegating getters.
	 */
	public Date getServerTime() {
		if (resbody == null) {
			return null;
		}
		return resbody.getServerTime();
	}

	public int getServiceFlags() {
		return resbody.getServiceFlags();
	}

	public String getServiceId() {
		return resbody.getServiceId();
	}

	public ServiceInfoTag getServiceInfo() {
		return resbody.getServiceInfo();
	}

	public String getServiceKey() {
		return resbody.getServiceKey();
	}

	public String getServiceName() {
		return resbody.getServiceName();
	}

	/**
	 * Returns at once if the IV or the payload is missing. Because the payload is cleared at the
	 * end, a second call after a success does nothing. Any exception from encoding or SAX parsing
	 * is rethrown as InvalidXmlException with its cause.
	 */
	public void parseCore(CypherXmlParser handler, byte[] key) {
		if (iv == null || encryptedData == null) {
			return;
		}

		// XMLの解析
		CRCrypto crypto = new CRCrypto();

		// One-element out-parameter for decryptResponseXML. The check below treats a null element
		// 0 as a failed decrypt and throws InvalidXmlException.
		String[] decryptoCoreXml = new String[1];
		crypto.decryptResponseXML(encryptedData, key, iv, decryptoCoreXml);
		if (decryptoCoreXml[0] == null)
			throw new InvalidXmlException("decryptoCoreXml is null.");

		// Debug path: the XML is only logged, so the handler receives no events and no fields are
		// filled.
		if (this.getDescription() > 0) {
			// デバグ
			Logger2.log("CypherResponseEnvelope", decryptoCoreXml[0]);
		}
		else
		{
			try {
				// XML解析
				XMLReader reader = XMLReaderFactory.createXMLReader();
				// 外部エンティティを解決しない（未対応のパーサではそのまま続行）
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
				}
				reader.setContentHandler(handler);
		
				// The XML is turned into UTF-8 bytes, and the parser reads them as a byte stream.
				InputSource source = new InputSource(new ByteArrayInputStream(
							decryptoCoreXml[0].getBytes("utf-8")));

				reader.parse(source);
			} catch (Exception e) {
				throw new InvalidXmlException("parse error occured in parseCore",e);
			}
		}

		// Reached only after a successful decrypt and then a parse or log. A failed call leaves
		// the payload in place for another attempt.
		encryptedData = null;
	}

	/**
	 * Setters below write through to resbody, so a body shared with a wrapping response sees the
	 * new values immediately.
	 */
	public void setAlgorithm(String algorithm) {
		this.resbody.setAlgorithm(algorithm);
	}

	public void setDescription(int description) {
		this.description = description;
	}

	public void setEncryptedData(String encryptedData) {
		this.encryptedData = encryptedData;
	}

	public void setHardwareInfo(int hardwareInfo) {
		this.resbody.setHardwareInfo(hardwareInfo);
	}

	public void setIv(String iv) {
		this.iv = iv;
	}

	public void setMode(String mode) {
		this.resbody.setMode(mode);
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setServerTime(Date serverTime) {
		this.resbody.setServerTime(serverTime);
	}

	public void setServiceFlags(int serviceFlags) {
		this.resbody.setServiceFlags(serviceFlags);
	}

	public void setServiceId(String serviceId) {
		this.resbody.setServiceId(serviceId);
	}

	public void setServiceInfo(ServiceInfoTag serviceInfo) {
		this.resbody.setServiceInfo(serviceInfo);
	}

	public void setServiceKey(String serviceKey) {
		this.resbody.setServiceKey(serviceKey);
	}

	public void setServiceName(String serviceName) {
		this.resbody.setServiceName(serviceName);
	}
}
