/*
 * Stores the user's favourites in a single SQLite table whose rows come in three kinds, told apart
 * by which columns are null: a stop (stopId, stopName, towards), a route (routeName only), and a
 * route at a stop (routeName, stopId, stopName, direction, timing). open must be called before any
 * other method, since every query uses the db it sets. Each insert appends at a rank equal to the
 * current row count, each delete renumbers ranks back to 0..n-1, and the three JSON readers walk
 * the table in rank order and keep only rows of their kind.
 */
package com.telbefen.nycbustime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBAdapter {
	int id = 0;
	private static final String DATABASE_NAME = "NYC Bus Time";
	/**
	 * Raising this number makes onUpgrade drop the table, so every saved favourite is lost.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_TABLE = "favorite";
	/**
	 * Column order fixes the indices the cursor code reads: 0 _id, 1 stopId, 2 stopName, 3
	 * towards, 4 rank, 5 routeName, 6 direction, 7 timing.
	 */
	private static final String DATABASE_CREATE =
		"create table favorite (_id integer primary key autoincrement, "
		+ "stopId text, stopName text, towards text, rank integer," 
				+ " routeName text, direction text, timing text);";

	private final Context context; 
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public DBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(DATABASE_NAME, "Upgrading database from version " + oldVersion 
					+ " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS favorite");
			onCreate(db);
		}
	} 

	//---opens the database---
	public DBAdapter open() throws SQLException
	{
		db = DBHelper.getWritableDatabase();
		return this;
	}

	//---closes the database---    
	public void close() throws SQLException 
	{
		// This closes the helper's database, so open must be called again before further use.
		DBHelper.close();
	}

	//---insert a stop into the database---
	public void insertFavorite(String stopId, String stopName, String towards) 
	{
	
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("stopId", stopId);
			initialValues.put("stopName", stopName);
			initialValues.put("towards", towards);
			// rank comes from getSize, which counts every row, so a new row goes last.
			initialValues.put("rank", getSize());
			// insertOrThrow turns a failed insert into an exception, which is only logged, so
			// callers cannot tell whether the row was added.
			db.insertOrThrow(DATABASE_TABLE, null, initialValues);
		}  catch (Exception ex) {
        	       Log.d("sql insert stop", ex.toString());
     }
	}

	//---insert a route into the database---
	public void insertFavorite(String routeName) 
	{
	
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("routeName", routeName);
			initialValues.put("rank", getSize());
			db.insertOrThrow(DATABASE_TABLE, null, initialValues);
		}  catch (Exception ex) {
        	       Log.d("sql insert routeName", ex.toString());
     }
	}

	 //---insert a route at a stop into the database---
        public void insertFavorite(String routeName, String stopId, String stopName, String direction)
        {
		try {
                	ContentValues initialValues = new ContentValues();
                	initialValues.put("routeName", routeName);
                	initialValues.put("stopId", stopId);
                	initialValues.put("stopName", stopName);
                	initialValues.put("direction", direction);
                	initialValues.put("rank", getSize());
			// timing starts empty and is filled later by updateTiming, which matches on this row's
			// stopId and routeName.
			initialValues.put("timing", "");
                	db.insertOrThrow(DATABASE_TABLE, null, initialValues);
		}  catch (Exception ex) {
			Log.d("sql insert stop", ex.toString());
     		}
        }

	//---deletes a particular stop---
	public void deleteFavorite(String stopId) 
	{
		try {
			// This removes every row with this stopId, including route-at-stop rows for that stop,
			// not just the plain stop row.
			db.delete(DATABASE_TABLE, "stopId =?", new String[] {stopId});
			reorderFavorite();
		}  catch (Exception ex) {
        	       Log.d("delete db", ex.toString());
     }
	}

	//---deletes a particular row---
	public void deleteFavorite(int rowId) 
	{
		try {
			// At most one row matches because _id is the primary key, and reorderFavorite then
			// closes the gap in ranks.
			db.delete(DATABASE_TABLE, "_id = " + rowId, null);
			reorderFavorite();
		}  catch (Exception ex) {
        	       Log.d("delete db", ex.toString());
     }
	}

	public int getSize() {
		// COUNT(*) counts stop, route and route-at-stop rows alike. COUNT always returns exactly
		// one row, so reading column 0 is valid.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM favorite", null);
		if(cursor.moveToFirst()) {
			cursor.getInt(0);	
		}
		int size = cursor.getInt(0);
		cursor.close();
		return size;
	}

	//---retrieves all the favorites---
	public Cursor  getAllFavorite()
	{
		// The caller owns the returned cursor and must close it.
		Cursor cursor = db.rawQuery("SELECT * FROM favorite order BY rank", null);
		return cursor;
	}

	/**
	 * Walks rows in rank order and writes 0, 1, 2 and so on, so ranks 0, 2, 3 left by a delete
	 * become 0, 1, 2. rowid equals _id because an integer primary key aliases it, and SQLite
	 * column names ignore case, so Rank is rank.
	 */
	public void reorderFavorite() {

		String sql = "select * FROM favorite order by rank";
		Cursor c = db.rawQuery(sql, null);
		int count = 0;
		if (c.moveToFirst()) {
			do {
				try {
					int id = c.getInt(0);
					String sql2 = "update favorite set Rank=" + count + " where rowid=" + id;
					db.execSQL(sql2);
					// count advances only after a successful update, so a failed update lets the
					// next row take the same number.
					count++;
				}
				catch (Exception ex) {
					Log.d("reorder", ex.toString());
				}
			} while (c.moveToNext());
		}
		c.close();
	}

	public void reorderFavorite(int id, int count) {
		// This sets one row's rank as given and renumbers no other row, so the caller must keep
		// ranks distinct.
		String sql2 = "update favorite set Rank=" + count + " where rowid=" + id; 
		db.execSQL(sql2);
	}

	public void updateTiming(String stopId, String routeName, String timing) {

		try {
                        // stopId = ? and routeName = ? never match NULL, so only route-at-stop
                        // rows are updated.
                        String where = "stopId=? and routeName=?";
                        String[] whereArgs = {stopId, routeName};
                        ContentValues cv = new ContentValues();
                        cv.put("timing", timing);
                        db.update(DATABASE_TABLE, cv, where, whereArgs);
                } catch (Exception ex) {
                        Log.d("update timing db", ex.toString());
                }
	}

        public JSONArray getFavoriteBusJson() {

                JSONArray itemsJson = new JSONArray();

                Cursor cursor = db.rawQuery("SELECT * FROM favorite ORDER by rank", null);

		if (cursor.moveToFirst()) {
			do {
				String direction = cursor.getString(6);
                                // A non-null direction marks a route-at-stop row, and only those
                                // rows are returned here.
                                if (direction != null) {
                                        String stopId = cursor.getString(1);
                                        String stopName = cursor.getString(2);
                                        String routeName = cursor.getString(5);
					String timing = cursor.getString(7);
                        JSONObject json = new JSONObject();
                        try {
                                json.put("routeName", routeName);
                                json.put("stopId", stopId);
                                json.put("stopName", stopName);
                                json.put("direction", direction);
                                json.put("timing", timing);

                        } catch (JSONException e) {
                                // On a JSONException the object is still added, holding whatever
                                // keys were put before the failure.
                                e.printStackTrace();
                        }

                        itemsJson.put(json);

				}
			} while (cursor.moveToNext());
		}
			
                cursor.close();
                return itemsJson;
        }

        public JSONArray getFavoriteRouteJson() {

                JSONArray itemsJson = new JSONArray();

                Cursor cursor = db.rawQuery("SELECT * FROM favorite ORDER by rank", null);

		if (cursor.moveToFirst()) {
			do {
				String direction = cursor.getString(6);
                                // A route row has both direction and stopId null.
                                if (direction == null) {
                                        String stopId = cursor.getString(1);
					if (stopId == null) {
                                	        String routeName = cursor.getString(5);
                                	JSONObject json = new JSONObject();
                                	try {
                                	        json.put("routeName", routeName);
                                	} catch (JSONException e) {
                                	        e.printStackTrace();
                                	}

                                	itemsJson.put(json);

					}	
				}
			} while (cursor.moveToNext());
		}
			
                cursor.close();
                return itemsJson;
        }


        public JSONArray getFavoriteStopJson() {

                JSONArray itemsJson = new JSONArray();

                Cursor cursor = db.rawQuery("SELECT * FROM favorite ORDER by rank", null);

		if (cursor.moveToFirst()) {
			do {
				String direction = cursor.getString(6);
                                // A stop row has both direction and routeName null.
                                if (direction == null) {
                                	String routeName = cursor.getString(5);
					if (routeName == null) {
                                		String stopId = cursor.getString(1);
                                		String stopName = cursor.getString(2);
                                		String towards = cursor.getString(3);
                        			JSONObject json = new JSONObject();
                        			try {
                                			json.put("stopId", stopId);
                                			json.put("stopName", stopName);
                                			json.put("towards", towards);
                        			} catch (JSONException e) {
                                			e.printStackTrace();
                       		 			}

                        			itemsJson.put(json);
					}
				}
			} while (cursor.moveToNext());
		}
			
                cursor.close();
                return itemsJson;
        }

}
