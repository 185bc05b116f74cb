/*
 * Shows a button that starts a contact picker with a request code built from the element id. When
 * the result comes back, onIntentResult() reads the name, first phone and first email through the
 * old Contacts provider and asks the handler to relabel the button with the name. The three values
 * start empty and are sent as three separate form fields, while getValue() reports only the name.
 */
package wf.rosetta_nomap.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;

/**
 * A button that picks a contact. The form sends the contact's name, phone and email as
 * <name>_name, <name>_phone and <name>_email.
 */
public class UIContactInputElement extends UIInputElement implements OnUpdateUIListener {

	private OnIntentListener mIntentor;
	private UpdateUIHandler mUpdateUIHandler;
	private Button mButton;
	private Context mContext;
	private String mName = "";
	private String mPhone = "";
	private String mEmail = "";

	public UIContactInputElement(Element element, UIElement parentUIElement, String type, int id,
			OnIntentListener intentor, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement, type, id);
		mIntentor = intentor;
		mUpdateUIHandler = updateUIHandler;
	}

	@Override
	public void preConstructUI(Context context, int width) {
		super.preConstructUI(context, width);
		// Kept so onIntentResult() can reach the content resolver, which needs preConstructUI() to
		// have run before a result arrives.
		mContext = context;
		mButton = new Button(context);
		mButton.setOnClickListener(this);
		mButton.setText(mElement.hasAttribute("value") ? mElement.getAttribute("value") : UI.Message.InputBrowse);
	}

	@Override
	public int constructUIBeforeChildren(ViewGroup currentContainer, ArrayList<View> rowViews,
			Context context, int width, int widthLeft) {
		widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mButton,
				getWidth(mButton, width), width, widthLeft);
		return super.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);
	}

	@Override
	public synchronized void onUpdateUI() {
		// An empty name keeps the current label, so a contact without a name leaves the button
		// unchanged.
		if (mName.length() > 0)
			mButton.setText(mName);
	}

	@Override
	public String getValue() {
		return mName;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK, People.CONTENT_URI);
		try {
			// Adding mID to Screen.INTENT_CONTACTINPUT gives each contact input on a screen a
			// different request code.
			mIntentor.onIntent(intent, Screen.INTENT_CONTACTINPUT + mID);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the picked contact's name, its first phone and its first email.
	 */
	public void onIntentResult(Intent data) {
		Uri uri = data.getData();
		ContentResolver cr = mContext.getContentResolver();
		mName = readFirst(cr, uri, People.NAME, null);
		// Phones and contact methods are sub-directories of the picked person's uri; only the
		// first row of each is kept.
		mPhone = readFirst(cr, Uri.withAppendedPath(uri, People.Phones.CONTENT_DIRECTORY),
				Contacts.Phones.NUMBER, null);
		// The KIND filter keeps only email rows out of all the contact methods.
		mEmail = readFirst(cr, Uri.withAppendedPath(uri, People.ContactMethods.CONTENT_DIRECTORY),
				People.ContactMethods.DATA, People.ContactMethods.KIND + "=" + Contacts.KIND_EMAIL);
		// The label change goes through the handler so the button is touched on the main thread.
		if (mUpdateUIHandler != null)
			mUpdateUIHandler.updateUI(this);
	}

	private static String readFirst(ContentResolver cr, Uri uri, String column, String selection) {
		Cursor c = cr.query(uri, new String[] { column }, selection, null, null);
		// A missing cursor, or a null or absent value, gives "", so the three fields never hold
		// null.
		if (c == null)
			return "";
		try {
			return (c.moveToFirst() && c.getString(0) != null) ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	private String[][] fields() {
		String name = getName();
		return new String[][] { { name + "_name", mName }, { name + "_phone", mPhone },
				{ name + "_email", mEmail } };
	}

	/**
	 * For name "c" and values "A B", "123" and none, it appends c_name=A%20B&c_phone=123&c_email=
	 * with no '&' at either end.
	 */
	public void buildQueryString(StringBuffer sb) {
		String[][] fields = fields();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0)
				sb.append('&');
			sb.append(Uri.encode(fields[i][0])).append('=').append(Uri.encode(fields[i][1]));
		}
	}

	public void buildBasicNameValuePair(ArrayList<BasicNameValuePair> pairs) {
		for (String[] field : fields())
			pairs.add(new BasicNameValuePair(field[0], field[1]));
	}

	public void buildMultipart(MultipartEntity entity) throws UnsupportedEncodingException {
		for (String[] field : fields())
			entity.addPart(field[0], new StringBody(field[1], java.nio.charset.Charset.forName("UTF-8")));
	}
}
