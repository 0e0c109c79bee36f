/*
 * Posts a consent log as JSON on a new background thread, skipping it entirely when
 * OTT_CREATE_CONSENT_PROFILE is stored as false. The result is only logged, never returned to the
 * caller.
 */
package otinternal.core.impl.support;

import android.content.Context;

import com.lansano.otpublisherssdk.Logger.OTLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import otinternal.core.impl.helper.SdkHelper;

/**
 * Sends a consent log to the consent-log server, unless setShouldCreateProfile(false) was called.
 */
public class ConsentLogUploader {

    private static final String TAG = "ConsentLogUploader";
    private final Context context;

    public ConsentLogUploader(Context context) {
        this.context = context;
    }

    /**
     * POSTs the JSON to the url off the main thread.
     */
    public void upload(final String json, final String url) {
        if (!SdkHelper.prefs(context).getBoolean("OTT_CREATE_CONSENT_PROFILE", true)) {
            OTLogger.d(TAG, "Consent profile creation is off; consent log not sent.");
            return;
        }
        // A fresh thread per call keeps network work off the main thread, where Android forbids
        // it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    try (OutputStream body = connection.getOutputStream()) {
                        body.write(json.getBytes(StandardCharsets.UTF_8));
                    }
                    // Reading the response code completes the request; any code, including error
                    // codes, is just logged.
                    OTLogger.i(TAG, "Consent log sent, response code = " + connection.getResponseCode());
                } catch (IOException e) {
                    OTLogger.e(TAG, "Consent log not sent: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
