// Stand-in for the platform's magnitude of the unit dictionary.
package com.lanvebex.knowledge_itfs;

public interface IKweMagnitude {

	IKweUnit[] getUnits();
}
