// Stand-in for the platform's MqlUtil: runs one MQL command and throws on its error.
package com.matrixone.apps.domain.util;

import java.util.Arrays;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class MqlUtil {

	public static String mqlCommand(Context context, String command, String... args) throws FrameworkException {
		MQLCommand mql = new MQLCommand();
		try {
			mql.executeCommand(context, command, Arrays.asList(args));
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
		if (!mql.getError().isEmpty()) {
			throw new FrameworkException(mql.getError());
		}
		return mql.getResult();
	}
}
