/*
 * Checked exception for a push failure, with an optional ErrorDetail packet and a nested Throwable
 * kept in its own field. The printStackTrace overrides print the nested trace after this one.
 * getMessage and toString both prefer the nested cause's message over this exception's own text.
 */
package com.iflytek.pushclient.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

public class PushFailureException extends Exception {

    private StreamError streamError = null;
    private ErrorDetail packet = null;
    /**
     * Separate from Throwable's built-in cause, which super(message) leaves unset, so getCause
     * does not return this value.
     */
    private Throwable cause = null;

    public PushFailureException() {
        super();
    }

    public PushFailureException(String message, ErrorDetail packet, Throwable cause) {
        super(message);
        this.packet = packet;
        this.cause = cause;
    }

    public ErrorDetail getPacket() {
        return packet;
    }

    public StreamError getStreamError() {
        return streamError;
    }

    @Override
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    @Override
    public void printStackTrace(PrintStream out) {
        super.printStackTrace(out);
        if (cause != null) {
            out.println("Nested Exception: ");
            cause.printStackTrace(out);
        }
    }

    @Override
    public void printStackTrace(PrintWriter out) {
        super.printStackTrace(out);
        if (cause != null) {
            out.println("Nested Exception: ");
            cause.printStackTrace(out);
        }
    }

    @Override
    public String getMessage() {
        // Order: nested cause's message, then the message given at construction, then packet text,
        // then stream error text; returns null when all of them are absent.
        if (cause != null) {
            return cause.getMessage();
        }

        String message = super.getMessage();

        if (message == null && packet != null) {
            return packet.toString();
        }

        if (message == null && streamError != null) {
            message = streamError.toString();
        }

        return message;
    }

    @Override
    public String toString() {
        // With a cause, only its message is returned; otherwise the text is the message and ': ',
        // followed by the packet and then the stream error.
        if (cause != null) {
            return cause.getMessage();
        }
        StringBuilder txt = new StringBuilder();

        String message = super.getMessage();
        if (message != null) {
            txt.append(message).append(": ");
        }
        if (packet != null) {
            txt.append(packet);
        }
        if (streamError != null) {
            txt.append(streamError);
        }
        if (cause != null) {
            txt.append("\n  -- caused by: ").append(cause);
        }

        return txt.toString();
    }
}
