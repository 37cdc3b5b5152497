// Stand-in for the JusTalk media engine's microphone switch (JNI in the real SDK).
package com.justalk.cloud.lemon;

public class MtcMedia {
    private static boolean micMute;

    public static int Mtc_MediaSetMicMute(boolean mute) {
        micMute = mute;
        return 0;
    }

    public static boolean Mtc_MediaGetMicMute() {
        return micMute;
    }
}
