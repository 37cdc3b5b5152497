package com.obsalin.watch2.Iflytek.Framework;

import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;

public class LongTimeoutRequest extends OurRequest {
    public LongTimeoutRequest() {
        this.statusCode = Integer.MAX_VALUE;
        // 20 * 1000 = 20000 ms, a 20-second timeout.
        this.timeoutMillis = 20 * 1000;
    }

    /** Ends the request from the caller's side: one still Ready or Getting is marked Cancelled. */
    public void finish() {
        if (!isFinished()) {
            cancelled = true;
            state = ResRequestState.Cancelled;
        }
    }
}
