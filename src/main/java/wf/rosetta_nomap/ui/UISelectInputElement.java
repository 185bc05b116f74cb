/*
 * Represents a select input built from its option descendants, keeping parallel lists of display
 * texts and values. With the popup style it places no view, registers in the form's
 * mPopupSelectList and shows a cached single-choice dialog through popup(); otherwise an inline
 * Spinner backed by an adapter holds the choice. mSelectedIndex tracks the choice in popup mode
 * and the spinner position is read otherwise. Picking a different item in the dialog submits the
 * form, and replaceContent moves the selection to the option marked selected in new markup.
 */
package wf.rosetta_nomap.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Node;

public class UISelectInputElement extends UIInputElement 
								implements DialogInterface.OnClickListener,
										   DialogInterface.OnCancelListener{
	
	private ArrayAdapter<CharSequence> mAdapter;
	public AlertDialog mSpinnerDialog;
	public Spinner mSpinner;
	private ArrayList<CharSequence> mItemDisplay;
	private ArrayList<CharSequence> mItemValue;
	private Context mContext;
	private int mSelectedIndex;
	

	public UISelectInputElement(Element element, UIElement parentUIElement, String type, int id) {
		super(element, parentUIElement ,type, id);

		mSupportReplaceContent = true;//support-replace-content
		
	}
	
	@Override
	public void dispose() {
		// Requires preConstructUI to have run, since it creates the adapter and both item lists.
		mAdapter.clear();
		mAdapter = null;
		mSpinnerDialog = null;
		mSpinner = null;
		
		mItemDisplay.clear();
		mItemDisplay = null;
		
		mItemValue.clear();
		mItemValue = null;
		
		mContext = null;
		
		super.dispose();
	}
	
	@Override
	public String getValue() {
		// Popup selects have no spinner, so their value comes from mSelectedIndex.
		return mSpinner == null ? mItemValue.get(mSelectedIndex).toString() :
                                  mItemValue.get(mSpinner.getSelectedItemPosition()).toString();
	}
	
	@Override
	public void setValue(Object value) {
		String displayText = (String)value;

		// look up in mItemValue; an unknown value keeps the current choice
		int index = mItemValue.indexOf(displayText);
		if (index < 0)
			return;
		// set item for spinner; a popup select keeps its choice in mSelectedIndex
		if (this.mSpinner != null)
			this.mSpinner.setSelection(index);
		mSelectedIndex = index;
	}
	
	@Override
	public int constructUIBeforeChildren( ViewGroup currentContainer,
			ArrayList<View> rowViews, Context context, int width, int widthLeft ) {
		// A popup select puts nothing in the row; its dialog is shown on demand.
		if (!hasStyle("popup"))
			widthLeft = Screen.addViewToContainer(currentContainer, rowViews,
					this.mSpinner, width, width, widthLeft);
        return super.constructUIBeforeChildren(currentContainer, rowViews,
				context, width, widthLeft);
	}

	
	/**
	 * Display texts come from each option's text, values from its value attribute or else the
	 * text: an option with value a and text Apple, then a selected option with text Pear, gives
	 * display Apple, Pear, values a, Pear, and returns 1. The last selected option wins; with none
	 * the index is 0.
	 */
	private int buildItemList() {
	    int length;
	    int defaultOptionIndex; // default selected item for select: tag
	    ArrayList<Node> options = this.mElement.getElementsByTagName( "option" );
	    Element el;
	    String displayText;
	    
	    length = options.size();
	    defaultOptionIndex = 0;//default selected item
	    
	    mItemDisplay = new ArrayList<CharSequence>( length );
		mItemValue = new ArrayList<CharSequence>( length );
	    
		for (int i = 0; i < length; i++) {
			el = (Element) options.get(i);
			
			displayText = wf.rosetta_nomap.html.Utility.getText(el);
			mItemDisplay.add(displayText);
			
			// get value of Select item
			if (el.hasAttribute("value")) {// value != text
				mItemValue.add(el.getAttribute("value"));
			} else {// value = text
				mItemValue.add(displayText);
			}
			
			if ( el.hasAttribute( "selected" ) ) {
				defaultOptionIndex = i;
			}
		}
		
		return defaultOptionIndex;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Log.d("SELECT","OnClick");
		if ( mSelectedIndex == which) {
			this.onCancel( dialog );
			mSpinnerDialog.dismiss();
		}
		else {
			mSelectedIndex = which;
			mSpinnerDialog.dismiss();
			
			// change selected option in listview of alertdialog
            ListView lv = mSpinnerDialog.getListView();
            // The dialog is reused by popup(), so its list must show the new choice the next time
            // it opens.
            if ( lv.getSelectedItemPosition() != which ) lv.setItemChecked( which, true ); 

			this.mForm.mUIForm.submit();
		}
	}

    @Override
    public void onCancel( DialogInterface dialog ) { 
        Log.d("SELECT", "onCancel");
        // Resets the form's mPopupSelectIndex to -1.
        mForm.mUIForm.mPopupSelectIndex = -1;
    }

	public void popup() {
        // The dialog is built once and reused; mSelectedIndex only sets its initial check, later
        // changes go through setItemChecked.
        if ( mSpinnerDialog == null ) {
			CharSequence[] cs = new CharSequence[mItemDisplay.size()];

            AlertDialog.Builder b = new AlertDialog.Builder(mContext)
                .setSingleChoiceItems( mItemDisplay.toArray( cs ),
                                       mSelectedIndex, this )
                .setOnCancelListener(this);

			if (mElement.hasAttribute("title")) {
				b.setTitle(mElement.getAttribute("title"));
			}

            mSpinnerDialog = b.create();
		
		}
		
		mSpinnerDialog.show();
	}

	@Override
	public void preConstructUI(Context context, int width) {
		super.preConstructUI(context, width);

		// The index of the option marked selected becomes the starting choice for both the dialog
		// and the spinner.
		int defaultOptionIndex = buildItemList();
		
		mSelectedIndex = defaultOptionIndex;

		// create adapter for the spinner items
		mAdapter = new ArrayAdapter<CharSequence>(context,
						android.R.layout.simple_spinner_item, mItemDisplay);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mContext = context;
		
		if (hasStyle("popup")) {
			mForm.mUIForm.mPopupSelectList.add(this);
		} else {// SPINNER
			// Spinner
			this.mSpinner = new Spinner( context );
			this.mSpinner.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT ) );
			this.mSpinner.setAdapter( this.mAdapter );
			this.mSpinner.setSelection( defaultOptionIndex );
		}
	}

	@Override
	public void replaceContent(Node node) 
	{
		// update selected option
		ArrayList<Node> options	= node.getElementsByTagName("option");
		int length = options.size();
		Element el;
		
		// Stays -1 when the new markup marks no option selected, leaving the current choice
		// unchanged; the last selected option wins otherwise. The title is updated only once a
		// popup dialog exists.
		int defaultOptionIndex = -1;//not selected option --> not change option
		for(int i = 0; i < length; i++)
		{
			el = (Element) options.get(i);
			if(el.hasAttribute("selected"))
				defaultOptionIndex = i;
		}
		
		if ( defaultOptionIndex >= 0) {
            //adjust UI
			if (this.mSpinner != null) {
				this.mSpinner.setSelection(defaultOptionIndex);
            }
            else if (this.mSpinnerDialog != null) {
                ListView lv = this.mSpinnerDialog.getListView();
                
                if ( lv.getSelectedItemPosition() != defaultOptionIndex )
                    lv.setItemChecked( defaultOptionIndex, true );
    
                // change title
                if ( node.hasAttribute( "title" ) ) 
                   this.mSpinnerDialog.setTitle( node.getAttribute( "title" ) );
            }

            mSelectedIndex = defaultOptionIndex;
		}

		super.replaceContent(node);
	}
}
