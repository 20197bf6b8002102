package com.calritec.uyaniktvlib;

import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the text of the Version element of a saved channels XML, so it can be compared with the
 * version the server announces.
 */
public class ChannelsVersionXmlParser {

    /**
     * Returns "0.0.0" when parsing fails or the document has no Version element, so any server
     * version then counts as newer.
     */
    public String parseVersion(InputStream is) {
        String version = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            // Do not resolve external entities
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // Feature not supported by this parser
            }
            VersionXMLHandler handler = new VersionXMLHandler();
            xmlReader.setContentHandler(handler);
            xmlReader.parse(new InputSource(is));
            version = handler.version;
        } catch (Exception e) {
            Log.w("parseVersion", e);
        }
        return version != null ? version : "0.0.0";
    }

    private static class VersionXMLHandler extends DefaultHandler {
        String version = null;
        boolean inVersion = false;
        String currentElementValue = "";

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (localName.equals("Version")) {
                inVersion = true;
                currentElementValue = "";
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (localName.equals("Version")) {
                inVersion = false;
                version = currentElementValue.trim();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (inVersion) {
                currentElementValue += new String(ch, start, length);
            }
        }
    }
}
