/*
 * Unchecked, so cache setup can throw it without callers declaring it; it carries only a message.
 */
package com.iflytek.dbcache.exception;

/**
 * An entity class that can be cached neither in memory nor in the database.
 */
public class CacheConfigException extends RuntimeException {
    public CacheConfigException(String message) {
        super(message);
    }
}
