/*
 * Parses a channels XML stream with SAX into a list of Channel records. Each Channel element's
 * Name, ChName, Image, Address, Type and Subs children become fields. The handler raises a flag
 * when one of these child elements opens, appends text while a flag is set, and stores that text
 * in the current channel when the element closes. A channel is added to the list at its closing
 * Channel tag, and Type "1" channels are skipped when onlyChannels is set. Channel is
 * serializable, and its equality is by channel name ignoring case.
 */
package com.calritec.uyaniktvlib;

import android.util.Log;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelsSAXParser 
{
    public ChannelsSAXParser()
    {

    }

    // Returns array of channels
    public ArrayList<Channel> parseChannelsXML(InputStream is, boolean onlyChannels)
    {
        // Any exception during setup or parsing returns null, and a partly filled list is
        // discarded.
        try 
        {
            /* @formatter:off */
            // get a factory
            // get a new instance of parser
            // parse the XMLString...
            /* @formatter:on */

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace awareness on, localName carries the plain element name that the
            // handler compares against.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();

            XMLReader xmlReader = parser.getXMLReader();

            // External entities are not needed for the channel list
            try
            {
                // A reader that doesn't support these features throws. That is ignored, and
                // parsing continues with the reader's defaults.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception ignored)
            {
            }

            // A new handler for each call means each parse starts with an empty list.
            ChannelsXMLHandler handler = new ChannelsXMLHandler();
            handler.setOnlyChannels(onlyChannels);

            xmlReader.setContentHandler(handler);
            xmlReader.parse(new InputSource(is));

            // Returns the handler's own list object.
            return handler.getChannelList();
        } 
        catch (Exception e) 
        {
            Log.w("parseChannelsXML", e);
            return null;
        }

    }

    /**
     * Receives SAX callbacks in document order; startElement, characters and endElement together
     * build one Channel at a time.
     */
    public class ChannelsXMLHandler extends DefaultHandler 
    {
        // When set, channels of type "1" are left out of the channel list
        private boolean onlyChannels = false;
        
        // ===========================================================
        Boolean inChannel = false;
        Boolean inChannelName = false;
        Boolean inChannelChName = false;
        Boolean inChannelImage = false;
        Boolean inChannelAddress = false;
        Boolean inChannelType = false;
        Boolean inChannelSubs = false;

        /**
         * A new channel is created at each Channel start tag and added to the list at its end tag.
         */
        Channel currentChannel = null;

        /**
         * Reset at the start tag of each field, so text from one field never runs into the next.
         */
        String currentElementValue = "";
        private ArrayList<Channel> channelList;
        // ===========================================================
        public ChannelsXMLHandler() 
        {
            /* @formatter:off */
            // The handler initializes the array list
            /* @formatter:on */
            channelList = new ArrayList<>();
        }

        @Override
        public void characters(char[] ch, int start, int length) 
        {
            // Collects the text of the channel field being read; it is stored when its end tag is reached
            if (inChannelName || inChannelChName || inChannelImage || inChannelAddress || inChannelType || inChannelSubs)
            {
                // A field's text may arrive in several chunks, so chunks are appended rather than
                // assigned.
                currentElementValue += new String(ch, start, length);
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName)
        {
            // For example, <Name>News</Name> sets name to "News". Elements not listed here are
            // ignored.
            if (localName.equals("Channel")) 
            {
                inChannel = false;

                if (onlyChannels) 
                {
                    String chType = currentChannel.getType();
                    
                    // A channel with no Type element has a null type and is kept. Only a type
                    // equal to "1" is dropped.
                    if (chType == null || !chType.equalsIgnoreCase("1"))
                        channelList.add(currentChannel);
                } 
                else 
                {
                    channelList.add(currentChannel);
                }
            } 
            else if (localName.equals("Name")) 
            {
                inChannelName = false;
                currentChannel.setName(currentElementValue);
            } 
            else if (localName.equals("ChName")) 
            {
                inChannelChName = false;
                currentChannel.setChName(currentElementValue);
            } 
            else if (localName.equals("Image")) 
            {
                inChannelImage = false;
                currentChannel.setImage(currentElementValue);
            } 
            else if (localName.equals("Address")) 
            {
                inChannelAddress = false;
                currentChannel.setAddress(currentElementValue);
            } 
            else if (localName.equals("Type")) 
            {
                inChannelType = false;
                currentChannel.setType(currentElementValue);
            }
            else if (localName.equals("Subs")) 
            {
                inChannelSubs = false;
                currentChannel.setSubs(currentElementValue);
            } 
        }

        /* Gets be called on opening tags like:
        <tag>
         Can provide attribute(s), when xml was like:
         <tag attribute="attributeValue">*/
        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
        {
            // Attributes are not read; all channel data comes from element text.
            if (localName.equals("Channel")) 
            {
                this.inChannel = true;
                currentChannel = new Channel();
            } 
            else if (localName.equals("Name")) 
            {
                this.inChannelName = true;
                currentElementValue = "";
            } 
            else if (localName.equals("ChName")) 
            {
                this.inChannelChName = true;
                currentElementValue = "";
            } 
            else if (localName.equals("Image")) 
            {
                this.inChannelImage = true;
                currentElementValue = "";
            } 
            else if (localName.equals("Address")) 
            {
                this.inChannelAddress = true;
                currentElementValue = "";
            } 
            else if (localName.equals("Type")) 
            {
                this.inChannelType = true;
                currentElementValue = "";
            } 
            else if (localName.equals("Subs")) 
            {
                this.inChannelSubs = true;
                currentElementValue = "";
            }
        }
        // Provide channel array list
        public ArrayList<Channel> getChannelList() 
        {
            // Valid only after parsing finishes. Before that it holds the channels read so far.
            return channelList;
        }

        // Switch that determines whether channels of type "1" are left out of the channels list
        public void setOnlyChannels(boolean onlyChannels)
        {
            this.onlyChannels = onlyChannels;
        }

    }

    /**
     * One channel record. Its invisible flag is 0 when shown and 1 when hidden, as set by
     * ChannelListManager.
     */
    @SuppressWarnings("JavaDoc")
    public static class Channel implements Serializable
    {
        private String image = null;
        private String name = null;
        private String chname = null;
        private String address = null;
        private String type = null;
        private String subs = null;

        /**
         * New and parsed channels start out shown.
         */
        private int invisible = 0;

        public String getAddress() 
        {
            return address;
        }

        public String getChName() 
        {
            return chname;
        }

        public String getImage() 
        {
            return image;
        }

        public int getInvisible() 
        {
            return invisible;
        }

        public String getName() 
        {
            return name;
        }

        public String getSubs() 
        {
            return subs;
        }

        public String getType() 
        {
            return type;
        }

        public void setAddress(String address) 
        {
            this.address = address;
        }

        public void setChName(String chname) 
        {
            this.chname = chname;
        }

        public void setImage(String image) 
        {
            this.image = image;
        }

        public void setInvisible(int invisible) 
        {
            this.invisible = invisible;
        }

        public void setName(String name) 
        {
            this.name = name;
        }

        public void setSubs(String subs)
        {
            this.subs = subs;
        }

        public void setType(String type)
        {
            this.type = type;
        }

        /**
         * Derived from chname alone, the same field that equals compares.
         */
        @Override
        public int hashCode() 
        {
            return this.chname.hashCode();
        }

        /**
         * Two channels are equal when their chnames match ignoring case, or when both are null.
         * All other fields, invisible included, are ignored, and ChannelListManager's contains,
         * indexOf and remove depend on this.
         */
        @Override
        public boolean equals(Object o) 
        {
            if (o == null)
                return false;

            if (!(o instanceof Channel))
                return false;

            String hisCode = ((Channel) o).chname;
            String myCode = this.chname;

            if (myCode != null)
                return myCode.equalsIgnoreCase(hisCode);
            else
                return hisCode == null;
        }
    }
}
