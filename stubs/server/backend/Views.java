// Stand-in for the app's backend (test code): the JSON shapes several endpoints share (user rows,
// POI GeoJSON features, route cards, ratings, activities), built from the Store for the current user.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import static backend.Api.enc;
import static backend.Api.flag;
import static backend.Api.o;

/**
 * Builds the JSON objects that endpoint handlers return, reading the Store through the request and
 * setting the following, saved, visited and ownership flags from r.meId(). Map data is GeoJSON:
 * point puts longitude before latitude, feature wraps a geometry with its properties, and
 * routeFeature pins a route at its first POI. That route feature carries a precision-5 encoded
 * polyline of the route's POIs, where each point is written as its offset from the previous one.
 */
final class Views {

    private Views() {}

    /** A user in a list: followers, following, searches, blocked users. */
    static JsonObject userRow(Req r, Store.User u) {
        return o("id", String.valueOf(u.id), "username", enc(u.username), "full_name", enc(u.fullName),
                "profile_pic", r.img(u.profilePic),
                "following", r.store.follows(r.meId(), u.id),
                "private", u.isPrivate,
                "pending_follow_request", r.store.followRequest(r.meId(), u.id) != null);
    }

    /** Map pin state of a POI for the current user: locked, saved, visited or visited_saved. */
    static String poiType(Req r, Store.Place p) {
        boolean visited = r.store.visited(r.meId(), p.id), saved = Store.has(r.store.savedPois, r.meId(), p.id);
        return visited ? (saved ? "visited_saved" : "visited") : (saved ? "saved" : "locked");
    }

    static String categoryLabel(Req r, Store.Place p) {
        Store.Category c = r.store.category(p.category);
        return c == null ? p.category : c.label;
    }

    static JsonObject point(double lat, double lng) {
        JsonArray c = new JsonArray();
        c.add(lng);
        c.add(lat);
        return o("type", "Point", "coordinates", c);
    }

    static JsonObject feature(JsonObject geometry, JsonObject properties) {
        return o("type", "Feature", "geometry", geometry, "properties", properties);
    }

    static JsonObject collection(List<JsonObject> features) { return o("type", "FeatureCollection", "features", features); }

    /** A POI as a GeoJSON feature, as the maps read it. */
    static JsonObject poiFeature(Req r, Store.Place p) {
        Store.Community c = r.store.community(p.idCommunity);
        return feature(point(p.latitude, p.longitude), o(
                "id", String.valueOf(p.id), "title", p.name, "image", r.img(p.image),
                "avg_rating", Store.avg(r.store.poiRatings, p.id), "total_ratings", Store.count(r.store.poiRatings, p.id),
                "poi_category", categoryLabel(r, p), "name_icon_map", p.category, "type", poiType(r, p),
                "visited", flag(r.store.visited(r.meId(), p.id)), "saved", flag(Store.has(r.store.savedPois, r.meId(), p.id)),
                "promoted", r.store.promotedRoute(p) != null,
                "community_name", c == null ? "" : c.name, "community_image", c == null ? "" : r.img(c.profilePic),
                "selected", false, "symbol_sort_key", 0));
    }

    static JsonObject poiSmall(Req r, Store.Place p) {
        return o("id", String.valueOf(p.id), "name", enc(p.name), "image", r.img(p.image), "name_icon_map", p.category);
    }

    static String routeImage(Req r, Store.Route rt) {
        if (rt.image != null && !rt.image.isEmpty()) return r.img(rt.image);
        List<Store.Place> pois = r.store.placesOf(rt);
        return pois.isEmpty() ? "" : r.img(pois.get(0).image);
    }

    /** A route in the user's lists (created, saved, community). */
    static JsonObject routeRow(Req r, Store.Route rt) {
        Store.User owner = r.store.user(rt.idOwner);
        return o("id", String.valueOf(rt.id), "name", enc(rt.name), "image", routeImage(r, rt),
                "percentage_visited", r.store.percentageVisited(r.meId(), rt), "distance", r.store.length(rt),
                "num_items", rt.items.size(), "promoted", rt.promoted, "avg_rating", Store.avg(r.store.routeRatings, rt.id),
                "username_owner", enc(owner == null ? "" : owner.username), "profile_pic_owner", owner == null ? "" : r.img(owner.profilePic));
    }

