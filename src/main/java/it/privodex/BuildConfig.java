package it.privodex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "quigioco";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.1";
  public static final String APPLICATION_ID = "it.quigioco";
  public static final String baseUrl = "https://www.gameportal.example/platform/api/v1/";
  public static final String baseUrlApps2Push = " https://cloud.apps2push.it/";
  public static final String baseUrlBiometry = "https://www.gameportal.example/platform/api/v1/";
  public static final boolean isPushEnable = true;
  public static final boolean isBiometryEnabled = true;
  public static final String printerSupport = "false";
  public static final String key = "YOUR_API_KEY";
  public static final String name = "GAMEPORTAL";
}
