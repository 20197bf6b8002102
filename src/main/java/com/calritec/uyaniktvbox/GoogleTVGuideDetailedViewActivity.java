package com.calritec.uyaniktvbox;

import android.content.Intent;

import com.calritec.uyaniktvboxlib.TVGuideDetailedViewActivity;

public class GoogleTVGuideDetailedViewActivity extends TVGuideDetailedViewActivity {

    @Override
    protected void startDVRPlayerActivity(String playerUrl, String channelName, String tvGuideSelected, long startTime) {
        Intent mIntent = new Intent(this, GoogleDVRPlayerActivity.class);
        mIntent.putExtra("com.calritec.uyaniktvbox.CHANNEL_URL", playerUrl);
        mIntent.putExtra("com.calritec.uyaniktvbox.CHANNEL_NAME", channelName);
        mIntent.putExtra("com.calritec.uyaniktvbox.CHANNEL_TVGUIDE_NAME", tvGuideSelected);
        // This key uses the "com.calritec.uyaniktv" prefix, unlike the other extras, so the
        // player must read it under exactly this name.
        mIntent.putExtra("com.calritec.uyaniktv.CHANNEL_START_TIME", startTime);
        startActivity(mIntent);
    }

}
