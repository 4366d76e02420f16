/*
 * Lets the user choose which stop groups, shown as tags, a single stop belongs to, and create a
 * new group holding it. onCreate reads the stop id and edit flag, then setupViews wires the
 * toolbar, the add-label row and the tag list filled by TagAdapter.setTagsForStop. Checkbox
 * changes only mark TagItems; applyTagChanges writes them to the stop list manager when the user
 * leaves through the toolbar arrow or the back button. A new label, by contrast, is stored at once
 * by saveLabel and the list is reloaded.
 */
package org.calrera.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.calrera.AppUtils;
import org.calrera.StopListManager;
import org.calrera.adapters.TagAdapter;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.ServiceLocator;

public class SetTagActivity extends BaseActivity {


    private TagAdapter adapter = null;

    /**
     * True while the add row is collapsed, with the plus icon shown and the OK icon and separator
     * hidden; false while the field is open for a new label.
     */
    boolean addMode = true;
    private String stopId = null;

    /**
     * Only changes which title the action bar shows.
     */
    private boolean editMode = false;

    /**
     * Creates a new group named by the trimmed label whose only member is this stop. If the group
     * is stored, the label is also copied onto the stop's own record when that stop is found.
     */
    private void saveLabel(String label) {

        label = label.trim();
        final StopListManager.StopGroup stopGroup = new StopListManager.StopGroup(label);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(stopId);
        stopGroup.setStopIds(ids);
        long groupId = ServiceLocator.getInstance().getStopListManager().addStopGroup(stopGroup);
        // addStopGroup returns -1 when the group is not stored; the stop label is left alone then.
        if (groupId != -1) {
            StopListManager.StopItem stopItem = ServiceLocator.getInstance().getStopListManager().findStop(stopId);
            if (stopItem != null) {
                stopItem.label = label;
                ServiceLocator.getInstance().getStopListManager().updateStop(stopItem);
            }
        }
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The action bar calls set up the toolbar before the title.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (editMode) {
            actionBar.setTitle(R.string.edit_tags);
        } else {
            actionBar.setTitle(R.string.select_tag);
        }
        // Tag changes are written before finishing, the same as on back press, so checkbox edits
        // are not lost by leaving through the arrow.
        toolbar.setNavigationOnClickListener(view -> {
            applyTagChanges();
            finish();
        });

        final EditText editText = findViewById(R.id.add_label);
        final ImageView textEnter = findViewById(R.id.text_icon);
        final ImageView textOk = findViewById(R.id.text_ok);

        textOk.setOnClickListener(v -> {
            // Non-empty text creates a group and reloads the list from storage, so every item's
            // check is rebuilt from the stored stop ids. Empty text only collapses the add row.
            String str = editText.getText().toString().trim();
            if (str.length() > 0) {
                saveLabel(str);
                final ArrayList<StopListManager.StopGroup> groups = ServiceLocator.getInstance().getStopListManager().getStopGroups();
                adapter.setTagsForStop(stopId, groups);
                editText.setText("");
            } else {
                findViewById(R.id.sep).setVisibility(View.GONE);
                textOk.setVisibility(View.GONE);
                textEnter.setImageResource(R.drawable.ic_add_black_24dp);
                addMode = true;
            }
        });

        editText.addTextChangedListener(new SearchTextWatcher(this, textEnter, textOk));
        // Losing focus hides the soft keyboard of the label field.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                AppUtils.setKeyboardVisible(SetTagActivity.this, editText, false);
            }
        });

        // Each tap flips between the collapsed and the open row and clears any typed text.
        textEnter.setOnClickListener(v -> {
            addMode = !addMode;
            textEnter.setImageResource(addMode ? R.drawable.ic_add_black_24dp : R.drawable.ic_close_black_24dp);
            textOk.setVisibility(addMode ? View.GONE : View.VISIBLE);
            findViewById(R.id.sep).setVisibility(addMode ? View.GONE : View.VISIBLE);
            editText.setText("");
        });

        // With no groups there is nothing to pick, so the add row opens straight away with the
        // field focused.
        final ArrayList<StopListManager.StopGroup> groups = ServiceLocator.getInstance().getStopListManager().getStopGroups();
        boolean hasGroups = (groups.size() > 0);
        if (!hasGroups) {
            textEnter.setImageResource(R.drawable.ic_close_black_24dp);
            findViewById(R.id.sep).setVisibility(View.VISIBLE);
            textOk.setVisibility(View.VISIBLE);
            editText.requestFocus();
            addMode = false;
        }

        adapter = new TagAdapter(this);
        final RecyclerView recyclerView = findViewById(R.id.tag_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        adapter.setTagsForStop(stopId, groups);
    }

    /**
     * Compares each item's checkbox with whether its group already holds the stop, adds or removes
     * the id in the group's own list, and stores only groups that changed. For example, a checked
     * group with ids [A] and stop B becomes [A, B] and is updated, while a checked group already
     * holding B is skipped.
     */
    private void applyTagChanges() {
        StopListManager stopListManager = ServiceLocator.getInstance().getStopListManager();
        for (TagAdapter.TagItem item : adapter.getItems()) {
            // Items without a group are skipped.
            if (item.tag == null) {
                continue;
            }
            boolean changed = false;
            if (item.selected) {
                if (!item.tag.getStopIds().contains(stopId)) {
                    item.tag.getStopIds().add(stopId);
                    changed = true;
                }
            } else {
                if (item.tag.getStopIds().contains(stopId)) {
                    item.tag.getStopIds().remove(stopId);
                    changed = true;
                }
            }
            if (changed) {
               stopListManager.updateStopGroup(item.tag);
            }
        }
    }

    @Override
    public void onBackPressed() {
        applyTagChanges();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_tag);
        // The stop id is read under the key "stopID", so callers must use that exact key, and
        // getExtras() must not be null.
        stopId = getIntent().getExtras().getString("stopID");
        editMode = getIntent().getExtras().getBoolean("edit_mode", false);
        setupViews();
    }
}
