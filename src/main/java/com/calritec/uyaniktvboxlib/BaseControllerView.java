/*
 * Base class for playback controller overlays that sit inside a FrameLayout. A subclass supplies
 * the controller view through makeControllerView, and setAnchorView adds that view so it fills
 * this layout. The subclass also implements the show, hide and update methods. Playback actions
 * and queries go through the MediaPlayerControl interface passed to setMediaPlayer. The flags
 * mShowing, mInitializing and mDragging are shared state that subclasses read and write.
 */
package com.calritec.uyaniktvboxlib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class BaseControllerView extends FrameLayout {


    //region Variables And Interfaces

    //region Variables

    protected MediaPlayerControl mPlayer;

    protected Context mContext;

    protected ViewGroup mAnchor;

    protected View mRoot;

    protected boolean mDragging;

    protected boolean mUseFastForward;

    /**
     * Only cleared here, by initializationDone; nothing in this class sets it to true.
     */
    protected boolean mInitializing;

    /**
     * Read by isShowing; only subclasses change it.
     */
    protected boolean mShowing;

    protected String mChannelName;

    protected String mChTvGuideName;

    //endregion

    //endregion

    //region Constructor

    public BaseControllerView(Context context) {
        // Fast forward defaults to enabled.
        this(context, true);
    }


    public BaseControllerView(Context context, boolean useFastForward) {
        super(context);
        mContext = context;
        mUseFastForward = useFastForward;
    }

    //endregion

    //region Life Cycle

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Nothing in this class assigns mRoot, so initControllerView runs here only if a subclass
        // set mRoot before inflation finished.
        if (mRoot != null)
            initControllerView(mRoot);
    }

    protected abstract View makeControllerView();

    //endregion

    //region Abstract Methods

    public abstract void updateController();

    protected abstract void initControllerView(View v);

    public abstract void updateChannelController(boolean isChannelChanged);

    protected abstract void setSkipTimeFragment(final SkipTimeTextFragment skipTimeFragment);

    public abstract void initializeAndShowView();

    protected abstract void savePreviousChannel();

    public abstract void show(int timeout);

    public abstract void show();

    protected abstract int setProgress();

    protected abstract void disableSkipTimeButtons();

    public abstract void hide();
//endregion

    //region Public Methods

    public void setAnchorView(ViewGroup view) {
        mAnchor = view;
        // Both dimensions use MATCH_PARENT, so the controller view covers the whole layout.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // Clearing first means calling setAnchorView again replaces the previous controller view
        // instead of stacking a second one.
        removeAllViews();
        View v = makeControllerView();
        addView(v, frameParams);
    }

    public abstract void setMediaPlayer(BaseControllerView.MediaPlayerControl player);

    public boolean isShowing() {
        return mShowing;
    }

    public void initializationDone() {
        // Calling this more than once does nothing after the first call.
        if (mInitializing) {
            mInitializing = false;
        }
    }

    public void setChannelName(String name) {
        mChannelName = name;
    }

    public void setChTvGuideName(String name) {
        mChTvGuideName = name;
    }

    //endregion

    //region Interfaces
    public interface MediaPlayerControl {
        /**
         * The controller calls back into the player through these methods; it holds no playback
         * state of its own beyond its flags.
         */
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        void setStartTime(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        boolean isDVR();

        boolean isSeeking();

        int getSpeed();

        void toggleFullScreen();

        void setQuality(int quality);

        void goLive();

        void playChannel(String channelName);

        void showSubscriptionAlert(String url);

        boolean isUyanikServer();

    }
//endregion
}
