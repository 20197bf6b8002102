/*
 * Plays a channel stream full screen on a TV box, with time-shift seeking, channel zapping and an
 * idle timer. A channel change runs on a worker thread and asks one of two servers saved in
 * preferences for a play URL. For streams marked internal, the MediaPlayer is pointed at the local
 * HLSProxyServer, which also supplies position, duration and speed. Each start releases the
 * previous MediaPlayer under the activity's lock before building a new one. The first request,
 * sent from onCreate, may answer before the surface exists, and then waits for surfaceCreated.
 * Remote keys and touches drive the controller overlay, the info overlay, seeking and zapping, and
 * the activity finishes itself in onStop.
 */
package com.calritec.uyaniktvboxlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.calritec.uyaniktvlib.ChannelListManager;
import com.calritec.uyaniktvlib.HLSProxyServer;
import com.calritec.uyaniktvlib.MyHttpClient;
import com.calritec.uyaniktvlib.UserAlertDialogFragment;
import com.calritec.uyaniktvlib.UtilsManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/**
 * showSubscriptionAlert and setCurrentVolume have empty bodies here, so any subscription dialog or
 * volume change for them comes from an overriding subclass.
 */
public abstract class DVRPlayerActivity extends FragmentActivity implements
MediaPlayer.OnBufferingUpdateListener,
MediaPlayer.OnCompletionListener,
MediaPlayer.OnSeekCompleteListener,
MediaPlayer.OnPreparedListener,
MediaPlayer.OnVideoSizeChangedListener,
MediaPlayer.OnErrorListener,
MediaPlayer.OnInfoListener,
SurfaceHolder.Callback,
BaseControllerView.MediaPlayerControl,
HLSProxyServer.ProxyListener,
AudioManager.OnAudioFocusChangeListener,
SkipTimeDelegate,
ZapChannelByNumberInterface {

    private SurfaceView mPreview;
    private SurfaceHolder holder;
    /**
     * Volatile because the playVideo worker thread assigns it while the main thread, player
     * callbacks and the idle handler read it. releasePlayer sets it to null before releasing, so
     * later reads see null rather than a released player.
     */
    protected volatile MediaPlayer mMediaPlayer;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mIsVideoSizeKnown = false;
    /**
     * Set in onPrepared and cleared by doCleanUp. onVideoSizeChanged, the touch handler and the
     * speed indicator act only while it is true.
     */
    private boolean mIsVideoReadyToBePlayed = false;
    /**
     * Carries controller enable calls from player callbacks onto the main thread.
     */
    Handler ctrlHandler = new Handler(Looper.getMainLooper());

    private ProgressBar mActivityCircle;

    private Bundle extras;
    private String playURL;
    private String name;
    private String tvguideName;

    /**
     * True from a seek or channel start until onPrepared. It blocks canSeekForward and
     * canSeekBackward, so a second seek cannot begin while the player is being rebuilt.
     */
    private boolean seekingInProgress = false;

    private boolean fullscreen = false;
    private boolean isSubscriber = false;
    private boolean isPremium = false;

    /**
     * Epoch seconds at the last onResume; onPause uses it to add the visible time to a running
     * total.
     */
    private long resumeUnixTimeStamp;

    /**
     * Set when the first server answer arrives before the surface exists; surfaceCreated then
     * starts playback and clears it.
     */
    private boolean playWhenSurfaceCreated = false;
    private boolean surfaceCreated = false;

    private HLSProxyServer proxyServer;

    /**
     * Limits onProxyError to one failure dialog per playback attempt; playVideo clears it again.
     */
    private boolean errorMessageShown = false;
    /**
     * Time of the last key that reached the default branch of onKeyDown, used for the two-second
     * double-press exit.
     */
    private long backBtnPressedTime = 0;

    /**
     * Offset in seconds handed to the proxy when the next internal stream starts, then reset to 0.
     * setStartTime stores only values below -90.
     */
    private int startTime = 0;

    private boolean exitRequested;
    protected float currentVol = 0.5f;

    private SharedPreferences mSettings;
    private SharedPreferences.Editor mEditor;

    /**
     * Idle timer. Every key press rearms it, and onStop cancels both of its pending messages.
     */
    private MessageHandler mHandler = new MessageHandler(this);
    /**
     * Set when the idle timer stops the player, so onError no longer reports a connection failure
     * after that stop.
     */
    private boolean playerStoppedByIdleTimer = false;
    /**
     * Quality level 0, 1 or 2. onCreate clamps it by the subscriber and premium flags; it is sent
     * with each channel request and picks the speed threshold.
     */
    private int currentQuality;

    private AudioFocusRequest mAudioFocusRequest;
    /**
     * True when the last server answer had external 0, meaning playback goes through proxyServer.
     * Speed readings and the speed indicator depend on it.
     */
    private boolean isUyanikStream = false;

    /**
     * Set from dvr 1 in the server answer; it enables seeking and a non-zero duration.
     */
    private boolean isDVR = false;

    private SkipTimeTextFragment mSkipTimeFragment;
    private ZapChannelByNumberFragment mZapChannelByNumberFragment;
    protected BoxPlayingInfoView mPlayingInfo;
    private BaseControllerView mMediaController;

    /**
     * Text for the next dialog. It is written on the request thread and read by the UI runnables
     * posted afterwards.
     */
    private String serverMessage = "";

    private ImageView mSpeedImageView;
    Handler speedHandler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds between speed indicator checks.
     */
    int speedCheckDelay = 5000;

    @Override
    public void showSubscriptionAlert(String message) {}

    /**
     * Gson fills these fields by name from the JSON returned for a play request. A status below 0
     * is an error, external 0 selects the proxy path and dvr 1 enables seeking.
     */
    public class PlayChannelResponse {
        int status;
        String message;
        String url;
        String server;
        String sid;
        int si;
        HLSProxyServer.PlaylistResponse playlist;
        int external;
        int dvr;
    }

    /**
     * Asks the key's input device whether it has a volume-up key. hasKeys returns one boolean per
     * queried key code, so index 0 holds the answer.
     */
    private boolean checkIfVolumeButtonSupported(KeyEvent keyEvent){
        return keyEvent.getDevice().hasKeys(KeyEvent.KEYCODE_VOLUME_UP)[0];
    }

    /**
     * Holds the activity weakly so pending idle-timer messages do not keep a finished activity in
     * memory. Message 1 shows the notice and message 2 stops playback.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<DVRPlayerActivity> mActivity;

        MessageHandler(DVRPlayerActivity activity) {
            super(Looper.getMainLooper());
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DVRPlayerActivity activity = mActivity.get();
            // Messages are ignored once the activity has been collected or no player exists.
            if (activity == null || activity.mMediaPlayer == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    removeMessages(1);
                    // Gives the viewer 300000 ms, five minutes, after the notice before message 2
                    // stops the stream. A key press in that window rearms the timer instead.
                    sendEmptyMessageDelayed(2, 300000);
                    activity.showIdleTimerNoticeDialog();
                    break;
                case 2:
                    removeMessages(1);
                    removeMessages(2);
                    try {
                        // Set before stop() so that onError ignores errors from this player after
                        // the idle stop.
                        activity.playerStoppedByIdleTimer = true;
                        activity.mMediaPlayer.stop();
                        if (activity.proxyServer != null) {
                            activity.proxyServer.mPlayerStopped = true;
                        }
                    } catch (Exception e) {
                        Log.e("DVRPlayerActivity", "error: " + e.getMessage(), e);
                    }
                    activity.showIdleTimerTimeoutDialog();
                    break;
            }
        }

        public void resetMessages() {
            removeMessages(1);
            removeMessages(2);
            // Arms the notice for 14400000 ms, four hours without a key press. Removing both
            // messages first leaves only one countdown pending at a time.
            sendEmptyMessageDelayed(1, 14400000);
        }
    }

    /**
     * Lists the keys onKeyDown still handles itself while the controller overlay is on screen; all
     * other keys then go to the default handling.
     */
    public static final boolean isMediaKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                return true;
        }

        return false;
    }

    /**
     * Clears the size and readiness flags so the next layout waits for new video dimensions,
     * clears exitRequested, then releases the player under the activity lock.
     */
    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
        exitRequested = false;

        releasePlayer();
    }

    /**
     * Sizes the surface inside its parent. In fullscreen it fills the parent; otherwise it keeps
     * the video's aspect ratio and is centred with equal margins.
     */
    private void layoutVideoDisplay() {
        View v = (View) mPreview.getParent();
        Point p = new Point(v.getWidth(), v.getHeight());

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPreview.getLayoutParams();
        if (fullscreen) {
            lp.width = p.x;
            lp.height = p.y;
            lp.topMargin = lp.bottomMargin = lp.leftMargin = lp.rightMargin = 0;
        } else {
            int ws = p.x;
            int hs = p.y;
            int wv = mVideoWidth;
            int hv = mVideoHeight;

            float aspectScreen = (float) ws / hs;
            float aspectVideo = (float) wv / hv;

            // Example: a 1920x1080 parent (1.78) with 1440x1080 video (1.33) takes this branch,
            // giving width 1440/1080*1080 = 1440 and margins (1920-1440)/2 = 240 on each side.
            if (aspectScreen > aspectVideo) {
                lp.height = hs;
                lp.width = (int) ((float) wv / hv * hs);
                lp.leftMargin = lp.rightMargin = (ws - lp.width) / 2;
                lp.topMargin = lp.bottomMargin = 0;
            } else {
                // Video wider than the parent takes full width with scaled height. Example: a
                // 1280x720 parent with 1920x800 video gives height 800/1920*1280 = 533 and top and
                // bottom margins of 93.
                lp.width = ws;
                lp.height = (int) ((float) hv / wv * ws);
                lp.topMargin = lp.bottomMargin = (hs - lp.height) / 2;
                lp.leftMargin = lp.rightMargin = 0;
            }
        }

        mPreview.setLayoutParams(lp);
        ((View) mPreview.getParent()).setBackgroundColor(Color.BLACK);
    }


    /**
     * Clears any current player and the error flag on the calling thread, then builds and prepares
     * a new player on a worker thread; onPrepared starts it. Without a surface it returns after
     * the cleanup, leaving nothing playing.
     */
    private void playVideo() {
        doCleanUp();
        errorMessageShown = false;

        if (!surfaceCreated) return;

        new Thread(new Runnable() {
            public void run() {
                // Zaps, seeks and errors on other threads release the player under the same lock,
                // so this one is made whole, and a player made by an earlier zap is released first.
                synchronized (DVRPlayerActivity.this) {
                    try {
                        releasePlayer();
                        mMediaPlayer = new MediaPlayer();
                        // playURL is either the local proxy address or a direct stream URL,
                        // depending on the last server answer.
                        mMediaPlayer.setDataSource(playURL);
                        mMediaPlayer.setDisplay(holder);
                        mMediaPlayer.setOnPreparedListener(DVRPlayerActivity.this);
                        mMediaPlayer.setOnVideoSizeChangedListener(DVRPlayerActivity.this);
                        mMediaPlayer.setOnInfoListener(DVRPlayerActivity.this);
                        mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());

                        // Lets a subclass apply its volume setting to the new player before
                        // preparation.
                        setCurrentVolume();

                        // Prepares asynchronously so the lock is not held while data loads;
                        // onPrepared runs once the player is ready.
                        mMediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        Log.e("DVRPlayerActivity", "error: " + e.getMessage(), e);
                        // Any setup failure goes through the proxy error path, so the user sees
                        // the connection-failed dialog with code -1.
                        onProxyError(-1);
                    }
                }

            }
        }).start();
    }

    /**
     * Synchronized on the activity, the same lock the playVideo worker holds, so a player is not
     * released while it is being built. The field is cleared before release() so later reads see
     * null.
     */
    private synchronized void releasePlayer() {
        if (mMediaPlayer != null) {
            if(mMediaPlayer.isPlaying()){
                mMediaPlayer.stop();
            }
            MediaPlayer tmp = mMediaPlayer;
            mMediaPlayer = null;
            tmp.release();
        }
    }
    /**
     * Moves name and tvguideName to the next visible channel, finding the current one by
     * case-insensitive channel name. It returns false and changes nothing when the name is not
     * found or the channel is already the last; there is no wraparound.
     */
    private boolean setNextChannel(){
        ChannelListManager channelListManager = ChannelListManager.getInstance(this);
        int visibleChannelsCount = channelListManager.visibleChannelsCount();
        int currentChannel = -1;
        boolean result = false;

        for(int i = 0; i < visibleChannelsCount; i++){
            if(channelListManager.getVisibleChannel(i).getChName().equalsIgnoreCase(name)){
                currentChannel = i;
                break;
            }
        }

        if(currentChannel != -1){
            int next = currentChannel + 1;
            if(next < visibleChannelsCount){
                name = channelListManager.getVisibleChannel(next).getChName();	// DVRServer
                tvguideName = channelListManager.getVisibleChannel(next).getName(); // TvGuide
                result = true;
            }
        }

        return result;
    }
    /**
     * Mirror of setNextChannel that moves toward index 0. It returns false at the first channel or
     * when the current name is not found.
     */
    private boolean setPreviousChannel(){
        ChannelListManager channelListManager = ChannelListManager.getInstance(this);
        int visibleChannelsCount = channelListManager.visibleChannelsCount();
        int currentChannel = -1;
        boolean result = false;

        for(int i = 0; i < visibleChannelsCount; i++){
            if(channelListManager.getVisibleChannel(i).getChName().equalsIgnoreCase(name)){
                currentChannel = i;
                break;
            }
        }

        if(currentChannel != -1){
            int prev = currentChannel - 1;
            if(prev >= 0 && prev < visibleChannelsCount){
                name = channelListManager.getVisibleChannel(prev).getChName();	// DVRServer
                tvguideName = channelListManager.getVisibleChannel(prev).getName(); // TvGuide
                result = true;
            }
        }

        return result;
    }
    /**
     * Touches fragments, so callers on worker threads post it with runOnUiThread. Failures while
     * showing are only logged.
     */
    private void showFailedConnectionAlertDialog(String text) {
        try {
            UserAlertDialogFragment alertDialog = UserAlertDialogFragment.newInstance(text, DVRPlayerActivity.this, true);
            alertDialog.show(getSupportFragmentManager(), "dialog");
        }
        catch (Exception e){
            Log.e("DVRPlayerActivity", "showFailedConnectionAlertDialog Exception", e);
        }
    }
    /**
     * Called from the idle handler off the UI path, so the dialog is posted to the UI thread.
     */
    private void showIdleTimerNoticeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserAlertDialogFragment alertDialog = UserAlertDialogFragment.newInstance( getString(R.string.error_message_idle_notice), DVRPlayerActivity.this,false);
                    alertDialog.show(getSupportFragmentManager(), "dialog");
                }
                catch (Exception e){
                    Log.e("DVRPlayerActivity", "showIdleTimerNoticeDialog Exception", e);
                }
            }
        });
    }
    private void showIdleTimerTimeoutDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserAlertDialogFragment alertDialog = UserAlertDialogFragment.newReturningInstance(getString(R.string.error_message_idle_timeout), DVRPlayerActivity.this, false);
                    alertDialog.show(getSupportFragmentManager(), "dialog");
                }
                catch (Exception e){
                    Log.e("DVRPlayerActivity", "showIdleTimerTimeoutDialog Exception", e);
                }
            }
        });
    }

    /**
     * Non-subscribers get false and a subscription offer on the UI thread; the key handlers then
     * skip the seek.
     */
    @Override
    public boolean canDoTimeShifting() {
        if(!isSubscriber){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSubscriptionAlert(getString(R.string.subscription_offer));
                }
            });
            return false;
        } else {
            return true;
        }
    }

    /**
     * Positions come from proxyServer, and the skip is converted from minutes to seconds. Forward
     * skipping is allowed only while the target stays below 0. Example: position -300 with 2
     * minutes gives -180, true; with 5 minutes it gives 0, false.
     */
    @Override
    public boolean canPlayerSkipForwardForCurrentSkipTime(int skipTimeValueInMin) {
        return getCurrentPosition() + 60 * skipTimeValueInMin < 0;
    }
    @Override
    public boolean canPlayerSkipBackForCurrentSkipTime(int skipTimeValueInMin) {
        // Allowed while the negated target is below the duration. Example: position -300, duration
        // 3600 and value -10 give -900, and 900 < 3600 is true; value -60 gives 3900, false.
        int skipPosition = getCurrentPosition() + 60 * skipTimeValueInMin;
        return skipPosition * -1 < this.getDuration();
    }

    @Override
    public void disableSkipTimeButtons() {
        mMediaController.disableSkipTimeButtons();
    }

    /**
     * Chooses the start offset for the channel about to play. If it is the channel stored as
     * previous and the saved time is positive, the offset is that time minus now, in seconds.
     * Otherwise subscribers get the broadcast difference and others 0; setStartTime then discards
     * offsets of -90 or more.
     */
    void changeStartTimeForNextChannel()  {
        SharedPreferences prefs = this.getSharedPreferences("com.calritec.uyaniktvbox.defaults", MODE_PRIVATE);
        int chTime = prefs.getInt("previouschanneltime", 0);
        String prevChName = prefs.getString("previouschname", "");

        int nextChannelDVRServerTimeDiff = 0;
        if(isSubscriber) {
            // Get recordingDiffMinutes
            int recordingDiffMinutes = prefs.getInt("channelbroadcastdiff", 0);
            int secondsInHour = 60 * 60;
            // Example: a stored value of 2 gives -(3600*2) = -7200 seconds.
            nextChannelDVRServerTimeDiff = -(secondsInHour * recordingDiffMinutes); // convert to seconds
        }

        if(name.equals(prevChName) && chTime > 0){
            // Example: a saved time 1000 seconds before now gives -1000, which setStartTime keeps;
            // 60 seconds before now gives -60, which becomes 0.
            int DVRServerChannelTimeDiff = (int)((chTime) - (System.currentTimeMillis()/1000));
            setStartTime(DVRServerChannelTimeDiff);
        }else{
            setStartTime(nextChannelDVRServerTimeDiff);
        }
    }

    @Override
    public boolean canSeekForward() {
        // Forward seeking needs a DVR stream, an existing proxy that is not playing live, and no
        // seek in progress.
        return !seekingInProgress && isDVR && proxyServer != null && !proxyServer.isPlayingLive();
    }

    @Override
    public boolean canSeekBackward() {
        return !seekingInProgress && isDVR;
    }

    @Override
    public int getBufferPercentage() {
        // No buffering percentage is tracked, so the controller always receives 0.
        return 0;
    }

    @Override
    public int getSpeed() {
        // Speed comes from the proxy only for internal streams; direct streams report 0.
        return proxyServer != null && isUyanikStream ? proxyServer.getSpeed() : 0;
    }
    @Override
    public int getCurrentPosition() {
        // Returns the proxy's position rather than MediaPlayer.getCurrentPosition(), or 0 when
        // either object is missing.
        if (mMediaPlayer != null && proxyServer != null)
        {
            return proxyServer.getCurrentPos();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        // Non-DVR streams report a duration of 0.
        if (mMediaPlayer != null && proxyServer != null && isDVR)
        {
            return proxyServer.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        try {
            // MediaPlayer.isPlaying throws IllegalStateException on a released or uninitialised
            // player; this reports false instead.
            return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
        } catch (Exception e) {
            Log.e("DVRPlayerActivity", "error: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void pause() {
        if(mMediaPlayer == null) return;

        try {
            mMediaPlayer.pause();
            // Keeps the proxy's pause state in step with the player.
            if(proxyServer != null) proxyServer.setPause(true);
        } catch (Exception e) {
            Log.e("DVRPlayerActivity", "error: " + e.getMessage(), e);
        }
    }

    @Override
    public void start() {
        if(mMediaPlayer == null) return;

        try {
            mMediaPlayer.start();
            if(proxyServer != null) proxyServer.setPause(false);
        } catch (Exception e) {
            Log.e("DVRPlayerActivity", "error: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isPlayerAvailable() {
        return mMediaController.mPlayer != null;
    }

    /**
     * Seeks by rebuilding playback: it stops the player, moves the proxy to pos, then starts a
     * fresh player through playVideo. seekingInProgress stays true until onPrepared. Nothing
     * happens without both a player and a proxy.
     */
    @Override
    public void seekTo(int pos) {
        if(mMediaPlayer != null && proxyServer != null) {

            seekingInProgress = true;

            try {
                // Stop errors are only logged, because playVideo releases this player anyway.
                mMediaPlayer.stop();
            } catch (Exception e) {
                Log.e("DVRPlayerActivity", "error: " + e.getMessage(), e);
            }
            proxyServer.seekToPos(pos);

            playVideo();
            showActivityCircle(true);
        }
    }

    protected void setCurrentVolume() {

    }

    @Override
    public boolean isSeeking() {
        return seekingInProgress;
    }

    @Override
    public void skipTimerStopped(int skipTimeValue) {
        // The skip value is in minutes, so 3 moves 180 seconds from the proxy position.
        seekTo(getCurrentPosition() + 60 * skipTimeValue);
        mMediaController.setProgress();
    }

    /**
     * Updates the labels, then runs the server request on a max-priority thread, because it does
     * network I/O that Android forbids on the main thread. A null name replays the current
     * channel.
     */
    @Override
    public void playChannel(String channelName) {
        if(channelName != null)
            name = channelName;

        mMediaController.setChannelName(this.name);
        mPlayingInfo.setChannelName(this.name);
        mMediaController.updateChannelController(false);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                playChannelFromServer(name, false);
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }
    @Override
    public void onProxyError(int errorCode) {
        // Later errors from the same failed attempt return here, so only one dialog is shown.
        if(errorMessageShown) {
            Log.e("DVRPlayerActivity", "errorMessageShown return!");
            return;
        }

        try {
            // With no player there is nothing to release, but the dialog is still shown.
            if (mMediaPlayer != null) {
                Log.e("DVRPlayerActivity", "onProxyError: " + errorCode + " isPlaying:" + mMediaPlayer.isPlaying() + " errorMessageShown:" + errorMessageShown);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showActivityCircle(false);
                    }
                });
                releasePlayer();
            }
        } catch (Exception e) {
            Log.e("DVRPlayerActivity", "error: " + e.getMessage(), e);
            // If releasing throws, the dialog is skipped and errorMessageShown stays false, so a
            // later error can still report.
            return;
        }

        String errStr = getString(R.string.error_message_connection_failed) + " Hata: " + errorCode;
        // Kept in the field because the runnable reads it later on the UI thread.
        serverMessage = errStr;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFailedConnectionAlertDialog(serverMessage);
            }
        });

        errorMessageShown = true;
    }
    /**
     * Once the surface exists, attaches the controller and info overlays to the window decor view,
     * shows the spinner, and starts any playback that was waiting for the surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        mMediaController.setMediaPlayer(this);
        mMediaController.setAnchorView((ViewGroup)this.getWindow().getDecorView());
        mMediaController.initializeAndShowView();
        mMediaController.setSkipTimeFragment(mSkipTimeFragment);
        mMediaController.hide();

        mPlayingInfo.setAnchorView((ViewGroup)this.getWindow().getDecorView());
        mPlayingInfo.initializeAndShowView();
        mPlayingInfo.initializationDone();

        showActivityCircle(true);
        surfaceCreated = true;

        if(playWhenSurfaceCreated){
            doPlayChannel(true);
            playWhenSurfaceCreated = false;
        }
    }

    /**
     * Starts playback of the current playURL. When forceMuteForPlayer is true, as for the initial
     * request, disabling the controller and showing the spinner on the UI thread are skipped.
     * seekingInProgress is set so seeks wait until onPrepared.
     */
    public void doPlayChannel(Boolean forceMuteForPlayer){
        seekingInProgress = true;
        try {
            if(mMediaPlayer != null)
                mMediaPlayer.stop();
        } catch (Exception e) {
            Log.e("DVRPlayerActivity", "error: " + e.getMessage(), e);
        }
        playVideo();

        if(!forceMuteForPlayer){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMediaController.setEnabled(false);
                    showActivityCircle(true);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutVideoDisplay();
    }

    /**
     * Runs on a worker thread. It tries the servers saved as lsip and then bsip, stops at the
     * first that returns a non-empty body, and fills playURL and proxyServer from the answer
     * before starting playback.
     */
    public void playChannelFromServer(String chName, Boolean forceMuteForPlayer) {
        SharedPreferences prefs = this.getSharedPreferences("com.calritec.uyaniktvbox.defaults", MODE_PRIVATE);
        // Order matters: index 0 is tried first, and a success from index 1 swaps the two
        // preferences so that server is tried first next time.
        String[] dvrservers = {prefs.getString("lsip", ""), prefs.getString("bsip", "")};

        boolean doesServerFailed = false;
        int status = 0;

        MyHttpClient httpclient = new MyHttpClient(DVRPlayerActivity.this);
        httpclient.init();

        String appversion = "";
        String apptype = "";
        String uniquedeviceid = "";
        String manufacturer = Build.MANUFACTURER;
        String builds = Build.VERSION.RELEASE;
        int subscriber = 0;
        String model = Build.MODEL;
        String deviceinfo = "Unknown";
        String mainRoomUid = "";

        for(int i = 0; i < dvrservers.length; ++i) {
            try {
                appversion = prefs.getString("appversion", "");
                apptype = prefs.getString("apptype", "");
                uniquedeviceid = prefs.getString("uniquedeviceid", "");
                if(isSubscriber)
                    subscriber = 1;

                // Timestamp in seconds, sent as t and also hashed into the token.
                long unixTime = UtilsManager.currentTimeMillis() / 1000;

                try {
                    deviceinfo = URLEncoder.encode(manufacturer + "-" + model, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.w("DVRPlayerActivity", "Unable to generate deviceInfo: ", e);
                }

                String postData = "channel=" +
                        URLEncoder.encode(chName, "UTF-8") +
                        "&uid=" +
                        uniquedeviceid +
                        "&t=" +
                        unixTime;

                mainRoomUid = prefs.getString("mainroomuid", "");
                if(mainRoomUid.length() > 0) {
                    postData = postData + "&mainroomuid=" + mainRoomUid;
                    // the token is signed with the main room uid when one is set
                    uniquedeviceid = mainRoomUid;
                }

                // The token is the MD5 of "uid" + id + "ch" + channel + "t" + timestamp. Example:
                // id X, channel Y and time 100 hash the string "uidXchYt100".
                postData = postData + "&token=" +
                        UtilsManager.md5("uid" + uniquedeviceid + "ch" + chName.toString() + "t" + unixTime) +
                        "&v=" + appversion +
                        "&type=" + apptype +
                        "&os=" + builds +
                        "&dev=" + deviceinfo +
                        "&quality=" + currentQuality;

                if(subscriber == 1)
                    postData += "&subs";

                // Reuses proxy state from earlier plays; a negative index means none and is not
                // sent.
                if(proxyServer.mPreferredServerIndex >= 0)
                    postData += "&psi=" + proxyServer.mPreferredServerIndex;

                if(proxyServer.mSID != null)
                    postData += "&sid=" + proxyServer.mSID;

                String url = String.format(getString(R.string.play_channel_url), dvrservers[i]);
                // A null or empty body falls through, marking this server failed so the next one
                // is tried.
                String result = httpclient.requestData(url + "?" + postData, null);

                if (result != null && result.length() > 0) {
                    PlayChannelResponse response = new Gson().fromJson(result, PlayChannelResponse.class);
                    status = response.status;
                    // A negative status plays nothing and only shows a dialog. -1 offers a
                    // subscription; any other negative value shows the server's text, or a default
                    // when the text is empty.
                    if(status < 0){
                        serverMessage = response.message;

                        Runnable uiRunnable = null;

                        if(status == -1){
                            // subscription required, show offer
                            serverMessage += " Şimdi abone olmak ister misiniz?";
                            uiRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    showSubscriptionAlert(serverMessage);
                                }
                            };
                        }else{
                            if(serverMessage == null || serverMessage.length() == 0)
                                serverMessage = getString(R.string.error_message_connection_failed);

                            uiRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    showFailedConnectionAlertDialog(serverMessage);
                                }
                            };
                        }

                        runOnUiThread(uiRunnable);
                    }
                    else{
                        // external 0 routes playback through the local proxy; any other value
                        // plays response.url directly and resets the proxy.
                        isUyanikStream = (response.external == 0);
                        isDVR = (response.dvr == 1);

                        if(isUyanikStream){
                            playURL = HLSProxyServer.DEFAULT_PROXY_URL;
                            String masterPlaylistURL = "https://" + dvrservers[i] + response.url;
                            String dvrDomain = dvrservers[i];

                            // Drops the first host label when the host has at least two dots:
                            // "a.b.c" becomes "b.c", while "b.c" or a host without dots stays
                            // whole. The live DVR host is response.server plus that domain, so
                            // server "x" gives "x.b.c".
                            int firstDotIndex = dvrservers[i].indexOf('.', 0);
                            int lastDotIndex = dvrservers[i].lastIndexOf('.');
                            if(lastDotIndex > firstDotIndex)
                                dvrDomain = dvrservers[i].substring(firstDotIndex + 1);

                            String liveDVRURL = response.server + "." + dvrDomain;
                            proxyServer.initServer(masterPlaylistURL, liveDVRURL, response.si, response.sid, response.playlist, startTime, currentQuality);
                            // The start offset applies to this one start only.
                            startTime = 0;
                        }
                        else{
                            playURL = response.url;
                            proxyServer.reset();
                        }
                    }
                    // True here only when an earlier server failed in this loop, so the server
                    // that answered is promoted to first place.
                    if(doesServerFailed) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("lsip", dvrservers[1]);
                        editor.putString("bsip", dvrservers[0]);
                        editor.commit();
                    }
                    doesServerFailed = false;
                    break;
                }
            } catch (Exception ex) {
                // Parse and network errors also fall through to the next server.
                Log.e("DVRPlayerActivity: ", "playChannelFromServer" + ex.toString());
            }

            // Reached only when this server gave no usable answer; a success breaks out of the
            // loop before this line.
            doesServerFailed = true;
        }

        if (doesServerFailed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFailedConnectionAlertDialog(getString(R.string.error_message_connection_failed));
                }
            });
        } else if (status == 0) {
            // The initial request may finish before surfaceCreated, in which case the start is
            // deferred to it. A zap, where forceMuteForPlayer is false, goes straight to
            // doPlayChannel, and playVideo returns early if no surface exists.
            if (!surfaceCreated && forceMuteForPlayer) {
                playWhenSurfaceCreated = true;
            }
            else{
                doPlayChannel(forceMuteForPlayer);
            }
        }
    }
    @Override
    public void zapByNumberTimerStopped(int channelNumber) {
        // Channel numbers are 1-based. Numbers outside the visible list, such as 0 or the count
        // plus 1, are ignored.
        int chIndex = channelNumber - 1;

        ChannelListManager channelListManager = ChannelListManager.getInstance(this);
        if(chIndex < channelListManager.visibleChannelsCount() && chIndex >= 0){
            name = channelListManager.getVisibleChannel(chIndex).getChName();	// DVRServer
            tvguideName = channelListManager.getVisibleChannel(chIndex).getName(); // TvGuide

            changeStartTimeForNextChannel();
            mMediaController.savePreviousChannel();
            mMediaController.setChTvGuideName(tvguideName);
            mMediaController.setChannelName(name);
            mPlayingInfo.setChannelName(name);
            mPlayingInfo.updateProgramsInfo();

            mPlayingInfo.setVolumeSeekBarVisibility(View.GONE);
            mPlayingInfo.setProgramsInfoVisibility(View.VISIBLE);

            showActivityCircle(true);
            mPlayingInfo.show();

            // name is already set, so passing null keeps it.
            playChannel(null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // Until a new surface exists, playVideo returns after its cleanup without starting a
        // player.
        surfaceCreated = false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Frees the player at the end of the stream; nothing restarts playback here.
        releasePlayer();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * Starts playback as soon as preparation completes. The error and completion listeners are
     * attached here, not in playVideo.
     */
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        mIsVideoReadyToBePlayed = true;

        try {
            mMediaPlayer.start();
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            Log.e("DVRPlayerActivity", "error: " + e.getMessage(), e);
        }

        layoutVideoDisplay();

        mMediaController.initializationDone();

        showActivityCircle(false);

        // Posted to the main looper so the controller is enabled on the UI thread.
        ctrlHandler.post(new Runnable() {
            @Override
            public void run() {
                mMediaController.setEnabled(true);
            }
        });

        if(!mMediaController.isShown() && !isSeeking()) {
            showActivityCircle(true);
            mPlayingInfo.show();
        }
        // Ends the seek window begun by seekTo or doPlayChannel, re-enabling canSeekForward and
        // canSeekBackward.
        if(seekingInProgress) seekingInProgress = false;
    }

    /**
     * Zero sizes are ignored. Before onPrepared only the size is stored, and the layout in
     * onPrepared uses it; after preparation the surface is laid out again and the info overlay is
     * refreshed.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (width == 0 || height == 0) {
            Log.e("DVRPlayerActivity", "invalid video width(" + width + ") or " + "height(" + height + ")");
            return;
        }
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        if (mIsVideoReadyToBePlayed) {
            layoutVideoDisplay();

            mMediaController.initializationDone();
            showActivityCircle(false);
            mMediaController.updateController();

            ctrlHandler.post(new Runnable() {
                @Override
                public void run() {
                    mMediaController.setEnabled(true);
                }
            });

            if(!mMediaController.isShown()) {
                mPlayingInfo.initializationDone();
                mPlayingInfo.setVolumeSeekBarVisibility(View.GONE);
                mPlayingInfo.showArrowInfo(false);

                showActivityCircle(false);

                mPlayingInfo.setDuration(getDuration());
                mPlayingInfo.updateProgramsInfo();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Reacts only to the current player, or when no player is left, so errors from a player
        // already replaced by a newer one are ignored. Returning true marks the error as handled,
        // so MediaPlayer does not also call onCompletion.
        if(mp == mMediaPlayer || mMediaPlayer == null){
            if(!playerStoppedByIdleTimer)
                onProxyError(-1);
        }

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        // Buffering start and end toggle the spinner; returning false reports the info as not
        // handled.
        if(mp == mMediaPlayer){
            if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
                showActivityCircle(true);
            }
            else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END){
                showActivityCircle(false);
            }
        }

        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Stops playback, the repeating speed check and the proxy. proxyServer is set to null so later
     * checks see it gone.
     */
    @Override
    protected void onDestroy() {
        doCleanUp();
        speedHandler.removeCallbacksAndMessages(null);

        if(proxyServer != null) {
            proxyServer.stop();
            proxyServer = null;
        }

        super.onDestroy();
    }

    /**
     * Reads the channel from the intent, clamps the quality, creates the proxy and sends the first
     * server request before the layout exists. That request defers playback to surfaceCreated if
     * it finishes first.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        extras = getIntent().getExtras();
        playURL = extras.getString("com.calritec.uyaniktvbox.CHANNEL_URL");
        name = extras.getString("com.calritec.uyaniktvbox.CHANNEL_NAME");
        tvguideName = extras.getString("com.calritec.uyaniktvbox.CHANNEL_TVGUIDE_NAME");
        // Start offset in seconds from the intent, used when the first internal stream starts.
        startTime = (int)extras.getLong("com.calritec.uyaniktv.CHANNEL_START_TIME", 0);

        mSettings = this.getSharedPreferences("com.calritec.uyaniktvbox.defaults", MODE_PRIVATE);
        mEditor = mSettings.edit();

        isSubscriber = mSettings.getBoolean("subscriber", false);
        isPremium = mSettings.getBoolean("premium", false);

        currentQuality = mSettings.getInt("qualityV2", 0);
        // Quality 2 needs premium and quality 1 needs a subscriber. A non-premium user with 2
        // drops to 1 or 0, and any non-subscriber with a non-zero value drops to 0. The clamped
        // value is saved back.
        if(!isPremium && currentQuality == 2) {
            currentQuality = isSubscriber ? 1 : 0;
            mEditor.putInt("qualityV2", currentQuality);
            mEditor.commit();
        }
        else if(!isSubscriber && currentQuality != 0) {
            currentQuality = 0;
            mEditor.putInt("qualityV2", currentQuality);
            mEditor.commit();
        }

        try {
            // The proxy gets a buffer size of 60 for premium users and 40 otherwise. A constructor
            // failure is only logged and leaves proxyServer null.
            int bufferSize = isPremium ? 60 : 40;
            proxyServer = new HLSProxyServer(this, 3000, bufferSize, "com.calritec.uyaniktvbox.defaults");
        } catch (IOException e) {
            Log.e("DVRPlayerActivity", "error: " + e.getMessage(), e);
        }

        fullscreen = mSettings.getBoolean("fullscreen", true);

        // The first request runs with forceMuteForPlayer true, which lets it defer playback to
        // surfaceCreated.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                playChannelFromServer(name, true);
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();

        // Android requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // API 30 and later hide the status bar through the insets controller; older versions use
        // the fullscreen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars());
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.mediaplayer);

        mPreview = this.findViewById(R.id.player_surface);
        holder = mPreview.getHolder();
        holder.addCallback(this);

        // Keeps the screen on during playback; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mSpeedImageView = findViewById(R.id.speedPlayerImageView);
        mSpeedImageView.setVisibility(View.GONE);

        mMediaController = new BoxControllerView(this);
        mMediaController.setChTvGuideName(tvguideName);
        mMediaController.setChannelName(name);

        FragmentManager fragmentManager = getSupportFragmentManager();
        mSkipTimeFragment = (SkipTimeTextFragment)fragmentManager.findFragmentById(R.id.skipTimeFragment);
        // The fragments call back through static delegate fields, so the current activity
        // registers itself there.
        SkipTimeTextFragment.delegate = this;

        mZapChannelByNumberFragment = (ZapChannelByNumberFragment)fragmentManager.findFragmentById(R.id.zapChannelByNumberFragment);
        ZapChannelByNumberFragment.delegate = this;

        mPlayingInfo = new BoxPlayingInfoView(this);
        mPlayingInfo.setChannelName(name);

        mActivityCircle = findViewById(R.id.activitycircleBox);
        if(mActivityCircle != null) mActivityCircle.setVisibility(View.GONE);

        boolean is_serveroptimizationv2 = mSettings.getBoolean("serveroptimizationv2", true);

        // periodically show a speed indicator when the stream bandwidth is too low
        if(is_serveroptimizationv2) {
            speedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked every speedCheckDelay ms. The indicator shows only for internal
                    // streams after preparation, when the speed is at or below the threshold for
                    // the current quality and the controller is hidden.
                    if(proxyServer != null && mSpeedImageView != null && isUyanikStream && mIsVideoReadyToBePlayed) {
                        int currentSpeed = getSpeed();

                        // Thresholds by quality are 625 for 0, 1250 for 1 and 2500 for 2. Example:
                        // quality 1 with speed 900 shows the second red icon; speed 1500 hides the
                        // indicator.
                        int bandwidth = 625;

                        if(currentQuality == 1)
                            bandwidth = 1250;
                        else if(currentQuality == 2)
                            bandwidth = 2500;

                        if (currentSpeed <= bandwidth && !mMediaController.isShown()) {
                            mSpeedImageView.setVisibility(View.VISIBLE);
                        }
                        else {
                            mSpeedImageView.setVisibility(View.GONE);
                        }

                        // Speeds above 2500 keep the previous icon, but the view is then hidden by
                        // the check above.
                        if (currentSpeed <= 0)
                            mSpeedImageView.setImageResource(R.drawable.speed_zero);
                        else if (currentSpeed <= 625)
                            mSpeedImageView.setImageResource(R.drawable.speed_red1);
                        else if (currentSpeed <= 1250)
                            mSpeedImageView.setImageResource(R.drawable.speed_red2);
                        else if (currentSpeed <= 2500)
                            mSpeedImageView.setImageResource(R.drawable.speed_red3);
                    }
                    else {
                        mSpeedImageView.setVisibility(View.GONE);
                    }

                    // Reposts itself, so the check keeps running until onDestroy removes the
                    // callbacks.
                    speedHandler.postDelayed(this, speedCheckDelay);
                }
            }, speedCheckDelay);
        }

        // Starts the four-hour idle countdown.
        mHandler.resetMessages();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Any key rearms the idle timer, including one the controller consumes.
        mHandler.resetMessages();

        // While the controller is on screen, only media keys are handled here; other keys go to
        // the default handling.
        if(mMediaController.isShown() && !isMediaKey(keyCode)) {
            return super.onKeyDown(keyCode, keyEvent);
        }

        switch(keyCode){
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if(mPlayingInfo.isShowing())
                    mPlayingInfo.hide();
                if(!mMediaController.isShown()) {
                    mMediaController.show();
                    mMediaController.updateChannelController(true);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if(!canDoTimeShifting())
                    return true;
                // Rewind and fast forward move 60 seconds from the proxy position, after the
                // subscriber check.
                seekTo(this.getCurrentPosition() - 60);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_FORWARD:
            case KeyEvent.KEYCODE_PAGE_UP:
                if(!canDoTimeShifting())
                    return true;
                seekTo(this.getCurrentPosition() + 60);
                return true;
            case KeyEvent.KEYCODE_BUTTON_MODE:
                toggleFullScreen();
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop behaves like pause, and the key is consumed either way.
                if(isPlaying()) {
                    pause();
                    return true;
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if(!isPlaying()) {
                    start();
                    return true;
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if(isPlaying()) {
                    pause();
                } else {
                    start();
                }
                return true;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Converts the key to its digit, for example KEYCODE_7 to 7, and passes it to the
                // zap fragment as text.
                int keyNum = keyCode - KeyEvent.KEYCODE_0;
                mZapChannelByNumberFragment.runChannelByNumber(String.valueOf(keyNum));
                return true;
            // Case labels placed after default still match their keys; default only takes keys
            // that have no label of their own.
            default:
                // Any other key first dismisses an active zap or skip overlay
                if(mZapChannelByNumberFragment.isRunChannelActive()) {
                    mZapChannelByNumberFragment.hideRunChannelView();
                    return true;
                }
                else if(mSkipTimeFragment.isSkipTimeActive()) {
                    mSkipTimeFragment.hideSkipTimeView();
                    return true;
                }

                // Every key that reaches this point updates backBtnPressedTime, so any two such
                // keys within 2000 ms go to the default handling. Example: back at t and again at
                // t+1500 releases the player and passes back on. A gap over 2000 ms shows the
                // toast and consumes the key; a gap of exactly 2000 ms does neither.
                long currentTimeMillis = UtilsManager.currentTimeMillis();
                long timeSinceLastBackPress = currentTimeMillis - backBtnPressedTime;
                backBtnPressedTime = currentTimeMillis;
                if(keyCode == KeyEvent.KEYCODE_BACK && timeSinceLastBackPress > 2000) {
                    Toast.makeText(getApplicationContext(), "Çıkmak için tekrar geri butonuna basınız...", Toast.LENGTH_SHORT).show();
                }
                if(timeSinceLastBackPress < 2000) {

                    if(keyCode == KeyEvent.KEYCODE_BACK && mMediaPlayer != null){
                        mMediaController.savePreviousChannel();
                        // The player is released before the default back handling runs.
                        releasePlayer();
                    }
                    return super.onKeyDown(keyCode, keyEvent);
                }

                if(mPlayingInfo.isShowing())
                    mPlayingInfo.hide();
                return true;

            case KeyEvent.KEYCODE_NOTIFICATION:
            case KeyEvent.KEYCODE_INFO: {
                // Without a player the info key does nothing.
                if(mMediaPlayer == null)
                    return true;

                if(!mPlayingInfo.isShown()) {
                    mPlayingInfo.setVolumeSeekBarVisibility(View.GONE);
                    mPlayingInfo.show();
                    mPlayingInfo.updateProgramsInfo();
                }
                else
                    mPlayingInfo.hide();
                return true;
            }
            // Left and right skip one minute back or forward through the skip fragment.
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                boolean isVolumeButtonSupported = checkIfVolumeButtonSupported(keyEvent);
                doLeftKeyTransaction(isVolumeButtonSupported);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                boolean isVolumeButtonSupported = checkIfVolumeButtonSupported(keyEvent);
                doRightKeyTransaction(isVolumeButtonSupported);
                return true;
            }
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_DPAD_UP: {
                // Moves to the next visible channel and stops at the last. The start offset and
                // the previous-channel record are set before playback starts.
                if (!setNextChannel())
                    return true;

                changeStartTimeForNextChannel();

                mMediaController.savePreviousChannel();
                mMediaController.setChTvGuideName(tvguideName);
                mMediaController.setChannelName(name);
                mPlayingInfo.setChannelName(name);
                mPlayingInfo.updateProgramsInfo();

                mPlayingInfo.updateArrowInfo(KeyEvent.KEYCODE_DPAD_UP);
                mPlayingInfo.showArrowInfo(true);
                mPlayingInfo.setVolumeSeekBarVisibility(View.GONE);
                mPlayingInfo.setProgramsInfoVisibility(View.VISIBLE);
                showActivityCircle(true);
                mPlayingInfo.show();

                playChannel(null);

                return true;
            }
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN: {

                // Moves toward the first visible channel and stops there.
                if (!setPreviousChannel())
                    return true;

                changeStartTimeForNextChannel();

                mMediaController.savePreviousChannel();
                mMediaController.setChTvGuideName(tvguideName);
                mMediaController.setChannelName(name);

                mPlayingInfo.setChannelName(name);
                mPlayingInfo.updateProgramsInfo();
                mPlayingInfo.updateArrowInfo(KeyEvent.KEYCODE_DPAD_DOWN);
                mPlayingInfo.showArrowInfo(true);
                mPlayingInfo.setVolumeSeekBarVisibility(View.GONE);
                mPlayingInfo.setProgramsInfoVisibility(View.VISIBLE);
                showActivityCircle(true);
                mPlayingInfo.show();

                playChannel(null);

                return true;
            }
        }
    }

    public void doLeftKeyTransaction(boolean isVolumeButtonSupported) {
        mSkipTimeFragment.skipBackInMin(1);
    }

    public void doRightKeyTransaction(boolean isVolumeButtonSupported) {
        mSkipTimeFragment.skipForwardInMin(1);
    }

    /**
     * A tap toggles the controller once a prepared player exists; every touch is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if(mMediaPlayer != null && mIsVideoReadyToBePlayed) {
                    if (mMediaController.isShown()) {
                        mMediaController.hide();
                    } else {
                        mMediaController.show();
                        mMediaController.updateChannelController(true);
                    }
                }
                break;
        }

        return true;
    }
    /**
     * Gives up audio focus with the same API-level split as onResume, then adds the seconds since
     * onResume to the stored total.
     */
    @Override
    protected void onPause() {

        // Release audio focus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            // mAudioFocusRequest is built in onResume, which always runs before onPause.
            audioManager.abandonAudioFocusRequest(mAudioFocusRequest);
        }
        else {
            AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            audioManager.abandonAudioFocus(this);
        }

        super.onPause();

        // Update total app time spent
        long pauseUnixTimeStamp = System.currentTimeMillis()/1000;
        // Example: resumed at 1000 and paused at 1600 adds 600 seconds.
        long totalTimeSpentInApp = pauseUnixTimeStamp - resumeUnixTimeStamp;
        SharedPreferences prefs = this.getSharedPreferences("com.calritec.uyaniktvbox.defaults", MODE_PRIVATE);
        totalTimeSpentInApp += prefs.getLong("totaltimespentinappsincelastreviewoffer", 0);
        mEditor.putLong("totaltimespentinappsincelastreviewoffer", totalTimeSpentInApp);
        mEditor.commit();
    }
    @Override
    protected void onResume() {

        // Request audio focus for playback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            // The focus listener attached here is empty. On older versions the activity itself is
            // the listener, and its onAudioFocusChange is also empty.
            mAudioFocusRequest =
                    AudioFocusRequestFactory.createBuilder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                    .build())
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(
                                    new AudioManager.OnAudioFocusChangeListener() {
                                        @Override
                                        public void onAudioFocusChange(int focusChange) {
                                        }
                                    })
                            .build();
            audioManager.requestAudioFocus(mAudioFocusRequest);
        }
        else {
            int result = ( (AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e("DVRPlayerActivity", "onResume: requestAudioFocus failed!");
            }
        }

        super.onResume();
        resumeUnixTimeStamp = System.currentTimeMillis()/1000;
    }

    /**
     * Ends the activity whenever it stops: cancels the idle timer, lets the screen sleep, releases
     * the player, stops the proxy and calls finish.
     */
    @Override
    protected void onStop() {
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        doCleanUp();
        if(proxyServer != null)
            proxyServer.stop();
        this.finish();
        super.onStop();
    }

    /**
     * Changes a view, so callers on worker threads, such as onProxyError, post it with
     * runOnUiThread.
     */
    public void showActivityCircle(boolean show) {
        mActivityCircle.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setStartTime(int startTimeInSeconds) {
        // Offsets of -90 seconds or more are treated as live and stored as 0. For example, -60
        // becomes 0 and -120 is kept.
        startTime = startTimeInSeconds < -90 ? startTimeInSeconds : 0;
    }

    @Override
    public void setQuality(int quality) {
        // Saves the level; it is sent with the next channel request and passed to the proxy at
        // that point.
        currentQuality = quality;

        SharedPreferences prefs = this.getSharedPreferences("com.calritec.uyaniktvbox.defaults", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("qualityV2", currentQuality);
        editor.commit();
    }

    @Override
    public boolean isFullScreen()  {
        return fullscreen;
    }

    @Override
    public boolean isDVR() {
        return isDVR;
    }

    @Override
    public boolean isUyanikServer() {
        return isUyanikStream;
    }

    @Override
    public void goLive() {
        // -1 is the position passed to the proxy to return to live.
        seekTo(-1);
    }

    /**
     * Flips and saves the setting, lays out the surface again and shows the controller.
     */
    @Override
    public void toggleFullScreen() {
        fullscreen = !fullscreen;
        SharedPreferences prefs = this.getSharedPreferences("com.calritec.uyaniktvbox.defaults", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("fullscreen", fullscreen);
        editor.commit();

        layoutVideoDisplay();
        mMediaController.show(0);
    }
}
