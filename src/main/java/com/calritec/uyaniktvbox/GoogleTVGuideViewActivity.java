/*
 * Opens the detailed TV guide screen for a chosen channel, passing its URL, channel name and guide
 * name as intent extras under keys with the com.calritec.uyaniktvbox prefix.
 */
package com.calritec.uyaniktvbox;

import android.content.Intent;

import com.calritec.uyaniktvboxlib.TVGuideViewActivity;

public class GoogleTVGuideViewActivity extends TVGuideViewActivity {
    @Override
    protected void startTVGuideDetailedViewActivity(String url, String channelName, String guideName) {
        Intent mIntent = new Intent(this, GoogleTVGuideDetailedViewActivity.class);
        mIntent.putExtra("com.calritec.uyaniktvbox.CHANNEL_URL", url);
        mIntent.putExtra("com.calritec.uyaniktvbox.CHANNEL_NAME", channelName);
        mIntent.putExtra("com.calritec.uyaniktvbox.CHANNEL_TVGUIDE_NAME", guideName);
        startActivity(mIntent);
    }
}
