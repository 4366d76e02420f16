/*
 * Shows the list of libraries used by the app under a toolbar whose back arrow closes the
 * activity. It fills a LibsConfig, stores it in a Bundle, and hands that to a LibsSupportFragment
 * placed in fragment_container.
 */
package org.calrera.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.aboutlibraries.ui.LibsSupportFragment;

import libs.LibsConfig;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

import base.BaseActivity;
import v2.ActionBarHelper;

public class AttributionsActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.attributions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBarHelper ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setTitle(R.string.attributions);
        toolbar.setNavigationOnClickListener(v -> finish());

        LibsConfig libsConfiguration = new LibsConfig();
        // Each option assigned here also sets its matching Set flag to true, and that pairing
        // holds for every option below.
        libsConfiguration.aboutShowIcon = Boolean.TRUE;
        libsConfiguration.aboutShowIconSet = true;
        libsConfiguration.showLicense = Boolean.TRUE;
        libsConfiguration.showLicenseSet = true;
        libsConfiguration.aboutShowVersion = Boolean.TRUE;
        libsConfiguration.aboutShowVersionSet = true;
        libsConfiguration.showVersion = Boolean.TRUE;
        libsConfiguration.showVersionSet = true;
        String appName = getString(R.string.app_name);
        libsConfiguration.aboutAppName = appName;
        libsConfiguration.aboutAppNameSet = true;
        // This sets aboutShowVersion and its flag to the same values they already hold, so the
        // configuration does not change.
        libsConfiguration.aboutShowVersion = Boolean.TRUE;
        libsConfiguration.aboutShowVersionSet = true;

        Bundle libFragmentConfig = new Bundle();
        // putSerializable requires LibsConfig to be Serializable; it is stored under the key
        // "data".
        libFragmentConfig.putSerializable("data", libsConfiguration);
        LibsSupportFragment fragment = new LibsSupportFragment();
        fragment.setArguments(libFragmentConfig);

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container before adding this one.
        tx.replace(R.id.fragment_container, fragment);

        // commit does not run the transaction at once; it is queued to run later on the main
        // thread.
        tx.commit();
    }
}
