/*
 * Keeps one SQLite table of key/value rows, each with a last-update time, and serves it through
 * static methods. sContext must be set before the first database call, because the shared
 * DatabaseHelper is created lazily from it. insert upserts by key under sDBLock. Each insert,
 * update and delete by id or key bumps a counter kept in SharedPreferences, which callers read as
 * the database version. query turns a URI's subkey/value parameters into a WHERE clause of
 * substring comparisons with bound arguments, then reshapes the rows according to the
 * result_filter, empty_value and value parameters.
 */
package wf.rosetta_nomap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class DBProvider {

	public static final String AUTHORITY = "wf.rosetta.MAdb";
	public static final String ID = "ID";
	public static final String KEY = "Key";
	public static final String VALUE = "Value";
	public static final String LAST_UPDATE = "LastUpdate";
	
	protected static String DATABASE_NAME = "db.db";
	/**
	 * Schema version passed to SQLiteOpenHelper; raising it runs onUpgrade, which drops the table
	 * and every stored row.
	 */
	protected static int DATABASE_VERSION = 3;
	/**
	 * Must be assigned before getDBHelper or the version methods run; they all dereference it
	 * directly.
	 */
	public static Context sContext;
	
	/**
	 * Guards the lookup-then-write in insert and both deletes, so another writer cannot slip
	 * between a lookup and its insert.
	 */
	public static Object sDBLock = new Object();
	
	

	private static final String TABLE_NAME = "madb";

	private static HashMap<String, String> sDBProjectionMap;

	/**
	 * Lengths of the prefixes "subkey" (6) and "value" (5), used to cut the range part out of a
	 * query parameter name.
	 */
	public static final int SUBKEY_LENGTH = "subkey".length();
	public static final int VALUE_LENGTH = "value".length();
	private static DatabaseHelper sOpenHelper;

	static {

		sDBProjectionMap = new HashMap<String, String>();
		sDBProjectionMap.put(ID, ID);
		sDBProjectionMap.put(KEY, KEY);
		sDBProjectionMap.put(VALUE, VALUE);
		sDBProjectionMap.put(LAST_UPDATE, LAST_UPDATE);
		
	}
	
	/**
	 * Lazily creates one helper shared by all callers; synchronized so two threads cannot each
	 * create one.
	 */
	protected static synchronized DatabaseHelper getDBHelper() {
		if(sOpenHelper==null) {
			sOpenHelper = new DatabaseHelper(sContext);
		}
		return sOpenHelper;
	}
	
	/**
	 * Closes and forgets the helper, so the next database call opens a fresh one.
	 */
	public static synchronized void releaseDBHelper() {
		if(sOpenHelper!=null) {
			sOpenHelper.close();
			sOpenHelper = null;
		}
	}
	
	public static String getDBVersion() {
		// Returns "0" until the first write has bumped the counter.
		return Long.toString(sContext.getSharedPreferences(AUTHORITY, Context.MODE_PRIVATE).getLong("DBVersion", 0L));
	}
	
	/**
	 * Reading and writing are separate preference calls, so the class-level lock keeps two
	 * concurrent bumps from losing an increment.
	 */
	public static synchronized void incrementDBVersion() {
		long i = sContext.getSharedPreferences(AUTHORITY, Context.MODE_PRIVATE).getLong("DBVersion", 0L)+1L;
		sContext.getSharedPreferences(AUTHORITY, Context.MODE_PRIVATE).edit().putLong("DBVersion", i).commit();
	}
	
	/**
	 * Deletes all rows, skipping the writable open when the table is already empty; unlike the
	 * other writes it leaves the version counter unchanged.
	 */
	public static void clearDB() {
		
		
		SQLiteDatabase db = getDBHelper().getReadableDatabase();
		String sql = "SELECT * FROM " + TABLE_NAME;
		Cursor c = db.rawQuery(sql, null);
		if(c.getCount()==0) {
			c.close();
			return;
		}
		c.close();

		// Get the writable database and delete all rows
		SQLiteDatabase dbw = getDBHelper().getWritableDatabase();

		int recordAffects = dbw.delete(TABLE_NAME, null, null);

		Log.d("DB", "clearDB: " + Integer.toString(recordAffects));
	}

	/**
	 * Returns the first row whose Key equals the argument, or null when none does; the key is
	 * bound as an argument, not spliced into SQL.
	 */
	private static DBObject _get(String key) {
		SQLiteDatabase db = getDBHelper().getReadableDatabase();
		Cursor c = null;

		c = db.query(TABLE_NAME, new String[] { ID, KEY, VALUE, LAST_UPDATE },
				KEY + "=?", new String[] { key }, null, null, null);

		if(c.getCount()== 0) {
			c.close();
			return null;
		}
		c.moveToFirst();
		DBObject dObj = new DBObject();

		dObj.Id = c.getInt(c.getColumnIndex(ID));
		dObj.Key = c.getString(c.getColumnIndex(KEY));
		dObj.Value = c.getString(c.getColumnIndex(VALUE));
		dObj.LastUpdate = c.getLong(c.getColumnIndex(LAST_UPDATE));

		c.close();

		return dObj;

	}
	/**
	 * A missing key yields an empty string, the same as a stored empty value.
	 */
	public static String getValue(String key) {
		DBObject dObj = _get(key);
		if(dObj==null) {
			return "";
		}
		return dObj.Value;
	}

	private static void _insert(DBObject dObj) {
		ContentValues values = dObj.toContentValues();

		SQLiteDatabase db = getDBHelper().getWritableDatabase();

		// Performs the insert and returns the ID of the new row.
		long rowId = db.insert(TABLE_NAME, // The table to insert into.
				VALUE, // A hack, SQLite sets this column value to null
						// if values is empty.
				values // A map of column names, and the values to insert
						// into the columns.
		);

		// insert returns -1 on failure, in which case Id stays -1; the version is bumped either
		// way.
		if (rowId > 0) {
			// retrieve new row id
			dObj.Id = rowId;

		} else {
			Log.d("DB", "Cannot insert");
		}

		incrementDBVersion();
	}

	/**
	 * On update the row keeps its Id and gets a fresh LastUpdate; the new value replaces the old
	 * one.
	 */
	private static void insert(DBObject dObj) {

		synchronized (sDBLock) {

			DBObject obj = _get(dObj.Key);
			if (obj == null) {
				_insert(dObj);
			} else {
				dObj.Id = obj.Id;
				dObj.LastUpdate = System.currentTimeMillis();
				_update(dObj);
			}
		}

	}
	
	public static void insert(String key, String value) {
		DBObject dObj = new DBObject();
		dObj.Key = key;
		dObj.Value = value;
		insert(dObj);
	}

	/**
	 * Matches by Id only; because toContentValues omits Id, the row's key, value and time are
	 * rewritten in place.
	 */
	private static void _update(DBObject dObj) {
		

		SQLiteDatabase db = getDBHelper().getWritableDatabase();
		ContentValues values = dObj.toContentValues();

		// Performs the update and returns the number of rows changed.
		int count = db.update(TABLE_NAME, // The table to update.
				values, // A map of column names, and the values to write into
						// the columns.
				ID + "=" + Long.toString(dObj.Id), null);

		if (count == 0) {
			Log.d("CACHE", "Cannot update");

		}

		incrementDBVersion();
	}

	public static void delete(long id) {
		synchronized (sDBLock) {

			SQLiteDatabase db = getDBHelper().getWritableDatabase();

			int recordAffects = db.delete(TABLE_NAME, ID + "=?",
					new String[] { Long.toString(id) });
			Log.d("DB", "delete: " + Integer.toString(recordAffects));
			incrementDBVersion();
		}
	}
	
	/**
	 * Removes every row with exactly this key, not just the first.
	 */
	public static void delete(String key) {
		synchronized (sDBLock) {

			SQLiteDatabase db = getDBHelper().getWritableDatabase();

			int recordAffects = db.delete(TABLE_NAME, KEY + "=?",
					new String[] { key });
			Log.d("DB", "delete: " + Integer.toString(recordAffects));
			incrementDBVersion();
		}
	}
	/**
	 * Convert query to keyword list
	 * 
	 * @param uri
	 */
	public static Hashtable<String, String> getQueryKey(Uri uri) {

		// Splits the raw encoded query and decodes each name and value, so an escaped colon in a
		// name such as subkey0%3A4 becomes subkey0:4. A repeated name keeps its last value, and a
		// name without '=' maps to an empty string. Text after a second '=' is dropped.
		String q = uri.getEncodedQuery();

		Hashtable<String, String> queryList = new Hashtable<String, String>();

		if (q != null) {
			String[] parameters = q.split("&");

			for (String parameter : parameters) {
				String[] nv = parameter.split("=");
				queryList.put(Uri.decode(nv[0]), nv.length > 1 ? Uri.decode(nv[1]) : "");
			}
		}

		return queryList;
	}

	/**
	 * Each parameter named subkey<range> filters Key and each value<range> filters Value, and all
	 * filters are joined with AND. Example: subkey0:3=eqabc,gtxyz becomes (((substr(key, 1, 3) =
	 * ?)) or ((substr(key, 1, 3) > ?))) with arguments abc and xyz. Operators are gt, lt, eq, le,
	 * ge and li.
	 */
	public static ArrayList<DBObject> query(Uri uri) {

		// build where cause from the query
		// format subkey[s:l]=[condition1-]*[,condition1-]*
		Hashtable<String, String> keyDict = getQueryKey(uri);

		// Hashtable enumeration order is unspecified, but each clause is appended together with
		// its own arguments, so placeholders and arguments stay aligned.
		Enumeration<String> keyList = keyDict.keys();

		StringBuilder whereClauseBuffer = new StringBuilder();
		ArrayList<String> arguments = new ArrayList<String>(keyDict.size());

		try {
			while (keyList.hasMoreElements()) {
				String key = keyList.nextElement();

				Log.d("DB", "Query: " + key);
				// Only names starting with subkey or value act as filters; a bare value parameter
				// is left for the result override further down.
				if (key.startsWith("subkey") || key.startsWith("value")) {
					if (key.equals("value")) {
						continue;
					}
				} else {
					continue;
				}
				// /subkey[s:l]

				String rangestring = key.substring(SUBKEY_LENGTH);
				String fieldName = KEY;
				if (key.startsWith("value")) {
					fieldName = VALUE;
					rangestring = key.substring(VALUE_LENGTH);
				}

				// probably should check range format
				String[] rangelist = rangestring.split(":");

				// A subkey condition whose whole text is db_version returns only the version
				// counter, ignoring the table and all other filters.
				String value = keyDict.get(key);
				if (value == null) {
					Log.d("DB", "No value, trying the key with an escaped colon");
					key = key.replace(":", "%3A");
					value = uri.getQueryParameter(key);
					if (value == null) {
						Log.d("DB", "No value for the escaped key either");
					}
				} else if (value.equals("db_version") && key.startsWith("subkey")) {
					// This is a special case for database version
					DBProvider.DBObject dObj = new DBProvider.DBObject();
					dObj.Key = "db_version";
					String curDBVer = getDBVersion();
					dObj.Value = curDBVer;
					ArrayList<DBProvider.DBObject> result = new ArrayList<DBProvider.DBObject>();
					result.add(dObj);
					return result;
				}
				
				// for database, substr start with 1
				
                
				int startPos = 0;
				int length = 0;
				// A range s:e is a 0-based start and an exclusive end, turned into substr's
				// 1-based start and length; subkey2:5 compares substr(key, 3, 3). Without a range,
				// the length is that of the raw condition text.
				if(rangelist.length>=2){
					startPos = Integer.parseInt(rangelist[0]); //substr start at 0
					length = Integer.parseInt(rangelist[1]) - startPos;
				}else{
					length = value.length();
				}
				
				startPos += 1; //substr start at 1
				
				String[] orList = value.split(","); 
				String queryFinalOrCond = "";
				int orListLen = orList.length;
				for(int j=0;j<orListLen;++j){
					String[] andList = orList[j].split("-");
					String queryFinalAndCond = "";
					int andListLen = andList.length;
					for(int k=0;k<andListLen;++k){
						String andCond = andList[k];
						
						// The operator is always the first two characters; the rest, possibly
						// empty, is the operand.
						String condition = andCond.substring(0,2); 
						
						String conditionValue = andCond.substring(2);
						
						String queryAndCond = String.format("substr(%s, %d, %d)", fieldName, startPos,  length);
						
                                                if(condition.equals("gt")){
							queryAndCond += " > ";
						}else if(condition.equals("lt")){
							queryAndCond += " < ";
						}else if(condition.equals("eq")){
							queryAndCond += " = ";
						}else if(condition.equals("le")){
							queryAndCond += " <= ";
						}else if(condition.equals("ge")){
							queryAndCond += " >= ";
						}else if(condition.equals("li")){
							// li becomes a contains match; % and _ inside the operand still act as
							// LIKE wildcards.
							queryAndCond += " like ";
                                                        conditionValue = "%"+ conditionValue+"%";
						}else{
							throw new IllegalArgumentException("Unknown operator " + condition);
						}
                                                    
                                                // The operand is bound as an argument, so its text
                                                // never enters the SQL.
                                                queryAndCond = String.format("(%s?)", queryAndCond);
						
						arguments.add(conditionValue);
						
						if(queryFinalAndCond.length() > 0){
							queryFinalAndCond += " and ";
						}
						queryFinalAndCond += queryAndCond;
					}
					
					queryFinalAndCond = "(" + queryFinalAndCond + ")";
					
					if(queryFinalOrCond.length() > 0){
						queryFinalOrCond += " or ";
					}
					queryFinalOrCond += queryFinalAndCond;
				}
				
				queryFinalOrCond = "("+ queryFinalOrCond +")";
				
				if (whereClauseBuffer.length() > 0) {
					whereClauseBuffer = whereClauseBuffer.append(" and ");
				}
				whereClauseBuffer = whereClauseBuffer.append(queryFinalOrCond);
				
			}

		}catch(IllegalArgumentException | IndexOutOfBoundsException e) {
			// A bad range, a condition without an operator or an unknown operator lists nothing.
			e.printStackTrace();
			// A non-numeric range throws NumberFormatException, which is an
			// IllegalArgumentException, so it also ends up here.
			whereClauseBuffer = new StringBuilder("1=0");
			arguments.clear();
			
		}
		
		// Lowercasing touches only column names, keywords and operators, which SQLite reads
		// without regard to case; operands sit in the argument list and keep their case.
		String whereClause = whereClauseBuffer.toString().toLowerCase();

		Log.d("DB", whereClause);

		// Get the database and run the query
		SQLiteDatabase db = getDBHelper().getReadableDatabase();
		
		Cursor resultList;
		
		// With no filter parameters the clause is empty and every row is returned.
		if(arguments.size() > 0){
            String[] argumentArrays = new String[arguments.size()];
            arguments.toArray(argumentArrays);
            resultList = db.query(TABLE_NAME,new String[] { ID, KEY, VALUE, LAST_UPDATE }, whereClause, argumentArrays, null, null, null);
		}else{
			resultList = db.query(TABLE_NAME,new String[] { ID, KEY, VALUE, LAST_UPDATE }, whereClause, null, null, null, null);
		}

		String resultFilter = uri.getQueryParameter("result_filter");
		String emptyValue = uri.getQueryParameter("empty_value");
		String explicitValue = uri.getQueryParameter("value");
		
		ArrayList<DBProvider.DBObject> dbResults;

		// With no rows the result is empty, or a single placeholder row with Id -1 when
		// result_filter=is_empty or empty_value is given. Its value is empty_value, or
		// __dummy_value__ when that parameter is absent.
		if (resultList.getCount() == 0) {
			dbResults = new ArrayList<DBProvider.DBObject>(1);
			
			if ((resultFilter != null && resultFilter.equals("is_empty")) || emptyValue != null) {
				if (emptyValue == null) {
					emptyValue = "__dummy_value__";
				}
				DBProvider.DBObject dObj = new DBProvider.DBObject();
				
				dObj.Id = -1;
				dObj.Key = "__dummy_key";
				dObj.Value = emptyValue;
				
				dbResults.add(dObj);
			}
			
		} else if (resultFilter != null && resultFilter.equals("is_empty")) {
			// is_empty with matching rows yields an empty list, so the filter reports absence.
			dbResults = new ArrayList<DBProvider.DBObject>(1);

		} else {
			dbResults = new ArrayList<DBProvider.DBObject>(resultList.getCount());
			resultList.moveToFirst();
			int length = resultList.getCount();
			// The index only counts the rows, which come out in cursor order. A value parameter
			// replaces the stored value of each row.
			for (int i=length-1; i>=0; --i) {
				DBProvider.DBObject dObj = new DBProvider.DBObject();
				dObj.Id = resultList.getInt(resultList.getColumnIndex(DBProvider.ID));
				dObj.Key = resultList.getString(resultList.getColumnIndex(DBProvider.KEY));
				if (explicitValue != null) {
					dObj.Value = explicitValue;
				} else {
					dObj.Value = resultList.getString(resultList.getColumnIndex(DBProvider.VALUE));
				}
				dObj.LastUpdate = resultList.getLong(resultList.getColumnIndex(DBProvider.LAST_UPDATE));

				dbResults.add(dObj);
				resultList.moveToNext();
			}
		}
		resultList.close();

		return dbResults;
	}


	public static class DBObject {
		/**
		 * Stays -1 until a successful insert or a lookup fills in the row id.
		 */
		public long Id = -1;
		public String Key;
		public String Value;
		public Long LastUpdate;

		/**
		 * A new object carries the time of its construction.
		 */
		public DBObject() {
			LastUpdate = System.currentTimeMillis();
		}

		/**
		 * Id is left out, so inserts get a new row id from SQLite and updates keep the existing
		 * one.
		 */
		public ContentValues toContentValues() {

			ContentValues values = new ContentValues();

			values.put(KEY, this.Key);

			values.put(VALUE, this.Value);

			values.put(LAST_UPDATE, this.LastUpdate);

			return values;
		}
	}

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null,DATABASE_VERSION);
		}

		public DatabaseHelper(Context context, String databaseName,
				SQLiteDatabase.CursorFactory factory, int databaseVersion) {
			super(context, databaseName, factory, databaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Key is not declared unique; one row per key is kept only by insert's lookup under
			// sDBLock.
			String statement = "CREATE TABLE "
					+ TABLE_NAME
					+ " ("
					+ ID
					+ " INTEGER PRIMARY KEY"
					+ ","
					+ KEY
					+ " TEXT not null"
					+ ","
					+ VALUE
					+ " TEXT null" + ","
					+ LAST_UPDATE
					+ " INTEGER null" + ")";
			
			db.execSQL(statement);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("MACACHE", "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");
			// Any version change discards all rows and recreates the empty table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

}
