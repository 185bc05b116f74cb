/*
 * Turns the query parameters of a URI into a new row in the calendar events provider. title is
 * required, while allday, dtstart, dtend, description and location are optional, with absent or
 * unparsable values replaced by defaults before the insert. When the title is missing, it alerts
 * the listener and returns false; otherwise it returns true.
 */
package wf.rosetta_nomap.hardware;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.ui.OnNavigateListener;

////////////////////////////////////////////////////////////////////////////////
// CalendarManager
////////////////////////////////////////////////////////////////////////////////

public class CalendarManager 
{
	public static final Uri CONTENT_URI = Uri.parse("content://calendar/events");
	
	public static boolean add(Context context, OnNavigateListener act, Uri uri) 
	{
		// check title (mandatory field)
		String ptitle = uri.getQueryParameter("title");
		// An absent or empty title rejects the whole request, with an alert and no insert.
		if (ptitle == null || ptitle.length() == 0)
		{
			act.showAlert(UI.Message.CalendarTitleError);
			return false;
		}
		else
		{
			// get all day event flag
			int allDay = 0;
			String pallDay = uri.getQueryParameter("allday");
			// Any value other than true, in any case, leaves the event timed (allDay 0).
			if (pallDay != null && pallDay.equalsIgnoreCase("true"))
			{
				allDay = 1;
			}
	
			// get start time, use a fix one if parsing error occur
			String pdtstart = uri.getQueryParameter("dtstart");
			Time ptsStart = new Time();
			// A missing start is parsed as an empty string; if parsing throws, the fixed time
			// below is used instead.
			if (pdtstart == null || pdtstart.length() == 0) pdtstart = "";
			try
			{
				ptsStart.parse(pdtstart);
			}
			catch (Exception e)
			{
				ptsStart.parse("20091112T100000");
			}
	
			// get end time if there is any
			String pdtend = uri.getQueryParameter("dtend");
			Time ptsEnd = null;
			// A dtend that fails to parse is dropped rather than replaced, so the row then has no
			// end column at all.
			if (pdtend != null)
			{
				ptsEnd = new Time();
				try
				{
					ptsEnd.parse(pdtend);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					ptsEnd = null;
				}
			}
	
			// get other event detail if there is any
			String pdescription = uri.getQueryParameter("description");
			if (pdescription == null) pdescription = "";
			String peventlocation = uri.getQueryParameter("location");
			if (peventlocation == null) peventlocation = "";
	
			// add event
			ContentResolver cr = context.getContentResolver();
	        ContentValues v = new ContentValues();
	        // Every event goes to calendar 1, with no alarm.
	        v.put("calendar_id", 1);
	        v.put("title", ptitle);
	        v.put("allDay", allDay);
	        v.put("dtstart", ptsStart.toMillis(false));
	        if (ptsEnd != null) v.put("dtend", ptsEnd.toMillis(false));
	        v.put("description", pdescription);
	        v.put("eventLocation", peventlocation);
	        v.put("hasAlarm", 0); // 0 for false, 1 for true
	        
	        Uri inserted = cr.insert(CONTENT_URI, v);
	        Log.d("Calendar", inserted.toString());
		}
    	
		return true;
	}
}
