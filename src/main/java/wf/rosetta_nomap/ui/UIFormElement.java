/*
 * Submits a form, taking its inputs from the linked FormElement's mElements list. submit first
 * shows pending popup selects, one per call, and only when none remain does it resolve the action
 * Uri, call the navigator and run the form's onclick expressions. For GET the fields go into the
 * query via buildQueryString; getHttpEntity builds a url-encoded or multipart body from the same
 * inputs. Both skip unchecked checkboxes and radios and, except for contact inputs, inputs with an
 * empty name. Input types are compared with == against string literals, so mType must hold those
 * same interned constants.
 */
package wf.rosetta_nomap.ui;

import android.net.Uri;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

import wf.rosetta_nomap.constants.Variable;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.FormElement;
import wf.rosetta_nomap.http.CustomInputStreamBody;

public class UIFormElement extends UIElement{
	
	/**
	 * Selects whose popups are shown in turn before the form is sent.
	 */
	public ArrayList<UISelectInputElement> mPopupSelectList = new ArrayList<UISelectInputElement>();
	public ArrayList<UIRadioInputElement> mRadioInputList = new ArrayList<UIRadioInputElement>();
	/**
	 * Index of the popup shown last; -1 means none is in progress.
	 */
	public int mPopupSelectIndex = -1;

	public FormElement mForm = null;
	private OnNavigateListener mNavigator;
	
	public UIFormElement(Element element, UIElement parentUIElement, OnNavigateListener nav){
		super(element, parentUIElement);
		mNavigator = nav;
		mForm = (FormElement)element;
		// Back link so the FormElement can reach this UI form.
		mForm.mUIForm = this;
	}
	
	/**
	 * After dispose the popup list and navigator are null, so the form can no longer be submitted.
	 */
	public void dispose(){
		mNavigator = null;
		mPopupSelectList.clear();
		mPopupSelectList = null;
		super.dispose();
	}
	
	public String getAction(){
		return mElement.hasAttribute("action") ? wf.rosetta_nomap.html.Utility.xmlRestore(mElement.getAttribute("action")) : "";
	}
	
	public String getEnctype(){
		return mElement.hasAttribute("enctype") ? mElement.getAttribute("enctype").toLowerCase() : "application/x-www-form-urlencoded";
	}
	
	public String getMethod(){
		return mElement.hasAttribute("method") ? mElement.getAttribute("method").toLowerCase() : "get";
	}
	
	public void submit(){
		// With two popups, the first call shows index 0, the second shows 1, and the third finds 2
		// > 2 false, so it resets to -1 and sends the form.
		if (mPopupSelectList.size() > mPopupSelectIndex + 1){
			mPopupSelectIndex++;
			UISelectInputElement selectInput = mPopupSelectList.get(mPopupSelectIndex);
			selectInput.popup();
		}
		else{
			mPopupSelectIndex = -1;
			Uri uri = wf.rosetta_nomap.html.Utility.buildRelativeUrl(mElement.mDocument.mBaseUri, getAction());
			Uri.Builder uriBuilder = uri.buildUpon();
			
			if (getMethod().equalsIgnoreCase("get")){
				// Replaces any query in the action Uri with the encoded field string.
				uriBuilder.encodedQuery(buildQueryString(0));
				uri = uriBuilder.build();
			}
			
			// "force_fetch" wins when both styles are set.
			int cacheType = OnNavigateListener.CACHE_NORMAL;
			if (hasStyle("force_fetch"))
				cacheType = OnNavigateListener.CACHE_FORCE_FETCH;
			else if (hasStyle("fetch"))
				cacheType = OnNavigateListener.CACHE_FETCH;
			
			// getMethod is lowercased, so the navigator receives e.g. "post" even if the attribute
			// says "POST".
			mNavigator.onNavigate(getMethod(), uri, this, getNavigationType(this), cacheType, null);

			if (mElement.hasAttribute("onclick")){
				// Each ';'-separated expression runs in order after navigation has been requested.
				String[] expressions = mElement.getAttribute("onclick").split(";");
		    	for (int i = 0; i < expressions.length; i++){
		    		runExpression(expressions[i].trim());
		    	}
			}
		}
	}
	
	private void runExpression(String exp){
    	if (exp.indexOf("show_alert(") == 0){
    		// show_alert('Saved') becomes "Saved"; every "show_alert('" and "')" in the text is
    		// removed.
    		String str = exp.replace("show_alert('", "").replace("')", "");
    		mNavigator.showAlert(str);
    	}
    	else if (exp.indexOf("wf://") == 0){
    		mNavigator.doWFCommand(Uri.parse(exp));
    	}
	}
	
