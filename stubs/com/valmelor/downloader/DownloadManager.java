// Stands in for the SDK's downloader: HTTP downloads on background threads into "<file>.part", renamed to the
// file when complete, with progress published on the main thread to the registered DownloadProxy objects.
package com.valmelor.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.didi.virtualapk.Systems;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_PAUSED;
import static android.app.DownloadManager.STATUS_PENDING;
import static android.app.DownloadManager.STATUS_RUNNING;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;

public class DownloadManager {
    private static DownloadManager sInstance;

    private final Context context;
    private final ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Used on the main thread only; the workers hold their Task.
    private final Map<String, Task> tasks = new HashMap<>();
    private final Set<DownloadProxy> proxies = new CopyOnWriteArraySet<>();

    private DownloadManager(Context context, int maxTasks) {
        this.context = context;
        executor = Executors.newFixedThreadPool(Math.max(1, maxTasks), runnable -> {
            Thread thread = new Thread(runnable, "downloader");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Keeps the downloader of the same app; a new app (context) stops the old one and starts afresh. */
    public static synchronized void setup(Context context, boolean debug, int maxTasks) {
        Context app = context.getApplicationContext();
        if (sInstance != null && sInstance.context == app) {
            return;
        }
        if (sInstance != null) {
            for (Task task : sInstance.tasks.values()) {
                synchronized (task) {
                    task.gen++;
                }
            }
            sInstance.executor.shutdownNow();
        }
        sInstance = new DownloadManager(app, maxTasks);
    }

    /** Sets up one task at a time for the current app when setup was not called for it. */
    public static synchronized DownloadManager getInstance() {
        Context app = Systems.getContext().getApplicationContext();
        if (sInstance == null || sInstance.context != app) {
            setup(app, false, 1);
        }
        return sInstance;
    }

    public static String getDownloadPath() {
        Context context = getInstance().context;
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), "download");
        dir.mkdirs();
        return dir.getPath() + "/";
    }

    /** The downloader is its own controller. */
    public DownloadManager getController() {
        return this;
    }

    public void register(DownloadProxy proxy) {
        proxies.add(proxy);
    }

    public void unregister(DownloadProxy proxy) {
        proxies.remove(proxy);
    }

    /** Starts the download from the beginning, replacing any task of the same key. */
    public void enqueue(Request request) {
        Task task = new Task(request);
        Task old = tasks.put(request.key, task);
        if (old != null) {
            synchronized (old) {
                old.gen++;
            }
        }
        task.part.delete();
        start(task);
    }

    public void pause(String key) {
        Task task = tasks.get(key);
        if (task == null) {
            return;
        }
        synchronized (task) {
            if (task.status == STATUS_PENDING || task.status == STATUS_RUNNING) {
                task.gen++;
                publish(task, STATUS_PAUSED);
            }
        }
    }

    /** Continues a paused or failed download from its part file. */
    public void resume(String key) {
        Task task = tasks.get(key);
        if (task == null) {
            return;
        }
        synchronized (task) {
            if (task.status == STATUS_PAUSED || task.status == STATUS_FAILED) {
                start(task);
            }
        }
    }

    /** Stops the download, deletes its file and part file, forgets it and publishes an empty message. */
    public void remove(String key) {
        Task task = tasks.remove(key);
        if (task == null) {
            return;
        }
        synchronized (task) {
            task.gen++;
            task.part.delete();
            task.target.delete();
            dispatch(new DownloadMsg(key, 0, 0, 0));
        }
    }

    DownloadMsg latest(String key) {
        Task task = tasks.get(key);
        return task == null ? null : task.msg;
    }

    private void start(Task task) {
        synchronized (task) {
            int gen = ++task.gen;
            publish(task, STATUS_PENDING);
            executor.execute(() -> run(task, gen));
        }
    }

    /** Called with the task's lock held, so that no stopped run can publish after its stop. */
    private void publish(Task task, int status) {
        task.status = status;
        task.msg = new DownloadMsg(task.request.key, status, task.current, task.total);
        dispatch(task.msg);
    }

    private void dispatch(DownloadMsg msg) {
        handler.post(() -> {
            for (DownloadProxy proxy : proxies) {
                proxy.publish(msg);
            }
        });
    }

    /** Each file change and message happens under the task's lock and only while gen is still this run's. */
    private void run(Task task, int gen) {
        HttpURLConnection connection = null;
        try {
            long have;
            synchronized (task) {
                if (task.gen != gen) {
                    return;
                }
                have = task.part.length();
                publish(task, STATUS_RUNNING);
            }
            connection = (HttpURLConnection) new URL(task.request.url.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                have = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + task.request.url);
            }
            long length = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            OutputStream out;
            synchronized (task) {
                if (task.gen != gen) {
                    return;
                }
                out = new FileOutputStream(task.part, have > 0);
                task.current = have;
                task.total = length < 0 ? 0 : have + length;
                publish(task, STATUS_RUNNING);
            }
            try {
                byte[] buffer = new byte[16 * 1024];
                long last = System.nanoTime();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    synchronized (task) {
                        if (task.gen != gen) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        task.current += n;
                        if (System.nanoTime() - last >= 300_000_000L) {
                            last = System.nanoTime();
                            publish(task, STATUS_RUNNING);
                        }
                    }
                }
            } finally {
                out.close();
            }
            synchronized (task) {
                if (task.gen != gen) {
                    return;
                }
                if (!task.part.renameTo(task.target)) {
                    throw new IOException("cannot rename " + task.part);
                }
                task.total = task.current;
                publish(task, STATUS_SUCCESSFUL);
            }
        } catch (Exception e) {
            synchronized (task) {
                if (task.gen == gen) {
                    publish(task, STATUS_FAILED);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static class Task {
        final Request request;
        final File target;
        final File part;
        int gen;
        int status;
        long current;
        long total;
        volatile DownloadMsg msg;

        Task(Request request) {
            this.request = request;
            target = new File(request.file.getPath());
            part = new File(target.getPath() + ".part");
        }
    }
}
