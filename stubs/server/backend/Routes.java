// Stand-in for the app's backend (test code): the routes/* and promotions/* endpoints — creating and
// editing routes and their folders, items, lists, details, maps, ratings, saving and rewards.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static backend.Api.*;
import static backend.BackendServer.auth;

final class Routes {

    private Routes() {}

    static void register(Map<String, BackendServer.Endpoint> m) {
        m.put("routes/createRoute.php", auth(Routes::createRoute));
        m.put("routes/updateRoute.php", auth(Routes::updateRoute));
        m.put("routes/deleteRoute.php", auth(Routes::deleteRoute));
        m.put("routes/deleteRoutes.php", auth(Routes::deleteRoutes));
        m.put("routes/addRoutePois.php", auth(Routes::addRoutePois));
        m.put("routes/deleteRouteItems.php", auth(Routes::deleteRouteItems));
        m.put("routes/deleteRouteItemsByIdPoi.php", auth(Routes::deleteRouteItemsByIdPoi));
        m.put("routes/createRouteFolder.php", auth(Routes::createRouteFolder));
        m.put("routes/updateRouteFolder.php", auth(Routes::updateRouteFolder));
        m.put("routes/moveItemsToFolder.php", auth(Routes::moveItemsToFolder));
        m.put("routes/moveItemsToRoute.php", auth(Routes::moveItemsToRoute));
        m.put("routes/getUserCreatedRoutes.php", Routes::getUserCreatedRoutes);
        m.put("routes/getUserSavedRoutes.php", auth(Routes::getUserSavedRoutes));
        m.put("routes/getRouteDetails.php", Routes::getRouteDetails);
        m.put("routes/getRouteGeoJson.php", Routes::getRouteGeoJson);
        m.put("routes/getRouteRoutingInfo.php", Routes::getRouteRoutingInfo);
        m.put("routes/getMapRoutes.php", Routes::getMapRoutes);
        m.put("routes/getRouteStatus.php", Routes::getRouteStatus);
        m.put("routes/getRouteRatings.php", Routes::getRouteRatings);
        m.put("routes/getRouteRatingsInfo.php", Routes::getRouteRatingsInfo);
        m.put("routes/setRouteRating.php", auth(Routes::setRouteRating));
        m.put("routes/setRouteRatingReported.php", auth(r -> Places.reportRating(r, r.store.routeRatings, "reportRouteRating")));
        m.put("routes/setRouteSaved.php", auth(Routes::setRouteSaved));
        m.put("routes/reportRoute.php", auth(r -> Users.report(r, "reportRoute", "idRoute", "reason")));
        m.put("promotions/asignRoutePromotedReward.php", auth(Routes::asignRoutePromotedReward));
        m.put("promotions/getPromotionInfo.php", Routes::getPromotionInfo);
    }

    /** The current user's route with the id in the given param, or null. */
    private static Store.Route mine(Req r, String param) {
        Store.Route rt = r.store.route(r.i(param, 0));
        return rt != null && rt.idOwner == r.me.id ? rt : null;
    }

    private static Set<Integer> ids(JsonArray a) {
        Set<Integer> ids = new HashSet<>();
        for (JsonElement e : a) ids.add(e.getAsInt());
        return ids;
    }

    private static Store.RouteItem item(Req r, int idPoi, int idFolder) {
        Store.RouteItem it = new Store.RouteItem();
        it.id = r.store.newId(); it.idPoi = idPoi; it.idFolder = idFolder;
        return it;
    }

    private static Store.Folder folder(Store.Route rt, int id) { return rt.folders.stream().filter(f -> f.id == id).findFirst().orElse(null); }

    // ---------------------------------------------------------------- editing

    static JsonObject createRoute(Req r) {
        String name = r.text("name").trim();
        if (name.isEmpty()) return rc(FAIL);
        Store.Route rt = new Store.Route();
        rt.id = r.store.newId(); rt.idOwner = r.me.id; rt.name = name; rt.description = r.text("description").trim(); rt.date = Store.now();
        for (JsonElement e : r.arr("poisCreate")) {
            int idPoi = e.getAsInt();
            if (r.store.place(idPoi) != null && rt.items.size() < rt.maxItems && rt.items.stream().noneMatch(it -> it.idPoi == idPoi))
                rt.items.add(item(r, idPoi, 0));
        }
        r.store.routes.add(rt);
        return ok(o("idRoute", String.valueOf(rt.id), "imageRoute", Views.routeImage(r, rt)));
    }

