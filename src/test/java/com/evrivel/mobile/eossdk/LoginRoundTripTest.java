/*
 * Follows a login from LaunchURL through the browser's redirect to native auth. The cases are the
 * normal round trip, a redirect that arrives before init, a user who comes back without logging
 * in, and the in-app WebView used on Oculus devices. redirect() stands in for the browser by
 * creating EOSAuthHandlerActivity with the redirect intent; that activity parks the URL in its
 * statics. The tests then show when init or a resume of the host moves it on.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;
import java.util.Map;

public class LoginRoundTripTest extends SdkTestBase {
    static final String LOGIN = "https://login.example/authorize";
    static final String REDIRECT = "eoslogin://login?code=abc";

    /** The browser opens the redirect in the app. */
    void redirect() {
        // Only create is needed, because the handler keeps the URL and finishes itself in
        // onCreate.
        Robolectric.buildActivity(EOSAuthHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT))).create();
    }

    @Test
    public void redirectAfterLaunchIsDeliveredOnResume() {
        BrowserStub.install(activity.getApplication());
        init();
        EOSSDK.LaunchURL(LOGIN);
        // The host is paused as if the browser were in front, and the redirect arrives while it is
        // paused.
        app.pause();
        redirect();
        app.resume();
        // On resume the redirect reaches native auth. The handler's static is emptied and no copy
        // stays in the keychain.
        assertEquals(Collections.singletonList(REDIRECT), ShadowEOSSDK.received);
        assertEquals("", EOSAuthHandlerActivity.LoginData);
        assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKey));
        // A later pause and resume must not deliver the same login a second time.
        app.pause().resume();
        assertEquals(1, ShadowEOSSDK.received.size());
    }

    @Test
    public void redirectCapturedBeforeInitIsSavedAndReplayed() {
        redirect();
        init();
        // init takes the early redirect out of the handler. LaunchURL then succeeds by replaying
        // it to native auth.
        assertEquals("", EOSAuthHandlerActivity.LoginData);
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN));
        assertEquals(Collections.singletonList(REDIRECT), ShadowEOSSDK.received);
    }

    @Test
    public void resumeWithoutALoginCancels() {
        BrowserStub.install(activity.getApplication());
        init();
        EOSSDK.LaunchURL(LOGIN);
        // The first resume after a launch without a redirect reports cancellation to native auth.
        // The second resume adds nothing, because the attempt is already over.
        app.pause().resume();
        app.pause().resume();
        assertEquals(Collections.singletonList("auth?error=cancelled"), ShadowEOSSDK.received);
    }

    @Test
    public void oculusLogsInThroughTheWebView() {
        // With the manufacturer reported as Oculus, LaunchURL starts no activity and loads the
        // page into a JavaScript-enabled WebView instead.
        ShadowSystemProperties.override("ro.product.manufacturer", "Oculus");
        init();
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(LOGIN, shadowOf(EOSSDK.webView).getLastLoadedUrl());
        assertTrue(EOSSDK.webView.getSettings().getJavaScriptEnabled());

        WebViewClient client = shadowOf(EOSSDK.webView).getWebViewClient();
        // A further page of the login site stays in the WebView (false) and reaches nothing
        // native.
        assertFalse(client.shouldOverrideUrlLoading(EOSSDK.webView, request(LOGIN + "?step=2")));
        assertTrue(ShadowEOSSDK.received.isEmpty());
        String done = "https://login.example/epic/auth?code=abc";
        // The /epic/auth URL is handed whole to native auth, and the WebView is then made
        // invisible.
        client.shouldOverrideUrlLoading(EOSSDK.webView, request(done));
        assertEquals(Collections.singletonList(done), ShadowEOSSDK.received);
        assertEquals(View.INVISIBLE, EOSSDK.webView.getVisibility());
    }

    /**
     * A minimal request for calling the client directly: only getUrl carries the test's data, and
     * the other answers are fixed.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
