// Stand-in for Play Core's feature-module install manager (Play does not serve modules here).
// startInstall succeeds with a new session id, then reports DOWNLOADING (half the bytes) and, a
// second later, INSTALLED to the registered listeners, having added the modules to
// getInstalledModules() (kept for the process). cancelInstall of a session not yet installed stops
// it and reports CANCELED. All reports are posted on the main looper.
package com.google.android.play.core.splitinstall;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplitInstallManager {
    /** Play's session status codes that the stand-in reports. */
    private static final int DOWNLOADING = 2;
    private static final int INSTALLED = 5;
    private static final int CANCELED = 7;

    private static final Set<String> installedModules = new HashSet<>();
    private static int lastSessionId;
    /** The stand-in's size of one module download, in bytes. */
    private static final long MODULE_BYTES = 1024 * 1024;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<SplitInstallStateUpdatedListener> listeners = new ArrayList<>();
    /** The INSTALLED step of each session still running, by session id. */
    private final SparseArray<Runnable> runningSessions = new SparseArray<>();

    SplitInstallManager() {
    }

    public void registerListener(SplitInstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(SplitInstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public Task<Integer> startInstall(final SplitInstallRequest request) {
        final int sessionId = ++lastSessionId;
        final long total = MODULE_BYTES * request.moduleNames.size();
        Task<Integer> task = new Task<>(sessionId);
        // Play also reports PENDING, DOWNLOADED and INSTALLING, and CANCELING before CANCELED.
        // This stub goes straight from DOWNLOADING to INSTALLED.
        handler.post(() -> report(new SplitInstallSessionState(sessionId,
                DOWNLOADING, 0, total / 2, total)));
        Runnable install = () -> {
            runningSessions.remove(sessionId);
            installedModules.addAll(request.moduleNames);
            report(new SplitInstallSessionState(sessionId, INSTALLED, 0,
                    total, total));
        };
        runningSessions.put(sessionId, install);
        handler.postDelayed(install, 1000);
        return task;
    }

    /**
     * Play's cancelInstall returns a Task, but this one returns nothing.
     */
    public void cancelInstall(final int sessionId) {
        Runnable install = runningSessions.get(sessionId);
        if (install == null) {
            return;
        }
        runningSessions.remove(sessionId);
        handler.removeCallbacks(install);
        handler.post(() -> report(new SplitInstallSessionState(sessionId,
                CANCELED, 0, 0, 0)));
    }

    public Set<String> getInstalledModules() {
        return new HashSet<>(installedModules);
    }

    private void report(SplitInstallSessionState state) {
        for (SplitInstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
    }
}
