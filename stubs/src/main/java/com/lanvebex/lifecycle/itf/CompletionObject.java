// Stand-in for the platform's lifecycle CompletionObject: the completion table and origin of one request.
package com.lanvebex.lifecycle.itf;

import java.util.Hashtable;

public class CompletionObject {

	Hashtable<String, String> completionTable = new Hashtable<>();
	String origin;

	public void setCompletionTable(Hashtable completionTable) {
		this.completionTable = completionTable;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	@Override
	public String toString() {
		return "CompletionObject[origin=" + origin + ", table=" + completionTable + "]";
	}
}
