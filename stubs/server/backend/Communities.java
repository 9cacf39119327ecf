// Stand-in for the app's backend (test code): the communities/* endpoints — community pages, their
// map, routes, activities and restaurants, joining (also by code), stay dates and reviews.
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static backend.Api.*;
import static backend.BackendServer.auth;

final class Communities {

    private Communities() {}

    static void register(Map<String, BackendServer.Endpoint> m) {
        m.put("communities/getCommunity.php", Communities::getCommunity);
        m.put("communities/getCommunityMap.php", Communities::getCommunityMap);
        m.put("communities/getCommunityRoutes.php", r -> with(r, c -> ok(arr(routes(r, c), rt -> route(r, rt)))));
        m.put("communities/getCommunityActivities.php", r -> with(r, c -> ok(arr(activities(r, c), a -> Views.activity(r, a)))));
        m.put("communities/getCommunityRestaurants.php", r -> with(r, c -> ok(arr(restaurants(r, c), x -> restaurant(r, x)))));
        m.put("communities/getUserCommunities.php", auth(Communities::getUserCommunities));
        m.put("communities/setJoinCommunity.php", auth(Communities::setJoinCommunity));
        m.put("communities/setJoinCommunityByCode.php", Communities::setJoinCommunityByCode);
        m.put("communities/setGuestStayDates.php", auth(r -> with(r, c -> Users.report(r, "guestStay", "idCommunity", "dateJoin", "dateLeave"))));
        m.put("communities/setCommunityReview.php", auth(r -> with(r, c -> Users.report(r, "communityReview", "idCommunity", "review"))));
    }

    interface WithCommunity { JsonObject handle(Store.Community c) throws Exception; }

    /** Runs the handler for the community in idCommunity, or answers 101 when there is none. */
    private static JsonObject with(Req r, WithCommunity h) throws Exception {
        Store.Community c = r.store.community(r.i("idCommunity", 0));
        return c == null ? rc(FAIL) : h.handle(c);
    }

    private static List<Store.Route> routes(Req r, Store.Community c) {
        return c.routes.stream().map(r.store::route).filter(rt -> rt != null && !rt.items.isEmpty()).collect(Collectors.toList());
    }

    private static List<Store.Activity> activities(Req r, Store.Community c) {
        return r.store.activities.stream().filter(a -> a.idCommunity == c.id).collect(Collectors.toList());
    }

    private static List<Store.Restaurant> restaurants(Req r, Store.Community c) {
        return r.store.restaurants.stream().filter(x -> x.idCommunity == c.id).collect(Collectors.toList());
    }

    private static JsonObject route(Req r, Store.Route rt) {
        return o("id", String.valueOf(rt.id), "name", enc(rt.name), "image", Views.routeImage(r, rt), "distance", r.store.length(rt),
                "avg_rating", Store.avg(r.store.routeRatings, rt.id), "num_items", rt.items.size(),
                "percentage_visited", r.store.percentageVisited(r.meId(), rt));
    }

    private static JsonObject restaurant(Req r, Store.Restaurant x) {
        return o("id", String.valueOf(x.id), "name", enc(x.name), "image", r.img(x.image), "url", x.url);
    }

    static JsonObject getCommunity(Req r) throws Exception {
        return with(r, c -> {
            boolean member = c.members.contains(r.meId());
            boolean reviewed = r.store.records("communityReview").stream()
                    .anyMatch(x -> x.idUser == r.meId() && String.valueOf(c.id).equals(x.fields.get("idCommunity")));
            List<Store.Route> routes = routes(r, c);
            List<Store.Activity> activities = activities(r, c);
            List<Store.Restaurant> restaurants = restaurants(r, c);
            return ok(o("id", String.valueOf(c.id), "name", enc(c.name), "type", String.valueOf(c.type),
                    "profile_pic", r.img(c.profilePic), "cover_pic", r.img(c.coverPic),
                    "description_title", enc(c.descriptionTitle), "description", enc(c.description),
                    "website", enc(c.website), "web_alias", enc(c.webAlias), "location", c.location,
                    "is_member", member, "num_members", c.members.size(),
                    "latitude", String.valueOf(c.latitude), "longitude", String.valueOf(c.longitude),
                    "total_routes", routes.size(), "total_activities", activities.size(), "total_restaurants", restaurants.size(),
                    "show_review_dialog", member && !reviewed,
                    "routes", arr(routes, rt -> route(r, rt)),
                    "activities", arr(activities, a -> Views.activity(r, a)),
                    "restaurants", arr(restaurants, x -> restaurant(r, x))));
        });
    }

