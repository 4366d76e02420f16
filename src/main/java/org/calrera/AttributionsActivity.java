/*
 * Shows the library attributions screen. The toolbar becomes the action bar, with a fixed title
 * and an up arrow that finishes the activity. An aboutlibraries fragment, limited to a fixed list
 * of library names, is then put into the fragment container.
 */
package org.calrera;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.aboutlibraries.LibsBuilder;

import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class AttributionsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attributions);
        AppUtils.noOp();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.attributions);
        toolbar.setNavigationOnClickListener(view -> finish());


        LibsBuilder aboutLibrariesFragment =  new LibsBuilder();
        // The names restrict which libraries the screen lists, so a dependency that should appear
        // here needs its name added to this list.
        aboutLibrariesFragment.withLibraries("Gson","OkHttp","okio","Support Annotations","ViewPagerIndicator","k2d","mapbox","glide","intellij annotations","multidex","retrofit","volley","Google Maps Android API utility library","IntelliJ IDEA Annotations");


        com.mikepenz.aboutlibraries.ui.LibsSupportFragment libraries = aboutLibrariesFragment.supportFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, so running onCreate again swaps
        // in a fresh list rather than stacking a second one.
        fragmentTransaction.replace(R.id.fragment_container, libraries);
        fragmentTransaction.commit();
    }



}
