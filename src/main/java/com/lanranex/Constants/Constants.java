/*
 * Collects the app's shared values as static fields, read directly as Constants.NAME. These
 * include numeric and string type codes, HTTP and app error codes, Android request and result
 * codes, string keys for map sources and layers, and server endpoint paths relative to a base
 * address. A few values are built from others (DEFAULT_MAX_WAIT_TIME, the POI_STAT_ aliases,
 * ID_DEMOGRAPHIC_25_35), so changing the source value moves them too. Four are read once, at class
 * initialization, from BuildConfig and from the JVM's default locale and time zone. A group of
 * non-final static fields holds mutable state shared across the whole process.
 */
package com.lanranex.Constants;

import com.lanranex.BuildConfig;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Every member is static, so no instance is ever needed. Static final primitive and String fields
 * with literal or constant-expression initializers are compile-time constants and get inlined into
 * the classes that read them. The boxed Integer, the array, and the locale, time-zone and
 * BuildConfig-derived fields are not inlined; they are assigned when this class is first
 * initialized.
 */
public class Constants {


    //HTTP CODES
    public static final int STATUS_CODE_UNAUTHORIZED = 401;


    //CODES ERRORS
    public static final int CODE_MAINTENANCE = 2;

    /**
     * App-level error codes, kept apart from HTTP statuses such as STATUS_CODE_UNAUTHORIZED (401).
     * A check against 103 does not catch a 401 response, and a check against 401 does not catch
     * 103.
     */
    public static final int CODE_ERROR_TOKEN = 103;

    //Values
    public static final long DEFAULT_INTERVAL_IN_MILLISECONDS = 500;
    /**
     * Built from the interval rather than written as a literal, so it follows any change to it: at
     * the current 500 ms the wait is 500 * 2 = 1000 ms. Both operands are long, so the product is
     * computed in long arithmetic with no int overflow.
     */
    public static final long DEFAULT_MAX_WAIT_TIME = DEFAULT_INTERVAL_IN_MILLISECONDS * 2;
    /**
     * Same 500 ms as DEFAULT_INTERVAL_IN_MILLISECONDS, but an independent literal. Changing either
     * one leaves the other unchanged, and DEFAULT_MAX_WAIT_TIME follows only
     * DEFAULT_INTERVAL_IN_MILLISECONDS.
     */
    public static final long DEFAULT_INTERVAL_CALLBACK_IN_MILLISECONDS = 500;
    /**
     * The name gives kilometres as the unit, so 0.1f is 100 m. It is a float, so any arithmetic
     * with double distances widens it to double first.
     */
    public static final float OUTER_CIRCLE_KILOMETER_RADIUS = 0.1f;
    /**
     * Decimal-degree pair with LONGITUDE_TUTORIAL below. Any replacement must keep latitude within
     * -90..90 and longitude within -180..180.
     */
    public static final double LATITUDE_TUTORIAL = 41.380900;
    public static final double LONGITUDE_TUTORIAL = 2.182470;
    /**
     * 360 equals the degrees in a full turn, so a circle divided into CIRCLE_STEPS equal parts
     * advances 1 degree per part.
     */
    public static final int CIRCLE_STEPS = 360;
    /**
     * Two separate float zoom thresholds, 14f and 12f. Because they differ, the general switch and
     * the route switch can happen at different zoom levels, and changing one leaves the other as
     * it is.
     */
    public static final float ZOOM_LEVEL_FOR_SWITCH = 14f;
    public static final float ZOOM_LEVEL_FOR_SWITCH_ROUTES = 12f;
    /**
     * The name gives miles as the unit; nothing in this class converts it to kilometres, unlike
     * the radius above, which is named in kilometres.
     */
    public static final float MILE_DIFFERENCE_BETWEEN_CIRCLES = 0.002f;
    /**
     * Fixed count of 5. The mutable counter poiDetailsOpened further down starts at 0, and nothing
     * here ties the two together or enforces the cap.
     */
    public static final int MAX_POI_DETAILS_OPENED = 5;
    public static final int REVIEW_TYPE_POI = 1;
    public static final int REVIEW_TYPE_ROUTE = 2;
    /**
     * The tutorial id is a String, not an int, so comparisons with other ids need equals; ==
     * compares references.
     */
    public static final String ID_POI_TUTORIAL = "5356";
    /**
     * Default page size of 20 route items, separate from NUMBER_ITEMS_LOAD (5) near the end of the
     * type codes.
     */
    public static final int NUM_ITEMS_ROUTE_DEFAULT = 20;
    /**
     * The five level thresholds rise by 10 each: 9, 19, 29, 39, 49. TOTAL_RANGE_LEVELS below is 5,
     * matching that count, so adding a sixth threshold without raising the total would leave the
     * two out of step.
     */
    public static final int USER_RANGE_LEVEL_1 = 9;
    public static final int USER_RANGE_LEVEL_2 = 19;
    public static final int USER_RANGE_LEVEL_3 = 29;
    public static final int USER_RANGE_LEVEL_4 = 39;
    public static final int USER_RANGE_LEVEL_5 = 49;
    /**
     * Declared as a boxed Integer rather than int, so it is not a compile-time constant and is
     * assigned at class initialization. ID_DEMOGRAPHIC_25_35 takes its value from this field.
     */
    public static final Integer TOTAL_RANGE_LEVELS = 5;
    /**
     * Main and search views are coded 1 and 2. The three search tab codes that follow are
     * zero-based and contiguous (0, 1, 2), so a tab value outside 0..2 matches none of them.
     */
    public static final int EXPLORE_MAIN_FRAGMENT = 1;
    public static final int EXPLORE_SEARCH_FRAGMENT = 2;
    public static final int EXPLORE_SEARCH_POIS_FRAGMENT = 0;
    public static final int EXPLORE_SEARCH_USERS_FRAGMENT = 1;
    public static final int EXPLORE_SEARCH_ROUTES_FRAGMENT = 2;

    /**
     * EXPLORE_GENERAL_TYPE and EXPLORE_ROUTE_TYPE both equal 1, so a value of 1 cannot tell them
     * apart. A switch cannot list both as case labels, because duplicate case labels do not
     * compile.
     */
    public static final int EXPLORE_GENERAL_TYPE = 1;
    public static final int EXPLORE_ROUTE_TYPE = 1;
    public static final int EXPLORE_USER_TYPE = 2;
    public static final int EXPLORE_ACTIVITY_TYPE = 3;

