/*
 * Downloads a list of sounds one file at a time on a new thread per start, each into the file
 * MixManager names for it, and reports back on the main thread. A start through DownloadBinder
 * first stops any running task. Stopping only raises that task's cancelled flag, which the copy
 * loop, the step after each file and every posted callback check, so a stopped task delivers
 * nothing more. Callbacks come as onSuccess per finished file, then onComplete; the first
 * IOException sends onFailure and ends the run, leaving later items not downloaded.
 */
package melvilor.relaxandsleep.whitenoise.dynamic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.base.data.model.SoundItem;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.util.SharedPrefs;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

/**
 * Bound service that downloads sound files from the sound base URL (string resource
 * sound_base_url, overridden by the pref pref_key_sound_base_url) into the app's files, one after
 * the other on a background thread. Callbacks arrive on the main thread.
 */
public class SoundDownloadService extends Service {

    private final DownloadBinder binder = new DownloadBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The running download; replaced by each start, so a stopped one stays stopped. */
    private DownloadTask task;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stopping here keeps a running task from posting callbacks after the service is gone.
        binder.stopDownload();
        super.onDestroy();
    }

    public class DownloadBinder extends Binder {

        public void startDownload(List<SoundItem> items, DownloadCallback callback) {
            // Stopping the previous task first means callbacks from an earlier start are dropped.
            stopDownload();
            task = new DownloadTask(items, callback);
            new Thread(task).start();
        }

        public void stopDownload() {
            if (task != null) {
                // The old thread keeps running until its next cancelled check; clearing task only
                // drops this reference.
                task.cancelled = true;
                task = null;
            }
        }
    }

    public interface DownloadCallback {
        void onSuccess(SoundItem soundItem);

        void onFailure(String message);

        void onComplete();
    }

    private class DownloadTask implements Runnable {
        private final List<SoundItem> items;
        private final DownloadCallback callback;
        /**
         * volatile because it is written on the caller's thread and read on the download thread.
         */
        volatile boolean cancelled = false;

        DownloadTask(List<SoundItem> items, DownloadCallback callback) {
            this.items = items;
            this.callback = callback;
        }

        @Override
        public void run() {
            String baseUrl = SharedPrefs.getInstance(SoundDownloadService.this)
                    .getString("pref_key_sound_base_url", getString(R.string.sound_base_url));
            // An empty list goes straight to onComplete.
            for (SoundItem item : items) {
                try {
                    download(baseUrl + item.getFile(),
                            MixManager.getInstance(SoundDownloadService.this).getSoundFile(SoundDownloadService.this, item));
                } catch (IOException e) {
                    Logger.debug("download " + item.getFile() + " failed: " + e);
                    post(() -> callback.onFailure(e.toString()));
                    return;
                }
                // A stop during the copy makes download return normally with the temp file
                // deleted, so this check keeps that file from being reported as a success.
                if (cancelled) {
                    return;
                }
                post(() -> {
                    MixManager.getInstance(SoundDownloadService.this).refreshSoundData(SoundDownloadService.this);
                    callback.onSuccess(item);
                });
            }
            post(callback::onComplete);
        }

        /**
         * Writes to a temporary file first, so a broken download never counts as downloaded.
         */
        private void download(String url, File target) throws IOException {
            target.getParentFile().mkdirs();
            File tmp = new File(target.getPath() + ".tmp");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // An HTTP error status makes getInputStream throw IOException, which ends the whole
            // run with onFailure.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read, so a stop takes effect within one
                // 8192-byte chunk once the current read returns.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            if (cancelled) {
                tmp.delete();
            } else if (!tmp.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
        }

        /** Runs on the main thread unless the download has been stopped meanwhile. */
        private void post(Runnable r) {
            handler.post(() -> {
                if (!cancelled) {
                    r.run();
                }
            });
        }
    }
}
