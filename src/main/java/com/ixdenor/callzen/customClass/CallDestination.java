/*
 * Holds a call target's id, name, text and a Base64-encoded image; the fields are set once in the
 * constructor and have no setters, and the image string is decoded into a Bitmap only when
 * getImage is called.
 */
package com.ixdenor.callzen.customClass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class CallDestination {
    private String _id;
    private String _name;
    private String _text;
    private String _base64image;

    public CallDestination(String id, String name, String text, String base64image) {
        _id = id;
        _name = name;
        _text = text;
        _base64image = base64image;
    }

    public String getId() {
        return _id;
    }

    public  String getName() {
        return  _name;
    }

    public String getText() {
        return _text;
    }

    public String getBase64Image() {
        return _base64image;
    }

    /**
     * Decodes the stored string again on every call, then passes the bytes to BitmapFactory, which
     * returns null when they are not a recognized image format.
     */
    public Bitmap getImage() {
        byte[] decodedString = Base64.decode(_base64image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
}
