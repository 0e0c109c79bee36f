/*
 * Checks, in order, for a stored script, a connected network and no download already under way.
 * The first check that fails is logged and reported to the listener at once with complete status 0
 * and that reason. When all pass, it registers the listener and sets the shared status to queued
 * (1).
 */
package otinternal.core.impl.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansano.otpublisherssdk.DownloadCompleteStatus;
import com.lansano.otpublisherssdk.DownloadStatus;
import com.lansano.otpublisherssdk.Logger.OTLogger;
import com.lansano.otpublisherssdk.OTPublishersSDK;
import com.lansano.otpublisherssdk.OneTrustDataDownloadListenerSetter;

import otinternal.core.impl.DownloadStatusHolder;
import otinternal.core.impl.support.NetworkChecker;

/**
 * Decides whether a consent data download may start.
 */
public class DownloadGate {

    /**
     * @return false, after telling the listener why, when no script is stored, the network is
     * unavailable or a download is in progress; else queues the download for the listener
     */
    public boolean canDownload(Context context, OTPublishersSDK.OneTrustDataDownloadListener listener, SharedPreferences sharedPreferences) {
        String refusal = null;
        // This check wins over the others: with no script stored and no network, the reason given
        // is the missing script.
        if (SdkHelper.isNullOrEmpty(sharedPreferences.getString("JS_TO_LOAD", ""))) {
            refusal = "No script to load; initialize the SDK first.";
        } else if (!(new NetworkChecker()).isNetworkAvailable(context)) {
            refusal = "Network not available.";
        } else if (new OTPublishersSDK(context).isOneTrustDataDownloadInProgress()) {
            refusal = "Download already in progress.";
        }
        if (refusal != null) {
            OTLogger.e("DownloadGate", refusal);
            if (listener != null) {
                listener.onDownloadComplete(new DownloadCompleteStatus(0, refusal));
            }
            return false;
        }
        // A null listener is refused here, and any listener registered earlier stays held.
        OneTrustDataDownloadListenerSetter.getInstance().setOtPrefetchListener(listener);
        DownloadStatusHolder.getInstance().downloadStatus = new DownloadStatus(new DownloadCompleteStatus(-1, "Queued"), 1);
        return true;
    }
}
