// Stand-in for the app's backend (test code): the places/* endpoints — map POIs (GeoJSON), POI
// details, saving, visiting (with route rewards), ratings, the gallery lists, search, suggestions —
// and the Mapbox geocoding GET answered from the seeded cities and countries.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static backend.Api.*;
import static backend.BackendServer.auth;

final class Places {

    private Places() {}

    /** Distance (km) within which a POI counts as near (the app's DISTANCE_VISITABLE is 100 m). */
    static final double NEAR_KM = 0.1;

    static void register(Map<String, BackendServer.Endpoint> m) {
        m.put("places/getMapPois.php", Places::getMapPois);
        m.put("places/getPoiDetails.php", Places::getPoiDetails);
        m.put("places/getPoiRelatedItems.php", Places::getPoiRelatedItems);
        m.put("places/getPoiDescriptionByLanguage.php", Places::getPoiDescriptionByLanguage);
        m.put("places/getPoiTranslation.php", Translator::getPoiTranslation);
        m.put("places/getPoiAudio.php", Speech::getPoiAudio);
        m.put("places/searchMapPois.php", Places::searchMapPois);
        m.put("places/setPoiVisited.php", auth(Places::setPoiVisited));
        m.put("places/setPoiSaved.php", auth(Places::setPoiSaved));
        m.put("places/setPoiRating.php", auth(Places::setPoiRating));
        m.put("places/setPoiRatingReported.php", auth(r -> reportRating(r, r.store.poiRatings, "reportPoiRating")));
        m.put("places/reportPoi.php", auth(r -> Users.report(r, "reportPoi", "idPoi", "reason", "comment")));
        m.put("places/checkNearPoi.php", auth(Places::checkNearPoi));
        m.put("places/getAddressFromLatLng.php", Places::getAddressFromLatLng);
        m.put("places/getMoreInfoPossiblePoiNominatim.php", Places::getMoreInfoPossiblePoiNominatim);
        m.put("places/getPossibleWikipediaPois.php", Places::getPossibleWikipediaPois);
        m.put("places/setSuggestedPoi.php", auth(r -> keepProposal(r, "suggestedPoi")));
        m.put("places/editPoi.php", auth(r -> keepProposal(r, "editPoi")));
        m.put("places/getUserCountries.php", r -> countries(r, 0));
        m.put("places/getUserContinentCountries.php", r -> countries(r, r.i("idContinent", 0)));
        m.put("places/getUserCountryCities.php", r -> cities(r, r.i("idCountry", 0)));
        m.put("places/getUserCities.php", r -> cities(r, 0));
        m.put("places/getUserCityPois.php", r -> pois(r, r.i("idCity", 0)));
        m.put("places/getUserPois.php", r -> pois(r, 0));
    }

    static String location(Req r, Store.Place p) {
        Store.City c = r.store.city(p.idCity);
        Store.Country co = r.store.countryOf(p);
        return (c == null ? "" : c.name) + (co == null ? "" : ", " + co.name);
    }

    // ---------------------------------------------------------------- map

    static JsonObject getMapPois(Req r) {
        double north = r.d("latNorth", 90), south = r.d("latSouth", -90), east = r.d("lngEast", 180), west = r.d("lngWest", -180);
        Set<String> categories = new HashSet<>();
        for (JsonElement e : r.arr("categories")) if (r.store.category(e.getAsString()) != null) categories.add(e.getAsString());
        boolean fVisited = r.b("filterVisited"), fSaved = r.b("filterSaved"), fLocked = r.b("filterLocked");
        List<JsonObject> features = new ArrayList<>();
        for (Store.Place p : r.store.places) {
            if (p.latitude > north || p.latitude < south || p.longitude > east || p.longitude < west) continue;
            if (!categories.isEmpty() && !categories.contains(p.category)) continue;
            boolean visited = r.store.visited(r.meId(), p.id), saved = Store.has(r.store.savedPois, r.meId(), p.id);
            if ((fVisited || fSaved || fLocked) && !((fVisited && visited) || (fSaved && saved) || (fLocked && !visited))) continue;
            features.add(Views.poiFeature(r, p));
        }
        return features.isEmpty() ? rc(FAIL) : ok(Views.collection(features));
    }

