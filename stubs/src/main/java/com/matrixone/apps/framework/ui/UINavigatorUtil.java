// Stand-in for the platform's UINavigatorUtil: the icon file of a type from the default bundle
// (emxFramework.smallIcon.type_X, or .bigIcon for "large"), up the type's parents.
package com.matrixone.apps.framework.ui;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.FrameworkUtil;

import matrix.db.Context;
import matrix.db.Store;

public class UINavigatorUtil {

	public static String getTypeIconProperty(Context context, String type) {
		return getTypeIconProperty(context, type, "small");
	}

	public static String getTypeIconProperty(Context context, String type, String size) {
		String prefix = "large".equals(size) ? "emxFramework.bigIcon." : "emxFramework.smallIcon.";
		for (String t : Store.get().ancestors("type", type)) {
			try {
				return EnoviaResourceBundle.getProperty(context, prefix + FrameworkUtil.getAliasForAdmin(context, "type", t, true));
			} catch (FrameworkException e) {
				// no icon for this type: its parent's
			}
		}
		return EnoviaResourceBundle.getProperty(context, "emxSystem", context.getLocale(), prefix + "defaultType");
	}
}
