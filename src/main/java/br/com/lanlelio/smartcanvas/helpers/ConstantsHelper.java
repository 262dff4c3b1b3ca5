/*
 * Holds the app-wide configuration as public static fields: feature toggles, retry counts, cache
 * lifetimes, HTTP tuning, list limits, upload settings and the default map position. Most are
 * compile-time constants, which the compiler copies into every class that reads them, so a changed
 * value takes effect only once those readers are recompiled. Several fields are derived from
 * others: the search-buckets flag, the comment and pin button flags, the theme and cards cache
 * ages, and the layout reload flag. Editing a source value therefore moves its dependents too.
 * Object-valued fields, the SDK-level check and the user-agent lookup are instead computed once,
 * when the class is initialised.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import br.com.lanlelio.smartcanvas.helpers.behaviors.ScrollingAppBarBehavior;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.utils.ImageCutterUtils;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Constants holder class
 */
public class ConstantsHelper {

    //////////////////////////////////////////////////////////////////
    // Conventions and Flags
    //////////////////////////////////////////////////////////////////
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    /**
     * Plain string key, compared by value wherever it is used, so renaming it changes the key
     * itself and not just the constant name.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    //////////////////////////////////////////////////////////////////
    // Other configuration constants
    //////////////////////////////////////////////////////////////////
    public static final boolean LOAD_SETTINGS_IN_APPLICATION = false;

    /**
     * Every flag in this block is a compile-time constant; a guard such as if (FLAG) on a false
     * value leaves that branch unreachable in the compiled reader.
     */
    public static final boolean FINISH_APP_AFTER_SETTINGS_ERROR = false;

    public static final boolean ENABLE_STETHO = false;

    public static final boolean ENABLE_LEAK_CANARY = false;

    public static final boolean ENABLE_CRASHLYTICS = true;

    public static final boolean USE_LOCAL_THEME = true;

    public static final boolean SHOW_DEBUG_MESSAGES = false;

    public static final boolean SHOW_VERBOSE_DEBUG_MESSAGES = false;

    public static final boolean CLEAR_MEMORY_WHEN_LOW = false;

    public static final boolean CLEAR_SETTINGS_WHEN_CHANGE_LANGUAGE = true;

    public static final boolean CLEAR_SETTINGS_WHEN_USER_LOGOUT = true;

    public static final boolean RETURN_DATA_FROM_IMAGE_PICKER = false;

    public static final boolean SHOW_FAKE_LOCAL_CARDS = false;

    public static final boolean SHOW_DEBUG_DRAWER = false;

    public static final boolean HIDE_KEYBOARD_WHEN_USER_TOUCH_OUTSIDE = true;

    public static final boolean SHOW_LOGIN_SCREEN_WITHOUT_SETTINGS = true;

    public static final boolean SHOW_RELOAD_FOOTER_ON_CARDS_LIST = false;

    public static final boolean SHOW_RELOAD_FOOTER_ON_SEARCH_LIST = false;

    public static final boolean SHOW_RELOAD_FOOTER_ON_NOTIFICATIONS_LIST = false;

    public static final boolean SHOW_RELOAD_FOOTER_ON_PINNED_CARDS_LIST = false;

    public static final boolean SHOW_RELOAD_FOOTER_ON_ABOUT_LIST = false;

    public static final boolean SHOW_CRASH_ACTIVITY_WHILE_IN_BACKGROUND = false;

    public static final boolean SHOW_COMMENTS_SCREEN_LIKE_OVERLAY_ON_CREATE_MODE = false;

    /**
     * Not a compile-time constant: it is evaluated on the device when the class loads, so it is
     * true on API 21 and above and false below.
     */
    public static final boolean PRE_ANIMATE_CARD_IN_STACK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    public static final boolean ASK_BEFORE_LOGOUT = true;

    public static final boolean ASK_BEFORE_DELETE_COMMENT = true;

    /**
     * TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a mistyped ID here
     * fails quietly, with no exception.
     */
    public static final TimeZone DEFAULT_EVENT_TIMEZONE = TimeZone.getTimeZone("America/Los_Angeles");

