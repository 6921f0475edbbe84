// Stand-in for the platform's MessageUtil: a message of a string bundle with its {n} parameters filled.
package com.matrixone.apps.domain.util;

import java.text.MessageFormat;
import java.util.Locale;

import matrix.db.Context;

public class MessageUtil {

	public static String getMessage(Context context, String objectId, String key, Object[] args, String[] select,
			Locale locale, String bundle) throws FrameworkException {
		String text = EnoviaResourceBundle.getProperty(context, bundle, locale, key);
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
