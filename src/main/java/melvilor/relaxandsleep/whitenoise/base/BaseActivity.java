package melvilor.relaxandsleep.whitenoise.base;

import android.content.Context;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

/**
 * Base of the app's screens: a page name for the logs and a plain full-screen window.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract String getPageName();

    /**
     * Called by subclasses right after setContentView.
     */
    protected void initWindow() {
        // Hides the status bar for this window only.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every screen logs its page name on each resume.
        Logger.debug("onResume " + getPageName());
    }
}
