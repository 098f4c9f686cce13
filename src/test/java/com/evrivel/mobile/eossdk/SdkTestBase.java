/*
 * Runs each test on a fresh host activity with EOSSDK's statics, the native stand-in and the
 * keystore stand-in reset: EOSSDK's statics outlive a test in Robolectric's sandbox.
 */
package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    ActivityController<Activity> app;
    Activity activity;

    @Before
    public void resetSdk() throws Exception {
        AndroidKeyStoreStub.install();
        ShadowEOSSDK.received.clear();
        EOSAuthHandlerActivity.ResetData();
        EOSSDK.activity = null;
        EOSSDK.applicationContext = null;
        EOSSDK.boundActivity = null;
        EOSSDK.loginState = LoginState.NONE;
        EOSSDK.customTabsClient = null;
        EOSSDK.customTabsSession = null;
        EOSSDK.customTabsIntent = null;
        EOSSDK.webView = null;
        Field cached = EOSSDK.class.getDeclaredField("cachedBrowserPackage");
        cached.setAccessible(true);
        cached.set(null, null);
        app = Robolectric.buildActivity(Activity.class).setup();
        activity = app.get();
    }

    /** init as the host calls it, then lets the Custom Tabs connection arrive. */
    void init() {
        EOSSDK.init(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
