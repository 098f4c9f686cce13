/*
 * Tests EOSSDK's keychain, meaning writes, reads, behaviour before init and encryption at rest. It
 * also tests the stored-login entries under AuthKey and AuthKeyTime: hasValidAuthKey judges their
 * age, and LaunchURL replays a fresh login instead of opening a browser. Encryption runs on the
 * keystore that SdkTestBase installs before each test.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

public class KeychainTest extends SdkTestBase {

    @Test
    public void writtenValueReadsBackAndIsEncryptedAtRest() throws Exception {
        init();
        // A key that was never written reads as the empty string, not null.
        assertEquals("", EOSSDK.Keychain_ReadValue("token"));
        assertTrue(EOSSDK.Keychain_WriteValue("token", "first-secret"));
        assertEquals("first-secret", EOSSDK.Keychain_ReadValue("token"));
        assertTrue(EOSSDK.Keychain_WriteValue("token", "second-secret"));
        assertEquals("second-secret", EOSSDK.Keychain_ReadValue("token"));

        // The preferences file must contain neither the value nor the key name, so both are stored
        // encrypted.
        File file = new File(activity.getDataDir(), "shared_prefs/EOS_KeychainPreferences.xml");
        String raw = new String(Files.readAllBytes(file.toPath()));
        assertFalse(raw.contains("second-secret"));
        assertFalse(raw.contains("token"));
    }

    @Test
    public void beforeInitWriteFailsAndReadIsEmptyWithAnError() {
        // Before init the write fails and the read gives "". Exactly two entries must appear under
        // the EOSSDK-Internal tag.
        assertFalse(EOSSDK.Keychain_WriteValue("token", "v"));
        assertEquals("", EOSSDK.Keychain_ReadValue("token"));
        assertEquals(2, ShadowLog.getLogsForTag("EOSSDK-Internal").size());
    }

    @Test
    public void storedLoginExpiresAfterAMinute() {
        init();
        assertFalse(EOSSDK.hasValidAuthKey());
        // A timestamp 50 000 ms old still counts as valid, while one 70 000 ms old does not, so
        // the cutoff lies between 50 and 70 seconds.
        saveLogin("eoslogin://done?code=1", new Date().getTime() - 50_000);
        assertTrue(EOSSDK.hasValidAuthKey());
        saveLogin("eoslogin://done?code=1", new Date().getTime() - 70_000);
        assertFalse(EOSSDK.hasValidAuthKey());
        // Finding an expired login also deletes both stored entries.
        assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKey));
        assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKeyTime));
    }

    @Test
    public void launchUrlReplaysAFreshStoredLogin() {
        init();
        saveLogin("eoslogin://done?code=1", new Date().getTime());
        // A fresh stored login makes LaunchURL succeed by passing the saved redirect URL to native
        // auth once. It opens no browser and then clears both entries.
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL("https://login.example/"));
        assertEquals(1, ShadowEOSSDK.received.size());
        assertEquals("eoslogin://done?code=1", ShadowEOSSDK.received.get(0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKey));
        assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKeyTime));
    }

    /**
     * Stores the URL and its time, in milliseconds as a decimal string, in the two entries
     * hasValidAuthKey reads.
     */
    private static void saveLogin(String url, long time) {
        EOSSDK.Keychain_WriteValue(EOSSDK.AuthKey, url);
        EOSSDK.Keychain_WriteValue(EOSSDK.AuthKeyTime, String.valueOf(time));
    }
}
