/*
 * Keeps the user's saved stops as a list in memory that mirrors a private JSON file, and keeps
 * stop groups as rows of the stop_groups table. The constructor reads the file straight away. Each
 * method that changes the list (add, update, replace, remove, clear) then rewrites the whole file
 * through a temporary file that replaces the old one. Backup and restore copy the file byte for
 * byte to and from a backup folder on external storage, and restore rereads it into the list. The
 * group methods each open the database from the shared helper and store a group's stop ids and
 * route filters as comma-joined strings.
 */
package org.calrera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.calrera.data.ServiceLocator;
import org.calrera.db.DatabaseHelper;

public class StopListManager {

   /**
    * Plain holder for one saved stop, passed between components as a Parcelable; all fields are
    * public, and the string fields other than id and origName start as empty strings.
    */
   public static final class StopItem implements Parcelable {
      public String id;
      public String origName;
      public String note = "";
      public double longitude = 0;
      public double latitude = 0;
      public boolean flag = false;
      public String filter = "";
      public String marker = "";
      public String towards = "";
      public String label = "";

		public StopItem() {}

      public StopItem(StopItem other) {
         this.id = other.id;
         this.origName = other.origName;
         this.note = other.note;
         this.longitude = other.longitude;
         this.latitude = other.latitude;
         this.filter = other.filter;
         this.marker = other.marker;
         this.towards = other.towards;
         this.label = other.label;
      }

      // for Parcelable

      @Override
      public int describeContents() {
         return 0;
      }

      /**
       * Writes the fields in a fixed order that the Parcel constructor below reads back in the
       * same order; adding or reordering a field needs the same change in both, or later values
       * are read into the wrong fields.
       */
      @Override
      public void writeToParcel(Parcel dest, int flags) {
         dest.writeString(this.id);
         dest.writeString(this.origName);
         dest.writeString(this.note);
         dest.writeDouble(this.longitude);
         dest.writeDouble(this.latitude);
         // The boolean travels as one byte, 1 for true and 0 for false, and is read back as true
         // for any non-zero byte.
         dest.writeByte(this.flag ? (byte)1 : (byte)0);
         dest.writeString(this.filter);
         dest.writeString(this.marker);
         dest.writeString(this.towards);
         dest.writeString(this.label);
      }

      protected StopItem(Parcel in) {
         this.id = in.readString();
         this.origName = in.readString();
         this.note = in.readString();
         this.longitude = in.readDouble();
         this.latitude = in.readDouble();
         this.flag = in.readByte() != 0;
         this.filter = in.readString();
         this.marker = in.readString();
         this.towards = in.readString();
         this.label = in.readString();
      }

      /**
       * Android's Parcelable contract needs this public static CREATOR field to rebuild items from
       * a Parcel.
       */
      public static final Creator<StopItem> CREATOR = new StopItemCreator();
	}

   /**
    * In-memory copy of the stop file's contents; getStops hands out this same list, so callers
    * that change it change the manager's state without the file being rewritten.
    */
   private ArrayList<StopItem>  stopItems = new ArrayList<>();

	private Context context = null;
   private DatabaseHelper dbHelper = null;

	public StopListManager(Context context) {
		this.context = context;
      dbHelper = ServiceLocator.getInstance().getDatabaseHelper();
		// The list is filled before the constructor returns, so getStops and findStop see the
		// saved stops at once; if the file is missing or unreadable, the list stays empty.
		loadStops();
	}
	
	private void loadStops() {
		readStopsFile();
	}

