/*
 * Two-value enum with constants ADD and RETAIN and no attached behavior.
 */
package com.lanvebex.basicServicesClasses;

public enum ENOMaskConcat {
  ADD,
  RETAIN
}
