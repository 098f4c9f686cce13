/*
 * The state of one login attempt; see EOSSDK.loginState.
 */
package com.evrivel.mobile.eossdk;

enum LoginState {
    NONE,
    IN_PROGRESS,
    COMPLETED,
    CANCELED
}
