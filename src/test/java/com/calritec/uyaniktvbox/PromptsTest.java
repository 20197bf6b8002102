/*
 * Checks the prompts the channel grid raises by itself: the subscription-expiry reminder and the
 * review offer. The reminder is reached by reflection on BaseChannelList. The review offer is
 * driven through the counters the grid keeps in its defaults preferences. setUp opens a fresh grid
 * and resets ShadowAlertDialog, so only dialogs that a test itself triggers are counted.
 */
package com.calritec.uyaniktvbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.calritec.support.AppTestSupport;
import com.calritec.uyaniktvboxlib.BaseChannelList;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.euroturk.uyaniktvbox.R;

/** The grid's own prompts: subscription reminders that lead to the store, and the review offer. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    @ClassRule
    public static final ExternalResource server = AppTestSupport.standInServer();

    private ActivityController<ChannelList> controller;
    private ChannelList grid;
    private SharedPreferences settings;
    /**
     * Epoch seconds taken when the test instance is built, which JUnit does anew for each test.
     * Expiry dates and review times are set relative to it.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.giveDeviceAnId();
        controller = AppTestSupport.openGrid();
        grid = controller.get();
        settings = grid.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        // Drops any dialog the grid showed while starting, so the latest dialog reflects only what
        // the test triggers.
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** The reminder check the grid runs when it is built, for these expiry dates (epoch seconds). */
    private String reminderFor(long expiry, long premiumExpiry) throws Exception {
        for (String name : new String[]{"expiryDateStr", "premiumExpiryDateStr"}) {
            Field field = BaseChannelList.class.getDeclaredField(name);
            field.setAccessible(true);
            // Writes both expiry fields as decimal strings of epoch seconds: the premium field
            // gets premiumExpiry and the other gets expiry.
            field.set(grid, String.valueOf(name.startsWith("premium") ? premiumExpiry : expiry));
        }
        // Reset right before the check, so a check that shows nothing returns null instead of an
        // older message.
        ShadowAlertDialog.reset();
        // The check is private in BaseChannelList, so it is looked up and invoked by reflection.
        // Idling the looper then lets a posted dialog appear.
        Method check = BaseChannelList.class.getDeclaredMethod("checkIfSubscriptionExpiring");
        check.setAccessible(true);
        check.invoke(grid);
        ShadowLooper.idleMainLooper();
        return AppTestSupport.latestDialogMessage();
    }

    private static String day(long seconds) {
        // Formats epoch seconds as dd-MM-yyyy in the default time zone; the tests pass this as the
        // date argument of the reminder strings.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date(seconds * 1000));
    }

    @Test
    public void remindersWarnOfExpiryWithinThreeDaysAndLeadToTheStore() throws Exception {
        long day = 24 * 3600;
        // Standard expiry two days out gives the expiring reminder with that date. With standard
        // five days out and premium one day out, the premium reminder names the premium date, and
        // five days with no premium shows nothing.
        assertEquals(grid.getString(R.string.subscription_expiring_reminder, day(now + 2 * day)), reminderFor(now + 2 * day, 0));
        assertEquals(grid.getString(R.string.premium_subscription_expiring_reminder, day(now + day)), reminderFor(now + 5 * day, now + day));
        assertNull(reminderFor(now + 5 * day, 0));
        // An expiry one day past gives the expired reminder. An identical second check shows no
        // dialog.
        assertEquals(grid.getString(R.string.subscription_expired_reminder), reminderFor(now - day, 0));
        assertNull(reminderFor(now - day, 0));

        reminderFor(now + 2 * day, 0);
        // The neutral button of an expiring reminder makes the grid start
        // GoogleStoreManagerActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(GoogleStoreManagerActivity.class.getName(),
                Shadows.shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reviewIsOfferedAfterThirtyDaysOfEnoughUseWithTheThresholdDoubling() {
        // Building the grid made the first call: it only recorded the time.
        assertEquals(0, settings.getLong("totaltimespentinappsincelastreviewoffer", 0));
        assertTrue(Math.abs(settings.getLong("lastreviewoffertime", 0) - now) < 60);

        // Thirty-one days ago is beyond the thirty-day wait. 108000 seconds is thirty hours of
        // use, so 107999 falls one second short and no offer is made.
        long monthAgo = now - 31 * 24 * 3600;
        settings.edit().putLong("lastreviewoffertime", monthAgo).putLong("totaltimespentinappsincelastreviewoffer", 107999).commit();
        grid.showAppReviewIfNecessary();
        assertEquals(monthAgo, settings.getLong("lastreviewoffertime", 0));

        // Enough use at 108000 but only twenty-nine days: no offer, and the total is left
        // unchanged.
        settings.edit().putLong("lastreviewoffertime", now - 29 * 24 * 3600).putLong("totaltimespentinappsincelastreviewoffer", 108000).commit();
        grid.showAppReviewIfNecessary();
        assertEquals(108000, settings.getLong("totaltimespentinappsincelastreviewoffer", 0));

        // Thirty-one days and 108000 seconds make the offer: the usage total resets to 0, the
        // threshold doubles to 216000 and the offer time moves to now.
        settings.edit().putLong("lastreviewoffertime", monthAgo).commit();
        grid.showAppReviewIfNecessary();
        assertEquals(0, settings.getLong("totaltimespentinappsincelastreviewoffer", 0));
        assertEquals(216000, settings.getLong("minappusagetime", 0));
        assertTrue(settings.getLong("lastreviewoffertime", 0) >= now);

        // 200000 seconds is now below the doubled threshold of 216000, so a month's wait brings no
        // offer.
        settings.edit().putLong("lastreviewoffertime", monthAgo).putLong("totaltimespentinappsincelastreviewoffer", 200000).commit();
        grid.showAppReviewIfNecessary();
        assertEquals(monthAgo, settings.getLong("lastreviewoffertime", 0));
    }
}
