/*
 * An on-screen info overlay for the playing channel. It shows the channel logo, its number and
 * name, three guide list rows, a volume bar and a direction arrow, and it removes itself after a
 * timeout. setAnchorView must run first, because it inflates the layout, binds the child views and
 * fills in the channel info. show and initializeAndShowView attach this view to the anchor, and
 * hide detaches it. A handler on the main looper handles timing: FADE_OUT calls hide, and
 * SHOW_PROGRESS re-posts itself every second while mShowing is true.
 */
package com.calritec.uyaniktvboxlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.ImageLoader;
import com.calritec.uyaniktvlib.TVGuideManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BoxPlayingInfoView extends FrameLayout {

	protected boolean mInitialized;
	protected boolean mInitializing; // initialization flag
	/**
	 * True from show or initializationDone until hide; it decides whether show adds the view and
	 * whether SHOW_PROGRESS keeps re-posting.
	 */
	protected boolean mShowing;

	protected Context mContext;
	protected ViewGroup mAnchor;
	protected View mRoot;
	protected boolean mUseFastForward;

    /**
     * Compared case-insensitively with the visible channel names, so it must be set before
     * setAnchorView fills in the info.
     */
    protected String mChannelName;
	/**
	 * Multiplied by 1000 before it is passed to the guide manager.
	 */
	protected long mDuration; // in seconds

    /**
     * Replaced on each updateProgramsInfo call with the guide rows for the matched channel.
     */
    private ArrayList<TVGuideManager.GuideItem> mchannelGuideList = null;

    private LinearLayout mControlBarBottom;
    private LinearLayout mLinlaVolumeSeekBar;

    private ImageView mInfoArrow;
    private ImageView mChannelLogo;
    private TextView mChannelNameView;
    private TextView mProgram1View;
    private TextView mProgram2View;
    private TextView mProgram3View;

    private ProgressBar mVolumeSeekBar;
    private ImageView mVolumeImage;
    private TextView mVolumeValueText;

	/**
	 * Bound to the main looper, so hide always runs on the UI thread, whichever thread posted the
	 * fade-out.
	 */
	private Handler mHandler;

	public BoxPlayingInfoView(Context context) {
		this(context, true);
	}

	public BoxPlayingInfoView(Context context, boolean playing) {
		super(context);
		mHandler = new MessageHandler(this);
		mContext = context;
		mUseFastForward = playing;
	}

    /**
     * Returns the first match in the visible list, or -1 if nothing matches; a null mChannelName
     * also gives -1, since equalsIgnoreCase(null) is false.
     */
    private int getCurrentChannelIndex(ChannelListManager channelListMgr){
        int position = -1;
        for (int i=0 ; i < channelListMgr.visibleChannelsCount(); i++) {
            if(channelListMgr.getVisibleChannel(i).getChName().equalsIgnoreCase(mChannelName)){
                position = i;
                break;
            }
        }
        return position;
    }

	/**
	 * With no anchor this does nothing and mShowing keeps its value. If removeView throws, the
	 * pending fade-out is not cancelled, but mShowing still becomes false, so the SHOW_PROGRESS
	 * loop stops at its next tick.
	 */
	public void hide() {
		if (mAnchor == null)
			return;
		try {
			mAnchor.removeView(this);
			mHandler.removeMessages(MessageHandler.FADE_OUT);
		} catch (IllegalArgumentException ex) {
			Log.w("MediaController", "already removed");
		}
		mShowing = false;
	}

	/**
	 * Any view missing from the layout stays null. The volume and program setters below do not
	 * check for null.
	 */
	protected void initControllerView(View v) {

        mControlBarBottom = v.findViewById(R.id.linlaControlBarBottom);

        mLinlaVolumeSeekBar = v.findViewById(R.id.linlaVolumeSeekBar);
        if(mLinlaVolumeSeekBar!=null)
            mLinlaVolumeSeekBar.setVisibility(View.INVISIBLE);

        mInfoArrow = v.findViewById(R.id.infoArrowView);
        mChannelLogo = v.findViewById(R.id.channelImageView);
        mChannelNameView = v.findViewById(R.id.txtViewChannelName);
        mProgram1View = v.findViewById(R.id.txtViewProgramInfo1);
        mProgram2View = v.findViewById(R.id.txtViewProgramInfo2);
        mProgram3View = v.findViewById(R.id.txtViewProgramInfo3);

        mVolumeSeekBar = v.findViewById(R.id.seekBar1);
        if (mVolumeSeekBar != null) {
            // Unfocusable, so D-pad keys meant for the overlay do not move it; the range is 0..20
            // and starts at 10.
            mVolumeSeekBar.setFocusable(false);
            mVolumeSeekBar.setMax(20);
            mVolumeSeekBar.setProgress(10);
        }

        mVolumeImage = v.findViewById(R.id.volumeImage);
        mVolumeValueText = v.findViewById(R.id.volumeValueText);
        updateProgramsInfo();
	}

	/**
	 * Runs once per initializeAndShowView. It sets mShowing before show(9000), so show skips the
	 * add branch (the view is already attached) and only schedules a fade-out 9 seconds later.
	 */
	public void initializationDone() { 
		if (mInitializing){
			mInitializing = false;
			mInitialized = true;
			mShowing = true;
			show(9000);
		}
	}

	/**
	 * The view is attached at once, but mShowing stays false until initializationDone(). A show()
	 * in between finds it attached and does not add it again.
	 */
	public void initializeAndShowView() {
		mInitializing = true;
        if (mAnchor != null) {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            mAnchor.addView(this, frameParams);
        }
	}

	public boolean isShowing() {
		return mShowing;
	}

	protected View makeControllerView() {
		LayoutInflater inflate = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout's own root params are dropped; setAnchorView adds
		// it with MATCH_PARENT instead.
		mRoot = inflate.inflate(R.layout.playing_info_box, null);

        initControllerView(mRoot);
		return mRoot;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		if (mRoot != null)
			initControllerView(mRoot);
	}

	/**
	 * Clears earlier children so that repeated calls don't stack layouts. It records the anchor
	 * but does not attach this view to it.
	 */
	public void setAnchorView(ViewGroup view) {
		mAnchor = view;
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		removeAllViews();
		View v = makeControllerView();
		addView(v, frameParams);
	}

    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setProgramsInfoVisibility(int visibility) {
        mControlBarBottom.setVisibility(visibility);
    }

    /**
     * Picks the icon by threshold: 0 is off, 1–3 is ic_volume1, 4–9 is ic_volume2, and 10 or more
     * is ic_volume3. For example, 7 shows "7" with ic_volume2.
     */
    public void setVolumeSeekBarProgress(int progress) {
        mVolumeSeekBar.setProgress(progress);
        mVolumeValueText.setText(String.valueOf(progress));

        if(progress==0)
            mVolumeImage.setImageResource(R.drawable.ic_volume_off);
        else if(progress < 4)
            mVolumeImage.setImageResource(R.drawable.ic_volume1);
        else if(progress < 10)
            mVolumeImage.setImageResource(R.drawable.ic_volume2);
        else
            mVolumeImage.setImageResource(R.drawable.ic_volume3);
    }

    public void setVolumeSeekBarVisibility(int visibility) {
        mLinlaVolumeSeekBar.setVisibility(visibility);
    }

	/**
	 * Does nothing while already showing, so a repeated call does not extend the 5-second timer.
	 */
	public void show() {
		if (!isShowing()){
			requestFocus();
			show(5000);
		}	
	}

	public void show(int timeout) {
		// The getParent check stops a second addView when initializeAndShowView has already
		// attached the view.
		if (!mShowing && mAnchor != null) {
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			if (getParent() == null)
				mAnchor.addView(this, frameParams);
			mShowing = true;
            mHandler.sendEmptyMessage(MessageHandler.SHOW_PROGRESS);
		}

        // Posted on every call; the handler re-posts it only while mShowing is true.
        mHandler.sendEmptyMessage(MessageHandler.SHOW_PROGRESS);

		// With a timeout of 0, any pending fade-out stays as it is, and if none is pending the
		// overlay stays until hide is called.
		if (timeout != 0) { // replace any pending fade out
			mHandler.removeMessages(MessageHandler.FADE_OUT);
			mHandler.sendMessageDelayed(
					mHandler.obtainMessage(MessageHandler.FADE_OUT), timeout);
		}
	}

    public void showArrowInfo(boolean enableArrowInfo) {
        if(enableArrowInfo)
            mInfoArrow.setVisibility(View.VISIBLE);
        else
            mInfoArrow.setVisibility(View.GONE);
    }

    /**
     * Any key code not listed here clears the arrow by setting a transparent image.
     */
    public void updateArrowInfo(int keyCode) {
        if(keyCode == KeyEvent.KEYCODE_DPAD_UP)
            mInfoArrow.setImageResource(R.drawable.ic_media_channel_up);
        else  if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            mInfoArrow.setImageResource(R.drawable.ic_media_channel_down);
        else  if(keyCode == KeyEvent.KEYCODE_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
            mInfoArrow.setImageResource(R.drawable.ic_media_forward_1min);
        else  if(keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)
            mInfoArrow.setImageResource(R.drawable.ic_media_backward_1min);
        else
            mInfoArrow.setImageResource(android.R.color.transparent);
    }

	public void updateProgramsInfo() {

        ChannelListManager channelListMgr = ChannelListManager.getInstance(mContext);
        int index = getCurrentChannelIndex(channelListMgr);
        // A channel that is not in the visible list has no logo, number or programs to show.
        if (index < 0)
            return;

        if(mChannelLogo != null) {
            SharedPreferences props = mContext.getSharedPreferences(
                    "com.calritec.uyaniktvbox.defaults",
                    Context.MODE_PRIVATE);
            // The base image URL is built from the "csip" preference, with an empty string used if
            // it is unset.
            String url = String.format(mContext
                    .getString(R.string.base_image_url), props.getString("csip",""));
            ImageLoader imgLoader = ImageLoader.getInstance(mContext);
            imgLoader.displayImage(url,  channelListMgr.getVisibleChannel(index).getImage(), mChannelLogo);
        }


        // The number shown is the 1-based position in the visible list; for example, index 4 is
        // shown as "5 <name>".
        if(mChannelNameView != null)
            mChannelNameView.setText((index+1) + " " + channelListMgr.getVisibleChannel(index).getChName());


		if (mProgram1View != null && mProgram2View!=null && mProgram3View!=null){

            SharedPreferences props = mContext.getSharedPreferences(
                    "com.calritec.uyaniktvbox.defaults",
                    Context.MODE_PRIVATE);
            String url = String.format(mContext.getString(R.string.tvguide_url),
                    props.getString("lsip", ""));
            mchannelGuideList =
                    TVGuideManager.getInstance(mContext, url, true).getGuideItemsListForChannel(
                            channelListMgr.getVisibleChannel(index).getName(), 1000 * mDuration);

            int previousCurrentItemIndex = TVGuideManager.getInstance(mContext, url, true).
                    getPreviousCurrentItemIndex(mchannelGuideList);

            // Each slot starts at the current index, skips rows whose type is not LIST_ITEM, and
            // stays empty if it runs past n. For example, with rows [header, A, B, header, C] and
            // a start index of 0: slot 1 skips the header and takes A at 1, slot 2 starts at 2 and
            // takes B, and slot 3 starts at 3, skips the header and takes C at 4.
            int n = mchannelGuideList.size();
            TVGuideManager.ListGuideItem guideItem1 = null;
            TVGuideManager.ListGuideItem guideItem2 = null;
            TVGuideManager.ListGuideItem guideItem3 = null;


            if(n > previousCurrentItemIndex && previousCurrentItemIndex >= 0) {
                TVGuideManager.GuideItem temp = mchannelGuideList.get(previousCurrentItemIndex);
                while (temp.getRowType() != TVGuideManager.RowType.LIST_ITEM && n > ++previousCurrentItemIndex)
                    temp = mchannelGuideList.get(previousCurrentItemIndex);

                if (n > previousCurrentItemIndex)
                    guideItem1 = (TVGuideManager.ListGuideItem) mchannelGuideList.get(previousCurrentItemIndex);
            }

            // The next search starts one past the row used for slot 1. If the returned index was
            // -1, slot 1 stays empty and the search starts at 0.
            previousCurrentItemIndex++;

            if(n > previousCurrentItemIndex) {
                TVGuideManager.GuideItem temp = mchannelGuideList.get(previousCurrentItemIndex);
                while (temp.getRowType() != TVGuideManager.RowType.LIST_ITEM && n > ++previousCurrentItemIndex)
                    temp = mchannelGuideList.get(previousCurrentItemIndex);

                if (n > previousCurrentItemIndex)
                    guideItem2 = (TVGuideManager.ListGuideItem) mchannelGuideList.get(previousCurrentItemIndex);
            }

            previousCurrentItemIndex++;

            if(n > previousCurrentItemIndex) {
                TVGuideManager.GuideItem temp = mchannelGuideList.get(previousCurrentItemIndex);
                while (temp.getRowType() != TVGuideManager.RowType.LIST_ITEM && n > ++previousCurrentItemIndex)
                    temp = mchannelGuideList.get(previousCurrentItemIndex);

                if (n > previousCurrentItemIndex)
                    guideItem3 = (TVGuideManager.ListGuideItem) mchannelGuideList.get(previousCurrentItemIndex);
            }

            // An empty slot clears its text, so rows from a previous channel do not linger.
            if(guideItem1 != null)
                mProgram1View.setText(guideItem1.getTime() + " " +  guideItem1.getName());
            else
                mProgram1View.setText("");

            if(guideItem2 != null)
                mProgram2View.setText(guideItem2.getTime() + " " +  guideItem2.getName());
            else
                mProgram2View.setText("");

            if(guideItem3 != null)
                mProgram3View.setText(guideItem3.getTime() + " " +  guideItem3.getName());
            else
                mProgram3View.setText("");

            // Replaces any pending fade-out with one 5 seconds after this refresh, including one
            // that show scheduled.
            mHandler.removeMessages(MessageHandler.FADE_OUT);
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(MessageHandler.FADE_OUT), 5000);

		}
	}
	
	/**
	 * Holds the view only through a weak reference; messages that arrive after the view has been
	 * collected are ignored.
	 */
	private static class MessageHandler extends Handler {
		// use weak reference to prevent memory leak
		private final WeakReference<BoxPlayingInfoView> mView;
        private final static int FADE_OUT = 2;
        private final static int SHOW_PROGRESS = 1;

        MessageHandler(BoxPlayingInfoView view) {
			super(Looper.getMainLooper());
			mView = new WeakReference<>(view);
		}

		@Override
		public void handleMessage(Message msg) {

			BoxPlayingInfoView view = mView.get();
			if (view == null)
				return;
			switch (msg.what) {

            // Does no work here other than re-posting itself each second; the loop ends at the
            // first tick after mShowing becomes false.
            case SHOW_PROGRESS:
                if(view.mShowing) {
                    msg = obtainMessage(SHOW_PROGRESS);
                    sendMessageDelayed(msg, 1000);
                }
                break;

			case FADE_OUT:
				view.hide();
				break;
			}
		}
	};
}
