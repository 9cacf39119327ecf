/*
 * Holds a flat table of string labels that other code refers to by constant name rather than by
 * literal. Each label is a lowercase phrase built from space-separated words, apart from a few
 * that use underscores or capitals. The labels are grouped roughly by screen or feature, and some
 * groups share a naming pattern. These are the groups for communities, routes, guest mode,
 * profile, notifications, gallery, points of interest, wall, map and audio. There is no state and
 * no call order, because the class only declares constants.
 */
package com.lanranex.Constants;

/**
 * Every member is a public static final String initialised from a literal, so each is a
 * compile-time constant. Java copies such a value into each class that reads it when that class is
 * compiled, so after changing a value, every user must be recompiled. Equal literals are interned
 * to one String object, so two constants that hold the same text cannot be told apart at run time.
 */
public class ConstantsFirebaseAnalytics {
    /**
     * Selection labels come in variants for the same target: plain, promoted and cards scroll. For
     * example, "select poi" and "select poi promoted" differ only by the trailing word, so code
     * that matches on a prefix would match both.
     */
    public static final String SELECT_POI = "select poi";
    public static final String LIST_POI_USERS_VISITED = "list poi users visited";
    public static final String SELECT_ROUTE = "select route";
    public static final String SELECT_POI_PROMOTED = "select poi promoted";
    public static final String SELECT_ROUTE_PROMOTED = "select route promoted";
    public static final String SELECT_POI_CARDS_SCROLL = "select poi cards scroll";
    public static final String SELECT_ROUTE_CARDS_SCROLL = "select route cards scroll";
    /**
     * Single-word labels for broad contexts such as main, poi, route or ranking. They are short
     * enough to coincide with words inside longer labels. For example, "poi" also appears in
     * "select poi", so these need an exact comparison, not a substring test.
     */
    public static final String MAIN = "main";
    public static final String POI = "poi";
    public static final String ROUTE = "route";
    public static final String RESTAURANT = "restaurant";
    public static final String RANKING = "ranking";
    public static final String EXPLORE = "explore";
    public static final String OPEN = "open";
    /**
     * OPEN_TAB uses an underscore ("open_tab"), unlike the space-separated phrases around it. Any
     * lookup by string must use the exact form, because "open tab" would be a different value.
     */
    public static final String OPEN_TAB = "open_tab";
    public static final String SCROLL = "scroll";
    public static final String IMPRESSIONS = "impressions";

    // COMMUNITIES
    public static final String ACTIVITY = "activity";
    /**
     * The four ordering labels share the prefix "activities order by " and end in relevance,
     * reviews, price asc or price desc. Each sort option therefore has its own distinct string.
     */
    public static final String ACTIVITIES = "activities";
    public static final String ACTIVITIES_ORDER_BY_RELEVANCE = "activities order by relevance";
    public static final String ACTIVITIES_ORDER_BY_REVIEWS = "activities order by reviews";
    public static final String ACTIVITIES_ORDER_BY_PRICE_ASC = "activities order by price asc";
    public static final String ACTIVITIES_ORDER_BY_PRICE_DESC = "activities order by price desc";
    public static final String FILTER_TEXT_ACTIVITIES = "filter text activities";
    /**
     * The value puts "activities" first ("activities select result"), the reverse of the constant
     * name's word order. The TEXT variant adds " text" to the end of the same phrase.
     */
    public static final String SELECT_SEARCH_RESULT_ACTIVITIES = "activities select result";
    public static final String SELECT_SEARCH_RESULT_ACTIVITIES_TEXT = "activities select result text";
    /**
     * Community labels mostly put the qualifier before the word "community", as in "map community"
     * or "webview community". The constant names put COMMUNITY first, so a search by value needs
     * the value's own word order.
     */
    public static final String COMMUNITY = "community";
    public static final String JOIN_COMMUNITY = "join community";
    public static final String COMMUNITY_MAP = "map community";
    public static final String COMMUNITY_WEBVIEW = "webview community";
    public static final String COMMUNITY_ACTIVITIES = "activities community";
    public static final String COMMUNITY_ACTIVITIES_HEADER = "activities community header";
    /**
     * The three "view more … community" labels cover activities, restaurants and routes. Header
     * labels cover activities, members, restaurants and routes. Members has a header label but no
     * view-more label.
     */
    public static final String COMMUNITY_ACTIVITIES_VIEW_MORE = "view more activities community";
    public static final String COMMUNITY_MEMBERS_HEADER = "members community header";
    public static final String COMMUNITY_RESTAURANTS_HEADER = "restaurants community header";
    public static final String COMMUNITY_RESTAURANTS_VIEW_MORE = "view more restaurants community";
    public static final String COMMUNITY_ROUTES = "routes community";
    public static final String COMMUNITY_ROUTES_HEADER = "routes community header";
    public static final String COMMUNITY_ROUTES_VIEW_MORE = "view more routes community";
    public static final String SELECT_POI_COMMUNITY = "select poi community";
    /**
     * COMMENTS_POST ("comments post") and COMMENT_POST further down ("comment post") differ by a
     * single letter, so they are separate values and are not interchangeable.
     */
    public static final String COMMENTS_POST = "comments post";
    public static final String CHAT = "chat";
    public static final String SEARCH_CHAT = "search chat";
    public static final String COMMUNITIES = "communities";

