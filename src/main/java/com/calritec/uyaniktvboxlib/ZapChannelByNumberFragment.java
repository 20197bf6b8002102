/*
 * Collects channel-number digits typed one at a time, shows them, and reports the number to a
 * static delegate after two seconds without input. runChannelByNumber appends a digit, as long as
 * the length limit allows it, and restarts the timer (message 1). The length limit comes from the
 * visible channel count that onViewCreated reads. When the timer fires, the handler parses the
 * digits, clears the view and calls zapByNumberTimerStopped, or just clears the view when no
 * player is available.
 */
package com.calritec.uyaniktvboxlib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calritec.uyaniktvlib.ChannelListManager;

import java.lang.ref.WeakReference;

public class ZapChannelByNumberFragment extends Fragment {
    /**
     * Static and shared by every instance; it must be set before a timer message arrives, because
     * the handler dereferences it without a null check.
     */
    public static ZapChannelByNumberInterface delegate;
    private TextView mZapChannelNumberTextView;
    private MessageHandler mHandler = new MessageHandler(this);
    protected String mCurrentChannelNumber = "";
    /**
     * Read once in onViewCreated; later changes to the channel list do not change the digit limit.
     */
    private int channelCount;

    private static class MessageHandler extends Handler {
        private final WeakReference<ZapChannelByNumberFragment> mView;

        MessageHandler(ZapChannelByNumberFragment view) {
            super(Looper.getMainLooper());
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ZapChannelByNumberFragment runChannelView = mView.get();
            if (runChannelView != null) {
                if (delegate.isPlayerAvailable() && msg.what == 1) {
                    // Parsed before hideRunChannelView, which clears the digits to "". For
                    // example, "07" is reported as 7.
                    int channelNumber = Integer.parseInt(runChannelView.mCurrentChannelNumber);
                    runChannelView.hideRunChannelView();
                    delegate.zapByNumberTimerStopped(channelNumber);
                } else {
                    // With no player to zap, the typed number is dropped so new digits can start.
                    runChannelView.hideRunChannelView();
                }
            }
        }
    }

    private void showRunChannelView() {
        mZapChannelNumberTextView.setVisibility(View.VISIBLE);
        mZapChannelNumberTextView.setText(mCurrentChannelNumber);
    }

    protected void hideRunChannelView() {
        mCurrentChannelNumber = "";
        mZapChannelNumberTextView.setVisibility(View.INVISIBLE);
        mZapChannelNumberTextView.setText("");
        mHandler.removeMessages(1);
    }

    protected boolean isRunChannelActive() {
        // Requires both typed digits and a visible view.
        return !mCurrentChannelNumber.equals("") && mZapChannelNumberTextView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zap_channel_by_number_text, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mZapChannelNumberTextView = view.findViewById(R.id.zapChannelByNumberTextView);
        channelCount = ChannelListManager.getInstance(getContext()).visibleChannelsCount();
    }

    protected void runChannelByNumber(String digit) {
        boolean canRun = false;
        // With 150 visible channels up to three digits are accepted; with 99, two. A digit past
        // the limit is ignored and does not restart the timer.
        if (channelCount >= 100) {
            //Allow up to 3-digit channel numbers
            canRun = mCurrentChannelNumber.length() < 3;
        } else {
            //Allow up to 2-digit channel numbers
            canRun = mCurrentChannelNumber.length() < 2;
        }
        if (canRun) {
            mCurrentChannelNumber += digit;
            showRunChannelView();
            mHandler.removeMessages(1);
            // Each accepted digit pushes the zap back, so it fires two seconds after the last
            // digit.
            mHandler.sendEmptyMessageDelayed(1, 2000);
        }
    }
}
