/*
 * Lets the user edit journey-planner options held in a Bundle: which of ten transport modes to
 * include, a route type and a step type. setupViews reads the Bundle passed under the extra
 * "org.calrera.out" and copies it into options. It then sets two radio groups and eleven
 * checkboxes from that Bundle and attaches their listeners; onCreate then sets RESULT_OK. Choosing
 * the Done menu item makes saveOptions write every transport checkbox back into options, which is
 * put into resultIntent under the same extra key before the activity finishes.
 */
package org.calrera;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.Date;

import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class JourneyOptionsActivity extends BaseActivity {
    /**
     * Attached only to the all checkbox, at the end of setupViews.
     */
    CompoundButton.OnCheckedChangeListener allCheckListener = new OptionToggleListener(this);
    /**
     * Attached to each of the ten transport checkboxes.
     */
    CompoundButton.OnCheckedChangeListener checkListener  = new AllCheckChangeListener(this);
    /**
     * Created once and handed to setResult in onCreate; the Done handler later adds the options to
     * this same object, so they travel with the result.
     */
    Intent resultIntent = new Intent();
    /**
     * Null until setupViews copies the incoming Bundle; saveOptions and the Done handler depend on
     * that having run.
     */
    Bundle options = null;

    /**
     * Writes the checked state of the ten transport checkboxes into options under the keys
     * setupViews reads, e.g. a cleared tube box stores "tube" = false. The route and step types
     * are not written here.
     */
    private void saveOptions() {
        CheckBox checkboxTube = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_tube);
        options.putBoolean("tube", checkboxTube.isChecked());

        CheckBox checkkboxBuses = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_buses);
        options.putBoolean("bus", checkkboxBuses.isChecked());

        CheckBox checkkboxDlr = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_dlr);
        options.putBoolean("dlr", checkkboxDlr.isChecked());

        CheckBox checkboxRiver = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_river);
        options.putBoolean("river", checkboxRiver.isChecked());

        CheckBox checkboxTram = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_tram);
        options.putBoolean("tram", checkboxTram.isChecked());

        CheckBox checkboxAir = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_air);
        options.putBoolean("airline", checkboxAir.isChecked());

        CheckBox checkboxOverground = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_overground);
        options.putBoolean("overground", checkboxOverground.isChecked());

        CheckBox checkboxRail = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_rail);
        options.putBoolean("rail", checkboxRail.isChecked());

        CheckBox checkboxCoach = (CheckBox)findViewById(R.id.checkbox_coach);
        options.putBoolean("coach", checkboxCoach.isChecked());

        CheckBox checkboxTflRail = (CheckBox)findViewById(R.id.checkbox_tflrail);
        options.putBoolean("tflrail", checkboxTflRail.isChecked());
    }

    /**
     * Inflates the layout and toolbar, then fills every control from the incoming Bundle. Each
     * checkbox is set before its listener is attached, so the initial values fire no change
     * callbacks.
     */
    private void setupViews() {
        this.setContentView(R.layout.journey_options);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // getSupportActionBar below returns the action bar installed from this toolbar.
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.journey_plan_options);


        // The navigation button shows a cancel icon, and its clicks go to ResultOnClickListener.
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
        toolbar
                .setNavigationOnClickListener(new ResultOnClickListener(
                        JourneyOptionsActivity.this));

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("org.calrera.out");

        // Works on a copy so the caller's Bundle is untouched and unknown keys come back
        // unchanged; a missing "org.calrera.out" extra makes the Bundle constructor fail here.
        options = new Bundle(bundle);

        RadioGroup routeType = (RadioGroup)findViewById(R.id.route_type);

        // routeTypeId maps 0 to 2 to a radio button id. A missing key gives 0, and any other value
        // gives -1, which RadioGroup.check treats as clearing the selection.
        routeType.check(routeTypeId(bundle.getInt("routeType", 0)));

        routeType.setOnCheckedChangeListener(new RouteTypeCheckListener(JourneyOptionsActivity.this));

        RadioGroup stepType = (RadioGroup)findViewById(R.id.step_free);
        // Same scheme as the route type, with five values, 0 to 4.
        stepType.check(stepTypeId(bundle.getInt("stepType", 0)));
        stepType.setOnCheckedChangeListener(new StepTypeChangeListener(JourneyOptionsActivity.this));


        CheckBox checkboxTube = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_tube);
        // A transport mode missing from the Bundle starts checked; the other nine boxes follow the
        // same default.
        boolean tubeChecked = bundle.getBoolean("tube", true);
        checkboxTube.setChecked(tubeChecked);
        checkboxTube.setOnCheckedChangeListener(checkListener);
        findViewById(R.id.tube_container).setOnClickListener(new CheckBoxClickListener(JourneyOptionsActivity.this));

        CheckBox checkkboxBuses = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_buses);
        boolean busChecked = bundle.getBoolean("bus", true);
        checkkboxBuses.setChecked(busChecked);
        checkkboxBuses.setOnCheckedChangeListener(checkListener);
        findViewById(R.id.buses_container).setOnClickListener(new CheckboxBusesClickListener(JourneyOptionsActivity.this));


        CheckBox checkkboxDlr = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_dlr);
        boolean dlrChecked = bundle.getBoolean("dlr", true);
        checkkboxDlr.setChecked(dlrChecked);
        checkkboxDlr.setOnCheckedChangeListener(checkListener);
        findViewById(R.id.dlr_container).setOnClickListener(new CheckboxDlrClickListener(JourneyOptionsActivity.this));


        CheckBox checkboxRiver = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_river);
        boolean riverChecked = bundle.getBoolean("river", true);
        checkboxRiver.setChecked(riverChecked);
        checkboxRiver.setOnCheckedChangeListener(checkListener);
        findViewById(R.id.river_container).setOnClickListener(new CheckboxRiverClickListener(JourneyOptionsActivity.this));

        CheckBox checkboxTram = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_tram);
        boolean tramChecked = bundle.getBoolean("tram", true);
        checkboxTram.setChecked(tramChecked);
        checkboxTram.setOnCheckedChangeListener(checkListener);
        findViewById(R.id.tram_container).setOnClickListener(new CheckboxTramClickListener(JourneyOptionsActivity.this));

        CheckBox checkboxAir = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_air);
        boolean airChecked = bundle.getBoolean("airline", true);
        checkboxAir.setChecked(airChecked);
        checkboxAir.setOnCheckedChangeListener(checkListener);
        findViewById(R.id.air_container).setOnClickListener(new CheckboxAirClickListener(JourneyOptionsActivity.this));

        CheckBox checkboxOverground = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_overground);
        boolean overgroundChecked = bundle.getBoolean("overground", true);
        checkboxOverground.setChecked(overgroundChecked);
        checkboxOverground.setOnCheckedChangeListener(checkListener);
        findViewById(R.id.overground_container).setOnClickListener(new OvergroundCheckListener(JourneyOptionsActivity.this));


        CheckBox checkboxRail = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_rail);
        boolean railChecked = bundle.getBoolean("rail", true);
        checkboxRail.setChecked(railChecked);
        checkboxRail.setOnCheckedChangeListener(checkListener);
        findViewById(R.id.rail_container).setOnClickListener(new RailCheckClickListener(JourneyOptionsActivity.this));

        CheckBox checkboxCoach = (CheckBox)findViewById(R.id.checkbox_coach);
        boolean coachChecked = bundle.getBoolean("coach", true);
        checkboxCoach.setChecked(coachChecked);
        checkboxCoach.setOnCheckedChangeListener(checkListener);
        findViewById(R.id.coach_container).setOnClickListener(new CoachCheckClickListener(JourneyOptionsActivity.this));

        CheckBox checkboxTflRail = (CheckBox)findViewById(R.id.checkbox_tflrail);
        boolean tflRailChecked = bundle.getBoolean("tflrail", true);
        checkboxTflRail.setChecked(tflRailChecked);
        checkboxTflRail.setOnCheckedChangeListener(checkListener);
        findViewById(R.id.tflrail_container).setOnClickListener(new TflRailCheckClickListener(JourneyOptionsActivity.this));

        CheckBox checkboxAll = (CheckBox)findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_all);
        // The all box starts checked only when all ten modes are checked; a single false mode in
        // the Bundle leaves it clear.
        checkboxAll.setChecked(tubeChecked && busChecked && dlrChecked && riverChecked && tramChecked && airChecked && overgroundChecked && railChecked && coachChecked && tflRailChecked);
        // Its listener is attached after setChecked for the same reason as the other boxes.
        checkboxAll.setOnCheckedChangeListener(allCheckListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.noOp();
        super.onCreate(savedInstanceState);
        setupViews();

        // RESULT_OK is set at once with a timestamp, so leaving without Done still returns OK but
        // carries no "org.calrera.out" options.
        resultIntent.putExtra("org.calrera.timestamp", new Date());
        setResult(RESULT_OK, resultIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds the Done item that onOptionsItemSelected handles; returning true
        // makes the menu show.
        getMenuInflater().inflate(org.calrera.london.tfl.bustimes.journeyplanner.R.menu.journey_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Done item saves; true is returned for every item, so none is passed on.
        if (item.getItemId() == org.calrera.london.tfl.bustimes.journeyplanner.R.id.menu_done) {
            saveOptions();
            // The result uses the same key as the input, so the caller reads the edited Bundle
            // under the key it sent.
            resultIntent.putExtra("org.calrera.out", options);
            finish();
        }
        return true;
    }

    /**
     * Sets all ten transport checkboxes to one state. Each box whose state actually changes fires
     * checkListener, because CompoundButton reports only real changes. The all checkbox itself is
     * left as it is.
     */
    void setAllChecked(boolean checked) {
        CheckBox checkboxTube = (CheckBox) findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_tube);
        checkboxTube.setChecked(checked);

        CheckBox checkkboxBuses = (CheckBox) findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_buses);
        checkkboxBuses.setChecked(checked);

        CheckBox checkkboxDlr = (CheckBox) findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_dlr);
        checkkboxDlr.setChecked(checked);

        CheckBox checkboxRiver = (CheckBox) findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_river);
        checkboxRiver.setChecked(checked);

        CheckBox checkboxTram = (CheckBox) findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_tram);
        checkboxTram.setChecked(checked);

        CheckBox checkboxAir = (CheckBox) findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_air);
        checkboxAir.setChecked(checked);

        CheckBox checkboxOverground = (CheckBox) findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_overground);
        checkboxOverground.setChecked(checked);

        CheckBox checkboxRail = (CheckBox) findViewById(org.calrera.london.tfl.bustimes.journeyplanner.R.id.checkbox_rail);
        checkboxRail.setChecked(checked);

        CheckBox checkboxCoach = (CheckBox)findViewById(R.id.checkbox_coach);
        checkboxCoach.setChecked(checked);

        CheckBox checkboxTflRail = (CheckBox)findViewById(R.id.checkbox_tflrail);
        checkboxTflRail.setChecked(checked);

    }

    /**
     * Maps a stored route type to its radio button id: 0, 1 and 2 map to route0, route1 and
     * route2. Any other value, e.g. 5, maps to -1, which clears the group's selection.
     */
    private static int routeTypeId(int routeType) {
        int id;
        switch (routeType) {
        case 0:
            id = R.id.route0;
            break;
        case 1:
            id = R.id.route1;
            break;
        case 2:
            id = R.id.route2;
            break;
        default:
            id = -1;
        }
        return id;
    }

    /**
     * Maps a stored step type 0 to 4 to options0 to options4 and any other value to -1, as
     * routeTypeId does.
     */
    private static int stepTypeId(int stepType) {
        int id;
        switch (stepType) {
        case 0:
            id = R.id.options0;
            break;
        case 1:
            id = R.id.options1;
            break;
        case 2:
            id = R.id.options2;
            break;
        case 3:
            id = R.id.options3;
            break;
        case 4:
            id = R.id.options4;
            break;
        default:
            id = -1;
        }
        return id;
    }
}
