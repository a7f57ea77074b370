/*
 * Contract for producing a row label string on demand, as SettingsRow holds.
 */
package app.settings;

public interface LabelProvider {
    String get();
}
