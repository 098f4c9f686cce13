/*
 * The host app's part, run with: mvn -B test -Dtest=LoginExample
 * Under Robolectric it plays a game whose activity calls EOSSDK.init, whose native code prewarms
 * and launches the login page, and the browser that comes back with the redirect; it prints each
 * step and what native auth received.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginExample {

    /** The game's activity. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            EOSSDK.init(this);
        }
    }

    @Test
    public void signIn() {
        AndroidKeyStoreStub.install();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class);
        BrowserStub.install(game.get().getApplication());
        game.setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        String login = "https://login.example/authorize?client=game";
        System.out.println("PrewarmURL: " + EOSSDK.PrewarmURL(login));
        System.out.println("LaunchURL: " + EOSSDK.LaunchURL(login));
        System.out.println("browser opened: " + Shadows.shadowOf(game.get()).getNextStartedActivity().getData());

        game.pause();
        String redirect = "eoslogin://login?code=example-code";
        Robolectric.buildActivity(EOSAuthHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).create();
        game.resume();
        System.out.println("native auth received: " + ShadowEOSSDK.received);
    }
}