    // ---------------------------------------------------------------- POI details

    static Store.Description description(Store.Place p, String language) {
        return p.descriptions.stream().filter(d -> d.language.equals(language)).findFirst().orElse(null);
    }

    static JsonObject sections(Store.Description d) {
        JsonObject o = new JsonObject();
        for (Store.Section s : d.sections) o.add(s.title, o("description", s.description, "url_section", s.url == null ? "" : s.url));
        return o;
    }

    static JsonObject getPoiDetails(Req r) {
        Store.Place p = r.store.place(r.i("idPoi", 0));
        if (p == null) return rc(FAIL);
        Store s = r.store;
        Store.Community c = s.community(p.idCommunity);
        List<Store.Rating> mine = Views.ratingsOf(s.poiRatings, p.id, true, r.meId());
        Store.Description own = description(p, p.language);
        JsonArray languages = new JsonArray();
        // The languages the POI has text in; each but its own carries its text as a translation.
        for (Store.Language l : s.languages) {
            Store.Description d = description(p, l.language);
            if (d == null) continue;
            languages.add(o("id", String.valueOf(l.id), "language", l.language, "native_language", l.nativeName,
                    "wikipedia", true, "name_wikipedia", l.language, "translation", !l.language.equals(p.language),
                    "name", d.name, "url_wiki", d.url == null ? "" : d.url, "sections", sections(d)));
        }
        JsonObject d = o("id", String.valueOf(p.id), "name", p.name, "name_subtype", Views.categoryLabel(r, p), "name_icon_map", p.category,
                "location", enc(location(r, p)), "architect", enc(p.architect), "year_construction", enc(p.yearConstruction),
                "recommended_by_community", c != null, "community_name", enc(c == null ? "" : c.name), "community_id", String.valueOf(p.idCommunity),
                "image", r.img(p.image),
                "images", arr(p.images, i -> o("image", r.img(i.image), "user", i.user, "comment", i.comment,
                        "date_upload", i.date, "license", i.license, "license_url", i.licenseUrl)),
                "avg_rating", Store.avg(s.poiRatings, p.id), "total_ratings", Store.count(s.poiRatings, p.id),
                "rated", !mine.isEmpty(), "user_rating", mine.isEmpty() ? 0 : mine.get(0).rating,
                "my_rating", arr(mine, x -> Views.rating(r, x, s.poiRatings)),
                "ratings", arr(Views.ratingsOf(s.poiRatings, p.id, false, r.meId()), x -> Views.rating(r, x, s.poiRatings)),
                "visited", s.visited(r.meId(), p.id), "saved", Store.has(s.savedPois, r.meId(), p.id), "type", Views.poiType(r, p),
                "total_visited", s.visits.stream().filter(v -> v.idItem == p.id).count(),
                "latitude", p.latitude, "longitude", p.longitude, "language_selected", p.language,
                "website", p.website, "phone", p.phone, "accessibility", p.accessibility,
                "languages", languages);
        if (own != null) d.add("sections", sections(own));
        if (p.area != null) d.addProperty("area", p.area);
        if (!p.tags.isEmpty()) d.add("tags", el(p.tags));
        if (!p.tagsProtection.isEmpty()) d.add("tags_protection", el(p.tagsProtection));
        Store.Route promoted = s.promotedRoute(p);
        d.addProperty("promoted", promoted != null);
        if (promoted != null) d.add("promotion", o("route_promoted_id", String.valueOf(promoted.id),
                "code_received", Store.has(s.rewards, r.meId(), promoted.id)));
        return ok(d);
    }