	private void readStopsFile() {
		// Clearing first means a failed read leaves an empty list, or only the stops parsed before
		// the failure, never old entries mixed with new ones.
		stopItems.clear();
		
		try {
			// openFileInput reads from the app's private storage and throws when the file does not
			// exist yet, so the first run starts with an empty list.
			FileInputStream fin = this.context.openFileInput("probus.stops");

			BufferedReader r = new BufferedReader(new InputStreamReader(fin));
			StringBuilder str_buff = new StringBuilder();
			try {
		      String line;
		      // Lines are joined without their line breaks; JSON does not need them, since breaks
		      // between tokens are only whitespace.
		      while ((line = r.readLine()) != null) {
		      	str_buff.append(line);
		      }
			} finally {
				try {
					r.close();
				} catch (IOException e) {
               AppUtils.reportError(e);
				}
			}

			// Any failure here or in the loop is caught by the outer handler, and the stops
			// already added stay in the list.
			JSONObject jsonObject = new JSONObject(str_buff.toString());
	
			JSONArray stopsArray = jsonObject.getJSONArray("stops");

			for (int i = 0; i < stopsArray.length(); i++) {
				JSONObject stopObj = stopsArray.getJSONObject(i);
				StopItem stopItem = new StopItem();
				try {
					// Numeric ids are turned into text, so 123 in the file becomes "123"; string
					// ids are kept as they are, and if the number check throws, the value is read
					// as a string instead.
					stopItem.id = stopObj.get("id") instanceof Number
							? Integer.toString(stopObj.getInt("id"))
							: stopObj.getString("id");
				} catch (JSONException x) {
					stopItem.id = stopObj.getString("id");
				}
				// The stored name may hold HTML entities; fromHtml decodes them, so "A &amp; B"
				// becomes "A & B".
				stopItem.origName = Html.fromHtml(stopObj.getString("orig_name")).toString();
				// note, long and lat are required: a stop lacking any of them throws and ends the
				// loop, whereas the fields read with optString below default to an empty string.
				stopItem.note = stopObj.getString("note");
				stopItem.longitude = stopObj.getDouble("long");
				stopItem.latitude = stopObj.getDouble("lat");
				stopItem.filter = stopObj.optString("filter");
				stopItem.marker = stopObj.optString("marker");
				stopItem.towards = stopObj.optString("towards");
				stopItem.label = stopObj.optString("label");
				stopItems.add(stopItem);
			}
			
		} catch (Exception e) {
         AppUtils.reportError(e);
		}
	}
		
	private void writeStopsFile() {
		final String ERROR_MSG = "error writing probus.stops";
		
		AppUtils.noOp();
		
		// Set only when the temporary file was written; a failure leaves the current file in
		// place.
		boolean fileChanged = false;
		
		try {
			// The new content goes to a separate file first, so a failed write cannot leave a
			// half-written stops file in place.
			final String newFileName = "probus.stops.new";
			FileOutputStream ostream = this.context.openFileOutput(newFileName, Context.MODE_PRIVATE);
			PrintStream outputStream  = new PrintStream(ostream);
         final String stopsJSON = buildStopsJson();
         boolean written = false;
         // buildStopsJson returns null on a JSON error; then nothing is printed and the existing
         // file is not replaced.
         if (stopsJSON != null) {
            outputStream.print(stopsJSON);
            written = true;
         }
         ostream.flush();
			ostream.close();
			fileChanged = written;
		} catch (Exception e) {
         AppUtils.reportError(e);
		}

		if (!fileChanged) {
			return;
		}
		
		try {
			File dir = this.context.getFilesDir();
			if (dir != null) {
				final String newFileName = "probus.stops.new";
				File newFile = new File(dir, newFileName);
				// An absent or empty temporary file is discarded and the existing file is kept.
				if (!newFile.exists() || newFile.length() == 0) {
               this.context.deleteFile(newFileName);
					return;
				}
				File oldFile = new File(dir, "probus.stops");
				if (oldFile.exists()) {
					// The old file is deleted before the rename because File.renameTo is not
					// guaranteed to overwrite an existing target; if deletion fails, the method
					// returns and the old content stays.
					boolean deleted = this.context.deleteFile("probus.stops");
					if (!deleted) {
               	AppUtils.logMessage("can't delete probus.stops");
						return;
					}
					if (!newFile.renameTo(oldFile)) {
               	AppUtils.logMessage(ERROR_MSG);
					}
				} else {
					if (!newFile.renameTo(oldFile)) {
               	AppUtils.logMessage(ERROR_MSG);
					}
				}
			}
		} catch (Exception e) {
         AppUtils.reportError(e);
		}
	}

