// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import java.util.ArrayList;
import java.util.List;

/** A GeoJSON source: keeps the features last given to it (the list is copied, as on the map). */
public class GeoJsonSource {
    private final String id;
    private List<Feature> features = new ArrayList<>();

    public GeoJsonSource(String id) {
        this.id = id;
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        this(id);
        setGeoJson(features);
    }

    public GeoJsonSource(String id, Feature feature) {
        this(id);
        setGeoJson(feature);
    }

    public String getId() {
        return id;
    }

    public void setGeoJson(Feature feature) {
        setGeoJson(feature != null ? FeatureCollection.fromFeature(feature) : null);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        features = featureCollection != null && featureCollection.features() != null
                ? new ArrayList<>(featureCollection.features()) : new ArrayList<>();
    }

    /** The features for which the filter (get / ! of feature properties) is true; all when it is null. */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> result = new ArrayList<>();
        for (Feature feature : features) {
            if (filter == null || Boolean.TRUE.equals(evaluate(filter.toArray(), feature))) {
                result.add(feature);
            }
        }
        return result;
    }

    private static Object evaluate(Object node, Feature feature) {
        if (!(node instanceof Object[])) {
            return node;
        }
        Object[] array = (Object[]) node;
        switch (String.valueOf(array[0])) {
            case "get":
                JsonElement value = feature.getProperty(String.valueOf(array[1]));
                if (value == null || !value.isJsonPrimitive()) {
                    return null;
                }
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.isNumber() ? primitive.getAsNumber() : primitive.getAsString();
            case "!":
                Object input = evaluate(array[1], feature);
                return input instanceof Boolean ? !(Boolean) input : null;
            case "literal":
                return array[1];
            default:
                return null;
        }
    }
}
