/*
 * Handles the choice of a line direction in a dialog. It dismisses the dialog and derives a route
 * id from the chosen direction's stop id. If a route id is found, it starts a timetable task for
 * that line and direction and registers the task with the activity; otherwise nothing else
 * happens.
 */
package org.calrera;

import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.ArrayList;

class DirectionClickListener implements DialogInterface.OnClickListener {

    final WaitingTimeActivity.MessageHandler messageHandler;
    final ArrayList directions;
    final WaitingTimeActivity activity;
    final String lineName;

    DirectionClickListener(WaitingTimeActivity.MessageHandler messageHandler, ArrayList directions, WaitingTimeActivity activity, String lineName) {
        this.messageHandler = messageHandler;
        this.directions = directions;
        this.activity = activity;
        this.lineName = lineName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // which is the index of the tapped item, so the dialog's items must be in the same order
        // as directions.
        LineDirection lineDirection = (LineDirection) directions.get(which);
        String stopIds = AppUtils.extractRouteId(lineDirection.getStopId());
        if (stopIds != null) {
            WaitingTimeActivity.TimetableTask task = new WaitingTimeActivity.TimetableTask();
            task.setActivity(activity);
            activity.setUtilsHelper(task);
            String direction = lineDirection.getPlatform();
            // Platform text that begins with the line name has that prefix removed, so for line
            // "25" the text "25 Eastbound" becomes "Eastbound".
            if (direction.startsWith(lineName)) {
                try {
                    direction = direction.substring(lineName.length()).trim();
                }
                catch (Exception e) {
                }
            }
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stopIds, lineName, direction);
        }
    }
}
