/*
 * Shows a list of notes, newest first, and switches inside one activity between that list and a
 * single-note editor by replacing the content view. mNoteId records which view shows, and it
 * decides both the options menu and what Back does. mIds maps list positions to row ids. Saving
 * inserts or updates a row, and both save and delete return to a freshly read list.
 */
package wf.rosetta_nomap.notepad;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import wf.rosetta_nomap.constants.UI;

/**
 * The notepad opened by wf://app/notepad: lists the notes kept in the app's own table, and
 * inserts, views, edits, saves and deletes them.
 */
public class NotePadActivity extends Activity {
	/**
	 * MENU_DELETE serves both the options menu and the long-press menu; each other id appears in
	 * only one of them.
	 */
	public static final int MENU_INSERT = 1;
	public static final int MENU_VIEW = 2;
	public static final int MENU_SAVE = 3;
	public static final int MENU_DELETE = 4;

	private SQLiteDatabase mDb;
	/**
	 * Holds row ids in list order, so a list position indexes straight into it; it is rebuilt on
	 * every showList().
	 */
	private ArrayList<Long> mIds = new ArrayList<Long>();
	/** The note being edited: -1 when the list shows, 0 for a new note. */
	private long mNoteId = -1;
	private EditText mEditor;

	private static class NotesHelper extends SQLiteOpenHelper {
		NotesHelper(Context context) {
			// Database version 1 with an empty onUpgrade, so raising the version would leave the
			// table as it is.
			super(context, "notepad.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// modified holds System.currentTimeMillis() from the last save and orders the list.
			db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, note TEXT, modified INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = new NotesHelper(this).getWritableDatabase();
		showList();
	}

	@Override
	protected void onDestroy() {
		mDb.close();
		super.onDestroy();
	}

	private void showList() {
		// Resetting mNoteId to -1 makes the options menu offer Insert and lets Back leave the
		// activity.
		mNoteId = -1;
		mEditor = null;
		mIds.clear();
		ArrayList<String> titles = new ArrayList<String>();
		Cursor c = mDb.query("notes", new String[] { "_id", "note" }, null, null, null, null, "modified DESC");
		while (c.moveToNext()) {
			mIds.add(c.getLong(0));
			// The title is the text up to the first newline, so "Milk\nEggs" is listed as "Milk".
			titles.add(c.getString(1).split("\n", 2)[0]);
		}
		c.close();
		// With no notes there is no ListView and no long-press menu; Menu still offers Insert.
		if (titles.isEmpty()) {
			TextView empty = new TextView(this);
			empty.setText(UI.Note.NoNotes);
			empty.setPadding(10, 10, 10, 10);
			setContentView(empty);
			return;
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showNote(mIds.get(position));
			}
		});
		registerForContextMenu(list);
		setContentView(list);
	}

	private void showNote(long id) {
		mNoteId = id;
		mEditor = new EditText(this);
		mEditor.setGravity(Gravity.TOP);
		// Id 0 means a new note, so the query is skipped and the editor starts empty.
		if (id > 0) {
			Cursor c = mDb.query("notes", new String[] { "note" }, "_id = ?", new String[] { Long.toString(id) }, null, null, null);
			if (c.moveToFirst())
				mEditor.setText(c.getString(0));
			c.close();
		}
		setContentView(mEditor);
	}

	private void saveNote() {
		ContentValues v = new ContentValues();
		v.put("note", mEditor.getText().toString());
		v.put("modified", System.currentTimeMillis());
		// Id 0 inserts a row with an autoincremented id; a positive id updates that row, and no
		// row changes if it is gone.
		if (mNoteId > 0)
			mDb.update("notes", v, "_id = ?", new String[] { Long.toString(mNoteId) });
		else
			mDb.insert("notes", null, v);
		showList();
	}

	private void deleteNote(long id) {
		// Deleting an unsaved new note (id 0) only returns to the list.
		if (id > 0)
			mDb.delete("notes", "_id = ?", new String[] { Long.toString(id) });
		showList();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (mNoteId == -1) {
			menu.add(0, MENU_INSERT, 0, UI.Note.Insert);
		} else {
			menu.add(0, MENU_SAVE, 0, UI.Note.Save);
			menu.add(0, MENU_DELETE, 1, UI.Note.Delete);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INSERT:
			showNote(0);
			return true;
		case MENU_SAVE:
			saveNote();
			return true;
		case MENU_DELETE:
			deleteNote(mNoteId);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_VIEW, 0, UI.Note.View);
		menu.add(0, MENU_DELETE, 1, UI.Note.Delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The long-pressed position maps through mIds to the row id; any item other than View
		// deletes.
		long id = mIds.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		if (item.getItemId() == MENU_VIEW)
			showNote(id);
		else
			deleteNote(id);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In the editor, Back drops unsaved text and returns to the list; on the list, Back gets
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mNoteId != -1) {
			showList();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
