// Stands in for the SDK downloader's proxy: hands each message to the attached observers of its key.
package com.valmelor.downloader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DownloadProxy {
    private final List<IDownloadKeyObserver> observers = new ArrayList<>();

    public void attach(IDownloadKeyObserver observer) {
        observers.add(observer);
    }

    public void detach(IDownloadKeyObserver observer) {
        observers.remove(observer);
    }

    /** Gives each attached observer its key's latest message, or null when there is none. */
    public void sync() {
        DownloadManager manager = DownloadManager.getInstance();
        for (IDownloadKeyObserver observer : new ArrayList<>(observers)) {
            observer.onPublish(manager.latest(observer.key()));
        }
    }

    void publish(DownloadMsg msg) {
        for (IDownloadKeyObserver observer : new ArrayList<>(observers)) {
            if (Objects.equals(observer.key(), msg.getKey())) {
                observer.onPublish(msg);
            }
        }
    }
}