    public static final boolean ENABLE_NOTIFICATIONS = true;

    public static final boolean UPLOAD_GCM_TOKEN_TO_WS = true;

    public static final boolean WAIT_END_OF_FAB_ANIMATION = true;

    /**
     * The three FORCE_USER_* flags are independent; nothing in this class stops more than one from
     * being true at once.
     */
    public static final boolean FORCE_USER_MODERATOR = false;

    public static final boolean FORCE_USER_PUBLISHER = false;

    public static final boolean FORCE_USER_ATTENDEE = false;

    /**
     * Defines the default user agent as the same used by the {@code OkHttp} library.
     * <p/>
     * This value is used as a {@code fallback} option, when the native mechanism used to obtain
     * the local user agent fails by any reason.
     */
    public static final String LOCAL_USER_AGENT = System.getProperty("http.agent", "okhttp/2.7.5");

    /**
     * Indicates the category displayed by default.
     */
    public static final Category DEFAULT_START_CATEGORY = Category.SCHEDULE;

    /**
     * Defines the limit of cards loaded in the attendees stack.
     */
    public static final int LIMIT_CARDS_LOADING_IN_ATTENDEES_STACK = 16;

    /**
     * SHOW_BUCKETS_ON_SEARCH copies this value, so turning buckets off also hides them on search;
     * the notifications flag below does not follow it.
     */
    public static final boolean ENABLE_BUCKETS = true;

    public static final boolean SHOW_BUCKETS_ON_SEARCH = ENABLE_BUCKETS;

    public static final boolean SHOW_BUCKETS_ON_NOTIFICATIONS = false;

    public static final boolean PRE_LOAD_CARDS_IN_VIEW_PAGER = true;

    public static final boolean SHOW_CARD_PARTIALLY_LOADED_IN_VIEW_PAGER = false;

    public static final boolean AUTOMATIC_SMOOTH_SCROLL = false;

    /**
     * Both this and MAX_VISIBLE_CARDS_IN_STACK are 8, so the rule on the next line holds at its
     * boundary; raising only this value would break it.
     */
    public static final int REMAINING_CARDS_TO_REQUEST_MORE = 8;

    public static final int MAX_VISIBLE_CARDS_IN_STACK = 8; // should be greater or equals to REMAINING_CARDS_TO_REQUEST_MORE

    public static final boolean ENABLE_EDIT_BUTTON_ON_CARD = true;

    public static final boolean ENABLE_DELETE_BUTTON_ON_CARD = true;

    /**
     * Qualifying the name with ConstantsHelper makes this forward reference to ENABLE_COMMENTS_JOB
     * legal, and because that field is a compile-time constant, this resolves to true.
     */
    public static final boolean ENABLE_COMMENTS_BUTTON_ON_CARD = ConstantsHelper.ENABLE_COMMENTS_JOB;

    /**
     * Follows ENABLE_CARD_ACTIONS_JOB in the same way, so disabling card actions also removes the
     * pin button.
     */
    public static final boolean ENABLE_PIN_BUTTON_ON_CARD = ConstantsHelper.ENABLE_CARD_ACTIONS_JOB;

    public static final boolean COLLAPSE_TOOLBAR_IN_CARD_DETAILS_SCREEN = false;

    public static final boolean SHOW_TRACK_ON_PERSON_CARD = false;

    public static final boolean ENABLE_CARDS_LIST_ANIMATION = true;

    public static final boolean SHOW_STICKY_HEADER_FOR_SEPARATORS = false;

    public static final boolean REMOVE_DUPLICATE_NOON_DATE_INDICATOR = true;

    public static final int MEDIA_BACKGROUND_STYLE = 0;

    public static final boolean APPEND_PST_ON_EVENT_DATE = true;

    public static final boolean USE_PHOTO_VIEW_TO_SHOW_GIF = false;

    public static final boolean SHOW_STACKTRACE_ON_CRASH_ACTIVITY = false;

    public static final boolean ENABLE_ANONYMOUS_ACCESS = false;

    public static final boolean ENABLE_GOOGLE_ACCESS = true;

    public static final boolean ENABLE_NO_ATTENDEE_ACCESS = true;

