// Stand-in for the platform's type dictionary element interface.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public interface IPLMDictionaryPublicInterfaceItf {

	/** True when the element's package is not a custom one. */
	boolean isOOTB(Context context);
}
