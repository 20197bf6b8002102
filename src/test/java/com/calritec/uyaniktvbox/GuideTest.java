/*
 * Exercises the guide list and detailed guide screens reached from the grid, against the server
 * process the class rule starts with the shared data. setUp opens the grid and waits until
 * TVGuideManager has a guide for Haber 24, so every test begins with the guide downloaded. follow
 * takes the activity the previous screen started, checks its class and builds it. Each controller
 * goes into opened, and tearDown closes them all in the order they were opened.
 */
package com.calritec.uyaniktvbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calritec.support.AppTestSupport;
import com.calritec.uyaniktvlib.TVGuideManager;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.euroturk.uyaniktvbox.R;

/** The guide screens, opened from the grid's guide button. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * No test here rewrites server files, so the shared data directory is served unchanged.
     */
    @ClassRule
    public static final ExternalResource server = AppTestSupport.standInServer();

    /**
     * Filled by setUp and follow; tearDown pauses, stops and destroys each entry.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ChannelList grid;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.giveDeviceAnId();
        ActivityController<ChannelList> controller = AppTestSupport.openGrid();
        opened.add(controller);
        grid = controller.get();
        // Waits for the guide itself, not just the grid, because the tests read tvguide.xml and
        // the guide rows; waitUntil idles the main looper that the worker threads post to.
        AppTestSupport.waitUntil(() -> TVGuideManager.getInstance(grid, "", true).isTVGuideExistForChannel("Haber 24"));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call consumes one
     * start; if nothing was started the intent is null and the next line throws.
     */
    private <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * The guide button's click only records an intent; follow then builds
     * GoogleTVGuideViewActivity from it.
     */
    private GoogleTVGuideViewActivity openGuideList() {
        grid.findViewById(R.id.menu_tvguide).performClick();
        return follow(grid, GoogleTVGuideViewActivity.class);
    }

    /**
     * Builds a fresh row from the adapter, so rows are checked whether or not the list has laid
     * them out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The program the downloaded guide names at the given hour for the channel. */
    private String programAt(String channel, long hourStart) throws Exception {
        // The guide the app saved to its files directory during setUp's wait.
        String guide = Files.readString(Path.of(grid.getFilesDir().getPath(), "tvguide.xml"));
        // DOTALL lets the lazy .*? cross lines, so the match runs from the channel's Name to the
        // first unixtime equal to hourStart after it; group 1 is the ProgramName right after that.
        Matcher m = Pattern.compile("<Name>" + channel + "</Name>.*?<unixtime>" + hourStart
                + "</unixtime><ProgramName>(.*?)</ProgramName>", Pattern.DOTALL).matcher(guide);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void guideListShowsEachChannelWithItsCurrentProgram() throws Exception {
        ListView list = openGuideList().findViewById(R.id.tvguidelist);
        // Six rows, one for each channel in the server data.
        assertEquals(6, list.getAdapter().getCount());

        // The start of the current hour in Unix seconds: integer division by 3600000 drops the
        // partial hour, and multiplying by 3600 gives seconds, e.g. 7,250,000 ms gives 2 hours, so
        // 7200.
        long hour = System.currentTimeMillis() / 3600000 * 3600;
        View first = row(list, 0);
        // The first row's time must be that hour formatted as HH:mm in the JVM's default time
        // zone.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(hour * 1000)),
                ((TextView) first.findViewById(R.id.titleTime)).getText().toString());
        // The row's program must match the one the downloaded file lists for Haber 24 at that
        // hour.
        assertEquals(programAt("Haber 24", hour), ((TextView) first.findViewById(R.id.titleProgram)).getText().toString());
    }

    @Test
    public void detailedGuideHasDayHeadersAndHighlightsTheCurrentProgram() {
        GoogleTVGuideViewActivity guide = openGuideList();
        ListView list = guide.findViewById(R.id.tvguidelist);
        // Clicking row 0 starts the detailed guide of the first channel.
        list.performItemClick(null, 0, 0);
        ListView detailed = follow(guide, GoogleTVGuideDetailedViewActivity.class).findViewById(R.id.tvguidelist);

        // The first row's header is the date six hours before now, e.g. at 03:00 it names the
        // previous day.
        assertEquals(new SimpleDateFormat("EEEE, MMM d", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - 6 * 3600000L)),
                ((TextView) row(detailed, 0).findViewById(R.id.separator)).getText().toString());
        // Header rows have no list_content_name, so name is null and they are skipped. current
        // ends at the last row drawn in the highlight colour, and previous counts the named rows
        // before the first highlighted one.
        int current = -1;
        int previous = 0;
        for (int i = 0; i < detailed.getAdapter().getCount(); i++) {
            TextView name = row(detailed, i).findViewById(R.id.list_content_name);
            if (name != null && name.getCurrentTextColor() == Color.parseColor("#dae70b"))
                current = i;
            else if (name != null && current < 0)
                previous++;
        }
        // The guide starts six hours back: a DVR channel lists those programs before the current one.
        assertEquals(6, previous);
        // The highlighted program must have rows on both sides, so it is neither the first row nor
        // the last.
        assertTrue(current > 0 && current < detailed.getAdapter().getCount() - 1);
    }

    @Test
    public void pickingAProgramAsksForASubscription() {
        // Opens the first channel's detailed guide, as in the previous test.
        GoogleTVGuideViewActivity guide = openGuideList();
        ((ListView) guide.findViewById(R.id.tvguidelist)).performItemClick(null, 0, 0);
        GoogleTVGuideDetailedViewActivity detailed = follow(guide, GoogleTVGuideDetailedViewActivity.class);
        ListView list = detailed.findViewById(R.id.tvguidelist);
        // Row 0 is the day header, so position 1 is the first program row.
        list.performItemClick(null, 1, 1);
        // Runs the main looper's pending work so the dialog is showing before its message is read.
        ShadowLooper.idleMainLooper();

        // Without a subscription the app shows subscription_error, starts no activity and keeps
        // the detailed screen open.
        assertEquals(detailed.getString(R.string.subscription_error), AppTestSupport.latestDialogMessage());
        assertNull(Shadows.shadowOf(detailed).getNextStartedActivity());
        assertFalse(detailed.isFinishing());
    }
}
