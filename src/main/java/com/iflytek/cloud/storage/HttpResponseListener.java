/*
 * Exactly one of the two methods runs for each upload id, posted by CloudStorage once the transfer
 * ends.
 */
package com.iflytek.cloud.storage;

import com.iflytek.cloud.storage.parameters.ResponseParameters;

/**
 * The outcome of an upload, on the main thread; id is the one uploadSmallFile returned.
 */
public interface HttpResponseListener {
    /**
     * parameters wraps the fid the cloud returned.
     */
    void onSuccess(long id, ResponseParameters parameters);

    /** errorCode: the HTTP status, or -1 when the cloud could not be reached or gave no file id. */
    void onFailed(long id, int errorCode);
}
