/*
 * Loads call destinations with no active network and checks that the failure arrives through the
 * error callback as a NoInternetException.
 */
package com.ixdenor.callzen.Collection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.application.CallZen;
import com.ixdenor.callzen.customException.NoInternetException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallDestinationCollectionTest {
    @Test
    public void offlineLoadEndsInTheErrorCallback() {
        TestSupport.resetApp();
        ConnectivityManager cm = (ConnectivityManager) CallZen.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        List<Exception> errors = new ArrayList<>();
        // The second argument takes the result and is ignored here; the third gets any failure.
        new CallDestinationCollection("<node destination=\"5\"/>", r -> { }, errors::add);
        // The error is posted to the main looper, so waitFor idles it, for up to 15 seconds.
        TestSupport.waitFor(() -> !errors.isEmpty());
        assertTrue(errors.get(0) instanceof NoInternetException);
    }
}