    /**
     * Main design codes run 0 to 2, with 0 reserved for the loading state.
     */
    public static final int EXPLORE_MAIN_DESIGN_LOADING = 0;
    public static final int EXPLORE_MAIN_DESIGN_BIG = 1;
    public static final int EXPLORE_MAIN_DESIGN_GENERAL = 2;
    /**
     * Subitem codes: BIG is 2, and its POI and route variants are 20 and 21, the base followed by
     * one more digit. These stay clear of GROUP (1) and SMALL through ACTIVITY (3 to 6), so every
     * subitem code in this block is distinct.
     */
    public static final int EXPLORE_SUBITEMS_GROUP = 1;
    public static final int EXPLORE_SUBITEMS_BIG = 2;
    public static final int EXPLORE_SUBITEMS_BIG_POI = 20;
    public static final int EXPLORE_SUBITEMS_BIG_ROUTE = 21;
    public static final int EXPLORE_SUBITEMS_SMALL = 3;
    public static final int EXPLORE_SUBITEMS_USER = 4;
    public static final int EXPLORE_SUBITEMS_ROUTE = 5;
    public static final int EXPLORE_SUBITEMS_ACTIVITY = 6;
    /**
     * Individual and group item codes, 1 and 2; their numbering is independent of the subitem
     * codes above, which also use 1 and 2.
     */
    public static final int EXPLORE_ITEM_INDIVIDUAL_TYPE = 1;
    public static final int EXPLORE_ITEM_GROUP_TYPE = 2;
    /**
     * Check codes 1 to 5, one per condition, with no gaps and no zero value.
     */
    public static final int EXPLORE_CHECK_HAS_POIS_VISITED = 1;
    public static final int EXPLORE_CHECK_HAS_ROUTES = 2;
    public static final int EXPLORE_CHECK_HAS_CITIES_WITH_POIS = 3;
    public static final int EXPLORE_CHECK_HAS_POIS = 4;
    public static final int EXPLORE_CHECK_HAS_CATEGORY = 5;

    /**
     * Info type codes 1 to 6. The extra info codes below restart at 1, so the same number means
     * different things in the two sets; only the context that reads them tells which set applies.
     */
    public static final int EXPLORE_INFO_POI_TYPE = 1;
    public static final int EXPLORE_INFO_ROUTE_TYPE = 2;
    public static final int EXPLORE_INFO_USER_TYPE = 3;
    public static final int EXPLORE_INFO_IDENTIFY_TYPE = 4;
    public static final int EXPLORE_INFO_BLOG_TYPE = 5;
    public static final int EXPLORE_INFO_CATEGORY_TYPE = 6;

    public static final int EXPLORE_INFO_EXTRA_POIS_VISITED_TYPE = 1;
    public static final int EXPLORE_INFO_EXTRA_ROUTES_CREATED_TYPE = 2;
    public static final int EXPLORE_INFO_EXTRA_NOT_VISITED_POIS_TYPE = 3;
    public static final int EXPLORE_INFO_EXTRA_POIS_BY_USER_INTERESTS_TYPE = 4;