	public String buildQueryString(int ttl){
		// j counts the pairs already written, so '&' goes only between them, e.g. "a=1&b=x%20y".
		StringBuffer sb = new StringBuffer();
		int j = 0;
		
		ArrayList<UIInputElement> elements = mForm.mElements;
		
		int length = elements.size();
		for (int i = 0; i < length; i++){
			UIInputElement input = elements.get(i);
			if (input.mType == "checkbox" && !((UICheckboxInputElement)input).isChecked())
				continue;
			else if (input.mType == "radio" && !((UIRadioInputElement)input).isChecked())
				continue;
			
			// Contact inputs append their own pairs to the buffer.
			if (input.mType == "contact"){
				if (j > 0)
					sb.append('&');
				((UIContactInputElement)input).buildQueryString(sb);
				j++;
			}
			else{
				String name = input.getName();
				if (name.equals("")) continue;
	
				if (j > 0) sb.append('&');
				sb.append(Uri.encode(name));
				sb.append('=');
				// Variable.replace is applied to the value before it is encoded; the name is not
				// passed through it.
				sb.append(Uri.encode(Variable.replace((String)input.getValue())));
				j++;
			}
		}
		
		return sb.toString();
		
	}
	
	public HttpEntity getHttpEntity(int ttl) throws UnsupportedEncodingException{
		HttpEntity entity;
		ArrayList<UIInputElement> elements = mForm.mElements;
		
		int length = elements.size();
		if (getEnctype().equalsIgnoreCase("application/x-www-form-urlencoded")){
			ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>(length);
			
			for (int i = 0; i < length; i++){
				UIInputElement input = elements.get(i);
				if (input.mType == "checkbox" && !((UICheckboxInputElement)input).isChecked())
					continue;
				// As in the query string: unchecked radios and inputs without a name are left out.
				if (input.mType == "radio" && !((UIRadioInputElement)input).isChecked() || input.mType != "contact" && input.getName().equals(""))
					continue;
				if (input.mType == "contact"){
					((UIContactInputElement)input).buildBasicNameValuePair(pairs);
				}
				else
					pairs.add(new BasicNameValuePair(input.getName(), Variable.replace((String)input.getValue())));
			}
			// Pairs are encoded as UTF-8.
			entity = new UrlEncodedFormEntity(pairs, "UTF-8");
		}
		else {
			MultipartEntity requestContent = new MultipartEntity();
			for (int i = 0; i < length; i++){
				UIInputElement input = elements.get(i);
				if (input.mType == "checkbox" && !((UICheckboxInputElement)input).isChecked())
					continue;
				// As in the query string: unchecked radios and inputs without a name are left out.
				if (input.mType == "radio" && !((UIRadioInputElement)input).isChecked() || input.mType != "contact" && input.getName().equals(""))
					continue;
				if (input.mType == "contact")
					((UIContactInputElement)input).buildMultipart(requestContent);
				else if (input instanceof UIFileInputElement){
					UIFileInputElement fileEl = (UIFileInputElement)input;
					// The stream is opened before the length is counted, and the length count
					// reads the content separately; an unreadable or unset file leaves its part
					// out.
					InputStream fp = fileEl.getValueStream();
					long contentLength = fileEl.getContentLength();
					if (fp != null){
						CustomInputStreamBody value = new CustomInputStreamBody(fp, Variable.replace(fileEl.getFilename()), contentLength);
						requestContent.addPart(input.getName(), value);
					}
				}
				else if (input instanceof UICameraInputElement){
					UICameraInputElement cameraEl = (UICameraInputElement)input;
					InputStream fp = cameraEl.getValueStream();
					long contentLength = cameraEl.getContentLength();
					if (fp != null){
						CustomInputStreamBody value = new CustomInputStreamBody(fp, Variable.replace(cameraEl.getFilename()), contentLength);
						requestContent.addPart(input.getName(), value);
					}
				}
				else{
					// Other fields become UTF-8 text parts.
					StringBody value = new StringBody(Variable.replace((String)input.getValue()), java.nio.charset.Charset.forName("UTF-8"));
					requestContent.addPart(input.getName(), value);
				}
			}
			entity = requestContent;
		}
		return entity;
		
	}
	
	

}
