/*
 * Holds one constant, _all, set to zero.
 */
package com.lanranex;

public class BR {
  public static final int _all = 0;
}
