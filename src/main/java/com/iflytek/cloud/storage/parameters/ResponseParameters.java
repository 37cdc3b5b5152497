/*
 * Carries the stored file's id from an upload answer; it is set once in the constructor and only
 * read through getFid afterwards.
 */
package com.iflytek.cloud.storage.parameters;

/**
 * What the cloud answered to an upload: the id of the stored file.
 */
public class ResponseParameters {
    private final String fid;

    public ResponseParameters(String fid) {
        this.fid = fid;
    }

    public String getFid() {
        return fid;
    }
}
