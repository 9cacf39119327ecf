// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import java.util.LinkedHashMap;
import java.util.Map;

/** A style layer: id, source id, the property values set on it and its filter. */
public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
    Expression filter;

    Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    /** Features are drawn only where this is true; null draws all. */
    public Expression getFilter() {
        return filter;
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property);
        }
    }
}