    public static final boolean EXPAND_TOOLBAR_ON_NEW_ACTIVITY = true;

    public static final boolean ALLOW_RELATED_CARDS_ON_EVENTS = false;

    public static final boolean HIDE_AUTO_GENERATED_CONTENT_SUMMARY = true;

    //////////////////////////////////////////////////////////////////
    // Debug and Expert Settings
    //////////////////////////////////////////////////////////////////
    public static final boolean ENABLE_COMMENTS_ON_PERSON_CARDS = false;

    public static final boolean ENABLE_MEMORY_CACHE = true;

    public static final boolean CUSTOM_ACTIVITY_ON_CRASH = false;

    public static final boolean ALLOW_RESTART_APP_ON_CRASH_ACTIVITY = false;

    public static final boolean TRUST_ALL_CERTIFICATES = false;

    public static final boolean ENABLE_SMARTCANVAS_LOGO_CLICK = true;

    public static final boolean SHOW_PIN_COUNT = false;

    /**
     * ENABLE_COMMENTS_BUTTON_ON_CARD is derived from this flag, so switching it off also hides the
     * comments button on cards.
     */
    public static final boolean ENABLE_COMMENTS_JOB = true;

    public static final boolean ENABLE_DISLIKE_CARD_ACTION = false;

    public static final boolean ENABLE_LIKE_CARD_ACTION = true;

    public static final boolean ENABLE_SHARE_CARD_ACTION = false;

    public static final boolean SHOW_LIKE_COUNT = true;

    public static final boolean SHOW_DISLIKE_COUNT = false;

    public static final boolean ALLOW_GIF_PLAY_PAUSE_ON_DOUBLE_TAP = true;

    public static final boolean SHOW_CHECKBOX_IN_TOOLBAR = false;

    public static final boolean ENABLE_CO_CAST_SERVERS = false;

    public static final boolean SHOW_ZERO_VALUE_IN_USER_ACTIVITY_COUNTER = false;

    /**
     * ENABLE_PIN_BUTTON_ON_CARD is derived from this flag.
     */
    public static final boolean ENABLE_CARD_ACTIONS_JOB = true;

    public static final boolean ENABLE_POST_CARDS_JOB = true;

    public static final boolean ENABLE_CARD_MODELS_REPOSITORY = true;

    public static final boolean SHOW_COMMENTS_COUNT = true;

    public static final boolean ENABLE_MATCHES_JOB = true;

    public static final boolean AUTO_RETRY_JOB_ON_ERROR = true;

    public static final boolean ENABLE_PRIORITIZE_CACHE_MODE = true;

    public static final boolean ENABLE_TOOLBAR_CLICK_TO_MOVE_LIST_TO_TOP = true;

    public static final boolean HIDE_POST_CARD_BUTTON_WHEN_EMPTY = false;

    public static final boolean HIDE_CLEAR_SEARCH_TEXT_WHEN_EMPTY = true;

    public static final boolean HIDE_DESCRIPTION_FROM_VIDEO_ATTACHMENTS = true;

    public static final boolean SHOW_IMAGE_LOADING_IN_OPENED_CARDS = true;

    public static final boolean SHOW_IMAGE_LOADING_IN_CLOSED_CARDS = true;

    public static final boolean USE_RANDOM_THEME = false;

    //////////////////////////////////////////////////////////////////
    // Cache Constants
    //////////////////////////////////////////////////////////////////
    public static final int RETRY_ATTEMPTS_ON_SPECIFIC_NETWORK_ERROR = 2;

    public static final int RETRY_ATTEMPTS_ON_GENERIC_NETWORK_ERROR = 2;

    /**
     * Works out to six times the per-request network retry counts above (12 against 2).
     */
    public static final int JOB_RETRY_LIMIT = 12;

    public static final int RETRY_ATTEMPTS_ON_DRAW_LAYOUT = 4;

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    public static final int CACHE_SIZE_IN_BYTES = 8 * 1024 * 1024; // 8MB

    public static final boolean ENABLE_HTTP_CACHE = true;