    static JsonObject getPoiRelatedItems(Req r) {
        Store.Place p = r.store.place(r.i("idPoi", 0));
        if (p == null) return rc(FAIL);
        JsonArray a = new JsonArray();
        r.store.routes.stream().filter(rt -> rt.items.stream().anyMatch(it -> it.idPoi == p.id)).limit(r.i("maxRouteItems", 3))
                .forEach(rt -> a.add(o("id", String.valueOf(rt.id), "image", Views.routeImage(r, rt), "rating", Store.avg(r.store.routeRatings, rt.id),
                        "location", String.valueOf(rt.items.size()), "name", enc(rt.name), "type", 1)));
        r.store.places.stream().filter(x -> x != p)
                .sorted(Comparator.comparingDouble(x -> Store.km(p.latitude, p.longitude, x.latitude, x.longitude)))
                .limit(r.i("maxItems", 5))
                .forEach(x -> a.add(o("id", String.valueOf(x.id), "image", r.img(x.image), "rating", Store.avg(r.store.poiRatings, x.id),
                        "location", enc(location(r, x)), "name", x.name, "category", x.category, "type", 2)));
        return ok(a);
    }

    static JsonObject getPoiDescriptionByLanguage(Req r) {
        Store.Place p = r.store.place(r.i("idPoi", 0));
        if (p == null) return rc(FAIL);
        String language = r.s("languageWiki", "");
        int idLanguage = r.i("idLanguage", 0);
        for (Store.Language l : r.store.languages) if (l.id == idLanguage && language.isEmpty()) language = l.language;
        Store.Description d = description(p, language);
        if (d == null) return rc(FAIL);
        return ok(o("name", d.name, "sections", sections(d)));
    }

    // ---------------------------------------------------------------- user actions on POIs

    /** Records the visit; rc 118 with the reward when it completes a saved promoted route. */
    static JsonObject setPoiVisited(Req r) {
        Store.Place p = r.store.place(r.i("idPoi", 0));
        if (p == null || r.store.visited(r.me.id, p.id)) return rc(FAIL);
        Store s = r.store;
        Store.Level before = s.level(r.me);
        Store.set(s.visits, r.me.id, p.id, true);
        Store.Level after = s.level(r.me);
        if (before != null && after != null && after.level > before.level) s.notify(8, r.me.id, 0, 0, 0, after.level);
        for (Store.Route rt : s.routes) {
            if (!rt.promoted || !Store.has(s.savedRoutes, r.me.id, rt.id) || Store.has(s.rewards, r.me.id, rt.id)) continue;
            if (rt.items.stream().noneMatch(it -> it.idPoi == p.id) || s.percentageVisited(r.me.id, rt) < 100) continue;
            Store.set(s.rewards, r.me.id, rt.id, true);
            Store.User owner = s.user(rt.idOwner);
            return rc(REWARD, o("routeId", String.valueOf(rt.id), "routeName", enc(rt.name), "ownerName", enc(owner == null ? "" : owner.username),
                    "icon", r.img(rt.promotion == null ? "" : rt.promotion.icon), "rewardName", enc(rt.promotion == null ? "" : rt.promotion.rewardName)));
        }
        return ok();
    }

    static JsonObject setPoiSaved(Req r) {
        Store.Place p = r.store.place(r.i("idPoi", 0));
        if (p == null) return rc(FAIL);
        Store.set(r.store.savedPois, r.me.id, p.id, r.b("saved"));
        return ok();
    }

    /** Creates or replaces the user's rating of an item. */
    static Store.Rating rate(Req r, List<Store.Rating> ratings, int idItem) {
        ratings.removeIf(x -> x.idItem == idItem && x.idUser == r.me.id);
        Store.Rating rt = new Store.Rating();
        rt.id = r.store.newId(); rt.idUser = r.me.id; rt.idItem = idItem;
        rt.rating = r.d("rating", 0); rt.comment = r.text("comment").trim(); rt.date = Store.now();
        ratings.add(rt);
        return rt;
    }

