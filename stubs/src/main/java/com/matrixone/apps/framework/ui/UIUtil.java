// Stand-in for the platform's UIUtil.
package com.matrixone.apps.framework.ui;

public class UIUtil {

	public static boolean isNotNullAndNotEmpty(String value) {
		return value != null && !value.isEmpty() && !"null".equals(value);
	}
}
