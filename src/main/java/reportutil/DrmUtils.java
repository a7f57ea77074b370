package reportutil;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Small static checks shared by the device report (hasText) and the JSON mapper in json.mapper
 * (isSimpleType, getRawClass).
 */
public final class DrmUtils {
    private DrmUtils() {
    }

    /**
     * True when str is not null and holds at least one non-whitespace character.
     */
    public static boolean hasText(String str) {
        return str != null && str.trim().length() > 0;
    }

    /**
     * The types JSON holds as they are, which the mapper passes through unchanged: primitives,
     * their boxes and String.
     */
    public static boolean isSimpleType(Class clazz) {
        return clazz.isPrimitive() || clazz == String.class || clazz == Integer.class
                || clazz == Long.class || clazz == Double.class || clazz == Float.class
                || clazz == Boolean.class || clazz == Short.class || clazz == Byte.class
                || clazz == Character.class;
    }

    /**
     * The class a type erases to: a Class is itself, List<String> gives List, and String[]
     * written as a generic array gives String[]. Type variables and wildcards give Object.
     */
    public static Class getRawClass(Type type) {
        if (type instanceof Class) {
            return (Class) type;
        }
        if (type instanceof ParameterizedType) {
            return getRawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            Class component = getRawClass(((GenericArrayType) type).getGenericComponentType());
            return Array.newInstance(component, 0).getClass();
        }
        return Object.class;
    }
}