    static JsonObject setPoiRating(Req r) {
        Store.Place p = r.store.place(r.i("idPoi", 0));
        if (p == null) return rc(FAIL);
        Store.Rating rt = rate(r, r.store.poiRatings, p.id);
        return ok(o("id_review", String.valueOf(rt.id), "id_user", String.valueOf(r.me.id), "profilePic", r.img(r.me.profilePic),
                "username", enc(r.me.username), "avg_rating", Store.avg(r.store.poiRatings, p.id)));
    }

    static JsonObject reportRating(Req r, List<Store.Rating> ratings, String kind) {
        int id = r.i("idRating", 0);
        Store.Rating rt = ratings.stream().filter(x -> x.id == id).findFirst().orElse(null);
        if (rt == null) return rc(FAIL);
        rt.reported = true;
        return Users.report(r, kind, "idRating", "reason");
    }

    static JsonObject checkNearPoi(Req r) {
        double lat = r.d("latitude", 0), lng = r.d("longitude", 0);
        boolean near = r.store.places.stream().anyMatch(p -> !r.store.visited(r.me.id, p.id) && Store.km(lat, lng, p.latitude, p.longitude) <= NEAR_KM);
        return near ? ok() : rc(FAIL);
    }

    /** Keeps a new-POI suggestion or an edit proposal, with its uploaded images, for review. */
    static JsonObject keepProposal(Req r, String kind) {
        Map<String, String> fields = new HashMap<>();
        r.p.forEach((k, v) -> fields.put(k, r.text(k)));
        for (String part : new ArrayList<>(r.files.keySet())) fields.put("file:" + part, r.upload(part, "places"));
        r.store.record(kind, r.me.id, fields);
        return ok();
    }

    // ---------------------------------------------------------------- reverse geocoding (seeded cities)

    static Store.City nearestCity(Req r, double lat, double lng, double maxKm) {
        return r.store.cities.stream().filter(c -> Store.km(lat, lng, c.latitude, c.longitude) <= maxKm)
                .min(Comparator.comparingDouble(c -> Store.km(lat, lng, c.latitude, c.longitude))).orElse(null);
    }

    static JsonObject getAddressFromLatLng(Req r) {
        Store.City c = nearestCity(r, r.d("lat", 0), r.d("lng", 0), 30);
        if (c == null) return rc(FAIL, o("message_error", "Error Nominatim"));
        return ok(o("address", c.name + ", " + r.store.country(c.idCountry).name));
    }

    static JsonObject getMoreInfoPossiblePoiNominatim(Req r) {
        Store.City c = nearestCity(r, r.d("latitude", 0), r.d("longitude", 0), 30);
        if (c == null) return rc(FAIL, o("message_error", "Error Nominatim"));
        String country = r.store.country(c.idCountry).name;
        return ok(o("architect", "", "website", "", "opening_hours", "", "accessibility", "",
                "city", c.name, "country", country, "address", c.name + ", " + country));
    }

    static JsonObject getPossibleWikipediaPois(Req r) {
        double lat = r.d("lat", 0), lng = r.d("lng", 0);
        List<Store.WikiCandidate> list = r.store.wikiCandidates.stream()
                .filter(w -> Store.km(lat, lng, w.lat, w.lng) <= 2 && r.store.places.stream().noneMatch(p -> p.name.equalsIgnoreCase(w.name)))
                .sorted(Comparator.comparingDouble(w -> Store.km(lat, lng, w.lat, w.lng))).collect(Collectors.toList());
        return list(list, w -> o("idWikidata", w.idWikidata, "image", r.img(w.image), "name", w.name, "names", w.names,
                "lat", w.lat, "lng", w.lng, "distance", Math.round(Store.km(lat, lng, w.lat, w.lng) * 1000)));
    }

    // ---------------------------------------------------------------- search

