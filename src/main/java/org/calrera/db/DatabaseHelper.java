package org.calrera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database helper type; the no-argument form has no context, no name and version 0.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {

    protected DatabaseHelper() {
        super((Context) null, (String) null, 0, (SQLiteDatabase.OpenParams) null);
    }

    protected DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }
}
