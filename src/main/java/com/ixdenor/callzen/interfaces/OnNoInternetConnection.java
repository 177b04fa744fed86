package com.ixdenor.callzen.interfaces;

import com.ixdenor.callzen.customException.NoInternetException;

/**
 * Called on the main thread instead of sending when the device has no network.
 */
public interface OnNoInternetConnection {
    void execute(NoInternetException error);
}
