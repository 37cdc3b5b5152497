/*
 * Decides audio files by file name alone, comparing the text after the last dot, lower-cased,
 * against a fixed list of suffixes.
 */
package com.iflytek.util.file;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AudioFileUtil {
    private static final List<String> AUDIO_SUFFIXES = Arrays.asList(
            "amr", "mp3", "wav", "aac", "m4a", "ogg", "spx", "pcm", "3gp", "flac", "wma", "mid");

    /** Whether the file name ends in an audio suffix. */
    public static boolean isAudioFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        int dot = filePath.lastIndexOf('.');
        // For /a/Song.MP3 the suffix mp3 matches; a name without a dot returns false, and a
        // trailing dot gives an empty suffix that never matches.
        return dot >= 0 && AUDIO_SUFFIXES.contains(filePath.substring(dot + 1).toLowerCase(Locale.US));
    }
}
