/*
 * Shows the stored stop groups so that the stop passed in the "stop_id" extra can be added to one
 * of them. onCreate reads the extra, then setupViews builds the toolbar and the group list from
 * the stop list manager. A tap on a group comes back through onGroupClicked, which adds the stop
 * and closes the screen on success. The add button opens EditGroupActivity with the same stop id
 * under request code 1, and onActivityResult closes this screen as well when that returns
 * RESULT_OK.
 */
package org.calrera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

import org.calrera.AppUtils;
import org.calrera.EmptyRecyclerView;
import org.calrera.StopListManager;
import org.calrera.adapters.FavouriteGroupsAdapter;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.ServiceLocator;

public class AddGroupActivity extends BaseActivity implements FavouriteGroupsAdapter.GroupActionListener {

    /**
     * Set once in onCreate; when it is null or empty, onGroupClicked ignores every tap.
     */
    private String stopId = null;
    private FavouriteGroupsAdapter groupAdapter = null;

    private void setupViews() {
        setContentView(R.layout.add_groups);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.select_group);
        toolbar.setNavigationOnClickListener(view -> finish());

        final EmptyRecyclerView groupList = findViewById(R.id.group_list);
        groupList.setLayoutManager(new LinearLayoutManager(this));
        groupList.setHasFixedSize(true);
        // This activity is both the context and the listener whose onGroupClicked receives the
        // taps on groups.
        groupAdapter = new FavouriteGroupsAdapter(this, this, true);
        groupList.setAdapter(groupAdapter);
        final ArrayList<StopListManager.StopGroup> groups = ServiceLocator.getInstance().getStopListManager().getStopGroups();
        groupAdapter.setGroups(groups);
        groupList.setEmptyView(findViewById(R.id.empty_groups), new AddGroupEmptyListener(this));

        findViewById(R.id.add_group).setOnClickListener(view -> {
            final Intent intent = new Intent(this, EditGroupActivity.class);
            intent.putExtra("stop_id", stopId);
            try {
                // Request code 1 has to match the check in onActivityResult; an exception from the
                // launch is reported instead of crashing the screen.
                startActivityForResult(intent, 1);
            } catch (Exception exception) {
                AppUtils.reportError(exception);
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        AppUtils.logMessage("request code " + requestCode);
        // Only a successful return from the EditGroupActivity launch closes this screen; a cancel
        // leaves the group list open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.noOp();
        // getExtras() is used without a null check, so the activity must be started with an extras
        // bundle.
        stopId = getIntent().getExtras().getString("stop_id");
        setupViews();
    }

    @Override
    public void onGroupClicked(long groupId) {
        // A group id of zero or below, or a missing stop, is rejected before the manager is
        // called.
        if (groupId <= 0 || TextUtils.isEmpty(stopId)) {
            AppUtils.logMessage("not a valid group");
            return;
        }
        final StopListManager.AddStopResult result = ServiceLocator.getInstance().getStopListManager().addStopToGroup(groupId, stopId);
        switch (result) {
            case GROUP_FULL:
                // The limit shown in the message is the fixed number 5 inserted as text, not a
                // value read from the manager.
                AppUtils.showCenteredText(this, String.format(getString(R.string.group_full), Integer.toString(5)));
                break;
            case STOP_ID_EXISTS:
                AppUtils.showCenteredToast(this, R.string.stop_already_in_group);
                break;
            case OK:
                finish();
                break;
            // Any other result only logs, and the screen stays open.
            default:
                AppUtils.logMessage("not a valid group");
                break;
        }
    }

    /**
     * Left empty because this screen only picks a group; arrival requests and deletes from the
     * adapter are ignored.
     */
    @Override
    public void onArrivalsRequested(long groupId, ArrayList<String> stopIds) {
    }

    @Override
    public void onDeleteGroup(View view, long groupId) {
    }
}
