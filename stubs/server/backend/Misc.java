// Stand-in for the app's backend (test code): misc/* (app version, update info, POI edit options,
// device uuid), analytics/* (sessions, screens, events, attribution), notifications/*, share/* and
// geofences/* endpoints.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static backend.Api.*;
import static backend.BackendServer.auth;

final class Misc {

    private Misc() {}

    static void register(Map<String, BackendServer.Endpoint> m) {
        m.put("misc/checkAppVersion.php", Misc::checkAppVersion);
        m.put("misc/checkUpdateInfo.php", r -> update(r) == null ? rc(FAIL) : ok());
        m.put("misc/getUpdateInfo.php", Misc::getUpdateInfo);
        m.put("misc/checkGoogleTranslateActive.php", r -> r.store.translateActive ? ok() : rc(FAIL));
        m.put("misc/getEditPoiInfo.php", Misc::getEditPoiInfo);
        m.put("misc/setPushNotificationOpened.php", r -> Users.report(r, "pushOpened", "idPush"));
        m.put("test/testLog.php", r -> Users.report(r, "testLog", "log"));
        m.put("misc/setDeviceUuid.php", Misc::setDeviceUuid);
        m.put("misc/setUserToDeviceUuid.php", auth(Misc::setUserToDeviceUuid));
        m.put("analytics/openUserSession.php", Misc::openUserSession);
        m.put("analytics/closeUserSession.php", r -> session(r, s -> s.closed = Store.now()));
        m.put("analytics/updateUserSession.php", r -> session(r, s -> s.updated = Store.now()));
        m.put("analytics/setSessionEvent.php", r -> session(r, s -> s.events.add(r.s("event", "") + " " + r.s("params", ""))));
        m.put("analytics/setSessionLocation.php", r -> session(r, s -> s.locations.add(r.s("latitude", "") + "," + r.s("longitude", ""))));
        m.put("analytics/setSessionAttribution.php", r -> session(r, s -> {
            s.utmSource = r.s("source"); s.utmMedium = r.s("medium"); s.utmCampaign = r.s("campaign");
        }));
        m.put("analytics/setScreenOpen.php", Misc::setScreenOpen);
        m.put("analytics/setScreenClose.php", Misc::setScreenClose);
        m.put("analytics/setInstallAttribution.php", r -> Users.report(r, "installAttribution", "campaign", "source", "medium"));
        m.put("notifications/checkNewNotifications.php", auth(Misc::checkNewNotifications));
        m.put("notifications/getNotifications.php", auth(Misc::getNotifications));
        m.put("notifications/getFollowRequestNotifications.php", auth(Misc::getFollowRequestNotifications));
        m.put("share/getShareCode.php", Misc::getShareCode);
        m.put("share/getSharedItemInfo.php", Misc::getSharedItemInfo);
        m.put("geofences/generateGeofences.php", auth(Misc::generateGeofences));
        m.put("geofences/getUserActiveGeofences.php", auth(Misc::getUserActiveGeofences));
        m.put("geofences/deactivateUserGeofences.php", auth(r -> { r.store.records.removeIf(x -> x.kind.equals("activeGeofence") && x.idUser == r.me.id); return ok(); }));
        m.put("geofences/setGeofenceEvent.php", auth(r -> Users.report(r, "geofenceEvent", "idGeofence", "typeGeofence", "event", "lat", "lng")));
        m.put("geofences/setUserGeofence.php", auth(r -> Users.report(r, "userGeofence", "idGeofence")));
    }

    // ---------------------------------------------------------------- versions

    /** Compares dotted version numbers ("1.6.0.2" > "1.5"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0, q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /** force_update when the app is older than the minimum version, or talks to another server version. */
    static JsonObject checkAppVersion(Req r) {
        Store.AppVersion v = r.store.appVersion;
        String app = r.s("appVersion"), server = r.s("serverVersion");
        boolean force = (app != null && compareVersions(app, v.minVersion) < 0) || (server != null && !server.equals(v.serverVersion));
        return ok(o("force_update", force));
    }

    static Store.UpdateInfo update(Req r) {
        String version = r.s("version", "");
        return r.store.updateInfos.stream().filter(u -> u.version.equals(version)).findFirst().orElse(null);
    }

    static JsonObject getUpdateInfo(Req r) {
        Store.UpdateInfo u = update(r);
        if (u == null) return rc(FAIL);
        return ok(o("title", enc(u.title), "description", enc(u.description), "image", r.img(u.image)));
    }

    static JsonObject getEditPoiInfo(Req r) {
        // Languages by their own name (the form keys descriptions by "Español", "English", "Català"); the
        // subtypes list starts with the "no subtype" entry the form shows as "-".
        JsonArray subtypes = new JsonArray();
        subtypes.add(o("id", "0", "name", "-"));
        subtypes.addAll(arr(r.store.categories, c -> o("id", String.valueOf(c.id), "name", c.label)));
        return ok(o("languages", arr(r.store.languages, l -> o("id", String.valueOf(l.id), "language_name", enc(l.nativeName))),
                "availableSubtypes", subtypes));
    }