    static JsonObject updateRoute(Req r) {
        Store.Route rt = mine(r, "idRoute");
        String name = r.text("name").trim();
        if (rt == null || name.isEmpty()) return rc(FAIL);
        rt.name = name;
        rt.description = r.text("description").trim();
        return ok(o("name", enc(rt.name), "description", enc(rt.description), "image", Views.routeImage(r, rt)));
    }

    private static void delete(Req r, Store.Route rt) {
        r.store.routes.remove(rt);
        r.store.savedRoutes.removeIf(m -> m.idItem == rt.id);
    }

    static JsonObject deleteRoute(Req r) {
        Store.Route rt = mine(r, "idRoute");
        if (rt == null) return rc(FAIL);
        delete(r, rt);
        return ok();
    }

    /** Deletes the user's routes; data is the image of the newest route left ("" when none). */
    static JsonObject deleteRoutes(Req r) {
        Set<Integer> ids = ids(r.arr("idRoutes"));
        List<Store.Route> list = r.store.routes.stream().filter(rt -> ids.contains(rt.id) && rt.idOwner == r.me.id).collect(Collectors.toList());
        if (list.isEmpty()) return rc(FAIL);
        list.forEach(rt -> delete(r, rt));
        Store.Route last = r.store.routes.stream().filter(rt -> rt.idOwner == r.me.id).reduce((a, b) -> b).orElse(null);
        return ok(last == null ? "" : Views.routeImage(r, last));
    }

    /** Adds POIs (into folder idItem when given): 101 when all are already there, 112 when they do not fit. */
    static JsonObject addRoutePois(Req r) {
        Store.Route rt = mine(r, "idRoute");
        if (rt == null) return rc(FAIL);
        Store.Folder f = folder(rt, r.i("idItem", 0));
        List<Integer> add = new ArrayList<>();
        for (JsonElement e : r.arr("pois")) {
            int idPoi = e.getAsInt();
            if (r.store.place(idPoi) != null && !add.contains(idPoi) && rt.items.stream().noneMatch(it -> it.idPoi == idPoi)) add.add(idPoi);
        }
        if (add.isEmpty()) return rc(FAIL);
        if (rt.items.size() + add.size() > rt.maxItems) return rc(NO_SPACE);
        if (f != null && rt.items.stream().filter(it -> it.idFolder == f.id).count() + add.size() > f.maxItems) return rc(NO_SPACE);
        add.forEach(idPoi -> rt.items.add(item(r, idPoi, f == null ? 0 : f.id)));
        return ok();
    }

    /** Removes items by their item ids; data is the route's image afterwards. */
    static JsonObject deleteRouteItems(Req r) {
        Store.Route rt = mine(r, "idRoute");
        if (rt == null) return rc(FAIL);
        Set<Integer> ids = ids(r.arr("items"));
        rt.items.removeIf(it -> ids.contains(it.id));
        rt.folders.removeIf(f -> ids.contains(f.id));
        return ok(Views.routeImage(r, rt));
    }

    static JsonObject deleteRouteItemsByIdPoi(Req r) {
        Store.Route rt = mine(r, "idRoute");
        if (rt == null) return rc(FAIL);
        Set<Integer> ids = ids(r.arr("items"));
        rt.items.removeIf(it -> ids.contains(it.idPoi));
        return ok();
    }

    static JsonObject createRouteFolder(Req r) {
        Store.Route rt = mine(r, "idRoute");
        String name = r.text("name").trim();
        if (rt == null || name.isEmpty()) return rc(FAIL);
        Store.Folder f = new Store.Folder();
        f.id = r.store.newId(); f.name = name; f.description = r.text("description").trim();
        String img = r.upload("image", "routes");
        if (img != null) f.image = img;
        rt.folders.add(f);
        return ok(o("idFolder", String.valueOf(f.id)));
    }

