/*
 * Lets the user back up and restore favourite stops, with the screen gated on the
 * WRITE_EXTERNAL_STORAGE permission. The activity checks the permission in onCreate: if a denial
 * was recorded earlier it shows BackupPermissionFragment, otherwise it asks, and
 * onRequestPermissionsResult swaps in either the preferences fragment or the permission fragment.
 * onResume puts a fresh BackupRestorePrefsFragment in place whenever the permission is granted.
 * That fragment replaces the default preference dialogs with BackupRestoreDialog, tagging it with
 * request code 1 for backup or 2 for restore, and the dialog reports the user's choice back to it
 * through the target-fragment listener interface. The backup file path is built in three places
 * from the same external-storage and package-name pattern.
 */
package org.calrera;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;

import org.calrera.activities.BaseActivity;
import org.calrera.data.ServiceLocator;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.utils.AppPrefs;

public class SettingsBackupActivity extends BaseActivity {

    /**
     * Shown in place of the settings when the permission is missing; its button either asks again
     * or sends the user to the app's system settings page.
     */
    public static class BackupPermissionFragment extends Fragment {
        public static BackupPermissionFragment newInstance() {
            return new BackupPermissionFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.backup_permisssion_content, container, false);
            View button = view.findViewById(R.id.button);
            button.setOnClickListener(v -> {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //Permission denied and set to not ask again by user. Deep link into settings page
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The settings page opens in a new task; when the user returns, the activity's
                    // onResume checks the permission again and shows the preferences if it was
                    // granted.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(i);
                } else {
                    // The request is made on the host activity, so the result arrives in the
                    // activity's onRequestPermissionsResult, which swaps the content fragment.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            LOCATION_PERMISSION_REQUEST_CODE);
                }
            });


