/*
 * Builds the dialog string store for a capsule: a LocalizedStrings seeded from the capsule info
 * and auth settings, then filled from the XML held under info ID 13 when present. Parsing uses SAX
 * with an AuthXmlHandler wrapped around the store. Caught SAX and I/O errors are only printed, so
 * a result is still returned.
 */
package app.license.alert;

import flags.AuthSettings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Loads the XML authentication configuration of a capsule.
 */
public abstract class XmlConfigLoader {

    /**
     * Load a XML configuration.
     * @param info CapsuleServiceInfo object.
     * @param authSettings auth settings
     * @return LocalizedStrings object.
     */
    public static LocalizedStrings load(CapsuleServiceInfo info, AuthSettings authSettings) {
        // info must be non-null here, since its info string is read right after the store is
        // built.
        LocalizedStrings store = new LocalizedStrings(info, authSettings);
        String xml = info.getInfoStringWithId(13);

        if (xml != null) {
            store = XmlConfigLoader.parseInto(store, xml);
        }

        return store;
    }

    private static String stripByteOrderMark(String xmlString) {
        // Expects a non-empty string, because charAt(0) throws on an empty one. A leading U+FEFF
        // byte order mark is dropped before parsing.
        String hex =  Integer.toHexString(xmlString.charAt(0));
        if (hex.equals("feff")) {
            return xmlString.substring(1);
        }
        else {
            return xmlString;
        }
    }

    private static LocalizedStrings parseInto(LocalizedStrings store, String source) {
        CypherXmlParser handler = new AuthXmlHandler(store);
        StringReader stringReader = null;

        try {
            stringReader = new StringReader(stripByteOrderMark(source));
            InputSource inputSource = new InputSource(stringReader);
            // SAX ignores this encoding when a character stream is supplied; the text is already
            // decoded.
            inputSource.setEncoding("UTF-8");
            XMLReader xreader = XMLReaderFactory.createXMLReader();
            // Do not resolve external entities.
            try {
                xreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // The parser does not support these features.
            }
            xreader.setContentHandler(handler);
            xreader.parse(inputSource);
        } catch (SAXException se) {
            se.printStackTrace();
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (stringReader != null) {
                stringReader.close();
            }
        }

        // Returns the handler's parse result even after a caught error, holding whatever was
        // filled in before the failure.
        return (LocalizedStrings) handler.getParseResult();
    }
}
