package com.lansano.otpublisherssdk;

/**
 * The fields are public and writable, so the getters return whatever value the fields hold at call
 * time.
 */
public class DownloadCompleteStatus {
    public int status;
    public String message;

    public DownloadCompleteStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * get download status for OT consent data.
     *
     * @return the status code
     */
    public int getDownloadCompleteStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
