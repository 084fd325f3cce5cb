// Stand-in for Play Core's install state listener: gets every state change of the install sessions.
package com.google.android.play.core.splitinstall;

public interface SplitInstallStateUpdatedListener {
    void onStateUpdate(SplitInstallSessionState state);
}
