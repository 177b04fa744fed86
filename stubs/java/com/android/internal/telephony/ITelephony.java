// Stand-in for the platform's hidden ITelephony interface as older Android releases had it: the
// android-all jar of the host (API 35) no longer has endCall(), which MyPhoneStateListener calls.
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
