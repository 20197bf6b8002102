/*
 * Shows the guide entries for one channel that was passed in the intent extras, and starts
 * playback for a tapped entry. onCreate reads the channel name, guide name and address, loads the
 * entries from TVGuideManager, and either shows a "no programs" dialog or fills the list. A tap
 * first checks the subscription, then derives a start time and hands it to the subclass through
 * startDVRPlayerActivity.
 */
package com.calritec.uyaniktvboxlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.calritec.uyaniktvlib.TVGuideManager;
import com.calritec.uyaniktvlib.UserAlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class TVGuideDetailedViewActivity extends FragmentActivity {
    private ListView mTVGuideList;
    private ArrayList<TVGuideManager.GuideItem> mChannelGuideList = null;
    private boolean isSubscribed;
    private String chAddress;
    private String chName;
    private String tvGuide;
    private int duration;
    private boolean isDVRStream = false;

    /**
     * Also shows the subscription error dialog when the user is not subscribed, so a false result
     * already means the user has been told.
     */
    private boolean canDoTimeShifting() {
        boolean result = true;
        if (!isSubscribed) {
            UserAlertDialogFragment.newInstance(getString(R.string.subscription_error), this, Boolean.TRUE).
                    show(getSupportFragmentManager(),"dialog");
            result = false;
        }
        return result;
    }

    protected abstract void startDVRPlayerActivity(String chAddress, String chName, String tvGuide, long startingTime);

    /**
     * Hands row creation to each GuideItem, so the items decide their own layout, recycling and
     * whether they can be clicked.
     */
    public class TVGuideArrayAdapter extends ArrayAdapter<TVGuideManager.GuideItem> {
        private LayoutInflater mInflater;
        private List<TVGuideManager.GuideItem> items;

        public TVGuideArrayAdapter(Context context, List<TVGuideManager.GuideItem> items) {
            super(context, 0, items);
            this.items = items;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            // Android needs each getItemViewType result to lie in 0 to this count minus 1, so item
            // view types must stay within the RowType range.
            return TVGuideManager.RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getViewType();
        }

        /**
         * Returning false makes the ListView ask isEnabled for each row.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return items.get(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return items.get(position).getView(mInflater, convertView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvguide_list_view);
        // The extras and the channel URL are expected to be present; chAddress is dereferenced
        // straight away.
        Bundle extras = getIntent().getExtras();
        chName = extras.getString("com.calritec.uyaniktvbox.CHANNEL_NAME");
        tvGuide = extras.getString("com.calritec.uyaniktvbox.CHANNEL_TVGUIDE_NAME");
        chAddress = extras.getString("com.calritec.uyaniktvbox.CHANNEL_URL");
        setTitle(chName);
        SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        isSubscribed = settings.getBoolean("subscriber", false);
        // The match is case-sensitive and can occur anywhere in the address.
        isDVRStream = chAddress.contains("DVR");
        // DVR channels pass the fixed span 86393000 as the duration for the guide lookup; other
        // channels pass 0.
        duration = isDVRStream ? 86393000 : 0;
        SharedPreferences preferences = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        // If "lsip" has never been stored, an empty string is formatted into the guide URL.
        String tvGuideURL = String.format(getString(R.string.tvguide_url), preferences.getString("lsip", ""));
        TVGuideManager tvGuideListManager = TVGuideManager.getInstance(this, tvGuideURL, true);
        mChannelGuideList = tvGuideListManager.getGuideItemsListForChannel(tvGuide, duration);
        // With no entries the list is never wired up, and only the dialog is shown.
        if (mChannelGuideList.size() == 0) {
            UserAlertDialogFragment.newReturningInstance(getString(R.string.tvguide_no_programs), this, Boolean.FALSE).
                    show(getSupportFragmentManager(),"dialog");
        } else {
            mTVGuideList = findViewById(R.id.tvguidelist);
            if (mTVGuideList != null) {
                mTVGuideList.setAdapter(new TVGuideArrayAdapter(this, mChannelGuideList));
                mTVGuideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        if (canDoTimeShifting()) {
                            long startTime = 0;
                            if (isDVRStream) {
                                // The division truncates before the sign flip. A duration of 7500
                                // gives 7, then -7; a negative duration gives a positive value,
                                // which is clamped to 0. As a result, DVR start times are always 0
                                // or less, and non-DVR start times stay 0.
                                long mils = mChannelGuideList.get(position).getDuration()/1000 * -1;
                                if (mils > 0) {
                                    mils = 0;
                                }
                                startTime = mils;
                            }
                            startDVRPlayerActivity(chAddress, chName, tvGuide, startTime);
                        }
                    }
                });
                mTVGuideList.setFocusable(true);
                mTVGuideList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
        }
    }
}
