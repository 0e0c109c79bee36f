/*
 * Runs the consent script in a WebView attached to no view. It remembers the OTActionListener
 * passed to load and answers it once the script reports whether a banner is needed.
 */
package otinternal.core.impl;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.lansano.otpublisherssdk.OTPublishersSDK;

/**
 * A WebViewLoader with no container, that tells an OTActionListener whether the banner should load.
 */
public class BackgroundWebViewLoader extends WebViewLoader {

    private OTPublishersSDK.OTActionListener listener;

    public BackgroundWebViewLoader(Context context) {
        super(context, null);
    }

    public void load(String jsUrl, String applicationId, OTPublishersSDK.OTActionListener listener) {
        this.listener = listener;
        load(jsUrl, applicationId);
    }

    @Override
    @JavascriptInterface
    public void shouldShowBanner(final boolean shouldShow) {
        super.shouldShowBanner(shouldShow);
        // Bridge calls arrive off the main thread, so the listener is copied to a final local and
        // answered on the main thread; the base call has already stored the answer.
        final OTPublishersSDK.OTActionListener actionListener = listener;
        if (actionListener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    actionListener.needToLoadOTBanner(shouldShow);
                }
            });
        }
    }

    /**
     * Offline no banner can load.
     */
    public void onNetworkUnavailable(OTPublishersSDK.OTActionListener listener) {
        // Answers at once on the calling thread, without posting; the listener must not be null.
        listener.needToLoadOTBanner(false);
    }
}
