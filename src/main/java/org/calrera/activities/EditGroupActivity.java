/*
 * Creates or edits a named group of stops. A "stop_id" extra starts a new group seeded with that
 * stop; otherwise the group given by "group_id" is loaded from the StopListManager. The stop list
 * can be reordered by dragging through an ItemTouchHelper fed by EditGroupCallback. The menu's
 * save item writes the group back, and the adapter's current order is kept across recreation under
 * "stopids". Leaving by back or the toolbar arrow returns RESULT_CANCELED.
 */
package org.calrera.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.calrera.AppUtils;
import org.calrera.EmptyRecyclerView;
import org.calrera.StopListManager;
import org.calrera.adapters.EditStopsAdapter;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.ServiceLocator;

public class EditGroupActivity extends BaseActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    /**
     * True when a stop id came in the intent, which selects the new-group path for loading and
     * saving.
     */
    private boolean addingStop = false;
    private ArrayList<String> stopIds = new ArrayList<>();
    /**
     * Id of the group being edited; -1 when the extra is absent.
     */
    private long groupId = -1;
    private EditStopsAdapter stopAdapter = null;
    private TextInputEditText groupNameEdit = null;
    private TextInputLayout groupNameLayout = null;
    /**
     * Package-visible so EditGroupCallback can start drags on it; set in setupViews.
     */
    androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper = null;

    @Override
    public void onBackPressed() {
        // The result is set before super, which finishes the activity.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.noOp();
        // An empty or absent stop id means an existing group is being edited.
        String stopIdStr = getIntent().getExtras().getString("stop_id", "");
        if (!TextUtils.isEmpty(stopIdStr)) {
            this.stopIds.add(stopIdStr);
            addingStop = true;
        }
        groupId = getIntent().getExtras().getLong("group_id", -1);
        setupViews(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the save action checked in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.save_options)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_check_white_24dp));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An empty name shows the error and keeps the activity open. Otherwise the adapter's
        // current order is saved, as a new group or as an update under groupId. A failed save is
        // only logged, and RESULT_OK is returned either way.
        if (id == 1) {
            String groupName = groupNameEdit.getText().toString();
            StopListManager.StopGroup group = new StopListManager.StopGroup(groupName);
            if (!TextUtils.isEmpty(groupName)) {
                if (addingStop) {
                    group.setStopIds(stopAdapter.getStopIds());
                    if (ServiceLocator.getInstance().getStopListManager().addStopGroup(group) == -1) {
                        AppUtils.logMessage("can't add stop");
                    }
                } else {
                    group.setStopIds(stopAdapter.getStopIds());
                    group.setId(groupId);
                    if (!ServiceLocator.getInstance().getStopListManager().updateStopGroup(group)) {
                        AppUtils.logMessage("can't add stop");
                    }
                }
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                groupNameLayout.setError(getString(R.string.group_name_error));
            }
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppUtils.noOp();
        super.onSaveInstanceState(outState);
        // Saves the order as edited in the adapter, so recreation keeps the drags made so far.
        outState.putStringArrayList("stopids", this.stopAdapter.getStopIds());
    }

    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.edit_group);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.edit_group);
        toolbar.setNavigationOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
        groupNameEdit = findViewById(R.id.group_name);
        groupNameLayout = findViewById(R.id.group_name_layout);
        RecyclerView recyclerView = findViewById(R.id.stop_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        stopAdapter = new EditStopsAdapter(this, new EditGroupCallback(this));
        EditStopsAdapter.StopTouchCallback touchCallback =
                new EditStopsAdapter.StopTouchCallback(this.stopAdapter);
        itemTouchHelper = new androidx.recyclerview.widget.ItemTouchHelper(touchCallback);
        recyclerView.setAdapter(stopAdapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // A new group always starts from the intent's stop. When editing, a saved order takes
        // precedence over the stored group; if the group is not found, the list and name stay
        // empty.
        if (addingStop) {
            stopAdapter.setStops(stopIds);
        } else {
            StopListManager.StopGroup group = ServiceLocator.getInstance().getStopListManager().getStopGroup(groupId);
            if (group != null) {
                if (savedInstanceState != null) {
                    stopIds = savedInstanceState.getStringArrayList("stopids");
                } else {
                    stopIds = group.getStopIds();
                }
                stopAdapter.setStops(stopIds);
                groupNameEdit.setText(group.getName());
                // The keyboard stays hidden when the name is already filled in.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }
        View emptyStopsView = findViewById(R.id.empty_stop_list);
        EmptyRecyclerView stopListView = (EmptyRecyclerView) recyclerView;
        // Hides the stops label when the list is empty.
        stopListView.setEmptyView(emptyStopsView, empty -> {
            AppUtils.noOp();
            if (empty) {
                findViewById(R.id.stops_label).setVisibility(View.GONE);
            }
        });
        groupNameEdit.addTextChangedListener(new GroupNameWatcher(this));
        // Checks the name when the field loses focus, so the error can appear without any typing.
        groupNameEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) validateName(((EditText) v).getText());
        });
    }

    /**
     * Clears the name error for non-empty text and sets it for empty text.
     */
    void validateName(Editable s) {
        if (!TextUtils.isEmpty(s)) {
            groupNameLayout.setError(null);
        } else {
            groupNameLayout.setError(getString(R.string.group_name_error));
        }
    }
}
