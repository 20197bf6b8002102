/*
 * Implements a remote-control overlay for live TV playback: a channel list, a TV guide list for
 * the current channel, pause, skip, live and fullscreen buttons, a quality radio group, and a
 * progress bar with clock labels. makeControllerView inflates the layout and wires the listeners,
 * and setMediaPlayer supplies the player that most update methods read. show attaches the view to
 * mAnchor and starts a SHOW_PROGRESS loop on MessageHandler that repeats every 3 seconds; a
 * FADE_OUT message saves list state and hides the overlay after 7 seconds without input.
 * saveListPositions and restoreListPositions carry scroll position, checked rows and focus across
 * hide, show and channel switches. Subscription flags read from shared preferences decide whether
 * time-shifting, guide seeking and higher quality levels are allowed.
 */
package com.calritec.uyaniktvboxlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.ImageLoader;
import com.calritec.uyaniktvlib.StatefulImageButton;
import com.calritec.uyaniktvlib.TVGuideManager;
import com.calritec.uyaniktvlib.TVGuideSAXParser;
import com.calritec.uyaniktvlib.UtilsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class BoxControllerView extends BaseControllerView {
    /**
     * Auto-hide delay in milliseconds, used with the handler's delayed FADE_OUT messages; key
     * presses and most button clicks push the deadline back by this amount.
     */
    private static final int sDefaultTimeout = 7000;
    /**
     * Message codes for MessageHandler: FADE_OUT saves list positions and hides the overlay,
     * SHOW_PROGRESS refreshes progress and speed and then reschedules itself.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    /**
     * Row heights in pixels, used as offsets when restoring scroll with setSelectionFromTop; for
     * example a guide row limit of 5 gives 5 * 45 = 225 px from the list top.
     */
    private static final int mTVguideItemHeight = 45;
    private static final int mChannelListItemHeight = 110;
    /**
     * Saved list state written by saveListPositions and read by restoreListPositions: FVP is the
     * first visible position, SIP the selected one and CIP the checked one; tvGuideFVP actually
     * receives the guide's selected position, and the constructor starts it at 1.
     */
    public int tvGuideFVP;
    public int tvGuideCIP;
    public int channelListSIP;
    public int channelListFVP;
    public int channelListCIP;
    /**
     * Last value passed to setEnabled; updatePausePlay and updateSeekingButtons read it to gate
     * the pause and seek buttons.
     */
    private boolean buttonsEnabled;
    /**
     * Set when the channel changes while the list is hidden, so the next restoreListPositions
     * scrolls to the current channel and then clears it.
     */
    private boolean forceScroll;
    /**
     * Captured in loadTVGuide; TVGuideArrayAdapter uses it so guide rows are clickable only on DVR
     * channels.
     */
    private boolean isChannelDVR;
    /**
     * The quality button last accepted; the radio listener re-checks it when a new choice is
     * refused.
     */
    private RadioButton checkedRadioButton;
    /**
     * Button to refocus when the overlay comes back; set by saveListPositions and by the live
     * listener, and when non-null restoreListPositions focuses it instead of restoring list focus.
     */
    private StatefulImageButton mHasLastFocusButton;
    private ImageView mSeekBarLockView;
    private ProgressBar mProgress;
    private TextView mCurrentTime;
    private TextView mSystemTime;
    /**
     * Reused buffer for stringForTime; the formatter writes into mFormatBuilder, which is cleared
     * before each format.
     */
    StringBuilder mFormatBuilder;
    Formatter mFormatter;
    private StatefulImageButton mPauseButton;
    private StatefulImageButton mFfwdButton;
    private StatefulImageButton mRewButton;
    private StatefulImageButton mFfwd5minButton;
    private StatefulImageButton mRew5minButton;
    private StatefulImageButton mFfwd30minButton;
    private StatefulImageButton mRew30minButton;
    private StatefulImageButton mLiveButton;
    private StatefulImageButton mFullScreenButton;
    private StatefulImageButton mTvGuideButton;
    /**
     * Toggles play and pause, then refreshes the icon and restarts the auto-hide timer.
     */
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
            updatePausePlay();
            resetHideTimer();
        }
    };
    /**
     * The six skip listeners differ only in minutes and direction. The skip is requested before
     * the subscription check; only for a subscriber is the fade timer restarted, while a
     * non-subscriber gets the subscription alert from canDoTimeShifting.
     */
    private View.OnClickListener mRewListener = new View.OnClickListener() {
        public void onClick(View v) {
            mSkipTimeFragment.skipBackInMin(1);

            if (canDoTimeShifting()) {
                mHandler.removeMessages(FADE_OUT);
                mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
            }
        }
    };
    private View.OnClickListener mRew5minListener = new View.OnClickListener() {
        public void onClick(View v) {
            mSkipTimeFragment.skipBackInMin(5);

            if (canDoTimeShifting()) {
                mHandler.removeMessages(FADE_OUT);
                mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
            }
        }
    };
    private View.OnClickListener mRew30minListener = new View.OnClickListener() {
        public void onClick(View v) {
            mSkipTimeFragment.skipBackInMin(30);

            if (canDoTimeShifting()) {
                mHandler.removeMessages(FADE_OUT);
                mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
            }
        }
    };
    private View.OnClickListener mFfwdListener = new View.OnClickListener() {
        public void onClick(View v) {
            mSkipTimeFragment.skipForwardInMin(1);

            if (canDoTimeShifting()) {
                mHandler.removeMessages(FADE_OUT);
                mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
            }
        }
    };
    private View.OnClickListener mFfwd5minListener = new View.OnClickListener() {
        public void onClick(View v) {
            mSkipTimeFragment.skipForwardInMin(5);

            if (canDoTimeShifting()) {
                mHandler.removeMessages(FADE_OUT);
                mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
            }
        }
    };
    private View.OnClickListener mFfwd30minListener = new View.OnClickListener() {
        public void onClick(View v) {
            mSkipTimeFragment.skipForwardInMin(30);

            if (canDoTimeShifting()) {
                mHandler.removeMessages(FADE_OUT);
                mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
            }
        }
    };
    /**
     * Toggles fullscreen through the player and keeps the overlay visible for another full
     * timeout.
     */
    private View.OnClickListener mFullScreenListener = new View.OnClickListener() {
        public void onClick(View v) {
            doToggleFullscreen();
            resetHideTimer();
        }
    };
    /**
     * Toggles the TV guide panel. Positions are saved before loadTVGuide so list state can be
     * restored when the guide closes; if the channel has no guide rows, loadTVGuide leaves the
     * panel hidden and focus is not moved.
     */
    private View.OnClickListener mTVGuideListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mTVGuideLayout.isShown()) {
                mTVGuideLayout.setVisibility(View.GONE);
            } else {
                saveListPositions();
                loadTVGuide();
                if (mchannelGuideList.isEmpty()) {
                    return;
                }
                mTVGuideList.requestFocusFromTouch();
                mTVGuideList.setFocusable(true);
            }
        }
    };
    /**
     * Jumps to the live point, resets the time label to the "Canlı" text and makes the pause
     * button the one to refocus later.
     */
    private View.OnClickListener mLiveListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPlayer == null) {
                return;
            }
            mPlayer.goLive();
            mCurrentTime.setText("Canlı");
            mPauseButton.requestFocus();
            mHasLastFocusButton = mPauseButton;

            resetHideTimer();
        }
    };
    /**
     * Preference store read in initControllerView and written by savePreviousChannel;
     * doPlayChannel reads the saved previous channel from it.
     */
    private SharedPreferences mSharedPreferences;
    private boolean isSubscribed;
    private boolean isPremium;
    private boolean isPremiumAllowed;
    private ListView mChannelList;
    private LinearLayout mTVGuideLayout;
    private ListView mTVGuideList;
    private boolean isTVGuideFocusable;
    private boolean isTVGuideVisible;
    private boolean isChannelListFocusable = true;
    private boolean hasTVGuideFocus;
    private boolean hasChannelListFocus = true;
    private RadioGroup mQualityRadioGroup;
    private int mQuality;
    private boolean mServerOptimization;
    private boolean qualityButtonsHasFocus;
    private String mTVGuideUrl;
    /**
     * Guide rows for the current channel, replaced by loadTVGuide; the guide click and key
     * handlers index into it by list position.
     */
    private ArrayList<TVGuideManager.GuideItem> mchannelGuideList;
    /**
     * Receives the skip requests from the six skip listeners; set through setSkipTimeFragment.
     */
    private SkipTimeTextFragment mSkipTimeFragment;
    /**
     * Runs on the main looper and holds this view only through a weak reference.
     */
    private Handler mHandler = new MessageHandler(this);
    private ImageView mSpeedImageView;
    /**
     * Maps the three buttons to quality levels: normal 0, high 1 and premium 2. Premium needs the
     * premium flag and high needs a subscription; a refused choice shows the subscription alert
     * and is reverted. An accepted choice becomes checkedRadioButton, is passed to the player, and
     * playback restarts at the current position.
     */
    private RadioGroup.OnCheckedChangeListener mRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            resetHideTimer();

            boolean flagOk = true;
            int newQuality;
            RadioButton premiumRadioButton = group.findViewById(R.id.radio_premium);
            RadioButton highRadioButton = group.findViewById(R.id.radio_high);
            RadioButton normalRadioButton = group.findViewById(R.id.radio_normal);
            if (premiumRadioButton.isChecked()) {
                if (isPremium) {
                    premiumRadioButton.setTextColor(Color.GREEN);
                    highRadioButton.setTextColor(Color.WHITE);
                    normalRadioButton.setTextColor(Color.WHITE);
                    newQuality = 2;
                } else {
                    mPlayer.showSubscriptionAlert(mContext.getString(R.string.subscription_offer_premium));
                    flagOk = false;
                    newQuality = 0;
                }
            } else if (highRadioButton.isChecked()) {
                if (isSubscribed) {
                    premiumRadioButton.setTextColor(Color.WHITE);
                    highRadioButton.setTextColor(Color.GREEN);
                    normalRadioButton.setTextColor(Color.WHITE);
                    newQuality = 1;
                } else {
                    mPlayer.showSubscriptionAlert(mContext.getString(R.string.subscription_offer));
                    flagOk = false;
                    newQuality = 0;
                }

            } else {
                // Reached for normal or when no button is checked; either way the quality becomes
                // 0, but only a checked normal button is recolored.
                if (normalRadioButton.isChecked()) {
                    premiumRadioButton.setTextColor(Color.WHITE);
                    highRadioButton.setTextColor(Color.WHITE);
                    normalRadioButton.setTextColor(Color.GREEN);
                }
                newQuality = 0;
            }

            if (flagOk) {
                checkedRadioButton = group.findViewById(checkedId);
                mQuality = newQuality;
                mPlayer.setQuality(mQuality);
                restartPlayChannelWithCurrentTime();
            } else {
                // Revert to the previous choice without triggering this listener again
                mQualityRadioGroup.setOnCheckedChangeListener(null);
                // checkedRadioButton still holds the last accepted button, first set in
                // initControllerView from the stored quality.
                checkedRadioButton.setChecked(true);
                checkedRadioButton.requestFocus();
                mQualityRadioGroup.setOnCheckedChangeListener(mRadioGroupListener);
            }
        }
    };

    /**
     * Uses fast-forward by default.
     */
    public BoxControllerView(Context context) {
        this(context, true);
    }

    public BoxControllerView(Context context, boolean useFastForward) {
        super(context);
        mContext = context;
        mUseFastForward = useFastForward;
        tvGuideFVP = 1;
    }

    @Override
    public void initializeAndShowView() {
        // Only sets the flag; attaching the overlay is done by show.
        mInitializing = true;
    }

    @Override
    protected View makeControllerView() {
        // Inflates without a parent; show later adds this view to mAnchor with full-size layout
        // params.
        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflate.inflate(R.layout.media_controller_box, null);
        initControllerView(mRoot);
        return mRoot;
    }

    @Override
    protected void initControllerView(View v) {
        // Reads the subscription flags, stored quality (0 normal, 1 high, 2 premium) and the
        // server-optimization switch, which defaults to true. The guide URL is formatted from a
        // string resource with the "lsip" preference, which is an empty string when unset.
        mSharedPreferences = ((Activity) mContext).getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
        isSubscribed = mSharedPreferences.getBoolean("subscriber", false);
        isPremium = mSharedPreferences.getBoolean("premium", false);
        isPremiumAllowed = mSharedPreferences.getBoolean("premiumallowed", false);
        mQuality = mSharedPreferences.getInt("qualityV2", 0);
        mServerOptimization = mSharedPreferences.getBoolean("serveroptimizationv2", true);
        String lsipString = mSharedPreferences.getString("lsip", "");
        mTVGuideUrl = String.format(mContext.getString(R.string.tvguide_url), lsipString);
        mChannelList = v.findViewById(R.id.channelslist_box);
        if (mChannelList != null) {
            mChannelList.setAlpha(0.9f);
            // Sets the checked and selected channel indexes before the adapter is attached, so
            // restoreListPositions at the end of this method can scroll to the current channel.
            setCurrentChannelIndex();
            mChannelList.setAdapter(new ImageAdapter());
            mChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View v, int position, long id) {
                    // Positions are saved before playing so the list can return to this row after
                    // the channel switch.
                    saveListPositions();
                    doPlayChannel(position);
                }
            });
            mChannelList.setFocusable(true);
            mChannelList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }
        mTVGuideList = v.findViewById(R.id.tvguidelist_box);
        if (mTVGuideList != null) {
            mTVGuideList.setAlpha(0.9f);
            mTVGuideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View v, int position, long id) {
                    // Guide rows only seek for subscribers; canDoTimeShifting shows the alert
                    // otherwise.
                    if (!canDoTimeShifting()) {
                        return;
                    }

                    // Rows other than NEXT seek back by the row's duration divided by 1000 and
                    // negated, so a duration of 1800000 gives -1800; any positive result is
                    // clamped to 0. NEXT rows are unchecked instead.
                    if (mchannelGuideList.get(position).getItemType() != TVGuideManager.ItemType.NEXT) {
                        int pos = mTVGuideList.getSelectedItemPosition();
                        mTVGuideList.setItemChecked(pos, true);
                        mTVGuideList.setFocusable(true);
                        long seekTime = -1 * mchannelGuideList.get(position).getDuration() / 1000;

                        if (seekTime > 0) {
                            seekTime = 0;
                        }
                        mPlayer.seekTo((int) seekTime);
                    } else {
                        int pos = mTVGuideList.getSelectedItemPosition();
                        mTVGuideList.setItemChecked(pos, false);
                    }
                }
            });
        }
        mTVGuideLayout = v.findViewById(R.id.linlaTVGuide_box);
        // The guide panel starts hidden and is shown only by loadTVGuide when rows exist.
        mTVGuideLayout.setVisibility(View.GONE);
        mPauseButton = v.findViewById(R.id.pause_box);
        if (mPauseButton != null) {
            mPauseButton.setFocusable(true);
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }

        mFfwdButton = v.findViewById(R.id.ffwd_1min);
        if (mFfwdButton != null) {
            mFfwdButton.setFocusable(true);
            mFfwdButton.setOnClickListener(mFfwdListener);
        }

        mFfwd5minButton = v.findViewById(R.id.ffwd_5min);
        if (mFfwd5minButton != null) {
            mFfwd5minButton.setFocusable(true);
            mFfwd5minButton.setOnClickListener(mFfwd5minListener);
        }
        mFfwd30minButton = v.findViewById(R.id.ffwd_30min);
        if (mFfwd30minButton != null) {
            mFfwd30minButton.setFocusable(true);
            mFfwd30minButton.setOnClickListener(mFfwd30minListener);
        }

        mRewButton = v.findViewById(R.id.rew_1min);
        if (mRewButton != null) {
            mRewButton.setFocusable(true);
            mRewButton.setOnClickListener(mRewListener);
        }
        mRew5minButton = v.findViewById(R.id.rew_5min);
        if (mRew5minButton != null) {
            mRew5minButton.setFocusable(true);
            mRew5minButton.setOnClickListener(mRew5minListener);
        }
        mRew30minButton = v.findViewById(R.id.rew_30min);
        if (mRew30minButton != null) {
            mRew30minButton.setFocusable(true);
            mRew30minButton.setOnClickListener(mRew30minListener);
        }

        mFullScreenButton = v.findViewById(R.id.button_fullscreen_box);
        if (mFullScreenButton != null) {
            mFullScreenButton.setFocusable(true);
            mFullScreenButton.setOnClickListener(mFullScreenListener);
        }
        mTvGuideButton = v.findViewById(R.id.tvguidebuttonbox);
        if (mTvGuideButton != null) {
            // Guide and live buttons start disabled and unfocusable; setEnabled enables the guide
            // button when a guide exists for the channel, and updateSeekingButtons enables live
            // together with the forward buttons.
            mTvGuideButton.setFocusable(false);
            mTvGuideButton.setEnabled(false);
            mTvGuideButton.setOnClickListener(mTVGuideListener);
        }
        mLiveButton = v.findViewById(R.id.livebuttonbox);
        if (mLiveButton != null) {
            mLiveButton.setFocusable(false);
            mLiveButton.setEnabled(false);
            mLiveButton.setOnClickListener(mLiveListener);
        }
        mQualityRadioGroup = v.findViewById(R.id.radio_group);
        if (mQualityRadioGroup != null) {
            // Resets text colors and visibility before the stored quality's button is checked.
            updateQualityRadioGroup(true);
            checkedRadioButton = null;
            if (mQuality == 2) {
                checkedRadioButton = mQualityRadioGroup.findViewById(R.id.radio_premium);
            } else if (mQuality == 1) {
                checkedRadioButton = mQualityRadioGroup.findViewById(R.id.radio_high);
            } else {
                checkedRadioButton = mQualityRadioGroup.findViewById(R.id.radio_normal);
            }
            // The listener is attached only after this initial check, so restoring the stored
            // quality does not restart playback.
            checkedRadioButton.setChecked(true);
            checkedRadioButton.setTextColor(Color.GREEN);
            mQualityRadioGroup.setOnCheckedChangeListener(mRadioGroupListener);
        }

        mProgress = v.findViewById(R.id.mediacontroller_progress);
        if (mProgress != null) {
            // A 0..1000 scale that starts full, matching the live position.
            mProgress.setMax(1000);
            mProgress.setProgress(mProgress.getMax());
            mProgress.setFocusable(false);
        }
        mCurrentTime = v.findViewById(R.id.time_current);
        mCurrentTime.setText("Canlı");
        mSystemTime = v.findViewById(R.id.time_system);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        mSeekBarLockView = v.findViewById(R.id.imagecllock);
        if (mSeekBarLockView != null) {
            mSeekBarLockView.setAlpha(0.9f);
            mSeekBarLockView.setVisibility(View.INVISIBLE);
        }
        mSpeedImageView = v.findViewById(R.id.speedImageView);

        // Passes true so the list scrolls to the current channel found by setCurrentChannelIndex
        // even before it is shown.
        restoreListPositions(true);
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        // Refreshes icons now that a player exists; the update methods return early while mPlayer
        // is null.
        mPlayer = player;
        updatePausePlay();
        updateFullScreen();
    }

    @Override
    public void setSkipTimeFragment(SkipTimeTextFragment skipTimeFragment) {
        mSkipTimeFragment = skipTimeFragment;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Stored first because updatePausePlay and updateSeekingButtons read buttonsEnabled; the
        // remembered button is then refocused unless the guide list holds focus.
        buttonsEnabled = enabled;
        updateFullScreen();
        updatePausePlay();
        updateSeekingButtons();
        if (mHasLastFocusButton != null) {
            if (mHasLastFocusButton.isEnabled() && !mTVGuideList.hasFocus()) {
                mHasLastFocusButton.requestFocus();
            }
        }

        // A local flag that shadows the field; it only drives the time color, progress bar and
        // lock icon here.
        boolean isChannelDVR = false;
        if (mPlayer != null)
            isChannelDVR = mPlayer.isDVR();
        if (mProgress != null) {
            mProgress.setEnabled(enabled);
        }

        // Overrides the earlier setEnabled call: the progress bar ends up enabled only on a DVR
        // channel while enabled, with white time text then and grey otherwise.
        if (isChannelDVR && enabled) {
            mCurrentTime.setTextColor(Color.parseColor("#ffffff"));
            mProgress.setEnabled(true);
        } else {
            mCurrentTime.setTextColor(Color.parseColor("#bdbdbd"));
            mProgress.setEnabled(false);
        }
        if (mSeekBarLockView != null) {
            // The lock icon shows on DVR channels for non-subscribers, who cannot time-shift.
            if (isChannelDVR && !isSubscribed) {
                mSeekBarLockView.setVisibility(View.VISIBLE);
            } else {
                mSeekBarLockView.setVisibility(View.GONE);
            }
        }

        // The guide button follows whether guide data exists for mChTvGuideName, independent of
        // the enabled flag.
        boolean isTVGuideExistForChannel = TVGuideManager.getInstance(mContext, mTVGuideUrl, true).isTVGuideExistForChannel(mChTvGuideName);

        mTvGuideButton.setEnabled(isTVGuideExistForChannel);
        mTvGuideButton.setFocusable(isTVGuideExistForChannel);

        updateQualityRadioGroup(enabled);
        // The speed icon appears only when both the player's server check and the optimization
        // preference are true.
        if (mPlayer.isUyanikServer() && mServerOptimization) {
            mSpeedImageView.setVisibility(View.VISIBLE);
        } else {
            mSpeedImageView.setVisibility(View.GONE);
        }

        super.setEnabled(enabled);
    }

    @Override
    protected void disableSkipTimeButtons() {
        // Saves positions, then moves focus to pause before disabling, so focus does not stay on a
        // disabled skip button.
        saveListPositions();
        mPauseButton.requestFocus();

        mFfwdButton.setEnabled(false);
        mRewButton.setEnabled(false);
        mFfwd5minButton.setEnabled(false);
        mRew5minButton.setEnabled(false);
        mFfwd30minButton.setEnabled(false);
        mRew30minButton.setEnabled(false);
    }

    @Override
    protected int setProgress() {
        // Returns 0 without touching views when there is no player, while dragging, or during a
        // seek. Position is treated as an offset before live: duration 3600 and position -1800
        // give (1800 * 1000) / 3600 = 500, half the bar, and position 0 gives a full bar.
        if (mPlayer == null || mDragging || mPlayer.isSeeking()) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();

        if (mProgress != null) {
            if (duration > 0) {
                long pos = (position + duration) * 1000L / duration;
                mProgress.setProgress((int) pos);
            } else {
                mProgress.setProgress(mProgress.getMax());
            }
            // Buffer percent 0..100 maps onto the 0..1000 scale, so 40 gives 400.
            int percent = mPlayer.getBufferPercentage();
            mProgress.setSecondaryProgress(percent * 10);
        }

        setCurrentTimeText(duration, position);
        setSystemTimeText();
        return position;
    }


    @Override
    public void updateController() {
        // Posts an immediate SHOW_PROGRESS, which then repeats every 3 seconds.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    @Override
    public void show() {
        // Acts only when not already showing, so repeated calls do not restart the timer here.
        if (!isShowing()) {
            requestFocus();
            show(sDefaultTimeout);
        }
    }

    @Override
    public void show(int timeout) {
        // Attaches to mAnchor once, filling it, and starts the progress loop; later calls only
        // refresh the buttons. A timeout of 0 schedules no new FADE_OUT, but one already pending
        // is left in place.
        if (!mShowing && mAnchor != null) {
            setProgress();
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            mAnchor.addView(this, tlp);
            mShowing = true;
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }

        updatePausePlay();
        updateFullScreen();
        updateSeekingButtons();
        updateSpeedImageView();

        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), timeout);
        }
    }

    @Override
    public void hide() {
        if (mAnchor == null) {
            return;
        }
        // An IllegalArgumentException from removeView is logged and ignored; mShowing is cleared
        // in both cases.
        try {
            mAnchor.removeView(this);
            mHandler.removeMessages(SHOW_PROGRESS);
        } catch (IllegalArgumentException ex) {
            Log.w("MediaController", "already removed");
        }
        mShowing = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Every key event, including key-up and repeats, restarts the auto-hide timer.
        mHandler.removeMessages(FADE_OUT);
        mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);

        // Navigation runs only on the first down event of a press, so a held key is not handled
        // again on its repeats here.
        final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        if (uniqueDown) {
            int selected = mTVGuideList.getSelectedItemPosition();
            // Moves the guide selection up one row, skipping one header row; if the landing row is
            // not a list item, for example a header at index 0, no move happens.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (mTVGuideList.isShown() && mTVGuideList.hasFocus() && selected > 0) {
                    selected--;
                    // Skip over header rows
                    if (mchannelGuideList.get(selected).getViewType() == TVGuideManager.RowType.HEADER_ITEM.ordinal() && selected > 0) {
                        selected--;
                    }
                    if (mchannelGuideList.get(selected).getViewType() == TVGuideManager.RowType.LIST_ITEM.ordinal()) {
                        moveRowUp(mTVGuideList, selected);
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Down also skips one header row, but moves even if the last row is a header.
                int count = mTVGuideList.getCount();
                if (mTVGuideList.isShown() && mTVGuideList.hasFocus()) {
                    if (selected < count - 1) {
                        selected++;
                        if (mchannelGuideList.get(selected).getViewType() == TVGuideManager.RowType.HEADER_ITEM.ordinal() && selected < count - 1) {
                            selected++;
                        }
                        moveRowDown(mTVGuideList, selected);
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                // Back and Menu close the guide and restore list state when the guide has focus,
                // or hide the overlay with positions saved; the key is consumed either way.
                if (mTVGuideList.isShown() && mTVGuideList.hasFocus()) {
                    mTVGuideLayout.setVisibility(View.INVISIBLE);
                    restoreListPositions(false);
                } else if (mChannelList.isShown()) {
                    saveListPositions();
                    hide();
                }
                return true;
            }
            // Other first presses keep the overlay visible for a full timeout.
            show(sDefaultTimeout);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles channel list navigation; up and down move the selection by one row, and
        // moveRowUp or moveRowDown keep it in view.
        int selected = mChannelList.getSelectedItemPosition();
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (mChannelList.isShown() && (selected > 0)) {
                selected--;
                mChannelList.setFocusable(true);
                moveRowUp(mChannelList, selected);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int count = mChannelList.getCount();
            if (mChannelList.isShown() && (selected < count - 1)) {
                mChannelList.setFocusable(true);
                selected++;
                moveRowDown(mChannelList, selected);
            } else if (mChannelList.isShown() && (selected == count - 1)) {
                mChannelList.setFocusable(true);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Same close logic as dispatchKeyEvent, except that the guide check does not require
            // focus.
            if (mTVGuideList.isShown()) {
                mTVGuideLayout.setVisibility(View.INVISIBLE);
                restoreListPositions(false);
            } else if (mChannelList.isShown()) {
                saveListPositions();
                hide();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Center marks the selected channel as checked; the guide branch does nothing.
            if (mChannelList.isShown()) {
                selected = mChannelList.getSelectedItemPosition();
                mChannelList.setItemChecked(selected, true);
                mChannelList.setFocusable(true);
            } else if (mTVGuideList.isShown()) {

            }
        }

        // Keys other than back and menu keep the overlay visible for another timeout.
        show(sDefaultTimeout);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void updateChannelController(boolean keepPosition) {
        // When the channel changed (keepPosition false) and the guide was open at the last save,
        // the guide reloads for the new channel. If the list is hidden, forceScroll defers
        // scrolling to the next restore.
        if ((keepPosition == false) && (isTVGuideVisible)) {
            loadTVGuide();
        }
        if (mChannelList.isShown()) {
            restoreListPositions(keepPosition);
        } else {
            forceScroll = true;
        }
        updateSpeedImageView();
    }

    void restoreListPositions(boolean forScroll) {
        if (mTVGuideList.isShown()) {
            // Guide offset: the saved position capped at 11 rows, so position 5 sits 5 * 45 = 225
            // px from the top and position 20 sits 11 * 45 = 495 px.
            int rowLimit = (tvGuideFVP >= 12) ? 11 : tvGuideFVP;
            if (hasTVGuideFocus)
                mTVGuideList.requestFocusFromTouch();
            mTVGuideList.setFocusable(isTVGuideFocusable);
            mTVGuideList.setSelectionFromTop(tvGuideFVP, mTVguideItemHeight * rowLimit);
            // A negative saved checked position means none was checked, so the current selection
            // is unchecked.
            if (tvGuideCIP >= 0) {
                mTVGuideList.setItemChecked(tvGuideCIP, true);
            } else {
                int pos = mTVGuideList.getSelectedItemPosition();
                mTVGuideList.setItemChecked(pos, false);
            }
        }
        // forScroll lets the call from initControllerView restore state before the list is shown.
        if (mChannelList.isShown() || forScroll) {
            int CIP = getCurrentChannelIndex();
            // Nothing is restored when the current channel is not among the visible channels.
            if (CIP != -1) {
                channelListCIP = CIP;
                mChannelList.setItemChecked(channelListCIP, true);

                // A remembered button takes focus and list focus and scroll are skipped;
                // forceScroll stays set for a later call.
                if (mHasLastFocusButton != null) {
                    mHasLastFocusButton.requestFocus();
                } else {
                    if (forceScroll) {
                        channelListSIP = channelListCIP;
                        forceScroll = false;
                        forScroll = true;
                    }
                    if (hasChannelListFocus)
                        mChannelList.requestFocusFromTouch();
                    mChannelList.setFocusable(isChannelListFocusable);
                    if (forScroll) {
                        // Rows between the first visible and the selected one, clamped at 0, with
                        // anything above 7 replaced by 5. Example: selected 10 and first visible 6
                        // give 4, offset (4 + 1) * 110 = 550 px; selected 20 and first visible 10
                        // give 5, offset 660 px.
                        int rowLimit = channelListSIP - channelListFVP;
                        if (rowLimit < 0) {
                            rowLimit = 0;
                        }
                        if (rowLimit > 7) {
                            rowLimit = 5;
                        }
                        mChannelList.setSelectionFromTop(channelListSIP, (rowLimit + 1) * mChannelListItemHeight);
                    }

                    // Quality focus is requested last, so it wins over the list focus requested
                    // above.
                    if (qualityButtonsHasFocus) {
                        checkedRadioButton.requestFocus();
                    }
                }
            }
        }
    }

    void saveListPositions() {
        // Snapshots scroll, checked item, focusability and focus of both lists, plus guide
        // visibility, so restoreListPositions can rebuild the view after a hide or channel switch.
        channelListSIP = mChannelList.getSelectedItemPosition();
        isChannelListFocusable = mChannelList.isFocusable();
        hasChannelListFocus = mChannelList.hasFocus();
        channelListCIP = mChannelList.getCheckedItemPosition();
        channelListFVP = mChannelList.getFirstVisiblePosition();

        tvGuideFVP = mTVGuideList.getSelectedItemPosition();
        isTVGuideFocusable = mTVGuideList.isFocusable();
        hasTVGuideFocus = mTVGuideList.hasFocus();
        tvGuideCIP = mTVGuideList.getCheckedItemPosition();

        isTVGuideVisible = mTVGuideLayout.isShown();

        // Cleared first, then set to the first focused button in this fixed order; stays null when
        // none of them has focus.
        mHasLastFocusButton = null;

        if (mPauseButton.hasFocus()) {
            mHasLastFocusButton = mPauseButton;
        } else if (mFfwdButton.hasFocus()) {
            mHasLastFocusButton = mFfwdButton;
        } else if (mFfwd5minButton.hasFocus()) {
            mHasLastFocusButton = mFfwd5minButton;
        } else if (mFfwd30minButton.hasFocus()) {
            mHasLastFocusButton = mFfwd30minButton;
        } else if (mRewButton.hasFocus()) {
            mHasLastFocusButton = mRewButton;
        } else if (mRew5minButton.hasFocus()) {
            mHasLastFocusButton = mRew5minButton;
        } else if (mRew30minButton.hasFocus()) {
            mHasLastFocusButton = mRew30minButton;
        } else if (mFullScreenButton.hasFocus()) {
            mHasLastFocusButton = mFullScreenButton;
        } else if (mTvGuideButton.hasFocus()) {
            mHasLastFocusButton = mTvGuideButton;
        } else if (mLiveButton.hasFocus()) {
            mHasLastFocusButton = mLiveButton;
        }
        qualityButtonsHasFocus = mQualityRadioGroup.hasFocus();
    }

    @Override
    protected void savePreviousChannel() {
        // Stores the channel being left and, when its position is below -90 seconds, the
        // wall-clock second it was playing: now 1000000 and position -600 store 999400. Otherwise
        // 0 is stored, which doPlayChannel treats as no resume point.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("previouschname", mChannelName);
        if (mPlayer.getCurrentPosition() < -90) {
            editor.putInt("previouschanneltime", (int) (System.currentTimeMillis() / 1000 + mPlayer.getCurrentPosition()));
        } else {
            editor.putInt("previouschanneltime", 0);
        }
        editor.commit();
    }

    public void updateSpeedImageView() {
        // Picks one of 13 icons from fixed speed thresholds; a speed of 3000 falls in 2501..3125
        // and shows the first orange icon. If getSpeed throws, the error is logged and the icon is
        // left as it was.
        if (mPlayer.isUyanikServer() && mServerOptimization) {
            int speed;
            try {
                speed = mPlayer.getSpeed();
            } catch (Exception e) {
                Log.e("BoxControllerView", "updateSpeedImageView exception for getSpeed ", e);
                return;
            }

            if (speed <= 0) {
                mSpeedImageView.setImageResource(R.drawable.speed_zero);
            } else if (speed <= 625) {
                mSpeedImageView.setImageResource(R.drawable.speed_red1);
            } else if (speed <= 1250) {
                mSpeedImageView.setImageResource(R.drawable.speed_red2);
            } else if (speed <= 2500) {
                mSpeedImageView.setImageResource(R.drawable.speed_red3);
            } else if (speed <= 3125) {
                mSpeedImageView.setImageResource(R.drawable.speed_orange1);
            } else if (speed <= 3750) {
                mSpeedImageView.setImageResource(R.drawable.speed_orange2);
            } else if (speed <= 4375) {
                mSpeedImageView.setImageResource(R.drawable.speed_orange3);
            } else if (speed <= 5000) {
                mSpeedImageView.setImageResource(R.drawable.speed_yellow1);
            } else if (speed <= 5625) {
                mSpeedImageView.setImageResource(R.drawable.speed_yellow2);
            } else if (speed <= 6250) {
                mSpeedImageView.setImageResource(R.drawable.speed_yellow3);
            } else if (speed <= 7500) {
                mSpeedImageView.setImageResource(R.drawable.speed_green1);
            } else if (speed <= 10000) {
                mSpeedImageView.setImageResource(R.drawable.speed_green2);
            } else {
                mSpeedImageView.setImageResource(R.drawable.speed_green3);
            }
        }
    }

    public void updateFullScreen() {
        // Does nothing until the view is inflated and a player is set.
        if (mRoot == null || mFullScreenButton == null || mPlayer == null) {
            return;
        }

        // The icon shows the action: original-screen while fullscreen, fullscreen otherwise.
        if (mPlayer.isFullScreen()) {
            mFullScreenButton.setImageResource(R.drawable.originalscreen_box);
        } else {
            mFullScreenButton.setImageResource(R.drawable.fullscreen_box);
        }
    }

    public void updatePausePlay() {
        // Also enables pause according to buttonsEnabled; the icon shows pause while playing and
        // play while paused.
        if (mRoot == null || mPauseButton == null || mPlayer == null) {
            return;
        }
        mPauseButton.setEnabled(buttonsEnabled);

        if (mPlayer.isPlaying()) {
            mPauseButton.setImageResource(R.drawable.ic_media_pause_box);
        } else {
            mPauseButton.setImageResource(R.drawable.ic_media_play_box);
        }
    }

    public void updateSeekingButtons() {
        if (mRoot == null || mPlayer == null) {
            return;
        }
        boolean enable;
        // Forward buttons and live share one flag: both enabled and the player can seek forward.
        enable = buttonsEnabled && mPlayer.canSeekForward();

        // Before disabling, focus moves off any forward or live button to pause, and the time
        // label resets.
        if ((mFfwdButton.hasFocus() || mFfwd5minButton.hasFocus() || mFfwd30minButton.hasFocus() || mLiveButton.hasFocus()) && !enable) {
            mPauseButton.requestFocus();
            mCurrentTime.setText("Canlı");
        }
        mFfwdButton.setEnabled(enable);
        mFfwdButton.setFocusable(enable);
        mFfwd5minButton.setEnabled(enable);
        mFfwd5minButton.setFocusable(enable);
        mFfwd30minButton.setEnabled(enable);
        mFfwd30minButton.setFocusable(enable);
        mLiveButton.setEnabled(enable);
        mLiveButton.setFocusable(enable);

        // Rewind buttons follow canSeekBackward separately from the forward group.
        boolean canSeekBackward = buttonsEnabled && mPlayer.canSeekBackward();
        mRewButton.setEnabled(canSeekBackward);
        mRewButton.setFocusable(canSeekBackward);
        mRew5minButton.setEnabled(canSeekBackward);
        mRew5minButton.setFocusable(canSeekBackward);
        mRew30minButton.setEnabled(canSeekBackward);
        mRew30minButton.setFocusable(canSeekBackward);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        // Reports this class name to accessibility services.
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(BoxControllerView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(BoxControllerView.class.getName());
    }

    void moveRowUp(ListView listView, int pos) {
        // Places row pos one row height above the focused row, but not above the list's visible
        // top. Example: a focused row spanning 200..310 (height 110) gives 200 - 110 = 90; a
        // focused top of 50 would give -60, clamped to the visible top.
        Rect listR = new Rect();
        listView.getLocalVisibleRect(listR);
        Rect r = new Rect();
        listView.getFocusedRect(r);
        int cy = r.bottom;
        int top = r.top;
        cy -= top;
        cy = top - cy;
        if (cy <= listR.top) {
            cy = listR.top;
        }
        listView.setSelected(true);
        listView.setSelectionFromTop(pos, cy);
    }

    void moveRowDown(ListView listView, int pos) {
        // Places row pos directly below the focused row or, if that would run past the visible
        // bottom, flush with it. Example: visible bottom 700 and focused row 550..660 give 660 +
        // 110 = 770 > 700, so the offset is 590.
        Rect listR = new Rect();
        listView.getLocalVisibleRect(listR);
        Rect r = new Rect();
        listView.getFocusedRect(r);
        int height = r.bottom - r.top;
        int cy;
        // Keep the next row fully inside the visible area
        if (r.bottom + height > listR.bottom) {
            cy = listR.bottom - height;
        } else {
            cy = r.bottom;
        }
        listView.setSelectionFromTop(pos, cy);
    }

    private void setCurrentTimeText(int duration, int position) {
        // Positions below -90 show the clock time that far back: at 20:30 with position -600 the
        // label reads 20:20; otherwise it shows the "Canlı" text.
        if (mCurrentTime != null) {
            String currTimeText = "Canlı";
            if (position < -90) {
                long currTime = UtilsManager.currentTimeMillis() + (position * 1000L);
                mCurrentTime.setText(stringForTime(currTime, false));
            } else {
                mCurrentTime.setText(currTimeText);
            }
        }
    }

    private void setSystemTimeText() {
        // Clock time from UtilsManager, formatted as hours and minutes.
        if (mSystemTime != null) {
            long currTime = UtilsManager.currentTimeMillis();
            mSystemTime.setText(stringForTime(currTime, false));
        }
    }

    private String stringForTime(long timeMs, boolean includeSeconds) {
        // Uses the default time zone and a 24-hour clock; with includeSeconds false the seconds
        // argument is passed but unused by the format, so 14:05:33 prints as "14:05".
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMs);
        int seconds = c.get(Calendar.SECOND);
        int minutes = c.get(Calendar.MINUTE);
        int hours = c.get(Calendar.HOUR_OF_DAY);
        mFormatBuilder.setLength(0);
        String formatString = includeSeconds ? "%02d:%02d:%02d" : "%02d:%02d";
        return mFormatter.format(formatString, hours, minutes, seconds).toString();
    }

    private void updateQualityRadioGroup(boolean enable) {
        // The group is enabled only when enabled and subscribed. All three texts are reset to
        // white and the stored quality's button turns green; premium is hidden unless allowed or
        // already premium.
        mQualityRadioGroup.setEnabled(enable && isSubscribed);
        if (mPlayer.isUyanikServer()) {
            mQualityRadioGroup.setVisibility(View.VISIBLE);
        } else {
            mQualityRadioGroup.setVisibility(View.INVISIBLE);
        }
        RadioButton premiumButton = mQualityRadioGroup.findViewById(R.id.radio_premium);
        premiumButton.setTextColor(Color.WHITE);
        premiumButton.setVisibility((isPremiumAllowed || isPremium) ? View.VISIBLE : View.GONE);
        RadioButton highButton = mQualityRadioGroup.findViewById(R.id.radio_high);
        highButton.setTextColor(Color.WHITE);
        highButton.setEnabled(true);
        RadioButton normalButton = mQualityRadioGroup.findViewById(R.id.radio_normal);
        normalButton.setTextColor(Color.WHITE);
        normalButton.setEnabled(true);
        RadioButton checkedButton;
        if (mQuality == 2) {
            checkedButton = premiumButton;
        } else if (mQuality == 1) {
            checkedButton = highButton;
        } else {
            checkedButton = normalButton;
        }
        checkedButton.setTextColor(Color.GREEN);
    }

    private void setCurrentChannelIndex() {
        // The first visible channel whose name matches mChannelName, ignoring case, sets both the
        // checked and selected index; with no match the fields are left unchanged.
        ChannelListManager clm = ChannelListManager.getInstance(mContext);
        int cc = clm.visibleChannelsCount();
        for (int i = 0; i < cc; ++i) {
            if (clm.getVisibleChannel(i).getChName().equalsIgnoreCase(mChannelName)) {
                channelListCIP = i;
                channelListSIP = channelListCIP;
                break;
            }
        }
    }

    private int getCurrentChannelIndex() {
        // Same case-insensitive match, returning -1 when not found.
        ChannelListManager clm = ChannelListManager.getInstance(mContext);
        int cc = clm.visibleChannelsCount();
        int currentIndex = -1;
        for (int i = 0; i < cc; ++i) {
            if (clm.getVisibleChannel(i).getChName().equalsIgnoreCase(mChannelName)) {
                currentIndex = i;
                break;
            }
        }

        return currentIndex;
    }

    private void doPlayChannel(int position) {
        // A position of -1 skips the start-time setup and plays with a null name.
        if (mPlayer == null) {
            return;
        }
        int startTime = 0;
        String chName = null;
        if (position != -1) {
            // Previous values are read before savePreviousChannel overwrites them with the channel
            // being left, so switching from A to B and back to A finds A's saved time.
            int previousChannelTime = mSharedPreferences.getInt("previouschanneltime", 0);
            String previousChName = mSharedPreferences.getString("previouschname", "");

            savePreviousChannel();

            ChannelListManager clm = ChannelListManager.getInstance(mContext);
            mChTvGuideName = clm.getVisibleChannel(position).getName();
            chName = clm.getVisibleChannel(position).getChName();
            SharedPreferences sp = mContext.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
            int channelBroadcastDiffTime = 0;
            // The offset applies only to subscribers: a stored value of 2 gives -(2 * 60 * 60) =
            // -7200 as start time.
            if (isSubscribed) {
                channelBroadcastDiffTime = sp.getInt("channelbroadcastdiff", 0);
                channelBroadcastDiffTime = -(channelBroadcastDiffTime * 60 * 60);
            }

            // Resume the previous channel at its saved time, otherwise apply the broadcast offset
            if (previousChName.equals(chName) && previousChannelTime > 0) {
                // Turns the saved wall-clock second back into an offset: saved 999400 and now
                // 1000100 give -700.
                startTime = previousChannelTime - (int) (System.currentTimeMillis() / 1000);
            } else {
                startTime = channelBroadcastDiffTime;
            }
            mPlayer.setStartTime(startTime);
        }
        mPlayer.playChannel(chName);

        resetHideTimer();
    }

    private void doToggleFullscreen() {
        if (mPlayer == null) {
            return;
        }

        mPlayer.toggleFullScreen();
    }

    private void loadTVGuide() {
        // Rebuilds the guide for mChTvGuideName, passing the player duration times 1000, and
        // updates isChannelDVR for the adapter. After 100 ms the current program is scrolled to 6
        // * 45 = 270 px from the top.
        TVGuideManager tvgm = TVGuideManager.getInstance(mContext, mTVGuideUrl, true);
        mchannelGuideList = tvgm.getGuideItemsListForChannel(mChTvGuideName, mPlayer.getDuration() * 1000L);
        isChannelDVR = mPlayer.isDVR();

        TVGuideArrayAdapter adapter = new TVGuideArrayAdapter(mContext, mchannelGuideList);
        mTVGuideList.setAdapter(adapter);
        mTVGuideList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mTVGuideList.postDelayed(new Runnable() {
            @Override
            public void run() {
                TVGuideManager tvgm = TVGuideManager.getInstance(mContext, mTVGuideUrl, true);
                int cip = tvgm.getCurrentItemIndex(mchannelGuideList);
                mTVGuideList.setSelectionFromTop(cip, 6 * mTVguideItemHeight);
            }
        }, 100);
        // The panel stays hidden when there are no rows; callers check the list for emptiness.
        mTVGuideLayout.setVisibility(mchannelGuideList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private boolean canDoTimeShifting() {
        // Has a side effect: a non-subscriber gets the subscription alert on each call.
        boolean canSeek = true;
        if (!isSubscribed) {
            mPlayer.showSubscriptionAlert(mContext.getString(R.string.subscription_offer));
            canSeek = false;
        }

        return canSeek;
    }

    private void resetHideTimer() {
        // Refreshes progress at once and pushes the auto-hide back by sDefaultTimeout.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        mHandler.removeMessages(FADE_OUT);
        mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
    }

    private void restartPlayChannelWithCurrentTime() {
        // Restarts the current channel from its current position, as after a quality change;
        // skipped with an alert for non-subscribers.
        if (mPlayer == null) {
            return;
        }

        boolean canSeek = canDoTimeShifting();
        if (canSeek) {
            int startTime = mPlayer.getCurrentPosition();
            mPlayer.setStartTime(startTime);
            mPlayer.playChannel(null);
        }
    }

    /**
     * Channel list rows: one per visible channel, item id equals position, and getItem returns
     * null. Each row shows the current program name from the guide, or an empty string if none,
     * and loads the logo through ImageLoader with a base URL formatted from the "csip" preference.
     */
    public class ImageAdapter extends BaseAdapter {
        private ChannelListManager clm = ChannelListManager.getInstance(mContext);

        public int getCount() {
            return clm.visibleChannelsCount();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = convertView;
            // Reuses a recycled row and inflates only when none is passed.
            if (itemView == null) {
                itemView = inf.inflate(R.layout.channel_list_row_box, null);
            }
            TextView titleView = itemView.findViewById(R.id.title);
            ImageView channelLogoView = itemView.findViewById(R.id.list_image);
            String logoUrl = clm.getVisibleChannel(position).getImage();
            String chname = clm.getVisibleChannel(position).getName();
            TVGuideSAXParser.Program prog = TVGuideManager.getInstance(mContext, mTVGuideUrl, true).getCurrentProgramForChannel(chname);
            titleView.setText((prog != null) ? prog.getName() : "");

            SharedPreferences sp = mContext.getSharedPreferences("com.calritec.uyaniktvbox.defaults", Context.MODE_PRIVATE);
            String csip = sp.getString("csip", "");
            String baseURL = String.format(mContext.getString(R.string.base_image_url), csip);
            ImageLoader il = ImageLoader.getInstance(mContext);
            il.displayImage(baseURL, logoUrl, channelLogoView);
            return itemView;
        }
    }

    /**
     * Guide rows build their own views; the view type comes from each item and the type count from
     * RowType, so recycled views match their row kind.
     */
    public class TVGuideArrayAdapter extends ArrayAdapter<TVGuideManager.GuideItem> {

        private final List<TVGuideManager.GuideItem> items;
        private final LayoutInflater mInflater;

        public TVGuideArrayAdapter(Context context, List<TVGuideManager.GuideItem> itemsArg) {
            super(context, 0, itemsArg);

            items = itemsArg;
            mInflater = LayoutInflater.from(context);
        }


        @Override
        public int getItemViewType(int position) {
            return items.get(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TVGuideManager.GuideItem item = items.get(position);

            return item.getView(mInflater, convertView);
        }

        @Override
        public int getViewTypeCount() {
            return TVGuideManager.RowType.values().length;
        }

        @Override
        public boolean isEnabled(int position) {
            return isChannelDVR && items.get(position).isEnabled();
        }
    }

    /**
     * Static with a weak reference, so queued delayed messages do not keep the view alive.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<BoxControllerView> mView;

        MessageHandler(BoxControllerView view) {
            super(Looper.getMainLooper());
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            BoxControllerView view = mView.get();
            // Messages are dropped once the view is collected or has no player, which also ends
            // the SHOW_PROGRESS loop.
            if (view == null || view.mPlayer == null) {
                return;
            }

            switch (msg.what) {
                case FADE_OUT:
                    view.saveListPositions();
                    view.hide();
                    break;
                case SHOW_PROGRESS:
                    // Progress updates only while playing, but the speed icon refreshes and the
                    // next tick is scheduled 3 seconds later either way; hide removes pending
                    // ticks.
                    if (view.mPlayer.isPlaying()) {
                        view.setProgress();
                    }
                    view.updateSpeedImageView();
                    msg = obtainMessage(SHOW_PROGRESS);
                    sendMessageDelayed(msg, 3000);
                    break;
            }
        }
    }
}
