/*
 * Drives NotePadActivity directly through its options menu and tells its state from the single
 * view it shows as content: a TextView with the no-notes message, an EditText editor, or a
 * ListView of notes. One test walks from an empty pad through insert, save, open, edit, save and
 * delete back to empty.
 */
package wf.rosetta_nomap.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import wf.rosetta_nomap.constants.UI;

@RunWith(RobolectricTestRunner.class)
public class NotePadActivityTest {

	private NotePadActivity mNotes;

	private android.view.View content() {
		// The activity swaps its whole content view for each state, so the first child of the
		// content frame shows which state it is in.
		return ((android.view.ViewGroup) mNotes.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Acts like a menu tap: the activity prepares a fresh menu first so that findItem can find the
	 * items it adds there.
	 */
	private void menu(int id) {
		RoboMenu menu = new RoboMenu(mNotes);
		mNotes.onPrepareOptionsMenu(menu);
		mNotes.onOptionsItemSelected(menu.findItem(id));
	}

	/** J14: no notes, insert, view and edit, save, delete. */
	@Test
	public void notes() {
		mNotes = Robolectric.buildActivity(NotePadActivity.class).setup().get();
		assertEquals(UI.Note.NoNotes, ((TextView) content()).getText().toString());
		menu(NotePadActivity.MENU_INSERT);
		((EditText) content()).setText("Buy milk\nand bread");
		menu(NotePadActivity.MENU_SAVE);
		ListView list = (ListView) content();
		// The list needs its item views built before an item click can be performed.
		shadowOf(list).populateItems();
		// The list shows only a note's first line: "Buy milk\nand bread" is listed as "Buy milk".
		assertEquals("Buy milk", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		EditText editor = (EditText) content();
		assertEquals("Buy milk\nand bread", editor.getText().toString());
		editor.setText("Buy tea");
		menu(NotePadActivity.MENU_SAVE);
		assertEquals("Buy tea", ((ListView) content()).getAdapter().getItem(0));
		// Saving an opened note replaces it rather than adding one, so the count stays 1.
		assertEquals(1, ((ListView) content()).getAdapter().getCount());
		shadowOf((ListView) content()).performItemClick(0);
		menu(NotePadActivity.MENU_DELETE);
		// EditText is also a TextView, so the check excludes it to prove that delete returned to
		// the message and not to the editor.
		assertTrue(content() instanceof TextView && !(content() instanceof EditText));
		assertEquals(UI.Note.NoNotes, ((TextView) content()).getText().toString());
	}
}
