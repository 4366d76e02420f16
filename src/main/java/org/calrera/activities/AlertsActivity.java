/*
 * Shows a filterable list of alerts. The intent supplies the title and two flags that configure
 * AlertsAdapter. Alerts arrive through a DataRetriever view model, whose LiveData observer fills
 * the adapter and only then attaches the search watcher. An EmptyRecyclerView swaps in an empty
 * view whose message depends on whether search text is present, and a scroll listener is given the
 * search field.
 */
package org.calrera.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.DefaultItemAnimator;

import org.calrera.AppUtils;
import org.calrera.EmptyRecyclerView;
import org.calrera.adapters.AlertsAdapter;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.DataRetriever;
import org.calrera.data.ServiceLocator;

public class AlertsActivity extends BaseActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    /**
     * Each extra key is prefixed with the class's simple name.
     */
    public static final String EXTRA_TITLE =
            AlertsActivity.class.getSimpleName() + "alerts_title";
    public static final String EXTRA_JUST_BUSES =
            AlertsActivity.class.getSimpleName() + "alerts_just_buses";
    public static final String EXTRA_SHOW_WEEKEND =
            AlertsActivity.class.getSimpleName() + "alerts_show_weekend";
    AlertsAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.noOp();
        initViews(savedInstanceState);
    }

    private void initViews(final Bundle savedInstanceState) {
        setContentView(R.layout.alerts);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        EditText filterText = findViewById(R.id.alert_search);
        final View emptyView = findViewById(R.id.empty_view);
        ProgressBar progressBar = emptyView.findViewById(R.id.empty_progress);
        TextView emptyTextView = findViewById(R.id.empty_message);
        filterText.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_search_gray_24dp, getTheme()), null, null, null);
        EmptyRecyclerView recView = findViewById(R.id.bus_alerts_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recView.setLayoutManager(llm);
        recView.setHasFixedSize(true);
        recView.setItemAnimator(new DefaultItemAnimator());
        recView.addOnScrollListener(new AlertsScrollListener(this, filterText));
        // Called with whether the list is empty; the message tells a search that matched nothing
        // apart from having no alerts at all.
        recView.setEmptyView(emptyView, (empty) -> {
            emptyTextView.setVisibility(empty ? View.VISIBLE : View.GONE);
            if (filterText.getText().length() > 0) {
                emptyTextView.setText(R.string.no_alerts_search);
            } else {
                emptyTextView.setText(R.string.no_alerts);
            }
        });

        // Missing extras default to bus alerts only and no weekend alerts.
        final boolean isBusAlert = getIntent().getBooleanExtra(EXTRA_JUST_BUSES, true);
        final boolean isWeekend = getIntent().getBooleanExtra(EXTRA_SHOW_WEEKEND, false);
        adapter = new AlertsAdapter(this, isBusAlert, isWeekend);
        recView.setAdapter(adapter);
        // The view model is scoped to this activity, so it outlives configuration changes; the
        // retriever is set on it at each creation.
        DataRetriever.DataRetrieverViewModel viewModel =
                androidx.lifecycle.ViewModelProviders.of(this).get(DataRetriever.DataRetrieverViewModel.class);
        viewModel.setRetriever(ServiceLocator.getInstance().getDataRetriever());
        emptyTextView.setVisibility(View.GONE);
        // Each delivery hides the progress bar. Non-null data fills the adapter and then adds the
        // search watcher, so typing filters only loaded alerts; after a restore, the restored
        // search text is applied again. Null data shows the no-alerts message.
        viewModel.getAlerts().observe(this, alertDetails -> {
            progressBar.setVisibility(View.GONE);
            if (alertDetails != null) {
                adapter.setAlerts(alertDetails);
                filterText.addTextChangedListener(new AlertsFilterWatcher(this));
                if (savedInstanceState != null) adapter.getFilter().filter(filterText.getText());
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
                emptyTextView.setText(R.string.no_alerts);
            }
        });
    }
}
