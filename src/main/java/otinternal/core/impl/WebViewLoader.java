/*
 * Creates a JavaScript-enabled WebView, optionally placed in a container, and registers itself as
 * the page's OTAndroidBridge. load() builds an HTML page that defines OTParams and pulls in the
 * script, marking the shared download status as loading. The script then calls back through the
 * annotated methods, which store results in the SDK preferences, update the shared status and
 * notify the registered listener. Bridge calls arrive off the main thread, so anything that
 * touches the activity or listeners is posted to the main looper.
 */
package otinternal.core.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lansano.otpublisherssdk.DownloadCompleteStatus;
import com.lansano.otpublisherssdk.DownloadStatus;
import com.lansano.otpublisherssdk.Logger.OTLogger;
import com.lansano.otpublisherssdk.OTPublishersSDK;
import com.lansano.otpublisherssdk.OTPublishersSDKActivity;
import com.lansano.otpublisherssdk.OneTrustDataDownloadListenerSetter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import otinternal.core.impl.helper.SdkHelper;

/**
 * Runs the consent script in a WebView for an application id; the script answers through the
 * methods below, the page's "OTAndroidBridge".
 */
public class WebViewLoader {

    private static final String TAG = "WebViewLoader";
    /**
     * Stored settings copied into OTParams when present, under the same key names.
     */
    private static final String[] CCPA_KEYS = {"KEY_CCPA_CUSTOM_GROUP_IDS", "KEY_CCPA_GEOLOCATIONS", "KEY_EXPLICIT_NOTICE", "KEY_AGREEMENT_TERMS_APPLIES"};

    public WebView webView;
    protected final Context context;

    public WebViewLoader(Context context, FrameLayout container) {
        this.context = context;
        SharedPreferences prefs = SdkHelper.prefs(context);
        webView = new WebView(context);
        boolean zoomEnabled = prefs.getBoolean("OT_IS_ZOOM_ENABLED", false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The layer type is set only when one was stored, so the WebView otherwise keeps its
        // default.
        if (prefs.contains("OT_BANNER_RENDER_TYPE")) {
            webView.setLayerType(prefs.getInt("OT_BANNER_RENDER_TYPE", WebView.LAYER_TYPE_NONE), null);
        }
        if (container != null) {
            container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        webView.addJavascriptInterface(this, "OTAndroidBridge");
    }

    public void load(String jsUrl, String applicationId) {
        load(jsUrl, applicationId, new JSONObject());
    }

    /**
     * Loads a page whose script tag loads jsUrl for applicationId; the script reads params, the
     * application id and the stored CCPA settings as the JSON object OTParams.
     */
    public void load(String jsUrl, String applicationId, JSONObject params) {
        // Marks the shared status as loading (2) before the page starts, replacing a queued or
        // earlier status.
        DownloadStatusHolder.getInstance().downloadStatus = new DownloadStatus(new DownloadCompleteStatus(-1, "Loading"), 2);
        Map<String, ?> stored = SdkHelper.prefs(context).getAll();
        try {
            // Adds to the caller's own params object, so its load type and flags end up beside the
            // application id and any stored CCPA keys.
            params.put("applicationId", applicationId);
            for (String key : CCPA_KEYS) {
                if (stored.containsKey(key)) {
                    params.put(key, stored.get(key));
                }
            }
        } catch (JSONException e) {
            OTLogger.e(TAG, "error in script parameters: " + e.getMessage());
        }
        // The URL and id are HTML-escaped for the attribute values; a null URL becomes the text
        // "null" and a null id an empty attribute.
        String page = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<script>var OTParams = " + params + ";</script>"
                + "<script src=\"" + TextUtils.htmlEncode(String.valueOf(jsUrl)) + "\" data-application-id=\""
                + TextUtils.htmlEncode(applicationId == null ? "" : applicationId) + "\"></script>"
                + "</head><body></body></html>";
        webView.loadDataWithBaseURL(jsUrl, page, "text/html", "UTF-8", null);
    }

    /**
     * The script downloaded the consent data: a JSON object of category id to its SDK ids.
     */
    @JavascriptInterface
    public void dataDownloaded(String data) {
        // Saves the raw JSON as OT_CONSENT_DATA, where SdkIdConsentStore.load() reads it, before
        // reporting success.
        SdkHelper.prefs(context).edit().putString("OT_CONSENT_DATA", data).apply();
        finishDownload(new DownloadCompleteStatus(1, "Consent data downloaded."));
    }

    @JavascriptInterface
    public void downloadFailed(String message) {
        finishDownload(new DownloadCompleteStatus(0, message));
    }

    /**
     * Stores 1 or 0 under APP_SHOULD_SHOW_BANNER; BackgroundWebViewLoader extends this to answer
     * its listener.
     */
    @JavascriptInterface
    public void shouldShowBanner(boolean shouldShow) {
        SdkHelper.prefs(context).edit().putInt("APP_SHOULD_SHOW_BANNER", shouldShow ? 1 : 0).apply();
    }

    @JavascriptInterface
    public void bannerShown() {
        SdkHelper.prefs(context).edit().putInt("OT_BANNER_SHOWN_TO_USER", 1).apply();
    }

    /**
     * Passes the script's purpose string to overrideConsentProfile on a new OTPublishersSDK built
     * on this loader's context.
     */
    @JavascriptInterface
    public void consentGiven(String purposeString) {
        (new OTPublishersSDK(context)).overrideConsentProfile(purposeString);
    }

    @JavascriptInterface
    public void close() {
        // Only an activity's own loader can finish anything; loaders with another context ignore
        // close. finish() is posted because bridge calls run off the main thread.
        if (context instanceof OTPublishersSDKActivity) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ((OTPublishersSDKActivity) context).finish();
                }
            });
        }
    }

    private void finishDownload(final DownloadCompleteStatus status) {
        DownloadStatusHolder statusHolder = DownloadStatusHolder.getInstance();
        // The finished status (3) is stored before the listener is posted, so a listener reading
        // the shared status sees the download as ended.
        statusHolder.downloadStatus = new DownloadStatus(status, 3);
        statusHolder.logStatus("download finished: ", statusHolder.downloadStatus);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                OneTrustDataDownloadListenerSetter.getInstance().onDownloadComplete(status);
            }
        });
    }

    protected void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
