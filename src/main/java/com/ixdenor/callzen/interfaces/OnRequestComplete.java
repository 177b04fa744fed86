package com.ixdenor.callzen.interfaces;

/**
 * Called on the main thread with the server's reply; null when the reply was empty, "0" or "-1".
 */
public interface OnRequestComplete {
    void execute(String result);
}
