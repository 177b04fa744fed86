package com.ixdenor.callzen.interfaces;

/**
 * Called on the main thread when a request failed; a timeout arrives as SocketTimeoutException.
 */
public interface OnRequestError {
    void execute(Exception error);
}
