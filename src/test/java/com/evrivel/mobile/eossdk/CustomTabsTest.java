/*
 * Tests how EOSSDK.init finds a browser that offers Custom Tabs and binds to it, how PrewarmURL
 * and LaunchURL use the resulting session, and which LaunchUrlResult each returns when pieces are
 * missing. Each test starts from SdkTestBase's fresh activity and reset statics.
 * BrowserStub.install has to run before init, so that the package manager and bindService already
 * know the browser when init looks for one. The init helper then idles the main looper so the
 * connection callback arrives before any assertion.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;

import java.util.Collections;

public class CustomTabsTest extends SdkTestBase {
    /**
     * An https address, since LaunchURL answers INVALID_URL for any other scheme (see EOSSDKTest).
     */
    static final String URL = "https://login.example/authorize";

    @Test
    public void initBindsTheBrowserAndOpensASession() {
        BrowserStub browser = BrowserStub.install(activity.getApplication());
        init();
        // A single init is expected to warm the browser up exactly once and open exactly one
        // session.
        assertEquals(1, browser.warmups);
        assertEquals(1, browser.sessions);
        assertNotNull(EOSSDK.customTabsSession);
    }

    @Test
    public void initAgainOrDestroyingTheActivityReleasesTheBinding() {
        BrowserStub.install(activity.getApplication());
        init();
        // A second init must leave just one bound connection, so init has to release the earlier
        // binding before binding again rather than stacking a second one.
        init();
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        // Destroying the host activity is expected to unbind, leaving no connection behind.
        app.pause().stop().destroy();
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void initWithoutABrowserKeepsTheActivityAndBindsNothing() {
        // With no browser registered, init still records the activity but binds nothing and leaves
        // the client null.
        init();
        assertSame(activity, EOSSDK.GetActivity());
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        assertNull(EOSSDK.customTabsClient);
    }

    @Test
    public void prewarmTellsTheBrowserAndBuildsTheTabIntent() {
        BrowserStub browser = BrowserStub.install(activity.getApplication());
        init();
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.PrewarmURL(URL));
        assertEquals(Collections.singletonList(Uri.parse(URL)), browser.mayLaunch);
        Intent tab = EOSSDK.customTabsIntent.intent;
        assertTrue(tab.getExtras().containsKey(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(Uri.parse("android-app://" + activity.getPackageName()), tab.getParcelableExtra(Intent.EXTRA_REFERRER));
    }

    @Test
    public void prewarmWithoutASessionFails() {
        init();
        // Without a browser there is no session, so prewarming reports CUSTOM_TAB_EXCEPTION.
        assertEquals(LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value(), EOSSDK.PrewarmURL(URL));
    }

    @Test
    public void launchOpensThePrewarmedTabInTheBrowser() {
        BrowserStub.install(activity.getApplication());
        init();
        EOSSDK.PrewarmURL(URL);
        // After a prewarm, launching starts a VIEW intent for the URL addressed to the browser's
        // package.
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(URL));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(URL), started.getData());
        assertEquals(BrowserStub.PACKAGE, started.getPackage());
    }

    @Test
    public void launchWithoutATabFallsBackToAPlainBrowserIntent() {
        init();
        // With nothing able to open https links, LaunchURL reports RESOLVE_ACTIVITY_EXCEPTION and
        // starts nothing.
        assertEquals(LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value(), EOSSDK.LaunchURL(URL));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName forwarder = new ComponentName("android", "com.android.internal.app.ForwardIntentToParent");
        BrowserStub.addBrowsableActivity(shadowOf(activity.getPackageManager()), forwarder);
        // When the only match is the system's ForwardIntentToParent component, LaunchURL reports
        // ACTIVITY_NOT_FOUND_EXCEPTION, so that forwarder is not accepted as a browser.
        assertEquals(LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value(), EOSSDK.LaunchURL(URL));

        shadowOf(activity.getPackageManager()).removeActivity(forwarder);
        BrowserStub.install(activity.getApplication());
        // The browser is installed without a new init, so there is no session or tab; the launch
        // falls back to a plain VIEW intent that carries FLAG_ACTIVITY_NEW_TASK.
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(URL));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(URL), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
