// Stand-in for the iFlytek speech SDK (MSC): understanding of speech. There is no microphone: the
// words "heard" are those set with setSpokenText; stopUnderstanding ends the speech and answers
// them as TextUnderstander would. With nothing spoken it reports error 20006 (recording failed).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechUnderstander {
    private static String spokenText;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private SpeechUnderstanderListener listener;

    private SpeechUnderstander() {
    }

    public static void setSpokenText(String text) { spokenText = text; }

    public static SpeechUnderstander createUnderstander(Context context, final InitListener initListener) {
        SpeechUnderstander understander = new SpeechUnderstander();
        if (initListener != null) {
            understander.handler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(0);
                }
            });
        }
        return understander;
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public String getParameter(String key) { return parameters.get(key); }

    public int startUnderstanding(SpeechUnderstanderListener l) {
        listener = l;
        l.onBeginOfSpeech();
        return 0;
    }

    public boolean isUnderstanding() { return listener != null; }

    public void stopUnderstanding() {
        final SpeechUnderstanderListener l = listener;
        if (l == null) {
            return;
        }
        listener = null;
        l.onEndOfSpeech();
        final String text = spokenText;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (text == null) {
                    l.onError(new SpeechError(20006, "no audio recorded"));
                } else {
                    l.onResult(new UnderstanderResult(TextUnderstander.answer(text)));
                }
            }
        });
    }

    public void cancel() { listener = null; }

    public void destroy() { cancel(); }
}
