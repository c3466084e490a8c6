/*
 * Builds the DialogSettings used by the license dialogs. Defaults come from the service info and
 * footer flags. When the service info carries a custom XML string, it is parsed by
 * CustomXMLParser, which writes its overrides into that same DialogSettings object.
 */
package jp.co.ralbedor.android.vallerex.license.dialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleFooterFlag;
import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleServiceInfo;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class CustomXMLReader {
	static public DialogSettings readCustomXML(CapsuleServiceInfo meta_info, CapsuleFooterFlag footer_flag) {
		DialogSettings dialog_settings = new DialogSettings(meta_info, footer_flag);
		// info id 13 holds the custom dialog XML
		String custom_xml_str = meta_info.getInfoStringWithId(13);
		// Without custom XML, the defaults are returned unchanged.
		if (custom_xml_str != null) {
			dialog_settings = remakeCustomXML(dialog_settings, custom_xml_str);
		}
		return dialog_settings;
	}
	static private DialogSettings remakeCustomXML(DialogSettings dialog_settings, String custom_xml_str) {
		// The parser receives the settings object, so parsed values overwrite the defaults in
		// place.
		CustomXMLParser parser = new CustomXMLParser(dialog_settings);
		StringReader isr = null;
		try {
			isr = new StringReader(removeBOM(custom_xml_str));
			InputSource is = new InputSource(isr);
			is.setEncoding("UTF-8");

			XMLReader xr = XMLReaderFactory.createXMLReader();
			try {
				// Turning off external entities stops the XML from making the reader load outside
				// resources. If the reader rejects these features, it keeps its own defaults.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support these features; keep its defaults
			}
			xr.setContentHandler(parser);
			xr.parse(is);	
		} catch (SAXException e) {
			// Parse errors are only printed. The method still returns the parser's result, so
			// values written before the error are kept.
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(isr != null) {
				isr.close();
			}
		}
		
		return (DialogSettings) parser.getParseResult();
	}

	static private String removeBOM(String custom_xml_str) {
		return (Integer.toHexString((int)custom_xml_str.charAt(0)).equals("feff"))
				? custom_xml_str.substring(1) : custom_xml_str;
	}
}
