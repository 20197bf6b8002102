/*
 * Reads the guide XML with SAX into a list of channel guides, each holding its programs in
 * document order. Elements are matched by local name: Channel opens a guide and Name sets its
 * name. Program opens a program, and the text of its unixtime and ProgramName elements becomes its
 * time and title. parseTVGuide returns the handler's list, or null when parsing fails.
 */
package com.calritec.uyaniktvlib;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TVGuideSAXParser {
	
	 public class TvGuideXMLHandler extends DefaultHandler {

		private ArrayList<ChannelGuide> channelGuidesList;
	    
	    public TvGuideXMLHandler() {
	    	super();
	    	channelGuidesList = new ArrayList<ChannelGuide>();
	    }

	    public ArrayList<ChannelGuide> getChannelGuideList() {
			return channelGuidesList;
		}
	  
		/**
		 * These flags mark which text element is open, so characters collects text only inside
		 * Name, unixtime and ProgramName.
		 */
		Boolean inChannel = false;
	    Boolean inChannelName = false;
	    Boolean inProgram = false;
	    Boolean inProgramTime = false;
	    Boolean inProgramName = false;
	    
	    /**
	     * The element being filled. A Name or Program that appears before any Channel finds it
	     * null, so endElement throws and parseTVGuide returns null.
	     */
	    ChannelGuide currentChannelGuide = null;
	    Program currentProgramValue = null;
	    
	    String currentElementValue = "";
	    
	    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
	    	if (localName.equals("Channel")) {
	            inChannel = true;
	            currentChannelGuide = new ChannelGuide();
	        } else if (localName.equals("Name")) {
	            inChannelName = true;
	            // Clearing the buffer at each start keeps the text of one element out of the next.
	            currentElementValue = "";
	        } else if (localName.equals("Program")) {
	            inProgram = true;
	            currentProgramValue = new Program();
	        } else if (localName.equals("unixtime")) {
	            inProgramTime = true;
	            currentElementValue = "";
	        } else if (localName.equals("ProgramName")) {
	            inProgramName = true;
	            currentElementValue = "";
	        }
	    }
	    
	    public void endElement(String namespaceURI, String localName, String qName) {
	    	if (localName.equals("Channel")) {
	    		inChannel = false;
	    		channelGuidesList.add(currentChannelGuide);
	    	} else if (localName.equals("Name")) {
	    		inChannelName = false;
	    		currentChannelGuide.setName(currentElementValue);
	    	} else if (localName.equals("Program")) {
	    		inProgram = false;
	    		currentChannelGuide.addProgram(currentProgramValue);
	    	} else if (localName.equals("unixtime")) {
	    		inProgramTime = false;
	    		currentProgramValue.setTime(currentElementValue);
	    	} else if (localName.equals("ProgramName")) {
	    		inProgramName = false;
	    		currentProgramValue.setName(currentElementValue);
	    	}
	    }
	    
	    public void characters(char ch[], int start, int length) {
	    	if (inChannelName || inProgramTime || inProgramName) {
	    		// SAX may deliver one element's text in several chunks, so each chunk is appended
	    		// rather than assigned.
	    		currentElementValue += new String(ch, start, length);     
	    	}
	    }
	}

	 public class Program {
		 
		 public Program() {}
		 
		 /**
		  * Start time as epoch seconds in text form, converted by TVGuideManager; it stays null
		  * until a unixtime element ends.
		  */
		 String time = null;
		 String name = null;
		 
		 public void setTime(String time) {
			 this.time = time;
		 }
		 
		 public void setName(String name) {
			 this.name = name;
		 }
		 
		 public String getTime() {
			 return time;
		 }
		 
		 public String getName() {
			 return name;
		 }
		 
	}
	 
	 public class ChannelGuide {
		 
		 public ChannelGuide() {}
		 
		 String name = null;
		 private ArrayList<Program> programsList;
		 
		 {
			 // The list exists from construction, so getProgramsList never returns null.
			 programsList = new ArrayList<Program>();
		 }
		 
		 public void setName(String name) {
			 this.name = name;
		 }
		 
		 public String getName() {
			 return name;
		 }
		 
		 public void addProgram(Program program) {
			 programsList.add(program);
		 }
		 
		 public ArrayList<Program> getProgramsList() {
			return programsList;
		 }
		
	}
	 
	 public ArrayList<ChannelGuide> parseTVGuide(InputStream in) {
		 try 
		 {
			 SAXParserFactory factory = SAXParserFactory.newInstance();
			 // Namespace awareness makes the parser fill in localName, which the handler compares
			 // against.
			 factory.setNamespaceAware(true);
		     SAXParser parser = factory.newSAXParser();
			 XMLReader xmlreader = parser.getXMLReader();
			 try {
				 // Turns off the loading of external entities; a parser that rejects these
				 // features is used as it is.
				 xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				 xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 } catch (Exception e) {
				 // parser does not support these features
			 }
			 TvGuideXMLHandler tvGuideXMLhandler = new TvGuideXMLHandler();
			 xmlreader.setContentHandler(tvGuideXMLhandler);
			 InputSource inputSource = new InputSource(in);
			 // The stream is not closed here; the caller closes it.
			 xmlreader.parse(inputSource);		 
			 return tvGuideXMLhandler.getChannelGuideList();
	     
		 } 
		 catch (Exception e) 
		 {
			 Log.w("parseTVGuide", e);
		     return null;
		 }
	 }

	
}
