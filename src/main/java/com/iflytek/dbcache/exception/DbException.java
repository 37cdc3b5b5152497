/*
 * Unchecked exception carrying only a message; callers need not declare or catch it.
 */
package com.iflytek.dbcache.exception;

/**
 * A failed database operation.
 */
public class DbException extends RuntimeException {
    public DbException(String message) {
        super(message);
    }
}
