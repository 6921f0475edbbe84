// Stand-in for the platform's VaultUtil: the vaults a search looks in.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Store;

public class VaultUtil {

	public static String getSearchVaultPattern(Context context) throws FrameworkException {
		return String.join(",", Store.get().admins("vault").keySet());
	}
}
