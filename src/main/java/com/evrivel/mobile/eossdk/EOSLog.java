/*
 * Log categories for the SDK: Eos for messages meant for the game's developers, EosInternal for
 * the SDK's own tracing. Each writes to android.util.Log under its own tag.
 */
package com.evrivel.mobile.eossdk;

public enum EOSLog {
    Eos("EOSSDK"),
    EosInternal("EOSSDK-Internal");

    private final String tag;

    EOSLog(String tag) {
        this.tag = tag;
    }

    public void Log(String message) {
        android.util.Log.i(tag, message);
    }

    public void Warning(String message) {
        android.util.Log.w(tag, message);
    }

    public void Error(String message) {
        android.util.Log.e(tag, message);
    }
}