    // MY ROUTES
    public static final String MY_ROUTES = "my routes";
    /**
     * MAP is the bare word "map", which is also the last word of many map labels below. An exact
     * match is needed to separate it from them.
     */
    public static final String MAP = "map";
    public static final String MY_ROUTE = "my route";
    /**
     * The value of ROUTE_MAP does not follow the English words of its constant name. A search by
     * the name's words will not find where this string is used.
     */
    public static final String ROUTE_MAP = "mapa ruta";
    public static final String SHARE_MY_ROUTE = "share my route";
    /**
     * This value begins with "select menu", the same lead-in as the SELECT_MENU_ROUTE_* labels of
     * the my-route drop menu. A prefix match on "select menu" catches this label together with
     * those.
     */
    public static final String MOVE_ITEMS_TO_OTHER_ROUTE = "select menu move items to other route";
    /**
     * ADD_POIS_ROUTE and BUTTON_ADD_POIS_TO_ROUTE differ only by the leading word "button". That
     * keeps the screen label apart from the button tap.
     */
    public static final String ADD_POIS_ROUTE = "add pois to route";
    public static final String BUTTON_ADD_POIS_TO_ROUTE = "button add pois to route";
    public static final String ADD_POI_ROUTE_MAP = "add poi to route map";
    public static final String ADD_POI_ROUTE_POI = "add poi to route poi";
    public static final String CREATE_ROUTE_MY_ROUTES_DROP_MENU = "create route my routes drop menu";
    public static final String EDIT_REVIEW_ROUTE = "edit review route";
    public static final String DELETE_ROUTE = "delete route";
    /**
     * From here to ADD_POIS_ROUTE_DELETE_ITEM_FROM_BOTTOM_LAYOUT, most values drop the "add pois
     * to route" context. Examples are "add item from map" or "back switch list". The string alone
     * does not say which screen it came from; only the constant name does.
     */
    public static final String ADD_POIS_ROUTE_GALLERY = "add pois to route gallery";
    public static final String ADD_POIS_ROUTE_SWITCH_MAP = "floating button switch map";
    public static final String ADD_POIS_ROUTE_SWITCH_LIST = "floating button switch list";
    public static final String ADD_POIS_ROUTE_SWITCH_LIST_BACK = "back switch list";
    /**
     * Add and delete labels are paired by source: map and list each have an add label and a delete
     * label. The bottom layout has only a delete label. The bottom list has open and close labels
     * instead.
     */
    public static final String ADD_POIS_ROUTE_ADD_ITEM_FROM_MAP = "add item from map";
    public static final String ADD_POIS_ROUTE_DELETE_ITEM_FROM_MAP = "delete item from map";
    public static final String ADD_POIS_ROUTE_ADD_ITEM_FROM_LIST = "add item from list";
    public static final String ADD_POIS_ROUTE_OPEN_BOTTOM_LIST_POIS = "open bottom list pois";
    public static final String ADD_POIS_ROUTE_CLOSE_BOTTOM_LIST_POIS = "close bottom list pois";
    public static final String ADD_POIS_ROUTE_DELETE_ITEM_FROM_LIST = "delete item from list";
    public static final String ADD_POIS_ROUTE_DELETE_ITEM_FROM_BOTTOM_LAYOUT = "delete item from bottom layout";
    public static final String SEND_MY_ROUTE = "send my route";

    //GUEST MODE FUNCTIONS
    public static final String GUEST_IDENTIFY_POI = "guest identify poi";
    /**
     * This group, starting with GUEST_IDENTIFY_POI just above, has values that all begin with
     * "guest ". A prefix test on that text separates guest-mode labels from the rest of the class.
     */
    public static final String GUEST_SAVE_POI = "guest save poi";
    public static final String GUEST_CREATE_POI_REVIEW = "guest create poi review";
    public static final String GUEST_REPORT_POI = "guest report poi";
    public static final String GUEST_REPORT_REVIEW = "guest report review";
    public static final String GUEST_CREATE_ROUTE = "guest create route";
    public static final String GUEST_SAVE_ROUTE = "guest save route";
    public static final String GUEST_CREATE_ROUTE_REVIEW = "guest create route review";
    public static final String GUEST_REPORT_ROUTE = "guest report route";
    public static final String GUEST_FILTER_MAP = "guest filter map";
    public static final String GUEST_ROUTE_OWNER = "guest route owner";
    public static final String GUEST_ADD_TO_ROUTE = "guest add to route";
    public static final String GUEST_ADD_TO_ROUTE_MAP = "guest add to route map";
    public static final String GUEST_ROUTE_STATUS = "guest route status";
    public static final String GUEST_ROUTE_STATUS_MAP = "guest route status map";
    public static final String GUEST_MAX_POI_DETAILS = "guest max poi details";
    public static final String GUEST_RANKING = "guest ranking";
    public static final String GUEST_OPEN_USER_FROM_REVIEW = "guest open user from review";
    public static final String GUEST_TAB_RANKING_FOLLOWING = "guest tab following ranking";

    /**
     * The two gallery orderings here both contain the word "by". The gallery orderings under the
     * GALLERY heading ("order recent gallery", "order alphabetical gallery") do not.
     */
    public static final String ORDER_BY_RECENT_GALLERY = "order by recent gallery";
    public static final String ORDER_BY_ALPHABETIC_GALLERY = "order by alphabetic gallery";