    /**
     * Fixed item ids 1000 and 1001, far above the small type codes in this block, so they do not
     * collide with those numbers.
     */
    public static final int EXPLORE_ITEM_PROMOTED_POIS_ID = 1000;
    public static final int EXPLORE_ITEM_NEAR_ID = 1001;
    /**
     * A double of 1.0; the unit is not stated here.
     */
    public static final double GEOFENCE_USER_AREA_RADIUS = 1.0;
    /**
     * Read from BuildConfig.RANGE_LIMIT when this class initializes and passed through intValue(),
     * so any fractional part is dropped before the result widens back to double: a limit of 2.7
     * would become 2.0. As a non-constant field it is not inlined into callers.
     */
    public static final double DISTANCE_VISITABLE = BuildConfig.RANGE_LIMIT.intValue();
    /**
     * Group codes 1 to 6, one per grouping kind; any other value matches none of them.
     */
    public static final int EXPLORE_GROUP_COUNTRY_TYPE = 1;
    public static final int EXPLORE_GROUP_CITY_TYPE = 2;
    public static final int EXPLORE_GROUP_CATEGORY_TYPE = 3;
    public static final int EXPLORE_GROUP_WORLD_TYPE = 4;
    public static final int EXPLORE_GROUP_LOCATION_TYPE = 5;
    public static final int EXPLORE_GROUP_RECENT_TYPE = 6;
    /**
     * Analytics types are the Strings "1" through "12", so they must be compared with equals.
     * String ordering differs from numeric ordering here: "10" sorts before "2".
     */
    public static final String ANALYTICS_TYPE_POI = "1";
    public static final String ANALYTICS_TYPE_ROUTE = "2";
    public static final String ANALYTICS_TYPE_PROFILE = "3";
    public static final String ANALYTICS_TYPE_COUNTRY = "4";
    public static final String ANALYTICS_TYPE_CITY = "5";
    public static final String ANALYTICS_TYPE_CONTINENT = "6";
    public static final String ANALYTICS_TYPE_REVIEW = "7";
    public static final String ANALYTICS_TYPE_ACTIVITY = "8";
    public static final String ANALYTICS_TYPE_COMMUNITY = "9";
    public static final String ANALYTICS_TYPE_RESTAURANTS = "10";
    public static final String ANALYTICS_TYPE_MAPBOX = "11";
    public static final String ANALYTICS_TYPE_ITEM_EXPLORE = "12";
    /**
     * Route view codes, 1 for the map and 2 for the list.
     */
    public static final int ROUTE_MAP_FRAGMENT = 1;
    public static final int ROUTE_LIST_FRAGMENT = 2;
    /**
     * Account kinds 1 to 3; 1 is the plain account and the other two are the social sign-in kinds
     * named.
     */
    public static final int USER_TYPE_NORMAL = 1;
    public static final int USER_TYPE_GOOGLE = 2;
    public static final int USER_TYPE_FACEBOOK = 3;
    //Demografia
    public static final Integer ID_DEMOGRAPHIC_WOMAN = 1;
    /**
     * The demographic ids are boxed Integer. == compares object references, so the dependable
     * numeric comparison is equals or intValue().
     */
    public static final Integer ID_DEMOGRAPHIC_MAN = 2;
    public static final Integer ID_DEMOGRAPHIC_UNDEFINED = 3;
    public static final Integer ID_DEMOGRAPHIC_LESS_25 = 4;
    /**
     * Takes its value from TOTAL_RANGE_LEVELS, which is 5, filling the gap between the literal 4
     * and 6 in this sequence. Raising TOTAL_RANGE_LEVELS to 6 would make this id equal
     * ID_DEMOGRAPHIC_36_45.
     */
    public static final Integer ID_DEMOGRAPHIC_25_35 = TOTAL_RANGE_LEVELS;
    public static final Integer ID_DEMOGRAPHIC_36_45 = 6;
    public static final Integer ID_DEMOGRAPHIC_46_55 = 7;
    public static final Integer ID_DEMOGRAPHIC_56_65 = 8;
    public static final Integer ID_DEMOGRAPHIC_MORE_65 = 9;
    /**
     * Promotion outcome codes 1 to 3; each outcome has its own value, and there is no zero code.
     */
    public static final int PROMOTIONS_CODE_ASSIGNED = 1;
    public static final int PROMOTIONS_NO_MORE_CODES = 2;
    public static final int PROMOTIONS_CODE_ALREADY_ASSIGNED = 3;
    //Data
    public static final int DEVICE_TYPE = 1;
    /**
     * Lowercase platform string; String equality is case-sensitive, so "Android" would not match.
     */
    public static final String PLATFORM = "android";
    /**
     * The language code, display language and time-zone id are read from the JVM defaults once,
     * when this class initializes. A later change to the device locale or time zone does not reach
     * these fields until the process restarts. getDisplayLanguage() returns the language name in
     * the default display locale.
     */
    public static final String DEVICE_LANGUAGE = Locale.getDefault().getLanguage();
    public static final String DEVICE_DISPLAY_LANGUAGE = Locale.getDefault().getDisplayLanguage();
    public static final String DEVICE_TIMEZONE = TimeZone.getDefault().getID();
    /**
     * VISITED, SAVED and PROMOTED are the base strings; the POI_STAT_ fields below alias them.
     * Each alias holds the same String as its base, so editing a base value changes the alias as
     * well.
     */
    public static final String VISITED = "visited";
    /**
     * The locked and not-visited states have no alias pair, unlike visited, saved and promoted.
     */
    public static final String POI_STAT_LOCKED = "locked";
    public static final String NO_VISITED = "no_visited";
    public static final String SAVED = "saved";
    public static final String PROMOTED = "promoted";
    public static final String POI_STAT_VISITED = VISITED;
    public static final String POI_STAT_SAVED = SAVED;
    public static final String POI_STAT_PROMOTED = PROMOTED;
    /**
     * Category strings are lowercase; matching is exact and case-sensitive.
     */
    public static final String POI_CATEGORY_PARK = "park";
    public static final String POI_CATEGORY_BRIDGE = "bridge";
    public static final String POI_CATEGORY_ADMINISTRATIVE = "administrative";
    public static final String POI_CATEGORY_ATTRACTION = "attraction";
    public static final String POI_CATEGORY_MONUMENT = "monument";
    public static final String POI_CATEGORY_HISTORICAL = "historical";
    public static final String POI_CATEGORY_FOUNTAIN = "fountain";
    public static final String POI_CATEGORY_CULTURAL = "cultural";
    public static final String POI_CATEGORY_RELIGIOUS = "religious";
    /**
     * Interest ids "1" to "13" pair by suffix with the NAME_INTEREST_ fields below, for example
     * ID_INTEREST_PARKS "11" with NAME_INTEREST_PARKS. The ids are Strings, so they need equals.
     */
    public static final String ID_INTEREST_WALK = "1";
    public static final String ID_INTEREST_BIKE = "2";
    public static final String ID_INTEREST_CAR = "3";
    public static final String ID_INTEREST_PUBLIC_TRANSPORT = "4";
    public static final String ID_INTEREST_ADMINISTRATIVES = "5";
    public static final String ID_INTEREST_HISTORICALS = "6";
    public static final String ID_INTEREST_RELIGIOUS = "7";
    public static final String ID_INTEREST_FOUNTAINS = "8";
    public static final String ID_INTEREST_MONUMENTS = "9";
    public static final String ID_INTEREST_SCULPTURES = "10";
    public static final String ID_INTEREST_PARKS = "11";
    public static final String ID_INTEREST_BRIDGES = "12";
    public static final String ID_INTEREST_CULTURAL = "13";
    /**
     * The display names are fixed Spanish literals, so they stay the same whatever DEVICE_LANGUAGE
     * holds.
     */
    public static final String NAME_INTEREST_WALK = "Caminando";
    public static final String NAME_INTEREST_BIKE = "Bicicleta";
    public static final String NAME_INTEREST_CAR = "Coche";
    public static final String NAME_INTEREST_PUBLIC_TRANSPORT = "Transporte público";
    public static final String NAME_INTEREST_ADMINISTRATIVES = "Administrativos";
    public static final String NAME_INTEREST_HISTORICALS = "Históricos";
    public static final String NAME_INTEREST_RELIGIOUS = "Religiosos";
    public static final String NAME_INTEREST_FOUNTAINS = "Fuentes";
    public static final String NAME_INTEREST_MONUMENTS = "Monumentos";
    public static final String NAME_INTEREST_SCULPTURES = "Esculturas";
    public static final String NAME_INTEREST_PARKS = "Parques";
    public static final String NAME_INTEREST_BRIDGES = "Puentes";
    public static final String NAME_INTEREST_CULTURAL = "Cultural";
    /**
     * Request codes identify which request a permission or activity callback answers, so each must
     * differ from the others handled by the same component. The values 2002 to 2007 and 1002 are
     * all distinct and all fit in 16 bits.
     */
    public static final int REQUEST_CODE_MURO_LOCATION_PERMISSION = 2002;
    public static final int REQUEST_CODE_EXPLORE_LOCATION_PERMISSION = 2004;
    public static final int REQUEST_CODE_DIALOG_ACTIVATE_GPS = 2005;
    public static final int REQUEST_CODE_MAP_LOCATION_ACTIVATE_GPS = 2006;
    public static final int REQUEST_CODE_BACKGROUND_LOCATION = 2007;
    public static final int REQUEST_CODE_PROMOTION_CAMERA_PERMISSION = 1002;
    /**
     * Result codes are positive, so they stay clear of Activity.RESULT_OK (-1) and RESULT_CANCELED
     * (0). They are grouped by hundreds: 200s for posts, 300 for map filters, 400 for the gallery,
     * 600s for route and folder moves.
     */
    public static final int RESULT_CODE_POST_DELETED = 200;
    public static final int RESULT_CODE_POST_EDITED = 201;
    public static final int RESULT_CODE_POST_UPDATE_COMMENTS = 202;
    public static final int RESULT_CODE_MAP_FILTERS = 300;
    public static final int RESULT_CODE_FILTERS_GALLERY = 400;
    public static final int RESULT_CODE_MOVE_POIS_TO_FOLDER = 600;
    public static final int RESULT_CODE_MOVE_POIS_TO_ROUTE = 601;
    public static final int RESULT_CODE_ADD_POIS_TO_ROUTE = 602;
    public static final int RESULT_CODE_CREATE_FOLDER_ROUTE = 603;
    /**
     * String keys for map sources and layers, in SOURCE_ID / ID pairs. All values are distinct,
     * but several differ from their field names (MARK_ID is "MARK_LAYER_ID", SELECTED_ID is
     * "SELECTED_POI", CIRCLE_ID is "ID_CIRCLE", POI_SOURCE_ID is "SOURCE_ID_GEOJSON"), so a search
     * for the string must use the literal.
     */
    public static final String ROUTE_SOURCE_ID = "ROUTE_SOURCE_ID";
    public static final String ROUTE_ID = "ROUTE_ID";
    public static final String ROUTE_PATH_SOURCE_ID = "ROUTE_PATH_SOURCE_ID";
    public static final String ROUTE_PATH_ID = "ROUTE_PATH_ID";
    public static final String ROUTE_SF_SOURCE_ID = "ROUTE_SF_SOURCE_ID";
    public static final String ROUTE_SF_ID = "ROUTE_SF_ID";
    public static final String ROUTE_ITEMS_SOURCE_ID = "ROUTE_ITEMS_SOURCE_ID";
    public static final String ROUTE_ITEMS_ID = "ROUTE_ITEMS_ID";
    public static final String MARK_SOURCE_ID = "MARK_SOURCE_ID";
    public static final String MARK_ID = "MARK_LAYER_ID";
    public static final String SELECTED_SOURCE_ID = "SELECTED_SOURCE_ID";
    public static final String SELECTED_ID = "SELECTED_POI";
    public static final String CIRCLE_SOURCE_ID = "CIRCLE_SOURCE_ID";
    public static final String CIRCLE_ID = "ID_CIRCLE";
    public static final String AREA_SOURCE = "AREA_SOURCE";
    public static final String AREA_ID = "AREA_ID";
    public static final String AREA_BORDER_ID = "AREA_BORDER_ID";
    public static final String POI_SOURCE_ID = "SOURCE_ID_GEOJSON";
    public static final String POI_ID = "POI_ID";
    public static final String EXPLOSION_POINTS_SOURCE_ID = "EXPLOSION_POINTS_SOURCE_ID";
    public static final String EXPLOSION_POINTS_ID = "EXPLOSION_POINTS_ID";
    public static final String POINTS_EARN_SOURCE_ID = "POINTS_EARN_SOURCE_ID";
    public static final String POINTS_EARN_ID = "POINTS_EARN_ID";
    /**
     * From here through isSavingLocation, most fields are non-final statics holding state shared
     * across the whole process. They take these initial values each time the class loads and are
     * lost when the process ends. The two DEFAULT_ strings marked final among them stay fixed.
     */
    public static boolean firstTimeLoginOpen = true;
    /**
     * Counter starting at 0; nothing in this class increments, resets or bounds it.
     */
    public static int poiDetailsOpened = 0;
    /**
     * The four campaign attribution fields start as null, so readers must handle null until
     * something assigns them.
     */
    public static String utmCampaign = null ;
    public static String utmMedium = null;
    public static String utmSource = null;
    public static String utmContent = null;
    /**
     * idCommunity starts at 0, and idProfilePromotion starts as an empty string rather than null.
     */
    public static int idCommunity = 0;
    public static String idProfilePromotion = "";
    /**
     * Final MAC-format string, unlike the mutable fields around it.
     */
    public static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";
    public static final String DEFAULT_CAMPAIGN_ACTIVITY = "Identify";
    /**
     * Uppercase like a constant but not final, so any code can reassign it; "67" is only its
     * starting value.
     */
    public static String DEFAULT_DESTINATION_ID_ACTIVITIES = "67";
    /**
     * Three geofence and location flags, all starting false.
     */
    public static boolean hasActiveGeofences = false;
    public static boolean isInsideGeofences = false;
    public static boolean isSavingLocation = false;
    /**
     * Continent ids "1" to "6", held as Strings like the other id codes.
     */
    public static final String ID_COUNTRIES_EUROPA = "1";
    public static final String ID_COUNTRIES_ASIA = "2";
    public static final String ID_COUNTRIES_AMERICA = "3";
    public static final String ID_COUNTRIES_ANTARCTICA = "4";
    public static final String ID_COUNTRIES_OCEANIA = "5";
    public static final String ID_COUNTRIES_AFRICA = "6";
    /**
     * Community map keys are lowercase phrases with spaces, in id and source pairs, and none of
     * them equals any map key above.
     */
    public static final String ID_INFO_WINDOWS_COMMUNITY = "id info windows community";
    public static final String ID_COMMUNITY = "id community";
    public static final String ID_PATH_ROUTE_COMMUNITY = "id path route";
    public static final String ID_ROUTES_COMMUNITY = "id routes";
    public static final String ID_POIS_COMMUNITY = "id pois";
    public static final String ID_RESTAURANTS_COMMUNITY = "id restaurants";
    public static final String ID_ACTIVITIES_COMMUNITY = "id activities";
    public static final String ID_SF_ROUTE_COMMUNITY = "id sf route";
    public static final String ID_SOURCE_PATH_ROUTE_COMMUNITY = "source path route community";
    public static final String ID_SOURCE_COMMUNITY = "source community";
    public static final String ID_SOURCE_ROUTES_COMMUNITY = "source routes";
    public static final String ID_SOURCE_POIS_COMMUNITY = "source pois";
    public static final String ID_SOURCE_RESTAURANTS_COMMUNITY = "source restaurants";
    public static final String ID_SOURCE_ACTIVITIES_COMMUNITY = "source activities";
    public static final String ID_SOURCE_SF_ROUTE_COMMUNITY = "source sf route community";
    /**
     * Named booleans, true for enable and false for disable, so a call site reads as a word
     * instead of a bare literal.
     */
    public static final boolean LOCATION_ENABLE = true;
    public static final boolean LOCATION_DISABLE = false;
    /**
     * Channel labels are mixed-case strings, some with spaces; comparisons against them are exact.
     */
    public static final String ID_CHANNEL_WEB = "Web";
    public static final String ID_CHANNEL_FACEBOOK = "Facebook";
    public static final String ID_CHANNEL_INSTAGRAM = "Instagram";
    public static final String ID_CHANNEL_LINKEDIN = "Linkedin";
    public static final String ID_CHANNEL_PRESS = "Press";
    public static final String ID_CHANNEL_GOOGLE_PLAY = "Google Play";
    public static final String ID_CHANNEL_EVENTS = "Events";
    public static final String ID_CHANNEL_FRIENDS = "Friends";
    public static final String ID_CHANNEL_OTHERS = "Others";


