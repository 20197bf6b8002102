/*
 * Checks that the launcher activity, right after creation, shows its wait view with the app's name
 * while the channel grid stays hidden. No server runs for this class, and ANDROID_ID is set
 * directly.
 */
package com.calritec.uyaniktvbox;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.euroturk.uyaniktvbox.R;

@RunWith(RobolectricTestRunner.class)
public class ChannelListStartTest {

    @Test
    public void startsOnItsWaitScreenWithTheAppName() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The lifecycle stops after create(), so only the views as first set up are checked.
        ChannelList activity = Robolectric.buildActivity(ChannelList.class).create().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.waitInit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.gridview).getVisibility());
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.textAppName)).getText().toString());
    }
}