   /**
    * Serializes the in-memory list into the layout readStopsFile parses, adding a version field of
    * 1 and an always-empty display_name; returns null if a put fails.
    */
   private String buildStopsJson() {
      JSONObject jsonObject = new JSONObject();
      JSONArray stopsArray = new JSONArray();
      String result = null;
      try {
         {
            JSONObject jsonStopItem;
            for (StopItem stopItem : stopItems) {
               jsonStopItem = new JSONObject();
               // The id is always written as a string, so a numeric id read earlier is saved as
               // text, e.g. "123".
               jsonStopItem.put("id", stopItem.id);
               jsonStopItem.put("orig_name", stopItem.origName);
               jsonStopItem.put("display_name", "");
               jsonStopItem.put("lat", stopItem.latitude);
               jsonStopItem.put("long", stopItem.longitude);
               jsonStopItem.put("note", stopItem.note);
               jsonStopItem.put("filter", stopItem.filter);
               jsonStopItem.put("marker", stopItem.marker);
               jsonStopItem.put("towards", stopItem.towards);
               jsonStopItem.put("label", stopItem.label);
               stopsArray.put(jsonStopItem);
            }
         }

         jsonObject.put("version", 1);
         jsonObject.put("stops", stopsArray);

         result = jsonObject.toString();
      } catch (JSONException e) {
         AppUtils.reportError(e);
      }
      return result;
   }
	
	/**
	 * Adds a new stop item to the list.
	 */
	public void addStop(StopItem stop)
	{
		// The stop is appended without a duplicate-id check, so two items with the same id can
		// coexist; findStop then returns the first.
		stopItems.add(stop);
		writeStopsFile();
	}

	/**
	 * Replaces the first item whose id matches exactly (case-sensitive, unlike findStop and
	 * removeStop) and rewrites the file; when nothing matches, nothing is written.
	 */
	public void updateStop(StopItem stop) {
      for(int i = 0; i < stopItems.size(); i++)
      {
         if (stopItems.get(i).id.equals(stop.id))
         {
            stopItems.set(i, stop);
            writeStopsFile();
            break;
         }
      }
   }

   /**
    * Represents a group of stops.
    */
   public static final class StopGroup {
      /**
       * Stop ids and route filters are kept in order; they are stored joined with commas, so an id
       * containing a comma would come back as two entries.
       */
      private ArrayList<String> stopIds = new ArrayList<>();
      private ArrayList<String> routeFilters = new ArrayList<>();
      private String name;
      /**
       * Database row id; it stays zero for a group built by name until setId is called.
       */
      private long id;

      public StopGroup(String name) {
         this.name = name;
      }

      public StopGroup(long id) {
         this.id = id;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getName() {
         return name;
      }

      /**
       * Returns the live list, not a copy, so callers can change it in place before passing the
       * group to updateStopGroup.
       */
      public ArrayList<String> getRouteFilters() {
         return routeFilters;
      }

      public ArrayList<String> getStopIds() {
         return stopIds;
      }

      public long getId() {
         return id;
      }

      public void setStopIds(ArrayList<String> stopIds) {
         this.stopIds = stopIds;
      }

      public void setId(long id) {
         this.id = id;
      }

      public void setRouteFilters(ArrayList<String> routeFilters) {
         this.routeFilters = routeFilters;
      }
   }
	
