/*
 * Keeps a single process-wide download listener: set replaces it, remove drops it only for the
 * same instance, and onDownloadComplete calls it.
 */
package com.lansano.otpublisherssdk;

/**
 * Holds the one listener that the end of a consent data download calls.
 */
public class OneTrustDataDownloadListenerSetter {

    private static final OneTrustDataDownloadListenerSetter INSTANCE = new OneTrustDataDownloadListenerSetter();

    private OTPublishersSDK.OneTrustDataDownloadListener listener;

    public static OneTrustDataDownloadListenerSetter getInstance() {
        return INSTANCE;
    }

    public synchronized boolean setOtPrefetchListener(OTPublishersSDK.OneTrustDataDownloadListener listener) {
        // A null listener is refused and leaves any held listener in place, so a download started
        // with a null listener still reports to one registered earlier.
        if (listener == null) {
            return false;
        }
        this.listener = listener;
        return true;
    }

    public synchronized boolean removeOtPrefetchListener(OTPublishersSDK.OneTrustDataDownloadListener listener) {
        if (listener == null || listener != this.listener) {
            return false;
        }
        this.listener = null;
        return true;
    }

    public synchronized void clearOtPrefetchListener() {
        listener = null;
    }

    /**
     * Tells the held listener, if any, how the download ended.
     */
    public void onDownloadComplete(DownloadCompleteStatus status) {
        // Reads the listener under the lock but calls it outside, so the callback may register or
        // remove listeners without holding this monitor.
        OTPublishersSDK.OneTrustDataDownloadListener held;
        synchronized (this) {
            held = listener;
        }
        if (held != null) {
            held.onDownloadComplete(status);
        }
    }
}