    static JsonObject searchPoi(Req r, Store.Place p) {
        return o("type", "POI", "id", String.valueOf(p.id), "name", p.name, "description", enc(location(r, p)),
                "latitude", String.valueOf(p.latitude), "longitude", String.valueOf(p.longitude),
                "category", p.category, "feature", Views.poiFeature(r, p));
    }

    static JsonObject searchRoute(Req r, Store.Route rt) {
        Store.Place first = r.store.placesOf(rt).get(0);
        Store.User owner = r.store.user(rt.idOwner);
        return o("type", "route", "id", String.valueOf(rt.id), "name", enc(rt.name), "description", enc(owner == null ? "" : owner.username),
                "latitude", String.valueOf(first.latitude), "longitude", String.valueOf(first.longitude), "feature", Views.routeFeature(r, rt));
    }

    static JsonObject searchMapPois(Req r) {
        String text = r.text("text").trim();
        if (text.isEmpty()) return rc(FAIL);
        double lat = r.d("latitude", 0), lng = r.d("longitude", 0);
        JsonArray a = new JsonArray();
        for (Store.City c : r.store.cities)
            if (matches(text, c.name)) a.add(o("type", "city", "id", String.valueOf(c.id), "name", c.name, "country", r.store.country(c.idCountry).name,
                    "latitude", String.valueOf(c.latitude), "longitude", String.valueOf(c.longitude)));
        for (Store.Country c : r.store.countries)
            if (matches(text, c.name)) a.add(o("type", "country", "id", String.valueOf(c.id), "name", c.name, "country", c.name,
                    "latitude", String.valueOf(c.latitude), "longitude", String.valueOf(c.longitude)));
        if (r.b("typeMapRoutes")) {
            r.store.routes.stream().filter(rt -> !rt.items.isEmpty() && matches(text, rt.name)).forEach(rt -> a.add(searchRoute(r, rt)));
        } else {
            r.store.places.stream().filter(p -> matches(text, p.name))
                    .sorted(Comparator.comparingDouble(p -> lat == 0 && lng == 0 ? 0 : Store.km(lat, lng, p.latitude, p.longitude)))
                    .forEach(p -> a.add(searchPoi(r, p)));
        }
        return a.size() == 0 ? rc(FAIL) : ok(a);
    }

    /** Mapbox geocoding ("types", "limit" honoured) over the seeded cities (place) and countries (country). */
    static JsonObject geocode(Req r, String query) {
        // When no types are sent, this stub searches only places and countries. The Mapbox
        // geocoding API would then search every feature type, addresses and points of interest
        // included. Names are matched only against the seeded cities and countries, not Mapbox's
        // worldwide data, and other Mapbox parameters, such as proximity, country or language, are
        // ignored here.
        String types = r.s("types", "country,place");
        List<JsonObject> features = new ArrayList<>();
        if (types.contains("place"))
            for (Store.City c : r.store.cities)
                if (matches(query, c.name)) features.add(geoFeature("place." + c.id, "place", c.name, c.name + ", " + r.store.country(c.idCountry).name, c.latitude, c.longitude));
        if (types.contains("country"))
            for (Store.Country c : r.store.countries)
                if (matches(query, c.name)) features.add(geoFeature("country." + c.id, "country", c.name, c.name, c.latitude, c.longitude));
        // The query comes back as one unsplit element, whereas Mapbox returns the query broken
        // into its separate lowercase terms.
        return o("type", "FeatureCollection", "query", List.of(query), "features", page(features, 0, r.i("limit", 5)));
    }

    /**
     * Features carry no relevance score and an empty properties object, unlike Mapbox features,
     * which always include a relevance value.
     */
    private static JsonObject geoFeature(String id, String type, String text, String placeName, double lat, double lng) {
        JsonObject f = Views.feature(Views.point(lat, lng), new JsonObject());
        f.addProperty("id", id);
        f.add("place_type", el(List.of(type)));
        f.addProperty("text", text);
        f.addProperty("place_name", placeName);
        f.add("center", Views.point(lat, lng).get("coordinates"));
        return f;
    }

    // ---------------------------------------------------------------- gallery lists

