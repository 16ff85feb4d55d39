/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.cyrora.dispatchdriver;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.cyrora.dispatchdriver.permission.C2D_MESSAGE";
  }
}
