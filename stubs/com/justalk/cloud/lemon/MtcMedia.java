// Stand-in for the JusTalk media engine's microphone switch (JNI in the real SDK).
package com.justalk.cloud.lemon;

public class MtcMedia {
    public static int Mtc_MediaSetMicMute(boolean mute) {
        return 0;
    }
}
