// Stand-in for the platform's UUID helper.
package matrix.util;

public class UUID {

	public static String getNewUUIDString() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}
}
