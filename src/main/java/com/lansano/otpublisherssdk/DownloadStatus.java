/*
 * Pairs a download-complete status and message with a separate download status code, copying the
 * first two from an existing DownloadCompleteStatus.
 */
package com.lansano.otpublisherssdk;

public class DownloadStatus extends DownloadCompleteStatus {

   public int downloadStatus;

    public DownloadStatus(DownloadCompleteStatus downloadCompleteStatus, int downloadStatus) {
        super(downloadCompleteStatus.getDownloadCompleteStatus(),downloadCompleteStatus.getMessage());
        this.downloadStatus = downloadStatus;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }
}