	/**
	 * Reads every row of stop_groups, taking columns by position: 0 id, 1 name, 2 comma-joined
	 * stop ids, 3 comma-joined route filters. A row whose stops value is null keeps empty lists
	 * for both, and an SQL error returns the groups read so far.
	 */
	public ArrayList<StopGroup> getStopGroups() {
      ArrayList<StopGroup> list = new ArrayList<StopGroup>();

      try {
         SQLiteDatabase db = dbHelper.getReadableDatabase();

         Cursor cursor = db.rawQuery("SELECT * FROM stop_groups", null);
         StopGroup sg;
         if (cursor != null) {
            if (cursor.moveToFirst()) {
               while (!cursor.isAfterLast()) {
                  sg = new StopGroup(cursor.getInt(0));
                  sg.setName(cursor.getString(1));
                  ArrayList<String> stopIds = new ArrayList<>();
                  String str = cursor.getString(2);
                  if (str != null) {
                     // TextUtils.split returns an empty array for an empty string, so a stored ""
                     // keeps the default empty list, while "12,34" gives ["12","34"].
                     String[] arr = TextUtils.split(str, ",");
                     if (arr.length > 0) {
                        sg.setStopIds(new ArrayList<String>(Arrays.asList(arr)));
                     }

                     arr = TextUtils.split(cursor.getString(3), ",");
                     if (arr.length > 0) {
                        sg.setRouteFilters(new ArrayList<>(Arrays.asList(arr)));
                     }
                  }
                  list.add(sg);
                  cursor.moveToNext();
               }
            }
            cursor.close();
         }

      } catch (SQLException e) {
         AppUtils.reportError(e);
      }

      return list;
   }
	
	/**
	 * Returns the live list; edits made through it are not saved until one of the writing methods
	 * here rewrites the file.
	 */
	public ArrayList<StopItem> getStops() { return this.stopItems; }

	public void clearStops() {
		// The file is rewritten with an empty stops array rather than deleted.
		this.stopItems.clear();
		writeStopsFile();
	}
	
	/**
	 * Restores the saved stop list from the backup directory.
	 *
	 * @return True if the restore succeeded, otherwise false.
	 */
	public boolean restoreStops() {
		// Needs mounted, writable external storage and otherwise returns false without touching
		// anything; the backup copy then overwrites the private file byte for byte, and the list
		// is reread from it.
		boolean result = false;
		
		boolean mExternalStorageAvailable = false;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    mExternalStorageAvailable = true;
		}
		
		if (!mExternalStorageAvailable) {
			return result;
		}
		
		File extDir = Environment.getExternalStorageDirectory();
		
		if (!extDir.canWrite()) {
			return result;
		}

      FileInputStream fin = null;
      FileOutputStream fout = null;

      try {
      	// Same folder that backupStops writes to: the package name under the external storage
      	// root, then backup.
      	File destDir = new File(extDir + "/" + this.context.getPackageName() + "/backup");
      	File src = new File(destDir, "probus.stops");

         fin = new FileInputStream(src);
         fout = this.context.openFileOutput("probus.stops", Context.MODE_PRIVATE);

         int c;
         byte[] buffer = new byte[512];

         while ((c = fin.read(buffer)) != -1) {
            fout.write(buffer, 0, c);
         }

         // The list is reread before fout is closed; FileOutputStream has no buffer of its own, so
         // the copied bytes are already in the file.
         readStopsFile();
         result = true;
   	} catch (Exception e) {
         AppUtils.reportError(e);
		} finally {
         try {
            if (fin != null) {
               fin.close();
            }

            if (fout != null) {
               fout.close();
            }
         } catch (Exception x) {

         }
      }
 
		return result;
	}
	
	public void replaceStops(ArrayList<StopItem> stops)
	{
		// Copies the given items into the managed list instead of adopting the caller's list, then
		// saves.
		stopItems.clear();
		stopItems.addAll(stops);
		writeStopsFile();
	}
	
