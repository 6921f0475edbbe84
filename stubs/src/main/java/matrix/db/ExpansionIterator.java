// Stand-in for the platform's ExpansionIterator: the connections of one expansion.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class ExpansionIterator {

	private final Iterator<RelationshipWithSelect> items;

	ExpansionIterator(List<RelationshipWithSelect> items) {
		this.items = items.iterator();
	}

	public boolean hasNext() {
		return items.hasNext();
	}

	public RelationshipWithSelect next() {
		return items.next();
	}

	/** Releases the expansion; nothing is held open in memory. */
	public void close() {
	}
}
