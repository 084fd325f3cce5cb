package melvilor.relaxandsleep.whitenoise.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import melvilor.relaxandsleep.whitenoise.service.SoundService;

/**
 * Screen that talks to SoundService. The service is started as well as bound, so playback goes on
 * after the screen is gone.
 */
public abstract class BindSoundServiceActivity extends BaseActivity {

    protected boolean isBound;
    protected SoundService.SoundBinder soundService;
    private boolean bindRequested;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only SoundService's own binder counts (a test host may hand over none).
            if (service instanceof SoundService.SoundBinder) {
                // The fields are set before onServiceConnectedInit, so subclasses can use
                // soundService there.
                soundService = (SoundService.SoundBinder) service;
                isBound = true;
                onServiceConnectedInit();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect soundService is null. Code using it must check isBound or null
            // first.
            isBound = false;
            soundService = null;
        }
    };

    protected void bindSoundService() {
        Intent intent = new Intent(this, SoundService.class);
        startService(intent);
        // The result is kept so that unbindService runs only for a bind the system accepted.
        bindRequested = bindService(intent, connection, BIND_AUTO_CREATE);
    }

    /**
     * Runs once the service is connected: isBound and soundService are set.
     */
    protected abstract void onServiceConnectedInit();

    @Override
    protected void onDestroy() {
        if (bindRequested) {
            unbindService(connection);
            // Cleared so that a second onDestroy does not unbind again.
            bindRequested = false;
        }
        isBound = false;
        super.onDestroy();
    }
}