	/**
	 * Removes the first item whose id matches ignoring case, so "abc" removes "ABC"; breaking
	 * right after the removal keeps the for-each loop from reading on past the change. The file is
	 * rewritten even when nothing matched, and an emptied list is reread from the file just
	 * written.
	 */
	public void removeStop(String stopCode)
	{
		for (StopItem i : stopItems) {
			if (i.id.compareToIgnoreCase(stopCode) == 0) {
				stopItems.remove(i);
				break;
			}
		}
		writeStopsFile();
		if (this.stopItems.size() == 0) {
			this.loadStops();
		}
	}
	
	/**
	 * Case-insensitive linear search in list order; returns null when no id matches.
	 */
	public StopItem findStop(String stopCode)
	{
		StopItem result = null;
		for (int i = 0; i < this.stopItems.size(); i++) {
			if (this.stopItems.get(i).id.compareToIgnoreCase(stopCode) == 0) {
				result = this.stopItems.get(i);
				break;
			}
		}
		return result;
	}

	/**
	 * Backs up the stop list to the backup directory.
	 * 
	 * @return True if all data was successfully backed up, otherwise false.
	 */
	public boolean backupStops() {
		boolean result = false;
		
   	boolean mExternalStorageAvailable = false;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    mExternalStorageAvailable = true;
		}
		
		if (!mExternalStorageAvailable) {
			return result;
		}
		
		File extDir = Environment.getExternalStorageDirectory();
		
		if (!extDir.canWrite()) {
			return result;
		}

      FileInputStream fin = null;
      FileOutputStream fout = null;

   	try {
   		File destDir = new File(extDir + "/" + this.context.getPackageName() + "/backup");
   		// mkdirs creates the backup folder and any missing parents; its result is not checked, so
   		// a failure surfaces as the FileOutputStream below throwing and false being returned.
   		destDir.mkdirs();
   		File dest = new File(destDir, "probus.stops");
			// A missing private file throws here, before the destination is opened, so false is
			// returned and no backup file is created.
			fin = this.context.openFileInput("probus.stops");
			fout = new FileOutputStream(dest);

			int c;
			byte[] buffer = new byte[512];
			
			while ((c = fin.read(buffer)) != -1) {
				fout.write(buffer, 0, c);
			}
			result = true;
   	} catch (Exception e) {
         AppUtils.reportError(e);
		} finally {
         try {
            if (fin != null) {
               fin.close();
            }

            if (fout != null) {
               fout.close();
            }
         } catch (Exception x) {

         }
      }

