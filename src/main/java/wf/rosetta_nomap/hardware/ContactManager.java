/*
 * Creates a contact through the legacy Contacts provider. It first inserts a person row named
 * displayname, then adds optional child rows under that person's URI for a mobile number, a home
 * email and a Birthday extension. Each optional value is written only when it is non-null and
 * non-empty. The new person's URI is returned.
 */
package wf.rosetta_nomap.hardware;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.util.Log;

////////////////////////////////////////////////////////////////////////////////
// ContactManager
////////////////////////////////////////////////////////////////////////////////

public class ContactManager 
{
	public static Uri addContact(Context context, String displayname, String cellPhone, String email, String birthday)
	{
		Log.d("D", "Add contact:" + displayname);
		ContentValues v = new ContentValues();
		v.put(People.NAME, displayname);
		// The returned person URI is the base for every child insert below.
		Uri uri = context.getContentResolver().insert(People.CONTENT_URI, v);
		if (cellPhone != null && cellPhone.length() > 0)
		{
	        Uri phoneBaseUri = Uri.withAppendedPath(uri, People.Phones.CONTENT_DIRECTORY);
	        // v is reused across inserts, so it is cleared first to keep the previous row's
	        // columns out.
	        v.clear();
	        v.put(Phones.TYPE, People.Phones.TYPE_MOBILE);
	        v.put(Phones.NUMBER, cellPhone);
	        context.getContentResolver().insert(phoneBaseUri, v);
		}
		
		if (email != null && email.length() > 0)
		{
	        Uri methodBaseUri = Uri.withAppendedPath(uri, People.ContactMethods.CONTENT_DIRECTORY);
	        v.clear();
	        v.put(People.ContactMethods.KIND, Contacts.KIND_EMAIL);
	        v.put(People.ContactMethods.DATA, email);
	        v.put(People.ContactMethods.TYPE, People.ContactMethods.TYPE_HOME);
	        context.getContentResolver().insert(methodBaseUri, v);
		}
		
		if (birthday != null && birthday.length() > 0)
		{
			// The birthday is stored as a free-form name/value extension, with the text written
			// unchanged.
			Uri extensionBaseUri = Uri.withAppendedPath(uri, "extensions");
			v.clear();
			v.put("name", "Birthday");
			v.put("value", birthday);
			context.getContentResolver().insert(extensionBaseUri, v);
		}
		return uri;
	}
}
