/*
 * Holds the single process-wide download status that loaders and DownloadGate replace as a
 * download moves on. Readers always get a whole status object, since none is changed in place.
 */
package otinternal.core.impl;

import com.lansano.otpublisherssdk.DownloadCompleteStatus;
import com.lansano.otpublisherssdk.DownloadStatus;
import com.lansano.otpublisherssdk.Logger.OTLogger;

/**
 * The consent data download's status, shared by every SDK instance: 0 not started, 1 queued,
 * 2 loading, 3 finished (its complete status then 1 succeeded or 0 failed). Each change replaces
 * the status object.
 */
public class DownloadStatusHolder {

    private static final DownloadStatusHolder INSTANCE = new DownloadStatusHolder();

    public DownloadStatus downloadStatus = new DownloadStatus(new DownloadCompleteStatus(-1, "Not started"), 0);

    public static DownloadStatusHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Goes through OTLogger.d, so it reaches the log file only when FileLogSettings.verbose is
     * set.
     */
    public void logStatus(String prefix, DownloadStatus status) {
        OTLogger.d("DownloadStatus", prefix + "download status = " + status.getDownloadStatus()
                + ", complete status = " + status.getDownloadCompleteStatus() + ", message = " + status.getMessage());
    }
}
