/*
 * Contract for producing a text string on demand; SettingsItem holds two of these.
 */
package app.settings;

public interface TextProvider {
    String get();
}
