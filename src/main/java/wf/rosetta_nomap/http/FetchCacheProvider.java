/*
 * Keeps downloaded HTTP bodies as private app files, and keeps a row in a SQLite table for each
 * one with its URL, Last-Modified and ETag validators, an expiry value and the file name.
 * saveStreamToCache looks the URL up with searchCache. For a new URL it writes a file named from
 * the URL's MD5 hex and adds a row through insertCache, which first evicts rows over the count
 * limit; for a known URL it overwrites the file and updates the row. getStream and
 * getObjectFromCache read the bodies back. The database helper is built from
 * CacheProvider.sContext, while file work uses this class's sContext, so both must be set before
 * any call.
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
import wf.rosetta_nomap.http.CacheProvider.CacheObject;

public class FetchCacheProvider {
    
    /**
     * Changing the name or version changes which database the helper opens; a higher version runs
     * onUpgrade on an existing database.
     */
    protected static String DATABASE_NAME = "fetch_cache.db";
    protected static int DATABASE_VERSION = 3;
    public static Context sContext;
    private static final String TABLE_NAME = "macache";
    
    public static final String AUTHORITY = "wf.rosetta.MACache";
    public static final String ID = "ID";
    public static final String URI = "URI";
    public static final String LAST_MODIFIED = "LastModified";
    public static final String ETAG = "ETag";
    public static final String EXPIRY_DATE = "ExpiryDate";
    public static final String FILE_PATH = "FilePath";

    private static HashMap<String, String> sCacheProjectionMap;
    
    private static DatabaseHelper sOpenHelper;

    /**
     * Lazily creates the one helper that all methods share; synchronized so that two first calls
     * made at once cannot each build a helper.
     */
    protected static synchronized DatabaseHelper getDBHelper() {
        if (sOpenHelper == null) {
            sOpenHelper = new DatabaseHelper(CacheProvider.sContext);
        }
        return sOpenHelper;
    }

    /**
     * Closes the shared helper; the next getDBHelper call opens a fresh one.
     */
    public static synchronized void releaseDBHelper() {
        if (sOpenHelper != null) {
            sOpenHelper.close();
            sOpenHelper = null;
        }
    }
    
    /**
     * Deletes every row and the private file each row names, reading all rows first and closing
     * the cursor before any delete runs.
     */
    public static void clearDB() {
        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        
        // Read every cached record
        String sql = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(sql, null);
        
        // Nothing to delete
        if (c.getCount() == 0) {
            c.close();
        }
        else {
            c.moveToFirst();
            
            // Rows fill the array from its end, so the first cursor row lands at objs[noRecords]
            // and the delete loop below runs in reverse cursor order.
            CacheObject objs[] = new CacheObject[c.getCount()];
            int noRecords = c.getCount() - 1;
            
            for(int i=noRecords; i>=0; --i) {
                CacheObject cObj = new CacheObject();
                            
                cObj.Id = c.getInt(c.getColumnIndex(ID));
                cObj.Url = c.getString(c.getColumnIndex(URI));
                cObj.LastModified = c.getString(c.getColumnIndex(LAST_MODIFIED));
                cObj.ETag = c.getString(c.getColumnIndex(ETAG));
                cObj.ExpiryDate = c.getLong(c.getColumnIndex(EXPIRY_DATE));
                cObj.FilePath = c.getString(c.getColumnIndex(FILE_PATH));

                Log.d("DB", "Will delete for id: " + Long.toString(cObj.Id));
                objs[i] = cObj;
                c.moveToNext();
            }

            c.close();
            
            // The delete loop needs a writable handle, and the cursor was closed before this
            // handle was taken.
            db = getDBHelper().getWritableDatabase();    
            
            for(int i=0; i<=noRecords; ++i) {
                int recordAffects = db.delete(TABLE_NAME, ID + "=" + Long.toString(objs[i].Id), null);
                Log.d("DB", Integer.toString(recordAffects) + " Deleted for id: " + Long.toString(objs[i].Id));
                
                // The stored name is resolved in the app's private files directory, the same place
                // openFileOutput wrote it.
                sContext.deleteFile(objs[i].FilePath);
            }
            
        }
    }
    
    
    /**
     * Returns the first row whose URI equals url exactly, or null when none does; url is passed as
     * a bound query argument, not spliced into the SQL.
     */
    public static CacheObject searchCache(String url) {
        // go seek our record
        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        
        // Search cache for our url
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + 
            URI + "=?";
        Cursor c = db.rawQuery(sql, new String[] { url });
        
        // Not found, return null
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        else {
            c.moveToFirst();
        
            CacheObject cObj = new CacheObject();
            
            cObj.Id = c.getInt(c.getColumnIndex(ID));
            cObj.Url = c.getString(c.getColumnIndex(URI));
            cObj.LastModified = c.getString(c.getColumnIndex(LAST_MODIFIED));
            cObj.ETag = c.getString(c.getColumnIndex(ETAG));
            cObj.ExpiryDate = c.getLong(c.getColumnIndex(EXPIRY_DATE));
            cObj.FilePath = c.getString(c.getColumnIndex(FILE_PATH));
            
            c.close();
            
            return cObj;
        }
    }
    
    /**
     * Evicting before the insert means the table holds at most the limit once this row is added.
     */
    public static void insertCache(CacheObject cObj) {
        removeCacheFileIfOverLimit();
        
        ContentValues values = cObj.toContentValues();

        // Get the database and run the query
        long rowId = getDBHelper().getWritableDatabase().insert(TABLE_NAME, URI, values);
        
        // get the inserted id
        if (rowId > 0) {
            // insert returns -1 on failure, and then Id keeps whatever value it had before.
            cObj.Id = rowId;
        }
        else {
            Log.d("CACHE", "Cannot insert");
        }
    }
    
    /**
     * Deletes rows, and their files, once the row count reaches UI.FetchCacheNoFilesLimit, taking
     * the first rows that the unordered query returns.
     */
    public static void removeCacheFileIfOverLimit() {
        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        
        // Read every cached record
        String sql = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(sql, null);
        
        // Still below the limit, nothing to remove
        int noRecords = c.getCount();

        // The check uses less-than, so a table exactly at the limit still loses a row to make room
        // for the next insert.
        if (noRecords < UI.FetchCacheNoFilesLimit) {
            c.close();
            return;
        }
        
        // Removes one more than the excess, which leaves room for the coming insert; with a limit
        // of 50 and 52 rows, count is 3 and 49 rows remain.
        int count = (noRecords - UI.FetchCacheNoFilesLimit) + 1;

        CacheObject cachesToDelete[] = new CacheObject[count];
        
        c.moveToFirst();

        for(int i=0; i < count; ++i) {
            CacheObject cObj = new CacheObject();
            
            cObj.Id = c.getInt(c.getColumnIndex(ID));
            cObj.Url = c.getString(c.getColumnIndex(URI));
            cObj.LastModified = c.getString(c.getColumnIndex(LAST_MODIFIED));
            cObj.ETag = c.getString(c.getColumnIndex(ETAG));
            cObj.ExpiryDate = c.getLong(c.getColumnIndex(EXPIRY_DATE));
            cObj.FilePath = c.getString(c.getColumnIndex(FILE_PATH));

            cachesToDelete[i] = cObj;
            c.moveToNext();
        }
        c.close();
        
        db = getDBHelper().getWritableDatabase();
        
        for(int i=0; i<count; ++i) {
            int recordAffects = db.delete(TABLE_NAME, ID + "=" + Long.toString(cachesToDelete[i].Id), null);
            Log.d("DB", Integer.toString(recordAffects) + " Deleted for id: " + Long.toString(cachesToDelete[i].Id));
            
            sContext.deleteFile(cachesToDelete[i].FilePath);
        }
    }
    
    /**
     * Rewrites all columns of the row whose ID equals cObj.Id; if no row has that ID, the call
     * only logs.
     */
    public static void updateCache(CacheObject cObj) {
        
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        
        ContentValues values = cObj.toContentValues();

        // Get the database and run the query
        int count = db.update(TABLE_NAME, values, ID + "=" + Long.toString(cObj.Id), null);
        
        // no row was updated
        if (count == 0) {
            Log.d("CACHE", "Cannot update");
        }
    }
    
    /**
     * Returns an open stream over the cached body, or null when the file is absent or cannot be
     * opened; the stream is left open for the caller.
     */
    public static synchronized FileInputStream getStream(CacheObject cObj) {
        String filePath = cObj.FilePath;
        FileInputStream fp = null;
        
        File f = sContext.getFileStreamPath(filePath);

        if (!f.exists()) {
            Log.d("Cache", "File not found");
            return null;
        }
        
        try {
            fp = sContext.openFileInput(filePath);
        }
        catch(FileNotFoundException ex) {
            ex.printStackTrace();
        }
        
        return fp;
    }

    public static synchronized Object getObjectFromCache(int resourceType, Uri uri, CacheObject cObj, String encoding) {        
        FileInputStream fp = getStream(cObj);
        
        if (fp == null) {
            return null;
        }
        
        return RequestThread.getObject(resourceType, uri, fp, encoding);
    }
    
    public static CacheObject getCacheObject(String url) {
        CacheObject cObj = searchCache(url);

        return cObj;
    }

    /**
     * Lowercase hexadecimal digits, indexed by nibble value 0 to 15.
     */
    static final byte[] HEX_CHAR_TABLE = {
        (byte)('0'), (byte)('1'), (byte)('2'), (byte)('3'),
        (byte)('4'), (byte)('5'), (byte)('6'), (byte)('7'),
        (byte)('8'), (byte)('9'), (byte)('a'), (byte)('b'),
        (byte)('c'), (byte)('d'), (byte)('e'), (byte)('f')
    };    

    public static String getHexString(byte[] raw) 
      throws UnsupportedEncodingException {
        // Two output characters per input byte, high nibble first.
        byte[] hex = new byte[2 * raw.length];
        int index = 0;

        for (byte b : raw) {
          // Masking undoes sign extension: the byte -89 becomes 167, which picks table entries 10
          // and 7, the digits a7.
          int v = b & 0xFF;
          hex[index++] = HEX_CHAR_TABLE[v >>> 4];
          hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }

        return new String(hex, "ASCII");
      }   
    
    public static String md5String(String str) 
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The 16-byte digest becomes a 32-character lowercase hex string; getBytes uses the
        // platform default charset, so non-ASCII URLs hash by that encoding.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(str.getBytes());
        byte[] hash = digest.digest();
        
        return getHexString(hash);
    }
    
    /**
     * Copies until read returns zero or -1; neither stream is closed here.
     */
    public static void copyStream(InputStream src, OutputStream dest) throws IOException {
        byte[] bytes = new byte[4095];
        
        while(true) {
            int numBytes = src.read(bytes, 0, bytes.length);

            if (numBytes <=0) {
                return;
            }
            
            dest.write(bytes, 0, numBytes);
        }
    }
    
    /**
     * Stores the body for url and returns its row, or null if naming or writing the file fails. A
     * new url gets a fresh file and row. A known url has its file overwritten and its validators
     * replaced. iStream is read to its end but not closed.
     */
    public static synchronized CacheObject saveStreamToCache(String url, String lastModified, String eTag, InputStream iStream) {
        CacheObject cObj = getCacheObject(url);
        
        if (cObj == null) {
            
            String filePath, fullFilePath;
            
            try {
                filePath = "f_" + md5String(url);
                
                int i = 0;
                fullFilePath = filePath;
            
                File f = sContext.getFileStreamPath(fullFilePath);
                
                // Suffixes pile up on each clash: f_<hash>, then f_<hash>0, then f_<hash>01, and
                // so on until a name is unused.
                while(f.exists()) {
                    filePath += Integer.toString(i);
                    fullFilePath = filePath;
                    f = sContext.getFileStreamPath(fullFilePath);
                    i++;
                }
                
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        
            
            Log.d("CACHE", fullFilePath);
            try (FileOutputStream fp =
                    sContext.openFileOutput(fullFilePath, Context.MODE_PRIVATE)) {
                
                copyStream(iStream, fp);
                
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
            
            cObj = new CacheObject();
            
            cObj.Url = url;
            cObj.LastModified = lastModified;
            cObj.ETag = eTag;
            // New entries are always stored with expiry 0.
            cObj.ExpiryDate = 0L;
            cObj.FilePath = filePath;
            
            // The row is added only after the whole body is written, and insertCache then sets
            // cObj.Id to the new row id.
            insertCache(cObj);
        }
        else {
            // The stored file name is reused, so the old body is replaced in place.
            String fullFilePath = cObj.FilePath;
        
            try (FileOutputStream fp =
                    sContext.openFileOutput(fullFilePath, Context.MODE_PRIVATE)) {
                
                copyStream(iStream, fp);
                
            }
    		catch(IOException ex) {
    		    ex.printStackTrace();
    		    // The old body is cut short, so its validators must not revalidate it.
    		    cObj.LastModified = null;
    		    cObj.ETag = null;
    		    updateCache(cObj);
    		    return null;
    		}
    		
            // The new validators are set only after the full body has been written.
            cObj.LastModified = lastModified;
            cObj.ETag = eTag;
            
            updateCache(cObj);
        }
    	return cObj;
    }

    /**
     * The package-private constructor opens fetch_cache.db at DATABASE_VERSION; the public one
     * lets a caller choose the name, factory and version.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, FetchCacheProvider.DATABASE_NAME, null, FetchCacheProvider.DATABASE_VERSION);
        }

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // ID is the integer primary key that updates and deletes match on; URI and FILE_PATH
            // must be set, while the validators and expiry may be null.
            db.execSQL("CREATE TABLE "+TABLE_NAME+" (" + ID + " INTEGER PRIMARY KEY,"
                    + URI + " TEXT not null,"
                    + LAST_MODIFIED + " TEXT null,"
                    + ETAG + " TEXT null,"
                    + EXPIRY_DATE + " INTEGER null,"
                    + FILE_PATH + " TEXT not null"
                    + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("MACACHE", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Drops every cached row and recreates the empty table with the current schema.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    static {
        // Maps each column name to itself.
        sCacheProjectionMap = new HashMap<String, String>();
        sCacheProjectionMap.put(ID, ID);
        sCacheProjectionMap.put(URI, URI);
        sCacheProjectionMap.put(LAST_MODIFIED, LAST_MODIFIED);
        sCacheProjectionMap.put(ETAG, ETAG);
        sCacheProjectionMap.put(EXPIRY_DATE, EXPIRY_DATE);
        sCacheProjectionMap.put(FILE_PATH, FILE_PATH);
    }
}
