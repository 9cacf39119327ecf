// Stand-in for the app's backend (test code): the explore/*, ranking/* and activities/* endpoints —
// the explore feed groups and their "view more" lists, promoted cities, route search, the monthly
// rankings and the bookable activities.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import static backend.Api.*;

final class Explore {

    private Explore() {}

    static void register(Map<String, BackendServer.Endpoint> m) {
        m.put("explore/getExploreItems.php", Explore::getExploreItems);
        m.put("explore/getExploreCountryItems.php", r -> viewMore(r, p -> r.store.countryOf(p) != null && r.store.countryOf(p).id == r.i("idParent", 0)));
        m.put("explore/getExploreCityItems.php", r -> viewMore(r, p -> p.idCity == r.i("idParent", 0)));
        m.put("explore/getExploreCategoryItems.php", r -> viewMore(r, p -> r.store.category(p.category) != null && r.store.category(p.category).id == r.i("idParent", 0)));
        m.put("explore/getExploreRouteItems.php", r -> viewMore(r, p -> true));
        m.put("explore/getIdMapboxResults.php", Explore::getIdMapboxResults);
        m.put("explore/getPromotedCities.php", Explore::getPromotedCities);
        m.put("explore/getPromotedCityPois.php", Explore::getPromotedCityPois);
        m.put("explore/searchExploreRoutes.php", Explore::searchExploreRoutes);
        m.put("ranking/getRanking.php", Explore::getRanking);
        m.put("activities/getActivitiesByLocation.php", Explore::getActivitiesByLocation);
        m.put("activities/getActivitiesByText.php", Explore::getActivitiesByText);
        m.put("activities/getDestinationActivities.php", Explore::getDestinationActivities);
        m.put("activities/searchDestinations.php", Explore::searchDestinations);
    }

