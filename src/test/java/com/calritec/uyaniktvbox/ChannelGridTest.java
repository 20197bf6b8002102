/*
 * Checks, under Robolectric and against the server process the class rule starts, that the
 * launcher activity's channel grid lists the server's channels in order and still opens when
 * serverinfo.json grows long. It also checks that left and right move the selection past the first
 * forty channels, and that a saved channels.xml is kept when its Version matches the one this data
 * announces and replaced by the download when it does not. Every test works on this class's own
 * copy of the server data. setUp restores serverinfo.json in that copy and clears the app's
 * singletons, so each test starts as if in a new process.
 */
package com.calritec.uyaniktvbox;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.GridView;

import com.calritec.support.AppTestSupport;
import com.calritec.uyaniktvlib.ChannelListManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import tv.euroturk.uyaniktvbox.R;

@RunWith(RobolectricTestRunner.class)
public class ChannelGridTest {
    /**
     * Initialized before the class rule below because static fields run in declaration order, and
     * the rule is given this directory. The server reads these files on each request, so a test's
     * edits here take effect without a restart.
     */
    private static final String DATA = AppTestSupport.copyOfData("stand-in-data-grid");

    /**
     * Runs once for the whole class and is stopped after its last test; it serves this class's
     * copy, not the shared data directory.
     */
    @ClassRule
    public static final ExternalResource server = AppTestSupport.standInServer(DATA);

    @Before
    public void setUp() throws Exception {
        // Drops the singletons that still hold the previous test's context, then sets ANDROID_ID
        // before any activity of the test is built.
        AppTestSupport.newProcess();
        AppTestSupport.giveDeviceAnId();
        // The copy outlives each test and test order is not fixed, so this undoes the rewrite made
        // by aServerInfoAnswerLongerThanOneReadStillOpensTheGrid before every test.
        Files.copy(Path.of("stubs/server/data/serverinfo.json"), Path.of(DATA, "serverinfo.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void gridListsTheServersChannelsInOrder() {
        // Returns only once the grid is visible and has an adapter, so the count read below is the
        // loaded one.
        ActivityController<ChannelList> controller = AppTestSupport.openGrid();
        ChannelList activity = controller.get();
        GridView grid = activity.findViewById(R.id.gridview);

        // The adapter's count gives the number of visible channels; each name is read through
        // ChannelListManager by position, so the list keeps grid order.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(ChannelListManager.getInstance(activity).getVisibleChannel(i).getChName());
        assertEquals(List.of("haber24", "sporkanal", "sinemaplus", "belgesel", "muziktv", "cocuk"), names);
        controller.pause().stop().destroy();
    }

    @Test
    public void aServerInfoAnswerLongerThanOneReadStillOpensTheGrid() throws Exception {
        Path info = Path.of(DATA, "serverinfo.json");
        // Trims the file, then swaps its final closing brace for a notice field of 2000 x's and a
        // new brace, e.g. {"a":1} becomes {"a":1,"notice":"xx…x"}. If the trimmed text does not
        // end in a brace, the pattern finds nothing and the file stays the same.
        Files.writeString(info, Files.readString(info).trim().replaceFirst("}$", ",\"notice\":\"" + "x".repeat(2000) + "\"}"));
        ActivityController<ChannelList> controller = AppTestSupport.openGrid();
        assertEquals(6, ((GridView) controller.get().findViewById(R.id.gridview)).getAdapter().getCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void leftAndRightMoveOnPastTheFirstScreenOfChannels() throws Exception {
        // Sixty saved channels of version 1.0.3, which
        // savedChannelsOfTheAnnouncedVersionAreNotDownloadedAgain shows are kept, so the grid
        // holds all sixty instead of the server's six.
        saveChannels("1.0.3", 60);
        ActivityController<ChannelList> controller = AppTestSupport.openGrid();
        GridView grid = controller.get().findViewById(R.id.gridview);
        grid.requestFocus();
        // Position 39 is the last of the first forty, so right must cross to 40 and left back to
        // 39; idling lets the selection settle first.
        grid.setSelection(39);
        ShadowLooper.idleMainLooper();

        // The keys go to the activity's onKeyDown rather than to the grid, so the activity's own
        // key handling is what moves the selection.
        controller.get().onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(40, grid.getSelectedItemPosition());
        controller.get().onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(39, grid.getSelectedItemPosition());
        controller.pause().stop().destroy();
    }

    @Test
    public void savedChannelsOfTheAnnouncedVersionAreNotDownloadedAgain() throws Exception {
        // Only the single saved channel, eski, shows; a fresh download would have listed the
        // server's six channels instead.
        assertEquals(List.of("eski"), gridAfterSavingChannelsOfVersion("1.0.3"));
    }

    @Test
    public void savedChannelsOfAnotherVersionAreReplacedByTheDownload() throws Exception {
        // Version 1.0.2 differs from the announced one, so the download replaces the one saved
        // channel with all six.
        assertEquals(6, gridAfterSavingChannelsOfVersion("1.0.2").size());
    }

    /** Saves a channels file of the version, as an earlier start would have: eski, then eski2 … */
    private static void saveChannels(String version, int count) throws Exception {
        StringBuilder channels = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            String name = i == 1 ? "eski" : "eski" + i;
            // Each channel repeats its name in Name, ChName, Image (with .png added) and Address;
            // Type 0 and Subs NO are the same for every channel.
            channels.append("<Channel><Name>").append(name).append("</Name><ChName>").append(name).append("</ChName><Image>")
                    .append(name).append(".png</Image><Address>").append(name).append("</Address><Type>0</Type><Subs>NO</Subs></Channel>");
        }
        // Written to the app's files directory before any activity is built, so the first load
        // finds it; ChannelsVersionXmlParser reads the Version element from this file.
        Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "channels.xml").toPath(),
                "<Channels><Version>" + version + "</Version>" + channels + "</Channels>");
    }

    /**
     * Saves one channel of the given version, opens the grid, and returns the ChName of each
     * visible channel in grid order, closing the activity before returning.
     */
    private List<String> gridAfterSavingChannelsOfVersion(String version) throws Exception {
        saveChannels(version, 1);
        ActivityController<ChannelList> controller = AppTestSupport.openGrid();
        GridView grid = controller.get().findViewById(R.id.gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(ChannelListManager.getInstance(controller.get()).getVisibleChannel(i).getChName());
        controller.pause().stop().destroy();
        return names;
    }
}
