// Stands in for the SDK downloader's progress message of one download.
package com.valmelor.downloader;

public class DownloadMsg {
    private final String key;
    private final int status;
    private final long current;
    private final long total;

    /** status is an android.app.DownloadManager.STATUS_* constant, or 0 for an empty message. */
    DownloadMsg(String key, int status, long current, long total) {
        this.key = key;
        this.status = status;
        this.current = current;
        this.total = total;
    }

    public String getKey() {
        return key;
    }

    public int getStatus() {
        return status;
    }

    public long getCurrent() {
        return current;
    }

    /** The size in bytes, or -1 while it is unknown. */
    public long getTotal() {
        return total;
    }

    public float getPercent() {
        return total > 0 ? (float) current / total : 0f;
    }

    public boolean isNull() {
        return status == 0;
    }
}
