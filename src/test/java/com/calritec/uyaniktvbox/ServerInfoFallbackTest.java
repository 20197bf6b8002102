/*
 * Builds the grid in a class with no server rule and waits for its dialog. It checks that the
 * message is the server-connection error and that the positive button finishes the activity.
 */
package com.calritec.uyaniktvbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calritec.support.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tv.euroturk.uyaniktvbox.R;

/** With the server down, all four server-info addresses fail and the app ends with an error. */
@RunWith(RobolectricTestRunner.class)
public class ServerInfoFallbackTest {

    @Test
    public void serverDownEndsInTheErrorDialogThatClosesTheApp() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.giveDeviceAnId();
        // Built directly with Robolectric; setup() takes it through create, start and resume
        // before the wait begins.
        ChannelList activity = Robolectric.buildActivity(ChannelList.class).setup().get();
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_message_server_conn_failed),
                Shadows.shadowOf(dialog).getMessage().toString());
        // The click runs the button's listener, and idling the main looper lets the finish take
        // effect before isFinishing is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
