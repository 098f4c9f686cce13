/*
 * Bridges native sign-in code to Android. It keeps short-lived login results in encrypted
 * preferences, opens login URLs in a Custom Tab or a plain browser intent, and hands results back
 * through the native auth method. init must run first, because nearly every method reads the
 * stored activity. init binds the Custom Tabs service, whose connection callback fills in the
 * client and session, and PrewarmURL then builds the intent that LaunchURL prefers. loginState is
 * shared by LaunchURL, completeLogin, cancelLogin and the resume callback, so native code hears at
 * most one outcome per attempt, and an auth key saved less than a minute ago is replayed instead
 * of opening a browser.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EOSSDK {

    /**
     * Holds whatever string setUserAgent last received.
     */
    public static String EOSUserAgent = "Unknown"; // default value

    /**
     * Static WebView that LocalWebViewClient hides and destroys once the auth redirect is seen.
     */
    static WebView webView;

    // WebView client that hands the auth redirect back to native code
    private static class LocalWebViewClient extends WebViewClient {
        /**
         * Any URL containing the auth code marker is passed whole to native auth before the view
         * is torn down. Returning false lets the WebView itself load every URL, the redirect
         * included.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String urlString = request.getUrl().toString();
            if (urlString.contains("epic/auth?code=")) {
                webView.setVisibility(View.INVISIBLE);
                auth(urlString);
                webView.removeAllViews();
                webView.destroy();
            }
            return false;
        }
    }


    /**
     * Set by init; every method that queries the package manager, opens preferences or starts
     * activities needs it to be non-null.
     */
    static Activity activity;
    public static Activity GetActivity() {return activity;}

    /**
     * Application context taken from the activity passed to init.
     */
    static Context applicationContext;
    public static Context GetApplicationContext() {return applicationContext;}

    public static String GetOSVersion() {return android.os.Build.VERSION.RELEASE;}

    /**
     * Opens the encrypted preference file on every call, with a master key that is created on
     * first use. An empty result covers both a missing key and any exception, which is logged.
     */
    public static String Keychain_ReadValue(String key)
    {
        try {
            KeyGenParameterSpec keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC;
            String masterKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec);

            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    "EOS_KeychainPreferences",
                    masterKeyAlias,
                    activity,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return sharedPreferences.getString(key, "");
        } catch (Exception e) {
            EOSLog.EosInternal.Error("Keychain ReadValue failed. " + e.getMessage());
            return "";
        }

    }

    /**
     * Uses the same encrypted file and master key as Keychain_ReadValue and writes synchronously
     * with commit, returning its result. Any exception is logged and reported as false.
     */
    public static boolean Keychain_WriteValue(String key, String value)
    {
        try {
            KeyGenParameterSpec keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC;
            String masterKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec);

            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    "EOS_KeychainPreferences",
                    masterKeyAlias,
                    activity,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            SharedPreferences.Editor editor = sharedPreferences.edit();

            return editor.putString(key, value).commit();

        } catch (Exception e) {
            EOSLog.EosInternal.Error("Keychain WriteValue failed. " + e.getMessage());
            return false;
        }
    }

    /**
     * Guards one login attempt: LaunchURL sets IN_PROGRESS, and completeLogin or cancelLogin only
     * act from IN_PROGRESS, so the second of two outcomes is dropped.
     */
    static LoginState loginState = LoginState.NONE;

    public static long LaunchURL(String urlString){
        long returnValue = LaunchUrlResult.GENERIC_EXCEPTION.Value();

        if (!urlString.startsWith("https://")) {
            EOSLog.Eos.Error("Invalid URL format");
            returnValue = LaunchUrlResult.INVALID_URL.Value();
        }
        else {
            // Set before any launch so that a later resume or a stored key can finish this
            // attempt.
            loginState = LoginState.IN_PROGRESS;
            try {

                boolean oculus = isOculusDevice();

                // A login saved less than a minute ago is delivered straight to native code and
                // erased, so no browser opens.
                if (hasValidAuthKey()) {
                    completeLogin(readAuthKey());
                    clearAuthKey();
                    returnValue = LaunchUrlResult.SUCCESS.Value();
                } else if (oculus) {
                    // The login page opens in an in-app WebView whose client hands the redirect
                    // to native code.
                    activity.runOnUiThread(() -> {
                        webView = new WebView(activity);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.setWebViewClient(new LocalWebViewClient());
                        activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        webView.loadUrl(urlString);
                    });
                    returnValue = LaunchUrlResult.SUCCESS.Value();
                } else if (customTabsIntent != null) {
                    customTabsIntent.launchUrl(EOSSDK.activity, Uri.parse(urlString));
                    returnValue = LaunchUrlResult.SUCCESS.Value();
                } else {
                    // Fallback: directly launch with the intent flags if customTabsIntent is not available
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlString));
                    // The fallback opens the URL in a new task and keeps it out of the activity
                    // history.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    ComponentName resolvedActivity = intent.resolveActivity(activity.getPackageManager());
                    if (resolvedActivity == null) {
                        EOSLog.Eos.Error("No browser found for intent");
                        returnValue = LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value();
                    } else if (resolvedActivity.getClassName().endsWith("ForwardIntentToParent")) {
                        // Integer division of the process uid; for example, uid 1010123 gives 10.
                        int userId = android.os.Process.myUid() / 100000;
                        EOSLog.Eos.Error("No browser found in current profile " + userId);
                        returnValue = LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
                    } else {
                        activity.startActivity(intent);
                        returnValue = LaunchUrlResult.SUCCESS.Value();
                    }
                }
            } catch (ActivityNotFoundException anfe) {
                EOSLog.Eos.Error("Activity not found. " + anfe.getMessage());
                returnValue = LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
            } catch (Exception e) {
                EOSLog.Eos.Error("Error launching URL. " + e.getMessage());
                returnValue = LaunchUrlResult.GENERIC_EXCEPTION.Value();
            }
        }
        return returnValue;
    }

    /**
     * Moves login data captured by EOSAuthHandlerActivity into encrypted storage together with its
     * timestamp, then resets it there so the same data is not saved twice.
     */
    static void saveLoginData() {
        Keychain_WriteValue(AuthKey, EOSAuthHandlerActivity.LoginData);
        Keychain_WriteValue(AuthKeyTime, String.valueOf(EOSAuthHandlerActivity.LoginDataTimestamp));
        EOSAuthHandlerActivity.ResetData();
    }

    /**
     * Implemented in native code; receives either the full redirect URL or an error string.
     */
    public static native void auth(String url);

    /**
     * Only an attempt that is in progress is cancelled; native code then receives a cancellation
     * error string instead of a URL.
     */
    static void cancelLogin() {
        if (loginState == LoginState.IN_PROGRESS) {
            loginState = LoginState.CANCELED;
            auth("auth?error=cancelled");
        }
    }

    /**
     * Delivers the URL once; calls after COMPLETED or CANCELED do nothing.
     */
    static void completeLogin(String url) {
        if (loginState == LoginState.IN_PROGRESS) {
            loginState = LoginState.COMPLETED;
            auth(url);
        }
    }

    /**
     * Set by customTabsConnection and PrewarmURL; all three are nulled on disconnect.
     */
    static CustomTabsClient customTabsClient;
    static CustomTabsSession customTabsSession;
    static CustomTabsIntent customTabsIntent;

    /**
     * Preference keys for the saved redirect and for its save time in milliseconds.
     */
    public final static String AuthKey = "AuthKey";
    public final static String AuthKeyTime = "AuthKeyTime";

    static String readAuthKey() {
        return Keychain_ReadValue(AuthKey);
    }

    /**
     * The key is valid while its timestamp is at most a minute old. Saved at 1,000,000 ms and
     * checked at 1,050,000 ms, the gap of 50,000 is within 60,000, so the result is true; checked
     * at 1,070,000, the gap of 70,000 exceeds it and both keys are cleared. A non-numeric
     * timestamp makes parseLong throw.
     */
    static boolean hasValidAuthKey() {
        String value = Keychain_ReadValue(AuthKeyTime);
        if (value == null || value.isEmpty()) {
            return false;
        }

        Date now = new Date();
        long wait = 60 * 1000L; // 1 minute in milliseconds
        if (now.getTime() - Long.parseLong(value) > wait) {
            clearAuthKey();
            return false;
        }

        return true;
    }

    /**
     * Writes empty strings rather than removing the keys; hasValidAuthKey treats an empty
     * timestamp as absent.
     */
    static void clearAuthKey() {
        Keychain_WriteValue(AuthKey, "");
        Keychain_WriteValue(AuthKeyTime, "");
    }

    /**
     * First browser package found that supports Custom Tabs; it stays null when none was found, so
     * the next call searches again.
     */
    private static String cachedBrowserPackage;

    /**
     * Lists browsable activities for a generic http URL, retrying without MATCH_DEFAULT_ONLY when
     * that finds none, and keeps the packages that also expose a Custom Tabs service. The first
     * match in query order is cached and returned, and null is returned when nothing matches.
     */
    static String findCustomTabsBrowserPackage() {
        if (cachedBrowserPackage != null)
        {
            return cachedBrowserPackage;
        }

        Intent queryIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));

        List<ResolveInfo> browserInfos
                = queryActivities(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (browserInfos.isEmpty()) {
            browserInfos
                    = queryActivities(queryIntent, 0);
        }

        List<String> browserPkgs = new ArrayList<>();
        for(ResolveInfo browserInfo : browserInfos) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(browserInfo.activityInfo.packageName);
            if (resolveCustomTabsService(serviceIntent)) {
                browserPkgs.add(browserInfo.activityInfo.packageName);
            }
        }

        if (browserPkgs.isEmpty()) {
            cachedBrowserPackage = null;
        }else{
            cachedBrowserPackage = browserPkgs.get(0);
        }

        return cachedBrowserPackage;
    }


    /**
     * Returns the Configuration orientation constant of the stored activity.
     */
    public static int getDeviceOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * Uses the ResolveInfoFlags overload on API 33 and later, and the int overload on earlier
     * versions.
     */
    static List<ResolveInfo> queryActivities(Intent intent, int flags) {
        PackageManager pm = activity.getPackageManager();

        List<ResolveInfo> activities;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            activities = pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags));
        } else {
            activities = queryActivitiesCompat(intent, flags);
        }
        return activities;
    }

    static List<ResolveInfo> queryActivitiesCompat(Intent intent, int flags) {
        PackageManager pm = activity.getPackageManager();
        return pm.queryIntentActivities(intent, flags);
    }


    /**
     * Must be called with the host activity before other methods. Releasing the previous binding
     * and unregistering first keep repeated init calls from binding the Custom Tabs service or
     * adding the lifecycle callbacks twice. Login data that EOSAuthHandlerActivity captured before
     * init ran is saved here.
     */
    public static void init(Activity act) {
        unbindCustomTabsService();
        EOSSDK.activity = act;
        applicationContext = act.getApplicationContext();
        bindCustomTabsService();

        Application app = EOSSDK.activity.getApplication();
        if (app != null) {
            app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        // Check if the login data needs to be saved
        if (!EOSAuthHandlerActivity.LoginData.isEmpty()) {
            saveLoginData();
        }
    }

    /**
     * Binding is asynchronous: a true result only means the bind started, and the client arrives
     * later in customTabsConnection.
     */
    static void bindCustomTabsService() {
        String pkg = findCustomTabsBrowserPackage();
        if (pkg == null) {
            EOSLog.EosInternal.Log("No package found for binding custom tab service");
            return;
        }

        boolean ok = CustomTabsClient.bindCustomTabsService(EOSSDK.activity, pkg, customTabsConnection);
        if (ok) {
            boundActivity = EOSSDK.activity;
            EOSLog.EosInternal.Log("Custom tab bind successful");
        } else {
            EOSLog.EosInternal.Log("Custom tab bind fail");
        }
    }

    /**
     * The activity that holds the Custom Tabs binding, released on the next init or when that
     * activity is destroyed.
     */
    static Activity boundActivity;

    static void unbindCustomTabsService() {
        if (boundActivity != null) {
            boundActivity.unbindService(customTabsConnection);
            boundActivity = null;
        }
    }




    /**
     * On connect, warms up the browser and opens the session that PrewarmURL needs. On disconnect,
     * clears the client, session and intent, so LaunchURL falls back to a plain intent.
     */
    static final CustomTabsServiceConnection customTabsConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(@NonNull ComponentName componentName, @NonNull CustomTabsClient client) {

            customTabsClient = client;

            boolean ok = customTabsClient.warmup(0l);
            if (!ok) {
                EOSLog.Eos.Warning("Custom Tab Client warmup failed");
            } else {
                EOSLog.EosInternal.Log("Custom Tab Client warmup successful");
            }

            customTabsSession = customTabsClient.newSession(null);
            if (null == customTabsSession) {
                EOSLog.Eos.Error("Custom Tab Session failed");
            } else {
                EOSLog.EosInternal.Log( "Custom Tab Session successful");
            }
        }

        @Override
        public void onServiceDisconnected(@NonNull ComponentName name) {
            EOSLog.EosInternal.Log("Custom Tab service disconnected");
            customTabsClient = null;
            customTabsSession = null;
            customTabsIntent = null;
        }
    };

    static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        // Runs on every activity resume in the app. Fresh login data is saved first, so a redirect
        // that arrived while the app was away is seen in the same pass. Without a valid key, an
        // in-progress attempt is cancelled; with one, an in-progress attempt is completed and the
        // key erased, while CANCELED or COMPLETED falls to the default branch and is only logged.
        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            if (!EOSAuthHandlerActivity.LoginData.isEmpty()) {
                saveLoginData();
            }

            if (!hasValidAuthKey()) {
                EOSSDK.cancelLogin();
            } else {
                switch (loginState) {
                    case IN_PROGRESS:
                        completeLogin(readAuthKey());
                        clearAuthKey();
                        break;

                    case NONE:
                        break;

                    default:
                        EOSLog.EosInternal.Error( "Unhandled case: unknown login state");
                        break;
                }
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            if (activity == boundActivity) {
                unbindCustomTabsService();
            }
        }
    };



    /**
     * Reads the manufacturer system property through reflection, because SystemProperties is a
     * hidden class, and compares it with a fixed string. Any reflection failure prints the stack
     * trace and gives false.
     */
    private static boolean isOculusDevice() {
        try {
            // Using reflection to access the SystemProperties class
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");

            // Getting the Method handle for the 'get' method
            Method getMethod = systemPropertiesClass.getMethod("get", String.class);

            // Invoking the 'get' method
            String manufacturer = (String) getMethod.invoke(systemPropertiesClass, "ro.product.manufacturer");

            // Checking the manufacturer
            return manufacturer != null && manufacturer.equals("Oculus");

        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                 IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when the package named in the intent exposes a service for the Custom Tabs connection
     * action; the API 33 overload is chosen the same way as in queryActivities.
     */
    static boolean resolveCustomTabsService(Intent intent) {
        PackageManager pm = activity.getPackageManager();
        boolean available;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            available = pm.resolveService(intent, PackageManager.ResolveInfoFlags.of(0)) != null;
        } else {
            available = resolveCustomTabsServiceCompat(intent);
        }
        return available;
    }

    static boolean resolveCustomTabsServiceCompat(Intent intent) {
        PackageManager pm = activity.getPackageManager();
        return pm.resolveService(intent, 0) != null;
    }

    /**
     * Needs a session from customTabsConnection, otherwise it returns CUSTOM_TAB_EXCEPTION. A
     * failed mayLaunchUrl hint is only logged; the intent is still built and SUCCESS is returned.
     */
    public static long PrewarmURL(String urlString) {
        long returnValue = LaunchUrlResult.GENERIC_EXCEPTION.Value();

        if (customTabsSession == null) {
            EOSLog.Eos.Error("No Custom Tab Session available");
            returnValue = LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value();
        }else{
            boolean mayLaunch = customTabsSession.mayLaunchUrl(Uri.parse(urlString), null, null);

            if(mayLaunch){
                EOSLog.Eos.Log("Prewarming URL successful");
            }else{
                EOSLog.Eos.Log("Failed to prewarm URL");
            }

            CustomTabColorSchemeParams colorParams = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(activity.getResources().getColor(R.color.eos_customTabToolbarColor, null))
                    .build();

            customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                    .setDefaultColorSchemeParams(colorParams)
                    .setShowTitle(true)
                    .build();
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The referrer extra names this app's package as an android-app URI.
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + activity.getPackageName()));
            returnValue = LaunchUrlResult.SUCCESS.Value();
        }
        return returnValue;
    }

    /**
     * Stores the given string as EOSUserAgent.
     */
    public static void setUserAgent(String userAgent) {
        EOSUserAgent = userAgent;
    }


}
