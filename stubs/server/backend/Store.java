// Stand-in for the app's backend (test code): the in-memory state of the backend stand-in.
// Seeded from /backend/data.json; every collection is public so tests can read what the server holds.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class Store {

    // ---------------------------------------------------------------- seed model

    public static class Continent { public int id; public String name, image; }

    public static class Country { public int id, idContinent; public String name, image; public double latitude, longitude; }

    public static class City { public int id, idCountry; public String name, image; public double latitude, longitude; }

    public static class Category { public int id; public String name, label, image; }

    public static class Image { public String image, user = "", comment = "", date = "", license = "", licenseUrl = ""; }

    public static class Section { public String title, description, url; }

    public static class Description { public String language, name, url; public List<Section> sections = new ArrayList<>(); }

    public static class Place {
        public int id, idCity, idCommunity;
        public String name, category, image, architect = "", yearConstruction = "0", website = "", phone = "", accessibility, area, language = "es";
        public double latitude, longitude;
        /** A discount the place offers (shown in the explore promotions); empty when none. */
        public String titleDiscount = "", discount = "";
        public List<Image> images = new ArrayList<>();
        public List<String> tags = new ArrayList<>(), tagsProtection = new ArrayList<>();
        public List<Description> descriptions = new ArrayList<>();
    }

    public static class User {
        public int id, userType = 1, points, timesCodeUsed;
        public String username, fullName = "", email, password, comment, profilePic = "", imageHeader = "", description = "";
        public String googleSub, code, channel, deleteCode, lastConnection;
        public boolean isPrivate, company, ambassador, banned, validated, demographicsDone, interestsDone, channelsDone, ratedApp, usedRegisterCode;
        public List<Integer> demographics = new ArrayList<>();
        public List<String> interestCategories = new ArrayList<>(), interestTransports = new ArrayList<>();
        public String followNotification = "1", routeReviewNotification = "1", reminderNotification = "1",
                postLikeNotification = "1", postCommentNotification = "1", chatNotification = "1";
    }

    public static class Follow { public int idFrom, idTo; public Follow() {} public Follow(int f, int t) { idFrom = f; idTo = t; } }

    public static class FollowRequest { public int id, idFrom, idTo; public String date; }

    public static class Block { public int idUser, idBlocked; }

    public static class Promotion { public String name, rewardName, rewardDescription, imageDetail, imagePortada, icon; }

    public static class RouteItem { public int id, idPoi, idFolder; }

    public static class Folder { public int id; public String name, description = "", image = ""; public int maxItems = 10; }

    public static class Route {
        public int id, idOwner, idCommunity, maxItems = 20;
        public String name, description = "", image = "", date;
        public boolean promoted;
        public Promotion promotion;
        public List<String> tags = new ArrayList<>();
        public List<RouteItem> items = new ArrayList<>();
        public List<Folder> folders = new ArrayList<>();
    }

    /** A user's mark on an item: a saved POI, a saved route, a visit, a won reward, a used promotion code. */
    public static class Mark { public int idUser, idItem; public String date; public Mark() {} public Mark(int u, int i, String d) { idUser = u; idItem = i; date = d; } }

    public static class Rating { public int id, idUser, idItem; public double rating; public String comment = "", date; public boolean reported; }

    public static class Community {
        public int id, type = 1, idProfile;
        public String name, code, profilePic, coverPic, descriptionTitle = "", description = "", website = "", webAlias = "", location = "", nameIconMap = "hotel";
        public double latitude, longitude; public int boundsZoom = 14;
        public List<Integer> routes = new ArrayList<>(), pois = new ArrayList<>(), members = new ArrayList<>();
    }

    public static class Activity {
        public String productCode, title, currency = "EUR", image, location, productUrl;
        public int totalReviews, idCommunity, idCity;
        public double averageRating, price, priceDiscount, latitude, longitude;
        public boolean hasDiscount, likelySellOut, recommended;
    }

    public static class Restaurant { public int id, idCommunity; public String name, image, url, location; public double latitude, longitude; }

    public static class Notification {
        public int id, idType, idUserTo, idUserFrom, idRoute, idPost, idFollowRequest, level;
        public String date; public boolean readed;
    }

    public static class Option { public int id; public String group, name; }

    public static class Language { public int id; public String language, name, nativeName; }

    public static class Level { public int level, pointsStart, pointsEnd; public String name; }

    public static class UpdateInfo { public String version, title, description, image; }

    public static class AppVersion { public String minVersion, serverVersion; }

    public static class WikiCandidate { public String idWikidata, name, names, image; public double lat, lng; }

    // ---------------------------------------------------------------- runtime model

    public static class Device { public String uuid, brand, model, os; public int idUser; }

    public static class Session {
        public int id, idUser; public String deviceUuid, opened, updated, closed, utmSource, utmMedium, utmCampaign;
        public List<String> events = new CopyOnWriteArrayList<>(), locations = new CopyOnWriteArrayList<>();
    }

    public static class Screen { public int id, idSession; public String screen, opened, closed; }

    public static class Email { public String to, kind, code, date; }

    public static class ShareCode { public String code, type, id; public int idUser; }

    /** Anything else the app sends that the server only keeps: reports, suggestions, history, events ... */
    public static class Record {
        public String kind, date; public int idUser; public Map<String, String> fields = new ConcurrentHashMap<>();
    }

    // ---------------------------------------------------------------- seed collections (data.json)

    public AppVersion appVersion = new AppVersion();
    /** Whether the machine translation is offered (checkGoogleTranslateActive). */
    public boolean translateActive;
    /** The translator's word lists: target language -> word (lower case, any source language) -> its translation. */
    public Map<String, Map<String, String>> wordLists = new ConcurrentHashMap<>();
    public List<UpdateInfo> updateInfos = new CopyOnWriteArrayList<>();
    public List<Continent> continents = new CopyOnWriteArrayList<>();
    public List<Country> countries = new CopyOnWriteArrayList<>();
    public List<City> cities = new CopyOnWriteArrayList<>();
    public List<Category> categories = new CopyOnWriteArrayList<>();
    public List<Language> languages = new CopyOnWriteArrayList<>();
    public List<Option> demographicOptions = new CopyOnWriteArrayList<>();
    public List<Level> levels = new CopyOnWriteArrayList<>();
    public List<Place> places = new CopyOnWriteArrayList<>();
    public List<WikiCandidate> wikiCandidates = new CopyOnWriteArrayList<>();
    public List<User> users = new CopyOnWriteArrayList<>();
    public List<Follow> follows = new CopyOnWriteArrayList<>();
    public List<FollowRequest> followRequests = new CopyOnWriteArrayList<>();
    public List<Block> blocks = new CopyOnWriteArrayList<>();
    public List<Route> routes = new CopyOnWriteArrayList<>();
    public List<Mark> savedPois = new CopyOnWriteArrayList<>();
    public List<Mark> savedRoutes = new CopyOnWriteArrayList<>();
    public List<Mark> visits = new CopyOnWriteArrayList<>();
    public List<Mark> rewards = new CopyOnWriteArrayList<>();
    public List<Rating> poiRatings = new CopyOnWriteArrayList<>();
    public List<Rating> routeRatings = new CopyOnWriteArrayList<>();
    public List<Community> communities = new CopyOnWriteArrayList<>();
    public List<Activity> activities = new CopyOnWriteArrayList<>();
    public List<Restaurant> restaurants = new CopyOnWriteArrayList<>();
    public List<Notification> notifications = new CopyOnWriteArrayList<>();

    // ---------------------------------------------------------------- runtime collections

    /** JWT (opaque token) -> user id. */
    public Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** Device uuid -> device; idUser is the user last logged in on it. */
    public Map<String, Device> devices = new ConcurrentHashMap<>();
    public List<Session> userSessions = new CopyOnWriteArrayList<>();
    public List<Screen> screens = new CopyOnWriteArrayList<>();
    public List<Email> emails = new CopyOnWriteArrayList<>();
    public List<ShareCode> shareCodes = new CopyOnWriteArrayList<>();
    public List<Record> records = new CopyOnWriteArrayList<>();
    /** Uploaded images, by path under the server (e.g. "admin/img/users/12_1700000000.png"). */
    public Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** The speech stand-in's WAV files, by path under the server (e.g. "audio/1001.wav"). */
    public Map<String, byte[]> audio = new ConcurrentHashMap<>();

    private final transient AtomicInteger nextId = new AtomicInteger(1000);

    public int newId() { return nextId.incrementAndGet(); }

    static Store load() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(List.class, (InstanceCreator<List<?>>) t -> new CopyOnWriteArrayList<>())
                .create();
        try (Reader r = new InputStreamReader(Objects.requireNonNull(BackendServer.class.getResourceAsStream("/backend/data.json")), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, Store.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- time

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    public static String now() { return LocalDateTime.now().format(STAMP); }

    static LocalDateTime time(String stamp) { return stamp == null ? LocalDateTime.now() : LocalDateTime.parse(stamp, STAMP); }

    static String date(String stamp) { return time(stamp).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")); }

    static String hour(String stamp) { return time(stamp).format(DateTimeFormatter.ofPattern("HH:mm")); }

    // ---------------------------------------------------------------- lookups

    public User user(int id) { return users.stream().filter(u -> u.id == id).findFirst().orElse(null); }

    public User userByEmail(String email) { return users.stream().filter(u -> u.email != null && u.email.equalsIgnoreCase(email)).findFirst().orElse(null); }

    public User userByName(String name) { return users.stream().filter(u -> u.username.equalsIgnoreCase(name)).findFirst().orElse(null); }

    public Place place(int id) { return places.stream().filter(p -> p.id == id).findFirst().orElse(null); }

    public City city(int id) { return cities.stream().filter(c -> c.id == id).findFirst().orElse(null); }

    public Country country(int id) { return countries.stream().filter(c -> c.id == id).findFirst().orElse(null); }

    public Route route(int id) { return routes.stream().filter(r -> r.id == id).findFirst().orElse(null); }

    public Community community(int id) { return communities.stream().filter(c -> c.id == id).findFirst().orElse(null); }

    public Category category(String name) { return categories.stream().filter(c -> c.name.equals(name)).findFirst().orElse(null); }

    public Country countryOf(Place p) { City c = city(p.idCity); return c == null ? null : country(c.idCountry); }

    public List<Place> placesOfCity(int idCity) { return places.stream().filter(p -> p.idCity == idCity).collect(Collectors.toList()); }

    public List<Place> placesOf(Route r) {
        List<Place> list = new ArrayList<>();
        for (RouteItem it : r.items) { Place p = place(it.idPoi); if (p != null) list.add(p); }
        return list;
    }

    // ---------------------------------------------------------------- relations

    public static boolean has(List<Mark> marks, int idUser, int idItem) { return marks.stream().anyMatch(m -> m.idUser == idUser && m.idItem == idItem); }

    public static void set(List<Mark> marks, int idUser, int idItem, boolean on) {
        if (on && !has(marks, idUser, idItem)) marks.add(new Mark(idUser, idItem, now()));
        if (!on) marks.removeIf(m -> m.idUser == idUser && m.idItem == idItem);
    }

    public boolean visited(int idUser, int idPoi) { return has(visits, idUser, idPoi); }

    public boolean follows(int from, int to) { return follows.stream().anyMatch(f -> f.idFrom == from && f.idTo == to); }

    public FollowRequest followRequest(int from, int to) { return followRequests.stream().filter(f -> f.idFrom == from && f.idTo == to).findFirst().orElse(null); }

    public boolean blocked(int idUser, int idBlocked) { return blocks.stream().anyMatch(b -> b.idUser == idUser && b.idBlocked == idBlocked); }

    /** Either user blocked the other. */
    public boolean blockedEither(int a, int b) { return blocked(a, b) || blocked(b, a); }

    public long followers(int idUser) { return follows.stream().filter(f -> f.idTo == idUser).count(); }

    public long following(int idUser) { return follows.stream().filter(f -> f.idFrom == idUser).count(); }

    public long visitsOf(int idUser) { return visits.stream().filter(v -> v.idUser == idUser).count(); }

    /** Users a visible list may show: validated, not banned. */
    public boolean active(User u) { return u != null && u.validated && !u.banned; }

    public int points(User u) { return u.points + 10 * (int) visitsOf(u.id); }

    public Level level(User u) {
        int pts = points(u);
        Level found = levels.isEmpty() ? null : levels.get(0);
        for (Level l : levels) if (pts >= l.pointsStart) found = l;
        return found;
    }

    /** The promoted route a POI belongs to, if any. */
    public Route promotedRoute(Place p) {
        return routes.stream().filter(r -> r.promoted && r.items.stream().anyMatch(it -> it.idPoi == p.id)).findFirst().orElse(null);
    }

    public int percentageVisited(int idUser, Route r) {
        if (r.items.isEmpty()) return 0;
        long done = r.items.stream().filter(it -> visited(idUser, it.idPoi)).count();
        return (int) (done * 100 / r.items.size());
    }

    public static double avg(List<Rating> ratings, int idItem) {
        double sum = 0; int n = 0;
        for (Rating r : ratings) if (r.idItem == idItem) { sum += r.rating; n++; }
        return n == 0 ? 0.0 : Math.round(sum / n * 10) / 10.0;
    }

    public static long count(List<Rating> ratings, int idItem) { return ratings.stream().filter(r -> r.idItem == idItem).count(); }

    public void notify(int idType, int to, int from, int idRoute, int idFollowRequest, int level) {
        Notification n = new Notification();
        n.id = newId(); n.idType = idType; n.idUserTo = to; n.idUserFrom = from; n.idRoute = idRoute;
        n.idFollowRequest = idFollowRequest; n.level = level; n.date = now();
        notifications.add(n);
    }

    public Record record(String kind, int idUser, Map<String, String> fields) {
        Record r = new Record();
        r.kind = kind; r.idUser = idUser; r.date = now();
        fields.forEach((k, v) -> { if (v != null) r.fields.put(k, v); });
        records.add(r);
        return r;
    }

    public List<Record> records(String kind) { return records.stream().filter(r -> r.kind.equals(kind)).collect(Collectors.toList()); }

    public Email email(String to, String kind, String code) {
        Email e = new Email();
        e.to = to; e.kind = kind; e.code = code; e.date = now();
        emails.add(e);
        return e;
    }

    /** Great-circle distance in kilometres. */
    public static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Length of the path through the route's POIs, in kilometres. */
    public double length(Route r) {
        double total = 0; Place prev = null;
        for (Place p : placesOf(r)) {
            if (prev != null) total += km(prev.latitude, prev.longitude, p.latitude, p.longitude);
            prev = p;
        }
        return Math.round(total * 10) / 10.0;
    }
}
