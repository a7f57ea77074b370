/*
 * One adapter class covers several decoding strategies chosen by kind: 0 arrays, 1 collections, 2
 * Date, 3 enums, 4 arbitrary objects by reflection, 5 maps, and any other kind (6 in the
 * registries) for classes DrmUtils.isSimpleType accepts. supports tests the declared raw class,
 * and deserialize converts an org.json value. deserialize calls JsonDecoder.deserialize for nested
 * elements, fields and map values, so the adapters recurse through one another. Kind 4 accepts
 * every class, which is why the registries put it last. JsonEncoder reuses the same supports test
 * and reads kind to convert in the other direction.
 */
package json.mapper;

import reportutil.DrmUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class DefaultTypeAdapter implements TypeAdapter
{
    /**
     * Selects the strategy; fixed at construction.
     */
    public final int kind;
    
    public DefaultTypeAdapter(final int kind) {
        this.kind = kind;
    }
    
    @Override
    public final boolean supports(final Class clazz) {
        boolean supported;
        switch (this.kind) {
            default: {
                supported = DrmUtils.isSimpleType(clazz);
                break;
            }
            case 5: {
                supported = Map.class.isAssignableFrom(clazz);
                break;
            }
            case 4: {
                supported = true;
                break;
            }
            case 3: {
                supported = Enum.class.isAssignableFrom(clazz);
                break;
            }
            case 2: {
                supported = Date.class.isAssignableFrom(clazz);
                break;
            }
            case 1: {
                supported = Collection.class.isAssignableFrom(clazz);
                break;
            }
            case 0: {
                supported = clazz.isArray();
                break;
            }
        }
        return supported;
    }
    
    /**
     * Converts o into an instance of type. For JSON containers, the input's class must equal
     * JSONObject or JSONArray exactly. Any other input yields null, which tells JsonDecoder to try
     * the next adapter. Problems with the declared type itself throw IllegalArgumentException
     * instead.
     */
    @Override
    public final Object deserialize(final Object o, final Type type) {
        Object instance = null;
        try {
            done: {
                switch (this.kind) {
                    default: {
                        instance = o;
                        break done;
                    }
                    case 5: {
                        if (!o.getClass().equals(org.json.JSONObject.class)) {
                            instance = null;
                            break done;
                        }
                        final org.json.JSONObject object = (org.json.JSONObject)o;
                        // The map is created from the declared type before the generics checks, so
                        // an unsupported map type fails first, with newMapInstance's message.
                        final Map instance2 = newMapInstance(type);
                        if (!(type instanceof ParameterizedType)) {
                            throw new IllegalArgumentException("Deserialize Map must be Generics!");
                        }
                        final ParameterizedType parameterizedType = (ParameterizedType)type;
                        // Only Map<String, V> is accepted. Values whose V is a Class that
                        // isSimpleType accepts are taken straight from the JSONObject; all others
                        // are decoded recursively. Example: for Map<String, List<Integer>> and
                        // {"a":[1,2]}, V is parameterized, so key a maps to a recursively decoded
                        // list.
                        final Type type2 = parameterizedType.getActualTypeArguments()[0];
                        final Type type3 = parameterizedType.getActualTypeArguments()[1];
                        if (String.class != type2) {
                            throw new IllegalArgumentException("Deserialize Map Key must be String.class");
                        }
                        final Iterator keys = object.keys();
                        while (keys.hasNext()) {
                            final String s = (String)keys.next();
                            Object value;
                            if (type3 instanceof Class && DrmUtils.isSimpleType((Class)type3)) {
                                value = object.opt(s);
                            }
                            else {
                                value = JsonDecoder.deserialize(object.opt(s), type3);
                            }
                            instance2.put(s, value);
                        }
                        instance = instance2;
                        break done;
                    }
                    case 4: {
                        if (!o.getClass().equals(org.json.JSONObject.class)) {
                            instance = null;
                            break done;
                        }
                        final org.json.JSONObject object = (org.json.JSONObject)o;
                        // Needs a Class with an accessible no-arg constructor. Fields are matched
                        // by exact name across the class and each superclass up to Object, static
                        // fields included. Fields with no matching JSON key keep the values the
                        // constructor gave them.
                        final Class clazz = (Class)type;
                        final Object newInstance = clazz.newInstance();
                        for (Class current = clazz; !current.equals(Object.class); current = current.getSuperclass()) {
                            final Field[] declaredFields = current.getDeclaredFields();
                            if (declaredFields != null && declaredFields.length > 0) {
                                for (int length = declaredFields.length, i = 0; i < length; ++i) {
                                    final Field field = declaredFields[i];
                                    final String name = field.getName();
                                    final Type genericType = field.getGenericType();
                                    if (object.has(name)) {
                                        field.setAccessible(true);
                                        field.set(newInstance, JsonDecoder.deserialize(object.opt(name), genericType));
                                    }
                                }
                            }
                        }
                        instance = newInstance;
                        break done;
                    }
                    case 3: {
                        // The JSON value's text must be an exact constant name, or Enum.valueOf
                        // throws.
                        instance = Enum.valueOf((Class)type, o.toString());
                        break done;
                    }
                    case 2: {
                        // The value must be a boxed Long holding epoch milliseconds, the form
                        // JsonEncoder writes. For example, 0L gives the epoch start.
                        instance = new Date((long)o);
                        break done;
                    }
                    case 1: {
                        if (!o.getClass().equals(org.json.JSONArray.class)) {
                            instance = null;
                            break done;
                        }
                        final org.json.JSONArray array = (org.json.JSONArray)o;
                        // Picks a concrete collection that fits the declared raw class, and the
                        // order of checks decides the result. A declared Collection is assignable
                        // from HashSet, so it gets a HashSet. List skips the set branches and gets
                        // an ArrayList, and SortedSet gets a TreeSet. AbstractCollection is tested
                        // first and given an ArrayList, because it too would otherwise match
                        // HashSet.
                        final Class collectionClass = DrmUtils.getRawClass(type);
                        Object obj;
                        if (collectionClass == AbstractCollection.class) {
                            obj = new ArrayList<Object>();
                        }
                        else if (collectionClass.isAssignableFrom(HashSet.class)) {
                            obj = new HashSet<Object>();
                        }
                        else if (collectionClass.isAssignableFrom(LinkedHashSet.class)) {
                            obj = new LinkedHashSet<Object>();
                        }
                        else if (collectionClass.isAssignableFrom(TreeSet.class)) {
                            obj = new TreeSet<Object>();
                        }
                        else if (collectionClass.isAssignableFrom(ArrayList.class)) {
                            obj = new ArrayList<Object>();
                        }
                        else if (collectionClass.isAssignableFrom(EnumSet.class)) {
                            Object none;
                            if (type instanceof ParameterizedType) {
                                // EnumSet needs its element class, which is taken from the first
                                // type argument.
                                none = ((ParameterizedType)type).getActualTypeArguments()[0];
                            }
                            else {
                                none = Object.class;
                            }
                            obj = EnumSet.noneOf((Class)none);
                        }
                        else {
                            try {
                                // Any other declared class is instantiated directly; a failure
                                // becomes an IllegalArgumentException naming the class.
                                obj = collectionClass.newInstance();
                            }
                            catch (Exception ex) {
                                throw new IllegalArgumentException("create instane error, class " + collectionClass.getName());
                            }
                        }
                        final Collection<Object> collection = (Collection<Object>)obj;
                        // Elements are decoded with the first type argument, so a raw collection
                        // type is rejected here even though the collection was already created.
                        if (!(type instanceof ParameterizedType)) {
                            throw new IllegalArgumentException("Does not support the implement for generics.");
                        }
                        final Type type4 = ((ParameterizedType)type).getActualTypeArguments()[0];
                        for (int j = 0; j < array.length(); ++j) {
                            collection.add(JsonDecoder.deserialize(array.opt(j), type4));
                        }
                        instance = collection;
                        break done;
                    }
                    case 0: {
                        if (!o.getClass().equals(org.json.JSONArray.class)) {
                            instance = null;
                            break done;
                        }
                        final org.json.JSONArray array = (org.json.JSONArray)o;
                        // Only a plain Class array type is handled. For example, String[] with
                        // ["a","b"] yields a length-2 array filled element by element through
                        // Array.set.
                        if (type instanceof GenericArrayType) {
                            throw new IllegalArgumentException("Does not support generic array!");
                        }
                        final Class componentType = ((Class)type).getComponentType();
                        final int size = array.length();
                        final Object instance3 = Array.newInstance(componentType, size);
                        for (int k = 0; k < size; ++k) {
                            Array.set(instance3, k, JsonDecoder.deserialize(array.opt(k), componentType));
                        }
                        instance = instance3;
                        break done;
                    }
                }
            }
        }
        catch (Throwable thrown) {
            // Every throwable, including checked reflection exceptions, propagates unchanged.
            // Writing throw here tells the compiler this path ends.
            throw sneakyThrow(thrown);
        }
        return instance;
    }
    
    /**
     * Maps a declared map type to a concrete instance: Map and HashMap give a HashMap, SortedMap
     * and TreeMap give a TreeMap, and ConcurrentMap gives a ConcurrentHashMap. A parameterized
     * type is reduced to its raw type and retried, so Map<String, Foo> yields a HashMap. Other
     * interfaces are rejected. Other classes are created through their no-arg constructor, and
     * failures are wrapped in IllegalArgumentException.
     */
    public static Map newMapInstance(final Type type) {
        Map instance = null;
        if (type == Properties.class) {
            instance = new Properties();
        }
        else if (type == Hashtable.class) {
            instance = new Hashtable<String, Object>();
        }
        else if (type == IdentityHashMap.class) {
            instance = new IdentityHashMap<String, Object>();
        }
        else if (type == SortedMap.class || type == TreeMap.class) {
            instance = new TreeMap<String, Object>();
        }
        else if (type == ConcurrentMap.class || type == ConcurrentHashMap.class) {
            instance = new ConcurrentHashMap<String, Object>();
        }
        else if (type == Map.class || type == HashMap.class) {
            instance = new HashMap<String, Object>();
        }
        else if (type == LinkedHashMap.class) {
            instance = new LinkedHashMap<String, Object>();
        }
        else if (type instanceof ParameterizedType) {
            instance = newMapInstance(((ParameterizedType)type).getRawType());
        }
        else {
            final Class clazz = (Class)type;
            if (clazz.isInterface()) {
                throw new IllegalArgumentException("unsupport type " + type);
            }
            try {
                instance = (Map)clazz.newInstance();
            }
            catch (Exception ex) {
                throw new IllegalArgumentException("unsupport type " + type, ex);
            }
        }
        return instance;
    }
    
    // Rethrows checked reflection exceptions without wrapping them.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