    // ---------------------------------------------------------------- devices and analytics

    static JsonObject setDeviceUuid(Req r) {
        String uuid = r.s("uuid", "");
        if (uuid.isEmpty()) return rc(FAIL);
        Store.Device d = r.store.devices.computeIfAbsent(uuid, k -> { Store.Device n = new Store.Device(); n.uuid = k; return n; });
        d.brand = r.s("brand"); d.model = r.s("model"); d.os = r.s("os");
        return ok();
    }

    /** Binds the uuid sent (or the request's device) to the signed-in user and answers a new jwt. */
    static JsonObject setUserToDeviceUuid(Req r) {
        Users.bindDevice(r, r.s("uuid", r.uuid), r.me);
        return ok(o("jwt", Users.token(r.store, r.me)));
    }

    static JsonObject openUserSession(Req r) {
        Store.Session s = new Store.Session();
        s.id = r.store.newId();
        s.deviceUuid = r.s("uuid", r.uuid);
        s.idUser = r.i("idUser", 0);
        s.opened = s.updated = Store.now();
        r.store.userSessions.add(s);
        return ok(o("idSession", s.id));
    }

    interface SessionChange { void apply(Store.Session s); }

    private static JsonObject session(Req r, SessionChange change) {
        int id = r.i("idSession", 0);
        Store.Session s = r.store.userSessions.stream().filter(x -> x.id == id).findFirst().orElse(null);
        if (s == null) return rc(FAIL);
        change.apply(s);
        return ok();
    }

    static JsonObject setScreenOpen(Req r) {
        Store.Screen s = new Store.Screen();
        s.id = r.store.newId();
        s.idSession = r.i("idSession", 0);
        s.screen = r.s("screen", "");
        s.opened = Store.now();
        r.store.screens.add(s);
        return ok(o("idScreen", s.id));
    }

    static JsonObject setScreenClose(Req r) {
        int id = r.i("idScreen", 0);
        Store.Screen s = r.store.screens.stream().filter(x -> x.id == id).findFirst().orElse(null);
        if (s == null) return rc(FAIL);
        s.closed = Store.now();
        return ok();
    }

    // ---------------------------------------------------------------- notifications

    static JsonObject checkNewNotifications(Req r) {
        boolean unread = r.store.notifications.stream().anyMatch(n -> n.idUserTo == r.me.id && !n.readed);
        boolean requests = r.store.followRequests.stream().anyMatch(f -> f.idTo == r.me.id);
        return unread || requests ? ok() : rc(FAIL);
    }

    /**
     * The user's notifications, newest first, 50 a page; those answered become read. New followers
     * (1) are grouped into one entry (1000) when the page has several.
     */
    static JsonObject getNotifications(Req r) {
        List<Store.Notification> mine = r.store.notifications.stream().filter(n -> n.idUserTo == r.me.id)
                .sorted(Comparator.comparing((Store.Notification n) -> n.date).reversed()).collect(Collectors.toList());
        List<Store.Notification> page = page(mine, r.i("from", 0), 50);
        List<Store.Notification> follows = page.stream().filter(n -> n.idType == 1 && r.store.user(n.idUserFrom) != null).collect(Collectors.toList());
        boolean group = follows.size() > 1;
        JsonArray a = new JsonArray();
        for (Store.Notification n : page) {
            if (group && n.idType == 1) {
                if (n == follows.get(0)) a.add(followGroup(r, follows));
                continue;
            }
            Store.User from = r.store.user(n.idUserFrom);
            a.add(o("id", String.valueOf(n.id), "id_type", String.valueOf(n.idType), "id_user_from", String.valueOf(n.idUserFrom),
                    "id_post", String.valueOf(n.idPost), "id_route", String.valueOf(n.idRoute), "id_follow_request", String.valueOf(n.idFollowRequest),
                    "level", String.valueOf(n.level), "username_user_from", enc(from == null ? "" : from.username),
                    "profile_pic_user_from", from == null ? "" : r.img(from.profilePic),
                    "date", Store.date(n.date), "hour", Store.hour(n.date), "readed", n.readed));
        }
        page.forEach(n -> n.readed = true);
        return a.size() == 0 ? rc(FAIL) : ok(a);
    }

    /** New followers as one entry: the last two by name and picture, the total, and each of them. */
    private static JsonObject followGroup(Req r, List<Store.Notification> follows) {
        Store.User last = r.store.user(follows.get(0).idUserFrom), second = r.store.user(follows.get(1).idUserFrom);
        JsonArray users = new JsonArray();
        for (Store.Notification n : follows) {
            Store.User u = r.store.user(n.idUserFrom);
            users.add(o("id", String.valueOf(u.id), "username", enc(u.username), "full_name", enc(u.fullName), "profile_pic", r.img(u.profilePic),
                    "date", Store.date(n.date), "hour", Store.hour(n.date)));
        }
        return o("id_type", "1000", "users", users, "last_user_username", enc(last.username), "last_user_profile_pic", r.img(last.profilePic),
                "second_last_user_username", enc(second.username), "second_last_user_profile_pic", r.img(second.profilePic),
                "total", follows.size(), "date", Store.date(follows.get(0).date), "hour", Store.hour(follows.get(0).date),
                "readed", follows.stream().allMatch(n -> n.readed));
    }

