/*
 * Reads an XML message document from a stream with SAX and collects the text of its Message and
 * AdViewUrl elements into a MessageInfo. parseMessageXML builds a namespace-aware reader, attaches
 * a fresh MessageXMLHandler, parses, and then returns that handler's MessageInfo. Any failure is
 * logged and yields null instead. The handler uses one text buffer for both elements: a start tag
 * clears it, character events append to it while inside either element, and the end tag copies it
 * into the matching MessageInfo field.
 */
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

public class MessageSAXParser {
    public MessageInfo parseMessageXML(InputStream xmlFile) {
        MessageInfo messageInfo = null;
        Log.w("parseMessageXML", "Start");
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // The handler matches tags on localName only. SAX parsers may leave localName empty
            // when namespace processing is off, so this setting is needed for any tag to match.
            parserFactory.setNamespaceAware(true);
            SAXParser parser = parserFactory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            // Do not resolve external entities
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // Feature not supported by this parser
            }
            MessageXMLHandler messageXmlHandler = new MessageXMLHandler();
            xmlReader.setContentHandler(messageXmlHandler);
            InputSource inputSource = new InputSource(xmlFile);
            // If parse throws, the catch below skips the assignment, so the caller gets null
            // rather than partly filled data.
            xmlReader.parse(inputSource);
            Log.w("parseMessageXML", "Parse");
            messageInfo = messageXmlHandler.getMessageInfo();
        } catch (Exception e) {
            Log.w("parseMessageXML", e);
        }
        return messageInfo;
    }

    public class MessageXMLHandler extends DefaultHandler {

        /**
         * A handler holds one MessageInfo. If the document has several Message elements, only the
         * last one's text is kept, because each end tag overwrites the field.
         */
        MessageInfo messageInfo = new MessageInfo();

        Boolean inUserMessage = false;
        Boolean inAdViewUrl = false;
        String currentElementValue = "";

        // Called when tag starts
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (localName.equals("Message")) {
                inUserMessage = true;
                currentElementValue = "";
            } else if (localName.equals("AdViewUrl")) {
                inAdViewUrl = true;
                currentElementValue = "";
            }
        }

        // Called when tag closing
        @Override
        public void endElement(String uri, String localName, String qName) {
            if (localName.equals("Message")) {
                inUserMessage = false;
                messageInfo.setUserMessage(currentElementValue);
            } else if (localName.equals("AdViewUrl")) {
                inAdViewUrl = false;
                messageInfo.setAdViewUrl(currentElementValue);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text is appended because SAX may split one element's text over several characters
            // calls. Text from child elements nested inside Message or AdViewUrl is collected too.
            if (inUserMessage || inAdViewUrl) {
                currentElementValue += new String(ch, start, length);
            }
        }

        public MessageInfo getMessageInfo() {
            return this.messageInfo;
        }

    }

    /**
     * A plain holder. A field stays null when its element never closed in the parsed document.
     */
    public static class MessageInfo {
        private String userMessage = null;
        private String adViewUrl = null;

        public String getAdViewUrl() {
            return adViewUrl;
        }

        public String getUserMessage() {
            return userMessage;
        }

        public void setAdViewUrl(String url) {
            adViewUrl = url;
        }

        public void setUserMessage(String message) {
            userMessage = message;
        }
    }

}
