/*
 * Opened by the browser with the login redirect (scheme @string/eos_login_protocol_scheme). It
 * keeps the whole redirect URL and the time it arrived, and finishes at once; EOSSDK.init or the
 * next activity resume saves them and hands them to native code.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

public class EOSAuthHandlerActivity extends Activity {

    static String LoginData = "";
    static long LoginDataTimestamp = 0;

    static void ResetData() {
        LoginData = "";
        LoginDataTimestamp = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (data != null) {
            LoginData = data.toString();
            LoginDataTimestamp = new Date().getTime();
        }
        finish();
    }
}