    /**
     * The array reference is final, but its five elements are not: any code can assign
     * TESTING_DEVICES_IDS[i], and every reader sees the change. Arrays have no contains, so a
     * membership check needs a loop or Arrays.asList(...).contains.
     */
    public static final String[] TESTING_DEVICES_IDS = new String[]{"a618d6cfa1f54467", "00ff48fbef4c8e93", "ffc167f8fd64f600", "02188a249155f765", "b5b6d5e6c3be68c8"};

    /**
     * Each groupable notification kind n has a group code n * 1000: FOLLOW 1 gives 1000, and
     * ROUTE_REVIEW 6 gives 6000. FOLLOW_REQUEST_ACCEPTED (7), LEVEL_UP (8) and SING_UP_CODE (9)
     * have no group code.
     */
    public static final int NOTIFICATION_FOLLOW = 1;
    public static final int NOTIFICATION_FOLLOW_GROUP = 1000;
    public static final int NOTIFICATION_FOLLOW_REQUEST = 2;
    public static final int NOTIFICATION_FOLLOW_REQUEST_ACCEPTED = 7;
    public static final int NOTIFICATION_FOLLOW_REQUEST_GROUP = 2000;
    public static final int NOTIFICATION_POST_LIKE = 3;
    public static final int NOTIFICATION_POST_LIKE_GROUP = 3000;
    public static final int NOTIFICATION_POST_COMMENT = 4;
    public static final int NOTIFICATION_POST_COMMENT_GROUP = 4000;
    public static final int NOTIFICATION_ROUTE_SAVED = 5;
    public static final int NOTIFICATION_ROUTE_SAVED_GROUP = 5000;
    public static final int NOTIFICATION_ROUTE_REVIEW = 6;
    public static final int NOTIFICATION_ROUTE_REVIEW_GROUP = 6000;
    public static final int NOTIFICATION_LEVEL_UP = 8;
    public static final int NOTIFICATION_SING_UP_CODE = 9;
    //REDIRECT
    public static final int PUSH_REDIRECT_POI_DETAILS = 1;
    /**
     * Push redirect targets 1 to 9, one per destination, with none sharing a value.
     */
    public static final int PUSH_REDIRECT_RANKING = 2;
    public static final int PUSH_REDIRECT_ROUTE = 3;
    public static final int PUSH_REDIRECT_OTHER_PROFILE = 4;
    public static final int PUSH_REDIRECT_GALLERY = 5;
    public static final int PUSH_REDIRECT_MAP = 6;
    public static final int PUSH_REDIRECT_MY_PROFILE = 7;
    public static final int PUSH_REDIRECT_OTHER_ROUTE = 8;
    public static final int PUSH_REDIRECT_COMMUNITY = 9;
    /**
     * Base message types are 1, 2 and 3. Each sender-specific variant is base * 10 + 1 for the own
     * user and base * 10 + 2 for the other user: route 3 gives 31 and 32. Integer division by 10
     * recovers the base, for example 32 / 10 = 3.
     */
    public static final int MESSAGE_TYPE_TEXT_MESSAGE = 1;
    public static final int MESSAGE_TYPE_TEXT_MY_USER = 11;
    public static final int MESSAGE_TYPE_TEXT_OTHER_USER = 12;
    public static final int MESSAGE_TYPE_RECOMMENDATION = 2;
    public static final int MESSAGE_TYPE_RECOMMENDATION_MY_USER = 21;
    public static final int MESSAGE_TYPE_RECOMMENDATION_OTHER_USER = 22;
    public static final int MESSAGE_TYPE_ROUTE = 3;
    public static final int MESSAGE_TYPE_ROUTE_MY_USER = 31;
    public static final int MESSAGE_TYPE_ROUTE_OTHER_USER = 32;
    //ROUTES
    public static final String ITEM_TYPE_POI = "1";
    /**
     * Route item kinds are the Strings "1" and "2", while the discover item kinds below are ints,
     * so the two sets cannot be compared to each other directly.
     */
    public static final String ITEM_TYPE_FOLDER = "2";
    /**
     * A further map source and layer key pair, separate from the route keys above.
     */
    public static final String ADDED_POI_ROUTE_ID = "ADDED_POI_ROUTE_ID";
    public static final String SOURCE_ADDED_POI_ROUTE_ID = "SOURCE_ADDED_POI_ROUTE_ID";
    /**
     * Share kinds "1" to "3" as Strings.
     */
    public static final String TYPE_SHARED_ITEM_POI = "1";
    public static final String TYPE_SHARED_ITEM_ROUTE = "2";
    public static final String TYPE_SHARED_ITEM_COMMUNITY = "3";
    /**
     * Pending is 0, so an int field that was never assigned, and therefore defaults to 0, reads as
     * pending.
     */
    public static final int TYPE_RATED_PENDING = 0;
    public static final int TYPE_RATED_RATED = 1;
    public static final int TYPE_RATED_NONE = 2;
    /**
     * POI edit and creation kinds 1 to 3, one value each.
     */
    public static final int TYPE_EDIT_POI = 1;
    public static final int TYPE_NEW_WIKIPEDIA_POI = 2;
    public static final int TYPE_NEW_POI = 3;
    /**
     * Geofence kinds 1 to 3.
     */
    public static final int GEOFENCES_TYPE_SECURE = 1;
    public static final int GEOFENCES_TYPE_AREA = 2;
    public static final int GEOFENCES_TYPE_POI = 3;
    public static final int TYPE_COMMUNITY_ACCOMMODATION = 1;
    public static final int TYPE_COMMUNITY_OTHER = 2;
    public static final int TYPE_COMMUNITY_IDENTIFY = 3;
    /**
     * The loading placeholder is 3 among featured items but 0 among discover items, so the two
     * sets cannot share one loading check.
     */
    public static final int FEATURED_ITEM_TYPE_ROUTE = 1;
    public static final int FEATURED_ITEM_TYPE_POI = 2;
    public static final int FEATURED_ITEM_TYPE_LOAD = 3;
    public static final int ITEM_TYPE_DISCOVER_LOAD = 0;
    public static final int ITEM_TYPE_DISCOVER_POI = 1;
    public static final int ITEM_TYPE_DISCOVER_ROUTE = 2;
    /**
     * Five items per load, separate from the 20-item route default.
     */
    public static final int NUMBER_ITEMS_LOAD = 5;