    // PROFILE
    public static final String OTHER_PROFILE = "other profile";
    /**
     * FOLLOW_USER and UNFOLLOW_USER are a pair. FOLLOW_USER_FOLLOWERS_FOLLOWING is a separate
     * value that extends "follow user" with further words, so it is not equal to FOLLOW_USER.
     */
    public static final String FOLLOW_USER = "follow user";
    public static final String UNFOLLOW_USER = "unfollow user";
    public static final String BLOCK_USER = "block user";
    public static final String BLOQUED_ACCOUNTS = "cuentas bloqueadas";
    /**
     * The login and sign-up values are capitalised and put the provider first, as in "Facebook Log
     * in" or "Email Sign Up". Java string equality is case-sensitive, so a lowercase form of these
     * would not match.
     */
    public static final String LOGIN_FACEBOOK = "Facebook Log in";
    public static final String LOGIN_EMAIL = "Email Log in";
    public static final String LOGIN_GOOGLE = "Google Log in";
    public static final String SIGNUP_FACEBOOK = "Facebook Sign Up";
    public static final String SIGNUP_GOOGLE = "Google Sign Up";
    public static final String SIGNUP_EMAIL = "Email Sign Up";
    /**
     * SKIP_LOGIN_CROSS appends " cross" to the SKIP_LOGIN value, which gives a second, distinct
     * label for the same skip action.
     */
    public static final String SKIP_LOGIN = "skip login";
    public static final String SKIP_LOGIN_CROSS = "skip login cross";
    public static final String DIALOG_JOIN_COMMUNITY = "dialog join community";
    public static final String LOCATION_POI_DISCOVER = "location poi discover";
    /**
     * Both labels begin with "click" and end with the same trailing word, differing only in
     * "phone" or "web". That gives one label per contact link.
     */
    public static final String PHONE_FICHA = "click phone ficha";
    public static final String WEB_FICHA = "click web ficha";
    public static final String PHOTO_POI = "photo poi";
    public static final String POI_TAB_SELECTED = "poi tab description selected";
    /**
     * These gallery labels differ from the TAB_GALLERY_* values under the GALLERY heading, which
     * use English words in the reverse order. They are separate strings.
     */
    public static final String GALLERY = "galeria";
    public static final String GALLERY_POIS = "galeria pois";
    public static final String GALLERY_CITIES = "galeria ciudades";
    public static final String GALLERY_COUNTRIES = "galeria paises";
    public static final String PROFILE_POSTS = "profile posts";
    public static final String SAVED_ROUTES = "saved routes";
    public static final String PROFILE_OTHER_ROUTES = "profile other routes";
    public static final String NEW_CHAT = "nuevo chat";
    public static final String SEND_MESSAGE_PROFILE_BUTTON = "send message profile button";
    public static final String DELETE_ACCOUNT = "delete account";
    public static final String PROFILE_LOG_OUT = "log out";
    public static final String PROFILE_LEGAL = "legal profile";
    public static final String PROFILE = "profile";
    public static final String CONFIGURATION_PROFILE = "configuracion profile";
    public static final String PROFILE_HELP = "help profile";
    public static final String PROFILE_IMAGE = "profile image";
    public static final String EDIT_PROFILE = "edit profile";
    /**
     * Each edit-profile field label is "edit profile " followed by the field name: age,
     * description, full name, gender, location or username. Matching on that prefix groups them
     * together with EDIT_PROFILE itself.
     */
    public static final String EDIT_PROFILE_AGE = "edit profile age";
    public static final String EDIT_PROFILE_DESCRIPTION = "edit profile description";
    public static final String EDIT_PROFILE_FULL_NAME = "edit profile full name";
    public static final String EDIT_PROFILE_GENDER = "edit profile gender";
    public static final String EDIT_PROFILE_LOCATION = "edit profile location";
    public static final String EDIT_PROFILE_USERNAME = "edit profile username";
    public static final String DISCOUNT_PROFILE = "discount profile";
    public static final String FOLLOW_USER_FOLLOWERS_FOLLOWING = "follow user followers following";
    public static final String PROGRESS_USER = "progreso usuario";
    public static final String INFO_PROGRESS_USER = "informacion progreso usuario";
    public static final String OPEN_HAMBURGER_PROFILE = "open hamburger profile";
    public static final String SEARCH_BAR_MURO = "search bar muro";
    public static final String SEARCH_USERS_MURO = "search users muro";
    /**
     * TAB_NAME is underscore-joined ("tab_name"), like OPEN_TAB, IMPRESSION_TYPE and
     * SELECT_ACTION. It differs in form from the phrase-style labels.
     */
    public static final String TAB_NAME = "tab_name";

    // NOTIFICACIONES
    public static final String NOTIFICATIONS = "notificaciones";
    /**
     * NOTIFICATIONS_CONFIGURATION extends the NOTIFICATIONS value with one more word, so the two
     * are distinct but share a prefix.
     */
    public static final String NOTIFICATIONS_CONFIGURATION = "notificaciones configuracion";
    /**
     * The push-notification switches form seven activate/deactivate pairs: follows, chat,
     * comments, likes, locations, route reviews and reminder. In each pair, the values are
     * identical except for the first word.
     */
    public static final String ACTIVATE_PUSH_NOTIFICATIONS_FOLLOWS = "activate push notifications follows";
    public static final String DEACTIVATE_PUSH_NOTIFICATIONS_FOLLOWS = "deactivate push notifications follows";
    public static final String ACTIVATE_PUSH_NOTIFICATIONS_CHAT = "activate push notifications chat";
    public static final String DEACTIVATE_PUSH_NOTIFICATIONS_CHAT = "deactivate push notifications chat";
    public static final String ACTIVATE_PUSH_NOTIFICATIONS_COMMENTS = "activate push notifications comments";
    public static final String DEACTIVATE_PUSH_NOTIFICATIONS_COMMENTS = "deactivate push notifications comments";
    public static final String ACTIVATE_PUSH_NOTIFICATIONS_LIKES = "activate push notifications likes";
    public static final String DEACTIVATE_PUSH_NOTIFICATIONS_LIKES = "deactivate push notifications likes";
    public static final String ACTIVATE_PUSH_NOTIFICATIONS_LOCATIONS = "activate push notifications locations";
    public static final String DEACTIVATE_PUSH_NOTIFICATIONS_LOCATIONS = "deactivate push notifications locations";
    public static final String ACTIVATE_PUSH_NOTIFICATIONS_ROUTE_REVIEWS = "activate push notifications route reviews";
    public static final String DEACTIVATE_PUSH_NOTIFICATIONS_ROUTE_REVIEWS = "deactivate push notifications route reviews";
    public static final String ACTIVATE_PUSH_NOTIFICATIONS_REMINDER = "activate push notifications reminder";
    public static final String DEACTIVATE_PUSH_NOTIFICATIONS_REMINDER = "deactivate push notifications reminder";
    public static final String ACTIVATE_PRIVATE_ACCOUNT = "deactivate private account";
    public static final String DEACTIVATE_PRIVATE_ACCOUNT = "deactivate push account";
    /**
     * The value ends in two spaces, and they are part of the string. Trimming it, or joining text
     * onto it, keeps or loses them, and that changes the result.
     */
    public static final String CHANNEL = "channel  ";
    /**
     * The report-user labels are one general label plus two reasons, spam and inappropriate. Each
     * is "report " followed by the reason, then "user".
     */
    public static final String REPORT_USER = "report user";
    public static final String REPORT_SPAM_USER = "report spam user";
    public static final String REPORT_INAPPROPRIATE_USER = "report inappropriate user";
    /**
     * TYPE_SELECT_ACTION and SEARCH_SELECT_ACTION hold the single words "type" and "search". They
     * are not the same as SELECT_ACTION ("select_action") further down, despite the shared name
     * suffix.
     */
    public static final String TYPE_SELECT_ACTION = "type";
    /**
     * The value ends with a colon and a space. Text appended to it reads directly after the colon,
     * as in "other option text: " followed by the typed option.
     */
    public static final String CHANNEL_OTHER_OPTION_TEXT = "other option text: ";
    public static final String SEARCH_SELECT_ACTION = "search";
    /**
     * SEARCH_BAR_MAP and SELECT_SUGGEST_POI both end in "map". The second puts "suggest poi"
     * before it.
     */
    public static final String SEARCH_BAR_MAP = "search bar map";
    public static final String SELECT_SUGGEST_POI = "select suggest poi map";

