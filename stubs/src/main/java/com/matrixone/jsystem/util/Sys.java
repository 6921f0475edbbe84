// Stand-in for the platform's Sys: the process environment.
package com.matrixone.jsystem.util;

public class Sys {

	public static String getEnv(String name) {
		return System.getenv(name);
	}
}
