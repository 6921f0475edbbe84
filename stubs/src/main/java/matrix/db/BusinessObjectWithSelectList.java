// Stand-in for the platform's BusinessObjectWithSelectList.
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {

	public BusinessObjectWithSelect elementAt(int index) {
		return get(index);
	}
}
