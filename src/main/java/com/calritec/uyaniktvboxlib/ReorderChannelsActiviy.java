/*
 * Lets the user reorder the visible favourite channels held by the shared ChannelListManager.
 * Clicking a row picks it as the channel to move, and clicking it again drops it. While a row is
 * picked, each move of the list selection, such as a D-pad step, swaps the picked channel with the
 * newly selected position in the manager and keeps the pick on that position. After each swap the
 * list is fetched again and the adapter notified, so rows redraw in the new order.
 * currentSelectedItem is the state the two listeners share.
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.ChannelsSAXParser;
import com.calritec.uyaniktvlib.ImageLoader;

import java.util.ArrayList;

public class ReorderChannelsActiviy extends Activity {

	private ChannelListManager mChannelListManager;
	private ArrayList<ChannelsSAXParser.Channel> mChannelList;
	private ListView mReorderChannelsList;
	private ReorderChannelsAdapter mAdapter;
    /**
     * Position of the picked row, or -1 when none; the click listener sets or clears it and the
     * selection listener moves it along with each swap.
     */
    private int currentSelectedItem=-1; //No selected item
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ac_reorder_channels);
		
		setTitle(getString(R.string.reorder_channels_title));
        
        mChannelListManager = ChannelListManager.getInstance(this);        
		mChannelList = mChannelListManager.getFavoriteVisibleChannels();

		//Reorder List
		mReorderChannelsList = findViewById(R.id.reorderchannelslist);
        if(mReorderChannelsList != null) {        	
        	mAdapter = new ReorderChannelsAdapter(ReorderChannelsActiviy.this);
        	mReorderChannelsList.setAdapter(mAdapter);
        	mReorderChannelsList.setOnItemClickListener(new OnItemClickListener(){

				public void onItemClick(AdapterView parent, View view,
						int pos, long id) {
					// A different position becomes the pick; clicking the picked row again
					// unchecks it, because single choice mode leaves the clicked row checked, and
					// clears the pick.
					if(currentSelectedItem!=pos) {
						currentSelectedItem=pos;
					} else {
						mReorderChannelsList.setItemChecked(pos, false);
						currentSelectedItem=-1;
					}
				}
        		
        	});
        	
        	// Moving the selection while an item is picked swaps it along
        	mReorderChannelsList.setOnItemSelectedListener(new OnItemSelectedListener(){

				public void onItemSelected(AdapterView adapterView, View view, int pos, long id) {
					// Example: with row 2 picked, moving the selection to row 3 swaps 2 and 3,
					// unchecks 2 and checks 3, so the channel travels with the highlight and the
					// next step swaps 3 with 4.
					if(currentSelectedItem!=-1) {
						mChannelListManager.swapItems(currentSelectedItem, pos);
						mReorderChannelsList.setItemChecked(currentSelectedItem, false);
						currentSelectedItem = pos;
						mReorderChannelsList.setItemChecked(currentSelectedItem, true);
						// Re-read so getCount and getView draw from the manager's order after the
						// swap.
						mChannelList = mChannelListManager.getFavoriteVisibleChannels();
						mAdapter.notifyDataSetChanged();
					}
				}

				public void onNothingSelected(AdapterView parent) {
				}
        		
        	});
        	
        	mReorderChannelsList.setFocusable(true);
        	mReorderChannelsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
				
	}
		

	public class ReorderChannelsAdapter extends BaseAdapter {
		
		private Context mContext;
		
		public ReorderChannelsAdapter(Context c){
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
				// Inflates only when no recycled row is offered; the name and logo are set below
				// on every call, so a reused row shows this position's channel.
				convertView = inflater.inflate(R.layout.reoder_channels_list_row, null);
			}			
			
			ChannelsSAXParser.Channel ch = mChannelList.get(position);
			
			ImageView channelListRowImageView = convertView.findViewById(R.id.reoder_channels_list_image);
			
			TextView titleChannelName = convertView.findViewById(R.id.titleChannelName);
			titleChannelName.setText(ch.getChName());		
			
			// Same logo base URL as the edit screen: the format string filled with the saved
			// "csip" setting, with "" as the default, rebuilt for each row.
			SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", MODE_PRIVATE);
			String base_image_url = String.format(getString(R.string.base_image_url), 
					settings.getString("csip", ""));
			
			ImageLoader imageLoader = ImageLoader.getInstance(mContext);
			imageLoader.displayImage(base_image_url, ch.getImage(), channelListRowImageView);
			
			return convertView;
		}
		
	}
	
	
}
