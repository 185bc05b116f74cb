/*
 * Shows a text field, with an optional search button that submits the form. preConstructUI sizes a
 * container, plus the button when the "search" style is set, and asks the UpdateUIHandler to run
 * onUpdateUI. That method creates the EditText inside the container once and afterwards only
 * reloads its text from the "value" attribute. setValue writes the attribute and asks for another
 * update, and getValue reads the EditText, so it needs onUpdateUI to have run. constructUI returns
 * null, and the views are placed into the row by constructUIBeforeChildren.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;

import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.html.Element;

public class UITextInputElement extends UIInputElement implements OnUpdateUIListener {
	
	private UpdateUIHandler mUpdateUIHandler;
	protected EditText mTextBox;
	private FrameLayout mTextBoxContainer;
	/**
	 * Subclasses clear this before onUpdateUI creates the EditText to get a multi-line box.
	 */
	protected boolean mSingleLine = true;
	private Button mSearchButton;
	private Context mContext;
	
	public UITextInputElement(Element element, UIElement parentUIElement, String type,
							int id, UpdateUIHandler updateUIHandler) {
		super(element, parentUIElement, type, id);
		mUpdateUIHandler = updateUIHandler;
	}
	
	@Override
	public void preConstructUI(Context context, int width) {
		super.preConstructUI(context, width);
		mContext = context;
		mTextBoxContainer = new FrameLayout(context);
		
		int searchWidth = width;
		int textBoxWidth = width;
		if (this.hasStyle("search")) {
			mSearchButton = new Button(context);
			
			mSearchButton.setOnClickListener(this);
			mSearchButton.setText(UI.Message.InputSearch);
			// The button takes what getWidth reports for it plus 10, and the box gets the rest:
			// width 320 with 80 reported leaves 230.
			searchWidth = getWidth(mSearchButton, width) + 10;
			textBoxWidth = textBoxWidth - searchWidth; 
			mSearchButton.setLayoutParams(new ViewGroup.LayoutParams(searchWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		mTextBoxContainer.setLayoutParams(new ViewGroup.LayoutParams(textBoxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Without a handler nothing here triggers onUpdateUI, so the container stays empty.
		if (mUpdateUIHandler != null) {
			mUpdateUIHandler.updateUI(this);
		}
	}
	
	@Override
	public ViewGroup constructUI(Context context, int width) {
		return null;
	}
	
	@Override
	public int constructUIBeforeChildren(ViewGroup currentContainer,
			ArrayList<View> rowViews, 
			Context context, 
			int width, 
			int widthLeft) {
		// The text box goes in first and the search button after it, each step passing widthLeft
		// on.
		widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mTextBoxContainer,
				mTextBoxContainer.getWidth(), width, widthLeft);
		
		if (this.hasStyle("search")) {
			widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mSearchButton,
					mSearchButton.getWidth(), width, widthLeft);
		}
		
		widthLeft = super.constructUIBeforeChildren(currentContainer, rowViews,
				context, width, widthLeft);
		
		return widthLeft;
	}
	
	@Override
	public synchronized void onUpdateUI() {
		if (mTextBox == null) {
			mTextBox = new EditText(mContext);
			mTextBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			if (mSingleLine) {
				mTextBox.setSingleLine();
			}
			
			if (mElement.hasAttribute("value")) {
				mTextBox.setText(mElement.getAttribute("value"));
			}
			mTextBoxContainer.addView(mTextBox);
		} else {
			if (mElement.hasAttribute("value")) {
				mTextBox.setText(mElement.getAttribute("value"));
			}
		}
	}
	
	@Override
	public void setValue(Object value) {
		this.mElement.setAttribute("value", (String)value);
		if (mUpdateUIHandler != null) {
			mUpdateUIHandler.updateUI(this);
		}
	}
	
	@Override
	public String getValue() {
		return mTextBox.getText().toString();
	}
	
	//EVENTS
	@Override
	public void onClick(View view) {
		// Only the search button registers this listener here; a click submits the form that owns
		// this input.
		this.mForm.mUIForm.submit();
	}
	
}
