/*
 * Stand-in for a browser that offers Custom Tabs: install() registers its browsable activity and
 * its Custom Tabs service with Robolectric's package manager and hands the service's binder to
 * bindService. Warmup, sessions and mayLaunchUrl succeed (the URLs are recorded); the rest refuse.
 */
package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

public class BrowserStub extends CustomTabsService {
    public static final String PACKAGE = "org.example.browser";
    public final List<Uri> mayLaunch = new ArrayList<>();
    public int warmups;
    public int sessions;

    public static BrowserStub install(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        addBrowsableActivity(pm, new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity"));
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".CustomTabsService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        BrowserStub browser = new BrowserStub();
        // The binder comes from onBind on an instance made with new, so this service never gets
        // the lifecycle or context the system gives a bound service.
        shadowOf(app).setComponentNameAndServiceForBindService(service, browser.onBind(null));
        return browser;
    }

    /** Registers an activity that opens http and https links. */
    public static void addBrowsableActivity(ShadowPackageManager pm, ComponentName activity) {
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, view);
    }

    /**
     * Warmup, newSession and mayLaunchUrl only count or record their calls and report success. No
     * page is loaded or shown, as a browser would do.
     */
    protected boolean warmup(long flags) { warmups++; return true; }
    protected boolean newSession(CustomTabsSessionToken token) { sessions++; return true; }
    protected boolean mayLaunchUrl(CustomTabsSessionToken token, Uri url, Bundle extras, List<Bundle> others) { mayLaunch.add(url); return true; }
    protected Bundle extraCommand(String command, Bundle args) { return null; }
    protected boolean updateVisuals(CustomTabsSessionToken token, Bundle bundle) { return false; }
    protected boolean requestPostMessageChannel(CustomTabsSessionToken token, Uri origin) { return false; }
    protected int postMessage(CustomTabsSessionToken token, String message, Bundle extras) { return RESULT_FAILURE_DISALLOWED; }
    protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) { return false; }
    protected boolean receiveFile(CustomTabsSessionToken token, Uri uri, int purpose, Bundle extras) { return false; }
}
