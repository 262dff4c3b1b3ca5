package br.com.lanlelio.smartcanvas;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.lanlelio.smartcanvas.teamworkgooglers";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "teamworkgooglers";
  public static final int VERSION_CODE = 127;
  public static final String VERSION_NAME = "1.0.27";
  public static final String ENVIRONMENT = "Production";
  public static final boolean ENABLE_ANONYMOUS_ACCESS = false;
  public static final boolean ENABLE_GOOGLE_ACCESS = true;
  public static final boolean ENABLE_NO_ATTENDEE_ACCESS = true;
  public static final String FEEDBACK_FORM_URL = "https://docs.google.com/a/company.example/forms/d/FEEDBACK_FORM_ID/viewform";
  public static final String URL_AUTHORITY = "api.backend.example";
  public static final String URL_CO_CAST_AUTHORITY = "api.castservice.example";
  public static final double MAPS_INDOORS_DEFAULT_LATITUDE = 36.12117352945829;
  public static final double MAPS_INDOORS_DEFAULT_LONGITUDE = -115.17001296859235;
  public static final int MAPS_INDOORS_DEFAULT_FLOOR = 0;
  public static final int MAPS_INDOORS_DEFAULT_MAP_ZOOM = 19;
  public static final String MAPS_INDOORS_LOCATIONS_CATEGORY = "GOOGLE_EVENT";
  public static final String TENANT_SENDER_ID = "YOUR_SENDER_ID";
  public static final boolean ENABLE_CO_CAST_SERVERS = false;
  public static final boolean ENABLE_LIKE_CARD_ACTION = true;
  public static final boolean ENABLE_DISLIKE_CARD_ACTION = false;
  public static final boolean ENABLE_SHARE_CARD_ACTION = false;
  public static final boolean SHOW_TRACK_ON_PERSON_CARD = false;
}