    /**
     * Every path from here on is relative, with no scheme or host, and must be joined to a base
     * address held elsewhere. Most name a .php script in a folder for its area.
     */
    public static final String CHECK_NEW_NOTIFICATIONS = "notifications/checkNewNotifications.php";
    public static final String GET_ACTIVITIES_BY_LOCATION_URL = "activities/getActivitiesByLocation.php";
    public static final String SEND_RECOMMENDATIONS_URL = "recommendations/sendRecommendation.php";
    public static final String SET_REGISTER_URL = "users/setRegister.php";
    public static final String FORGOT_PASSWORD_URL = "users/forgotPassword.php";
    public static final String SET_USER_CHANNEL_URL = "users/setUserChannel.php";
    public static final String SET_DEVICE_TOKEN_URL = "users/setDeviceToken.php";
    public static final String REMOVE_DEVICE_TOKEN_URL = "users/removeDeviceToken.php";
    public static final String OPEN_USER_SESSION_URL = "analytics/openUserSession.php";
    public static final String CLOSE_USER_SESSION_URL = "analytics/closeUserSession.php";
    public static final String GET_LOGIN_URL = "users/getLogin.php";
    public static final String GET_LOGIN_FACEBOOK_URL = "users/getLoginFb.php";
    public static final String GET_LOGIN_GOOGLE_URL = "users/getLoginGoogle.php";
    public static final String GET_MAP_ROUTES_URL = "routes/getMapRoutes.php";
    public static final String GET_MAP_POIS_MARKED_URL = "places/getMapPoisMarked.php";
    public static final String SEARCH_DESTINATIONS_URL = "activities/searchDestinations.php";
    public static final String GET_ACTIVITIES_BY_TEXT_URL = "activities/getActivitiesByText.php";
    public static final String GET_DESTINATION_ACTIVITIES_URL = "activities/getDestinationActivities.php";
    public static final String UPDATE_USER_SESSION_URL = "analytics/updateUserSession.php";
    public static final String UPDATE_USER_LAST_CONNECTION_URL = "users/updateUserLastConnection.php";
    public static final String SET_USER_PUSH_NOTIFICATIONS_URL = "users/setUserPushNotifications.php";
    public static final String SET_USER_HISTORY_SEARCH_URL = "users/setUserHistorySearch.php";
    public static final String SET_GEOFENCE_EVENT_URL = "geofences/setGeofenceEvent.php";
    public static final String GET_CITIES_AND_COUNTRIES_BY_NAME_URL = "places/getCitiesAndCountriesByName.php";
    public static final String GET_POI_DISCOUNTS_URL = "promotions/getPoiAvailableDiscounts.php";
    public static final String ASIGN_POI_DISCOUNTS_TO_USER_URL = "promotions/asignPoiDiscountsToUser.php";
    public static final String GET_USER_DISCOUNTS_URL = "promotions/getUserDiscounts.php";
    /**
     * Some fields here and below lack the _URL suffix (GET_USER_INFO, SET_EDIT_PROFILE,
     * ASSIGN_ROUTE_PROMOTED and others) but are endpoint paths all the same.
     */
    public static final String GET_USER_INFO = "users/getInfoUser.php";
    public static final String GET_USER_CODE_INFO_URL = "users/getUserCodeInfo.php";
    public static final String GET_SHARE_CODE_URL = "share/getShareCode.php";
    public static final String GET_SHARED_ITEM_INFO_URL = "share/getSharedItemInfo.php";
    public static final String GET_USER_HISTORY_SEARCH_URL = "users/getUserHistorySearch.php";
    public static final String GET_EDIT_POI_INFO_URL = "misc/getEditPoiInfo.php";
    public static final String GET_NUM_NEW_MESSAGES_URL = "messages/getNumNewMessages.php";
    public static final String SET_DEVICE_UUID_URL = "misc/setDeviceUuid.php";
    public static final String CHECK_GOOGLE_TRANSLATION_ACTIVE_URL = "misc/checkGoogleTranslateActive.php";
    public static final String GET_POI_TRANSLATION_URL = "places/getPoiTranslation.php";
    public static final String CHECK_NEAR_POI_URL = "places/checkNearPoi.php";
    public static final String CHECK_SERVER_APP_VERSION_URL = "misc/checkAppVersion.php";
    public static final String CHECK_USER_INSIDE_GEOFENCE_URL = "geofences/checkUserInsideGeofence.php";
    /**
     * Sits under a test folder, unlike the other logging and analytics paths.
     */
    public static final String SET_LOGS_DB_URL = "test/testLog.php";
    public static final String GET_POST_URL = "posts/getPost.php";
    /**
     * Payment paths share the payments folder with GET_USER_CUSTOMER_ID_URL below.
     */
    public static final String URL_STRIPE_PAYMENT = "payments/index.php";
    public static final String GET_POI_USERS_VISITED_URL = "places/getPoiUsersVisited.php";

