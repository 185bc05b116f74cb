/*
 * Keeps an HTTP response cache. Each body is a file in the app's private storage, and a SQLite row
 * records its URL, Last-Modified, ETag, expiry and file name. saveStreamToCache is the main entry:
 * it looks the URL up through searchCache, writes the stream to a new or existing file, then
 * inserts or updates the row. insertCache first trims the table to UI.CacheNoFilesLimit rows.
 * getObjectFromCache reads a cached file back through RequestThread.getObject. All database work
 * shares one lazily created DatabaseHelper, so sContext must be set before any of it runs.
 */
package wf.rosetta_nomap.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import wf.rosetta_nomap.constants.UI;

public class CacheProvider {
	// The Projection map used for query
	private static HashMap<String, String> sCacheProjectionMap;
	// Context used for the database and the cache files
	public static Context sContext;
	/**
	 * Created by getDBHelper and dropped by releaseDBHelper. The next getDBHelper after a release
	 * opens a fresh helper.
	 */
	private static DatabaseHelper sOpenHelper;

	protected static String DATABASE_NAME = "http_cache.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, discarding every stored
	 * row.
	 */
	protected static int DATABASE_VERSION = 3;
	/*
	 * table that metadata is stored
	 */
	private static final String TABLE_NAME = "macache";
	public static final String AUTHORITY = "wf.rosetta.MACache";
	public static final String ID = "ID";
	public static final String URI = "URI";
	public static final String LAST_MODIFIED = "LastModified";
	public static final String ETAG = "ETag";
	public static final String EXPIRY_DATE = "ExpiryDate";
	public static final String FILE_PATH = "FilePath";

	static {
		// Create and initialize the projection map.
		sCacheProjectionMap = new HashMap<String, String>();
		sCacheProjectionMap.put(ID, ID);
		sCacheProjectionMap.put(URI, URI);
		sCacheProjectionMap.put(LAST_MODIFIED, LAST_MODIFIED);
		sCacheProjectionMap.put(ETAG, ETAG);
		sCacheProjectionMap.put(EXPIRY_DATE, EXPIRY_DATE);
		sCacheProjectionMap.put(FILE_PATH, FILE_PATH);
	}

	// Handle to a new DatabaseHelper.
	protected static synchronized DatabaseHelper getDBHelper() {
		// sContext must be assigned before the first call, because it is handed to the helper
		// here.
		if (sOpenHelper == null)
			sOpenHelper = new DatabaseHelper(sContext);
		return sOpenHelper;
	}

	// Closes and releases the shared DatabaseHelper.
	public static synchronized void releaseDBHelper() {
		if (sOpenHelper != null) {
			sOpenHelper.close();
			sOpenHelper = null;
		}
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// ID as INTEGER PRIMARY KEY is SQLite's rowid alias, so the id returned by insert is
			// the row's ID.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID
					+ " INTEGER PRIMARY KEY," + URI + " TEXT not null,"
					+ LAST_MODIFIED + " TEXT null," + ETAG + " TEXT null,"
					+ EXPIRY_DATE + " INTEGER null," + FILE_PATH
					+ " TEXT not null" + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("MACACHE", "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	public static class CacheObject {
		/**
		 * -1 marks an object not yet stored. insertCache replaces it with the new row id, and
		 * updateCache matches rows by it.
		 */
		public long Id = -1;
		public String Url;
		public String LastModified;
		public String ETag;
		public Long ExpiryDate = System.currentTimeMillis();
		public String FilePath;

		/**
		 * Id is left out, so insert lets SQLite assign the key and update never changes it.
		 */
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(URI, Url);
			values.put(LAST_MODIFIED, LastModified);
			values.put(ETAG, ETag);
			values.put(EXPIRY_DATE, ExpiryDate);
			values.put(FILE_PATH, FilePath);
			return values;
		}
	}

	public static void clearDB() {
		CacheObject[] objs;
		int recordAffects, length, i;
		String sql;
		Cursor c;
		SQLiteDatabase db;
		CacheObject cObj;

		// Every row is read into memory and the cursor is closed before any delete, so no deletion
		// runs against an open result set. Each row is then removed by Id together with its file.
		// objs is filled from the last index down, which only changes the order of deletion.
		db = getDBHelper().getReadableDatabase();
		sql = "SELECT * FROM " + TABLE_NAME;
		c = db.rawQuery(sql, null);

		if (c.getCount() == 0) {
			c.close();
			return;
		}

		c.moveToFirst();

		objs = new CacheObject[c.getCount()];
		length = c.getCount();
		for (i = length - 1; i >= 0; i--) {
			cObj = new CacheObject();
			cObj.Id = c.getInt(c.getColumnIndex(ID));
			cObj.Url = c.getString(c.getColumnIndex(URI));
			cObj.LastModified = c.getString(c.getColumnIndex(LAST_MODIFIED));
			cObj.ETag = c.getString(c.getColumnIndex(ETAG));
			cObj.ExpiryDate = c.getLong(c.getColumnIndex(EXPIRY_DATE));
			cObj.FilePath = c.getString(c.getColumnIndex(FILE_PATH));
			objs[i] = cObj;
			c.moveToNext();
		}
		c.close();

		db = getDBHelper().getWritableDatabase();
		for (i = 0; i < length; i++) {
			recordAffects = db.delete(TABLE_NAME, ID + "=" + Long.toString(objs[i].Id),
					null);
			Log.d("DB", Integer.toString(recordAffects) + " Deleted for id: "
					+ Long.toString(objs[i].Id));

			sContext.deleteFile(objs[i].FilePath);
		}
	}