    static JsonObject updateRouteFolder(Req r) {
        int id = r.i("idFolder", 0);
        Store.Folder f = r.store.routes.stream().filter(rt -> rt.idOwner == r.me.id).flatMap(rt -> rt.folders.stream())
                .filter(x -> x.id == id).findFirst().orElse(null);
        String name = r.text("name").trim();
        if (f == null || name.isEmpty()) return rc(FAIL);
        f.name = name;
        f.description = r.text("description").trim();
        String img = r.upload("image", "routes");
        if (img != null) f.image = img;
        return ok(o("name", enc(f.name), "description", enc(f.description), "image", r.img(f.image)));
    }

    /** Moves items into a folder of the route (0 = the route itself); 112 when the folder is full. */
    static JsonObject moveItemsToFolder(Req r) {
        Store.Route rt = mine(r, "idRoute");
        if (rt == null) return rc(FAIL);
        Store.Folder f = folder(rt, r.i("idFolder", 0));
        Set<Integer> ids = ids(r.arr("items"));
        List<Store.RouteItem> moving = rt.items.stream().filter(it -> ids.contains(it.id)).collect(Collectors.toList());
        if (moving.isEmpty()) return rc(FAIL);
        if (f != null && rt.items.stream().filter(it -> it.idFolder == f.id && !ids.contains(it.id)).count() + moving.size() > f.maxItems) return rc(NO_SPACE);
        moving.forEach(it -> it.idFolder = f == null ? 0 : f.id);
        return ok();
    }

    /** Moves items from the user's route holding them to route idRoute; 101 when all are already there. */
    static JsonObject moveItemsToRoute(Req r) {
        Store.Route target = mine(r, "idRoute");
        if (target == null) return rc(FAIL);
        Set<Integer> ids = ids(r.arr("items"));
        List<Store.RouteItem> moved = r.store.routes.stream().filter(from -> from.idOwner == r.me.id && from != target)
                .flatMap(from -> from.items.stream())
                .filter(it -> ids.contains(it.id) && target.items.stream().noneMatch(x -> x.idPoi == it.idPoi)).collect(Collectors.toList());
        if (moved.isEmpty()) return rc(FAIL);
        if (target.items.size() + moved.size() > target.maxItems) return rc(NO_SPACE);
        for (Store.RouteItem it : moved) {
            r.store.routes.forEach(from -> from.items.remove(it));
            it.idFolder = 0;
            target.items.add(it);
        }
        return ok();
    }

    // ---------------------------------------------------------------- lists

    /** order 0 = alphabetical, 1 = newest first, 2 = most visited first; otherwise newest first. */
    private static JsonObject routeList(Req r, List<Store.Route> list) {
        int order = r.i("order", -1);
        if (order == 0) list.sort(Comparator.comparing(rt -> rt.name, String.CASE_INSENSITIVE_ORDER));
        else if (order == 2) list.sort(Comparator.comparingInt((Store.Route rt) -> r.store.percentageVisited(r.meId(), rt)).reversed());
        else list.sort(Comparator.comparing((Store.Route rt) -> rt.date == null ? "" : rt.date).reversed());
        return list(page(list, r.i("offset", 0), 20), rt -> Views.routeRow(r, rt));
    }

    static JsonObject getUserCreatedRoutes(Req r) {
        int owner = r.i("idUser", r.meId()), except = r.i("idRoute", 0);
        return routeList(r, r.store.routes.stream().filter(rt -> rt.idOwner == owner && rt.id != except).collect(Collectors.toList()));
    }

    static JsonObject getUserSavedRoutes(Req r) {
        return routeList(r, r.store.savedRoutes.stream().filter(m -> m.idUser == r.me.id).map(m -> r.store.route(m.idItem))
                .filter(rt -> rt != null).collect(Collectors.toList()));
    }

    // ---------------------------------------------------------------- details and maps

