// Stand-in for Play Core's install session state: one snapshot of a session (Play's status codes,
// error code 0 for none, download progress in bytes).
package com.google.android.play.core.splitinstall;

import android.app.PendingIntent;

/**
 * Has no module names or languages, which Play Core's session state reports.
 */
public class SplitInstallSessionState {
    private final int sessionId;
    private final int status;
    private final int errorCode;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;

    public SplitInstallSessionState(int sessionId, int status, int errorCode, long bytesDownloaded,
                                    long totalBytesToDownload) {
        this.sessionId = sessionId;
        this.status = status;
        this.errorCode = errorCode;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
    }

    public int sessionId() {
        return sessionId;
    }

    public int status() {
        return status;
    }

    public int errorCode() {
        return errorCode;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }

    /**
     * The confirmation screen for a REQUIRES_USER_CONFIRMATION state; the stand-in never asks
     * for one, so there is none.
     */
    public PendingIntent resolutionIntent() {
        return null;
    }

    @Override
    public String toString() {
        return "SplitInstallSessionState{sessionId=" + sessionId + ", status=" + status
                + ", errorCode=" + errorCode + ", bytesDownloaded=" + bytesDownloaded
                + ", totalBytesToDownload=" + totalBytesToDownload + "}";
    }
}
