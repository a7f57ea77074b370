/*
 * Supplies display text on demand; SettingsAdapter2 calls get during each bind.
 */
package app.settings;

public interface TextSupplier2 {
    String get();
}
