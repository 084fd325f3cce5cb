package melvilor.relaxandsleep.whitenoise.utils.log;

import android.content.Context;

/**
 * Logs lines meant for the remote log. There is no server here, so they go to {@link Logger}.
 */
public class RemoteLogger {

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final RemoteLogger INSTANCE = new RemoteLogger();

    private RemoteLogger() {
    }

    public static RemoteLogger getInstance() {
        return INSTANCE;
    }

    public void log(Context context, String msg) {
        // The prefix marks these lines within the shared tag.
        Logger.log("remote: " + msg);
    }
}