    /**
     * Base value for THEME_CACHE_MAX_AGE_IN_MINUTES (8 * 8 = 64 minutes) and
     * CARDS_CACHE_MAX_AGE_IN_MINUTES (8 minutes), so changing it changes both.
     */
    public static final int HTTP_CACHE_MAX_AGE_IN_MINUTES = 8; // 8

    /**
     * 7 * 1440 = 10,080 minutes, which is seven days.
     */
    public static final int HTTP_CACHE_MAX_STALE_IN_MINUTES = 7 * 1440; // 7 * 1440

    /**
     * 4 * 1024 = 4,096 minutes, roughly 68 hours, unlike the day-based arithmetic on the line
     * above.
     */
    public static final int CONFIG_CACHE_MAX_AGE_IN_MINUTES = 4 * 1024; // 4 * 1024

    public static final int THEME_CACHE_MAX_AGE_IN_MINUTES = 8 * ConstantsHelper.HTTP_CACHE_MAX_AGE_IN_MINUTES; // 8 * HTTP_CACHE_MAX_AGE_IN_MINUTES

    public static final int CARDS_CACHE_MAX_AGE_IN_MINUTES = ConstantsHelper.HTTP_CACHE_MAX_AGE_IN_MINUTES;

    public static final double TABLET_SIZE_THRESHOLD = 6.5;

    /**
     * About one second. The search delay below is half of it.
     */
    public static final long DELAY_UNTIL_ALLOW_CONTENT_REFRESH = 1024; // 1024 ms

    public static final long DELAY_IN_MS_TO_PERFORM_SEARCH = 512;

    public static final int VIEW_POOL_SIZE = 8;

    public static final int BITMAP_POOL_SIZE = 32;

    /**
     * The values run from the largest sample, 4, down to 1, so readers that walk the array in
     * order try the largest value first.
     */
    public static final int[] LOAD_BITMAP_SAMPLES = {4, 2, 1};

    public static final long JOBS_MINIMUM_DELAY = -1L;

    public static final long CARDS_MANAGER_MINIMUM_DELAY = -1L;

    public static final long THEME_MANAGER_MINIMUM_DELAY = -1L;

    public static final boolean CALCULATE_CONTENT_LENGTH_OF_GZIPPED_BODY = false;

    public static final int HTTP_TIMEOUT_IN_SECONDS = 32;

    /**
     * 4 * 60 * 1000 = 240,000 ms, which is four minutes.
     */
    public static final int HTTP_KEEP_ALIVE_DURATION_MS = 4 * 60 * 1000;

    public static final int HTTP_MAX_IDLE_CONNECTIONS = 32;

    public static final boolean ENABLE_SEARCH_FOR_BUCKETS = false;

    public static final boolean REQUEST_THUMBNAILS_WITH_DEVICE_SCREEN_WIDTH = true;

    public static final boolean AUTO_RETRY_CONNECTION_ON_FAILURE = false;

    //////////////////////////////////////////////////////////////////
    // Dynamic Constants, Menu Management and Styles
    //////////////////////////////////////////////////////////////////
    public static final Class<? extends RecyclerView.LayoutManager> DEFAULT_LAYOUT_MANAGER_CLASS = StaggeredGridLayoutManager.class;

    /**
     * Class objects are compared by reference. With the staggered grid as default this is true,
     * and picking another layout manager class above makes it false automatically.
     */
    public static final boolean RELOAD_LAYOUT_MANAGER_BEFORE_UPDATE = DEFAULT_LAYOUT_MANAGER_CLASS == StaggeredGridLayoutManager.class;

    public static final ScrollingAppBarBehavior.ScrollType DEFAULT_SCROLL_TYPE = ScrollingAppBarBehavior.ScrollType.ALWAYS_SCROLL;

    /**
     * Deliberately null rather than empty, so any reader must handle a missing subject.
     */
    public static final String DEFAULT_MAIL_SUBJECT = null;

    /**
     * Arrays.asList returns a fixed-size list: add or remove throws UnsupportedOperationException,
     * so more categories must be listed here.
     */
    public static final List<Category> PREFETCH_CATEGORIES = Arrays.asList(Category.ATTENDEES);