	public static CacheObject searchCache(String url) {
		SQLiteDatabase db;
		String sql;
		Cursor c;
		CacheObject cObj;

		db = getDBHelper().getReadableDatabase();
		// The URL is bound to the placeholder, so its characters are matched literally. If several
		// rows share the URL, only the first is returned.
		sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + URI + "=?";
		c = db.rawQuery(sql, new String[] { url });

		if (c.getCount() == 0) {
			c.close();
			return null;
		}

		c.moveToFirst();

		cObj = new CacheObject();

		cObj.Id = c.getInt(c.getColumnIndex(ID));
		cObj.Url = c.getString(c.getColumnIndex(URI));
		cObj.LastModified = c.getString(c.getColumnIndex(LAST_MODIFIED));
		cObj.ETag = c.getString(c.getColumnIndex(ETAG));
		cObj.ExpiryDate = c.getLong(c.getColumnIndex(EXPIRY_DATE));
		cObj.FilePath = c.getString(c.getColumnIndex(FILE_PATH));

		c.close();
		return cObj;
	}

	public static void insertCache(CacheObject cObj) {
		ContentValues values;
		SQLiteDatabase db;
		// Trimming first keeps the table at no more than UI.CacheNoFilesLimit rows once this
		// insert is done.
		removeCacheFileIfOverLimit();
		values = cObj.toContentValues();
		db = getDBHelper().getWritableDatabase();
		// URI serves as the null-column hack. A positive row id means success and becomes cObj.Id.
		long rowId = db.insert(TABLE_NAME, URI, values);

		if (rowId > 0) {
			cObj.Id = rowId;
		} else {
			Log.d("CACHE", "Cannot insert");
		}

	}

	public static void removeCacheFileIfOverLimit() {
		Cursor c;
		CacheObject[] cachesToDelete;
		CacheObject cObj;
		SQLiteDatabase db;
		String sql;
		int i, count, noRecords, recordAffects;

		db = getDBHelper().getReadableDatabase();
		sql = "SELECT * FROM " + TABLE_NAME;
		c = db.rawQuery(sql, null);

		noRecords = c.getCount();
		// Below the limit, nothing is removed.
		if (noRecords < UI.CacheNoFilesLimit) {
			c.close();
			return;
		}
		// Remove enough of the oldest entries to leave room for one more.
		count = noRecords - UI.CacheNoFilesLimit + 1;
		// With a limit of 50 and 52 rows, count is 3. That leaves 49 rows, and the following
		// insert brings the total back to 50. The first count rows in the cursor's order are the
		// ones removed.
		cachesToDelete = new CacheObject[count];

		c.moveToFirst();
		i = 0;
		while (i < count) {
			cObj = new CacheObject();
			cObj.Id = c.getInt(c.getColumnIndex(ID));
			cObj.Url = c.getString(c.getColumnIndex(URI));
			cObj.LastModified = c.getString(c.getColumnIndex(LAST_MODIFIED));
			cObj.ETag = c.getString(c.getColumnIndex(ETAG));
			cObj.ExpiryDate = c.getLong(c.getColumnIndex(EXPIRY_DATE));
			cObj.FilePath = c.getString(c.getColumnIndex(FILE_PATH));
			cachesToDelete[i] = cObj;
			i++;
			c.moveToNext();
		}
		c.close();

		db = getDBHelper().getWritableDatabase();
		for (i = 0; i < count; i++) {
			recordAffects = db.delete(TABLE_NAME,
					ID + "=" + Long.toString(cachesToDelete[i].Id), null);
			Log.d("DB",
					Integer.toString(recordAffects) + " Deleted for id: "
							+ Long.toString(cachesToDelete[i].Id));

			// The cached file of the same name is deleted from private storage along with its row.
			sContext.deleteFile(cachesToDelete[i].FilePath);
		}
	}

	public static void updateCache(CacheObject cObj) {
		SQLiteDatabase db;
		ContentValues values;
		db = getDBHelper().getWritableDatabase();
		values = cObj.toContentValues();
		// Rows are matched by Id. An object that was never inserted (Id -1) updates nothing and
		// only logs.
		int count = db.update(TABLE_NAME, values, ID + "=" + Long.toString(cObj.Id),
				null);
		if (count == 0)
			Log.d("CACHE", "Cannot update");
	}

