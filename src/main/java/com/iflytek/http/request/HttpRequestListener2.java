/*
 * Declares one constant, the fixed multipart boundary string, for implementers to share.
 */
package com.iflytek.http.request;

/**
 * Shared by multipart uploads: the boundary between the parts of a body.
 */
public interface HttpRequestListener2 {
    String BOUNDARY = "7d4a6d158c9";
}
