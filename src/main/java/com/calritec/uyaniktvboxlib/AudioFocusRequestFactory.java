/*
 * Gives API 26 and later callers one static entry point that returns a new
 * AudioFocusRequest.Builder for the given focus-gain constant.
 */
package com.calritec.uyaniktvboxlib;

import android.media.AudioFocusRequest;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.O)
public class AudioFocusRequestFactory {

    private AudioFocusRequestFactory() {
        // Private constructor to prevent instantiation
    }

    public static AudioFocusRequest.Builder createBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

}