    public static final String GET_USER_CUSTOMER_ID_URL = "payments/getUserCustomerId.php";

    //CHECK UPDATE
    public static final String GET_UPDATE_INFO_URL = "misc/getUpdateInfo.php";
    /**
     * Separate get and check endpoints for update information, in the same folder.
     */
    public static final String CHECK_UPDATE_INFO_URL = "misc/checkUpdateInfo.php";

    public static final String SET_PUSH_NOTIFICATION_OPENED_URL = "misc/setPushNotificationOpened.php";
    public static final String SET_INSTALL_ATTRIBUTION_URL = "analytics/setInstallAttribution.php";
    public static final String SET_SESSION_ATTRIBUTION_URL = "analytics/setSessionAttribution.php";
    public static final String SET_SESSION_EVENT_URL = "analytics/setSessionEvent.php";
    public static final String SET_SCREEN_OPEN_URL = "analytics/setScreenOpen.php";
    public static final String SET_SCREEN_CLOSE_URL = "analytics/setScreenClose.php";
    public static final String SET_SESSION_LOCATION_URL = "analytics/setSessionLocation.php";

    public static final String CHANGE_PASSWORD_USER_URL = "users/changeUserPassword.php";
    public static final String EDIT_USER_EMAIL_URL = "users/editUserEmail.php";
    public static final String GET_PROMOTION_BY_CODE_URL = "promotions/getPromotionByCode.php";
    public static final String GET_PROMOTION_INFO_URL = "promotions/getPromotionInfo.php";
    public static final String SET_EDIT_PROFILE = "users/editProfile.php";
    public static final String SET_USER_TO_DEVICE_UUID_URL = "misc/setUserToDeviceUuid.php";
    public static final String DELETE_USER_ACCOUNT_URL = "users/deleteUserAccount.php";
    public static final String GET_DELETE_ACCOUNT_CODE_URL = "users/generateDeleteAccountCode.php";
    public static final String SEND_RESET_EMAIL_CODE_URL = "users/sendResetEmailCode.php";
    /**
     * This path (getUserContinentProgress) and GET_USERS_CONTINETS_PROGRESS
     * (getUserContinentsProgress) differ by one letter and are separate endpoints.
     */
    public static final String GET_USERS_CONTINENT_PROGRESS_URL = "users/getUserContinentProgress.php";
    public static final String SET_USER_CODE_SING_UP = "users/useRegisterCode.php";
    public static final String GET_USER_COMMUNITIES_URL = "communities/getUserCommunities.php";
    public static final String SET_JOIN_COMMUNITY_URL = "communities/setJoinCommunity.php";
    public static final String SET_JOIN_COMMUNITY_BY_CODE_URL = "communities/setJoinCommunityByCode.php";
    public static final String GET_PLACE_DESCRIPTION_BY_LANGUAGE_URL = "places/getPoiDescriptionByLanguage.php";
    public static final String ASSIGN_ROUTE_PROMOTED = "promotions/asignRoutePromotedReward.php";
    /**
     * This path, SET_COMMUNITY_REVIEW_URL and SET_POI_RATING_URL begin with "/", while the rest do
     * not. Code that joins them to the base must produce a correct address for both forms.
     */
    public static final String GET_POI_RECOMENDATIONS_URL = "/recommendations/getPoiRecommendations.php";
    public static final String SET_COMMUNITY_REVIEW_URL = "/communities/setCommunityReview.php";
    public static final String GET_COMMUNITY_ACTIVITIES_URL = "communities/getCommunityActivities.php";
    public static final String GET_COMMUNITY_RESTAURANTS_URL = "communities/getCommunityRestaurants.php";
    public static final String SET_GUEST_STAY_DATES_URL = "communities/setGuestStayDates.php";
    public static final String GET_COMMUNITY_ROUTES_URL = "communities/getCommunityRoutes.php";

