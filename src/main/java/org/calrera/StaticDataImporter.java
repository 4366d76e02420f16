/*
 * Rebuilds three tables of the stops cache database from raw text resources: stops, routes and
 * stations. loadData runs the three imports in that order. Each import opens the database, empties
 * its table and refills it from semicolon-separated lines inside one transaction, so a failure
 * rolls the table back to its earlier rows. Each import returns true only when its transaction was
 * marked successful, and the fingerprint is stored only when all three returned true.
 */
package org.calrera;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.calrera.data.StopsCache;

public class StaticDataImporter extends StopsCache {
    /**
     * Used only to open the raw resources; set by the constructor.
     */
    private Context c = null;

    private boolean importStops()
    {
        // only becomes true once the transaction has been marked successful
        boolean ok = false;
        InputStream is = c.getResources().openRawResource(org.calrera.london.tfl.bustimes.journeyplanner.R.raw.bus_stop );
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            AppUtils.logMessage("importing stops start");
            // When the database cannot be opened the import returns false without touching the
            // table.
            if (openDatabase(false)) {

                String line = null;
                try {
                    try {
                        getDatabase().beginTransaction();
                        // The delete sits inside the transaction, so a rollback restores the old
                        // rows as well.
                        getDatabase().delete("stop_info", null, null);

                        // Compiled once and reused for every line; each row's bindings overwrite
                        // the previous row's.
                        SQLiteStatement insert = getDatabase().compileStatement("insert into stop_info values (?,?,?,?,?,?,?,?,?)");
                        while ((line = br.readLine()) != null) {
                            // TextUtils.split keeps trailing empty strings, so a line ending in
                            // ";" still yields eight fields, the last one empty.
                            String[] s = TextUtils.split(line, ";");
                            // eight fields; the fifth holds two comma-separated coordinates
                            if (s.length == 8) {
                                String[] coords = s[4].split(",");
                                // A non-numeric first field throws here; the catch below then
                                // skips setTransactionSuccessful, and the whole stop import rolls
                                // back and returns false.
                                insert.bindLong(1, Integer.parseInt(s[0]));
                                insert.bindString(2, s[1]);
                                insert.bindString(3, s[2]);
                                insert.bindString(4, s[3]);
                                // For a fifth field of "51.5,-0.1", column 5 gets 51.5 and column
                                // 6 gets -0.1.
                                insert.bindDouble(5, Double.parseDouble(coords[0]));
                                insert.bindDouble(6, Double.parseDouble(coords[1]));
                                insert.bindString(7, s[5]);
                                insert.bindString(8, s[6]);
                                if (!TextUtils.isEmpty(s[7])) {
                                    try {
                                        // A bad number in the eighth field is only reported, and
                                        // the row is still inserted.
                                        insert.bindLong(9, Integer.parseInt(s[7]));
                                    } catch (Exception e) {
                                        AppUtils.reportError(e);
                                    }
                                } else {
                                    // An empty eighth field is stored as -1.
                                    insert.bindLong(9, -1);
                                }
                            } else {
                                // Lines without exactly eight fields are logged and skipped rather
                                // than failing the import.
                                AppUtils.logMessage("unexpected problem in: " + line + " splitted len=" + s.length);
                                continue;
                            }
                            // Malformed lines are skipped above, so only lines with eight fields
                            // reach this insert.
                            insert.executeInsert();
                        }
                        insert.close();
                        // Reached only after every line was read and inserted without an
                        // exception.
                        getDatabase().setTransactionSuccessful();
                        ok = true;
                    } catch (Exception e) {
                        AppUtils.logMessage(e + " " + line);
                    } finally {
                        // endTransaction commits when the transaction was marked successful and
                        // rolls back otherwise.
                        getDatabase().endTransaction();
                        try {
                            br.close();
                        } catch (Exception e) {
                            AppUtils.reportError(e);
                        }

                    }
                } finally {
                    AppUtils.logMessage("importing stops end");
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            AppUtils.reportError(e);
            // On this path the database is left open and ok is returned as it stood.
            return ok;
        }
        try {
            // The database is closed only on the normal path, after the transaction has ended.
            closeDatabase();
        } catch (Exception e) {
            AppUtils.reportError(e);
        }
        return ok;
    }
    private boolean importRoutes()
    {
        // only becomes true once the transaction has been marked successful
        boolean ok = false;
        InputStream is = c.getResources().openRawResource(org.calrera.london.tfl.bustimes.journeyplanner.R.raw.bus_routes );
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            AppUtils.logMessage("importing routes start");
            if (openDatabase(false)) {
                try {
                    getDatabase().beginTransaction();
                    getDatabase().delete("route_info", null, null);
                    SQLiteStatement insert = getDatabase().compileStatement("insert into route_info values (?,?,?)");
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // String.split drops trailing empty strings, so a line with fewer than
                        // three fields throws ArrayIndexOutOfBoundsException.
                        String[] s = line.split(";");
                        insert.bindString(1, s[0]);
                        insert.bindString(2, s[1]);
                        insert.bindString(3, s[2]);
                        insert.executeInsert();
                    }
                    insert.close();
                    getDatabase().setTransactionSuccessful();
                    ok = true;
                } catch(IllegalStateException e) {
                    AppUtils.reportError(e);
                } finally {
                    getDatabase().endTransaction();
                    try {
                        br.close();
                    } catch (Exception e) {
                        AppUtils.reportError(e);
                    }
                    AppUtils.logMessage("importing routes end");
                }

            } else {
                return false;
            }
        } catch (Exception e) {
            AppUtils.reportError(e);
            return ok;
        }
        try {
            closeDatabase();
        } catch (Exception e) {
            AppUtils.reportError(e);
        }
        return ok;
    }
    private boolean importStations()
    {
        // only becomes true once the transaction has been marked successful
        boolean ok = false;
        InputStream is = c.getResources().openRawResource(org.calrera.london.tfl.bustimes.journeyplanner.R.raw.stations );
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            AppUtils.logMessage("importing stations start");
            if (openDatabase(false)) {
                try {
                    getDatabase().beginTransaction();
                    getDatabase().delete("stations_info", null, null);
                    SQLiteStatement insert = getDatabase().compileStatement("insert into stations_info values (?,?,?,?,?,?)");
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // code;naptan;name;two comma-separated coordinates;one more column
                        String[] s = line.split(";");
                        // The fourth field holds the latitude and longitude, separated by a comma.
                        String[] coords = s[3].split(",");
                        insert.bindString(1, s[0]);
                        insert.bindString(2, s[1]);
                        insert.bindString(3, s[2]);
                        insert.bindDouble(4, Double.parseDouble(coords[0]));
                        insert.bindDouble(5, Double.parseDouble(coords[1]));
                        insert.bindString(6, s[4]);
                        insert.executeInsert();
                    }
                    insert.close();
                    // Copies code, naptan and name into the search table inside the same
                    // transaction, so a failure rolls back both tables together.
                    getDatabase().execSQL("insert into stations_info_fts(code,naptan,name) select code,naptan,name from stations_info");
                    getDatabase().setTransactionSuccessful();
                    ok = true;
                } catch(Exception e) {
                    AppUtils.reportError(e);
                } finally {
                    getDatabase().endTransaction();
                    try {
                        br.close();
                    } catch (Exception e) {
                        AppUtils.reportError(e);
                    }
                    AppUtils.logMessage("importing stations end");
                }

            } else {
                return false;
            }
        } catch (Exception e) {
            AppUtils.reportError(e);
            return ok;
        }
        try {
            closeDatabase();
        } catch (Exception e) {
            AppUtils.reportError(e);
        }
        return ok;
    }


    public StaticDataImporter(Context c, SQLiteOpenHelper db) {
        super(db);
        this.c = c;
    }

    @Override
    public void loadData() {
        // All three imports run even when an earlier one fails, because each result is stored
        // before the check.
        boolean res1 = importStops();
        boolean res2 = importRoutes();
        boolean res3 = importStations();
        if (res1&&res2&&res3) {
            // Called only when all three imports returned true.
            storeFingerprint();
        }
    }
}
