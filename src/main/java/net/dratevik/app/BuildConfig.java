package net.dratevik.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "net.dratevik.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "0.3.15";
  public static final int VERSION_CODE = 27;
  public static final String SERVICE_ORIGIN = "https://service.example";
}
