/*
 * SAX content handler base that gathers each element's text and hands it to a subclass when the
 * element closes. startElement and endElement both reset elementValue to a fresh buffer, and
 * characters appends every text chunk to it. endElement calls element2Object with the local name
 * while the text is still there, so a subclass reads getElementValue and stores what it builds in
 * parseResult. The helpers turn element text into dates or ints and reject empty required fields.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import java.util.Date;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.xml.InvalidXmlException;
import jp.co.ralbedor.android.vallerex.license.util.DateUtil;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public abstract class CypherXmlParser extends DefaultHandler
{
	protected StringBuilder elementValue;
	protected Object parseResult;

	@Override
	public void characters(char[] ch, int start, int length)
	{
		String s = new String(ch, start, length);
		// A parser may split one text node over several calls, so chunks are appended rather than
		// replaced; this relies on startElement having created the buffer first.
		elementValue.append(s);
	}
	
	protected boolean checkEmpty(String value, String fieldName)
	{
		boolean result = false;
		
		// Returns false when the value has text; null or "" throws InvalidXmlException, with the
		// field name in brackets before "value is empty."
		if (null == value ||  0 == value.length()) 
		{
			String message = String.format("[%1$s]value is empty.", fieldName);
			throw new InvalidXmlException(message);
		}
		
		return result;
	}
	
	abstract protected void element2Object(String name);
	
	@Override
	public void endDocument()
	{
	}

	@Override
	public void endElement(String uri, String localName, String qname)
	{
		// Runs before the reset below so the subclass still sees this element's text.
		element2Object(localName);

		elementValue = new StringBuilder();
	}

	public StringBuilder getElementValue()
	{
		return elementValue;
	}

	public Object getParseResult()
	{
		return parseResult;
	}
		
	protected Date parseDate(String value)
	{
		Date d = null;
		
		// Only non-empty text is converted, read as GMT with the pattern below; null or "" gives
		// null.
		if (null != value &&  0 != value.length())
			d = DateUtil.stringToDateGMT("yyyy/MM/dd HH:mm:ss", value);
		
		return d;
	}
	
	protected int parseInt(String value)
	{
		// -1 marks a missing value; non-numeric text still throws NumberFormatException from
		// Integer.parseInt.
		int r = -1;
		
		if (null != value &&  0 != value.length())
			r = Integer.parseInt(value);
			
		return r;
	}
	
	@Override
	public void startDocument()
	{
	}

	@Override
	public void startElement(String uri, String localName, String qname, Attributes a)
	{
		elementValue = new StringBuilder();
	}
}
