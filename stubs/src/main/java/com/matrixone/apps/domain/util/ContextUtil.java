// Stand-in for the platform's ContextUtil: runs a context as another user and back.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

public class ContextUtil {

	/** Runs as the super user of the store ("superUser", "creator" when not set). */
	public static void pushContext(Context context) throws FrameworkException {
		context.pushUser(Store.get().section("settings").optString("superUser", "creator"));
	}

	/** Runs as the named user, who must be a person of the store. */
	public static void pushContext(Context context, String user, String password, String vault) throws FrameworkException {
		if (Store.get().admin("person", user) == null) {
			throw new FrameworkException(Store.error(1500069, "user '" + user + "' does not exist"));
		}
		// The password is not checked here, unlike the platform.
		context.pushUser(user);
	}

	public static void popContext(Context context) throws FrameworkException {
		try {
			context.popUser();
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
	}
}
