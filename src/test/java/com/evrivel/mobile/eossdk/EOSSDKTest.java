/*
 * Checks what EOSSDK reports about the device and the host activity, that setUserAgent stores its
 * string, and that the resources the SDK ships can be loaded with their expected values. It also
 * checks that LaunchURL refuses a non-https address before anything reaches native code.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;

import org.junit.Test;

public class EOSSDKTest extends SdkTestBase {

    @Test
    public void deviceQueriesAnswerForTheInitActivity() {
        init();
        assertSame(activity, EOSSDK.GetActivity());
        assertSame(activity.getApplicationContext(), EOSSDK.GetApplicationContext());
        assertEquals(Build.VERSION.RELEASE, EOSSDK.GetOSVersion());
        assertEquals(activity.getResources().getConfiguration().orientation, EOSSDK.getDeviceOrientation());
    }

    @Test
    public void setUserAgentKeepsTheString() {
        EOSSDK.setUserAgent("game/1.2 (android)");
        assertEquals("game/1.2 (android)", EOSSDK.EOSUserAgent);
    }

    @Test
    public void resourceIdsLoad() throws Exception {
        Resources res = activity.getResources();
        // The colour comes back as an ARGB int, so the expected value includes the ff alpha byte.
        assertEquals(0xff272727, res.getColor(R_2.color.eos_customTabToolbarColor, null));
        assertEquals("eoslogin", res.getString(R_2.string.eos_login_protocol_scheme));
        assertNotNull(res.getDrawable(R_2.drawable.close_24px, null));
        XmlResourceParser rules = res.getXml(R_2.xml.eossdk_backup_rules);
        // Skips parser events until the first start tag named exclude.
        while (rules.next() != XmlResourceParser.START_TAG || !rules.getName().equals("exclude")) { }
        // The backup rules exclude the same preferences file that KeychainTest reads, so the
        // encrypted store is left out of backups.
        assertEquals("EOS_KeychainPreferences.xml", rules.getAttributeValue(null, "path"));
    }

    @Test
    public void launchUrlRefusesAUrlThatIsNotHttps() {
        init();
        assertEquals(LaunchUrlResult.INVALID_URL.Value(), EOSSDK.LaunchURL("http://login.example/"));
        // The refused URL must not be handed to native auth.
        assertTrue(ShadowEOSSDK.received.isEmpty());
    }
}