    //////////////////////////////////////////////////////////////////
    // Post Card Constants
    //////////////////////////////////////////////////////////////////
    public static final int MAX_TABS_UNTIL_BECOME_SCROLLABLE = -1;

    /**
     * Two is the smallest count that gives a choice between tabs.
     */
    public static final int MIN_TABS_TO_BECOME_VISIBLE = 2;

    public static final int CHANGE_VIEW_RETRY_DELAYED = 256;

    /**
     * Sentinel compared as text, so real content equal to this string would be indistinguishable
     * from it.
     */
    public static final String NULL_RESOURCE_INDICATOR_STRING = "### NULL ###";

    public static final String CANCELED_INDICATOR_STRING = "Canceled";

    public static final String LOCAL_DEVICE_TYPE = "android";

    /**
     * Phones are locked to portrait, while tablets, chosen against TABLET_SIZE_THRESHOLD, may
     * rotate freely through all sensor orientations.
     */
    public static final int ORIENTATION_IN_SMARTPHONES = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public static final int ORIENTATION_IN_TABLETS = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

    public static final String FEEDBACK_FORM_URL = "https://feedback.example/forms/viewform";

    //////////////////////////////////////////////////////////////////
    // HTTP Constants
    //////////////////////////////////////////////////////////////////
    public static final int CARDS_LIST_LIMIT = 2048;

    public static final int OPENED_CARD_COMMENTS_LIMIT = 1;

    public static final int OPENED_CARD_RELATED_LIMIT = 4;

    /**
     * Quality on Bitmap.compress's 0–100 scale; JPEG, the format set below, honours it.
     */
    public static final int GCS_IMAGE_UPLOAD_QUALITY = 85;

    public static final int COMMENTS_LIST_LIMIT = 1024;

    public static final Bitmap.CompressFormat GCS_IMAGE_UPLOAD_FORMAT = Bitmap.CompressFormat.JPEG;

    /**
     * Calls a factory during class initialisation, so ImageCutterUtils is loaded whenever
     * ConstantsHelper is first initialised.
     */
    public static final ImageCutterUtils.AspectRatio POST_IMAGE_ASPECT_RATIO = ImageCutterUtils.AspectRatio.getFreeAspectRatio();

    /**
     * Two seconds, written as a long literal.
     */
    public static final long MAXIMUM_DELAY_TO_SHOW_MATCH_OVERLAY_MS = 2000L;

    public static final int MAX_USER_ACTIONS_VISIBLE_IN_CARDS = 4;

    /**
     * 64 * 2 = 128.
     */
    public static final int NOTIFICATION_AUTHOR_PICTURE_SIZE = 64 * 2;

    public static final long UPLOAD_IMAGE_DELAY_EVERY_CHUNK = -1L;

    public static final int UPLOAD_IMAGE_SEGMENT_SIZE = 4096;

    public static final int UPLOAD_WIDTH_QUALITY = 1136;

    public static final boolean NOTIFICATION_AUTHOR_PICTURE_CIRCULAR = true;

    /**
     * Default configuration indicating the map location, and zoom level to be displayed the first time the maps screen was opened.
     */
    public static final double MAPS_INDOORS_DEFAULT_LATITUDE = 36.121173529458290;
    /**
     * The negative longitude places the point west of the prime meridian; together with the
     * latitude above, it is the initial camera position.
     */
    public static final double MAPS_INDOORS_DEFAULT_LONGITUDE = -115.170012968592350;
    public static final int MAPS_INDOORS_DEFAULT_MAP_ZOOM = 19;
    /**
     * Zero selects the first floor index as the starting floor.
     */
    public static final int MAPS_INDOORS_DEFAULT_FLOOR = 0;

    /**
     * Matched as an exact string, so its case must agree with the category names it is compared
     * against.
     */
    public static final String MAPS_INDOORS_LOCATIONS_CATEGORY = "GOOGLE_EVENT";

    /**
     * Defines a black list of names that should be ignored.
     */
    public static final List<String> PERSONS_NAME_BLACKLIST = Arrays.asList("teamwork", "smart canvas");

}
