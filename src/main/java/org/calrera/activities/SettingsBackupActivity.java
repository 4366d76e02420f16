/*
 * Shows the backup and restore screen. The activity sets up its toolbar and, on first creation,
 * puts a BackupPreferencesFragment in settings_content. In onCreate the fragment inflates
 * preferences_backup.xml and registers two activity-result launchers whose results go to
 * BackupResultCallback, created with 0 for restore and 1 for backup. Tapping a dialog preference
 * either starts the backup launcher directly or opens a ConfirmDialogFragment that targets the
 * fragment with request code 2 for restore or 3 for remove. The dialog's buttons report through
 * ConfirmClickListener.
 */
package org.calrera.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.r0_2;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import results.ActivityResultLauncher;

import alerts.AlertDialogBuilder;

import preferences.BasePreferenceFragment;
import preferences.PrefsManager;

import org.calrera.ProbusApp;
import org.calrera.dialogs.BackupFavoritesPreferenceDialog;
import org.calrera.dialogs.RemoveFavoritesPreferenceDialog;
import org.calrera.dialogs.RestoreFavoritesPreferenceDialog;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

import ui.BackupResultCallback;
import ui.BaseActivity;
import ui.ConfirmClickListener;

import appbar.ActionBarHelper;

import utils.AppUtils;

public class SettingsBackupActivity extends BaseActivity {
	
	public static final int DEFAULT_VALUE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		Toolbar toolbar = this.findViewById(R.id.toolbar);
		setToolbar(toolbar);
		
		ActionBarHelper actionBarHelper = getActionBarHelper();
		actionBarHelper.setDisplayHomeAsUpEnabled(true);
		actionBarHelper.setDisplayShowTitleEnabled(true);
		actionBarHelper.setTitle(R.string.settings_app_data_backup_restore);
		toolbar.setNavigationOnClickListener(new ClickListener(this, ClickListener.UP));
		
		// The fragment is added only on first creation; on recreation it is restored.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = h.a();
			androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
			transaction.d(new BackupPreferencesFragment(), R.id.settings_content);
			transaction.f(false);
		}
	}

    /**
     * Toolbar navigation handler. Only type UP finishes the activity; any other value makes a
     * click do nothing.
     */
    static final class ClickListener implements View.OnClickListener {

	    public final static int UP = 1;
	    private final SettingsBackupActivity activity;
        private final int type;

        public ClickListener(SettingsBackupActivity activity, int type) {
            this.activity = activity;
            this.type = type;
        }

        @Override
	    public void onClick(View v) {
	    	if (type == UP) {
	    		activity.finish();
	    	}
	    }
	}

    /**
	 * Handles the backup, restore and remove favourites preferences.
	 */
	public static class BackupPreferencesFragment extends BasePreferenceFragment 
			implements PreferenceCallbacks {
		
		public static final int DEFAULT_VALUE = 0;

        public ActivityResultLauncher restoreLauncher;
        public ActivityResultLauncher backupLauncher;

		@Override
        public void onDisplayPreferenceDialog(Preference preference) {
        
        	ConfirmDialogFragment f = null;
            // Backup skips the confirm dialog. With a favourites count of zero or less it only
            // shows a toast; otherwise it starts the backup launcher with null input. Either way
            // the method returns here.
            if (preference instanceof BackupFavoritesPreferenceDialog) {
            	if (ProbusApp.instance.favouritesManager.count() <= 0) {
            		AppUtils.showToast(this.getActivity(), R.string.no_favourites_to_backup);
            	}
            	else {
                    backupLauncher.launch(null);
            	}
            	return;
            }	            
            else if (preference instanceof RestoreFavoritesPreferenceDialog) {
        		// Restore and remove build the same dialog from the preference's U and V values;
        		// both must be non-null, or toString throws a NullPointerException. The two cases
        		// differ only in their request code, 2 or 3.
        		DialogPreference dialogPreference = (RestoreFavoritesPreferenceDialog) preference;
        		String title = dialogPreference.U.toString();
        		String msg = dialogPreference.V.toString();
        		f = new ConfirmDialogFragment();
        		Bundle args = new Bundle();
        		args.putString("msg", msg);
        		args.putString("title", title);
        		f.setArguments(args);
            	f.setTargetFragment(this, 2);
            }
            if (preference instanceof RemoveFavoritesPreferenceDialog) {
        		DialogPreference dialogPreference = (RemoveFavoritesPreferenceDialog) preference;
        		String title = dialogPreference.U.toString();
        		String msg = dialogPreference.V.toString();
        		f = new ConfirmDialogFragment();
        		Bundle args = new Bundle();
        		args.putString("msg", msg);
        		args.putString("title", title);
        		f.setArguments(args);
            	f.setTargetFragment(this, 3);
            }
            // Any other preference type leaves f null and no dialog is shown; there is no fallback
            // to the default preference dialog here.
            if (f != null) {
            	f.show(getParentFragmentManager(), "backup_restore_dialog");
            }
        }
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The launchers are registered in onCreate because the activity-result API requires
			// registration before the fragment is started.
			super.onCreate(savedInstanceState);
			PrefsManager prefManager = preferenceManager;
	        if (prefManager == null) {
	            throw new RuntimeException("This should be called after super.onCreate.");
	        }
	        
	        setPreferenceScreen(prefManager.inflate(requireContext(), R.xml.preferences_backup, preferenceManager.preferenceScreen));

            restoreLauncher =
                    registerForActivityResult(new r0_2(),
                            new BackupResultCallback(this, 0));

            backupLauncher =
                    registerForActivityResult(new r0_2(null),
                            new BackupResultCallback(this, 1));
        }
		
		/**
		 * Left empty because onCreate already sets the preference screen.
		 */
		@Override 
		public void onCreatePreferences(String rootKey) {}
	}
	
	/**
	 * Confirmation dialog for restoring or removing favourites.
	 */
	public static class ConfirmDialogFragment extends DialogFragment  {

		public static final int DEFAULT_VALUE = 0;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		        
			// The arguments bundle must be set with title and msg. A null or empty msg leaves the
			// dialog with only its title.
			String title = getArguments().getString("title");
			String msg = getArguments().getString("msg");

			AlertDialogBuilder builder =
					new AlertDialogBuilder(getActivity(), R.style.ThemeOverlay_App_MaterialAlertDialog);

			if(!TextUtils.isEmpty(msg)) {
				builder.setMessage(msg);
			}
			builder.setTitle(title);

			// OK and Cancel both go through ConfirmClickListener, told apart by 0 and 1.
			builder.setPositiveButton(android.R.string.ok, new ConfirmClickListener(this, 0));
			builder.setNegativeButton(android.R.string.cancel, new ConfirmClickListener(this, 1));

			return builder.create();
		}
		
	}
		
}
