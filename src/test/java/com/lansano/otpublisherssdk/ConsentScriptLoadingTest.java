/*
 * Drives the SDK's WebView flows end to end under Robolectric by calling the OTAndroidBridge
 * methods the script would call. It then checks stored preferences, the shared download status,
 * listener calls and started activities. Posted main-thread work runs only when a test idles the
 * main looper, so tests idle after bridge calls before asserting. The private helpers fetch the
 * bridge object, read OTParams back out of the loaded page and turn the network off.
 */
package com.lansano.otpublisherssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import otinternal.core.impl.DownloadStatusHolder;
import otinternal.core.impl.WebViewLoader;

/**
 * Robolectric's WebView runs no script: each test makes the script's calls on the bridge itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentScriptLoadingTest {

    private static final String JS = "https://cdn.test/consent/ot.js";

    private final Application context = RuntimeEnvironment.getApplication();
    private final OTPublishersSDK sdk = new OTPublishersSDK(context);
    /**
     * Every download result delivered to downloadListener, in arrival order; tests index it to
     * check each attempt.
     */
    private final List<DownloadCompleteStatus> downloads = new ArrayList<>();
    private final OTPublishersSDK.OneTrustDataDownloadListener downloadListener = downloads::add;

    /**
     * The download status holder and listener setter are process-wide singletons, so each test
     * begins from not-started (0) with no listener held.
     */
    @Before
    public void resetSharedState() {
        DownloadStatusHolder.getInstance().downloadStatus = new DownloadStatus(new DownloadCompleteStatus(-1, "Not started"), 0);
        OneTrustDataDownloadListenerSetter.getInstance().clearOtPrefetchListener();
    }

    @Test
    public void bannerActivityLoadsTheScriptAndTakesTheUsersChoice() {
        OTPublishersSDKActivity activity = Robolectric.buildActivity(OTPublishersSDKActivity.class,
                sdk.getInstance(JS, "app-1", false)).setup().get();
        // The generated page must reference the script with the escaped URL and application id
        // attributes exactly as WebViewLoader.load writes them.
        String page = shadowOf(activity.webViewLoader.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("src=\"" + JS + "\" data-application-id=\"app-1\""));

        WebViewLoader bridge = bridge(activity.webViewLoader.webView);
        bridge.bannerShown();
        bridge.consentGiven("C0001:1");
        bridge.close();
        // close() only posts finish(), so the looper must run before isFinishing turns true.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sdk.isBannerShown());
        assertEquals(1, sdk.getConsentStatusForGroupId("C0001"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void preferenceCenterPageCarriesItsLoadTypeSkipFlagAndCcpaSettings() throws Exception {
        sdk.initializeOneTrustPublishersSDK(JS, "app-1");
        // The CCPA settings stored here must reach OTParams under their key names; the load type 3
        // and the skip flag come from the preference-center intent.
        sdk.initializeCCPA(new String[] {"C0008"}, "US-CA", true, false);
        OTPublishersSDKActivity activity = Robolectric.buildActivity(OTPublishersSDKActivity.class,
                sdk.loadPreferenceCenter(true)).setup().get();
        JSONObject params = params(activity.webViewLoader.webView);
        assertEquals(3, params.getInt("OTBannerLoadType"));
        assertTrue(params.getBoolean("skip_all_groups"));
        assertEquals("app-1", params.getString("applicationId"));
        assertTrue(params.getBoolean("KEY_EXPLICIT_NOTICE"));
        assertEquals("US-CA", params.getString("KEY_CCPA_GEOLOCATIONS"));
    }

    @Test
    public void backgroundCheckTellsTheListenerAndOfflineSaysNo() {
        List<Boolean> answers = new ArrayList<>();
        sdk.initializeOneTrustPublishersSDK(JS, "app-1", answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("app-1", params(sdk.backgroundLoader.webView).optString("applicationId"));
        // shouldShowBanner posts the answer, so it appears in answers only after the next idle;
        // the stored value 1 comes from the base method.
        bridge(sdk.backgroundLoader.webView).shouldShowBanner(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), answers);
        assertEquals(1, sdk.shouldShowBanner());

        // Offline, initialization answers false at once without idling, and JS_TO_LOAD keeps the
        // earlier script URL.
        goOffline();
        sdk.initializeOneTrustPublishersSDK("https://cdn.test/other.js", "app-2", answers::add);
        assertEquals(List.of(true, false), answers);
        assertEquals(JS, context.getSharedPreferences("com.lansano.otpublisherssdk.Internal.preference", 0).getString("JS_TO_LOAD", null));
    }

    @Test
    public void downloadIntoAContainerEndsWithTheScriptsAnswer() {
        sdk.initializeOneTrustPublishersSDK(JS, "app-1");
        sdk.overrideConsentProfile("C0002:0");
        FrameLayout container = new FrameLayout(context);
        sdk.downloadOneTrustData(container, downloadListener);
        // The download counts as in progress as soon as it is started, and the loader's WebView is
        // the container's first child.
        assertTrue(sdk.isOneTrustDataDownloadInProgress());
        assertSame(sdk.webViewLoader.webView, container.getChildAt(0));

        // The downloaded map puts sdk-a in C0002, whose saved status 0 becomes the SDK's status.
        bridge(sdk.webViewLoader.webView).dataDownloaded("{\"C0002\":[\"sdk-a\"]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, downloads.get(0).getDownloadCompleteStatus());
        assertFalse(sdk.isOneTrustDataDownloadInProgress());
        assertEquals(0, sdk.getConsentStatusForSDKId("sdk-a"));

        sdk.downloadOneTrustData(container, downloadListener);
        // A second download on the same container fails; the script's message and the finished
        // status 3 stay in the shared status.
        bridge(sdk.webViewLoader.webView).downloadFailed("script error");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, downloads.get(1).getDownloadCompleteStatus());
        assertEquals("script error", sdk.getOneTrustDataDownloadStatus().getMessage());
        assertEquals(3, sdk.getOneTrustDataDownloadStatus().getDownloadStatus());
    }

    @Test
    public void downloadStartsTheActivityOnlyWhenItMay() {
        // buildBannerIntent sets no FLAG_ACTIVITY_NEW_TASK, so an app calls this from an Activity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OTPublishersSDK hostSdk = new OTPublishersSDK(host);
        hostSdk.downloadOneTrustData(downloadListener);
        // Before initialization the gate refuses with status 0, and no activity is started.
        assertEquals(0, downloads.get(0).getDownloadCompleteStatus());
        assertNull(shadowOf(host).getNextStartedActivity());

        hostSdk.initializeOneTrustPublishersSDK(JS, "app-1");
        hostSdk.downloadOneTrustData(downloadListener);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(OTPublishersSDKActivity.class.getName(), started.getComponent().getClassName());
        // Load type 2 selects the data download page in the started activity.
        assertEquals(2, started.getIntExtra("OTBannerLoadType", 0));

        // The started activity never runs here, so the earlier download is still queued and this
        // call is refused as already in progress.
        hostSdk.downloadOneTrustData(downloadListener);
        assertEquals(0, downloads.get(1).getDownloadCompleteStatus());
        assertNull(shadowOf(host).getNextStartedActivity());

        // Resetting clears the queued status, so the only remaining refusal is the missing
        // network.
        resetSharedState();
        goOffline();
        hostSdk.downloadOneTrustData(downloadListener);
        assertEquals(0, downloads.get(2).getDownloadCompleteStatus());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void registeredListenerHearsTheDownloadUntilCleared() {
        OTPublishersSDK.OneTrustDataDownloadListener other = status -> { };
        // Registration refuses null, and unregistering succeeds only for the listener actually
        // held.
        assertFalse(sdk.registerOneTrustDataDownloadListener(null));
        assertTrue(sdk.registerOneTrustDataDownloadListener(other));
        assertFalse(sdk.unRegisterOneTrustDataDownloadListener(downloadListener));
        assertTrue(sdk.unRegisterOneTrustDataDownloadListener(other));
        assertTrue(sdk.registerOneTrustDataDownloadListener(downloadListener));

        sdk.initializeOneTrustPublishersSDK(JS, "app-1");
        // Passing a null listener to the download keeps the registered one, which receives the
        // result.
        sdk.downloadOneTrustData(new FrameLayout(context), null);
        bridge(sdk.webViewLoader.webView).dataDownloaded("{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, downloads.size());

        // After clearing, a further download reaches no listener, so the count stays at 1.
        sdk.clearOneTrustDataDownloadListener();
        sdk.downloadOneTrustData(new FrameLayout(context), null);
        bridge(sdk.webViewLoader.webView).dataDownloaded("{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, downloads.size());
    }

    @Test
    public void loaderWebViewsTakeZoomAndRenderTypeAndAreDestroyed() {
        sdk.enableZoom(true);
        sdk.setBannerRenderProperty(View.LAYER_TYPE_SOFTWARE);
        sdk.initializeOneTrustPublishersSDK(JS, "app-1");
        sdk.downloadOneTrustData(new FrameLayout(context), downloadListener);
        // Both the container loader and the background loader are built after the zoom and render
        // settings are stored, so both must pick them up.
        sdk.initializeOneTrustPublishersSDK(JS, "app-1", shouldLoad -> { });
        WebView downloadView = sdk.webViewLoader.webView;
        WebView backgroundView = sdk.backgroundLoader.webView;
        assertTrue(downloadView.getSettings().getBuiltInZoomControls());
        assertEquals(View.LAYER_TYPE_SOFTWARE, backgroundView.getLayerType());

        // onDestroy must destroy both WebViews and null the fields, mirroring the activity's
        // teardown.
        sdk.onDestroy();
        assertTrue(shadowOf(downloadView).wasDestroyCalled());
        assertTrue(shadowOf(backgroundView).wasDestroyCalled());
        assertNull(sdk.webViewLoader.webView);
        assertNull(sdk.backgroundLoader.webView);
    }

    private void goOffline() {
        // With no active network info, NetworkChecker reports offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static WebViewLoader bridge(WebView webView) {
        return (WebViewLoader) shadowOf(webView).getJavascriptInterface("OTAndroidBridge");
    }

    /**
     * Extracts the JSON between "var OTParams = " and the closing ";</script>", so it depends on
     * the exact page layout WebViewLoader.load builds; malformed JSON fails the test with the
     * whole page as the message.
     */
    private static JSONObject params(WebView webView) {
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        int start = page.indexOf("var OTParams = ") + "var OTParams = ".length();
        try {
            return new JSONObject(page.substring(start, page.indexOf(";</script>", start)));
        } catch (org.json.JSONException e) {
            throw new AssertionError(page, e);
        }
    }
}