    /** The community map: its POIs, routes (with their start and finish), activities and restaurants as feature collections, with bounds around them. */
    static JsonObject getCommunityMap(Req r) throws Exception {
        return with(r, c -> {
            List<Store.Place> pois = c.pois.stream().map(r.store::place).filter(p -> p != null).collect(Collectors.toList());
            List<Store.Route> routes = routes(r, c);
            List<double[]> points = new ArrayList<>();
            points.add(new double[]{c.latitude, c.longitude});
            pois.forEach(p -> points.add(new double[]{p.latitude, p.longitude}));
            routes.forEach(rt -> r.store.placesOf(rt).forEach(p -> points.add(new double[]{p.latitude, p.longitude})));
            double south = points.stream().mapToDouble(p -> p[0]).min().orElse(0), north = points.stream().mapToDouble(p -> p[0]).max().orElse(0);
            double west = points.stream().mapToDouble(p -> p[1]).min().orElse(0), east = points.stream().mapToDouble(p -> p[1]).max().orElse(0);
            List<JsonObject> activities = activities(r, c).stream().map(a -> Views.feature(Views.point(a.latitude, a.longitude), o(
                    "id", a.productCode, "name", enc(a.title), "image", r.img(a.image), "location", a.location, "price", a.price,
                    "average_rating", a.averageRating, "total_reviews", a.totalReviews, "product_url", a.productUrl,
                    "selected", false, "symbol_sort_key", 0))).collect(Collectors.toList());
            List<JsonObject> restaurants = restaurants(r, c).stream().map(x -> Views.feature(Views.point(x.latitude, x.longitude), o(
                    "id", String.valueOf(x.id), "name", enc(x.name), "image", r.img(x.image), "url", x.url, "location", x.location,
                    "selected", false, "symbol_sort_key", 0))).collect(Collectors.toList());
            return ok(o("bounds_south_west_lat", String.valueOf(south), "bounds_south_west_lng", String.valueOf(west),
                    "bounds_north_east_lat", String.valueOf(north), "bounds_north_east_lng", String.valueOf(east),
                    "bounds_zoom", String.valueOf(c.boundsZoom),
                    "pois", Views.collection(pois.stream().map(p -> Views.poiFeature(r, p)).collect(Collectors.toList())),
                    "routes", Views.collection(routes.stream().map(rt -> routeFeature(r, rt)).collect(Collectors.toList())),
                    "activities", Views.collection(activities), "restaurants", Views.collection(restaurants),
                    "community", Views.communityCollection(r, c)));
        });
    }

    /** A route on the community map also carries its start and finish markers, which the map draws when it is tapped. */
    private static JsonObject routeFeature(Req r, Store.Route rt) {
        JsonObject f = Views.routeFeature(r, rt);
        f.getAsJsonObject("properties").add("featureCollectionSF", Views.startFinish(r, r.store.placesOf(rt)));
        return f;
    }

    static JsonObject getUserCommunities(Req r) {
        List<Store.Community> list = r.store.communities.stream().filter(c -> c.members.contains(r.me.id)).collect(Collectors.toList());
        return list(list, c -> o("id", String.valueOf(c.id), "name", enc(c.name), "profile_pic", r.img(c.profilePic), "location", c.location));
    }

    static JsonObject setJoinCommunity(Req r) throws Exception {
        return with(r, c -> {
            c.members.remove(Integer.valueOf(r.me.id));
            if (r.b("join")) c.members.add(r.me.id);
            return ok();
        });
    }

    /**
     * Finds the community by its code. data = the community id. Joining is left to the community
     * screen the callers open with it (joinCommunity), which asks a hotel's guest for the stay dates.
     */
    static JsonObject setJoinCommunityByCode(Req r) {
        String code = r.s("code", "").trim();
        Store.Community c = r.store.communities.stream().filter(x -> x.code.equalsIgnoreCase(code)).findFirst().orElse(null);
        if (c == null) return rc(FAIL);
        return ok(String.valueOf(c.id));
    }
}
