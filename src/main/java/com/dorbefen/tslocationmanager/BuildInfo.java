/*
 * Holds fixed build metadata for the library as compile-time constants: debug flag, package name,
 * build type, flavor and version.
 */
package com.dorbefen.tslocationmanager;

public final class BuildInfo {
  /**
   * Being a constant, false is inlined into callers, so code guarded by this flag compiles out.
   */
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dorbefen.tslocationmanager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 354;
  public static final String VERSION_NAME = "3.0.54";
}
