// Stand-in for the platform's StringList: a list of strings.
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class StringList extends ArrayList<String> {

	public StringList() {
	}

	public StringList(String[] values) {
		super(Arrays.asList(values));
	}

	public StringList(Collection<String> values) {
		super(values);
	}

	public static StringList create(String... values) {
		return new StringList(values);
	}

	public static StringList create(Collection<String> values) {
		return new StringList(values);
	}

	public String getElement(int index) {
		return get(index);
	}

	public void addElement(String value) {
		add(value);
	}
}
