// Stand-in for the platform's ServerVersion: the version held by the in-memory Store.
package matrix.db;

import matrix.util.MatrixException;

public class ServerVersion {

	public void open(Context context) throws MatrixException {
	}

	public String getVersion(Context context) throws MatrixException {
		return Store.get().serverVersion();
	}
}
