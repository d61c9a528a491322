package net.qualavik.naturalforms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.qualavik.naturalforms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2208;
  public static final String VERSION_NAME = "2.3.0.84";
  public static final String BuildCommitHash = "gce8e3d2b";
  public static final String BuildRevision = "84";
  public static final String BuildCommitVersion = "2.2.0-85-gce8e3d2b";
  public static final String BuildFullVersion = "2.2.0-85-gce8e3d2b";
}
