// Stand-in for the platform's unit of a magnitude.
package com.lanvebex.knowledge_itfs;

public interface IKweUnit {

	String getName();

	/** A value in this unit, in the magnitude's base unit. */
	double convert(double value);

	/** A value in the magnitude's base unit, in this unit. */
	double value(double baseValue);
}