    // GALLERY
    public static final String ORDER_RECENT_MY_ROUTES = "order recent my routes";
    /**
     * Together with ORDER_RECENT_MY_ROUTES just above, these form three orderings (recent,
     * alphabetical, percentage) for each of two lists (my routes and saved routes). That gives six
     * distinct values.
     */
    public static final String ORDER_ALPHABETICAL_MY_ROUTES = "order alphabetical my routes";
    public static final String ORDER_PERCENTAGE_MY_ROUTES = "order percentage my routes";
    public static final String ORDER_RECENT_SAVED_ROUTES = "order recent saved routes";
    public static final String ORDER_ALPHABETICAL_SAVED_ROUTES = "order alphabetical saved routes";
    public static final String ORDER_PERCENTAGE_SAVED_ROUTES = "order percentage saved routes";
    /**
     * Each gallery tab label puts the item kind before the word "gallery": pois, cities or
     * countries.
     */
    public static final String TAB_GALLERY_POIS = "pois gallery";
    public static final String TAB_GALLERY_CITIES = "cities gallery";
    public static final String TAB_GALLERY_COUNTRIES = "countries gallery";
    /**
     * The last word of each gallery search value is not the English noun in the constant name.
     * Anything looking for these strings must use the values as written, not the names.
     */
    public static final String SEARCH_POI_GALLERY = "search gallery punto";
    public static final String SEARCH_COUNTRY_GALLERY = "search gallery pais";
    public static final String SEARCH_CITY_GALLERY = "search gallery ciudad";
    public static final String ORDER_ALPHABETICAL_GALLERY = "order alphabetical gallery";
    /**
     * ORDER_RECENT_GALLERY holds the same text as ORDER_BY_RECENT_GALLERY above. Both names
     * resolve to one interned string, so nothing reading the value can tell which constant
     * produced it.
     */
    public static final String ORDER_RECENT_GALLERY = "order recent gallery";
    /**
     * These are two filters (identified and saved) for each of three kinds: pois, countries and
     * cities. That gives six values built as "filter <filter> <kind> gallery".
     */
    public static final String FILTER_IDENTIFIED_POIS_GALLERY = "filter identified pois gallery";
    public static final String FILTER_IDENTIFIED_COUNTRIES_GALLERY = "filter identified countries gallery";
    public static final String FILTER_IDENTIFIED_CITIES_GALLERY = "filter identified cities gallery";
    public static final String FILTER_SAVED_POIS_GALLERY = "filter saved pois gallery";
    public static final String FILTER_SAVED_COUNTRIES_GALLERY = "filter saved countries gallery";
    public static final String FILTER_SAVED_CITIES_GALLERY = "filter saved cities gallery";

    // POI
    public static final String SEARCH_CREATE_POST_POI = "search create post poi";
    /**
     * REPORT_REVIEW's value ends in "poi" ("report review poi"), although the constant name does
     * not. Any lookup needs the full value.
     */
    public static final String REPORT_POI = "report poi";
    public static final String REPORT_REVIEW = "report review poi";
    public static final String RECOMMEND_POI = "recommend poi";
    public static final String EDIT_POI = "edit poi";
    /**
     * CREATE_REVIEW_POI begins with "crear", while the neighbouring edit labels begin with "edit".
     * A prefix match on "create" would miss it.
     */
    public static final String CREATE_REVIEW_POI = "crear review poi";
    public static final String EDIT_REVIEW_POI = "edit review poi";
    public static final String EDIT_REVIEW_POI_FROM_ACTIVITY = "edit review poi from activity";
    /**
     * View more and view less form a pair, so expanding and collapsing the same information block
     * produce separate labels.
     */
    public static final String VIEW_MORE_INFO_POI = "view more info poi";
    public static final String VIEW_LESS_INFO_POI = "view less info poi";
    /**
     * The four POI tab labels are information, promoted, related and review, each followed by "
     * poi". TAB_POI_INFORMATION has the same text as INFORMATION_POI under the MURO heading, so
     * those two are indistinguishable at run time.
     */
    public static final String TAB_POI_INFORMATION = "information poi";
    public static final String TAB_POI_PROMOTED = "promoted poi";
    public static final String TAB_POI_RELATED = "related poi";
    public static final String TAB_POI_REVIEW = "review poi";
    public static final String DISCOUNT = "discount";
    public static final String DISCOUNT_WEB = "discount web";
    public static final String SHOW_ORIGINAL_TEXT_POI = "show original text poi";
    public static final String OPEN_WEBVIEW_POI = "webview poi";
    /**
     * TRANSLATE_POI ends with a trailing space, which is part of the value. GOOGLE_TRANSLATE below
     * is a separate label that contains no trailing space.
     */
    public static final String TRANSLATE_POI = "translate poi ";
    public static final String GOOGLE_TRANSLATE = "poi translation google";
    public static final String SHARE_POI = "share poi";
    public static final String DROP_MENU_POI = "drop menu poi";
    /**
     * The poi and route community labels here put the item first ("poi community").
     * SELECT_POI_COMMUNITY and SELECT_ROUTE_COMMUNITY add "select " in front of similar phrases.
     */
    public static final String POI_COMMUNITY = "poi community";
    public static final String VISIT_POI_COMMUNITY_MAP = "visit poi community map";
    public static final String SELECT_RESTAURANT_COMMUNITY_MAP = "select restaurant community map";
    public static final String DROP_MENU_GALLERY = "drop menu gallery";
    public static final String ROUTE_COMMUNITY = "route community";
    public static final String SHARE_COMMUNITY = "share community";
    public static final String LEAVE_COMMUNITY = "leave community";
    public static final String SELECT_ROUTE_COMMUNITY = "select route community";

    /**
     * The my-route drop menu has one open label and three item labels (delete, edit, add pois).
     * The item labels share the prefix "select menu route ".
     */
    public static final String DROP_MENU_MY_ROUTE = "drop menu my route";
    public static final String SELECT_MENU_ROUTE_DELETE_ROUTE = "select menu route delete route";
    public static final String SELECT_MENU_ROUTE_EDIT_ROUTE = "select menu route edit route";
    public static final String SELECT_MENU_ROUTE_ADD_POIS_TO_ROUTE = "select menu route add pois to route";
    /**
     * The other-route labels (drop menu, report, share, send and the plain "other route") mirror
     * the my-route ones. Each ends with "other route".
     */
    public static final String DROP_MENU_OTHER_ROUTE = "drop menu other route";
    public static final String REPORT_OTHER_ROUTE = "report other route";
    public static final String OTHER_ROUTE = "other route";
    public static final String SHARE_OTHER_ROUTE = "share other route";
    public static final String SEND_OTHER_ROUTE = "send other route";
    public static final String CREATE_REVIEW_POI_BUTTON_FICHA = "crear review poi button ficha";
    public static final String TAB_OTHER_ROUTE_REVIEW = "review other route";
    /**
     * POI_DETAILS holds "poi", the same text as POI near the top. Both constants therefore yield
     * the same interned string.
     */
    public static final String POI_DETAILS = "poi";
    public static final String ROUTE_REVIEW = "route review";
    /**
     * FROM and TO are the bare words "from" and "to".
     */
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String REVIEWS_POIS = "reviews poi";
    public static final String LANGUAGE_POI = "language poi";
    public static final String CREATE_ROUTE_FOLDER = "create route folder";

