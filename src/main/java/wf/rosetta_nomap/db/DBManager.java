/*
 * Turns command URIs into operations on the key/value store in DBProvider. add and delete read the
 * key (and value) query parameters, fill {name%width} placeholders in them from the same URI's
 * other parameters, turn '+' into spaces and then write through DBProvider. query and clear pass
 * straight through, and query also logs each returned pair.
 */
package wf.rosetta_nomap.db;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBManager {
	
	/**
	 * Group 1 is a query parameter name made of letters and digits; group 2 is the decimal field
	 * width.
	 */
	public static Pattern sVariablePat = Pattern.compile("\\{([a-zA-Z0-9]+)%([0-9]+)\\}");
	
	/**
	 * Replaces each placeholder with the named parameter fitted to the width. A shorter value is
	 * left-padded with spaces and a longer one keeps only its leading characters. With id=42,
	 * {id%5} gives "   42" and {id%1} gives "4". A missing parameter counts as empty, so {x%3}
	 * gives three spaces.
	 */
	public static String replaceVariable(String s, Uri command) {
		Matcher m = sVariablePat.matcher(s);
		StringBuffer myStringBuffer = new StringBuffer();
		
		while( m.find() ) { 
            String name = m.group(1);
            String paddingStr = m.group(2);
            
            Log.d("DB", "Name: " + name);
            Log.d("DB", "Padding: " + paddingStr);
            
            String v = command.getQueryParameter(name);
            
            if(v==null) {
            	v = "";
            }

            
            int padding = v.length();
            
            // If the width is too large for an int, padding keeps the value's length, so the value
            // goes in unchanged.
            try {
            	padding = Integer.parseInt(paddingStr);
            } catch (NumberFormatException e) {
            	e.printStackTrace();
            }
            
            if(padding == 0) {
            	//Padding of length 0 means remove the variable only
            	m.appendReplacement(myStringBuffer, "");            	
            } else {
            	StringBuffer tmp = new StringBuffer(padding);
            	
            	// Appends (width minus length) spaces and lowers padding to the value's length.
            	// When the value is longer, the loop does not run and padding stays at the width,
            	// so the substring below cuts the value.
            	for(int i=(padding-v.length())-1;i>=0;--i) {
            		tmp.append(" ");
            		--padding;
            	}
            	if(padding > 0) {
            		tmp.append(v.substring(0, padding));
            	}
            	
            	// quoteReplacement stops '$' and '\' in parameter values from being read as group
            	// references.
            	m.appendReplacement(myStringBuffer, Matcher.quoteReplacement(tmp.toString()));
            }
        }
        
        m.appendTail(myStringBuffer);
		
		
		return myStringBuffer.toString();
	}
	
	public static void add(Uri command) {
		String key = command.getQueryParameter("key");
		// Without a key parameter nothing is written; a missing value is stored as an empty
		// string.
		if(key!=null) {
			String value = command.getQueryParameter("value");
			if(value==null) {
				value = "";
			}
			
			Log.d("DB", "Key: " + key);
			Log.d("DB", "Value: " + value);
			
			key = replaceVariable(key,command);
			value = replaceVariable(value,command);
			
			Log.d("DB", "Replaced Key: " + key);
			Log.d("DB", "Replaced Value: " + value);
			
			// An existing key is updated in place rather than duplicated; see DBProvider.insert.
			DBProvider.insert(key.replace('+', ' '), value.replace('+', ' '));
		}
	}
	
	public static void delete(Uri command) {
		String key = command.getQueryParameter("key");
		if(key!= null) {
			Log.d("DB", "Key: " + key);
			key = replaceVariable(key,command);
			Log.d("DB", "Replaced Key: " + key);
			DBProvider.delete(key.replace('+', ' '));
		}
	}
	
	public static ArrayList<DBProvider.DBObject> query(Uri command) {
		ArrayList<DBProvider.DBObject> dbs = DBProvider.query(command);
		Log.d("DB", "Query for: " + command.toString());
		for(int i=0; i<dbs.size(); i++) {
			Log.d("DB", String.format("Key: %s, Value: %s", dbs.get(i).Key, dbs.get(i).Value));
		}
		return dbs;
	}
	
	public static void clear() {
		DBProvider.clearDB();
	}

}