    static JsonObject getRouteDetails(Req r) {
        Store.Route rt = r.store.route(r.i("idRoute", 0));
        if (rt == null) return rc(FAIL);
        Store s = r.store;
        int me = r.meId();
        Store.User owner = s.user(rt.idOwner);
        List<Store.Rating> mine = Views.ratingsOf(s.routeRatings, rt.id, true, me);
        JsonArray items = new JsonArray();
        for (Store.RouteItem it : rt.items) {
            Store.Place p = s.place(it.idPoi);
            if (p == null) continue;
            items.add(o("id", String.valueOf(it.id), "id_poi", String.valueOf(p.id), "name", enc(p.name), "image", r.img(p.image),
                    "visited", s.visited(me, p.id), "saved", Store.has(s.savedPois, me, p.id), "category", Views.categoryLabel(r, p),
                    "location", Places.location(r, p), "name_icon_map", p.category));
        }
        JsonObject d = o("id", String.valueOf(rt.id), "name", enc(rt.name), "description", enc(rt.description),
                "percentage_visited", s.percentageVisited(me, rt), "image", Views.routeImage(r, rt), "empty", rt.items.isEmpty(),
                "username", enc(owner == null ? "" : owner.username), "profile_pic", owner == null ? "" : r.img(owner.profilePic),
                "id_owner", String.valueOf(rt.idOwner), "total_pois", rt.items.size(), "max_items", rt.maxItems,
                "visited_pois", rt.items.stream().filter(it -> s.visited(me, it.idPoi)).count(),
                "total_ratings", Store.count(s.routeRatings, rt.id), "avg_rating", Store.avg(s.routeRatings, rt.id),
                "rated", !mine.isEmpty(), "saved", Store.has(s.savedRoutes, me, rt.id), "route_from_community", rt.idCommunity != 0,
                "tags", rt.tags, "items", items,
                "my_rating", arr(mine, x -> Views.rating(r, x, s.routeRatings)),
                "ratings", arr(Views.ratingsOf(s.routeRatings, rt.id, false, me), x -> Views.rating(r, x, s.routeRatings)));
        if (rt.promoted && rt.promotion != null) {
            Store.Promotion p = rt.promotion;
            d.add("promotion", o("id_user", String.valueOf(rt.idOwner), "name_promotion", enc(p.name), "reward_name", enc(p.rewardName),
                    "reward_description", enc(p.rewardDescription), "image_detail", r.img(p.imageDetail), "image_portada", r.img(p.imagePortada)));
        }
        return ok(d);
    }

    private static List<JsonObject> poiFeatures(Req r, List<Store.Place> pois) {
        return pois.stream().map(p -> Views.poiFeature(r, p)).collect(Collectors.toList());
    }

    static JsonObject getRouteGeoJson(Req r) {
        Store.Route rt = r.store.route(r.i("idRoute", 0));
        List<Store.Place> pois = rt == null ? List.of() : r.store.placesOf(rt);
        if (pois.isEmpty()) return rc(FAIL);
        JsonObject d = o("featureCollection", Views.collection(poiFeatures(r, pois)));
        if (pois.size() > 1) d.addProperty("polyline", Views.polyline(pois));
        Store.Community c = r.store.community(rt.idCommunity);
        if (c != null) d.add("community", Views.communityCollection(r, c));
        return ok(d);
    }

    static JsonObject getRouteRoutingInfo(Req r) {
        Store.Route rt = r.store.route(r.i("idRoute", 0));
        List<Store.Place> pois = rt == null ? List.of() : r.store.placesOf(rt);
        if (pois.isEmpty()) return rc(FAIL);
        Store.Place start = pois.get(0), finish = pois.get(pois.size() - 1);
        return ok(o("polyline", Views.polyline(pois), "featureCollection", Views.collection(poiFeatures(r, pois)),
                "featureCollectionSF", Views.startFinish(r, pois),
                "coordinatesStart", List.of(start.longitude, start.latitude), "coordinatesFinish", List.of(finish.longitude, finish.latitude)));
    }

    static JsonObject getMapRoutes(Req r) {
        double north = r.d("latNorth", 90), south = r.d("latSouth", -90), east = r.d("lngEast", 180), west = r.d("lngWest", -180);
        List<JsonObject> features = new ArrayList<>();
        for (Store.Route rt : r.store.routes) {
            List<Store.Place> pois = r.store.placesOf(rt);
            if (pois.isEmpty()) continue;
            Store.Place p = pois.get(0);
            if (p.latitude <= north && p.latitude >= south && p.longitude <= east && p.longitude >= west) features.add(Views.routeFeature(r, rt));
        }
        return features.isEmpty() ? rc(FAIL) : ok(Views.collection(features));
    }