    /** Pending follow requests: one grouped entry (2000) when there are several, else the single request (2). */
    static JsonObject getFollowRequestNotifications(Req r) {
        List<Store.FollowRequest> list = r.store.followRequests.stream().filter(f -> f.idTo == r.me.id && r.store.user(f.idFrom) != null)
                .sorted(Comparator.comparing((Store.FollowRequest f) -> f.date).reversed()).collect(Collectors.toList());
        JsonArray a = new JsonArray();
        if (list.size() > 1) {
            Store.User last = r.store.user(list.get(0).idFrom), second = r.store.user(list.get(1).idFrom);
            a.add(o("id_type", "2000", "last_user_username", enc(last.username), "last_user_profile_pic", r.img(last.profilePic),
                    "second_last_user_username", enc(second.username), "second_last_user_profile_pic", r.img(second.profilePic),
                    "total", list.size(), "date", Store.date(list.get(0).date), "hour", Store.hour(list.get(0).date)));
        } else if (list.size() == 1) {
            Store.FollowRequest f = list.get(0);
            Store.User from = r.store.user(f.idFrom);
            a.add(o("id_type", "2", "id_user_from", String.valueOf(from.id), "id_follow_request", String.valueOf(f.id),
                    "username_user_from", enc(from.username), "profile_pic_user_from", r.img(from.profilePic),
                    "date", Store.date(f.date), "hour", Store.hour(f.date)));
        }
        return ok(a);
    }

    // ---------------------------------------------------------------- share links

    /** type 1 = POI, 2 = route, 3 = community; the same item keeps its code. */
    static JsonObject getShareCode(Req r) {
        String type = r.s("idType", ""), id = r.s("idItem", "");
        Store.ShareCode existing = r.store.shareCodes.stream().filter(c -> c.type.equals(type) && c.id.equals(id)).findFirst().orElse(null);
        if (existing != null) return ok(o("code", existing.code));
        Store.ShareCode c = new Store.ShareCode();
        c.type = type; c.id = id; c.idUser = r.meId();
        c.code = Long.toString(r.store.newId() * 7919L + System.nanoTime() % 1000, 36);
        r.store.shareCodes.add(c);
        return ok(o("code", c.code));
    }

    static JsonObject getSharedItemInfo(Req r) {
        String code = r.s("code", "");
        Store.ShareCode c = r.store.shareCodes.stream().filter(x -> x.code.equals(code)).findFirst().orElse(null);
        if (c == null) return rc(FAIL);
        Store.Route route = c.type.equals("2") && c.id.matches("\\d+") ? r.store.route(Integer.parseInt(c.id)) : null;
        return ok(o("id_item", c.id, "id_type", c.type, "route_owner", route != null && route.idOwner == r.meId()));
    }

    // ---------------------------------------------------------------- geofences

    // The app's Constants.GEOFENCES_TYPE_AREA and GEOFENCES_TYPE_POI.
    static final int GEOFENCE_AREA = 2, GEOFENCE_POI = 3;

    /**
     * Geofences around the POIs (0.1 km) and communities' areas (0.3 km) within radius km; they become the
     * user's active ones. Radii are in km both ways (the app multiplies the answer by 1000 for metres).
     */
    static JsonObject generateGeofences(Req r) {
        double lat = r.d("lat", 0), lng = r.d("lng", 0), radiusKm = r.d("radius", 0);
        List<JsonObject> list = new ArrayList<>();
        for (Store.Place p : r.store.places)
            if (Store.km(lat, lng, p.latitude, p.longitude) <= radiusKm)
                list.add(o("id", String.valueOf(p.id), "type", GEOFENCE_POI, "latitude", p.latitude, "longitude", p.longitude, "radius", 0.1));
        for (Store.Community c : r.store.communities)
            if (Store.km(lat, lng, c.latitude, c.longitude) <= radiusKm)
                list.add(o("id", String.valueOf(c.id), "type", GEOFENCE_AREA, "latitude", c.latitude, "longitude", c.longitude, "radius", 0.3));
        r.store.records.removeIf(x -> x.kind.equals("activeGeofence") && x.idUser == r.me.id);
        for (JsonObject g : list) {
            Map<String, String> f = new HashMap<>();
            f.put("id", g.get("id").getAsString());
            f.put("type", g.get("type").getAsString());
            r.store.record("activeGeofence", r.me.id, f);
        }
        return ok(list);
    }

    /** rc 101 when the user has none, as the list endpoints answer. */
    static JsonObject getUserActiveGeofences(Req r) {
        return list(r.store.records("activeGeofence").stream().filter(x -> x.idUser == r.me.id).collect(Collectors.toList()),
                x -> o("id_geofence", x.fields.get("id"), "type", x.fields.get("type")));
    }
}
