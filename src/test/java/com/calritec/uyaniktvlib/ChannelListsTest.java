/*
 * Tests the channel list manager on channels.xml files that the test writes into the app's files
 * directory. It covers how an updated list merges into the saved favourites, how swaps and hidden
 * channels interact, and whether hidden state survives a new process. It also checks how the
 * version parser reads the Version element. saveChannels() builds the XML, and names() reduces
 * parsed channels to their ChName for comparison.
 */
package com.calritec.uyaniktvlib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.calritec.support.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelListsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
    }

    private void saveChannels(String... channels) throws Exception {
        StringBuilder xml = new StringBuilder("<Channels><Version>1</Version>");
        for (String channel : channels) {
            // Each argument is a name or name:subs: e:YES gives Name and ChName e with Subs YES,
            // and without a colon Subs is NO.
            String[] nameAndSubs = channel.split(":");
            xml.append("<Channel><Name>").append(nameAndSubs[0]).append("</Name><ChName>").append(nameAndSubs[0])
                    .append("</ChName><Image>x.png</Image><Address>a</Address><Type>0</Type><Subs>")
                    .append(nameAndSubs.length > 1 ? nameAndSubs[1] : "NO").append("</Subs></Channel>");
        }
        // Overwrites channels.xml, so a second call replaces the list the manager reads on its
        // next update.
        Files.writeString(new File(context.getFilesDir(), "channels.xml").toPath(), xml.append("</Channels>"));
    }

    private static List<String> names(List<?> channels) {
        List<String> names = new ArrayList<>();
        for (Object channel : channels)
            names.add(((ChannelsSAXParser.Channel) channel).getChName());
        return names;
    }

    @Test
    public void mergeTopsNewSubscriptionChannelsDropsRemovedOnesAndKeepsHidden() throws Exception {
        saveChannels("a", "b", "c");
        ChannelListManager manager = ChannelListManager.getInstance(context);
        // Hides index 1, channel b, before the list changes.
        manager.setFavoriteChannelVisible(1, false);

        saveChannels("a", "b", "d", "e:YES");
        manager.UpdateChannelsList();

        // e, a new subscription channel, goes to the top, and c, gone from the file, is dropped. d
        // follows the kept channels, and b stays in the full list but out of the visible one.
        assertEquals(List.of("e", "a", "b", "d"), names(manager.getFavoriteChannels()));
        assertEquals(List.of("e", "a", "d"), names(manager.getFavoriteVisibleChannels()));
    }

    @Test
    public void swapTakesVisiblePositionsAcrossAHiddenChannel() throws Exception {
        saveChannels("a", "b", "c", "d");
        ChannelListManager manager = ChannelListManager.getInstance(context);
        manager.setFavoriteChannelVisible(1, false);
        // Rebuilds the visible list a, c, d before swapping by visible position.
        manager.populateVisibleFavoritesList();

        // Visible positions 0 and 1 are a and c, so they trade places in the full list while
        // hidden b keeps index 1, giving c, b, a, d.
        manager.swapItems(0, 1);
        assertEquals(List.of("c", "b", "a", "d"), names(manager.getFavoriteChannels()));
        assertEquals(List.of("c", "a", "d"), names(manager.getFavoriteVisibleChannels()));
    }

    @Test
    public void hiddenChannelsStayHiddenAfterARestart() throws Exception {
        saveChannels("a", "b", "c");
        ChannelListManager.getInstance(context).setFavoriteChannelVisible(2, false);

        // After newProcess the manager is fetched again and still reports c as hidden.
        AppTestSupport.newProcess();
        assertEquals(List.of("a", "b"), names(ChannelListManager.getInstance(context).getFavoriteVisibleChannels()));
    }

    @Test
    public void versionParserReadsTheVersionElementElseZero() {
        ChannelsVersionXmlParser parser = new ChannelsVersionXmlParser();
        // A missing Version element and a document cut off mid-parse both yield 0.0.0.
        assertEquals("2.4.1", parser.parseVersion(stream("<Channels><Version>2.4.1</Version><Channel/></Channels>")));
        assertEquals("0.0.0", parser.parseVersion(stream("<Channels><Channel/></Channels>")));
        assertEquals("0.0.0", parser.parseVersion(stream("<Channels><Version>2")));
    }

    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