    public static final String TAB_OTHER_PROFILE_PUBLICACIONES = "other profile publicaciones";
    /**
     * IMPRESSION_TYPE is underscore-joined ("impression_type"), unlike the space-separated
     * impression labels elsewhere in the class.
     */
    public static final String IMPRESSION_TYPE = "impression_type";
    /**
     * Three labels mark the first, second and third photo of the POI gallery. There is no label
     * for a fourth position.
     */
    public static final String FIRST_PHOTO_GALLERY_POI = "first photo gallery poi";
    public static final String SECOND_PHOTO_GALLERY_POI = "second photo gallery poi";
    public static final String THIRD_PHOTO_GALLERY_POI = "third photo gallery poi";
    /**
     * Five "navigation under development" labels are kept, one each for route, poi, restaurant,
     * community and activity.
     */
    public static final String NAVIGATION_UNDER_DEVELOPMENT_ROUTE = "navigation under development route";
    public static final String NAVIGATION_UNDER_DEVELOPMENT_POI = "navigation under development poi";
    public static final String NAVIGATION_UNDER_DEVELOPMENT_RESTAURANT = "navigation under development restaurant";
    public static final String NAVIGATION_UNDER_DEVELOPMENT_COMMUNITY = "navigation under development community";
    public static final String NAVIGATION_UNDER_DEVELOPMENT_ACTIVITY = "navigation under development activity";
    /**
     * OPEN_EDIT_POI_IMAGE and EDIT_POI_IMAGE differ only by the leading "open ". That separates
     * opening the editor from the edit itself.
     */
    public static final String OPEN_EDIT_POI_IMAGE = "open edit poi image";
    public static final String EDIT_PROFILE_IMAGE = "edit profile image";
    public static final String EDIT_POI_IMAGE = "edit poi image";
    public static final String SEND_ROUTE = "send route";

    // SUGGEST NEW POI
    public static final String SUGGEST_NEW_POI = "suggest new poi";
    /**
     * Apart from SUGGEST_NEW_POI_LIST, these labels end in "suggest new poi". The map variant,
     * with "bottom empty" after that phrase, is the one exception. The list value is phrased "list
     * suggested pois".
     */
    public static final String SUGGEST_NEW_POI_MAP = "map suggest new poi";
    public static final String SUGGEST_NEW_POI_MAP_EMPTY_BOTTOM = "map suggest new poi bottom empty";
    public static final String SUGGEST_NEW_POI_INFORMATION = "information suggest new poi";
    public static final String SUGGEST_NEW_POI_WIKI = "info wiki suggest new poi";
    public static final String SUGGEST_NEW_POI_OTHER = "info other suggest new poi";
    public static final String SUGGEST_NEW_POI_LIST = "list suggested pois";

    // MURO
    public static final String TAB_PROFILE_FOLLOWERS = "followers profile";
    /**
     * MURO is the bare word "muro"; several wall labels below end with the same word.
     */
    public static final String MURO = "muro";
    /**
     * SEARCH_FOLLOWERS and SEARCH_FOLLOWING differ only in their last word. The matching profile
     * tabs put the word first ("followers profile").
     */
    public static final String SEARCH_FOLLOWERS = "search followers";
    public static final String SEARCH_FOLLOWING = "search following";
    public static final String TAB_PROFILE_FOLLOWING = "following profile";
    /**
     * INFORMATION_POI holds "information poi", the same value as TAB_POI_INFORMATION.
     */
    public static final String INFORMATION_POI = "information poi";
    public static final String ACTIVITY_COMMUNITY = "activity community";
    //Post

