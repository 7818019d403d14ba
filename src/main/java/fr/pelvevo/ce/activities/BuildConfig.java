package fr.pelvevo.ce.activities;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LOGIN_LAYOUT = "layout/activity_login_pelvevo";
  public static final String APPLICATION_ID = "fr.pelvevo.ce";
  public static final String BUILD_TYPE = "buildPelvevoRelease";
  public static final String FLAVOR = "flavorPelvevoLive";
  public static final int VERSION_CODE = 82;
  public static final String VERSION_NAME = "2.9";
  public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
}
