// Stand-in for the app's backend (test code): the users/* endpoints — sign-up and logins, the
// profile, the social graph (follows, follow requests, blocks), account settings and progress.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import static backend.Api.*;
import static backend.BackendServer.auth;

final class Users {

    private Users() {}

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Map<String, BackendServer.Endpoint> m) {
        m.put("users/getLogin.php", Users::getLogin);
        m.put("users/getLoginGoogle.php", Users::getLoginGoogle);
        m.put("users/setRegister.php", Users::setRegister);
        m.put("users/forgotPassword.php", Users::forgotPassword);
        m.put("users/getInfoUser.php", Users::getInfoUser);
        m.put("users/getProfile.php", Users::getProfile);
        m.put("users/getFollowers.php", r -> followList(r, true));
        m.put("users/getFollowing.php", r -> followList(r, false));
        m.put("users/searchUsers.php", Users::searchUsers);
        m.put("users/getUserContinentsProgress.php", Users::getUserContinentsProgress);
        m.put("users/getUserContinentProgress.php", Users::getUserContinentProgress);
        m.put("users/changeUserPassword.php", auth(Users::changeUserPassword));
        m.put("users/editUserEmail.php", auth(Users::editUserEmail));
        m.put("users/sendResetEmailCode.php", auth(Users::sendResetEmailCode));
        m.put("users/generateDeleteAccountCode.php", auth(Users::generateDeleteAccountCode));
        m.put("users/deleteUserAccount.php", auth(Users::deleteUserAccount));
        m.put("users/editProfile.php", auth(Users::editProfile));
        m.put("users/getDemographics.php", auth(Users::getDemographics));
        m.put("users/setUserDemographics.php", auth(Users::setUserDemographics));
        m.put("users/setUserInterests.php", auth(Users::setUserInterests));
        m.put("users/setUserChannel.php", auth(Users::setUserChannel));
        m.put("users/setUserPrivate.php", auth(Users::setUserPrivate));
        m.put("users/setUserPushNotifications.php", auth(Users::setUserPushNotifications));
        m.put("users/setUserRatingApp.php", auth(r -> { r.me.ratedApp = true; return ok(); }));
        m.put("users/remindUserRatingApp.php", auth(r -> ok(!r.me.ratedApp && r.store.visitsOf(r.me.id) >= 10)));
        m.put("users/updateUserLastConnection.php", auth(r -> { r.me.lastConnection = Store.now(); return ok(); }));
        m.put("users/useRegisterCode.php", auth(Users::useRegisterCode));
        m.put("users/getUserCodeInfo.php", auth(r -> ok(o("code", r.me.code, "times_code_used", r.me.timesCodeUsed))));
        m.put("users/getUserProgress.php", auth(Users::getUserProgress));
        m.put("users/setFollow.php", auth(Users::setFollow));
        m.put("users/setUnfollow.php", auth(Users::setUnfollow));
        m.put("users/setFollowRequest.php", auth(Users::setFollowRequest));
        m.put("users/deleteFollowRequest.php", auth(Users::deleteFollowRequest));
        m.put("users/acceptRejectFollowRequest.php", auth(Users::acceptRejectFollowRequest));
        m.put("users/getUserFollowRequests.php", auth(Users::getUserFollowRequests));
        m.put("users/blockUser.php", auth(Users::blockUser));
        m.put("users/getUserBlockedUsers.php", auth(Users::getUserBlockedUsers));
        m.put("users/reportUser.php", auth(r -> report(r, "reportUser", "idUserReported", "reason")));
        m.put("users/setUserHistorySearch.php", auth(Users::setUserHistorySearch));
        m.put("users/getUserHistorySearch.php", auth(Users::getUserHistorySearch));
        m.put("users/removeDeviceToken.php", Users::removeDeviceToken);
    }

    // ---------------------------------------------------------------- helpers

    /** A new session token (the "jwt" the app keeps) for the user. */
    static String token(Store store, Store.User u) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        store.sessions.put(token, u.id);
        return token;
    }

    /** Binds the device that sent the request to the user who just signed in on it. */
    static void bindDevice(Req r, String uuid, Store.User u) {
        if (uuid == null || uuid.isEmpty()) return;
        Store.Device d = r.store.devices.computeIfAbsent(uuid, k -> { Store.Device n = new Store.Device(); n.uuid = k; return n; });
        d.idUser = u.id;
    }

    static String code(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    static JsonObject report(Req r, String kind, String... params) {
        Map<String, String> fields = new HashMap<>();
        for (String p : params) fields.put(p, r.text(p));
        r.store.record(kind, r.meId(), fields);
        return ok();
    }

    private static Store.User newUser(Req r, String username, String email) {
        Store.User u = new Store.User();
        u.id = r.store.newId();
        u.username = username;
        u.email = email;
        u.code = (username.replaceAll("[^A-Za-z]", "") + "XXXX").substring(0, 4).toUpperCase() + code(4);
        u.lastConnection = Store.now();
        r.store.users.add(u);
        return u;
    }

    private static Store.Option option(Req r, Store.User u, String group) {
        for (int id : u.demographics)
            for (Store.Option o : r.store.demographicOptions) if (o.id == id && o.group.equals(group)) return o;
        return null;
    }

    // ---------------------------------------------------------------- sign-up and sign-in

    static JsonObject getLogin(Req r) {
        Store.User u = r.store.userByEmail(r.s("email", "").trim());
        if (u == null || u.password == null || !u.password.equalsIgnoreCase(r.s("password", ""))) return rc(FAIL);
        if (!u.validated) return rc(NOT_VALIDATED);
        if (u.banned) return rc(BANNED);
        bindDevice(r, r.uuid, u);
        u.lastConnection = Store.now();
        return ok(o("id", u.id, "username", enc(u.username), "profile_pic", r.img(u.profilePic), "demographics_done", u.demographicsDone));
    }

    /** Reads the Google ID token's claims (sub, email, name, picture); the stand-in does not check its signature. */
    static JsonObject getLoginGoogle(Req r) {
        JsonObject claims;
        try {
            String[] parts = r.s("idToken", "").split("\\.");
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return rc(FAIL);
        }
        if (!claims.has("sub") || !claims.has("email")) return rc(FAIL);
        String sub = claims.get("sub").getAsString(), email = claims.get("email").getAsString();
        Store.User u = r.store.users.stream().filter(x -> sub.equals(x.googleSub)).findFirst().orElse(null);
        boolean created = false;
        if (u == null) {
            if (r.store.userByEmail(email) != null) return rc(EMAIL_TAKEN);
            String base = email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')), name = base;
            for (int n = 2; r.store.userByName(name) != null; n++) name = base + n;
            u = newUser(r, name, email);
            u.googleSub = sub;
            u.userType = 2;
            u.validated = true;
            u.fullName = claims.has("name") ? claims.get("name").getAsString() : "";
            u.profilePic = claims.has("picture") ? claims.get("picture").getAsString() : "";
            created = true;
        }
        if (u.banned) return rc(BANNED);
        bindDevice(r, r.uuid, u);
        u.lastConnection = Store.now();
        return ok(o("id", u.id, "username", enc(u.username), "profile_pic", r.img(u.profilePic),
                "new_user", created, "demographics_done", u.demographicsDone));
    }

    /** Creates an account that must validate its email (a validation email is recorded). */
    static JsonObject setRegister(Req r) {
        String username = r.text("username").trim(), email = r.s("email", "").trim(), password = r.s("password", "");
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) return rc(FAIL);
        if (r.store.userByEmail(email) != null) return rc(EMAIL_TAKEN);
        if (r.store.userByName(username) != null) return rc(NAME_TAKEN);
        Store.User u = newUser(r, username, email);
        u.password = password.toLowerCase();
        String pic = r.upload("image", "users");
        if (pic != null) u.profilePic = pic;
        r.store.email(email, "validation", code(6));
        bindDevice(r, r.uuid, u);
        return ok();
    }

    static JsonObject forgotPassword(Req r) {
        Store.User u = r.store.userByEmail(r.s("email", "").trim());
        if (u == null) return rc(FAIL);
        r.store.email(u.email, "resetPassword", code(6));
        return ok();
    }

    static JsonObject getInfoUser(Req r) {
        if (r.me == null) return rc(FAIL);
        Store.User u = r.me;
        return ok(o("username", enc(u.username), "profile_pic", r.img(u.profilePic), "user_type", String.valueOf(u.userType),
                "jwt", token(r.store, u), "banned", flag(u.banned), "channels_done", u.channelsDone,
                "interests_done", u.interestsDone, "demographics_done", u.demographicsDone));
    }

    // ---------------------------------------------------------------- profile

    static JsonObject getProfile(Req r) {
        Store.User u = r.store.user(r.i("idUser", r.meId()));
        if (u == null) return rc(FAIL);
        Store s = r.store;
        int me = r.meId();
        boolean self = me == u.id;
        Store.Level level = s.level(u);
        LocalDateTime last = Store.time(u.lastConnection);
        JsonObject d = o(
                "username", enc(u.username), "full_name", enc(u.fullName), "description", enc(u.description),
                "profile_pic", r.img(u.profilePic), "image_header", r.img(u.imageHeader),
                "num_followers", s.followers(u.id), "num_following", s.following(u.id), "places_visited", s.visitsOf(u.id),
                "num_routes", s.routes.stream().filter(x -> x.idOwner == u.id).count(),
                "i_am_following", s.follows(me, u.id), "blocked", s.blocked(me, u.id), "other_blocked_me", s.blocked(u.id, me),
                "pending_follow_request", s.followRequest(me, u.id) != null,
                "private", flag(u.isPrivate), "level", level == null ? 1 : level.level,
                "connected", Duration.between(last, LocalDateTime.now()).toMinutes() < 5,
                "ambassador", u.ambassador, "company", u.company, "has_rewards", s.routes.stream().anyMatch(x -> x.idOwner == u.id && x.promoted && x.promotion != null),
                "last_connection_date", Store.date(u.lastConnection), "last_connection_hour", Store.hour(u.lastConnection),
                "user_email", enc(self ? u.email : ""), "code", self ? u.code : "",
                "follow_notification", u.followNotification, "route_review_notification", u.routeReviewNotification,
                "reminder_notification", u.reminderNotification, "post_like_notification", u.postLikeNotification,
                "post_comment_notification", u.postCommentNotification, "chat_notification", u.chatNotification);
        if (self) {
            Store.Route created = s.routes.stream().filter(x -> x.idOwner == u.id).reduce((a, b) -> b).orElse(null);
            Store.Mark saved = s.savedRoutes.stream().filter(x -> x.idUser == u.id).reduce((a, b) -> b).orElse(null);
            d.addProperty("last_route_created_image", created == null ? "" : Views.routeImage(r, created));
            d.addProperty("last_route_saved_image", saved == null || s.route(saved.idItem) == null ? "" : Views.routeImage(r, s.route(saved.idItem)));
            for (String group : new String[]{"gender", "age"}) {
                Store.Option o = option(r, u, group);
                if (o != null) d.addProperty(group, String.valueOf(o.id));
            }
        }
        return ok(d);
    }

    static JsonObject editProfile(Req r) {
        String username = r.text("username").trim();
        Store.User other = r.store.userByName(username);
        if (username.isEmpty() || (other != null && other != r.me)) return rc(NAME_TAKEN);
        r.me.username = username;
        r.me.description = r.text("description").trim();
        for (String group : new String[]{"gender", "age", "location"}) {
            if (!r.has(group)) continue;
            Store.Option old = option(r, r.me, group);
            if (old != null) r.me.demographics.remove(Integer.valueOf(old.id));
            int id = r.i(group, 0);
            if (id != 0) r.me.demographics.add(id);
        }
        String pic = r.upload("image", "users");
        if (pic != null) r.me.profilePic = pic;
        return ok(pic == null ? "" : r.img(pic));
    }

    static JsonObject getDemographics(Req r) {
        JsonObject d = new JsonObject();
        for (String group : new String[]{"gender", "age", "location"}) {
            List<Store.Option> options = r.store.demographicOptions.stream().filter(o -> o.group.equals(group)).collect(Collectors.toList());
            d.add(group, arr(options, o -> o("id", String.valueOf(o.id), "name", o.name)));
            Store.Option chosen = option(r, r.me, group);
            if (chosen != null) d.addProperty("users_" + group, String.valueOf(chosen.id));
        }
        return ok(d);
    }

    static JsonObject setUserDemographics(Req r) {
        r.me.demographics.clear();
        for (JsonElement e : r.arr("demographics")) r.me.demographics.add(e.getAsInt());
        r.me.demographicsDone = true;
        return ok();
    }

    static JsonObject setUserInterests(Req r) {
        r.me.interestCategories.clear();
        r.me.interestTransports.clear();
        for (JsonElement e : r.arr("categories")) r.me.interestCategories.add(e.getAsString());
        for (JsonElement e : r.arr("transports")) r.me.interestTransports.add(e.getAsString());
        r.me.interestsDone = true;
        return ok();
    }

    static JsonObject setUserChannel(Req r) {
        r.me.channel = r.text("channel");
        r.me.channelsDone = true;
        return ok();
    }

    static JsonObject setUserPrivate(Req r) {
        r.me.isPrivate = r.b("private");
        return ok();
    }

    static JsonObject setUserPushNotifications(Req r) {
        JsonObject n = r.obj("notifications");
        if (n.has("follow")) r.me.followNotification = n.get("follow").getAsString();
        if (n.has("route_review")) r.me.routeReviewNotification = n.get("route_review").getAsString();
        if (n.has("reminder")) r.me.reminderNotification = n.get("reminder").getAsString();
        return ok();
    }

    // ---------------------------------------------------------------- account settings

    static JsonObject changeUserPassword(Req r) {
        if (r.me.password == null || !r.me.password.equalsIgnoreCase(r.s("currentPassword", ""))) return rc(WRONG_PASSWORD);
        r.me.password = r.s("newPassword", "").toLowerCase();
        return ok();
    }

    static JsonObject editUserEmail(Req r) {
        if (r.me.password == null || !r.me.password.equalsIgnoreCase(r.s("password", ""))) return rc(WRONG_PASSWORD);
        String email = r.s("email", "").trim();
        Store.User other = r.store.userByEmail(email);
        if (other != null && other != r.me) return rc(EMAIL_TAKEN);
        r.me.email = email;
        return ok();
    }

    static JsonObject sendResetEmailCode(Req r) {
        r.store.email(r.me.email, "changeEmailCode", code(6));
        return ok();
    }

    /** Emails a deletion code (kept in the user's deleteCode); data true = the app must ask for it. */
    static JsonObject generateDeleteAccountCode(Req r) {
        r.me.deleteCode = code(6);
        r.store.email(r.me.email, "deleteAccount", r.me.deleteCode);
        return ok(true);
    }

    static JsonObject deleteUserAccount(Req r) {
        Store.User u = r.me;
        if (u.deleteCode == null) return rc(FAIL);
        if (!u.deleteCode.equals(r.s("code", "").trim())) return rc(WRONG_CODE);
        Store s = r.store;
        s.record("deletedAccount", u.id, Map.of("reason", r.text("reason"), "email", u.email == null ? "" : u.email, "username", u.username));
        s.users.remove(u);
        s.follows.removeIf(f -> f.idFrom == u.id || f.idTo == u.id);
        s.followRequests.removeIf(f -> f.idFrom == u.id || f.idTo == u.id);
        s.blocks.removeIf(b -> b.idUser == u.id || b.idBlocked == u.id);
        for (List<Store.Mark> marks : List.of(s.savedPois, s.savedRoutes, s.visits, s.rewards)) marks.removeIf(m -> m.idUser == u.id);
        s.routes.removeIf(rt -> rt.idOwner == u.id);
        s.notifications.removeIf(n -> n.idUserTo == u.id || n.idUserFrom == u.id);
        s.sessions.values().removeIf(id -> id == u.id);
        s.devices.values().forEach(d -> { if (d.idUser == u.id) d.idUser = 0; });
        s.communities.forEach(c -> c.members.remove(Integer.valueOf(u.id)));
        return ok();
    }

    static JsonObject useRegisterCode(Req r) {
        String code = r.s("code", "").trim();
        Store.User owner = r.store.users.stream().filter(u -> u.code != null && u.code.equalsIgnoreCase(code)).findFirst().orElse(null);
        if (owner == null || owner == r.me || r.me.usedRegisterCode) return rc(FAIL);
        owner.timesCodeUsed++;
        r.me.usedRegisterCode = true;
        r.store.notify(9, owner.id, r.me.id, 0, 0, 0);
        return ok();
    }

    // ---------------------------------------------------------------- social graph

    private static List<Store.User> visible(Req r, List<Store.User> users) {
        return users.stream().filter(u -> r.store.active(u) && !r.store.blockedEither(r.meId(), u.id)).collect(Collectors.toList());
    }

    static JsonObject followList(Req r, boolean followers) {
        int target = r.i("idUserOther", r.meId());
        if (r.store.user(target) == null) return rc(FAIL);
        List<Store.User> users = new ArrayList<>();
        for (Store.Follow f : r.store.follows) {
            if (followers && f.idTo == target) users.add(r.store.user(f.idFrom));
            if (!followers && f.idFrom == target) users.add(r.store.user(f.idTo));
        }
        String text = r.text("text");
        List<Store.User> list = visible(r, users).stream().filter(u -> matches(text, u.username, u.fullName)).collect(Collectors.toList());
        return Api.list(page(list, r.i("from", 0), 20), u -> Views.userRow(r, u));
    }

    static JsonObject searchUsers(Req r) {
        String text = r.text("text");
        List<Store.User> list = visible(r, r.store.users).stream()
                .filter(u -> u.id != r.meId() && matches(text, u.username, u.fullName)).collect(Collectors.toList());
        Collections.shuffle(list, new Random(r.i("seedRandomOrder", 0)));
        return ok(arr(page(list, r.i("from", 0), 20), u -> Views.userRow(r, u)));
    }

    /** Follows, or unfollows when already following; a private account gets a follow request instead. */
    static JsonObject setFollow(Req r) {
        Store.User other = r.store.user(r.i("idOtherUser", 0));
        if (other == null || other == r.me || r.store.blockedEither(r.me.id, other.id)) return rc(FAIL);
        if (r.store.follows(r.me.id, other.id)) {
            r.store.follows.removeIf(f -> f.idFrom == r.me.id && f.idTo == other.id);
        } else if (other.isPrivate) {
            return setFollowRequest(r);
        } else {
            r.store.follows.add(new Store.Follow(r.me.id, other.id));
            r.store.notify(1, other.id, r.me.id, 0, 0, 0);
        }
        return ok();
    }

    static JsonObject setUnfollow(Req r) {
        int other = r.i("idOtherUser", 0);
        r.store.follows.removeIf(f -> f.idFrom == r.me.id && f.idTo == other);
        return ok();
    }

    static JsonObject setFollowRequest(Req r) {
        Store.User other = r.store.user(r.i("idOtherUser", 0));
        if (other == null || other == r.me || r.store.blockedEither(r.me.id, other.id)) return rc(FAIL);
        if (!r.store.follows(r.me.id, other.id) && r.store.followRequest(r.me.id, other.id) == null) {
            Store.FollowRequest fr = new Store.FollowRequest();
            fr.id = r.store.newId(); fr.idFrom = r.me.id; fr.idTo = other.id; fr.date = Store.now();
            r.store.followRequests.add(fr);
        }
        return ok();
    }

    static JsonObject deleteFollowRequest(Req r) {
        int other = r.i("idUserOther", 0);
        r.store.followRequests.removeIf(f -> f.idFrom == r.me.id && f.idTo == other);
        return ok();
    }

    static JsonObject acceptRejectFollowRequest(Req r) {
        int id = r.i("idFollowRequest", 0);
        Store.FollowRequest fr = r.store.followRequests.stream().filter(f -> f.id == id && f.idTo == r.me.id).findFirst().orElse(null);
        if (fr == null) return rc(FAIL);
        r.store.followRequests.remove(fr);
        if (r.b("accept") && !r.store.follows(fr.idFrom, r.me.id)) {
            r.store.follows.add(new Store.Follow(fr.idFrom, r.me.id));
            r.store.notify(7, fr.idFrom, r.me.id, 0, 0, 0);
        }
        return ok();
    }

    static JsonObject getUserFollowRequests(Req r) {
        List<Store.FollowRequest> list = r.store.followRequests.stream().filter(f -> f.idTo == r.me.id).collect(Collectors.toList());
        JsonArray a = new JsonArray();
        for (Store.FollowRequest f : list) {
            Store.User u = r.store.user(f.idFrom);
            if (u == null) continue;
            a.add(o("id", String.valueOf(f.id), "id_user_from", String.valueOf(u.id), "tsinsert", Store.date(f.date) + " " + Store.hour(f.date),
                    "username", enc(u.username), "profile_pic", r.img(u.profilePic)));
        }
        return ok(a);
    }

    /** Blocking also ends follows and follow requests between both users. */
    static JsonObject blockUser(Req r) {
        int other = r.i("idUserBlocked", 0);
        if (r.store.user(other) == null) return rc(FAIL);
        int me = r.me.id;
        r.store.blocks.removeIf(b -> b.idUser == me && b.idBlocked == other);
        if (r.b("block")) {
            r.store.follows.removeIf(f -> (f.idFrom == me && f.idTo == other) || (f.idFrom == other && f.idTo == me));
            r.store.followRequests.removeIf(f -> (f.idFrom == me && f.idTo == other) || (f.idFrom == other && f.idTo == me));
            Store.Block b = new Store.Block();
            b.idUser = me; b.idBlocked = other;
            r.store.blocks.add(b);
        }
        return ok();
    }

    static JsonObject getUserBlockedUsers(Req r) {
        List<Store.User> list = r.store.blocks.stream().filter(b -> b.idUser == r.me.id)
                .map(b -> r.store.user(b.idBlocked)).filter(u -> u != null).collect(Collectors.toList());
        return Api.list(page(list, r.i("from", 0), 20),
                u -> o("id", String.valueOf(u.id), "username", enc(u.username), "full_name", enc(u.fullName), "profile_pic", r.img(u.profilePic)));
    }

    // ---------------------------------------------------------------- progress

    static JsonObject getUserProgress(Req r) {
        Store.Level lv = r.store.level(r.me);
        int pts = r.store.points(r.me);
        int pct = lv.pointsEnd <= lv.pointsStart ? 100 : Math.min(100, (pts - lv.pointsStart) * 100 / (lv.pointsEnd - lv.pointsStart));
        return ok(o("level", lv.level, "name_level", lv.name, "points_start", lv.pointsStart, "points_end", lv.pointsEnd, "percentage_completed", pct));
    }

    private static List<Store.Place> visitedPlaces(Req r, int idUser) {
        return r.store.visits.stream().filter(v -> v.idUser == idUser).map(v -> r.store.place(v.idItem))
                .filter(p -> p != null).collect(Collectors.toList());
    }

    static JsonObject getUserContinentsProgress(Req r) {
        List<Store.Place> visited = visitedPlaces(r, r.i("idUser", r.meId()));
        JsonArray a = new JsonArray();
        for (Store.Continent c : r.store.continents) {
            long total = r.store.countries.stream().filter(x -> x.idContinent == c.id).count();
            long done = visited.stream().map(p -> r.store.countryOf(p)).filter(x -> x != null && x.idContinent == c.id).distinct().count();
            a.add(o("id", String.valueOf(c.id), "name", c.name, "countries_visited", done, "total_countries", total));
        }
        return ok(a);
    }

    static JsonObject getUserContinentProgress(Req r) {
        List<Store.Place> visited = visitedPlaces(r, r.i("idUser", r.meId()));
        int continent = r.i("idContinent", 0);
        JsonArray a = new JsonArray();
        for (Store.Country c : r.store.countries) {
            if (c.idContinent != continent) continue;
            List<Store.Place> in = visited.stream().filter(p -> r.store.countryOf(p) == c).collect(Collectors.toList());
            if (in.isEmpty()) continue;
            a.add(o("id", String.valueOf(c.id), "name", c.name, "image", r.img(c.image),
                    "cities_visited", in.stream().map(p -> p.idCity).distinct().count(), "pois_visited", in.size()));
        }
        return ok(a);
    }

    // ---------------------------------------------------------------- map search history

    static JsonObject setUserHistorySearch(Req r) {
        Map<String, String> f = new HashMap<>();
        for (String k : new String[]{"idRelated", "latitude", "longitude", "typeSearch", "typeMapRoutes"}) f.put(k, r.s(k, ""));
        f.put("textSearch", r.text("textSearch"));
        r.store.record("searchHistory", r.me.id, f);
        return ok();
    }

    static JsonObject getUserHistorySearch(Req r) {
        String mode = String.valueOf(r.b("typeMapRoutes"));
        List<Store.Record> list = r.store.records("searchHistory").stream()
                .filter(h -> h.idUser == r.me.id && String.valueOf(Boolean.parseBoolean(h.fields.get("typeMapRoutes"))).equals(mode))
                .collect(Collectors.toList());
        Collections.reverse(list);
        JsonArray a = new JsonArray();
        for (Store.Record h : list.stream().limit(10).collect(Collectors.toList())) {
            String type = h.fields.get("typeSearch"), id = h.fields.getOrDefault("idRelated", "");
            int num = id.matches("\\d+") ? Integer.parseInt(id) : 0;
            if ("POI".equals(type) && r.store.place(num) != null) {
                Store.Place p = r.store.place(num);
                a.add(Places.searchPoi(r, p));
            } else if ("route".equals(type) && r.store.route(num) != null && !r.store.route(num).items.isEmpty()) {
                a.add(Places.searchRoute(r, r.store.route(num)));
            } else if (!"POI".equals(type) && !"route".equals(type)) {
                a.add(o("type", type, "id", id, "name", h.fields.get("textSearch"),
                        "latitude", h.fields.get("latitude"), "longitude", h.fields.get("longitude")));
            }
        }
        return ok(a);
    }

    // ---------------------------------------------------------------- sign-out

    /** Unbinds the device (uuid) from the user (idUser) signing out on it, so it no longer signs its requests in as them. */
    static JsonObject removeDeviceToken(Req r) {
        Store.Device d = r.store.devices.get(r.s("uuid", ""));
        if (d != null && d.idUser == r.i("idUser", 0)) d.idUser = 0;
        return ok();
    }
}
