/*
 * Builds a dialog where the user steps through eight days (today, tomorrow and six more), sets an
 * hour and minute on a 24-hour picker, and chooses leave or arrive. Pressing Set edits the
 * caller's DateTimeSelection in place. A copy taken in the constructor lets Set reset it to no
 * time and LEAVE when nothing changed. The shared calendar holds the chosen date: setup seeds it,
 * the arrow buttons replace it through selectDay, and Set writes the picker's hour and minute into
 * it.
 */
package org.calrera.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.calrera.AppUtils;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

/**
 * Lets the user pick a day, a time and whether to leave or arrive at that time
 */

public class DateTimePickerDialog extends AlertDialog {

    /**
     * The same object the caller passed in, not a copy, so the result is visible through the
     * caller's reference as well as getSelection.
     */
    public DateTimeSelection selection = new DateTimeSelection();
    /**
     * Snapshot of the starting values, used only to detect an unchanged result.
     */
    private DateTimeSelection initialSelection = null;

    private View dialogView = null;
    private TextView dateLabel = null;
    private Button leaveButton = null;
    private Button arriveButton = null;
    private View leaveBorder = null;
    private View arriveBorder = null;

    private LinkedHashMap<String, Date> dayOptions = new LinkedHashMap<>();
    /**
     * Seeded from selection.time, or else now; Set keeps its date and seconds and replaces only
     * the hour and minute.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Position in dayOptions, which relies on LinkedHashMap keeping insertion order.
     */
    private int dayIndex = 0;
    private DateTimeSelection.TravelTimeMode chosenMode = DateTimeSelection.TravelTimeMode.LEAVE;


    public DateTimePickerDialog(Context context, DateTimeSelection initialSelection) {
        super(context);
        // Not cancelable, so the buttons and the key listener's back handling are what close it.
        setCancelable(false);
        this.selection = initialSelection;
        this.initialSelection = new DateTimeSelection(initialSelection);
        setup();
    }

    private void setup() {

        dialogView = getLayoutInflater().inflate(R.layout.journey_datetime, null);

        setView(dialogView);

        leaveButton = (Button) dialogView.findViewById(R.id.leaving);
        arriveButton = (Button) dialogView.findViewById(R.id.arriving);
        leaveBorder = dialogView.findViewById(R.id.leaving_border);
        arriveBorder = dialogView.findViewById(R.id.arriving_border);
        dateLabel = (TextView) dialogView.findViewById(R.id.date);

        // The arrows clamp dayIndex to 0..size-1, so pressing past either end reselects the same
        // day.
        dialogView.findViewById(R.id.date_right).setOnClickListener(view -> {
            if (dayIndex < dayOptions.size() - 1) {
                dayIndex++;
            }
            selectDay(dayIndex);
        });

        dialogView.findViewById(R.id.date_left).setOnClickListener(view -> {
            if (dayIndex > 0) {
                dayIndex--;
            }
            selectDay(dayIndex);
        });

        leaveButton.setOnClickListener(view -> {
            highlightMode(true);
            chosenMode = DateTimeSelection.TravelTimeMode.LEAVE;
        });


        arriveButton.setOnClickListener(view -> {
            highlightMode(false);
            chosenMode = DateTimeSelection.TravelTimeMode.ARRIVE;
        });

        TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);

