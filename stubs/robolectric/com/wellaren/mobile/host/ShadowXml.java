/*
 * Host piece for Robolectric, not app code. On Robolectric's SDK 35 runtime android.util.Xml.parse
 * needs the native Expat library, which the host lacks. This shadow does the same parse with the
 * JDK's namespace-aware SAX parser, driving the caller's ContentHandler.
 */
package com.wellaren.mobile.host;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			parse(new InputSource(new StringReader(xml)), contentHandler);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Implementation
	protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
		parse(new InputSource(in), contentHandler);
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
		InputSource source = new InputSource(in);
		// E.g. UTF_8 becomes UTF-8, and ISO_8859_1 becomes ISO-8859-1.
		source.setEncoding(encoding.name().replace('_', '-'));
		parse(source, contentHandler);
	}

	private static void parse(InputSource source, ContentHandler contentHandler) throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(source);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
