/*
 * Declares the name string of the app's custom REMOTE_API permission.
 */
package com.ixsario.gomdroid;

public final class Manifest {
  public static final class permission {
    public static final String REMOTE_API = "com.ixsario.gomdroid.REMOTE_API";
  }
}