        if (selection.time != null) {
            calendar.setTime(selection.time);
        }

        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        // Resets only the picker to the current time; the chosen day stays.
        dialogView.findViewById(R.id.time_reload).setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        });


        // Today and tomorrow use fixed labels and the next six use formatted day names. Each entry
        // stores the current time of day moved forward by whole days.
        Calendar calendar1 = Calendar.getInstance();
        dayOptions.put(getContext().getString(R.string.today), calendar1.getTime());
        calendar1.add(Calendar.DATE, 1);
        dayOptions.put(getContext().getString(R.string.tomorrow), calendar1.getTime());

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMM", new Locale(AppUtils.currentLanguage(getContext())));

        for (int i = 0; i < 6; i++) {
            calendar1.add(Calendar.DATE, 1);
            dayOptions.put(AppUtils.toTitleCase(sdf.format(calendar1.getTime())), calendar1.getTime());
        }

        int index = 0;
        String dateText = "";

        Set<Map.Entry<String, Date>> entries = dayOptions.entrySet();
        for (Map.Entry<String, Date> entry : entries) {
            // A selection on a listed day picks that entry; only the day of the year is compared.
            if (isSameDay(selection.time, entry.getValue())) {
                dateText = entry.getKey();
                break;
            }
            index++;
        }

        // No match leaves index at 8, one past the last entry, for example when time is null.
        // Today is then shown and the calendar moves to now.
        if (index > entries.size() - 1) {
            dateText = dayOptions.keySet().iterator().next();
            calendar.setTime(dayOptions.values().iterator().next());
            index = 0;
        }

        dateLabel.setText(dateText);
        dayIndex = index;

		chosenMode = selection.departureMode;
		highlightMode(selection.departureMode == DateTimeSelection.TravelTimeMode.LEAVE);

        // Example: starting from tomorrow at 10:30 with no edits, the calendar still holds that
        // time and the picker gives 10 and 30, so the result equals the snapshot and is reset. A
        // null starting time is never reset, since Set always produces a time.
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.set), (dialog, which) -> {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            selection.time = calendar.getTime();
            selection.departureMode = chosenMode;

            if (!selection.differsFrom(initialSelection)) {
                // no change from the initial selection: reset to defaults
                selection.time = null;
                selection.departureMode = DateTimeSelection.TravelTimeMode.LEAVE;
            }
        });
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (dialog, which) -> {
        });

        // Runs once the dialog is shown, when getButton returns the negative button so its text
        // colour can be set.
        setOnShowListener(dialog -> {
            Button nb;

            nb = DateTimePickerDialog.this.getButton(DialogInterface.BUTTON_NEGATIVE);
            nb.setTextColor(AppUtils.resolveThemeColor(dialogView.getContext(), R.attr.primary_text_black));
        });

        // Returning true consumes every key, back included; back also dismisses without touching
        // selection.
        setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.dismiss();
            }
            return true;
        });
    }


    public DateTimeSelection getSelection() {
        return selection;
    }


    /**
     * Walks the ordered entries to the index-th one, moves the calendar to its date and shows its
     * label; an out-of-range index changes nothing.
     */
    private void selectDay(int index) {
        int i = 0;
        Set<Map.Entry<String, Date>> entrySet = dayOptions.entrySet();
        for (Map.Entry<String, Date> entry : entrySet) {
            if (i == index) {
                calendar.setTime(entry.getValue());
                dateLabel.setText(entry.getKey());
                break;
            }
            i++;
        }
    }


    void highlightMode(boolean leaving) {
        int selectedColor =  AppUtils.resolveThemeColor(dialogView.getContext(), R.attr.accent_color);
        int unselectedColor = ContextCompat.getColor(dialogView.getContext(), R.color.datetime_dialog_unselected);

        if (leaving) {
            leaveButton.setTextColor(selectedColor);
            leaveBorder.setBackgroundColor(selectedColor);
            arriveButton.setTextColor(unselectedColor);
            arriveBorder.setBackgroundColor(unselectedColor);
        } else {
            arriveButton.setTextColor(selectedColor);
            arriveBorder.setBackgroundColor(selectedColor);
            leaveButton.setTextColor(unselectedColor);
            leaveBorder.setBackgroundColor(unselectedColor);
        }
    }

	/**
	 * Returns false when either date is null; otherwise it compares only the DAY_OF_YEAR fields of
	 * the two dates in the default time zone.
	 */
	private static boolean isSameDay(Date date1, Date date2) {
		boolean isSame = false;
		if ((date1 != null) && (date2 != null)) {
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(date1);
			Calendar cal2 = Calendar.getInstance();
			cal2.setTime(date2);
			isSame = cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
		}
		return isSame;
	}

	public static class DateTimeSelection {
		public TravelTimeMode departureMode = TravelTimeMode.LEAVE;
		public Date time = null;

		public DateTimeSelection() {
		}

		/**
		 * Differs when the modes differ, when exactly one time is null, or when both times are set
		 * and not equal to the millisecond.
		 */
		boolean differsFrom(DateTimeSelection other) {
			boolean differs = (departureMode != other.departureMode);
			if (!differs) {
				differs = ((time == null) && (other.time != null)) || ((time != null) && (other.time == null));
				if (!differs && (time != null) && (other.time != null)) {
					differs = (time.compareTo(other.time) != 0);
				}
			}
			return differs;
		}

		/**
		 * The Date is copied into a new object, so later edits to one selection's time do not
		 * reach the other.
		 */
		public DateTimeSelection(DateTimeSelection other) {
			departureMode = other.departureMode;
			if (other.time != null) {
				time = new Date(other.time.getTime());
			}
		}

		/**
		 * Each mode carries an integer code set by its constructor.
		 */
		public enum TravelTimeMode {

			NOW_NOT_USED(0),
			NOT_USED(1),
			LEAVE(2),
			ARRIVE(3);

			private int code = -1;

			TravelTimeMode(int code) {
				this.code = code;
			}
		}
	}

}
