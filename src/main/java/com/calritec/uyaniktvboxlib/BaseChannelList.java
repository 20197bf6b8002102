/*
 * Runs the channel grid screen. On create it gets or creates a device id, then tries four
 * server-info addresses on background threads until one answers, stores the returned hosts and
 * flags in the shared preferences file, and calls refreshData. That starts a subscription query, a
 * message download and the TV guide cycle. The subscription query leads to a version check, which
 * either shows the grid from the stored channel file or starts a channels download whose thread
 * then rebuilds the grid on the UI thread. The flags hasStartedActivity, hasLeftTheApp and
 * refreshGridViewOnReturn let onResume decide whether to fetch server info again, re-read the
 * subscription or redraw the grid. Subclasses supply store, review, TV guide and player behaviour
 * through the abstract methods.
 */
package com.calritec.uyaniktvboxlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.calritec.uyaniktvlib.AdViewActivity;
import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.ChannelsVersionXmlParser;
import com.calritec.uyaniktvlib.HelpViewActivity;
import com.calritec.uyaniktvlib.ImageLoader;
import com.calritec.uyaniktvlib.MessageSAXParser;
import com.calritec.uyaniktvlib.MyHttpClient;
import com.calritec.uyaniktvlib.StatefulImageButton;
import com.calritec.uyaniktvlib.StatefulImageView;
import com.calritec.uyaniktvlib.TVGuideManager;
import com.calritec.uyaniktvlib.UniqueDeviceId;
import com.calritec.uyaniktvlib.UtilsManager;
import com.calritec.uyaniktvlib.VersionCurrentSAXParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public abstract class BaseChannelList extends FragmentActivity {

	/**
	 * This class never assigns appType, so it holds whatever a subclass set before super.onCreate;
	 * if nothing was set, it stays null and the server URL carries the text null.
	 */
	protected String appType;
    protected TextView textAppName;

	/**
	 * Filled from four string resources in onCreate. serverAddressListIndex points at the next
	 * address GetServerInfoTask will try, moves forward on each attempt and goes back to 0 after a
	 * success.
	 */
	private String[] serverAddressList;
	private int serverAddressListIndex = 0;
	/**
	 * Written by the version and message download threads from parsed XML and read on the UI
	 * thread; onResume shows a non-empty userMessage again when the user returns from outside this
	 * screen.
	 */
	private String userMessage = null;
	private String appUrl = null;
	private String adViewUrl = null;

    private GridView  gridView;
	private ImageAdapter mImageAdapter;

	/**
	 * Static reference to the latest created instance, set in onCreate; the static
	 * getXMLStrFromUrl, the adapter and the worker threads use it as their Context.
	 */
	protected static Activity mActivity;
	/**
	 * hasStartedActivity is set before this screen launches one of its own activities, so onPause
	 * does not count that as leaving the app. hasLeftTheApp then makes onResume fetch server info
	 * again, and refreshGridViewOnReturn makes it notify the adapter after the settings, ordering
	 * or editing screens.
	 */
	private boolean hasStartedActivity = false;
	private boolean hasLeftTheApp = false;
	private boolean refreshGridViewOnReturn = false;
	protected String deviceUid;
	private String version;
	/**
	 * Expiry times as decimal strings of epoch seconds. checkSubscription reads them from
	 * preferences, with "0" as the default, and the subscription response overwrites them.
	 */
	protected String expiryDateStr = null;
	protected String premiumExpiryDateStr = null;
	protected boolean isSubscribed = false;
	private boolean isPremium = false;
	/**
	 * True when no qualityV2 preference is stored yet, or when the subscribed or premium flag
	 * changed during the last query; the query thread then writes a new qualityV2 value.
	 */
	protected boolean isQualityUpdateNeeded = false;
    /**
     * Set when checkSubscription finds the channel_list_update_needed preference. If the version
     * check then finds no new channel file, it hides the wait screen and focuses the grid instead
     * of building the grid again.
     */
    private boolean isChannelListUpdateNeeded = false;

	private StatefulImageButton menu_help_button;
	private StatefulImageButton menu_settings_button;
	private StatefulImageButton menu_channels_order_button;
	private StatefulImageButton menu_edit_channels_button;
	private StatefulImageButton menu_tvguide_button;
	private StatefulImageButton menu_shopping_cart_button;

	/**
	 * Created on the main looper, so its delayed messages run on the UI thread; refreshData posts
	 * message 1 to start the TV guide refresh cycle.
	 */
	private Handler mHandler = new MessageHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// GetServerInfoTask follows this order: index 0 first, then 1, 2 and 3.
		serverAddressList = new String[4];
		serverAddressList[0] = getString(R.string.server_info_url_1);
		serverAddressList[1] = getString(R.string.server_info_url_2);
		serverAddressList[2] = getString(R.string.server_info_url_3);
		serverAddressList[3] = getString(R.string.server_info_url_4);

		// The layout must be set before the view lookups below and before setWaitScreen, which
		// needs the gridview and waitInit ids.
		setContentView(R.layout.ac_channel_list_box);

		setTitle("");
        textAppName = findViewById(R.id.textAppName);

		// Set before any listener or task can run, because the click handlers, ImageAdapter and
		// worker threads reach the Context through this static field.
		mActivity = this;
		menu_help_button = findViewById(R.id.menu_help);
		// A menu button may be missing from the layout, so its listener is attached only when
		// findViewById finds it.
		if (menu_help_button != null) {
			menu_help_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks the launch as internal, so onPause leaves hasLeftTheApp false and
					// onResume does not fetch server info again.
					hasStartedActivity = true;
					SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
					String msip = settings.getString("msip", "");
					String deviceUid = settings.getString("uniquedeviceid", "");
					String loggedInUserId = settings.getString("loggedinuserid", "");
					boolean serverOptimization = settings.getBoolean("serveroptimizationv2", true);
					Intent i = new Intent(mActivity, HelpViewActivity.class);
					// help_url is a format pattern filled with the msip host from the last
					// server-info response; before any response it gets the empty default.
					String baseHelpURL = String.format(getString(R.string.help_url), msip);
					i.putExtra("com.calritec.uyaniktvlib.BASE_HELP_URL", baseHelpURL);
					i.putExtra("com.calritec.uyaniktvlib.UNIQUE_DEVICE_ID", deviceUid);
					i.putExtra("com.calritec.uyaniktvlib.LOGGEDIN_USERID", loggedInUserId);
					i.putExtra("com.calritec.uyaniktvlib.SERVER_OPTIMIZATION", serverOptimization);
					startActivity(i);
				}
			});
		}
		
		menu_settings_button = findViewById(R.id.menu_settings);
		if (menu_settings_button != null) {
			menu_settings_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hasStartedActivity = true;
					Intent i = new Intent(mActivity, SettingsActivity.class);
					startActivity(i);
					// Only the next onResume reads this flag; it then calls notifyDataSetChanged
					// on the adapter.
					refreshGridViewOnReturn = true;
				}
			});
		}
		
		menu_channels_order_button = findViewById(R.id.menu_channels_order);
		if (menu_channels_order_button != null) {
			menu_channels_order_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hasStartedActivity = true;
					Intent i = new Intent(mActivity, ReorderChannelsActiviy.class);
					startActivity(i);
					refreshGridViewOnReturn = true;
				}
			});
		}
		
		menu_edit_channels_button = findViewById(R.id.menu_edit_channels);
		if (menu_edit_channels_button != null) {
			menu_edit_channels_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hasStartedActivity = true;
					Intent i = new Intent(mActivity, EditChannelsActivity.class);
					startActivity(i);
					refreshGridViewOnReturn = true;
				}
			});
		}
		
		menu_tvguide_button = findViewById(R.id.menu_tvguide);
		if (menu_tvguide_button != null) {
			menu_tvguide_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hasStartedActivity = true;
					startTVGuideViewActivity();
				}
			});
		}

		menu_shopping_cart_button = findViewById(R.id.menu_shopping_cart);
		if (menu_shopping_cart_button != null) {
			menu_shopping_cart_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hasStartedActivity = true;
					openStoreManager();
				}
			});
		}
		// Stays empty if the package lookup fails; the empty value is still stored as appversion
		// and sent in the server URLs.
		version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e("BaseChannelList", "Error getting version");
		}

		// Hides the grid and shows the waitInit view until a later step reveals the grid or an
		// error dialog appears.
		setWaitScreen(true);
		
		SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		deviceUid = settings.getString("uniquedeviceid", "");
		// The id is generated only when preferences hold none; after that the saved one is reused.
		if (deviceUid.isEmpty()) {
			// uniqueDeviceId cannot be blank under any circumstances.
			UniqueDeviceId uniqueDeviceId = new UniqueDeviceId(this);
			deviceUid = uniqueDeviceId.getUniqueDeviceId(true);
			// A null or empty id, or one shorter than 16 characters, ends the screen through a
			// dialog that cannot be cancelled. The return skips the commit, so nothing is saved
			// and no server request starts.
			if (deviceUid == null || deviceUid.isEmpty() || deviceUid.length() < 16) {
				setWaitScreen(false);
				new AlertDialog.Builder(this)
						.setTitle("Hata")
						.setMessage(getString(R.string.error_message_device_not_supported))
						.setCancelable(false)
						.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.show();
				return;
			}
			preferencesEditor.putString("uniquedeviceid", deviceUid);
		}
		preferencesEditor.putString("appversion", version);
		preferencesEditor.putString("apptype", appType);
		
		// lasttimetvguidedownloaded is zeroed on every create. The commit below writes it together
		// with the id, version and type in one synchronous step, before getServerInfo starts its
		// thread.
		preferencesEditor.putLong("lasttimetvguidedownloaded", 0);
		preferencesEditor.commit();
		// Get user premium status and cloud recording expiration date if any
		getServerInfo();
	}

	/**
	 * Holds the activity only through a weak reference, so a queued message does not keep a
	 * finished screen alive.
	 */
	@SuppressLint("HandlerLeak")
	private static class MessageHandler extends Handler {

		private final WeakReference<BaseChannelList> mRActivity;

		MessageHandler(BaseChannelList activity) {
			super(Looper.getMainLooper());
			this.mRActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
		
			BaseChannelList activity = mRActivity.get();
	        if (activity == null) {
	            return;
	        }
	        		
			switch(msg.what) {	        
			// Each handled message 1 posts the next one 6 * 60 * 60 * 1000 = 21,600,000 ms later.
			// Every message 1 that is sent, including each one from refreshData, starts its own
			// chain. A chain ends once the activity has been collected, because the early return
			// above skips the repost.
			case 1: // Refresh TV Guide information in every 6 hours
				// Refresh TV Guide information
				activity.downloadTVGuide();
				sendEmptyMessageDelayed(1, 6 * 60 * 60 * 1000 ); // 6 hours
				break;
			}
		}
	}

    /**
     * Feeds the grid from the ChannelListManager singleton: the count and each cell come from its
     * visible channels. getItem returns null, so the click handler looks channels up by position.
     */
    public class ImageAdapter extends BaseAdapter {

		private ChannelListManager channelListManager;
		
		public ImageAdapter() {
			channelListManager = ChannelListManager.getInstance(BaseChannelList.this);
		}

		public int getCount() {
            return channelListManager.visibleChannelsCount();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflate layout with item_grid_image_box
			StatefulImageView itemView;
			// Reuses a recycled cell when the grid passes one; the cast requires the root of
			// item_grid_image_box to be a StatefulImageView.
			if (convertView == null)
				itemView = (StatefulImageView) getLayoutInflater().inflate(R.layout.item_grid_image_box, parent, false);
			else
				itemView = (StatefulImageView) convertView;
			// Get image name from list
			String img = channelListManager.getVisibleChannel(position).getImage();
			// The csip host is read again for each cell, so a host saved by a newer server-info
			// response is used on the next redraw; base_image_url is a format pattern filled with
			// it.
			SharedPreferences settings = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
			String csip = settings.getString("csip", "");
			String baseUrl = String.format(mActivity.getString(R.string.base_image_url), csip);
			// Display image
			ImageLoader.getInstance(mActivity).displayImage(baseUrl, img, itemView);
			return itemView;
		}
	}

    @Override
	protected void onResume() {
		super.onResume();
		// onPause sets hasLeftTheApp only when no internal activity was launched, so server info
		// is fetched again only after the user left this screen for something else.
		if (hasLeftTheApp) {
			getServerInfo();
			hasLeftTheApp = false;
		}
		// Shown only when this resume does not follow one of this screen's own launches, so a
		// pending message appears again each time the user comes back from outside.
		if (!hasStartedActivity && userMessage != null && userMessage.length() > 0) {
			showUserMessage(userMessage, appUrl);
		}
		// Preferences are read again after an internal activity returns, so values it wrote while
		// it was open take effect here, such as channel_list_update_needed.
		if (hasStartedActivity) {
			checkSubscription();
			if (refreshGridViewOnReturn && mImageAdapter != null) {
				refreshGridViewOnReturn = false;
				mImageAdapter.notifyDataSetChanged();
			}
		}

		// Cleared last, so the next onPause counts as leaving the app unless another internal
		// launch sets the flag again.
		hasStartedActivity = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (!hasStartedActivity) {
			hasLeftTheApp = true;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit dialog and consumes the key, unless the activity is already
		// finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isFinishing()) {
			displayExitDialog();
			return true;
		}
		else if (gridView == null) {
            return super.onKeyDown(keyCode, event);
        }
		else if (!gridView.isFocused()) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				return super.onKeyDown(keyCode, event);
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				gridView.requestFocus();
				return true;
			}
		}
		// Left and right step one position in adapter order, so right on the last cell of a row
		// selects the first cell of the next row.
		int pos = gridView.getSelectedItemPosition();
		int move = 0;
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			move = 1;
			--pos;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			move = 1;
			++pos;
		}
		// Clamped to the adapter's item count, so a grid scrolled past its first screen keeps
		// moving. With 12 items and item 11 selected, right gives 12, which is clamped to 11.
		int numItemsOnScreen = gridView.getCount();
		if (pos < 0)
			pos = 0;
		else if (pos >= numItemsOnScreen)
			pos = numItemsOnScreen - 1;
		if (move == 1) {
			gridView.setSelection(pos);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Switches between the grid and the waitInit view. It touches views, so background threads
	 * reach it through runOnUiThread.
	 */
	public void setWaitScreen(boolean set) {
        findViewById(R.id.gridview).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.waitInit).setVisibility(set ? View.VISIBLE : View.GONE);
	}

	/**
	 * Runs on the UI thread at the end of the download chain. When updateChannelList is true,
	 * after a new channels file was written, it first calls UpdateChannelsList on the manager. It
	 * then checks for an expiry reminder, shows the grid, attaches a new ImageAdapter and click
	 * handler, and selects item 0.
	 */
	private void addBoxGridView(boolean updateChannelList) {
		ChannelListManager channelListManager = ChannelListManager.getInstance(BaseChannelList.this);
		if (updateChannelList) {
			channelListManager.UpdateChannelsList();
		}
		checkIfSubscriptionExpiring();
		setWaitScreen(false);
		gridView = findViewById(R.id.gridview);
        mImageAdapter = new ImageAdapter();
        gridView.setAdapter(mImageAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				hasStartedActivity = true;
				// getChannelStartTime turns the channel name into an offset in seconds relative to
				// now, which is passed to the player with the position.
				String chName = ChannelListManager.getInstance(mActivity).getVisibleChannel(position).getChName();
				long start = getChannelStartTime(chName);
				startDVRPlayerActivity(position, start);
			}
		});

		// Focus on first item
		gridView.setSelection(0);
		// Item 0 is selected before and after requestFocusFromTouch, so it is the selected item
		// once focus is in the grid.
		gridView.requestFocusFromTouch();

        gridView.setSelection(0);

		// Show the app review if necessary at an appropriate time
		showAppReviewIfNecessary();
		// Get the product list in the store
		getProductList();
	}

	/**
	 * Called from the handler on the UI thread. It formats the guide URL with the lsip host from
	 * preferences and passes it to the TVGuideManager singleton, which loads the guide.
	 */
	private void downloadTVGuide() {
		SharedPreferences settings = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
		String lsip = settings.getString("lsip", "");
		String tvguideBaseUrl = String.format(mActivity.getString(R.string.tvguide_url), lsip);
		TVGuideManager tvGuideManager = TVGuideManager.getInstance(this, tvguideBaseUrl, true);
		tvGuideManager.loadTVGuideFileFromServer();
	}

	/**
	 * Subscribers start channelbroadcastdiff hours back, for example a diff of 2 gives -7200
	 * seconds, and everyone else gets 0. Reopening the same channel as last time overrides this
	 * with the saved time.
	 */
	protected long getChannelStartTime(String chName) {
        SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        long start = isSubscribed ? -(settings.getInt("channelbroadcastdiff", 0) * 60 * 60) : 0L;
        if (settings.getString("previouschname", "").equals(chName)) {
            long previouschtime = settings.getInt("previouschanneltime", 0);
            // previouschanneltime is read as epoch seconds, so the result is how far back that
            // time lies. For example, a saved 1,000,000 with now at 1,000,600 gives -600.
            if (previouschtime != 0L)
                start = previouschtime - System.currentTimeMillis() / 1000L;
        }
        return start;
	}

	/**
	 * Shows at most one reminder. A premium expiry still in the future is the only one considered.
	 * Otherwise a regular expiry still in the future is considered. If neither lies ahead, an
	 * expired notice may be shown once.
	 */
	private void checkIfSubscriptionExpiring() {
		// Returns early only when both strings are null or empty; otherwise both are parsed as
		// numbers.
		if ((expiryDateStr == null || expiryDateStr.length() == 0) &&
				(premiumExpiryDateStr == null || premiumExpiryDateStr.length() == 0)) {
			return;
		}
		long now = UtilsManager.currentTimeMillis();
		long premiumExpiryDateMillis = 1000L * Long.parseLong(premiumExpiryDateStr);
		long premiumDelta = premiumExpiryDateMillis - now;
		long expiryDateMillis = 1000L * Long.parseLong(expiryDateStr);
		long delta = expiryDateMillis - now;
		SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
		boolean reminded = settings.getBoolean("subsreminded", false);
		if (premiumDelta > 0) {
			// A future premium expiry more than 3 days away (1000 * 60 * 60 * 24 * 3 = 259,200,000
			// ms) returns without looking at the regular expiry.
			if (premiumDelta > 1000L * 60 * 60 * 24 * 3) { // Subscription expires after more than 3 days
				return;
			}
			// The date is formatted as day-month-year in the default time zone and placed into the
			// resource's format pattern.
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
			Calendar calender = Calendar.getInstance();
			calender.setTimeInMillis(premiumExpiryDateMillis);
			String date = formatter.format(calender.getTime());
			String message = String.format(getString(R.string.premium_subscription_expiring_reminder), date);
			showSubscriptionAlert(message);
		}
		else if (delta > 0) {
			if (delta > 1000L * 60 * 60 * 24 * 3) { // Subscription expires after more than 3 days
				return;
			}
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
			Calendar calender = Calendar.getInstance();
			calender.setTimeInMillis(expiryDateMillis);
			String date = formatter.format(calender.getTime());
			String message = String.format(getString(R.string.subscription_expiring_reminder), date);
			showSubscriptionAlert(message);
		}
		else if (!reminded && (Long.parseLong(expiryDateStr) > 0 || Long.parseLong(premiumExpiryDateStr) > 0) ) {
			int msgid = premiumExpiryDateMillis - expiryDateMillis > 0 ? R.string.premium_subscription_expired_reminder : R.string.subscription_expired_reminder;
			showSubscriptionAlert(getString(msgid));
			SharedPreferences.Editor preferencesEditor = settings.edit();
			preferencesEditor.putBoolean("subsreminded", true);
			preferencesEditor.commit();
		}
	}

	/**
	 * Copies subscription state from preferences into the fields. A missing qualityV2 (-1) means a
	 * quality update is needed. It always returns true, so refreshData always starts the
	 * subscription query. A pending channel_list_update_needed is cleared and starts a version
	 * check with the wait screen showing.
	 */
	private boolean checkSubscription() {
		SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
		isSubscribed = settings.getBoolean("subscriber", false);
		isPremium = settings.getBoolean("premium", false);
		expiryDateStr = settings.getString("expirydate", "0");
		premiumExpiryDateStr = settings.getString("pexpirydate", "0");
		isQualityUpdateNeeded = settings.getInt("qualityV2", -1) == -1;
		if (settings.getBoolean("firstrun_key", true)) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			preferencesEditor.putBoolean("firstrun_key", false);
			preferencesEditor.commit();
		}
		if (settings.getBoolean("channel_list_update_needed", false)) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			preferencesEditor.putBoolean("channel_list_update_needed", false);
			preferencesEditor.commit();
			isChannelListUpdateNeeded = true;
			// This method is also reached from the server-info thread through refreshData, so the
			// view change is posted to the UI thread.
			runOnUiThread(() -> setWaitScreen(true));
			beginDownloadVersionXML();
		}
		return true;
	}
	
    public void premiumRequestTrialDuplicate() {
        
	}

	public void deviceSetPremium() {
	    
	}

	/**
	 * Requests the server-info JSON from the current address. On success it stores the values and
	 * calls refreshData. On failure it starts a new task for the next address, and once all four
	 * have failed it shows a dialog that finishes the activity.
	 */
	private class GetServerInfoTask extends Thread {

		private final WeakReference<BaseChannelList> activityWeakRef;
		public GetServerInfoTask(BaseChannelList activity) {
			this.activityWeakRef = new WeakReference<>(activity);
		}

		@Override
		public void run() {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			String result = null;
			try {
				// The index moves forward before the request, so a failure at address 0 makes the
				// next task try address 1; after address 3 fails, the index equals 4 and the
				// retries stop.
				String connURL = serverAddressList[serverAddressListIndex++] + "?v=" + version + "&type=" + appType;
				HttpURLConnection connection;
				URL url = new URL(connURL);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(5000);
				// Any status other than 200, or any exception, leaves result null, which counts as
				// a failed address below.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream responseStream = connection.getInputStream();
					ByteArrayOutputStream response = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					// The whole body becomes the response text, however long it is and however
					// many pieces it arrives in.
					int result_size;
					while ((result_size = responseStream.read(buffer)) != -1)
						response.write(buffer, 0, result_size);
					responseStream.close();
					result = new String(response.toByteArray(), Charset.forName("UTF-8"));
				}
				connection.disconnect();
			}
			catch (Exception e) {
				Log.e("BaseChannelList:getServerInfo", e.toString());
			}
			if (result != null) {
				Gson gson = new Gson();
				// Gson fills the response by field name; keys missing from the JSON leave the
				// strings null and the numbers 0.
				ServerInfoResponse serverInfoResponse = gson.fromJson(result, ServerInfoResponse.class);
				SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
				SharedPreferences.Editor preferencesEditor = settings.edit();
				preferencesEditor.putString("msip", serverInfoResponse.msip);
				preferencesEditor.putString("lsip", serverInfoResponse.lsip);
				preferencesEditor.putString("bsip", serverInfoResponse.bsip);
				preferencesEditor.putString("csip", serverInfoResponse.csip);
				// A numeric flag is stored as true only when it equals exactly 1.
				preferencesEditor.putBoolean("premiumallowed", serverInfoResponse.prm == 1);
				preferencesEditor.putBoolean("ractive", serverInfoResponse.r == 1);
				preferencesEditor.putBoolean("europe", serverInfoResponse.eu == 1);
				preferencesEditor.putString("ccode", serverInfoResponse.ccode);

				// Optimize player depending on server settings (1-That optimization is off / 2-Optimization on)
				if (serverInfoResponse.so > 0) {
					// Values other than 1 and 2 leave the stored serveroptimizationv2 unchanged;
					// the help button reads it with a default of true.
					if (serverInfoResponse.so == 1)
						preferencesEditor.putBoolean("serveroptimizationv2", false);
					else if (serverInfoResponse.so == 2)
						preferencesEditor.putBoolean("serveroptimizationv2", true);
				}

				preferencesEditor.commit();

				if (serverInfoResponse.t > 0) {
					UtilsManager.getInstance(mActivity).setServerTime(serverInfoResponse.t);
				}
				// Reset so the next getServerInfo, for example after the user returns to the app,
				// starts again at the first address.
				serverAddressListIndex = 0;
				// Refresh all data
				refreshData();
			} else {
				if (serverAddressListIndex < serverAddressList.length) {
					getServerInfo();
				} else {
					runOnUiThread(() -> {
						setWaitScreen(false);
						// The dialog is skipped when the activity has been collected or is
						// finishing, since it needs a live window to attach to.
						if (activityWeakRef.get() == null || activityWeakRef.get().isFinishing()) {
							return;
						}
						new AlertDialog.Builder(BaseChannelList.this)
								.setTitle("Hata")
								.setMessage(getString(R.string.error_message_server_conn_failed))
								.setCancelable(false)
								.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								})
								.show();
					});
				}
			}
		}

		/**
		 * Field names must match the JSON keys exactly, because Gson maps them by name.
		 */
		public class ServerInfoResponse {
			String msip= null;
			String lsip= null;
			String bsip= null;
			String csip= null;
			int prm = 0;
			int r = 0;
			int eu = 0;
			long t = 0;
			String ccode= null;
			int so = 0;
		}
	}

    /**
     * Each call starts a new thread; the first request, the retries and the fetch in onResume all
     * come through here.
     */
    private void getServerInfo() {
		new GetServerInfoTask(this).start();
    }

	/**
	 * Starts three things from whatever thread calls it: the subscription query, which then leads
	 * to the version check; the message download; and the first TV guide message.
	 */
	private void refreshData() {
		if (checkSubscription()) {
			new QuerySubscriptionTask().start();
		}
		beginDownloadMessageXML();
		mHandler.sendEmptyMessage(1); // Refresh TV Guide information in every 6 hours
	}
	
	/**
	 * Returns the response body as text through MyHttpClient, or null when the request throws.
	 */
	private static String getXMLStrFromUrl (String url) {
		String xmlStr = null;
		try {
			MyHttpClient httpClient = new MyHttpClient(mActivity);
			httpClient.init();
			xmlStr = httpClient.requestData(url, null);
		}
		catch (Exception e) {
			System.out.println("XML Parsing Excpetion = " + e);
		}
		return xmlStr;		
	}

    /**
     * The version URL is channels_version_url formatted with lsip, followed by the app version,
     * os, type, sed, the installer package when known, and the DVR and PRM markers.
     */
    void beginDownloadVersionXML() {
		String androidRelease = Build.VERSION.RELEASE;

		SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
		String lsip = settings.getString("lsip", "");
		String urlString = String.format(getString(R.string.channels_version_url), lsip);
		// sed carries the later of the two expiry values; for example, expirydate 1700 and
		// pexpirydate 1800 give sed=1800.
		int sed = Integer.parseInt(settings.getString("expirydate", "0"));
		int pexpirydate = Integer.parseInt(settings.getString("pexpirydate", "0"));
		String option = sed > pexpirydate ? String.valueOf(sed) : String.valueOf(pexpirydate);
		urlString += version + "&os=" + androidRelease + "&type=" + appType + "&sed=" + option;
		PackageManager packageManager = getPackageManager();
		String currentInstaller = null;
		// Android 11 (API 30) and later use getInstallSourceInfo; earlier versions use
		// getInstallerPackageName.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			try {
				currentInstaller = packageManager.getInstallSourceInfo(getPackageName()).getInstallingPackageName();
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("BaseChannelList:beginDownloadVersionXML", e.getMessage());
			}
		} else {
			currentInstaller = packageManager.getInstallerPackageName(getPackageName());
		}
		if (currentInstaller != null) {
			urlString += "&ins=" + currentInstaller;
		}
		if (isSubscribed) {
			urlString += "&DVR";
		}
		if (isPremium) {
			urlString += "&PRM";
		}
		new DownloadVersionXmlTask(urlString).start();
	}

    /**
     * Downloads the version XML, saves a copy under version_file_name, and compares its version
     * with the one in the stored channels file, using "0.0.0" when that file is missing or cannot
     * be read. A matching or missing remote version needs no channels download; a different one
     * starts DownloadChannelsXmlTask with the channels URL taken from the version XML.
     */
    private class DownloadVersionXmlTask extends Thread {

		private String url;

		public DownloadVersionXmlTask(String url) {
			this.url = url;
		}

		public void run() {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			String lastVersion = null;
			String channelsUrl = null;
			try {
				String xmlStr = getXMLStrFromUrl(url);
				String filename = getString(R.string.version_file_name);
                FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
                fos.write(xmlStr.getBytes());
                fos.close();
				ByteArrayInputStream is = new ByteArrayInputStream(xmlStr.getBytes());
				VersionCurrentSAXParser parser = new VersionCurrentSAXParser();
				VersionCurrentSAXParser.VersionInfo vi = parser.parseVersionCurrentXML(is);
				channelsUrl = vi.getChannelsUrl();
				userMessage = vi.getUserMessage();
				appUrl = vi.getAppUrl();
				lastVersion = vi.getVersion();
			}
			catch (Exception e) {
				Log.e("BaseChannelList:DownloadVersionXmlTask:run:request", e.toString());
			}
			// The message is posted to the UI thread. When it comes with an app URL, the run stops
			// here, so neither the grid step nor a channels download follows.
			if (userMessage != null && userMessage.length() > 0){
				runOnUiThread(() -> showUserMessage(userMessage, appUrl));
				if (appUrl != null && appUrl.length() > 0){
					return;
				}
			}
			File iFile = new File(getFilesDir(), getString(R.string.channels_file_name));
			String currentVersion = null;

			if (iFile.isFile()) {
				try {
					InputStream is = new BufferedInputStream(new FileInputStream(iFile));
					ChannelsVersionXmlParser parser = new ChannelsVersionXmlParser();
					currentVersion = parser.parseVersion(is);
					is.close();
				}
				catch (Exception ex) {
					Log.e("BaseChannelList:DownloadVersionXmlTask:run:result", ex.toString());
					currentVersion = "0.0.0";
				}
			}
			else {
				currentVersion = "0.0.0";
			}
			// lastVersion is null when the download or parsing failed, so a failure keeps the
			// stored channel list.
			if (lastVersion == null || lastVersion.equals(currentVersion)) {
				if (!isChannelListUpdateNeeded)
					runOnUiThread(() -> addBoxGridView(false));
				else {
                    isChannelListUpdateNeeded = false;
                    runOnUiThread(() -> {
                        setWaitScreen(false);
                        if (gridView != null)
                            gridView.requestFocus();
                    });
                }
			}
			else {
				new DownloadChannelsXmlTask(channelsUrl).start();
			}
		}
	}

    /**
     * The message URL is message_url formatted with msip, followed by the version, the uid and the
     * DVR and PRM markers; BOX is added on every call.
     */
    void beginDownloadMessageXML() {
		SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
		String msip = settings.getString("msip", "");
		String urlString = String.format(getString(R.string.message_url), msip) + version + "&uid=" + deviceUid;
		if (isSubscribed) {
			urlString += "&DVR";
		}
		if (isPremium) {
			urlString += "&PRM";
		}
		urlString += "&BOX";
		new DownloadMessageXmlTask(urlString).start();
    }

	/**
	 * Parses the message XML and copies its user message and ad URL into the shared fields; when
	 * parsing yields null, the earlier values stay. A non-empty message is shown on the UI thread,
	 * and a non-empty ad URL opens AdViewActivity.
	 */
	private class DownloadMessageXmlTask extends Thread {
		private String url;

		public DownloadMessageXmlTask(String url) {
			this.url = url;
		}

		public void run() {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				InputStream is = getMessageXML(url);
				MessageSAXParser parser = new MessageSAXParser();
				MessageSAXParser.MessageInfo mi = parser.parseMessageXML(is);
				is.close();
				if (mi != null){
					BaseChannelList.this.userMessage = mi.getUserMessage();
					BaseChannelList.this.adViewUrl = mi.getAdViewUrl();
				}
			}
			catch (Exception ex) {
				Log.e("BaseChannelList:DownloadMessageXmlTask:run", ex.toString());
			}
			if (BaseChannelList.this.userMessage != null && BaseChannelList.this.userMessage.length() > 0){
				mActivity.runOnUiThread(() -> showUserMessage(BaseChannelList.this.userMessage, BaseChannelList.this.appUrl));
			}
			if (BaseChannelList.this.adViewUrl != null && BaseChannelList.this.adViewUrl.length() > 0){
				// Set before the launch, so the pause caused by the ad screen does not count as
				// leaving the app.
				hasStartedActivity = true;
				Intent i = new Intent(mActivity, AdViewActivity.class);
				i.putExtra("com.calritec.uyaniktvlib.AD_VIEW_URL", BaseChannelList.this.adViewUrl);
				startActivity(i);
			}
		}
	}

	/**
	 * Opens a GET with a 15 s connect and 10 s read timeout and returns the raw stream; the caller
	 * closes it after parsing.
	 */
	protected InputStream getMessageXML (String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(10000);
		conn.setConnectTimeout(15000);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.connect();
		return conn.getInputStream();
	}

	/**
	 * Overwrites channels_file_name with the downloaded XML. It then always rebuilds the grid with
	 * updateChannelList true, even after a failed download, so the wait screen is cleared either
	 * way.
	 */
	private class DownloadChannelsXmlTask extends Thread {

		private String url;

		public DownloadChannelsXmlTask(String url) {
			this.url = url;
		}

		public void run() {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			try {
				String xmlStr = getXMLStrFromUrl(url);
				String filename = getString(R.string.channels_file_name);
                FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
                fos.write(xmlStr.getBytes());
                fos.close();
			}
			catch (Exception e) {
				Log.e("BaseChannelList:DownloadChannelsXmlTask:run", e.toString());
			}
			runOnUiThread(() -> addBoxGridView(true));
		}
	}

	public void processSuccessfulSubscription(boolean onStartUp) {
	    // Only the start-up case shows the success dialog; other calls do nothing.
	    if (onStartUp)
	        displayUserMessageDialog(getString(R.string.successful_purchase_message), false, true);
	}
	
	/**
	 * The neutral button decides what appUrl does. A URL ending in .apk is downloaded and
	 * installed by DownloadInstallNewAPKTask, any other non-empty URL opens through ACTION_VIEW,
	 * and a null or empty one just closes the dialog.
	 */
	void showUserMessage(String message, String appUrl) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle(R.string.usermessage_dialog_title);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.usermessage_dialog_ok),
				(dialog, which) -> {
	        if (appUrl != null && appUrl.length() > 0) {
	        	if (appUrl.endsWith(".apk")) {
	        		new DownloadInstallNewAPKTask(appUrl).start();
	        	}
	        	else {
		            Intent intent = new Intent(Intent.ACTION_VIEW);
		            intent.setData(Uri.parse(appUrl));
		            startActivity(intent);
	        	}
	        }
		});
		alertDialog.show();
	}

    /**
     * Downloads the APK into the app's external Downloads directory and deletes it unless its
     * signing certificates equal the installed app's. It then opens the package installer. Any
     * failure, including a signature mismatch, shows the apk_install_failed message on the UI
     * thread.
     */
    private class DownloadInstallNewAPKTask extends Thread {

		private String url;

		public DownloadInstallNewAPKTask(String url) {
			this.url = url;
		}

		public void run() {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setRequestMethod("GET");
				c.setConnectTimeout(3000);
				c.setReadTimeout(2000);
				c.connect();
				// The file name is the last path segment of the URL; for example, a/b/app.apk
				// gives app.apk.
				String filename = url.substring(url.lastIndexOf('/') + 1);
				File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
				FileOutputStream fos = new FileOutputStream(file);
				InputStream is = c.getInputStream();
				byte[] buffer = new byte[1024];
				int len;
				try {
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
				} finally {
					fos.close();
					is.close();
				}
				if (!hasSameSignatures(file)) {
					file.delete();
					throw new IOException("APK signature does not match the installed application");
				}
				hasStartedActivity = true;
				Intent intent;
				// Android 7.0 (API 24) and later need a content URI from the FileProvider
				// registered under the package name plus .provider, with read permission granted;
				// older versions take the file URI directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					intent.setDataAndType(FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".provider", file), "application/vnd.android.package-archive");
					startActivity(intent);
				}
				else {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
			catch (Exception e) {
				Log.e("BaseChannelList:DownloadInstallNewAPKTask:run:result",  "Exception: " + e.toString());
				mActivity.runOnUiThread(() -> {
                        setWaitScreen(false);
                        showUserMessage(getString(R.string.error_message_apk_install_failed), null);
                    });
			}
		}
	}

	/**
	 * Compares the two signature lists as sets, so order does not matter but every certificate
	 * must match. An archive that cannot be read or has no signatures gives false.
	 */
	private boolean hasSameSignatures(File apk) throws PackageManager.NameNotFoundException {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		if (own.signatures == null || own.signatures.length == 0) {
			return false;
		}
		return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(own.signatures)));
	}

	/**
	 * Called at the end of each addBoxGridView.
	 */
	protected abstract void showAppReviewIfNecessary();

	/**
	 * Run from the shopping cart button after hasStartedActivity is set.
	 */
	protected abstract void openStoreManager();

	protected abstract void getProductList();

    /**
     * Receives the reminder text from checkIfSubscriptionExpiring, already formatted.
     */
    protected abstract void showSubscriptionAlert(String message);
	
	protected abstract void startTVGuideViewActivity();
	
	/**
	 * Receives the grid position and the offset in seconds from getChannelStartTime.
	 */
	protected abstract void startDVRPlayerActivity(int position, long startTime);

	/**
	 * Format pattern used by cancellationSucceeded, filled with the receipt id and then the
	 * formatted expiry date.
	 */
	public abstract String getCancelSubsInfoText();

	/**
	 * Posts a JSON query for this device's subscription. Any response that parses starts the
	 * version check. Status 0 first stores the subscribed and premium flags, both expiry dates,
	 * quality, the agent flag and the main room uid, while status -2 only clears the subscribed
	 * flag. An empty or failed response logs and no version check follows.
	 */
	private class QuerySubscriptionTask extends Thread {

		@Override
		public void run() {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			String result = null;
			try {
				SharedPreferences settings = getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
				String lsip = settings.getString("msip", "");
				// The login URL is formatted with the msip host.
				String connURL = String.format(getString(R.string.login_url), lsip);
				String action = getString(R.string.action_query_subs);
				String dinfo = Build.MANUFACTURER + "-" + Build.MODEL;

				// olduid is sent as null, and dinfo is the manufacturer and model joined by a
				// hyphen.
				QuerySubsRequest querySubsRequest = new QuerySubsRequest(action, deviceUid, version, null, dinfo);
				Gson gson = new Gson();
				String requestBody = gson.toJson(querySubsRequest);

				MyHttpClient httpClient = new MyHttpClient(mActivity);
				httpClient.init();
				result = httpClient.requestData(connURL, requestBody);
			}
			catch (Exception e) {
				Log.e("BaseChannelList:QuerySubscriptionTask:run:request", e.toString());
			}

			if (result != null && result.length() != 0) {
				try {
					Gson gson = new Gson();

					QuerySubsResponse querySubsResponse = gson.fromJson(result, QuerySubsResponse.class);

					if (querySubsResponse.status == 0) {
						if (querySubsResponse.expired == 0)
							setDeviceSubscribed(true);
						else
							setDeviceSubscribed(false);
						expiryDateStr = querySubsResponse.expirydate;
						saveExpiryDate(expiryDateStr);
						premiumExpiryDateStr = querySubsResponse.pexpirydate;
						savePremiumExpiryDate(premiumExpiryDateStr);
						// Premium needs both a future pexpirydate and expired == 0; for example,
						// pexpirydate one hour ahead with expired 1 still clears premium.
						long now = UtilsManager.currentTimeMillis() / 1000L;
						long delta = Long.parseLong(premiumExpiryDateStr) - now;
						if (delta > 0 && querySubsResponse.expired == 0)
							setDevicePremium(true);
						else
							setDevicePremium(false);

						// Quality is written after both flags are set, so it reflects the new
						// subscribed and premium values.
						if (isQualityUpdateNeeded) {
							updateDeviceQuality();
						}
						setAgentDevice(querySubsResponse.agent);
						setMainRoomUid(querySubsResponse.mainroomuid);
					}
					if (querySubsResponse.status == -2)
						setDeviceSubscribed(false);

					beginDownloadVersionXML();
				}
				catch (Exception ex) {
					Log.e("BaseChannelList:QueryAccountStatusTask:run:result", ex.toString());
				}
			} else {
				Log.e("BaseChannelList:QuerySubscriptionTask:run:request", "No result!");
			}
		}

		/**
		 * Gson serializes these field names as the JSON keys.
		 */
		public class QuerySubsRequest {
			String action;
			String uid;
			String version;
			String olduid;
			String dinfo;

			public QuerySubsRequest(String action, String uid, String version,
											   String olduid, String dinfo) {
				this.action = action;
				this.uid = uid;
				this.version = version;
				this.olduid = olduid;
				this.dinfo = dinfo;
			}
		}

		public class QuerySubsResponse {
			String action = null;
			int status = 0;
			int expired = 0;
			String expirydate = null;
			String pexpirydate = null;
			String did = null;
			int agent = 0;
			String mainroomuid = null;
		}

		void saveExpiryDate(String expirydate) {
			SharedPreferences.Editor preferencesEditor = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE).edit();
			preferencesEditor.putString("expirydate", expirydate);
			preferencesEditor.commit();
		}

		void savePremiumExpiryDate(String expirydate) {
			SharedPreferences.Editor preferencesEditor = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE).edit();
			preferencesEditor.putString("pexpirydate", expirydate);
			preferencesEditor.commit();
		}

		/**
		 * Any change in the flag sets isQualityUpdateNeeded, which the query run checks after it
		 * sets premium.
		 */
		void setDeviceSubscribed(boolean set) {
			SharedPreferences.Editor preferencesEditor = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE).edit();
			if (isSubscribed != set)
				isQualityUpdateNeeded = true;
			isSubscribed = set;
			preferencesEditor.putBoolean("subscriber", isSubscribed);
			preferencesEditor.commit();
		}
		void setDevicePremium(boolean set) {
			SharedPreferences.Editor preferencesEditor = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE).edit();
			if (isPremium != set)
				isQualityUpdateNeeded = true;
			isPremium = set;
			preferencesEditor.putBoolean("premium", isPremium);
			preferencesEditor.commit();
		}

		/**
		 * Maps the flags to a level: premium gives 2, subscribed without premium 1, neither 0.
		 * Premium wins even without a subscription. Clearing subsreminded lets the expired notice
		 * appear again.
		 */
		void updateDeviceQuality() {
	        int quality = isPremium ? 2 : isSubscribed ? 1 : 0;
	        SharedPreferences.Editor preferencesEditor = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE).edit();
	        preferencesEditor.putInt("qualityV2", quality);
            preferencesEditor.putBoolean("subsreminded", false);
	        preferencesEditor.commit();
		}

		void setAgentDevice(int isAgent) {
			SharedPreferences.Editor preferencesEditor = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE).edit();
			preferencesEditor.putBoolean("agent_device", isAgent == 1);
			preferencesEditor.commit();
		}

		void setMainRoomUid(String uid) {
			SharedPreferences.Editor preferencesEditor = mActivity.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE).edit();
			preferencesEditor.putString("mainroomuid", uid);
			preferencesEditor.commit();
		}
	}

	/**
	 * Public callbacks that end the wait screen; purchaseFailed also shows the rejection dialog.
	 */
	public void getSubscriptionInfoCompleted() {
		setWaitScreen(false);
	}

	public void purchaseFailed(boolean qTRAvailed) {
		setWaitScreen(false);
		displayUserMessageDialog(getString(R.string.error_message_purchase_rejected), false, false);
	}

    /**
     * A dialog that cannot be cancelled, whose title depends on ok; its button only dismisses it.
     */
    public void displayUserMessageDialog(String message, boolean handlePurchaseOrig, boolean ok){
	    String title = ok ? "Tamam" : "Hata";

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle(title);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.usermessage_dialog_ok),
                (dialog, which) -> dialog.dismiss());
        alertDialog.setMessage(message);
        alertDialog.show();
	}

    /**
     * Yes finishes the activity and No dismisses the dialog.
     */
    private void displayExitDialog() {
        
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel)
                .setTitle(R.string.usermessage_dialog_exit_title)
                .setPositiveButton(R.string.usermessage_dialog_yes, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        finish();
	                    }
                	}
                )
                .setNegativeButton(R.string.usermessage_dialog_no, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
                	}
                )
                .setMessage(R.string.usermessage_dialog_exit_info)
                .create();
        alertDialog.show();
        // getButton returns a button only after show(), so focus moves to Yes only after the
        // dialog is shown.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
    }
    
    public void cancellationSucceeded(String receiptId, String expiryDate) {
		// expiryDate is in epoch seconds; it is multiplied by 1000 into a Date and formatted as
		// day/month/year in the default locale and time zone.
		Date date = new Date(Long.parseLong(expiryDate) * 1000L);
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		String message = String.format(getCancelSubsInfoText(), receiptId, formatter.format(date));
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.usermessage_dialog_notify)
                .setNeutralButton(R.string.usermessage_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                }).setMessage(message).create().show();
    }

    public void displayInformUserAlertDialogFragment(String message, boolean handlePurchaseOrig, boolean ok) {
	    
	}

	public void onFailed(String message, boolean handlePurchaseOrig, boolean ok) {

	}
}
