// Stand-in for the iFlytek speech SDK (MSC): told when an engine is ready (0 = ok).
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
