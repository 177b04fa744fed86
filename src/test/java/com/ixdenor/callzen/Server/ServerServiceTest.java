/*
 * Checks that objectToRequestBody form-encodes an object's fields.
 */
package com.ixdenor.callzen.Server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {
    static class Form {
        String name = "Tom & Jerry";
        String sum = "1+1=2";
    }

    @Test
    public void formBodyEncodesValuesWithAmpersandPlusEqualsAndSpaces() throws Exception {
        Buffer body = new Buffer();
        ServerService.objectToRequestBody(new Form()).writeTo(body);
        // '&', '+' and '=' in values are percent-escaped, spaces become '+', and every pair ends
        // with '&', the last one included.
        assertEquals("name=Tom+%26+Jerry&sum=1%2B1%3D2&", body.readUtf8());
    }
}
