/*
 * Decodes a JSON array into a HashSet for any declared Set type. Each element is decoded with the
 * first type argument, or with Object when the type is raw. Equal decoded elements collapse into
 * one.
 */
package json.mapper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

public final class SetTypeAdapter implements TypeAdapter
{
    @Override
    public final boolean supports(final Class clazz) {
        return Set.class.isAssignableFrom(clazz);
    }
    
    @Override
    public final Object deserialize(final Object o, final Type type) {
        // Input other than an exact JSONArray returns null.
        if (!o.getClass().equals(org.json.JSONArray.class)) {
            return null;
        }
        final org.json.JSONArray array = (org.json.JSONArray)o;
        final HashSet<Object> set = new HashSet<Object>();
        Type type2;
        if (type instanceof ParameterizedType) {
            type2 = ((ParameterizedType)type).getActualTypeArguments()[0];
        }
        else {
            type2 = Object.class;
        }
        for (int i = 0; i < array.length(); ++i) {
            set.add(JsonDecoder.deserialize(array.opt(i), type2));
        }
        return set;
    }
}