    public static final String SAVE_ROUTE = "save route";
    /**
     * IDENTIFIED_DETAIL extends the IDENTIFIED value with one more word. That yields a separate
     * label for the detail view.
     */
    public static final String IDENTIFIED = "identificados";
    public static final String IDENTIFIED_DETAIL = "identificados detalle";
    public static final String SEARCH_EXPLORAR = "search explorar";
    public static final String CLICK_ITEM_EXPLORAR = "click item explorar";
    /**
     * The map filters are promoted, identified, not identified and saved. Each value is "filter
     * <kind> map", so "filter identified map" and "filter not identified map" differ only by the
     * inserted word.
     */
    public static final String FILTER_PROMOTED_MAP = "filter promoted map";
    public static final String FILTER_IDENTIFIED_MAP = "filter identified map";
    public static final String FILTER_NOT_IDENTIFIED_MAP = "filter not identified map";
    public static final String FILTER_SAVED_MAP = "filter saved map";
    public static final String FILTER_SAVED_CREATE_POI_POST = "filter identified create poi post";
    public static final String FILTER_IDENTIFIED_CREATE_POI_POST = "filter identified create poi post";
    /**
     * FILTER_TEXT_MAP_ROUTES extends FILTER_TEXT_MAP with " routes". A prefix check on the shorter
     * value would also match the longer one.
     */
    public static final String FILTER_TEXT_MAP = "filter text map";
    public static final String FILTER_TEXT_MAP_ROUTES = "filter text map routes";
    /**
     * Create-post labels name where the post starts: activity or the floating button. Delete and
     * report labels each have a wall form and a comments form.
     */
    public static final String CREATE_POST_ACTIVITY = "create post activity";
    public static final String CREATE_POST_MURO_FLOATING_BUTTON = "create post floating button";
    public static final String DELETE_POST_MURO = "delete post muro";
    public static final String DELETE_POST_COMMENTS = "delete post comments";
    public static final String REPORT_POST_MURO = "report post muro";
    public static final String REPORT_POST_COMMENTS = "report post comments";
    public static final String FOLLOWERS_PROFILE = "seguidores";
    public static final String FOLLOWING_PROFILE = "seguidos";
    /**
     * The wall impression labels both begin with "impression items" and end with "muro". They
     * differ only in "promoted" or "post".
     */
    public static final String IMPRESSION_PROMOTED_MURO = "impression items promoted muro";
    public static final String IMPRESSION_POST_MURO = "impression items post muro";
    public static final String FEATURED_ITEMS_MURO = "featured items muro";
    /**
     * SELECT_ACTION is underscore-joined ("select_action").
     */
    public static final String SELECT_ACTION = "select_action";
    public static final String FILTER_TEXT_SUGGEST_POI = "filter text suggest poi";
    public static final String FILTER_TEXT_MAP_POI = "filter text map click poi";
    public static final String FILTER_TEXT_MAP_CITY = "filter text map click city";
    public static final String FILTER_TEXT_MAP_COUNTRY = "filter text map click county";
    /**
     * LIKE_POST and COMMENT_POST are the two post interactions. COMMENT_POST ("comment post") is
     * not equal to COMMENTS_POST ("comments post").
     */
    public static final String LIKE_POST = "like post";
    public static final String COMMENT_POST = "comment post";
    /**
     * The floating-button create labels come in text, route and poi forms. Each is "create post
     * <kind> floating button".
     */
    public static final String CREATE_POST_TEXT_MURO_FLOATING_BUTTON = "create post text floating button";
    public static final String CREATE_POST_ROUTE_MURO_FLOATING_BUTTON = "create post route floating button";
    public static final String CREATE_POST_POI_MURO_FLOATING_BUTTON = "create post poi floating button";
    /**
     * CREATE_POST_TEXT, CREATE_POST_ROUTE and CREATE_POST_POI name the post kind. The SELECTED
     * variants add " selected" to mark that an item was picked.
     */
    public static final String CREATE_POST_TEXT = "create post text";
    public static final String CREATE_POST_POI_SELECTED = "create post poi selected";
    public static final String CREATE_POST_POI_IMPRESSION = "impression items create post poi";
    public static final String CREATE_POST_ROUTE_SELECTED = "create post route selected";
    public static final String CREATE_POST_ROUTE = "create post route";
    public static final String CREATE_POST_POI = "create post poi";
    /**
     * The profile-post impression labels distinguish the user's own profile posts from another
     * user's posts and routes. They do so through the words "other user".
     */
    public static final String IMPRESSION_PROFILE_POST = "impression user profile post";
    public static final String IMPRESSION_OTHER_POST = "impression other user profile post";
    public static final String IMPRESSION_OTHER_ROUTE = "impression other user profile route";
    public static final String TAB_MY_PROFILE_PUBLICACIONES = "my profile publicaciones";
    public static final String DELETE_POST_NOTIFICATION = "delete post notification";
    public static final String EDIT_POST = "edit post";

    //MAP
    public static final String DISCOVER = "discover map";
    /**
     * DISCOVER_BOTTOM inserts "bottom" into the DISCOVER value, giving "discover bottom map" and a
     * separate label.
     */
    public static final String DISCOVER_BOTTOM = "discover bottom map";
    public static final String INFORMATION = "informacion map";
    /**
     * The save-route labels are split by where saving happened, discover or promoted. SAVE_ROUTE
     * itself, under the Post heading, has no source word.
     */
    public static final String SAVE_ROUTE_DISCOVER = "save route discover";
    public static final String SAVE_ROUTE_PROMOTED = "save route promoted";
    /**
     * The POI section impression labels follow "impression section <section> poi", covering tags,
     * description tabs, extra info, image gallery, related items and reviews. Single-item
     * impressions drop the word "section".
     */
    public static final String IMPRESSION_TAGS_POI = "impression section tags poi";
    public static final String IMPRESSION_TABS_POI = "impression section description tabs poi";
    public static final String IMPRESSION_EXTRA_INFO_POI = "impression section extra info poi";
    public static final String IMPRESSION_IMAGE_GALLERY_EXPANDED = "impression image gallery expanded";
    public static final String IMPRESSION_IMAGE_GALLERY_POI = "impression section image gallery poi";
    public static final String IMPRESSION_RELATED_ITEMS_POI = "impression section related items poi";
    public static final String IMPRESSION_RELATED_POI = "impression related poi";
    public static final String IMPRESSION_REVIEWS_POI = "impression section reviews poi";
    public static final String IMPRESSION_REVIEW_POI = "impression review poi";
    public static final String IMPRESSION_REVIEW_ROUTE = "impression review route";
    /**
     * These four labels cover two buttons (identify alone, or with a poi selected) crossed with
     * the two poi states (not identified, identified).
     */
    public static final String CLICK_IDENTIFY_BUTTON_ALONE_POI_NOT_IDENTIFIED = "click identify button alone poi not identified";
    public static final String CLICK_IDENTIFY_BUTTON_ALONE_POI_IDENTIFIED = "click identify button alone poi identified";
    public static final String CLICK_IDENTIFY_BUTTON_POI_SELECTED_POI_NOT_IDENTIFIED = "click identify button poi selected poi not identified";
    public static final String CLICK_IDENTIFY_BUTTON_POI_SELECTED_POI_IDENTIFIED = "click identify button poi selected poi identified";
    /**
     * CLICK_VISIT_BUTTON_POI_MAP and VISIT_BUTTON_POI_MAP both hold "visit poi map button", so
     * they produce one and the same string.
     */
    public static final String CLICK_VISIT_BUTTON_POI_MAP = "click visit poi map button";


    /**
     * The info-update notice can be closed by button or by cross, and each way has its own label.
     */
    public static final String CLOSE_INFO_UPDATE_BUTTON = "close info update button";
    public static final String CLOSE_INFO_UPDATE_CROSS = "close info update cross";
    public static final String VISIT_POI_MAP = "visit poi map";