	/**
	 * Returns null when the file is missing or cannot be opened. Otherwise the caller receives an
	 * open stream.
	 */
	public synchronized static FileInputStream getStream(CacheObject cObj) {
		FileInputStream fp;
		String filePath;
		File file;

		filePath = cObj.FilePath;
		file = sContext.getFileStreamPath(filePath);
		if (!file.exists()) {
			Log.d("Cache", "File not found");
			fp = null;
		} else {
			try {
				fp = sContext.openFileInput(filePath);
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
				fp = null;
			}
		}
		return fp;
	}

	public synchronized static Object getObjectFromCache(int resourceType, Uri uri,
			CacheObject cObj, String encoding) {
		Object result;

		FileInputStream fp;

		fp = getStream(cObj);
		// A missing file yields null without calling RequestThread.getObject.
		if (fp == null) {
			result = null;
		} else {
			result = RequestThread.getObject(resourceType, uri, fp, encoding);
		}

		return result;
	}

	public static CacheObject getCacheObject(String url) {
		return searchCache(url);
	}

	// Byte Array to Hex conversion.
	static final byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1', (byte) '2',
			(byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
			(byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c',
			(byte) 'd', (byte) 'e', (byte) 'f' };

	public static String getHexString(byte[] raw)
			throws UnsupportedEncodingException {
		byte[] hex = new byte[2 * raw.length];
		int index = 0;

		for (byte b : raw) {
			// Masking with 0xFF turns the signed byte into 0..255 so both nibbles index the table.
			// For example, byte -91 gives v = 165, so the high nibble 10 maps to 'a' and the low
			// nibble 5 maps to '5', giving "a5".
			int v = b & 0xFF;
			hex[index++] = HEX_CHAR_TABLE[v >>> 4];
			hex[index++] = HEX_CHAR_TABLE[v & 0xF];
		}
		return new String(hex, "ASCII");
	}

	// Create a MD5 hash
	public static String md5String(String s)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		// getBytes uses the platform default charset. The 16-byte digest becomes 32 lowercase hex
		// characters, which saveStreamToCache uses as the file name.
		digest.update(s.getBytes());
		byte messageDigest[] = digest.digest();
		return getHexString(messageDigest);
	}

	public static void copyStream(InputStream iStream, OutputStream oStream)
			throws IOException {
		// Read bytes to the Buffer until there is nothing more to read.
		byte[] bytes = new byte[4096 - 1];
		int numBytes;
		// Copies in chunks of at most 4095 bytes and stops when read returns -1 at end of stream,
		// or 0.
		while ((numBytes = iStream.read(bytes, 0, bytes.length)) > 0) {
			oStream.write(bytes, 0, numBytes);
		}
	}

	public synchronized static CacheObject saveStreamToCache(String url,
			String lastModified, String eTag, InputStream iStream) {
		CacheObject cObj;
		// Whether a row already exists for the URL decides between creating a file and overwriting
		// the recorded one.
		cObj = getCacheObject(url);
		if (cObj == null) {
			try {
				String filePath = CacheProvider.md5String(url);
				String fullFilePath = filePath;
				File f = sContext.getFileStreamPath(fullFilePath);
				int i = 0;
				// Digits are appended cumulatively until a free name is found. If hash h exists,
				// the loop tries h0, then h01, then h012, and so on.
				while (f.exists()) {
					filePath += Integer.toString(i);
					fullFilePath = filePath;
					f = sContext.getFileStreamPath(fullFilePath);
					i++;
				}
				try (FileOutputStream fp = sContext.openFileOutput(fullFilePath,
						Context.MODE_PRIVATE)) {
					CacheProvider.copyStream(iStream, fp);
				} catch (IOException ex) {
					ex.printStackTrace();
					// A failed write returns null and no row is inserted.
					return null;
				}

				cObj = new CacheObject();
				cObj.Url = url;
				cObj.LastModified = lastModified;
				cObj.ETag = eTag;
				// 0 replaces the CacheObject default of the current time.
				cObj.ExpiryDate = 0L;
				cObj.FilePath = filePath;
				insertCache(cObj);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				cObj = null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				cObj = null;
			}
		} else {
			// The existing file name is reused, so the new body overwrites the old one in place.
			String fullFilePath = cObj.FilePath;
			try (FileOutputStream fp = sContext.openFileOutput(fullFilePath,
					Context.MODE_PRIVATE)) {
				CacheProvider.copyStream(iStream, fp);
			} catch (IOException ex) {
				ex.printStackTrace();
				// The old body is cut short, so its validators must not revalidate it.
				cObj.LastModified = null;
				cObj.ETag = null;
				updateCache(cObj);
				return null;
			}
			// The new validators are stored only after the whole stream has been copied.
			cObj.LastModified = lastModified;
			cObj.ETag = eTag;
			updateCache(cObj);

		}
		return cObj;
	}
}
