/*
 * Shows the favourite channels from the shared ChannelListManager as rows with a logo, a name and
 * a visibility checkbox, and lets the user toggle that checkbox by clicking the row. Each click
 * flips the row's checkbox and passes the new state, with the row position, to the manager.
 * onPause then asks the manager to rebuild its visible favourites list. The inner adapter reads
 * mChannelList, so onCreate fills it before the adapter is attached.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.ChannelsSAXParser;
import com.calritec.uyaniktvlib.ImageLoader;

import java.util.ArrayList;

public class EditChannelsActivity extends Activity {

	private ChannelListManager mCLM;
	/**
	 * Favourites fetched once in onCreate; the adapter's count and rows come from this list, and
	 * toggling a row does not replace it.
	 */
	private ArrayList<ChannelsSAXParser.Channel> mChannelList;
	private ListView mEditChannelsList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ac_edit_channels);
		
		setTitle(getString(R.string.edit_channels_title));
		
        mCLM = ChannelListManager.getInstance(this);
        
		mChannelList = mCLM.getFavoriteChannels();		
		
		TextView view = findViewById(R.id.editChannelDesc);
		view.setText(getString(R.string.edit_channels_desc));
		
		mEditChannelsList = findViewById(R.id.editchannelslist);
        if(mEditChannelsList != null) {        	
        	mEditChannelsList.setAdapter(new EditChannelsAdapter(EditChannelsActivity.this));
        	mEditChannelsList.setOnItemClickListener(new OnItemClickListener(){

				public void onItemClick(AdapterView parent, View selectedView,
						int pos, long id) {
					
					// The row click, not the checkbox, does the toggle, since items are kept from
					// taking focus; pos is the same index getView uses into mChannelList, so the
					// manager gets the position of the channel shown in this row.
					CheckBox cb = selectedView.findViewById(R.id.checkbox_visible);
					boolean checked = cb.isChecked();
					cb.setChecked(!checked);
					mCLM.setFavoriteChannelVisible(pos, !checked);
				
				}
        		
        	});
        	mEditChannelsList.setFocusable(true);
        	mEditChannelsList.setItemsCanFocus(false);
        	mEditChannelsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Runs on every pause, after all the toggles made while this screen was in front.
		mCLM.populateVisibleFavoritesList();
	}
	
	public class EditChannelsAdapter extends BaseAdapter {
		
		private Context mContext;
		
		public EditChannelsAdapter(Context c){
			mContext = c;
		}
		
		public int getCount() {
			return mChannelList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if(convertView == null) {				
				// Inflates only when no recycled row is offered; every field below is set again,
				// so a reused row shows this position's channel.
				convertView = inflater.inflate(R.layout.edit_channels_list_row, null);
			}
			
			ImageView channelListRowImageView;
			TextView titleChannelName;			
			CheckBox cb;
			
			channelListRowImageView = convertView.findViewById(R.id.edit_channel_list_image);
			titleChannelName = convertView.findViewById(R.id.channelNameTxt);
			cb = convertView.findViewById(R.id.checkbox_visible);
			
			
			
			ChannelsSAXParser.Channel ch = mChannelList.get(position);
			titleChannelName.setText(ch.getChName());
			// A channel counts as visible unless its invisible flag is exactly 1: flag 1 gives an
			// unchecked box, while 0 or any other value gives a checked one.
			cb.setChecked(ch.getInvisible()!=1);
			cb.setTag(Integer.valueOf(position));
			
			// The logo base URL is the format string filled with the saved "csip" setting, with ""
			// as the default, and it is rebuilt for each row drawn.
			SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", MODE_PRIVATE);
			String base_image_url = String.format(getString(R.string.base_image_url), 
					settings.getString("csip", ""));
			
			ImageLoader imageLoader = ImageLoader.getInstance(mContext);
			imageLoader.displayImage(base_image_url, ch.getImage(), channelListRowImageView);
			
			return convertView;
		}
		
	}
	
	
}