    public static final String SET_POI_RATING_URL = "/places/setPoiRating.php";
    public static final String GET_POI_RATING_INFO_URL = "places/getPoiRatingsInfo.php";
    public static final String SET_USER_INTERESTS_URL = "users/setUserInterests.php";
    public static final String GET_PROFILE_URL = "users/getProfile.php";
    public static final String SET_SUGGESTED_POI_URL = "places/setSuggestedPoi.php";
    public static final String GET_PLACE_DETAILS_URL = "places/getPoiDetails.php";
    public static final String GET_POI_AUDIO_URL = "places/getPoiAudio.php";
    public static final String SET_PLACE_VISITED_URL = "places/setPoiVisited.php";
    public static final String SET_POI_MARKED_URL = "places/setPoiMarked.php";
    public static final String SET_PLACE_SAVED_URL = "places/setPoiSaved.php";
    public static final String GET_USER_POIS_URL = "places/getUserPois.php";
    public static final String GET_USERS_CONTINETS_PROGRESS = "users/getUserContinentsProgress.php";
    public static final String GET_USER_CONTINENT_COUNTRIES_URL = "places/getUserContinentCountries.php";
    public static final String GET_USER_COUNTRIES_URL = "places/getUserCountries.php";
    public static final String GET_USER_COUNTRY_CITIES_URL = "places/getUserCountryCities.php";
    public static final String GET_USER_CITIES_URL = "places/getUserCities.php";
    public static final String GET_USER_CITY_POIS_URL = "places/getUserCityPois.php";
    public static final String GET_FOLLOWER_USERS_URL = "users/getFollowers.php";
    public static final String GET_FOLLOWING_USERS_URL = "users/getFollowing.php";
    public static final String SET_FOLLOW_URL = "users/setFollow.php";
    public static final String SET_UNFOLLOW_URL = "users/setUnfollow.php";
    public static final String GET_DEMOGRAPHICS_URL = "users/getDemographics.php";
    public static final String SET_USER_DEMOGRAPHICS_URL = "users/setUserDemographics.php";
    public static final String GET_NOTIFICATIONS_URL = "notifications/getNotifications.php";
    public static final String GET_USERS_BLOCKED_URL = "users/getUserBlockedUsers.php";
    public static final String GET_PROFILE_POSTS_URL = "posts/getUserPosts.php";
    public static final String GET_USERS_FOLLOW_REQUEST = "users/getUserFollowRequests.php";
    public static final String GET_POI_RELATED_ITEMS_URL = "places/getPoiRelatedItems.php";
    public static final String GET_EXPLORE_CATEGORY_ITEMS_URL = "explore/getExploreCategoryItems.php";
    public static final String GET_EXPLORE_COUNTRY_ITEMS_URL = "explore/getExploreCountryItems.php";
    public static final String GET_EXPLORE_CITY_ITEMS_URL = "explore/getExploreCityItems.php";
    public static final String GET_EXPLORE_POI_ITEMS_URL = "explore/getExplorePoiItems.php";
    public static final String GET_POI_RATINGS_URL = "places/getPoiRatings.php";
    public static final String GET_USER_PROGRESS_URL = "users/getUserProgress.php";
    public static final String GET_SEARCH_MAP_POIS_URL = "places/searchMapPois.php";
    public static final String GET_ADDRESS_FROM_LAT_LNG_URL = "places/getAddressFromLatLng.php";
    public static final String EDIT_POI_URL = "places/editPoi.php";
    public static final String REPORT_POI_URL = "places/reportPoi.php";
    public static final String REPORT_USER_URL = "users/reportUser.php";
    public static final String GET_SUGGESTED_WIKI_POIS_URL = "places/getPossibleWikipediaPois.php";
    public static final String GET_SUGGESTED_MORE_INFO_POIS_URL = "places/getMoreInfoPossiblePoiNominatim.php";
    public static final String SET_POI_RATING_REPORTED_URL = "places/setPoiRatingReported.php";
    /**
     * Route item, routing, GeoJSON and ratings-info paths, all in the routes folder.
     */
    public static final String GET_ROUTE_ITEMS_URL = "routes/getRouteItems.php";
    public static final String GET_ROUTE_ROUTING_INFO_URL = "routes/getRouteRoutingInfo.php";
    public static final String GET_ROUTE_GEO_JSON_URL = "routes/getRouteGeoJson.php";
    public static final String GET_ROUTE_RATINGS_INFO_URL = "routes/getRouteRatingsInfo.php";
    public static final String GET_MAP_POIS_URL = "places/getMapPois.php";
    public static final String GET_MAP_LIST_ROUTES_URL = "routes/getMapRouteList.php";