    public static final String VISIT_BUTTON_POI_MAP = "visit poi map button";
    /**
     * MARK_POI_MAP ("mark poi map") and MARK_MAP_POI ("mark map poi") hold the same words in a
     * different order. They are distinct values, and the unmark pair works the same way.
     */
    public static final String MARK_POI_MAP = "mark poi map";
    public static final String UNMARK_POI_MAP = "unmark poi map";
    public static final String MARK_MAP_POI = "mark map poi";
    public static final String UNMARK_MAP_POI = "unmark map poi";
    public static final String MARK_POI_DISCOVER = "mark poi discover";
    public static final String MAP_POI = "map poi";
    /**
     * Discover impression labels separate plain pois, pois on the bottom map, promoted pois and
     * routes.
     */
    public static final String IMPRESSION_POI_DISCOVER = "impression pois discover";
    public static final String IMPRESSION_POI_DISCOVER_MAP = "impression pois discover bottom map";
    public static final String IMPRESSION_POI_PROMOTED_DISCOVER = "impression pois promoted discover";
    public static final String IMPRESSION_ROUTE_DISCOVER = "impression route discover";
    /**
     * These are gallery impressions for cities, countries and pois in three contexts: the plain
     * gallery, the activity form and the other-user activity form. That gives nine values.
     */
    public static final String IMPRESSION_CITIES_GALLERY = "impression cities gallery";
    public static final String IMPRESSION_COUNTRIES_GALLERY = "impression countries gallery";
    public static final String IMPRESSION_POIS_GALLERY = "impression pois gallery";
    public static final String IMPRESSION_CITIES_GALLERY_ACTIVITY = "impression cities gallery activity";
    public static final String IMPRESSION_COUNTRIES_GALLERY_ACTIVITY = "impression countries gallery activity";
    public static final String IMPRESSION_POIS_GALLERY_ACTIVITY = "impression pois gallery activity";
    public static final String IMPRESSION_CITIES_GALLERY_ACTIVITY_OTHER_USER = "impression cities gallery other user activity";
    public static final String IMPRESSION_COUNTRIES_GALLERY_ACTIVITY_OTHER_USER = "impression countries gallery other user activity";
    public static final String IMPRESSION_POIS_GALLERY_ACTIVITY_OTHER_USER = "impression pois gallery other user activity";
    public static final String IMPRESSION_ACTIVITY_ACTIVITIES = "impression activity activities";

    /**
     * CHANGE_TO_ROUTES_MAP and CHANGE_TO_POIS_MAP differ only in the middle word, so each switch
     * direction has its own label.
     */
    public static final String CHANGE_TO_ROUTES_MAP = "change to routes map";
    public static final String CHANGE_TO_POIS_MAP = "change to pois map";
    public static final String TAB_MY_PROFILE_ROUTES = "my profile routes";
    public static final String TAB_OTHER_PROFILE_ROUTES = "other profile routes";
    /**
     * The discover tab labels are "pois discover" and "routes discover". They put the item kind
     * before the tab name.
     */
    public static final String TAB_DISCOVER_MAP_POIS = "pois discover";
    public static final String TAB_DISCOVER_MAP_ROUTES = "routes discover";
    public static final String OPEN_DISCOUNT_POI = "open discount poi";
    public static final String DISCOUNT_CODES = "user discount codes";

    /**
     * SAVE_POI and DELETE_SAVE_POI under it form a pair. The delete label keeps "save poi" as its
     * tail.
     */
    public static final String SAVE_POI = "save poi";
    public static final String ASSIGN_CODE_PROMOTION_ROUTE = "assign code promotion route";
    /**
     * The route information and review tabs exist for my route and for another user's route. The
     * other-route review tab label appears earlier in the class.
     */
    public static final String TAB_MY_ROUTE_INFORMATION = "information my route";
    public static final String TAB_MY_ROUTE_REVIEW = "review my route";
    public static final String TAB_OTHER_ROUTE_INFORMATION = "information other route";
    public static final String ADD_TO_ROUTE_POI = "add to route poi";
    public static final String ADD_TO_ROUTE_LIST_POIS = "add to route list pois";
    /**
     * CREATE_ROUTE_MY_ROUTES_BUTTON's value says "my route" in the singular, not "my routes".
     * Searches by value must use that form.
     */
    public static final String CREATE_ROUTE_MY_ROUTES_BUTTON = "create route my route button";
    public static final String CREATE_ROUTE_MAP_ROUTES = "create route map routes";
    public static final String CREATE_ROUTE = "create route";

    public static final String DELETE_SAVE_POI = "delete save poi";

    /**
     * ROUTE_MAP_FROM_* records how the route map was reached: promotion, tutorial or image. Each
     * is "route map from <source>".
     */
    public static final String ROUTE_PROMOTED = "route promoted";
    public static final String ROUTE_MAP_FROM_PROMOTION = "route map from promotion";
    public static final String ROUTE_MAP_FROM_TUTORIAL = "route map from tutorial";
    public static final String ROUTE_MAP_FROM_IMAGE = "route map from image";
    public static final String CREATE_ROUTE_MAP_ADD_POI = "create route add poi";

    public static final String OPEN_WIKIPEDIA_URL = "open wikipedia url";

    /**
     * Map search-result labels are built as "map <mode> select result [history] <kind>". The mode
     * is pois or routes, history is optional, and the kind is poi, route or mapbox. For example, a
     * history pick of a mapbox result on the pois map gives "map pois select result history
     * mapbox".
     */
    public static final String SELECT_SEARCH_RESULT_MAP_POIS_POI = "map pois select result poi";
    public static final String SELECT_SEARCH_RESULT_MAP_POIS_MAPBOX = "map pois select result mapbox";
    public static final String SELECT_RESULT_HISTORY_MAP_POIS_POI = "map pois select result history poi";
    public static final String SELECT_RESULT_HISTORY_MAP_POIS_MAPBOX = "map pois select result history mapbox";
    /**
     * SEARCH_MAP_ROUTES_SELECT_ACTION is the plain phrase "search map routes".
     */
    public static final String SEARCH_MAP_ROUTES_SELECT_ACTION = "search map routes";
    public static final String SELECT_SEARCH_RESULT_MAP_ROUTES_POI = "map routes select result poi";
    public static final String SELECT_SEARCH_RESULT_MAP_ROUTES_ROUTE = "map routes select result route";
    public static final String SELECT_SEARCH_RESULT_MAP_ROUTES_MAPBOX = "map routes select result mapbox";
    public static final String SELECT_RESULT_HISTORY_MAP_ROUTE_POI = "map routes select result history poi";
    public static final String SELECT_RESULT_HISTORY_MAP_ROUTES_MAPBOX = "map routes select result history mapbox";

    public static final String POI_PROMOTED = "poi promoted";
    public static final String DISCOUNT_POI = "discount poi";
    public static final String VISIT_BUTTON_POI_COMMUNITY_MAP = "visit button poi community map";