    static JsonObject getRouteStatus(Req r) {
        Store.Route rt = r.store.route(r.i("idRoute", 0));
        if (rt == null) return rc(FAIL);
        return ok(o("pois", arr(r.store.placesOf(rt), p -> o("id", String.valueOf(p.id), "name", enc(p.name), "image", r.img(p.image),
                "visited", r.store.visited(r.meId(), p.id), "saved", Store.has(r.store.savedPois, r.meId(), p.id)))));
    }

    // ---------------------------------------------------------------- ratings

    static JsonObject getRouteRatings(Req r) {
        int id = r.i("idRoute", 0);
        List<Store.Rating> list = Views.ratingsOf(r.store.routeRatings, id, false, r.meId());
        return list(page(list, r.i("offset", 0), 10), x -> {
            Store.User u = r.store.user(x.idUser);
            return o("id", String.valueOf(x.id), "id_user", String.valueOf(x.idUser), "username", u == null ? "" : u.username,
                    "profile_pic", u == null ? "" : r.img(u.profilePic), "rating", x.rating, "comment", x.comment,
                    "tsinsert", Store.date(x.date) + " " + Store.hour(x.date));
        });
    }

    static JsonObject getRouteRatingsInfo(Req r) {
        int id = r.i("idRoute", 0);
        if (r.store.route(id) == null) return rc(FAIL);
        List<Store.Rating> all = r.store.routeRatings, mine = Views.ratingsOf(all, id, true, r.meId());
        return ok(o("total_ratings", Store.count(all, id), "avg_rating", Store.avg(all, id), "rated", !mine.isEmpty(),
                "my_rating", arr(mine, x -> Views.rating(r, x, all)),
                "ratings", arr(page(Views.ratingsOf(all, id, false, r.meId()), 0, 10), x -> Views.rating(r, x, all))));
    }

    static JsonObject setRouteRating(Req r) {
        Store.Route rt = r.store.route(r.i("idRoute", 0));
        if (rt == null) return rc(FAIL);
        Store.Rating x = Places.rate(r, r.store.routeRatings, rt.id);
        if (rt.idOwner != r.me.id) r.store.notify(6, rt.idOwner, r.me.id, rt.id, 0, 0);
        return ok(o("id_review", String.valueOf(x.id), "id_user", String.valueOf(r.me.id), "profile_pic", r.img(r.me.profilePic),
                "username", enc(r.me.username), "avg_rating", Store.avg(r.store.routeRatings, rt.id)));
    }

    // ---------------------------------------------------------------- saving and rewards

    static JsonObject setRouteSaved(Req r) {
        Store.Route rt = r.store.route(r.i("idRoute", 0));
        if (rt == null) return rc(FAIL);
        boolean saved = r.b("saved");
        boolean before = Store.has(r.store.savedRoutes, r.me.id, rt.id);
        Store.set(r.store.savedRoutes, r.me.id, rt.id, saved);
        if (saved && !before && rt.idOwner != r.me.id) r.store.notify(5, rt.idOwner, r.me.id, rt.id, 0, 0);
        return ok();
    }

    /** Gives the reward of a saved promoted route the user has fully visited. */
    static JsonObject asignRoutePromotedReward(Req r) {
        Store.Route rt = r.store.route(r.i("idRoute", 0));
        if (rt == null || !rt.promoted || r.store.percentageVisited(r.me.id, rt) < 100) return rc(FAIL);
        Store.set(r.store.rewards, r.me.id, rt.id, true);
        return ok();
    }

    /** promotion = a community id; answers the profile (user) that runs it. */
    static JsonObject getPromotionInfo(Req r) {
        Store.Community c = r.store.community(r.i("promotion", 0));
        if (c == null) return rc(FAIL);
        return ok(o("id_profile", String.valueOf(c.idProfile)));
    }
}
