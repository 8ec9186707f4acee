// Stands in for the SDK downloader's request: a key, the url to fetch and the file to write.
package com.valmelor.downloader;

import android.net.Uri;

public class Request {
    final String key;
    final Uri url;
    final Uri file;

    public Request(String key, Uri url, Uri file) {
        this.key = key;
        this.url = url;
        this.file = file;
    }

    // This downloader shows no system notification, so the title, roaming and notification settings are not used.
    public Request setTitle(String title) {
        return this;
    }

    public Request setAllowedOverRoaming(boolean allowed) {
        return this;
    }

    public Request setNotificationVisibility(int visibility) {
        return this;
    }
}
