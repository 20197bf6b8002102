/*
 * Drives the grid's menu screens (settings, channel editing, reordering, help), the server's
 * message with its ad page, and the update message in the version answer, all under Robolectric
 * against a server reading this class's copy of the data. setUp empties UserMessage, AppUrl,
 * Message and AdViewUrl in that copy, so by default no message dialog appears; a test fills them
 * in before the grid opens. menu clicks a button, pauses and stops the grid, and builds the screen
 * from the started intent. back destroys that screen and restarts the grid, so the grid's list
 * shows the change.
 */
package com.calritec.uyaniktvbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calritec.support.AppTestSupport;
import com.calritec.uyaniktvboxlib.EditChannelsActivity;
import com.calritec.uyaniktvboxlib.ReorderChannelsActiviy;
import com.calritec.uyaniktvboxlib.SettingsActivity;
import com.calritec.uyaniktvlib.AdViewActivity;
import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.HelpViewActivity;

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

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import tv.euroturk.uyaniktvbox.R;

/** The grid's menu screens, the update message of the version answer, and the server's message. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * A separate copy, so rewriting version.xml and message.xml leaves the shared data and other
     * classes alone; it is made before the rule below starts the server on it.
     */
    private static final String DATA = AppTestSupport.copyOfData("stand-in-data-menu");

    @ClassRule
    public static final ExternalResource server = AppTestSupport.standInServer(DATA);

    /**
     * Every controller to close in tearDown, the grid's included; back removes a screen it has
     * already destroyed, so nothing is closed twice.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Set by openGrid and used by menu and back to move the grid between foreground and
     * background; tests that never open the grid leave it null.
     */
    private ActivityController<ChannelList> gridController;
    private ChannelList grid;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.giveDeviceAnId();
        // The copy persists across tests, and earlier tests fill these elements, so each test
        // starts from empty ones.
        announce("", "");
        message("", "");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
    }

    /** What the version answer says to the user: a message and an address. */
    private static void announce(String message, String appUrl) throws Exception {
        answer("version.xml", "UserMessage", message, "AppUrl", appUrl);
    }

    /** What the message answer says to the user: a message and an ad page's address. */
    private static void message(String message, String adViewUrl) throws Exception {
        answer("message.xml", "Message", message, "AdViewUrl", adViewUrl);
    }

    /** Writes the test's copy of a stand-in answer with two of its empty elements filled in. */
    private static void answer(String file, String first, String firstText, String second, String secondText) throws Exception {
        // Reads the original data, not DATA, so the empty elements are always there to fill, e.g.
        // UserMessage with Yeni gives <UserMessage>Yeni</UserMessage>. An element that is absent,
        // or not empty in the original, is left unchanged, and the text goes in exactly as given.
        String xml = Files.readString(Path.of("stubs/server/data", file))
                .replace("<" + first + "></" + first + ">", "<" + first + ">" + firstText + "</" + first + ">")
                .replace("<" + second + "></" + second + ">", "<" + second + ">" + secondText + "</" + second + ">");
        Files.writeString(Path.of(DATA, file), xml);
    }

    private void openGrid() {
        gridController = AppTestSupport.openGrid();
        opened.add(gridController);
        grid = gridController.get();
    }

    /** Presses a menu button and opens the screen it asks for, the grid going to the background. */
    private <T extends Activity> T menu(int button, Class<T> type) {
        // The click only records an intent in the shadow; the screen exists once it is built
        // below.
        grid.findViewById(button).performClick();
        Intent intent = Shadows.shadowOf(grid).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The grid is paused and stopped before the new screen is set up, in the order of a screen
        // covering it.
        gridController.pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Leaves the screen: the grid comes back. */
    private void back(Activity screen) {
        // Matches the screen's own controller by identity. The break matters because removing from
        // the list during a for-each and then continuing would throw
        // ConcurrentModificationException.
        for (ActivityController<?> controller : opened) {
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
                opened.remove(controller);
                break;
            }
        }
        // restart and resume run onRestart, onStart and onResume as on returning, and idling lets
        // posted work update the grid before it is read.
        gridController.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The ChName of every visible channel in grid order, read through ChannelListManager by
     * position.
     */
    private List<String> gridChannels() {
        GridView gridView = grid.findViewById(R.id.gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < gridView.getAdapter().getCount(); i++)
            names.add(ChannelListManager.getInstance(grid).getVisibleChannel(i).getChName());
        return names;
    }


    @Test
    public void settingsStoreTheToggleAtOnceAndKeepTheHourForSubscribers() {
        openGrid();
        SettingsActivity settings = menu(R.id.menu_settings, SettingsActivity.class);
        ToggleButton toggle = settings.findViewById(R.id.toggleOptimizationButton);
        // Starts checked, matching the default of true used when serveroptimizationv2 is read
        // below.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // Read right after the click with the screen still open, so the value must be stored by
        // the click itself rather than on leaving.
        assertFalse(settings.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE)
                .getBoolean("serveroptimizationv2", true));

        // No subscription exists in this test, so pressing the hour field must show
        // usermessage_no_usage_without_subs.
        settings.findViewById(R.id.editChannelHour).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(settings.getString(R.string.usermessage_no_usage_without_subs), AppTestSupport.latestDialogMessage());
    }

    @Test
    public void channelsTickedOffLeaveTheGridAndComeBackWhenTickedOn() {
        openGrid();
        EditChannelsActivity edit = menu(R.id.menu_edit_channels, EditChannelsActivity.class);
        ListView list = edit.findViewById(R.id.editchannelslist);
        // Row 1 is sporkanal, the second channel; unticking it drops it from the grid after back.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        back(edit);
        assertEquals(List.of("haber24", "sinemaplus", "belgesel", "muziktv", "cocuk"), gridChannels());

        edit = menu(R.id.menu_edit_channels, EditChannelsActivity.class);
        list = edit.findViewById(R.id.editchannelslist);
        View row = list.getAdapter().getView(1, null, list);
        // The box is still unticked after the screen is reopened, so the change was stored rather
        // than held by the old activity.
        assertFalse(((android.widget.CheckBox) row.findViewById(R.id.checkbox_visible)).isChecked());
        // Clicking the same row ticks it again, so all six channels return.
        list.performItemClick(row, 1, 1);
        back(edit);
        assertEquals(6, gridChannels().size());
    }

    @Test
    public void aPickedChannelMovesWithTheSelection() {
        openGrid();
        ReorderChannelsActiviy reorder = menu(R.id.menu_channels_order, ReorderChannelsActiviy.class);
        ListView list = reorder.findViewById(R.id.reorderchannelslist);
        // The click picks haber24 at position 0; each later selection carries it along, and idling
        // after each one runs the move before the next step, so haber24 ends at position 2.
        list.performItemClick(null, 0, 0);
        list.setSelection(1);
        ShadowLooper.idleMainLooper();
        list.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("haber24", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.titleChannelName)).getText());
        back(reorder);
        // haber24 now sits third, with sporkanal and sinemaplus shifted up ahead of it.
        assertEquals(List.of("sporkanal", "sinemaplus", "haber24", "belgesel", "muziktv", "cocuk"), gridChannels());
    }

    @Test
    public void helpOpensThePageWithTheDevicesInformation() throws Exception {
        openGrid();
        HelpViewActivity help = menu(R.id.menu_help, HelpViewActivity.class);
        // The shadow records the last address the help screen loaded into its WebView.
        String url = Shadows.shadowOf((WebView) help.findViewById(R.id.helpView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://127.0.0.1:18443/help?info="));
        // info= is five characters long, so the substring starts right after it; the value is
        // URL-decoded before it is checked.
        String info = URLDecoder.decode(url.substring(url.indexOf("info=") + 5), StandardCharsets.UTF_8);
        // The device id the app saved; the decoded info must begin with it and a semicolon.
        String deviceId = grid.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE).getString("uniquedeviceid", "");
        assertTrue(info, info.startsWith(deviceId + ";"));
        // AppVersion=1.0.0 and so=true must appear next to each other in this order.
        assertTrue(info, info.contains(";AppVersion=1.0.0;so=true"));
    }

    @Test
    public void helpWithoutADeviceIdSaysSoAndCloses() {
        // Built directly from an intent with only the base address, and no grid is opened in this
        // test, so no device id has been saved.
        ActivityController<HelpViewActivity> controller = Robolectric.buildActivity(HelpViewActivity.class,
                new Intent().putExtra("com.calritec.uyaniktvlib.BASE_HELP_URL", "https://127.0.0.1:18443/help?info=")).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        assertEquals(controller.get().getString(R.string.usermessage_no_uid), AppTestSupport.latestDialogMessage());
        // The dialog's neutral button must finish the help screen once the looper has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theServersMessageIsShownAndItsAdPageOpens() throws Exception {
        // Filled in before the grid opens, so the first message answer already carries both
        // values.
        message("Kampanya başladı.", "https://127.0.0.1:18443/help?info=kampanya");
        openGrid();
        // Waits for the dialog and the started AdViewActivity together, as both arrive from worker
        // threads posting to the main looper.
        AppTestSupport.waitUntil(() -> "Kampanya başladı.".equals(AppTestSupport.latestDialogMessage())
                && Shadows.shadowOf(grid).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(grid).getNextStartedActivity();
        assertEquals(AdViewActivity.class.getName(), intent.getComponent().getClassName());
        // The grid goes to the background before the ad screen is built, as menu does for other
        // screens.
        gridController.pause().stop();
        ActivityController<AdViewActivity> ad = Robolectric.buildActivity(AdViewActivity.class, intent).setup();
        opened.add(ad);
        // The ad screen must load exactly the AdViewUrl from the message answer.
        assertEquals("https://127.0.0.1:18443/help?info=kampanya",
                Shadows.shadowOf((WebView) ad.get().findViewById(R.id.adView)).getLastLoadedUrl());
    }

    /**
     * Builds the launcher itself instead of calling AppTestSupport.openGrid, and waits only for
     * the update dialog, not for the grid.
     */
    private ChannelList startWithUpdateMessage(String appUrl) throws Exception {
        announce("Yeni sürüm hazır.", appUrl);
        ActivityController<ChannelList> controller = Robolectric.buildActivity(ChannelList.class).setup();
        opened.add(controller);
        AppTestSupport.waitUntil(() -> "Yeni sürüm hazır.".equals(AppTestSupport.latestDialogMessage()));
        return controller.get();
    }

    /**
     * The neutral button of the update dialog; idling runs what the press posts.
     */
    private static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The device's part: the signatures of the installed app and of the downloaded archive. */
    private static void signatures(Activity app, String installed, String archive) {
        // Writes the installed app's signature into the shadow package manager's own record of
        // this package.
        PackageInfo own = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[]{new Signature(installed)};
        PackageInfo downloaded = new PackageInfo();
        downloaded.packageName = app.getPackageName();
        downloaded.signatures = new Signature[]{new Signature(archive)};
        // The archive info is registered for uyaniktvbox.apk in the external Downloads files
        // directory, the file the install URI below names through the provider.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "uyaniktvbox.apk");
        Shadows.shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), downloaded);
    }

    @Test
    public void anUpdateSignedLikeTheAppIsHandedToTheInstaller() throws Exception {
        ChannelList app = startWithUpdateMessage("https://127.0.0.1:18443/app/uyaniktvbox.apk");
        // Same signature on both sides, set before OK so it is in place when the download is
        // checked.
        signatures(app, "0a0b0c", "0a0b0c");
        pressOk();
        // The download runs on a worker thread, so the test waits until some activity has been
        // started.
        AppTestSupport.waitUntil(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent install = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The archive is handed over as a content URI through the app's provider under downloads,
        // not as a file path.
        assertEquals("content://tv.euroturk.uyaniktvbox.provider/downloads/uyaniktvbox.apk", install.getData().toString());
    }

    @Test
    public void anUpdateSignedOtherwiseIsRefused() throws Exception {
        ChannelList app = startWithUpdateMessage("https://127.0.0.1:18443/app/uyaniktvbox.apk");
        // Signatures differ, so the app shows error_message_apk_install_failed and starts no
        // activity.
        signatures(app, "0a0b0c", "0d0e0f");
        pressOk();
        AppTestSupport.waitUntil(() -> app.getString(R.string.error_message_apk_install_failed).equals(AppTestSupport.latestDialogMessage()));
        assertEquals(null, Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anyOtherAddressOpensForViewing() throws Exception {
        // This AppUrl is a help page, not the archive; pressing OK starts a viewing intent for it
        // at once, with no wait needed.
        ChannelList app = startWithUpdateMessage("https://127.0.0.1:18443/help?info=guncelleme");
        pressOk();
        Intent view = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://127.0.0.1:18443/help?info=guncelleme", view.getData().toString());
    }
}
