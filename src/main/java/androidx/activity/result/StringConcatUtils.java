package androidx.activity.result;

import java.util.List;

/**
 * String joining, list and small arithmetic helpers shared by many classes.
 */
public final class StringConcatUtils {
    private StringConcatUtils() {
    }

    /**
     * Centres an inner size in an outer one from offset: (outer - inner) / divisor + offset.
     */
    public static float A(float outer, float inner, float divisor, float offset) {
        return (outer - inner) / divisor + offset;
    }

    public static String C(String a, String b) {
        return a + b;
    }

    public static String D(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * The element back places from the end, e.g. d(list, 1) is the last one.
     */
    public static Object d(List list, int back) {
        return list.get(list.size() - back);
    }

    /**
     * text from start without its last drop characters, e.g. e(1, 0, "abc\n") is "abc".
     */
    public static String e(int drop, int start, String text) {
        return text.substring(start, text.length() - drop);
    }

    /**
     * prefix followed by the number, e.g. f(2, "H") is "H2".
     */
    public static String f(int number, String prefix) {
        return prefix + number;
    }

    public static String k(String a, String b) {
        return a + b;
    }

    public static String l(String a, String b, String c) {
        return a + b + c;
    }

    public static String m(String a, Object b, String c, Object d, String e) {
        return a + b + c + d + e;
    }

    public static String p(StringBuilder builder, String a, String b) {
        builder.append(a);
        builder.append(b);
        return builder.toString();
    }

    public static StringBuilder u(String text) {
        StringBuilder builder = new StringBuilder();
        builder.append(text);
        return builder;
    }

    public static StringBuilder v(String a, String b) {
        StringBuilder builder = new StringBuilder();
        builder.append(a);
        builder.append(b);
        return builder;
    }

    public static void z(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a);
        builder.append(b);
        builder.append(c);
        builder.append(d);
    }
}
