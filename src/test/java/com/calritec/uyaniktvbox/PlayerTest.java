/*
 * Drives the channel grid and the player activity under Robolectric, against the server the class
 * rule starts. It covers playback through the HLS proxy, the subscription and error dialogs,
 * remote-control keys, the on-screen controller and the programme guide. Each test reaches the
 * player as a user would: pick() clicks a grid item and captures the intent the grid tried to
 * start, open() builds the player from that intent and fires its surface callbacks, and play()
 * then waits for playback. Every controller built is recorded in opened so that tearDown can end
 * it. The key and click helpers idle the main looper after acting, so work the player posts runs
 * before the assertions.
 */
package com.calritec.uyaniktvbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calritec.support.AppTestSupport;
import com.calritec.uyaniktvlib.HLSProxyServer;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.euroturk.uyaniktvbox.R;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @ClassRule
    public static final ExternalResource server = AppTestSupport.standInServer();

    /**
     * Controllers of every activity a test built, grid and player alike, in build order. A test
     * that ends an activity itself removes it from this list first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * pick() sets grid and open() sets player, each to the latest activity of its kind. The
     * helpers below use player without a null check, so open() must have run before them.
     */
    private ChannelList grid;
    private GoogleDVRPlayerActivity player;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.giveDeviceAnId();
        // Registers the proxy playlist URL with ShadowMediaPlayer as a source lasting one hour
        // (3600000 ms) that prepares after 10 ms, so the player's media player can prepare and
        // start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HLSProxyServer.DEFAULT_PROXY_URL),
                new ShadowMediaPlayer.MediaInfo(3600000, 10));
    }

    @After
    public void tearDown() {
        // Ends controllers in build order, so the grid goes down before the player opened from it.
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
    }

    /** Opens the grid and picks the channel at the position, as a user does. */
    private Intent pick(int position) {
        ActivityController<ChannelList> gridController = AppTestSupport.openGrid();
        opened.add(gridController);
        grid = gridController.get();
        GridView gridView = grid.findViewById(R.id.gridview);
        // With a null view and the position as the id, this fires the grid's item-click listener
        // as a tap would.
        gridView.performItemClick(null, position, position);
        // Robolectric records the activity the grid starts instead of launching it, so the intent
        // is returned for open() to build. It is null if the click started nothing.
        return Shadows.shadowOf(grid).getNextStartedActivity();
    }

    /** Starts the player the grid asked for; the host creates its surface. */
    private void open(Intent intent) {
        // setup() takes the player through create, start and resume, leaving it visible.
        ActivityController<GoogleDVRPlayerActivity> controller = Robolectric.buildActivity(GoogleDVRPlayerActivity.class, intent).setup();
        opened.add(controller);
        player = controller.get();
        SurfaceView surface = player.findViewById(R.id.player_surface);
        // Robolectric creates no real surface, so each callback registered on the fake holder is
        // told by hand that the surface now exists.
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
    }

    private void play(int position) {
        open(pick(position));
        // play() returns only once the player reports playing, so tests that call it begin from
        // running playback.
        AppTestSupport.waitUntil(() -> player.isPlaying());
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // ISO-8859-1 maps each byte to the char of the same value, so binary segment data
            // survives the conversion: a first byte of 0x47 reads back as charAt(0) == 0x47.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private void waitForStream(String stream) {
        AppTestSupport.waitUntil(() -> {
            try {
                // Passes once the player is playing and the proxy playlist lists segments under
                // /dvr/<stream>/, for example /dvr/sporkanal/ after a zap to sporkanal. A fetch
                // that throws, such as before the proxy answers, counts as not yet.
                return player.isPlaying() && fetch(HLSProxyServer.DEFAULT_PROXY_URL).contains("/dvr/" + stream + "/");
            } catch (Exception e) {
                return false;
            }
        });
    }

    private void key(int keyCode) {
        // Calls onKeyDown directly, skipping dispatch, and sends no key-up. Idling afterwards runs
        // whatever the handler posted to the main looper.
        player.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ShadowLooper.idleMainLooper();
    }

    /** Back acts on its release, so it goes through the window as down and up. */
    private void pressBack() {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    private void showController() {
        // The centre key brings up the controller. Its buttons and lists are looked up only after
        // this.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private void click(int id) {
        // Searches from the window's decor view, the root of everything the window shows, not only
        // the content view.
        View view = player.getWindow().getDecorView().findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private String infoChannelName() {
        return ((TextView) player.getWindow().getDecorView().findViewById(R.id.txtViewChannelName)).getText().toString();
    }


    @Test
    public void aFreeChannelPlaysThroughTheProxy() throws Exception {
        play(0);

        String playlist = fetch(HLSProxyServer.DEFAULT_PROXY_URL);
        assertTrue(playlist, playlist.startsWith("#EXTM3U"));
        // Takes the first playlist line under /dvr/haber24/, the stream of grid position 0.
        // orElseThrow fails the test if there is no such line.
        String segmentPath = playlist.lines().filter(l -> l.startsWith("/dvr/haber24/")).findFirst().orElseThrow();
        String segment = fetch("http://127.0.0.1:52891" + segmentPath);
        // Cuts out the segment number between the prefix and .ts: for /dvr/haber24/17.ts it yields
        // 17.
        String number = segmentPath.substring("/dvr/haber24/".length(), segmentPath.indexOf(".ts"));
        // 0x47 is the MPEG transport stream sync byte that opens every packet.
        assertEquals(0x47, segment.charAt(0));
        // The body must name the same stream and number, so the proxy served the segment that was
        // asked for.
        assertTrue(segment.contains("haber24/" + number));
    }

    @Test
    public void aSubscribersChannelOffersTheStoreInstead() {
        // Grid position 2 is a subscribers-only channel, so the player shows a dialog instead of
        // playing.
        open(pick(2));
        AppTestSupport.waitUntil(() -> AppTestSupport.latestDialogMessage() != null);
        assertTrue(AppTestSupport.latestDialogMessage(), AppTestSupport.latestDialogMessage().startsWith("sinemaplus yalnızca abonelere"));
        assertFalse(player.isPlaying());

        // The neutral button leads to the store: the player starts GoogleStoreManagerActivity and
        // finishes itself.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(GoogleStoreManagerActivity.class.getName(),
                Shadows.shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    @Test
    public void bothStreamServersFailingShowsTheConnectionError() {
        Intent intent = pick(0);
        // Written between pick and open, so the player built from this intent reads both stream
        // addresses as local ports 1 and 2, which the tests do not serve. commit() writes
        // synchronously before the activity is created.
        grid.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE).edit()
                .putString("lsip", "127.0.0.1:1").putString("bsip", "127.0.0.1:2").commit();
        open(intent);
        AppTestSupport.waitUntil(() -> AppTestSupport.latestDialogMessage() != null);
        assertEquals(player.getString(R.string.error_message_connection_failed), AppTestSupport.latestDialogMessage());
    }

    @Test
    public void aChannelMissingFromTheListGetsTheServersAnswer() {
        // The intent keeps grid position 0 but names a channel, yok, that the list lacks. The
        // expected message is the server's reply.
        open(pick(0).putExtra("com.calritec.uyaniktvbox.CHANNEL_NAME", "yok"));
        AppTestSupport.waitUntil(() -> AppTestSupport.latestDialogMessage() != null);
        assertEquals("Kanal bulunamadı.", AppTestSupport.latestDialogMessage());
    }

    @Test
    public void theSpeedCheckEndsWithThePlayer() {
        play(0);
        View speed = player.findViewById(R.id.speedPlayerImageView);
        // Takes the player's controller out of opened and ends it here, so tearDown does not run
        // the lifecycle a second time on a destroyed activity.
        opened.remove(opened.size() - 1).pause().stop().destroy();

        // While it runs, the check hides the indicator of a player without a stream.
        speed.setVisibility(View.VISIBLE);
        // Ten seconds of main-looper time give any rescheduled check room to run. The view staying
        // VISIBLE shows that none did.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, speed.getVisibility());
    }

    @Test
    public void pauseAndPlayTurnTheButtonsIcon() {
        play(0);
        showController();
        ImageButton pause = player.getWindow().getDecorView().findViewById(R.id.pause_box);

        // Each click toggles playback. The button's drawable is matched by the resource it was
        // created from.
        click(R.id.pause_box);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_media_play_box, Shadows.shadowOf(pause.getDrawable()).getCreatedFromResId());
        click(R.id.pause_box);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_media_pause_box, Shadows.shadowOf(pause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void channelUpAndDownZapToTheNeighbours() {
        play(0);
        // Up moves to the next channel and down back to the previous one. The overlay shows number
        // and name, with the number being position plus one: position 0 is 1 haber24 and position
        // 1 is 2 sporkanal.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("2 sporkanal", infoChannelName());
        // The overlay name changes at once, but the stream switch is awaited separately before the
        // next key is sent.
        waitForStream("sporkanal");
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("1 haber24", infoChannelName());
        waitForStream("haber24");
    }

    @Test
    public void aChannelPickedInTheControllersListPlaysAndNamesTheInfoOverlay() {
        play(0);
        showController();
        ListView channels = player.getWindow().getDecorView().findViewById(R.id.channelslist_box);
        // Row 3 of the controller's channel list is the fourth channel, shown as 4 belgesel.
        channels.performItemClick(null, 3, 3);
        waitForStream("belgesel");
        // Lets ten seconds of delayed main-looper work run before the info key is sent.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        key(KeyEvent.KEYCODE_INFO);
        assertEquals("4 belgesel", infoChannelName());
    }

    @Test
    public void typedDigitsZapToThatChannel() {
        play(0);
        // A single digit names channel 5. Advancing the main looper three seconds lets work the
        // digit scheduled for later run.
        key(KeyEvent.KEYCODE_5);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForStream("muziktv");
        assertEquals("5 muziktv", infoChannelName());
    }

    @Test
    public void fullscreenToggles() {
        play(0);
        showController();
        ImageButton button = player.getWindow().getDecorView().findViewById(R.id.button_fullscreen_box);
        // The player starts in full screen.
        assertTrue(player.isFullScreen());

        click(R.id.button_fullscreen_box);
        assertFalse(player.isFullScreen());
        assertEquals(R.drawable.fullscreen_box, Shadows.shadowOf(button.getDrawable()).getCreatedFromResId());
        // getBoolean defaults to true here, so this passes only if the toggle stored false under
        // fullscreen.
        assertFalse(player.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE).getBoolean("fullscreen", true));
        click(R.id.button_fullscreen_box);
        assertTrue(player.isFullScreen());
        assertEquals(R.drawable.originalscreen_box, Shadows.shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void higherQualityAndTimeShiftOfferTheSubscription() {
        play(0);
        showController();
        RadioButton high = player.getWindow().getDecorView().findViewById(R.id.radio_high);
        RadioButton normal = player.getWindow().getDecorView().findViewById(R.id.radio_normal);
        // High quality is refused: the subscription offer appears and the checked radio stays on
        // normal.
        high.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(player.getString(R.string.subscription_offer), AppTestSupport.latestDialogMessage());
        assertTrue(normal.isChecked());

        // Dismissing the dialog, letting ten seconds pass and resetting the dialog shadow clear
        // the first offer, so the next message can only come from the rewind key.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ShadowAlertDialog.reset();
        // Rewind, the time-shift key, brings the same offer while playback carries on.
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(player.getString(R.string.subscription_offer), AppTestSupport.latestDialogMessage());
        assertTrue(player.isPlaying());
    }

    @Test
    public void backTwiceLeavesThePlayer() {
        play(0);
        // One back press does not leave the player; a second one finishes it.
        pressBack();
        assertFalse(player.isFinishing());
        pressBack();
        assertTrue(player.isFinishing());
    }

    private void playAfterTheGuideLoaded(int position) {
        Intent intent = pick(position);
        // Waits until the grid's guide data holds Haber 24 before the player is built, so the
        // player has programmes to show.
        AppTestSupport.waitUntil(() -> TVGuideManager.getInstance(grid, "", true).isTVGuideExistForChannel("Haber 24"));
        open(intent);
        AppTestSupport.waitUntil(() -> player.isPlaying());
    }

    private static String hourNow() {
        // Floors the current time to the whole hour in milliseconds and formats it. For example,
        // 14:37:12 becomes 14:00 in a zone with a whole-hour offset.
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(System.currentTimeMillis() / 3600000 * 3600000));
    }

    @Test
    public void theControllersGuideButtonListsTheChannelsPrograms() {
        playAfterTheGuideLoaded(0);
        showController();
        click(R.id.tvguidebuttonbox);

        assertEquals(View.VISIBLE, player.getWindow().getDecorView().findViewById(R.id.linlaTVGuide_box).getVisibility());
        ListView guide = player.getWindow().getDecorView().findViewById(R.id.tvguidelist_box);
        // Row 1 of the guide adapter must start at the current hour, and the list must have more
        // than two rows.
        View current = guide.getAdapter().getView(1, null, guide);
        assertEquals(hourNow(), ((TextView) current.findViewById(R.id.list_content_time)).getText().toString());
        assertTrue(guide.getAdapter().getCount() > 2);
    }

    @Test
    public void theInfoOverlayShowsTheCurrentAndNextPrograms() {
        playAfterTheGuideLoaded(0);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        key(KeyEvent.KEYCODE_INFO);

        View root = player.getWindow().getDecorView();
        // The first info line must start with the current hour and a space. The next two must be
        // longer than six characters, which is more than an HH:mm prefix and its space alone.
        assertTrue(((TextView) root.findViewById(R.id.txtViewProgramInfo1)).getText().toString().startsWith(hourNow() + " "));
        assertTrue(((TextView) root.findViewById(R.id.txtViewProgramInfo2)).getText().length() > 6);
        assertTrue(((TextView) root.findViewById(R.id.txtViewProgramInfo3)).getText().length() > 6);
    }
}
