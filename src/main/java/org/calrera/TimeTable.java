/*
 * Parcelable timetable holding a date and a map from hours to lists of minute values. Hours come
 * back in the map's insertion order, and the map travels through a Parcel as one serialized
 * object.
 */
package org.calrera;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

public class TimeTable implements Parcelable {
    public TimeTable() {   }

    private Date date = null;
    private LinkedHashMap<Integer, ArrayList<Integer>> timesByHour = new LinkedHashMap<>();
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The hour must be a key returned by getHours. Its minutes are copied into a new array in
     * stored order.
     */
    public int[] getMinutes(int hour)
    {
        ArrayList<Integer> values = timesByHour.get(hour);
        int [] minutes = new int[values.size()];
        int i =0;
        for (Integer value: values)
        {
            minutes[i++] = value;
        }
        return minutes;
    }
    public int[] getHours()
    {
        Set<Integer> keys = timesByHour.keySet();
        int[] hours = new int[keys.size()];
        int i=0;
        for (Integer key : keys)
        {
            hours[i++] = key;
        }
        return hours;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null date is written as -1 and read back as null. The read order in the Parcel
        // constructor must match this write order.
        dest.writeLong(date != null ? date.getTime() : -1);
        dest.writeSerializable(this.timesByHour);
    }

    protected TimeTable(Parcel in) {
        long tmpDate = in.readLong();
        this.date = tmpDate == -1 ? null : new Date(tmpDate);
        this.timesByHour = (LinkedHashMap<Integer, ArrayList<Integer>>) in.readSerializable();
    }

    public static final Parcelable.Creator<TimeTable> CREATOR = new TimeTableCreator();
}
