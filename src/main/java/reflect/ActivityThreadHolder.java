package reflect;

import java.lang.reflect.Method;

/**
 * The reflected ActivityThread.currentApplication method, looked up once and kept for the process.
 */
public final class ActivityThreadHolder {
    public static Method currentApplicationMethod;
}
