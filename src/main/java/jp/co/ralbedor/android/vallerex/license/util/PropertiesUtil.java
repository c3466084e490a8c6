/*
 * Fetches a message from the "cgmessages" resource bundle and formats it with any given arguments.
 */
package jp.co.ralbedor.android.vallerex.license.util;

import java.util.ResourceBundle;

public class PropertiesUtil {
	
	private static final String MESSAGES_PROPERTIES = "cgmessages";
	
	public static String getString(String key, Object... params ){
		
		//cgmessages.propertiesを取得
		ResourceBundle rb = ResourceBundle.getBundle(MESSAGES_PROPERTIES);
		
		String str = rb.getString(key);
		// With no extra arguments, params is an empty array, not null, so String.format still
		// runs.
		if(params == null){
			return str;
		}
		return String.format(str, params);
	}

}