    /** Whose gallery: idUserOther when sent, else the current user. */
    private static int owner(Req r) { int o = r.i("idUserOther", 0); return o > 0 ? o : r.meId(); }

    /** With the visited/saved filters set, only such POIs of the user; with neither, every POI. */
    private static List<Store.Place> kept(Req r, int user) {
        boolean fv = r.b("visited"), fs = r.b("saved");
        return r.store.places.stream().filter(p -> (!fv && !fs) || (fv && r.store.visited(user, p.id))
                || (fs && Store.has(r.store.savedPois, user, p.id))).collect(Collectors.toList());
    }

    /** Latest visit or save of the user among these POIs ("" when none). */
    private static String latest(Req r, int user, Collection<Store.Place> pois) {
        Set<Integer> ids = pois.stream().map(p -> p.id).collect(Collectors.toSet());
        return Stream.concat(r.store.visits.stream(), r.store.savedPois.stream())
                .filter(m -> m.idUser == user && ids.contains(m.idItem)).map(m -> m.date).max(String::compareTo).orElse("");
    }

    /** orderBy 0 = alphabetical, 1 = most recent first, otherwise seed order; then the page. */
    private static <T> List<T> ordered(Req r, List<T> list, Function<T, String> name, Function<T, String> recent, int limit) {
        int orderBy = r.i("orderBy", -1);
        if (orderBy == 0) list.sort(Comparator.comparing(name, String.CASE_INSENSITIVE_ORDER));
        if (orderBy == 1) list.sort(Comparator.comparing(recent).reversed());
        return page(list, r.i("offset", 0), limit);
    }

    static JsonObject countries(Req r, int continent) {
        int user = owner(r);
        String text = r.text("text");
        Map<Store.Country, List<Store.Place>> by = kept(r, user).stream().filter(p -> r.store.countryOf(p) != null)
                .collect(Collectors.groupingBy(p -> r.store.countryOf(p)));
        List<Store.Country> list = r.store.countries.stream()
                .filter(c -> by.containsKey(c) && (continent == 0 || c.idContinent == continent) && matches(text, c.name)).collect(Collectors.toList());
        return list(ordered(r, list, c -> c.name, c -> latest(r, user, by.get(c)), 20),
                c -> o("id_country", String.valueOf(c.id), "name_country", c.name, "image_country", r.img(c.image)));
    }

    static JsonObject cities(Req r, int country) {
        int user = owner(r);
        String text = r.text("text");
        Map<Integer, List<Store.Place>> by = kept(r, user).stream().collect(Collectors.groupingBy(p -> p.idCity));
        List<Store.City> list = r.store.cities.stream()
                .filter(c -> by.containsKey(c.id) && (country == 0 || c.idCountry == country) && matches(text, c.name)).collect(Collectors.toList());
        return list(ordered(r, list, c -> c.name, c -> latest(r, user, by.get(c.id)), 20), c -> {
            List<Store.Place> all = r.store.placesOfCity(c.id);
            return o("id_city", String.valueOf(c.id), "name_city", enc(c.name), "image_city", r.img(c.image), "id_country", String.valueOf(c.idCountry),
                    "pois_visited", all.stream().filter(p -> r.store.visited(user, p.id)).count(), "total_pois", all.size());
        });
    }

    static JsonObject pois(Req r, int city) {
        int user = owner(r);
        String text = r.text("text");
        List<Store.Place> list = kept(r, user).stream().filter(p -> (city == 0 || p.idCity == city) && matches(text, p.name)).collect(Collectors.toList());
        return list(ordered(r, list, p -> p.name, p -> latest(r, user, List.of(p)), 30),
                p -> o("id", String.valueOf(p.id), "name", enc(p.name), "image", r.img(p.image), "image_thumb", r.img(p.image),
                        "category", p.category, "visited", r.store.visited(user, p.id), "saved", Store.has(r.store.savedPois, user, p.id)));
    }
}
