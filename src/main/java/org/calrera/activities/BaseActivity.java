/*
 * Common base for the app's activities. It picks the dark or light theme from the night-mode
 * preference before the superclass onCreate, and makes the status bar transparent for
 * MainActivity. It also holds a progress dialog and a ProgressTask that other code sets and reads.
 */
package org.calrera.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import org.calrera.MainActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.utils.AppPrefs;
import org.calrera.utils.ProgressTask;

public abstract class BaseActivity extends AppCompatActivity {

    private ProgressDialog progressDialog = null;
    private ProgressTask utilsHelper = null;

    /**
     * The dialog accessors are synchronized, so a dialog set on one thread is seen by a get on
     * another.
     */
    public synchronized void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public synchronized ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public ProgressTask getUtilsHelper() {
        return utilsHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in place before any view is
        // inflated.
        if (AppPrefs.isNightMode(this)) {
            setTheme(R.style.Theme_Styled_Dark);
        } else {
            setTheme(R.style.Theme_Styled);
        }
        // The status bar colour call exists only from Lollipop on; all other activities keep the
        // theme's status bar.
        if ((this instanceof MainActivity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        super.onCreate(savedInstanceState);
    }

    public void setUtilsHelper(ProgressTask utilsHelper) {
        this.utilsHelper = utilsHelper;
    }
}
