package uz.ustaaziz.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uz.ustaaziz.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "client";
  public static final int VERSION_CODE = 29899765;
  public static final String VERSION_NAME = "1.7.3";
  public static final boolean AUTO_REFRESH = true;
}
