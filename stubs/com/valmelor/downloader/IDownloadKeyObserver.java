// Stands in for the SDK downloader's observer of one download, picked by its key.
package com.valmelor.downloader;

import android.net.Uri;

public interface IDownloadKeyObserver {
    String key();

    /** Gets the key's latest message; null when the downloader knows nothing of the key. */
    void onPublish(DownloadMsg msg);

    Uri downloadFileURI();

    Uri downloadURI();
}
