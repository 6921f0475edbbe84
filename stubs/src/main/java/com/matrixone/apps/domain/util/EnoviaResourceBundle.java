// Stand-in for the platform's resource-bundle reader: .properties bundles on the class path; a missing
// key returns the key. Without a bundle name it reads the platform's system bundle, emxSystem, where a
// missing key is an error.
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import matrix.db.Context;
import matrix.db.Store;

public class EnoviaResourceBundle {

	public static String getProperty(Context context, String key) throws FrameworkException {
		try {
			return ResourceBundle.getBundle("emxSystem", context.getLocale() == null ? Locale.US : context.getLocale()).getString(key);
		} catch (MissingResourceException e) {
			throw new FrameworkException("No property '" + key + "' in the system bundle");
		}
	}

	public static String getProperty(Context context, String bundle, Locale locale, String key) {
		try {
			return ResourceBundle.getBundle(bundle, locale == null ? Locale.US : locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * The display name of a type: key emxFramework.Type.<type with spaces as underscores> of
	 * emxFrameworkStringResource; a type the Store does not hold is an error.
	 */
	public static String getTypeI18NString(Context context, String type, String language) throws FrameworkException {
		if (Store.get().admin("type", type) == null) {
			throw new FrameworkException(Store.error(1900068, "type '" + type + "' does not exist"));
		}
		return getProperty(context, "emxFrameworkStringResource", new Locale(language),
				"emxFramework.Type." + type.replace(' ', '_'));
	}
}
