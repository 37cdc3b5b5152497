// Stand-in for the iFlytek speech SDK (MSC): receives the result of understanding a text.
package com.iflytek.cloud;

public interface TextUnderstanderListener {
    void onResult(UnderstanderResult result);

    void onError(SpeechError error);
}
