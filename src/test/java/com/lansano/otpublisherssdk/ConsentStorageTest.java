/*
 * Exercises the SDK's stored consent state under Robolectric, checking side effects by reading the
 * SDK's shared preferences directly. It covers consent-profile parsing and the consent log it
 * writes, posting that log to a local HTTP server, per-SDK consent derived from a category map,
 * AdMob extras, data subject identifiers, sale-of-data strings, and file logging. File-log flags
 * are static, so an @After hook resets them to keep one test's logging out of the next.
 */
package com.lansano.otpublisherssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lansano.otpublisherssdk.Logger.OTLogger;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import otinternal.core.impl.support.ConsentLogUploader;
import otinternal.core.impl.support.FileLogSettings;

@RunWith(RobolectricTestRunner.class)
public class ConsentStorageTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final OTPublishersSDK sdk = new OTPublishersSDK(context);
    /**
     * Tests read keys such as OT_CONSENT_LOG and OT_DATA_SUBJECT_IDENTIFIER from this file to
     * verify what the SDK stored.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", 0);

    /**
     * FileLogSettings flags are static and shared by every test in the JVM, so they are cleared
     * after each one.
     */
    @After
    public void stopFileLogs() {
        FileLogSettings.writeToFile = false;
        FileLogSettings.verbose = false;
    }

    @Test
    public void overrideConsentProfileSavesValidConsentAndLogsIt() throws Exception {
        sdk.initializeOneTrustPublishersSDK("https://cdn.test/ot.js", "app-1");
        assertTrue(sdk.overrideConsentProfile("C0001:1"));
        // A single-group profile is accepted yet leaves no consent log behind.
        assertNull(prefs.getString("OT_CONSENT_LOG", null));

        // With two groups a log is written, carrying the application id given at initialization
        // and each purpose's 0 or 1 value.
        assertTrue(sdk.overrideConsentProfile("C0001:1,C0002:0"));
        JSONObject log = new JSONObject(prefs.getString("OT_CONSENT_LOG", null));
        assertEquals("app-1", log.getString("applicationId"));
        assertEquals(0, log.getJSONObject("purposes").getInt("C0002"));

        // Values other than 0 or 1, entries without a colon, an empty group id and null are all
        // rejected, and rejected calls keep the earlier consent: C0001 stays 1, C0002 stays 0, and
        // a never-set group reads -1.
        assertFalse(sdk.overrideConsentProfile("C0001:2"));
        assertFalse(sdk.overrideConsentProfile("x"));
        assertFalse(sdk.overrideConsentProfile(":1"));
        assertFalse(sdk.overrideConsentProfile(null));
        assertEquals(1, sdk.getConsentStatusForGroupId("C0001"));
        assertEquals(0, sdk.getConsentStatusForGroupId("C0002"));
        assertEquals(-1, sdk.getConsentStatusForGroupId("C0003"));
    }

    @Test
    public void consentLogIsPostedUnlessProfileCreationIsOff() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, read back through getAddress when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Content-Type and body are recorded as one string so a single poll checks both.
            received.add(exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends headers with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            sdk.overrideConsentProfile("C0001:1");
            sdk.overrideConsentProfile("C0001:0");
            // The stored log is posted unchanged, so the received body must match it exactly.
            String log = prefs.getString("OT_CONSENT_LOG", null);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

            new ConsentLogUploader(context).upload(log, url);
            // The poll waits up to 10 seconds in case the upload completes off the test thread.
            assertEquals("application/json " + log, received.poll(10, TimeUnit.SECONDS));

            sdk.setShouldCreateProfile(false);
            new ConsentLogUploader(context).upload(log, url);
            // With profile creation off the upload must send nothing; a null after 500 ms is taken
            // to mean no request arrived.
            assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            // stop(0) frees the port at once, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void sdkConsentAndAdMobBundleFollowTheCategoryConsent() {
        // Maps each category id to the SDK ids it covers; an SDK's status follows its category, so
        // sdk-a under C0002 reads 0, sdk-c under C0004 reads 1, and an unlisted id reads -1.
        prefs.edit().putString("OT_CONSENT_DATA", "{\"C0002\":[\"sdk-a\"],\"C0004\":[\"sdk-b\",\"sdk-c\"]}").apply();
        sdk.overrideConsentProfile("C0002:0,C0004:1");
        assertEquals(0, sdk.getConsentStatusForSDKId("sdk-a"));
        assertEquals(1, sdk.getConsentStatusForSDKId("sdk-c"));
        assertEquals(-1, sdk.getConsentStatusForSDKId("sdk-unknown"));

        Bundle denied = new Bundle();
        sdk.updateGoogleAdMobNetworkExtrasBundle(denied, "sdk-a");
        assertEquals("1", denied.getString("npa"));
        Bundle given = new Bundle();
        // With the extra argument, consented sdk-b leaves the bundle empty while unlisted
        // sdk-unknown still gets npa set to "1"; without it, sdk-unknown adds nothing.
        sdk.updateGoogleAdMobNetworkExtrasBundle(given, "sdk-b", 1);
        assertTrue(given.isEmpty());
        Bundle unknown = new Bundle();
        sdk.updateGoogleAdMobNetworkExtrasBundle(unknown, "sdk-unknown", 1);
        assertEquals("1", unknown.getString("npa"));
        sdk.updateGoogleAdMobNetworkExtrasBundle(given, "sdk-unknown");
        assertTrue(given.isEmpty());
    }

    @Test
    public void dataSubjectIdentifierIsSetAndOverridden() throws Exception {
        // Null is rejected, but an empty string is accepted and replaces the stored id with a
        // generated non-empty one that differs from the previous value.
        assertFalse(sdk.setDataSubjectIdentifier(null));
        assertTrue(sdk.setDataSubjectIdentifier("user-1"));
        assertEquals("user-1", prefs.getString("OT_DATA_SUBJECT_IDENTIFIER", null));
        assertTrue(sdk.setDataSubjectIdentifier(""));
        String generated = prefs.getString("OT_DATA_SUBJECT_IDENTIFIER", "");
        assertFalse(generated.isEmpty());
        assertNotEquals("user-1", generated);

        // Overriding the identifier also rewrites the consent log, whose identifier and
        // identifierType fields are checked.
        assertTrue(sdk.overrideDataSubjectIdentifier("user-2"));
        JSONObject log = new JSONObject(prefs.getString("OT_CONSENT_LOG", null));
        assertEquals("user-2", log.getString("identifier"));
        assertEquals(4, log.getInt("identifierType"));
    }

    @Test
    public void saleOfDataSetsThePrivacyStringAndTheCustomGroups() {
        // The privacy string lives in the default shared preferences, not the SDK's internal file.
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        sdk.overrideConsentProfile("C0001:1");
        sdk.initializeCCPA(new String[] {"C0008", "C0001"}, "US-CA", true, false);
        assertEquals("1---", defaults.getString("IABUSPrivacy_String", null));

        // Opting out sets both listed groups to 0, including C0001, which was 1 before; opting in
        // sets them back to 1 and stores a different string.
        sdk.optOutOfSaleOfData();
        assertEquals("1YYN", defaults.getString("IABUSPrivacy_String", null));
        assertEquals(0, sdk.getConsentStatusForGroupId("C0008"));
        assertEquals(0, sdk.getConsentStatusForGroupId("C0001"));

        sdk.optIntoSaleOfData();
        assertEquals("1YNN", defaults.getString("IABUSPrivacy_String", null));
        assertEquals(1, sdk.getConsentStatusForGroupId("C0008"));
    }

    @Test
    public void logsReachTheFileAndDebugOnlyWhenVerbose() throws Exception {
        File file = new File(context.getFilesDir(), "OTPublisherSDKLogs.log");
        sdk.writeLogsToFile(true, false);
        OTLogger.i("Tag", "info line");
        OTLogger.d("Tag", "quiet debug line");
        // The second flag enables debug output, so the debug line logged before this call must be
        // missing from the file.
        sdk.writeLogsToFile(true, true);
        OTLogger.d("Tag", "verbose debug line");
        String written = read(file.getPath());
        assertTrue(written.contains("I/Tag: info line"));
        assertFalse(written.contains("quiet debug line"));
        assertTrue(written.contains("D/Tag: verbose debug line"));
    }

    @Test
    public void fullLogFileRollsOverKeepingFilesKeptMinusOne() throws Exception {
        String path = new File(context.getFilesDir(), "rolling.log").getPath();
        new OTLogger(context).open(path, 3, 100);
        // Switches file output on through the static flag that the @After hook clears.
        FileLogSettings.writeToFile = true;
        for (int i = 1; i <= 4; i++) {
            OTLogger.e("Tag", "line number " + i + " of the rolling log");
        }
        assertTrue(read(path).contains("number 4"));
        assertTrue(read(path + ".1").contains("number 3"));
        assertTrue(read(path + ".2").contains("number 2"));
        assertFalse(new File(path + ".3").exists());
    }

    /**
     * Reads the whole file as UTF-8 so tests can search it with contains.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
