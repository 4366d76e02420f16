/*
 * Handles a tap in the direction list, loads that direction's route with MainActivity.DefaultTask,
 * and registers the task as the activity's utils helper.
 */
package org.calrera;

import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.ArrayList;

class DirectionChoiceListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final ArrayList directions;
    final String busLine;

    DirectionChoiceListener(MainActivity activity, ArrayList directions, String busLine) {
        this.activity = activity;
        this.directions = directions;
        this.busLine = busLine;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        LineDirection direction = (LineDirection) directions.get(which);
        // A direction whose route code yields no route id is dismissed without loading anything.
        String routeId = AppUtils.extractRouteId(direction.getRouteCode());
        if (routeId != null) {
            MainActivity.DefaultTask task = new MainActivity.DefaultTask();
            task.setActivity(activity);
            activity.setUtilsHelper(task);
            String destination = direction.getDescription();
            // Removes a leading bus line from the description, so "25 North Street" with line "25"
            // becomes "North Street". If the substring fails, the full description is kept.
            if (destination.startsWith(busLine)) {
                try {
                    destination = destination.substring(busLine.length()).trim();
                } catch (Exception e) {  }
            }
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, routeId, busLine, destination);
        }
    }
}
