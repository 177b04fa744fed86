package com.ixdenor.callzen.database;

import static org.junit.Assert.assertTrue;

import com.ixdenor.callzen.TestSupport;
import com.ixdenor.callzen.application.CallZen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void starts() {
        assertTrue(CallZen.getAppContext() != null);
    }
}
