/*
 * Results of LaunchURL and PrewarmURL as native code receives them: SUCCESS is 0, each error a
 * distinct positive value.
 */
package com.evrivel.mobile.eossdk;

public enum LaunchUrlResult {
    SUCCESS(0),
    INVALID_URL(1),
    RESOLVE_ACTIVITY_EXCEPTION(2),
    ACTIVITY_NOT_FOUND_EXCEPTION(3),
    CUSTOM_TAB_EXCEPTION(4),
    GENERIC_EXCEPTION(5);

    private final long value;

    LaunchUrlResult(long value) {
        this.value = value;
    }

    public long Value() {
        return value;
    }
}