    /** Routes with items, best rated first. */
    private static List<Store.Route> routes(Req r, Predicate<Store.Place> anyPoi) {
        return r.store.routes.stream().filter(rt -> !rt.items.isEmpty() && r.store.placesOf(rt).stream().anyMatch(anyPoi))
                .sorted(Comparator.comparingDouble((Store.Route rt) -> Store.avg(r.store.routeRatings, rt.id)).reversed())
                .collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- explore feed

    private static JsonObject group(int id, int mainDesign, String designGroup, String subgroup, String infoType, String title, String subtitle,
                                    String icon, String idRelated, String nameRelated, int count) {
        return o("id", String.valueOf(id), "main_design", mainDesign, "design_group", designGroup, "subgroup", subgroup,
                "info_type", infoType, "item_type", infoType, "main_group", String.valueOf(id), "title", title, "subtitle", subtitle,
                "name_icon", icon, "info_extra_type", "", "id_related", idRelated, "name_related", nameRelated,
                "image_related", "", "count_items", String.valueOf(count));
    }

    private static JsonObject groupEntry(Req r, String id, String name, String image, List<Store.Place> pois) {
        return o("id", id, "name", enc(name), "total_items", pois.size(), "image", r.img(image),
                "pois", arr(page(pois, 0, 5), p -> Views.poiSmall(r, p)));
    }

    /**
     * The feed for the place searched (country or city) or, without a search, around the user; groups already sent
     * (historicItems) are left out and at most 10 are answered. Each page asked for is kept as an "explorePage" record
     * with the number of groups sent.
     */
    static JsonObject getExploreItems(Req r) {
        Store s = r.store;
        double lat = r.d("latitude", 0), lng = r.d("longitude", 0);
        int idSearch = r.i("idSearch", 0);
        Predicate<Store.Place> scope = r.b("searchCity") ? p -> p.idCity == idSearch
                : r.b("searchCountry") ? p -> s.countryOf(p) != null && s.countryOf(p).id == idSearch : p -> true;
        String scopeName = r.b("searchCity") && s.city(idSearch) != null ? s.city(idSearch).name
                : r.b("searchCountry") && s.country(idSearch) != null ? s.country(idSearch).name : "";
        List<Store.Place> places = s.places.stream().filter(scope)
                .sorted(Comparator.comparingDouble(p -> lat == 0 && lng == 0 ? 0 : Store.km(lat, lng, p.latitude, p.longitude)))
                .collect(Collectors.toList());
        List<Store.Route> routes = routes(r, scope);
        String related = idSearch == 0 ? "" : String.valueOf(idSearch);
        List<JsonObject> groups = new ArrayList<>();

        List<Store.Place> best = places.stream().sorted(Comparator.comparingDouble((Store.Place p) -> Store.avg(s.poiRatings, p.id)).reversed())
                .limit(3).collect(Collectors.toList());
        JsonObject special = group(1, 1, "0", "0", "1", "Destacados", scopeName, "", related, scopeName, best.size());
        special.add("pois", arr(best, p -> o("id", String.valueOf(p.id), "image", r.img(p.image))));
        groups.add(special);

        List<Store.City> cities = s.cities.stream().filter(c -> places.stream().anyMatch(p -> p.idCity == c.id)).collect(Collectors.toList());
        JsonObject gCities = group(2, 2, "1", "2", "2", "Ciudades", "Descubre sus lugares", "", related, scopeName, cities.size());
        gCities.add("cities", arr(cities, c -> groupEntry(r, String.valueOf(c.id), c.name, c.image, s.placesOfCity(c.id))));
        groups.add(gCities);

        List<Store.Country> countries = s.countries.stream().filter(c -> places.stream().anyMatch(p -> s.countryOf(p) == c)).collect(Collectors.toList());
        JsonObject gCountries = group(3, 2, "1", "1", "2", "Países", "Lugares por país", "", related, scopeName, countries.size());
        gCountries.add("countries", arr(countries, c -> groupEntry(r, String.valueOf(c.id), c.name, c.image,
                places.stream().filter(p -> s.countryOf(p) == c).collect(Collectors.toList()))));
        groups.add(gCountries);

        List<Store.Category> categories = s.categories.stream().filter(c -> places.stream().anyMatch(p -> p.category.equals(c.name))).collect(Collectors.toList());
        JsonObject gCategories = group(4, 2, "1", "3", "2", "Categorías", "Lugares por tipo", "", related, scopeName, categories.size());
        gCategories.add("categories", arr(categories, c -> groupEntry(r, String.valueOf(c.id), c.label, c.image,
                places.stream().filter(p -> p.category.equals(c.name)).collect(Collectors.toList()))));
        groups.add(gCategories);

        JsonArray mixed = new JsonArray();
        page(places, 0, 4).forEach(p -> mixed.add(o("id", String.valueOf(p.id), "name", enc(p.name), "image", r.img(p.image), "type", 1,
                "poi_category", p.category, "poi_status", Views.poiType(r, p))));
        page(routes, 0, 4).forEach(rt -> {
            Store.User owner = s.user(rt.idOwner);
            mixed.add(o("id", String.valueOf(rt.id), "name", enc(rt.name), "image", Views.routeImage(r, rt), "type", 2,
                    "owner_username", owner == null ? "" : owner.username, "owner_profile_pic", owner == null ? "" : r.img(owner.profilePic)));
        });
        JsonObject gMap = group(5, 2, "2", "0", "2", "En el mapa", "Lugares y rutas", "", related, scopeName, mixed.size());
        gMap.add("items", mixed);
        groups.add(gMap);

        JsonObject gNear = group(6, 2, "3", "0", "1", "Cerca de ti", "Lugares cercanos", "", related, scopeName, places.size());
        gNear.add("pois", arr(page(places, 0, 10), p -> Views.poiSmall(r, p)));
        groups.add(gNear);

        JsonObject gRoutes = group(7, 2, "3", "0", "2", "Rutas populares", "Las mejor valoradas", "", related, scopeName, routes.size());
        gRoutes.add("routes", arr(page(routes, 0, 10), rt -> Views.routeCard(r, rt)));
        groups.add(gRoutes);

        List<Store.User> top = s.users.stream().filter(s::active).sorted(Comparator.comparingInt(s::points).reversed()).limit(10).collect(Collectors.toList());
        JsonObject gUsers = group(8, 2, "4", "0", "0", "Ranking", "Exploradores del mes", "", "", "", top.size());
        gUsers.add("users", arr(top, u -> o("id", String.valueOf(u.id), "username", enc(u.username), "profile_pic", r.img(u.profilePic),
                "points", s.points(u), "level", s.level(u) == null ? 1 : s.level(u).level, "following", s.follows(r.meId(), u.id))));
        groups.add(gUsers);

        List<Store.Route> community = routes.stream().filter(rt -> rt.idCommunity != 0).collect(Collectors.toList());
        JsonObject gCommunity = group(9, 2, "5", "0", "2", "Rutas de comunidades", "Recomendadas por tu alojamiento", "", related, scopeName, community.size());
        gCommunity.add("routes", arr(community, rt -> Views.routeCard(r, rt)));
        groups.add(gCommunity);

        List<Store.Activity> activities = s.activities.stream().filter(a -> idSearch == 0 || places.stream().anyMatch(p -> p.idCity == a.idCity))
                .collect(Collectors.toList());
        JsonObject gActivities = group(10, 2, "6", "0", "0", "Actividades", "Reserva tu experiencia", "", related, scopeName, activities.size());
        gActivities.add("activities", arr(activities, a -> Views.activity(r, a)));
        groups.add(gActivities);

        Set<String> sent = new HashSet<>();
        for (JsonElement e : r.arr("historicItems")) sent.add(e.getAsJsonObject().get("id").getAsString());
        r.store.record("explorePage", r.meId(), Map.of("historicItems", String.valueOf(sent.size())));
        List<JsonObject> answer = groups.stream()
                .filter(g -> !sent.contains(g.get("id").getAsString()) && Integer.parseInt(g.get("count_items").getAsString()) > 0)
                .limit(10).collect(Collectors.toList());
        return ok(answer);
    }

    /** "View more" of a feed group: the routes through the group's POIs, a page of 20. */
    static JsonObject viewMore(Req r, Predicate<Store.Place> anyPoi) {
        List<Store.Route> list = routes(r, anyPoi);
        Collections.shuffle(list, new Random(r.i("seedRandomOrder", 0)));
        return ok(arr(page(list, r.i("from", 0), 20), rt -> Views.routeCard(r, rt)));
    }

    static JsonObject getIdMapboxResults(Req r) {
        String name = r.text("name").trim();
        if (r.s("typeSearch", "").equals("country")) {
            for (Store.Country c : r.store.countries) if (c.name.equalsIgnoreCase(name)) return ok(String.valueOf(c.id));
        } else {
            for (Store.City c : r.store.cities) if (c.name.equalsIgnoreCase(name)) return ok(String.valueOf(c.id));
        }
        return rc(FAIL);
    }

    private static List<Store.Place> discounted(Req r, int idCity) {
        return r.store.placesOfCity(idCity).stream().filter(p -> !p.titleDiscount.isEmpty()).collect(Collectors.toList());
    }

    private static JsonObject discountPoi(Req r, Store.Place p) {
        return o("id", String.valueOf(p.id), "name", p.name, "image", r.img(p.image), "title_discount", p.titleDiscount, "discount", p.discount);
    }

    /** Cities with POIs offering discounts; orderType 0 = alphabetical, 1 = nearest first. */
    static JsonObject getPromotedCities(Req r) {
        double lat = r.d("latitude", 0), lng = r.d("longitude", 0);
        List<Store.City> list = r.store.cities.stream().filter(c -> !discounted(r, c.id).isEmpty()).collect(Collectors.toList());
        if (r.i("orderType", 1) == 0) list.sort(Comparator.comparing(c -> c.name));
        else list.sort(Comparator.comparingDouble(c -> Store.km(lat, lng, c.latitude, c.longitude)));
        return ok(arr(page(list, r.i("from", 0), 20), c -> o("id", String.valueOf(c.id), "name", c.name,
                "count_items", String.valueOf(discounted(r, c.id).size()), "pois", arr(discounted(r, c.id), p -> discountPoi(r, p)))));
    }

    static JsonObject getPromotedCityPois(Req r) {
        return ok(arr(discounted(r, r.i("idCity", 0)), p -> discountPoi(r, p)));
    }

    static JsonObject searchExploreRoutes(Req r) {
        String text = r.text("text");
        List<Store.Route> list = r.store.routes.stream().filter(rt -> !rt.items.isEmpty() && matches(text, rt.name, rt.description)).collect(Collectors.toList());
        return ok(arr(page(list, r.i("from", 0), 20), rt -> {
            Store.User owner = r.store.user(rt.idOwner);
            return o("id", String.valueOf(rt.id), "name", enc(rt.name), "image", Views.routeImage(r, rt), "rating", Store.avg(r.store.routeRatings, rt.id),
                    "owner_username", enc(owner == null ? "" : owner.username), "owner_profile_pic", owner == null ? "" : r.img(owner.profilePic),
                    "total_items", String.valueOf(rt.items.size()));
        }));
    }

    // ---------------------------------------------------------------- rankings

    private static boolean thisMonth(String stamp) { return stamp != null && YearMonth.from(Store.time(stamp)).equals(YearMonth.now()); }

    /** type monthly_pois (10 points a visit this month), monthly_routes (routes created this month) or following (me and who I follow). */
    static JsonObject getRanking(Req r) {
        Store s = r.store;
        String type = r.s("type", "monthly_pois");
        boolean byRoutes = type.equals("monthly_routes");
        ToIntFunction<Store.User> score = byRoutes
                ? u -> (int) s.routes.stream().filter(rt -> rt.idOwner == u.id && thisMonth(rt.date)).count()
                : type.equals("following") ? s::points
                : u -> 10 * (int) s.visits.stream().filter(v -> v.idUser == u.id && thisMonth(v.date)).count();
        List<Store.User> users = s.users.stream().filter(u -> s.active(u) && !u.company
                && (!type.equals("following") || u.id == r.meId() || s.follows(r.meId(), u.id)))
                .sorted(Comparator.comparingInt(score).reversed().thenComparingInt(u -> u.id)).collect(Collectors.toList());
        String key = byRoutes ? "routes" : "points";
        JsonArray ranking = new JsonArray();
        JsonElement mine = el(false);
        for (int i = 0; i < users.size(); i++) {
            Store.User u = users.get(i);
            Store.Level lv = s.level(u);
            JsonObject row = o("pos", String.valueOf(i + 1), "id", String.valueOf(u.id), "username", enc(u.username), "full_name", enc(u.fullName),
                    "profile_pic", r.img(u.profilePic), "level", String.valueOf(lv == null ? 1 : lv.level), key, String.valueOf(score.applyAsInt(u)));
            if (i < 50) ranking.add(row);
            if (u.id == r.meId()) mine = row;
        }
        JsonObject d = o("total_users", String.valueOf(users.size()), "user_position", mine, "ranking", ranking);
        if (byRoutes) d.addProperty("num_routes", String.valueOf(users.stream().mapToInt(score).sum()));
        return ok(d);
    }

    // ---------------------------------------------------------------- activities

    /** sort 0 = recommended first, 1 = price (order 1 ascending, 0 descending), 2 = most reviewed. */
    private static List<Store.Activity> sorted(Req r, List<Store.Activity> list) {
        int sort = r.i("sort", 0), order = r.i("order", 1);
        if (sort == 0) list.sort(Comparator.comparing((Store.Activity a) -> !a.recommended));
        if (sort == 1) list.sort(order == 1 ? Comparator.comparingDouble(a -> a.price) : Comparator.comparingDouble((Store.Activity a) -> a.price).reversed());
        if (sort == 2) list.sort(Comparator.comparingInt((Store.Activity a) -> a.totalReviews).reversed());
        return list;
    }

    /** An activity as the activities screen reads it: the title as plain text (that screen does not URL-decode it). */
    private static JsonObject listedActivity(Req r, Store.Activity a) {
        JsonObject o = Views.activity(r, a);
        o.addProperty("title", a.title);
        return o;
    }

    /** A page where "from" counts from 1, as the activities screen sends it. */
    private static JsonObject activityPage(Req r, List<Store.Activity> list) {
        return list(page(sorted(r, list), Math.max(0, r.i("from", 1) - 1), 20), a -> listedActivity(r, a));
    }

    static JsonObject getActivitiesByLocation(Req r) {
        double lat = r.d("latitude", 0), lng = r.d("longitude", 0);
        return list(sorted(r, r.store.activities.stream().filter(a -> Store.km(lat, lng, a.latitude, a.longitude) <= 50).collect(Collectors.toList())),
                a -> listedActivity(r, a));
    }

    static JsonObject getActivitiesByText(Req r) {
        String text = r.text("text");
        return activityPage(r, r.store.activities.stream().filter(a -> {
            Store.City c = r.store.city(a.idCity);
            return matches(text, a.title, a.location, c == null ? null : c.name);
        }).collect(Collectors.toList()));
    }

    static JsonObject getDestinationActivities(Req r) {
        int city = r.i("id", 0);
        return activityPage(r, r.store.activities.stream().filter(a -> a.idCity == city).collect(Collectors.toList()));
    }

    /** Destinations are the seeded cities. */
    static JsonObject searchDestinations(Req r) {
        String text = r.text("text");
        List<Store.City> list = r.store.cities.stream().filter(c -> matches(text, c.name)).collect(Collectors.toList());
        return list(list, c -> o("id", String.valueOf(c.id), "name_destination", c.name, "location", r.store.country(c.idCountry).name));
    }
}
