/*
 * Stand-in for the game's native library, which implements EOSSDK.auth and can't be had here: a
 * Robolectric shadow that records each URL native code is handed, in order.
 */
package com.evrivel.mobile.eossdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(EOSSDK.class)
public class ShadowEOSSDK {
    public static final List<String> received = new ArrayList<>();

    @Implementation
    protected static void auth(String url) {
        received.add(url);
    }
}
