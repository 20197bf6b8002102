/*
 * Callbacks the skip-time fragment uses to check the player and time-shift limits, clear the skip
 * buttons and receive the final skip total.
 */
package com.calritec.uyaniktvboxlib;

public interface SkipTimeDelegate {
    boolean isPlayerAvailable();
    boolean canDoTimeShifting();
    boolean canPlayerSkipBackForCurrentSkipTime(int skipTimeForward);
    boolean canPlayerSkipForwardForCurrentSkipTime(int skipTimeForward);
    void disableSkipTimeButtons();
    void skipTimerStopped(int skipTime);
}
