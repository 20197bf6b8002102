/*
 * Checks TVGuideManager's program lookups and item lists against guide XML that the tests write to
 * the app's files directory as tvguide.xml and then process. It also tests TVGuideSAXParser on its
 * own and a guide download cut off halfway. Times are Unix seconds: now is taken once per test
 * instance and HOUR is 3600, so start times can be set relative to the present. Every program is
 * named "P" followed by its start time, which lets an assertion tell which program a lookup
 * returned.
 */
package com.calritec.uyaniktvlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calritec.support.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TVGuideManagerTest {
    private static final long HOUR = 3600;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Seconds, not milliseconds, to match the unixtime values the guide XML carries.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private TVGuideManager manager;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        manager = TVGuideManager.getInstance(context, "https://127.0.0.1:18443/tvguide", true);
    }

    /**
     * Builds one Channel element with its programs in the order passed; no starts gives a channel
     * with no programs.
     */
    private static String guide(String channel, long... starts) {
        StringBuilder xml = new StringBuilder("<Channel><Name>" + channel + "</Name>");
        for (long start : starts)
            xml.append("<Program><unixtime>").append(start).append("</unixtime><ProgramName>P").append(start)
                    .append("</ProgramName></Program>");
        return xml.append("</Channel>").toString();
    }

    /**
     * The write replaces whatever tvguide.xml held before, and processTVGuideXML runs straight
     * after so the manager's channels reflect only these.
     */
    private void load(String... channels) throws Exception {
        Files.writeString(new File(context.getFilesDir(), "tvguide.xml").toPath(), "<TVGuide>" + String.join("", channels) + "</TVGuide>");
        manager.processTVGuideXML();
    }

    private ArrayList programs(String channel) {
        return manager.getGuideForChannel(channel).getProgramsList();
    }

    /**
     * Null-safe so an assertion can compare a missing program as null.
     */
    private static String name(TVGuideSAXParser.Program program) {
        return program == null ? null : program.getName();
    }

    @Test
    public void currentProgramIsTheLastOneStartedBeforeNow() throws Exception {
        load(guide("Inside", now - 2 * HOUR, now - HOUR, now + HOUR),
                guide("Early", now + HOUR, now + 2 * HOUR),
                guide("Late", now - 2 * HOUR, now - HOUR));
        // The bounds are the first and last index, inclusive. Inside starts at now-2h, now-1h and
        // now+1h, so the search returns the program at now-1h, the last one already started.
        assertEquals("P" + (now - HOUR), name(manager.binarySearchCurrentProgram(programs("Inside"), 0, 2)));
        // When every program starts after now there is no current one.
        assertNull(manager.binarySearchCurrentProgram(programs("Early"), 0, 1));
        // When all programs have started, the last one counts as current.
        assertEquals("P" + (now - HOUR), name(manager.binarySearchCurrentProgram(programs("Late"), 0, 1)));
        // An empty list is passed with bounds 0 and -1 and yields null.
        assertNull(manager.binarySearchCurrentProgram(new ArrayList(), 0, -1));
    }

    /**
     * Turns guide items into rows: "header" for a GuideHeader, otherwise the item type's enum
     * name. Any other class fails the cast.
     */
    private static List<String> rows(ArrayList items) {
        List<String> rows = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof TVGuideManager.GuideHeader)
                rows.add("header");
            else
                rows.add(((TVGuideManager.ListGuideItem) item).getItemType().name());
        }
        return rows;
    }

    @Test
    public void guideItemsHaveAHeaderPerDayAndTheWindowDecidesThePast() throws Exception {
        // Midnight today in local time. Milliseconds are left as they were, but the division to
        // seconds drops them.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long today = midnight.getTimeInMillis() / 1000;
        // today-38h is 10:00 two days before today, today is 00:00, and today+25h is 01:00
        // tomorrow. These are three different days, so each program gets its own header.
        load(guide("Haber 24", today - 38 * HOUR, today, today + 25 * HOUR));

        // A window of three days in milliseconds (259,200,000) reaches back to the first program,
        // so it appears as PREVIOUS. The midnight program is CURRENT because the next one starts
        // tomorrow.
        assertEquals(List.of("header", "PREVIOUS", "header", "CURRENT", "header", "NEXT"),
                rows(manager.getGuideItemsListForChannel("Haber 24", 3 * 24 * HOUR * 1000)));
        // With a zero window the past program and its day header are both left out.
        assertEquals(List.of("header", "CURRENT", "header", "NEXT"), rows(manager.getGuideItemsListForChannel("Haber 24", 0)));
    }

    @Test
    public void channelLookupsDifferInCase() throws Exception {
        load(guide("Haber 24", now - HOUR, now + HOUR));
        // getGuideForChannel finds the channel whatever the case, but the calls below match the
        // name exactly, so "HABER 24" finds nothing there.
        assertEquals("Haber 24", manager.getGuideForChannel("HABER 24").getName());
        assertFalse(manager.isTVGuideExistForChannel("HABER 24"));
        assertTrue(manager.isTVGuideExistForChannel("Haber 24"));
        assertTrue(manager.getGuideItemsListForChannel("HABER 24", 0).isEmpty());
        assertNull(manager.getCurrentProgramForChannel("HABER 24"));
        assertEquals("P" + (now - HOUR), name(manager.getCurrentProgramForChannel("Haber 24")));
    }

    @Test
    public void parserReadsEveryChannelWithItsPrograms() {
        String xml = "<?xml version=\"1.0\"?><TVGuide>" + guide("Bir", 100, 200) + guide("İki", 300) + "</TVGuide>";
        // The declaration names no encoding, so the bytes are read as UTF-8, and the non-ASCII
        // name İki must come through intact.
        ArrayList channels = new TVGuideSAXParser().parseTVGuide(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, channels.size());
        TVGuideSAXParser.ChannelGuide first = (TVGuideSAXParser.ChannelGuide) channels.get(0);
        TVGuideSAXParser.ChannelGuide second = (TVGuideSAXParser.ChannelGuide) channels.get(1);
        assertEquals("Bir", first.getName());
        assertEquals(2, first.getProgramsList().size());
        // Times come back as the unixtime text, a String, not a number.
        assertEquals("200", ((TVGuideSAXParser.Program) first.getProgramsList().get(1)).getTime());
        assertEquals("İki", second.getName());
        assertEquals("P300", ((TVGuideSAXParser.Program) second.getProgramsList().get(0)).getName());
    }

    @Test
    public void aDownloadBrokenOffKeepsTheGuideItWasToReplace() throws Exception {
        // Half of the archive's bytes always leaves out its end, where the zip central directory
        // lies, so the entry cannot be read whole.
        long[] starts = new long[300];
        for (int i = 0; i < starts.length; i++)
            starts[i] = now + i * 977L;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("tvguide.xml"));
            zip.write(("<TVGuide>" + guide("Yeni", starts) + "</TVGuide>").getBytes(StandardCharsets.UTF_8));
        }
        // The answer ends halfway through the zip.
        byte[] half = Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2);
        // Port 0 lets the system pick a free port, which is read back below with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tvguide", exchange -> {
            // The declared length matches the half actually sent, so the HTTP answer itself is
            // complete while the zip inside it is not.
            exchange.sendResponseHeaders(200, half.length);
            exchange.getResponseBody().write(half);
            exchange.close();
        });
        server.start();
        try {
            AppTestSupport.newProcess();
            manager = TVGuideManager.getInstance(context, "http://127.0.0.1:" + server.getAddress().getPort() + "/tvguide", true);
            // The old guide is loaded first so the failed download has something to keep.
            load(guide("Haber 24", now - HOUR, now + HOUR));
            manager.loadTVGuideFileFromServer();
            // The download runs on its own thread. Joining every live thread whose class name ends
            // in DownloadTVGuideXmlTask waits up to 20 seconds for each before the check.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getClass().getName().endsWith("DownloadTVGuideXmlTask"))
                    thread.join(20000);
        } finally {
            // Stopping the server in finally releases it even when loading or the wait throws.
            server.stop(0);
        }
        assertTrue(manager.isTVGuideExistForChannel("Haber 24"));
    }
}
