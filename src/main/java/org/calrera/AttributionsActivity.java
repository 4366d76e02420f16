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
        actionBar.f(true);
        actionBar.d(true);
        // The title must be set after setSupportActionBar, or the action bar is null.
        actionBar.b(R.string.attributions);
        toolbar.setNavigationOnClickListener(view -> finish());


        LibsBuilder aboutLibrariesFragment =  new LibsBuilder();
        // These names are passed to the builder before the fragment is made from it.
        aboutLibrariesFragment.a("Gson","OkHttp","okio","Support Annotations","ViewPagerIndicator","k2d","mapbox","glide","intellij annotations","multidex","retrofit","volley","Google Maps Android API utility library","IntelliJ IDEA Annotations");


        com.mikepenz.aboutlibraries.ui.a_2 libraries = aboutLibrariesFragment.a();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().a();
        fragmentTransaction.b(R.id.fragment_container, libraries);
        // The transaction is committed only after the fragment is placed in fragment_container.
        fragmentTransaction.a();
    }



}
