package melvilor.relaxandsleep.whitenoise.debug;

/**
 * App-wide debug switch (ads then skip their time limits). Off in the app; only tests turn it on.
 */
public class DebugConfig {

    /**
     * Left non-final so tests can switch it on at run time.
     */
    public static boolean enabled = false;
}