    /** A route card on the explore screens. */
    static JsonObject routeCard(Req r, Store.Route rt) {
        Store.User owner = r.store.user(rt.idOwner);
        return o("id", String.valueOf(rt.id), "name", enc(rt.name), "image", routeImage(r, rt),
                "distance_route", r.store.length(rt), "avg_rating", Store.avg(r.store.routeRatings, rt.id),
                "num_items", rt.items.size(), "username", enc(owner == null ? "" : owner.username),
                "profile_pic", owner == null ? "" : r.img(owner.profilePic));
    }

    /** Google's polyline encoding (precision 5) of a path through the given POIs. */
    static String polyline(List<Store.Place> pois) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (Store.Place p : pois) {
            long lat = Math.round(p.latitude * 1e5), lng = Math.round(p.longitude * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** A route on a map: a point at its first POI, with its card data and its path. */
    static JsonObject routeFeature(Req r, Store.Route rt) {
        List<Store.Place> pois = r.store.placesOf(rt);
        Store.User owner = r.store.user(rt.idOwner);
        Store.Community c = r.store.community(rt.idCommunity);
        Store.Place first = pois.get(0);
        return feature(point(first.latitude, first.longitude), o(
                "id", String.valueOf(rt.id), "title", enc(rt.name), "image", routeImage(r, rt),
                "avg_rating", Store.avg(r.store.routeRatings, rt.id), "total_ratings", Store.count(r.store.routeRatings, rt.id),
                "distance", r.store.length(rt), "num_items", rt.items.size(),
                "owner_username", enc(owner == null ? "" : owner.username), "owner_profile_pic", owner == null ? "" : r.img(owner.profilePic),
                "is_mine", rt.idOwner == r.meId(), "promoted", rt.promoted,
                "community_name", c == null ? "" : c.name, "community_map_icon", c == null ? "" : r.img(c.profilePic),
                "show_community_icon", c != null, "name_icon_map", "hiking", "type", "route",
                "polyline", polyline(pois), "selected", false, "symbol_sort_key", 0));
    }

    /** A route's start and finish markers: its first and last POI features (one when they are the same). */
    static JsonObject startFinish(Req r, List<Store.Place> pois) {
        Store.Place start = pois.get(0), finish = pois.get(pois.size() - 1);
        return collection((start == finish ? List.of(start) : List.of(start, finish)).stream()
                .map(p -> poiFeature(r, p)).collect(Collectors.toList()));
    }

    /** A community as the one-feature collection the maps draw. */
    static JsonObject communityCollection(Req r, Store.Community c) {
        return collection(List.of(feature(point(c.latitude, c.longitude), o(
                "id", String.valueOf(c.id), "title", enc(c.name), "name_icon_map", c.nameIconMap, "image", r.img(c.profilePic)))));
    }

    static JsonObject activity(Req r, Store.Activity a) {
        Store.Community c = r.store.community(a.idCommunity);
        return o("product_code", a.productCode, "title", enc(a.title), "total_reviews", a.totalReviews,
                "average_rating", a.averageRating, "price", a.price, "price_discount", a.priceDiscount, "currency", a.currency,
                "image", r.img(a.image), "location", a.location, "product_url", a.productUrl,
                "has_discount", a.hasDiscount, "likely_sell_out", a.likelySellOut, "recommended", a.recommended,
                "name_community", enc(c == null ? "" : c.name));
    }

    /** A review of a POI or a route; first_review marks the item's earliest one. */
    static JsonObject rating(Req r, Store.Rating rt, List<Store.Rating> all) {
        Store.User u = r.store.user(rt.idUser);
        JsonObject o = o("id", String.valueOf(rt.id), "id_user", String.valueOf(rt.idUser),
                "username", enc(u == null ? "" : u.username), "profile_pic", u == null ? "" : r.img(u.profilePic),
                "rating", rt.rating, "comment", enc(rt.comment), "date", Store.date(rt.date), "hour", Store.hour(rt.date));
        Store.Rating first = all.stream().filter(x -> x.idItem == rt.idItem).findFirst().orElse(null);
        if (first == rt) o.addProperty("first_review", true);
        return o;
    }

    static List<Store.Rating> ratingsOf(List<Store.Rating> all, int idItem, boolean mine, int idUser) {
        return all.stream().filter(x -> x.idItem == idItem && (x.idUser == idUser) == mine).collect(Collectors.toList());
    }
}
