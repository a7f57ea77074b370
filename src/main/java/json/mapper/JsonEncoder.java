/*
 * Turns Java objects into a tree of plain values, Lists and sorted Maps, using the same ordered
 * kinds as JsonDecoder, so decoding the tree with the matching declared type rebuilds the object.
 * serialize picks the first DefaultTypeAdapter whose supports accepts the runtime class and
 * converts by its kind, recursing into elements, map values and fields.
 */
package json.mapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public abstract class JsonEncoder
{
    /**
     * There is no SetTypeAdapter here, so sets match kind 1 and become Lists. Kind 4 accepts any
     * class, so it stays last.
     */
    public static final ArrayList serializers;
    
    static {
        serializers = new ArrayList();
        JsonEncoder.serializers.add(new DefaultTypeAdapter(6));
        JsonEncoder.serializers.add(new DefaultTypeAdapter(3));
        JsonEncoder.serializers.add(new DefaultTypeAdapter(2));
        JsonEncoder.serializers.add(new DefaultTypeAdapter(5));
        JsonEncoder.serializers.add(new DefaultTypeAdapter(1));
        JsonEncoder.serializers.add(new DefaultTypeAdapter(0));
        JsonEncoder.serializers.add(new DefaultTypeAdapter(4));
    }
    
    /**
     * Returns null for null input. Example: an object with a Date field d and an enum field e
     * becomes a TreeMap {d=epoch millis, e=constant name}, with keys sorted by field name.
     */
    public static Object serialize(final Object o) {
        try {
            if (o == null) {
                return null;
            }
            for (final Object candidate : JsonEncoder.serializers) {
                final DefaultTypeAdapter typeAdapter = (DefaultTypeAdapter)candidate;
                if (!typeAdapter.supports(o.getClass())) {
                    continue;
                }
                Object obj = null;
                switch (typeAdapter.kind) {
                    case 4: {
                        obj = new TreeMap<Object, Object>();
                        Class clazz;
                        Field[] array;
                        Object value;
                        // Walks the runtime class and each superclass below Object. Static fields
                        // and the this$0 outer-instance link of inner classes are skipped, and
                        // null fields are omitted. A superclass field with the same name as a
                        // subclass field is visited later and overwrites it in the map.
                        for (clazz = o.getClass(), array = clazz.getDeclaredFields(); !clazz.equals(Object.class); clazz = clazz.getSuperclass(), array = clazz.getDeclaredFields()) {
                            if (array != null && array.length > 0) {
                                for (int length = array.length, i = 0; i < length; ++i) {
                                    final Field field = array[i];
                                    Object serialize = null;
                                    if (field != null && !"this$0".equals(field.getName()) && !Modifier.isStatic(field.getModifiers())) {
                                        final boolean accessible = field.isAccessible();
                                        field.setAccessible(true);
                                        value = field.get(o);
                                        if (value != null) {
                                            field.setAccessible(accessible);
                                            serialize = serialize(value);
                                        }
                                    }
                                    if (serialize != null) {
                                        ((Map<String, Object>)obj).put(field.getName(), serialize);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 5: {
                        obj = new TreeMap<String, Object>();
                        for (final Object item : ((Map)o).entrySet()) {
                            final Map.Entry entry = (Map.Entry)item;
                            // Only String keys are allowed, matching the decoder's Map<String, V>
                            // rule. Null values are kept under their key.
                            if (!(entry.getKey() instanceof String)) {
                                throw new IllegalArgumentException("Map key must be String!");
                            }
                            ((Map<String, Object>)obj).put((String)entry.getKey(), serialize(entry.getValue()));
                        }
                        break;
                    }
                    case 3: {
                        obj = ((Enum)o).name();
                        break;
                    }
                    case 2: {
                        // Epoch milliseconds as a Long, which the decoder's Date kind casts back
                        // to a Date.
                        obj = ((Date)o).getTime();
                        break;
                    }
                    case 1: {
                        obj = new ArrayList();
                        for (final Object item : (Iterable)o) {
                            ((ArrayList)obj).add(serialize(item));
                        }
                        break;
                    }
                    case 0: {
                        obj = new ArrayList();
                        for (final Object o2 : (Object[])o) {
                            ((ArrayList)obj).add(serialize(o2));
                        }
                        break;
                    }
                    default: {
                        obj = o;
                        break;
                    }
                }
                if (obj != null) {
                    return obj;
                }
            }
            throw new IllegalArgumentException("Unsupported Class : " + o.getClass());
        }
        catch (Throwable thrown) {
            // Rethrows any failure unchanged, including the IllegalArgumentExceptions raised
            // above.
            throw sneakyThrow(thrown);
        }
    }
    
    // Rethrows checked reflection exceptions without wrapping them.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
