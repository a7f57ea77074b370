/*
 * Boolean state behind a switch row; SettingsAdapter2 reads isChecked when binding.
 */
package app.settings;

public interface Toggle {
    boolean isChecked();
    void setChecked(boolean value);
}
