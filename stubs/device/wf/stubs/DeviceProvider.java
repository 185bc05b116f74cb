/*
 * Stand-in for the device's own contacts ("contacts"), calendar ("calendar") and gallery ("media")
 * providers, which Robolectric lacks. It stores the rows it is given under their path and answers
 * queries from them: a path ending in a row id answers that row, any other path its rows, filtered
 * by a selection of the form "column=value". A row's file is kept in the app's cache folder.
 */
package wf.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

public class DeviceProvider extends ContentProvider {
	private final Map<String, List<ContentValues>> mRows = new HashMap<String, List<ContentValues>>();

	/** Registers the stand-in as the device's contacts and calendar providers. */
	public static void install() {
		Robolectric.setupContentProvider(DeviceProvider.class, "contacts");
		Robolectric.setupContentProvider(DeviceProvider.class, "calendar");
		Robolectric.setupContentProvider(DeviceProvider.class, "media");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> rows = mRows.computeIfAbsent(uri.getPath(), k -> new ArrayList<ContentValues>());
		ContentValues row = new ContentValues(values);
		row.put("_id", rows.size() + 1);
		rows.add(row);
		return Uri.withAppendedPath(uri, Integer.toString(rows.size()));
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		String last = uri.getLastPathSegment();
		String parent = uri.getPath().substring(0, uri.getPath().length() - (last == null ? 0 : last.length() + 1));
		if (last != null && last.matches("\\d+") && mRows.containsKey(parent)) {
			int id = Integer.parseInt(last);
			if (id <= mRows.get(parent).size())
				rows.add(mRows.get(parent).get(id - 1));
		} else if (mRows.containsKey(uri.getPath())) {
			rows.addAll(mRows.get(uri.getPath()));
		}
		String[] columns = projection;
		if (columns == null)
			columns = rows.isEmpty() ? new String[] { "_id" } : rows.get(0).keySet().toArray(new String[0]);
		MatrixCursor cursor = new MatrixCursor(columns);
		for (ContentValues row : rows) {
			if (selection != null) {
				String[] cond = selection.split("=", 2);
				Object v = row.get(cond[0].trim());
				if (v == null || !v.toString().equals(cond[1].trim().replace("'", "")))
					continue;
			}
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				values[i] = row.get(columns[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(getContext().getCacheDir(), "device" + uri.getPath());
		file.getParentFile().mkdirs();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	/** The row's mime_type. */
	@Override
	public String getType(Uri uri) {
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		return c.moveToFirst() ? c.getString(0) : null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