    /**
     * The explore labels cover post and gallery impressions plus three view-more buttons (generic,
     * users and activities).
     */
    public static final String IMPRESSION_EXPLORE_POST = "impression explore post";
    public static final String IMPRESSION_EXPLORE_GALLERY = "impression explore gallery";
    public static final String EXPLORE_VIEW_MORE = "explore view more";
    public static final String EXPLORE_VIEW_MORE_USERS = "explore view more users";
    public static final String EXPLORE_VIEW_MORE_ACTIVITIES = "explore view more activities";
    /**
     * Community-map selection labels come in four kinds: activity, poi, community and route. Each
     * is "select <kind> community map".
     */
    public static final String SELECT_ACTIVITY_COMMUNITY_MAP = "select activity community map";
    public static final String SELECT_POI_COMMUNITY_MAP = "select poi community map";
    public static final String SELECT_COMMUNITY_COMMUNITY_MAP = "select community community map";
    public static final String SELECT_ROUTE_COMMUNITY_MAP = "select route community map";
    public static final String EXPLORE_RANKING_OPEN_MAP = "ranking button open map";
    public static final String TUTORIAL_PROMOTION_PROFILE = "tutorial promotion profile";
    /**
     * Ranking impressions and tabs distinguish following, global or general, and routes.
     */
    public static final String IMPRESSION_RANKING_FOLLOWING = "impression ranking following";
    public static final String IMPRESSION_RANKING_GLOBAL = "impression ranking global";
    public static final String TAB_RANKING_GENERAL = "general ranking";
    public static final String TAB_RANKING_FOLLOWING = "following ranking";
    public static final String TAB_RANKING_ROUTES = "tab ranking routes";
    /**
     * The visit labels mark a poi visited from the promoted or the community map, by extending
     * "visit poi map".
     */
    public static final String VISIT_POI_MAP_PROMOTED = "visit poi map promoted";
    public static final String VISIT_POI_MAP_COMMUNITY = "visit poi map community";

    /**
     * The ubicacion labels, this one together with those further down, begin with "ubicacion". The
     * constant names spell it UBICATION, so a search by value must use the value's spelling.
     */
    public static final String UBICATION_TRACKING_MAP_ROUTES = "ubicacion tracking map routes";
    public static final String VISIT_BUTTON_POI_MAP_PROMOTED = "visit poi map button promoted";
    /**
     * The action button has open and close labels, both ending in "map".
     */
    public static final String ACTION_BUTTON_OPEN = "action button open map";
    public static final String ACTION_BUTTON_CLOSE = "action button close map";
    /**
     * The two-click map labels exist for restaurant, poi and activity.
     */
    public static final String MAP_RESTAURANT_TWO_CLICKS = "map restaurant two clicks";
    public static final String MAP_POI_TWO_CLICKS = "map poi two clicks";
    public static final String MAP_ACTIVITY_TWO_CLICKS = "map activity two clicks";
    public static final String MAP_POI_FROM_ADDRESS = "map poi from address";
    public static final String ROUTE_STATUS = "route status";
    /**
     * INTERESTS ends with a trailing space, which is part of the value.
     */
    public static final String INTERESTS = "interest ";
    /**
     * Dismissing the community rating has two labels, click out and back. The selection labels
     * after them carry the chosen score.
     */
    public static final String DISMISS_RATING_COMMUNITY_CLICK_OUT = "dismiss rating community click out";
    public static final String DISMISS_RATING_COMMUNITY_BACK = "dismiss rating community back";
    /**
     * There is one rating label per score from 1 to 5, so the digit at the end of the value is the
     * selected rating.
     */
    public static final String SELECT_RATING_COMMUNITY_1 = "select rating community 1";
    public static final String SELECT_RATING_COMMUNITY_2 = "select rating community 2";
    public static final String SELECT_RATING_COMMUNITY_3 = "select rating community 3";
    public static final String SELECT_RATING_COMMUNITY_4 = "select rating community 4";
    public static final String SELECT_RATING_COMMUNITY_5 = "select rating community 5";
    /**
     * Joining a community has code and QR forms, each with an extra "initial" variant.
     */
    public static final String JOIN_COMMUNITY_BY_CODE = "join community by code";
    public static final String JOIN_COMMUNITY_BY_QR = "join community by QR";
    public static final String JOIN_COMMUNITY_BY_CODE_INITIAL = "join community by code initial";
    public static final String JOIN_COMMUNITY_BY_QR_INITIAL = "join community by QR initial";
    public static final String UBICATION_FREE = "ubicacion free";
    public static final String UBICATION_TRACKING = "ubicacion tracking";
    public static final String UBICATION_TRACKING_COMPASS = "ubicacion tracking compass";
    public static final String UBICATION_POI_MAP = "ubicacion poi map";
    /**
     * DATES_CANCELLED's value spells "canceled" with one l. Searching for the name's spelling will
     * not find the value.
     */
    public static final String DATES_ENTERED = "dates entered";
    public static final String DATES_CANCELLED = "dates canceled";
    public static final String CALENDAR_DATES_COMMUNITY = "calendar dates community";
    /**
     * The identified dialog has two outcomes, accept and don't show again.
     */
    public static final String DIALOG_IDENTIFIED_ACCEPT = "dialog identified accept";
    public static final String DIALOG_IDENTIFIED_DONT_SHOW_AGAIN = "dialog identified dont show again";
    /**
     * These nine category filters each produce "filter <category> map". They are parks, monuments,
     * fountain, historical, religious, bridges, cultural, administrative and other.
     */
    public static final String FILTER_PARKS_MAP = "filter parks map";
    public static final String FILTER_MONUMENTS_MAP = "filter monuments map";
    public static final String FILTER_FOUNTAIN_MAP = "filter fountain map";
    public static final String FILTER_HISTORICAL_MAP = "filter historical map";
    public static final String FILTER_RELIGIOUS_MAP = "filter religious map";
    public static final String FILTER_BRIDGES_MAP = "filter bridges map";
    public static final String FILTER_CULTURAL_MAP = "filter cultural map";
    public static final String FILTER_ADMINISTRATIVE_MAP = "filter administrative map";
    public static final String FILTER_OTHER_MAP = "filter other map";

    /**
     * The POI audio labels cover play, pause, load and time played. Each ends in "poi audio".
     */
    public static final String PLAY_POI_AUDIO = "play poi audio";
    public static final String PAUSE_POI_AUDIO = "pause poi audio";
    public static final String LOAD_POI_AUDIO = "load poi audio";
    public static final String TIME_PLAYED_POI_AUDIO = "time played poi audio";
}
