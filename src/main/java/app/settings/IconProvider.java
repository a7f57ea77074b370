/*
 * Contract for supplying a drawable resource id for a settings row icon.
 */
package app.settings;

public interface IconProvider {
    int get_2();
}