            return view;

        }
    }

    public static class BackupRestoreDialog extends DialogFragment {
        interface BackupRestoreDialogListener {
            void onConfirm(int requestCode);
            void onCancel(int requestCode);
        }

        /**
         * Title and message go into the arguments bundle so they are restored with the fragment
         * when it is recreated.
         */
        public static BackupRestoreDialog newInstance(String title, String msg) {
            BackupRestoreDialog dialog = new BackupRestoreDialog();

            Bundle args = new Bundle();
            args.putString("msg", msg);
            args.putString("title", title);
            dialog.setArguments(args);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String msg = getArguments().getString("msg");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // An empty message is left out, so the backup dialog, which passes "", shows only a
            // title and the two buttons.
            if (!TextUtils.isEmpty(msg))
                builder.setMessage(msg);
            builder.setTitle(title)
                    .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                        // The target fragment must implement BackupRestoreDialogListener;
                        // setTargetFragment supplies both it and the request code passed back
                        // here.
                        BackupRestoreDialogListener listener = (BackupRestoreDialogListener) getTargetFragment();
                        listener.onConfirm(getTargetRequestCode());
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog1, which) -> {
                        BackupRestoreDialogListener listener = (BackupRestoreDialogListener) getTargetFragment();
                        listener.onCancel(getTargetRequestCode());
                    });

            return builder.create();
        }
    }


    public static class BackupRestorePrefsFragment extends PreferenceFragmentCompat implements BackupRestoreDialog.BackupRestoreDialogListener {
        /**
         * Left empty because the preferences are inflated in onCreate instead.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            BackupRestoreDialog dialog = null;

            // Request code 1 marks a backup confirmation; onConfirm switches on these codes.
            if (preference instanceof BackupFavoritesPreferenceDialog) {
                BackupFavoritesPreferenceDialog targetPref = (BackupFavoritesPreferenceDialog) preference;
                dialog = BackupRestoreDialog.newInstance(targetPref.getDialogTitle().toString(), "");
                dialog.setTargetFragment(this, 1);
            }

            // Request code 2 marks a restore; unlike backup, it also shows the preference's dialog
            // message.
            if (preference instanceof RestoreFavoritesPreferenceDialog) {
                RestoreFavoritesPreferenceDialog targetPref = (RestoreFavoritesPreferenceDialog) preference;
                dialog = BackupRestoreDialog.newInstance(targetPref.getDialogTitle().toString(), targetPref.getDialogMessage().toString());
                dialog.setTargetFragment(this, 2);
            }

            // The superclass is not called, so any other dialog preference type shows no dialog
            // here.
            if (dialog != null)
                dialog.show(getFragmentManager(), "backup_restore_dialog");
        }

        @Override
        public void onConfirm(int requestCode) {

            if (requestCode == 1) {
                //Backup pressed.

                StopListManager favStopsManager = ServiceLocator.getInstance().getStopListManager();

                // With no manager or zero stops, nothing is written and no toast appears.
                if (favStopsManager != null && favStopsManager.getStopCount() > 0) {
                    favStopsManager.backupStops();

                    String data = Environment.getExternalStorageDirectory() + "/" + getContext().getPackageName() + "/backup/probus.stops";

                    // updateRestoreStatus may have disabled restore when no file existed, so a
                    // fresh backup points it at the new file and enables it again.
                    Preference restoreTargetPref = getPreferenceManager().findPreference((CharSequence) "favorites_restore");
                    restoreTargetPref.setSummary(data);
                    restoreTargetPref.setEnabled(true);

                    AppUtils.showToast(getActivity(), R.string.favourites_backedup);
                }
            } else if (requestCode == 2) {
                // Restore Pressed.
                ServiceLocator serviceLocator = ServiceLocator.getInstance();
                // Restore is called directly, and the success toast follows unconditionally.
                serviceLocator.getStopListManager().restoreStops();

                AppUtils.showToast(getActivity(), R.string.favourites_restored);
            }
        }

        /**
         * Cancelling either dialog does nothing.
         */
        @Override
        public void onCancel(int requestCode) {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_backup);


            // The summary is the external storage root, then the package name, then
            // backup/probus.stops.
            String data = Environment.getExternalStorageDirectory() + "/" + getActivity().getPackageName() + "/backup/probus.stops";

            Preference targetPref = findPreference("favorites_backup");
            targetPref.setSummary(data);
        }

        /**
         * Runs on each resume, so the restore entry follows whether the backup file currently
         * exists.
         */
        private void updateRestoreStatus() {
            Preference restoreTargetPref = findPreference("favorites_restore");
            String path = Environment.getExternalStorageDirectory() + "/" + getActivity().getPackageName() + "/backup/probus.stops";

            try {
                File f = new File(path);
                if (f.exists()) {
                    // When the file exists only the summary changes; the enabled state stays as it
                    // was.
                    restoreTargetPref.setSummary(path);
                } else {
                    restoreTargetPref.setSummary(getString(R.string.settings_app_data_no_backup_found));
                    // A missing file disables restore until a backup in onConfirm enables it
                    // again.
                    restoreTargetPref.setEnabled(false);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            updateRestoreStatus();
        }
    }

    /**
     * Used as the request code for the storage permission request, both here and in
     * BackupPermissionFragment, so results can be matched in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.noOp();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.settings_app_data_backup_restore);
        toolbar.setNavigationOnClickListener(v -> finish());

        // When the permission is already granted nothing is added here; onResume puts the
        // preferences fragment in place.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

            // After a recorded denial the explanation fragment is shown instead of prompting again
            // straight away.
            if (AppPrefs.isBackupPermissionDenied(this)) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.settings_content,
                        BackupPermissionFragment.newInstance());
                ft.commit();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, LOCATION_PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {

            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.settings_content,
                        new BackupRestorePrefsFragment());
                // commitAllowingStateLoss lets the swap go through even if the activity's state
                // was already saved, where commit would throw.
                ft.commitAllowingStateLoss();
            } else {
                // Recording the denial makes the next onCreate show the explanation fragment
                // instead of requesting again.
                AppPrefs.setBackupPermissionDenied(this);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.settings_content,
                        BackupPermissionFragment.newInstance());
                ft.commitAllowingStateLoss();
                AppUtils.logMessage("location permission denied");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.noOp();

        // Runs after every return to the screen, including from the system settings page, so a
        // permission granted there shows the preferences at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            // While the backup or restore dialog is showing, the fragment is left alone so the
            // dialog's target fragment, which receives its callbacks, is not replaced.
            if (fragmentManager.findFragmentByTag("backup_restore_dialog") == null) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.settings_content,
                        new BackupRestorePrefsFragment());
                ft.commit();
            }
        }
    }
}
