package base;

import android.app.ListActivity;
import android.os.Bundle;

import app.viewer.AppContextHolder;

/**
 * Base of the list screens: as {@link BaseActivity}, the screen finishes and skips its set-up
 * when the app's set-up has not run.
 */
public class ViewerActivity extends ListActivity {
    protected boolean skipInitialization;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skipInitialization = AppContextHolder.appContext == null;
        if (skipInitialization) {
            finish();
        }
    }
}
