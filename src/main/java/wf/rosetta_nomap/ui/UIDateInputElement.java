/*
 * Shows a date input as a text label plus a calendar button, with the date held in mCalendar and
 * displayed as yyyy-MM-dd. The button opens a DatePickerDialog seeded from mCalendar. onDateSet
 * and setValue update the calendar and ask the UpdateUIHandler to call onUpdateUI, which rewrites
 * the label. getValue reads the label text, so a new date shows in the value only after onUpdateUI
 * has run.
 */
package wf.rosetta_nomap.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;

public class UIDateInputElement extends UIInputElement implements DatePickerDialog.OnDateSetListener, OnUpdateUIListener {
	private ImageButton mPickButton;
	private TextView mTextView;
	private Context mContext;
	private Calendar mCalendar;
	private UpdateUIHandler mUpdateUIHandler;
	static String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * One formatter shared by all instances, using the default locale and time zone.
	 */
	static SimpleDateFormat cDateFormat = new SimpleDateFormat(DATE_FORMAT);
	
	public UIDateInputElement(Element element, UIElement parentUIElement, String type, int id, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement, type, id);
		// Starts at the current date and time, so the label initially shows today.
		mCalendar = new GregorianCalendar();
		mUpdateUIHandler = updateUIHandler;
	}

	@Override
	public void preConstructUI(Context context, int screenWidth) {
		super.preConstructUI(context, screenWidth);
		mContext = context;
		TextView view = new TextView(context);
		view.setTextSize(UI.TextSizeNormal);
		mTextView = view;
		mTextView.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
		view.setText(cDateFormat.format(mCalendar.getTime()));
		
		mPickButton = new ImageButton(context);
		mPickButton.setImageResource(android.R.drawable.ic_menu_my_calendar);
		mPickButton.setLayoutParams( new ViewGroup.LayoutParams(48, 48) );
		mPickButton.setOnClickListener(this);
	}

	@Override
	public ViewGroup constructUI(Context context, int screenWidth) {
		return null;
	}
	
	@Override
	public int constructUIBeforeChildren(ViewGroup currentContainer, ArrayList<View> rowViews, Context context, int screenWidth, int widthLeft) {

		// The date always starts on a fresh row.
		if ( rowViews.size() > 0 ) {
			Screen.addRowViewsToContainer(currentContainer, rowViews);
			widthLeft = screenWidth;
		}
		// The label gets the screen width minus 64, leaving room for the 48 px button; a 480 px
		// screen gives 416.
		widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mTextView, screenWidth - 64, screenWidth, widthLeft);
		Screen.addViewToContainer(currentContainer, rowViews, mPickButton, mPickButton.getWidth(), screenWidth, widthLeft);
				
		// Flushing here keeps anything that follows off the date's row.
		Screen.addRowViewsToContainer(currentContainer, rowViews);
		widthLeft = screenWidth;
				
		return super.constructUIBeforeChildren (
				currentContainer,
				rowViews,
				context, 
				screenWidth,
				widthLeft );
	}
	
	@Override
	public String getValue() {
		return mTextView.getText().toString();
	}

	@Override
	public void setValue(Object v) {
		if ( null != v ) {
			try {
				String s = (String) v;
				// A string not in yyyy-MM-dd form throws ParseException, leaving the calendar and
				// label unchanged.
				Date d = cDateFormat.parse(s);
				mCalendar.setTime(d);
				if ( null != mUpdateUIHandler ) {
					mUpdateUIHandler.updateUI(this);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}	
		}
	}

	@Override
	public void onClick(View view) {
		Calendar c = mCalendar;
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so it passes straight
		// through.
		DatePickerDialog dlg = new DatePickerDialog(
                mContext,
                this,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
		dlg.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar c = mCalendar;
		
		// Only year, month and day change; the time-of-day fields stay, and the label shows just
		// the date.
		c.set(year, monthOfYear, dayOfMonth);
		if ( null != mUpdateUIHandler ) {
			mUpdateUIHandler.updateUI(this);
		}
	}

	@Override
	public synchronized void onUpdateUI() {
		mTextView.setText(cDateFormat.format(mCalendar.getTime()));
	}
}