    public static final String CREATE_ROUTE_FOLDER_URL = "routes/createRouteFolder.php";
    public static final String SEND_ROUTE_URL = "routes/sendRoute.php";
    public static final String GET_FOLDER_DETAILS_URL = "routes/getFolderDetails.php";
    public static final String SEARCH_USERS_URL = "users/searchUsers.php";
    public static final String GET_USER_CREATED_ROUTES_URL = "routes/getUserCreatedRoutes.php";
    public static final String CREATE_ROUTE_URL = "routes/createRoute.php";
    public static final String GET_USER_SAVED_ROUTES_URL = "routes/getUserSavedRoutes.php";
    public static final String MOVE_ITEMS_TO_FOLDER_URL = "routes/moveItemsToFolder.php";
    public static final String DELETE_ROUTES_URL = "routes/deleteRoutes.php";
    public static final String SET_USER_GEOFENCE_URL = "geofences/setUserGeofence.php";
    public static final String ADD_ROUTE_POIS_URL = "routes/addRoutePois.php";
    public static final String DEACTIVATE_USER_GEOFENCES_URL = "geofences/deactivateUserGeofences.php";
    public static final String GENERATE_GEOFENCES_URL = "geofences/generateGeofences.php";
    public static final String GENERATE_GEOFENCES_INSIDE_GEOFENCE_URL = "geofences/generateGeofencesInsideGeofence.php";
    public static final String GENERATE_WORLD_GEOFENCES_URL = "geofences/generateWorldGeofences.php";
    public static final String DISABLE_USER_GEOFENCES_BY_ID_URL = "geofences/disableUserGeofencesById.php";
    public static final String SET_ROUTE_SAVED_URL = "routes/setRouteSaved.php";
    public static final String GET_USER_ACTIVE_GEOFENCES_URL = "geofences/getUserActiveGeofences.php";
    //Routes
    public static final String SET_ROUTE_RATING_URL = "routes/setRouteRating.php";
    /**
     * Route rating paths for setting, reading and reporting ratings, matching the POI rating trio
     * above.
     */
    public static final String GET_ROUTE_RATINGS_URL = "routes/getRouteRatings.php";
    public static final String SET_ROUTE_RATING_REPORTED_URL = "routes/setRouteRatingReported.php";
    public static final String UPDATE_ROUTE_URL = "routes/updateRoute.php";
    public static final String GET_ROUTE_DETAILS_URL = "routes/getRouteDetails.php";
    public static final String UPDATE_ROUTE_FOLDER_URL = "routes/updateRouteFolder.php";
    public static final String SET_BLOCK_USER_URL = "users/blockUser.php";
    public static final String SET_USERS_PRIVATE_URL = "users/setUserPrivate.php";
    public static final String SET_FOLLOW_REQUEST = "users/setFollowRequest.php";
    public static final String SET_ACCEPT_REJECT_FOLLOW = "users/acceptRejectFollowRequest.php";
    public static final String DELETE_FOLLOW_REQUEST_URL = "users/deleteFollowRequest.php";
    public static final String GET_FOLLOW_REQUEST_NOTIFICATIONS = "notifications/getFollowRequestNotifications.php";
    public static final String GET_ROUTE_STATUS_URL = "routes/getRouteStatus.php";
    public static final String GET_RANKING_URL = "ranking/getRanking.php";
    public static final String GET_EXPLORE_ROUTE_ITEMS_URL = "explore/getExploreRouteItems.php";
    public static final String DELETE_FOLDER_URL = "routes/deleteFolder.php";
    public static final String DELETE_ROUTE_URL = "routes/deleteRoute.php";
    public static final String DELETE_ROUTE_ITEMS_BY_ID_URL = "routes/deleteRouteItemsByIdPoi.php";
    public static final String GET_COMMUNITY_URL = "communities/getCommunity.php";
    public static final String GET_ROUTE_FOLDER_ITEMS_URL = "routes/getRouteFolderItems.php";
    public static final String REPORT_ROUTE_URL = "routes/reportRoute.php";
    public static final String MOVE_ITEMS_TO_ROUTE_URL = "routes/moveItemsToRoute.php";

    //EXPLORE SEARCH
    public static final String GET_EXPLORE_SEARCH_ROUTES_URL = "explore/searchExploreRoutes.php";
    /**
     * Community map path, grouped here with the explore search paths rather than with the other
     * community paths.
     */
    public static final String GET_COMMUNITY_MAP_URL = "communities/getCommunityMap.php";
    public static final String GET_EXPLORE_PROMOTED_CITIES_URL = "explore/getPromotedCities.php";
    public static final String GET_EXPLORE_PROMOTED_CITY_POIS_URL = "explore/getPromotedCityPois.php";
    public static final String GET_EXPLORE_ITEMS = "explore/getExploreItems.php";
    public static final String GET_EXPLORE_ID_MAPBOX_RESULT_URL = "explore/getIdMapboxResults.php";
    /**
     * Two deletion paths: one removes folder items, the other route items.
     */
    public static final String DELETE_ITEMS_ROUTE_FOLDER_URL = "routes/deleteRouteFolderItems.php";
    public static final String DELETE_ITEMS_ROUTE_URL = "routes/deleteRouteItems.php";
    /**
     * The field name says check, while the path is remindUserRatingApp.php; it pairs with
     * SET_USER_RATE_APP_URL below.
     */
    public static final String CHECK_USER_RATE_APP_URL = "users/remindUserRatingApp.php";
    public static final String SET_USER_RATE_APP_URL = "users/setUserRatingApp.php";
}
