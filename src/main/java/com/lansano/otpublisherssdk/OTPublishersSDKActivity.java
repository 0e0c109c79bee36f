/*
 * Builds a full-screen WebViewLoader and hands it the script URL, application id and load options
 * taken from the launching intent. The script then drives the page through the loader's bridge,
 * and onDestroy tears the WebView down.
 */
package com.lansano.otpublisherssdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import org.json.JSONException;
import org.json.JSONObject;

import otinternal.core.impl.WebViewLoader;

/**
 * Shows the consent script's page: the banner (load type 1), the data download (2) or the
 * preference center (3).
 */
public class OTPublishersSDKActivity extends Activity {

    public WebViewLoader webViewLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        webViewLoader = new WebViewLoader(this, container);

        Intent intent = getIntent();
        JSONObject params = new JSONObject();
        try {
            params.put("OTBannerLoadType", intent.getIntExtra("OTBannerLoadType", 1));
            params.put("force_load_banner", intent.getBooleanExtra("force_load_banner", false));
            // skip_all_groups reaches the script only when the intent carries it, so callers that
            // never set it leave the key absent rather than false.
            if (intent.hasExtra("skip_all_groups")) {
                params.put("skip_all_groups", intent.getBooleanExtra("skip_all_groups", false));
            }
        } catch (JSONException e) {
            OTLogger.e("OTPublishersSDKActivity", "error in load parameters: " + e.getMessage());
        }
        webViewLoader.load(intent.getStringExtra("JSURLToLoad"), intent.getStringExtra("ApplicationIdToLoad"), params);
    }

    @Override
    protected void onDestroy() {
        // Destroying and nulling the WebView before super.onDestroy releases it with the activity
        // and lets anything still holding webViewLoader see that it is gone.
        if (webViewLoader.webView != null) {
            webViewLoader.webView.destroy();
            webViewLoader.webView = null;
        }
        super.onDestroy();
    }
}
