/*
 * Adds up skip steps into a signed running total, shows it, and reports it to a static delegate
 * once the user stops pressing. Each skipBack or skipForward call asks the delegate whether the
 * step is allowed, changes mCurrentSkipTime and restarts a one-second timer (message 3). When the
 * timer fires, the handler reads the total, hides the view (which resets the total to 0) and
 * passes any non-zero total to skipTimerStopped.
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

import java.lang.ref.WeakReference;

public class SkipTimeTextFragment extends Fragment {
    private TextView mSkipTimeTextView;
    /**
     * Runs on the main looper and holds the fragment only weakly, so a pending message does not
     * keep a destroyed fragment alive.
     */
    private MessageHandler mHandler = new MessageHandler(this);
    protected Integer mCurrentSkipTime = 0;
    /**
     * Static and shared by every instance; it must be set before any skip call or timer message,
     * because each path dereferences it without a null check.
     */
    public static SkipTimeDelegate delegate;

    private static class MessageHandler extends Handler {
        private final WeakReference<SkipTimeTextFragment> mView;

        MessageHandler(SkipTimeTextFragment view) {
            super(Looper.getMainLooper());
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            SkipTimeTextFragment skipTimeView = mView.get();
            if (skipTimeView != null) {
                if (delegate.isPlayerAvailable() && msg.what == 3) {
                    // The total is copied before hideSkipTimeView, because that call resets
                    // mCurrentSkipTime to 0.
                    int skipTimeValue = skipTimeView.mCurrentSkipTime;
                    skipTimeView.hideSkipTimeView();
                    if (skipTimeValue != 0) {
                        delegate.skipTimerStopped(skipTimeValue);
                    }
                }
            }
        }
    }

    private void showSkipTimeView() {
        mSkipTimeTextView.setVisibility(View.VISIBLE);
        // A total of 3 shows "+3", -2 shows "-2", and 0 shows "0".
        String skipTimeStr = mCurrentSkipTime > 0 ? "+" + mCurrentSkipTime.toString() : mCurrentSkipTime.toString();
        mSkipTimeTextView.setText(skipTimeStr);
    }

    protected void hideSkipTimeView() {
        mCurrentSkipTime = 0;
        mSkipTimeTextView.setVisibility(View.INVISIBLE);
        mSkipTimeTextView.setText("0");
        // Drops any pending timer so that a hide does not also report a total.
        mHandler.removeMessages(3);
        delegate.disableSkipTimeButtons();
    }

    protected boolean isSkipTimeActive() {
        // Returns false until onViewCreated has found the text view.
        return mSkipTimeTextView != null && mSkipTimeTextView.getVisibility() == View.VISIBLE;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_skip_text, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSkipTimeTextView = view.findViewById(R.id.skipTimeTextView);
    }

    protected void skipBackInMin(int numberOfMinutes) {
        if (!delegate.isPlayerAvailable()) {
            return;
        }
        // The delegate checks the total as it stands before this step is applied.
        if (delegate.canDoTimeShifting() && delegate.canPlayerSkipBackForCurrentSkipTime(mCurrentSkipTime)) {
            mCurrentSkipTime -= numberOfMinutes;
            showSkipTimeView();
            mHandler.removeMessages(3);
            // Each accepted press pushes the report back. Presses at 0 ms and 600 ms give a single
            // report at about 1600 ms.
            mHandler.sendEmptyMessageDelayed(3, 1000);
        }
    }

    protected void skipForwardInMin(int numberOfMinutes) {
        if (!delegate.isPlayerAvailable()) {
            return;
        }
        if (delegate.canDoTimeShifting() && delegate.canPlayerSkipForwardForCurrentSkipTime(mCurrentSkipTime)) {
            mCurrentSkipTime += numberOfMinutes;
            showSkipTimeView();
            mHandler.removeMessages(3);
            mHandler.sendEmptyMessageDelayed(3, 1000);
        }
    }
}