		return result;
	}

	public int getStopCount() { return this.stopItems.size(); }

	/**
	 * Updates an existing stop group.
	 */
	public boolean updateStopGroup(StopGroup group) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Lists are stored joined with commas, so ["12","34"] becomes "12,34" and an empty
			// list becomes ""; the result is true only when exactly one row with the group's id
			// changed.
			values.put("stops", TextUtils.join(",", group.getStopIds()));
			values.put("name", group.getName());
			values.put("routes_filter", TextUtils.join(",", group.getRouteFilters()));
			
			long count = db.update("stop_groups", values, "id = ?", new String[] { Long.toString( group.getId()) });			
			if (count == 1)
				result = true;
		} catch (Exception e) {
         AppUtils.reportError(e);
		}
		return result;
	}

	public boolean deleteStopGroup(long grpId)
	{
		boolean result = false;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// True only when exactly one row was deleted, so an unknown id gives false.
			long count = db.delete("stop_groups", "id = ?", new String[] { Long.toString(grpId) });
			if (count == 1)
				result = true;
		}
		catch (Exception e)
		{
         AppUtils.reportError(e);
		}
		return result;
	}

	/**
	 * Adds a stop group.
	 * 
	 * @return The row id of the new row tracking this group.  If a problem occurs, -1 is returned.
	 */
	public long addStopGroup(StopGroup group)
	{
		long newRowId = -1;
		
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// Columns are named so the id is left to the database; empty lists are bound as ""
			// rather than NULL, which the readers later split into empty lists.
			SQLiteStatement statement = db.compileStatement("INSERT INTO stop_groups (name,stops,routes_filter) VALUES (?,?,?)");
			statement.bindString(1, group.getName());

			if (group.getStopIds().size() > 0)
				statement.bindString(2, TextUtils.join(",", group.getStopIds()));
			else
				statement.bindString(2, "");

			if (group.getRouteFilters().size() > 0)
				statement.bindString(3, TextUtils.join(",", group.getRouteFilters()));
			else
				statement.bindString(3, "");

			// executeInsert returns the new row id, or -1 if the insert failed.
			newRowId = statement.executeInsert();

			statement.close();
		}
		catch(SQLException x)
		{
         AppUtils.reportError(x);
		}

		return newRowId;
	}

	public enum AddStopResult { OK, GROUP_NOT_FOUND, STOP_ID_EXISTS, GROUP_FULL }

	/**
	 * Reads the group's row, appends the stop id to its comma-joined stops and writes the row
	 * back; GROUP_NOT_FOUND is the starting result, so it is also returned when the update changes
	 * no row or an error occurs.
	 */
	public AddStopResult addStopToGroup(long groupId, String stopId)
	{
		AddStopResult result = AddStopResult.GROUP_NOT_FOUND;
		
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery("SELECT * FROM stop_groups WHERE id = ?", new String[] { Long.toString(groupId) } );
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					boolean continueOperation = false;
					String content = cursor.getString(2);
					if (content == null)
						content = "";
					// An empty value splits to no entries and the id is added without further
					// checks; otherwise a group holds at most five stops: with "1,2,3,4,5" the
					// result is GROUP_FULL, and with "1,2" and id "2" it is STOP_ID_EXISTS.
					String[] arrStops = TextUtils.split(content, ",");
					if (arrStops.length > 0)
					{
						List<String> stops = Arrays.asList(arrStops);
						if (stops.size() < 5) {
							if (!stops.contains(stopId)) {
								continueOperation = true;						
							} else
								result = AddStopResult.STOP_ID_EXISTS;
						} else
							result = AddStopResult.GROUP_FULL;
					} else
						continueOperation = true;
						
					if (continueOperation)
					{
						// For example, content "12,34" and id " 56 " give "12,34,56".
						if (content.length() > 0)
							content += "," + stopId.trim();
						else
							content = stopId.trim();

						ContentValues values = new ContentValues();
						// Name and route filters are copied from the same row, so the update
						// writes them back unchanged.
						values.put("name", cursor.getString(1));
						values.put("stops", content);
						values.put("routes_filter", cursor.getString(3));
						
						int count = db.update("stop_groups", values, "id=?", new String[] { Long.toString(groupId) });
						if (count == 1)
							result = AddStopResult.OK;
					}
				}
				cursor.close();
			}
		}
		catch(Exception e)
		{
         AppUtils.reportError(e);
		}

		return result;
	}

	public StopGroup getStopGroup(long groupId)
	{
		// Uses the same column mapping as getStopGroups for a single id; returns null when no row
		// matches or an error occurs.
		StopGroup sg = null;
		
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery("SELECT * FROM stop_groups WHERE id = ?", new String[] { Long.toString(groupId) });
			
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					sg = new StopGroup(cursor.getInt(0));
					sg.setName(cursor.getString(1));
					
					String str = cursor.getString(2);
					
					if (str != null)
					{
						String[] arr = TextUtils.split(str, ",");
						if (arr.length > 0)
							sg.setStopIds(new ArrayList<String>(Arrays.asList(arr)));
						
						str = cursor.getString(3);
						arr = TextUtils.split(str, ",");
						if (arr.length > 0)
							sg.setRouteFilters(new ArrayList<String>(Arrays.asList(arr)));
					}
				}

				cursor.close();
			}
		}
		catch(Exception e)
		{
         AppUtils.reportError(e);
		}

		return sg;
	}
}
