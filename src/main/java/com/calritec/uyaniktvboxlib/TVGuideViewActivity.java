/*
 * Lists every channel from TVGuideManager with its current program time, program name and channel
 * image. Tapping a row hands that channel's address, name and guide name to the subclass through
 * startTVGuideDetailedViewActivity. The adapter reads the activity's mChannelGuideList directly,
 * so the list is fetched in onCreate before the adapter is attached.
 */
package com.calritec.uyaniktvboxlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calritec.uyaniktvlib.ImageLoader;
import com.calritec.uyaniktvlib.TVGuideManager;

import java.util.ArrayList;

public abstract class TVGuideViewActivity extends Activity {
    private ListView mTVGuideList;
    /**
     * Package-private and shared with the inner adapter; positions in the ListView index straight
     * into it.
     */
    ArrayList<TVGuideManager.DetailedChannelGuideInfo> mChannelGuideList;

    public class TVGuideAdapter extends BaseAdapter {
        private Context mContext;

        public TVGuideAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mChannelGuideList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null, so the click handler reads mChannelGuideList by position instead of
            // using the adapter item.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Recycled rows are reused, and a row is inflated only when none is offered; it is
            // inflated without a parent.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tvguide_list_row, null);
            }
            ImageView image = convertView.findViewById(R.id.tvguide_list_image);
            TextView time = convertView.findViewById(R.id.titleTime);
            TextView title = convertView.findViewById(R.id.titleProgram);

            TVGuideManager.DetailedChannelGuideInfo currentChannel = mChannelGuideList.get(position);

            time.setText(currentChannel.getCurrentProgramTime());
            title.setText(currentChannel.getCurrentProgramName());
            // The image base URL is rebuilt from the "csip" preference on every getView call; a
            // missing key gives an empty string.
            SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
            String imageURL = String.format(getString(R.string.base_image_url), settings.getString("csip", ""));
            ImageLoader imgLoader = ImageLoader.getInstance(mContext);
            // Loads the channel's image from the base URL into the row's ImageView through the
            // shared ImageLoader.
            imgLoader.displayImage(imageURL, currentChannel.getChannelImage(), image);
            return convertView;
        }
    }

    protected abstract void startTVGuideDetailedViewActivity(String channelAddress, String channelTitle, String tvGuideName);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvguide_list_view);
        setTitle(getString(R.string.tvguide_title));
        SharedPreferences preferences = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        String tvGuideURL = String.format(getString(R.string.tvguide_url), preferences.getString("lsip", ""));
        TVGuideManager tvGuideListManager = TVGuideManager.getInstance(this, tvGuideURL, true);
        mChannelGuideList = tvGuideListManager.getDetailedChannelGuideList();
        mTVGuideList = findViewById(R.id.tvguidelist);
        // If the layout lacks the list view, the screen shows nothing and registers no click
        // handling.
        if (mTVGuideList != null) {
            mTVGuideList.setAdapter(new TVGuideAdapter(this));
            mTVGuideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    TVGuideManager.DetailedChannelGuideInfo channelInfo = mChannelGuideList.get(position);
                    startTVGuideDetailedViewActivity(channelInfo.getChannelAddress(),
                            channelInfo.getChannelName(),
                            channelInfo.getChannelTVGuide());
                }
            });
            mTVGuideList.setFocusable(true);
            mTVGuideList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }
}
