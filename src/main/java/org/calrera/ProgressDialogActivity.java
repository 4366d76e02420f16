/*
 * Abstract activity base that stores a progress dialog and a ProgressTask callback handed in from
 * outside. The dialog accessors are synchronized on the activity, so a dialog set on one thread is
 * visible to getProgressDialog on another.
 */
package org.calrera;

import android.app.ProgressDialog;

import org.calrera.activities.BaseActivity;
import org.calrera.utils.ProgressTask;

public abstract class ProgressDialogActivity extends BaseActivity {

    private ProgressDialog progressDialog2 = null;
    private ProgressTask callback = null;

    @Override
    public synchronized void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog2 = progressDialog;
    }

    @Override
    public synchronized ProgressDialog getProgressDialog() {
       return progressDialog2;
    }

    @Override
    public void setUtilsHelper(ProgressTask callback) {
        this.callback = callback;
    }
}
