// Stand-in for the platform's type dictionary: classes (types), interfaces and relation classes by name.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicItf {

	IPLMDictionaryPublicClassItf getClass(Context context, String name) throws MatrixException;

	IPLMDictionaryPublicInterfaceItf getInterface(Context context, String name) throws MatrixException;

	IPLMDictionaryPublicRelationClassItf getRelationClass(Context context, String name) throws MatrixException;
}
