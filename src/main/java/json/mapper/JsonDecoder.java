/*
 * Decodes org.json values into Java objects of a declared Type by trying an ordered list of
 * adapters.
 */
package json.mapper;

import reportutil.DrmUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public abstract class JsonDecoder
{
    /**
     * Order matters. SetTypeAdapter comes before kind 1, so sets are built as HashSets. Kind 4,
     * which accepts any class, is tried last.
     */
    public static final ArrayList adapters;
    
    static {
        adapters = new ArrayList();
        JsonDecoder.adapters.add(new DefaultTypeAdapter(6));
        JsonDecoder.adapters.add(new DefaultTypeAdapter(3));
        JsonDecoder.adapters.add(new DefaultTypeAdapter(2));
        JsonDecoder.adapters.add(new DefaultTypeAdapter(5));
        JsonDecoder.adapters.add(new SetTypeAdapter());
        JsonDecoder.adapters.add(new DefaultTypeAdapter(1));
        JsonDecoder.adapters.add(new DefaultTypeAdapter(0));
        JsonDecoder.adapters.add(new DefaultTypeAdapter(4));
    }
    
    /**
     * Tries each adapter whose supports accepts the class DrmUtils.getRawClass gives for the type.
     * The first non-null result wins, a null falls through to the next adapter, and null is
     * returned when none succeeds.
     */
    public static final Object deserialize(final Object o, final Type type) {
        for (final Object entry : JsonDecoder.adapters) {
            final TypeAdapter typeAdapter = (TypeAdapter)entry;
            if (!typeAdapter.supports(DrmUtils.getRawClass(type))) {
                continue;
            }
            final Object deserialize = typeAdapter.deserialize(o, type);
            if (deserialize != null) {
                return deserialize;
            }
        }
        return null;
    }
}
