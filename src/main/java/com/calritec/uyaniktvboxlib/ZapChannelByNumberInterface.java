/*
 * Callbacks for the number fragment: player availability and the typed channel number.
 */
package com.calritec.uyaniktvboxlib;

public interface ZapChannelByNumberInterface {
    void zapByNumberTimerStopped(int channelNumber);
    boolean isPlayerAvailable();
}
