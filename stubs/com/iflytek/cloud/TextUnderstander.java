// Stand-in for the iFlytek speech SDK (MSC): understanding of a text. The answer comes from the
// Responder set with setResponder; without one it is {"text": <the text>}, the question with no
// meaning found. Answers arrive on the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

public class TextUnderstander {
    /** Turns a question into the JSON answer of the understanding service */
    public interface Responder {
        String answer(String text);
    }

    private static Responder responder;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    private TextUnderstander() {
    }

    public static void setResponder(Responder r) { responder = r; }

    static String answer(String text) {
        if (responder != null) {
            return responder.answer(text);
        }
        JSONObject json = new JSONObject();
        json.put("text", text);
        return json.toJSONString();
    }

    public static TextUnderstander createTextUnderstander(Context context, final InitListener listener) {
        final TextUnderstander understander = new TextUnderstander();
        if (listener != null) {
            understander.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return understander;
    }

    /**
     * Always returns 0 and never calls onError, whereas the SDK reports network or service
     * failures through onError.
     */
    public int understandText(final String text, final TextUnderstanderListener listener) {
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                listener.onResult(new UnderstanderResult(answer(text)));
            }
        };
        handler.post(pending);
        return 0;
    }

    public boolean isUnderstanding() { return pending != null; }

    public void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    public void destroy() { cancel(); }
}
