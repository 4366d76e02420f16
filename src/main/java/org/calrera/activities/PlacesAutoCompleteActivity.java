/*
 * Builds the place search screen. It reads an optional hint and a prefilled query from the
 * launching intent, wires the search box to a SearchTextWatcher and an EditorActionListener, and
 * lists suggestions in a vertical RecyclerView backed by a PlacesAdapter. The places list survives
 * recreation under the "places" key: onSaveInstanceState writes the field, and onCreate copies it
 * back into the adapter before the adapter is attached. The my_pos view goes to the empty-view
 * setup along with this activity, and it also gets its own click listener.
 */
package org.calrera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import helpers.PlacesHelper;

import listeners.ClearTextListener;

import java.util.ArrayList;

import org.calrera.EmptyRecyclerView;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

import ui.ActivityClickListener;
import ui.BaseActivity;
import ui.EditorActionListener;
import ui.SearchTextWatcher;

import runnables.TaskRunnable;

import adapters.PlacesAdapter;

import appbar.ActionBarHelper;

import utils.AppUtils;

/**
 * Search screen that lists place suggestions for the text typed by the user.
 */
public class PlacesAutoCompleteActivity extends BaseActivity  {
		
    public static final int DEFAULT_VALUE = 0;
	
	public RecyclerView recyclerView = null;
	public PlacesAdapter adapter = null;
	/**
	 * Set only from saved state in the shown code, so it stays null on a fresh start and is saved
	 * back as null.
	 */
	public ArrayList<Parcelable> places = null;
	public PlacesHelper placesHelper;
	public boolean hasLocationPermission;
	public boolean showResults = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The permission is checked once, at creation; granting it later while the screen is open
        // does not change this flag.
        hasLocationPermission = AppUtils.isLocationPermissionGranted(this);

		setContentView(R.layout.search_address);
        Toolbar toolbar = PlacesAutoCompleteActivity.this.findViewById(R.id.toolbar);
        setToolbar(toolbar);
        ActionBarHelper actionBarHelper = getActionBarHelper();
        actionBarHelper.setDisplayShowTitleEnabled(false);
        actionBarHelper.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new ActivityClickListener(this, 0));

		Intent intent = this.getIntent();
		String titleHint = intent.getStringExtra("title_hint");
        String searchText = intent.getStringExtra("search_text");
		
		final EditText searchBox = findViewById(R.id.autocomplete_places);
		if (!TextUtils.isEmpty(titleHint)) {
			searchBox.setHint(titleHint);
		}
        if (!TextUtils.isEmpty(searchText)) {
            searchBox.setText(searchText);
            // Puts the caret after the prefilled text so typing continues the query. For example,
            // "London" puts it at index 6.
            searchBox.setSelection(searchText.length());
            if (searchText.length() > 0 && !TextUtils.isDigitsOnly(searchText)) {
                showResults = false;
            }
        }
        ImageView cross = findViewById(R.id.cross);
        cross.setOnClickListener(new ClearTextListener(5, this, searchBox));

		adapter = new PlacesAdapter(this, new TaskRunnable(this, 27));

		recyclerView = findViewById(R.id.recyclerView);
		LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(llm);

        final View myPos = findViewById(R.id.my_pos);

        final View emptyView = findViewById(R.id.EmptyView);
        // The cast requires the layout's recyclerView to be an EmptyRecyclerView; otherwise
        // onCreate fails with a ClassCastException.
        final EmptyRecyclerView erv = (EmptyRecyclerView)  recyclerView;
        erv.setEmptyView(emptyView, new androidx.fragment.app.d_2(15, this, myPos));

        myPos.setOnClickListener(new ActivityClickListener(this, 1));

		// On recreation the saved rows are copied into the adapter before setAdapter, so they
		// appear without a new search. A missing key leaves places null and the adapter empty.
		if (savedInstanceState != null) {
			places = savedInstanceState.getParcelableArrayList("places");
			if (places != null) {
				adapter.items.clear();
				adapter.items.addAll(places);
				adapter.notifyDataSetChanged();
			}
		}
		
		recyclerView.setAdapter(adapter);

		// The text listeners are added after the prefilled setText above, so setting the initial
		// query does not reach them.
		searchBox.addTextChangedListener(new SearchTextWatcher(this));
		searchBox.setOnEditorActionListener(new EditorActionListener());
		
		placesHelper = new PlacesHelper(this, 6);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("places", places);
	}

}
