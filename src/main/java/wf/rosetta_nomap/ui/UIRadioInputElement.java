/*
 * Renders a radio input as a RadioButton and makes buttons that share a name attribute within the
 * same form mutually exclusive. preConstructUI must run first: it creates the button, adds the
 * element to the form's mRadioInputList and applies the checked attribute;
 * constructUIBeforeChildren then places the button in the row. Checking a button makes
 * onCheckedChanged uncheck every other listed button with the same name.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;

import wf.rosetta_nomap.html.Element;

public class UIRadioInputElement extends UIInputElement 
				 implements CompoundButton.OnCheckedChangeListener {

	private RadioButton mRadioButton;//check=true,false

	public UIRadioInputElement( Element element, UIElement parentUIElement,
			String type, int id ) {
		super(element, parentUIElement, type, id);
	}

	@Override
	public String getValue() {
		// An unchecked radio contributes an empty string.
		return (isChecked()) ? mElement.getAttribute("value") : "";
	}

	@Override
	public void setValue( Object value ) {
		String val = (String) value;

		// Checked only when the given value equals this radio's own value attribute; any other
		// value unchecks it.
		if (mElement.getAttribute("value").equals(val)) {
			mRadioButton.setChecked(true);
		} else {
			mRadioButton.setChecked(false);
		}
	}

	public boolean isChecked() {
		return mRadioButton.isChecked();
	}

	@Override
	public int constructUIBeforeChildren( ViewGroup currentContainer,
			ArrayList<View> rowViews, Context context, int width, int widthLeft ) {
		int w = UIElement.getWidth(mRadioButton, width); 
		widthLeft = Screen.addViewToContainer(currentContainer, rowViews, mRadioButton, w, width, widthLeft);
		return super.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);
	}

	@Override
	public void preConstructUI( Context context, int width ) {
		super.preConstructUI(context, width);

		mRadioButton = new RadioButton(context);
        mRadioButton.setOnCheckedChangeListener(this);

        // Needs an enclosing form, since mForm is dereferenced. The listener is set before the
        // initial check, so when two same-name radios both carry checked, the one constructed
        // later unchecks the earlier and wins.
        this.mForm.mUIForm.mRadioInputList.add( this );

		if (this.mElement.hasAttribute("checked")) {
			mRadioButton.setChecked(true);
		}
	}

    // uncheck the other radio buttons of the same group
    @Override
    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
        if ( isChecked ) {
            UIRadioInputElement radio;
            ArrayList<UIRadioInputElement> list = mForm.mUIForm.mRadioInputList;
            int length = list.size();

            for ( int i = 0; i < length; i++ ) {
                radio = list.get( i );

                // Unchecking another button calls its listener with false, which does nothing, so
                // there is no cascade.
                if ( !radio.equals( this )
                    && radio.mElement.getAttribute("name").equals(mElement.getAttribute("name"))) {
                    radio.mRadioButton.setChecked( false );
                }
            }
        }
    }
}
